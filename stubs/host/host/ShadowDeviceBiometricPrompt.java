/*
 * Stand-in for the device's biometric prompt under Robolectric: authenticate(CryptoObject, ...)
 * answers at once, on the given executor, as a phone would after the user's touch: success with
 * the same CryptoObject, or, while refuse is set, the error of a cancelled prompt. Registered in
 * robolectric.properties.
 */
package host;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BiometricPrompt.class)
public class ShadowDeviceBiometricPrompt {

    public static boolean refuse;
    public static int prompts;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        prompts++;
        boolean refused = refuse;
        executor.execute(() -> {
            if (refused) {
                callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Abgebrochen");
            } else {
                callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
            }
        });
    }
}
