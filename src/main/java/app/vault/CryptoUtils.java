/*
 * Provides the vault's password-based key derivation and its authenticated string encryption.
 * deriveKey stretches a master password with PBKDF2 into a 32-byte AES key plus a hex string.
 * encrypt and decrypt use AES-GCM with a caller-supplied associated-data string, which must be the
 * same on both sides. Ciphertexts are Base64 text laid out as a format byte of 1, a 12-byte nonce,
 * then the ciphertext with its 16-byte tag.
 */
package app.vault;

import app.model.Charsets;
import autofill.AutofillHelpers;
import kotlin.Pair;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.jetbrains.annotations.NotNull;

public abstract class CryptoUtils {

    public static final SecureRandom random = new SecureRandom();

    /**
     * Returns the first 32 derived bytes as the pair's first value and the last 32 bytes as a hex
     * string; any failure, such as a non-hex salt character, is rethrown unchecked.
     */
    public static @NotNull Pair deriveKey(@NotNull char[] password, @NotNull String saltHex, int iterations) {
        try {
            // Split the hex salt into two-character chunks and parse each one as a byte.
            int length = saltHex.length();
            ArrayList<String> chunks = new ArrayList<>(length / 2 + (length % 2 == 0 ? 0 : 1));
            for (int i = 0; i < length; i += 2) {
                // Math.min keeps an odd-length last chunk to one character: salt "0a1b2" gives
                // chunks "0a", "1b", "2", parsed as bytes 10, 27 and 2.
                chunks.add(saltHex.substring(i, Math.min(i + 2, length)));
            }
            byte[] salt = new byte[chunks.size()];
            for (int i = 0; i < chunks.size(); i++) {
                salt[i] = (byte) Integer.parseInt(chunks.get(i), 16);
            }
            // 512 bits asks PBKDF2 for 64 bytes, enough for both halves returned below.
            PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 512);
            byte[] okm = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            return new Pair(Arrays.copyOfRange(okm, 0, 32), AutofillHelpers.toHex(Arrays.copyOfRange(okm, 32, 64)));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static @NotNull String encrypt(@NotNull byte[] key, @NotNull String associatedData, @NotNull String plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] nonce = new byte[12];
        random.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // The associated data is authenticated but not stored in the output, so decrypt must be
        // given the same string or the tag check fails.
        cipher.updateAAD(associatedData.getBytes(Charsets.UTF8));
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] copyOf = Arrays.copyOf(new byte[]{1}, 13);
        System.arraycopy(nonce, 0, copyOf, 1, 12);
        byte[] doFinal = cipher.doFinal(plaintext.getBytes(Charsets.UTF8));
        // Appends ciphertext plus tag: a 5-byte encoded plaintext gives 1 + 12 + 5 + 16 = 34
        // bytes, which encode to 48 Base64 characters.
        byte[] copyOf2 = Arrays.copyOf(copyOf, copyOf.length + doFinal.length);
        System.arraycopy(doFinal, 0, copyOf2, copyOf.length, doFinal.length);
        return encoder.encodeToString(copyOf2);
    }

    public static @NotNull String decrypt(@NotNull byte[] key, @NotNull String associatedData, @NotNull String ciphertext) {
        try {
            byte[] decode = Base64.getDecoder().decode(ciphertext);
            // 29 bytes is the header plus the tag alone (an empty plaintext); input must be at least
            // that long and start with format byte 1, otherwise IllegalArgumentException.
            if (decode.length < 29 || decode[0] != 1) {
                throw new IllegalArgumentException("Unbekanntes Format");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, decode, 1, 12));
            cipher.updateAAD(associatedData.getBytes(Charsets.UTF8));
            // doFinal checks the tag over the associated data and ciphertext; a wrong key,
            // different associated data or altered bytes make it throw instead of returning text.
            byte[] doFinal = cipher.doFinal(decode, 13, decode.length - 13);
            return new String(doFinal, Charsets.UTF8);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
