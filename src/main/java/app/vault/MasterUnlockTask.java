/*
 * Acts on the result of checking the master password, where a null key means the password was
 * wrong. In that case it shows a toast and reports false to the callback. Otherwise it unlocks
 * VaultCache with the key and passes the key, the activity and a DialogCancelListener wrapping the
 * callback to AutofillHelpers.enableDeviceUnlock.
 */
package app.vault;

import android.app.Activity;
import android.widget.Toast;

import autofill.AutofillHelpers;
import kotlin.jvm.functions.Function1;

public final class MasterUnlockTask implements Runnable {

    public final Activity activity;

    public final byte[] key;

    public final Function1 callback;

    public MasterUnlockTask(Activity activity, byte[] key, Function1 callback) {
        this.activity = activity;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        // A finishing or destroyed activity gets no toast or dialog, and the callback is not
        // called at all.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        byte[] key = this.key;
        Function1 callback = this.callback;
        if (key == null) {
            Toast.makeText(activity, "Master-Passwort ist falsch", Toast.LENGTH_LONG).show();
            callback.invoke(Boolean.FALSE);
        } else {
            VaultCache.INSTANCE.unlock(key);
            AutofillHelpers.enableDeviceUnlock(activity, key, new DialogCancelListener(callback, 1));
        }
    }
}
