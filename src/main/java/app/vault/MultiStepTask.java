/*
 * Task object whose three untyped arguments mean different things in each entry point. invoke() in
 * mode 0 flips the login screen between login and registration. invoke() in any other mode checks a
 * master password against the stored verifier and posts a MasterUnlockTask with the key, or null,
 * to the UI thread. invoke(Cipher) unwraps the vault key with a given Cipher and unlocks the
 * store, falling back to the password dialog on failure.
 */
package app.vault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;
import autofill.AutofillHelpers;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import javax.crypto.Cipher;
import runtime.Assertions;
import site.serverlabor.passmobil.LoginActivity;

public final class MultiStepTask implements Function0<Unit>, Function1<Cipher, Unit> {

    public final int mode;
    public final Object arg0;
    public final Object arg1;
    public final Object arg2;

    public MultiStepTask(Object arg0, Object arg1, Object arg2, int n) {
        this.mode = n;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public Unit invoke() {
        int i = this.mode;
        Object arg2 = this.arg2;
        Object arg1 = this.arg1;
        Object arg0 = this.arg0;
        switch (i) {
            case 0:
                LoginActivity loginActivity = (LoginActivity) arg0;
                EditText usernameField = (EditText) arg1;
                EditText passwordField = (EditText) arg2;
                loginActivity.registerMode = !loginActivity.registerMode;
                loginActivity.applyMode(usernameField.getText().toString(), passwordField.getText().toString());
                break;
            default:
                // Here arg0 is the password chars, arg1 the activity and arg2 the callback;
                // invoke(Cipher) reads them in another order.
                char[] cs = (char[]) arg0;
                Activity activity = (Activity) arg1;
                Function1 callback = (Function1) arg2;

                SharedPreferences prefs = VaultCache.prefs;
                byte[] key = null;
                if (prefs == null) {
                    Assertions.throwUninitialized("prefs");
                    throw null;
                }
                String saltHex = prefs.getString("salt", null);
                // With no stored salt there is nothing to check, and the key stays null.
                if (saltHex != null) {
                    SharedPreferences prefs2 = VaultCache.prefs;
                    if (prefs2 == null) {
                        Assertions.throwUninitialized("prefs");
                        throw null;
                    }
                    // Uses the stored iteration count, or 600000 when none is saved.
                    Pair keyVerifier = CryptoUtils.deriveKey(cs, saltHex, prefs2.getInt("iterations", 600_000));
                    try {
                        SharedPreferences prefs3 = VaultCache.prefs;
                        if (prefs3 == null) {
                            Assertions.throwUninitialized("prefs");
                            throw null;
                        }
                        String verifier = prefs3.getString("verifier", "");
                        // Decrypting the stored verifier with associated data "verifier" works
                        // only with the right key; with a wrong password the tag check fails, the
                        // exception is swallowed and key stays null, as it does for an empty
                        // verifier, which is too short.
                        CryptoUtils.decrypt((byte[]) keyVerifier.getFirst(), "verifier", verifier != null ? verifier : "");
                        key = (byte[]) keyVerifier.getFirst();
                    } catch (Exception ignored) {
                    }
                }

                activity.runOnUiThread(new MasterUnlockTask(activity, key, callback));
        }
        return Unit.INSTANCE;
    }

    @Override
    public Unit invoke(final Cipher o) {
        final Pair cipherPair = (Pair) this.arg0;
        final Function1 callback = (Function1) this.arg1;
        final Activity activity = (Activity) this.arg2;
        Assertions.checkParameterNotNull((Cipher) o, "c");
        try {
            final VaultCache instance = VaultCache.INSTANCE;
            // arg0's second value holds the wrapped key bytes, decrypted with a Cipher the caller
            // has already initialized.
            final byte[] doFinal = ((Cipher) o).doFinal((byte[]) cipherPair.getSecond());
            Assertions.checkExpressionNotNull(doFinal, "doFinal(...)");
            instance.unlock(doFinal);
            callback.invoke(Boolean.TRUE);
        } catch (Exception e) {
            // Any failure clears the stored wrapped key and asks for the master password instead.
            VaultCache.saveWrappedKey(null, null);
            AutofillHelpers.showMasterPasswordDialog(activity, callback);
        }
        return Unit.INSTANCE;
    }
}
