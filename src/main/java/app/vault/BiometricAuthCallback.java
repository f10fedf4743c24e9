/*
 * Turns a biometric prompt's outcome into one of two callbacks. A successful authentication whose
 * crypto object carries a cipher passes that cipher to onSuccess. An error, or a success without a
 * crypto object or cipher, runs onFailure with no arguments, so the error code and text are
 * dropped.
 */
package app.vault;

import android.hardware.biometrics.BiometricPrompt;

import javax.crypto.Cipher;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import runtime.Assertions;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {

    public final Function1 onSuccess;

    public final Function0 onFailure;

    public BiometricAuthCallback(Function1 onSuccess, Function0 onFailure) {
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        Assertions.checkParameter(errString, "errString");
        this.onFailure.invoke();
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        Assertions.checkParameter(authenticationResult, "result");
        BiometricPrompt.CryptoObject cryptoObject = authenticationResult.getCryptoObject();
        Cipher cipher = cryptoObject != null ? cryptoObject.getCipher() : null;
        if (cipher != null) {
            this.onSuccess.invoke(cipher);
        } else {
            this.onFailure.invoke();
        }
    }
}
