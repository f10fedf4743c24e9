/*
 * Tests the vault's core rules: key derivation and AES-GCM, domain matching for autofill, the idle
 * lock, sync merging with the server, and the login and edit screens' input checks. The small
 * helpers wrap calls into the app so each test reads as a sequence of steps and assertions. Tests
 * that need an account call registerAndUnlock() first, so VaultCache holds a key, prefs and a
 * server session. Sync and form submits finish on other threads, so the tests poll with waitFor
 * instead of asserting straight away.
 */
package site.serverlabor.passmobil;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.vault.AutofillCredentials;
import app.vault.CryptoUtils;
import app.vault.DialogCancelListener;
import app.vault.DomainUtils;
import app.vault.VaultCache;
import app.vault.VaultEntry;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.crypto.AEADBadTagException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends AppTestBase {

    /**
     * A fixed salt and 1000 iterations make the derivation repeatable, so equal passwords must
     * yield equal key bytes. The key is the first element of the pair that deriveKey returns.
     */
    private static byte[] key(String pw) {
        return (byte[]) CryptoUtils.deriveKey(pw.toCharArray(), "00112233445566778899aabbccddeeff", 1000).getFirst();
    }

    /**
     * Any other exception, or a successful decrypt, fails the test, so a plain format or argument
     * error cannot pass for an authentication failure.
     */
    private static void assertRejected(byte[] key, String ad, String ct) {
        try {
            CryptoUtils.decrypt(key, ad, ct);
            fail("decrypted");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof AEADBadTagException);
        }
    }

    /**
     * The one-element array lets the lambda write a result out, because lambdas can only capture
     * effectively final locals. "unset" stays only if the callback never ran, while null means a
     * successful sync and a string is an error message.
     */
    private static String sync() {
        String[] out = {"unset"};
        new DialogCancelListener(e -> { out[0] = (String) e; return null; }, 2).invoke();
        return out[0];
    }

    private static VaultEntry entry(String id, String title) throws Exception {
        return new VaultEntry(id, new JSONObject().put("title", title));
    }

    private static JSONObject cache() throws Exception {
        return new JSONObject(VaultCache.prefs.getString("cache", "{}"));
    }

    /**
     * Returns only once the "dirty" id set in prefs is empty, so the next step does not race the
     * work that clears it.
     */
    private static void save(VaultEntry e) {
        VaultCache.INSTANCE.saveEntry(e);
        waitFor(() -> VaultCache.prefs.getStringSet("dirty", Collections.emptySet()).isEmpty());
    }

    /**
     * Relies on the layout placing the status text directly before the button. A button at index 0
     * would give a null child here.
     */
    private static TextView statusBefore(View button) {
        ViewGroup parent = (ViewGroup) button.getParent();
        return (TextView) parent.getChildAt(parent.indexOfChild(button) - 1);
    }

    /** Same password and salt give the same key; an empty value reads back; AES-GCM rejects a wrong key or associated data. */
    @Test
    public void encryptionRoundTripAndWrongKey() throws Exception {
        byte[] k = key("passwort-eins");
        assertArrayEquals(k, key("passwort-eins"));
        assertFalse(Arrays.equals(k, key("passwort-zwei")));
        String ct = CryptoUtils.encrypt(k, "id-1", "geheim");
        // Encrypting the same text twice must give different ciphertexts, so each call uses fresh
        // randomness.
        assertNotEquals(ct, CryptoUtils.encrypt(k, "id-1", "geheim"));
        assertEquals("geheim", CryptoUtils.decrypt(k, "id-1", ct));
        // An empty plaintext must also survive the round trip.
        assertEquals("", CryptoUtils.decrypt(k, "id-1", CryptoUtils.encrypt(k, "id-1", "")));
        assertRejected(key("passwort-zwei"), "id-1", ct);
        // The id acts as associated data, so a correct key with a different id must still fail the
        // tag check.
        assertRejected(k, "id-2", ct);
    }

    /** Registrable domains, app matching by title words, and the autofill offer filter. */
    @Test
    public void domainRules() throws Exception {
        assertEquals("example.co.uk", DomainUtils.getRegistrableDomain("https://www.login.example.co.uk/x"));
        assertEquals("github.com", DomainUtils.getRegistrableDomain("https://www.github.com"));
        // Userinfo, port, path and query are stripped before the last two labels are taken.
        assertEquals("example.com", DomainUtils.getRegistrableDomain("user@mail.example.com:8443/path?q"));
        AutofillCredentials app = new AutofillCredentials("com.github.android");
        // Matches because the word "GitHub" in the title corresponds to the package name.
        assertTrue(DomainUtils.matchesDomain(entry("1", "GitHub Konto"), app));
        assertFalse(DomainUtils.matchesDomain(entry("2", "Bank"), app));
        VaultEntry site = new VaultEntry("3", new JSONObject().put("title", "Code").put("url", "github.com"));
        AutofillCredentials web = new AutofillCredentials("com.android.chrome");
        web.webDomain = "www.github.com";
        assertEquals(List.of(site), DomainUtils.filterByDomain(List.of(site), web));
        web.webDomain = "gitlab.com";
        assertTrue(DomainUtils.filterByDomain(List.of(site), web).isEmpty());
        VaultEntry linked = new VaultEntry("4", new JSONObject().put("title", "X").put("links", new JSONArray().put(app.getSaveKey())));
        // For an app request, the url alone does not select an entry here, since site is left out.
        // Only the saved link to the app's key does.
        assertEquals(List.of(linked), DomainUtils.filterByDomain(List.of(site, linked), app));
    }

    /** The vault locks only when more than 300000 ms passed since the last access. */
    @Test
    public void vaultLocksAfterFiveIdleMinutes() throws Exception {
        registerAndUnlock();
        // Entry put in directly, so the later emptiness check proves that locking clears it.
        VaultCache.entries.put("x", entry("x", "X"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(300000));
        // At exactly 300000 ms the vault is still unlocked. One more millisecond crosses the
        // limit.
        assertTrue(VaultCache.INSTANCE.isUnlocked());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertFalse(VaultCache.INSTANCE.isUnlocked());
        assertNull(VaultCache.key);
        assertTrue(VaultCache.entries.isEmpty());
    }

    /** Sync stamps saved entries, keeps newer local data, takes newer server data, applies deletions, drops an expired token. */
    @Test
    public void syncMerge() throws Exception {
        String user = registerAndUnlock();
        save(entry("b", "Alt"));
        save(entry("a", "Server"));
        long stampA = cache().getJSONObject("a").getLong("updatedAt");
        assertTrue(cache().getJSONObject("b").getLong("updatedAt") > 0);
        assertTrue(stampA > 0);
        // Both copies are rewritten one millisecond before a's stamp. For a the server copy is
        // newer and must win, keeping its stamp and title, while b counts as the newer local edit
        // and is kept.
        JSONObject c = cache();
        c.put("a", new JSONObject().put("data", CryptoUtils.encrypt(VaultCache.key, "a", "{\"title\":\"Veraltet\"}")).put("updatedAt", stampA - 1));
        c.put("b", new JSONObject().put("data", CryptoUtils.encrypt(VaultCache.key, "b", "{\"title\":\"Lokal neu\"}")).put("updatedAt", stampA - 1));
        VaultCache.prefs.edit().putString("cache", c.toString()).commit();
        assertNull(sync());
        assertEquals(stampA, cache().getJSONObject("a").getLong("updatedAt"));
        assertEquals("Server", ((VaultEntry) VaultCache.entries.get("a")).getTitle());
        assertEquals("Lokal neu", ((VaultEntry) VaultCache.entries.get("b")).getTitle());

        // Dropping a locally and listing it in "gone" should delete it on the server, after which
        // the set is emptied.
        c = cache();
        c.remove("a");
        VaultCache.prefs.edit().putString("cache", c.toString()).putStringSet("gone", Set.of("a")).commit();
        assertNull(sync());
        assertTrue(VaultCache.prefs.getStringSet("gone", null).isEmpty());
        VaultCache.INSTANCE.lock();
        // Clears every pref except the server URL, so the next login rebuilds the vault from the
        // server only. The direct cache edit of b was never uploaded, so the server still holds
        // "Alt".
        VaultCache.prefs.edit().clear().putString("server", serverUrl).commit();
        VaultCache.INSTANCE.unlock(VaultCache.login(serverUrl, user, PASSWORD.toCharArray(), false, ""));
        assertNull(sync());
        assertEquals(new HashSet<>(List.of("b")), VaultCache.entries.keySet());
        assertEquals("Alt", ((VaultEntry) VaultCache.entries.get("b")).getTitle());

        // With the token expired, sync reports the German session message and removes the stored
        // token.
        server.expireTokens();
        assertEquals("Sitzung abgelaufen – bitte neu anmelden", sync());
        assertNull(VaultCache.prefs.getString("token", null));
    }

    /** The login form checks input in order and shows the server's refusal, enabling submit again. */
    @Test
    public void loginFormErrors() {
        String user = newUser();
        VaultCache.login(serverUrl, user, PASSWORD.toCharArray(), true, INVITE);
        // Clears prefs so the screen opens logged out, with only the server field prefilled.
        VaultCache.prefs.edit().clear().putString("server", serverUrl).commit();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View root = activity.findViewById(android.R.id.content);
        assertEquals(serverUrl, field(root, "Server").getText().toString());
        field(root, "Master-Passwort").setText(PASSWORD);
        View go = button(root, "Anmelden");
        go.performClick();
        // The missing username is reported even though a password was typed.
        assertEquals("Bitte Benutzername und Master-Passwort eingeben", statusBefore(go).getText().toString());

        button(root, "Neues Konto registrieren").performClick();
        field(root, "Benutzername").setText(newUser());
        // Five characters, below the 10-character minimum.
        field(root, "Master-Passwort").setText("kurz5");
        go = button(root, "Registrieren");
        go.performClick();
        assertEquals("Das Master-Passwort braucht mindestens 10 Zeichen", statusBefore(go).getText().toString());
        field(root, "Master-Passwort").setText(PASSWORD);
        field(root, "Master-Passwort wiederholen").setText(PASSWORD + "x");
        go.performClick();
        assertEquals("Die Passwörter stimmen nicht überein", statusBefore(go).getText().toString());
        field(root, "Master-Passwort wiederholen").setText(PASSWORD);
        field(root, "Einladungscode").setText("FALSCH");
        go.performClick();
        // Submit stays disabled while the request runs and is enabled again once the server
        // refuses the code.
        assertFalse(go.isEnabled());
        TextView status = statusBefore(go);
        waitFor(() -> "Ungültiger Einladungscode".equals(status.getText().toString()));
        assertTrue(go.isEnabled());

        button(root, "Ich habe schon ein Konto").performClick();
        field(root, "Benutzername").setText(user);
        field(root, "Master-Passwort").setText("falsches-passwort");
        View login = button(root, "Anmelden");
        login.performClick();
        waitFor(() -> "Benutzername oder Master-Passwort falsch".equals(statusBefore(login).getText().toString()));
        assertTrue(login.isEnabled());
        // A refused login must leave no token behind.
        assertNull(VaultCache.prefs.getString("token", null));
    }

    /** A blank title is refused with a toast and nothing is saved. */
    @Test
    public void blankTitleIsNotSaved() {
        registerAndUnlock();
        Activity activity = Robolectric.buildActivity(EditActivity.class).setup().get();
        View root = root(activity);
        // Whitespace only counts as a blank title.
        field(root, "Titel").setText("   ");
        field(root, "Passwort").setText("geheim");
        button(root, "Speichern").performClick();
        assertEquals("Bitte einen Titel eingeben", ShadowToast.getTextOfLatestToast());
        assertTrue(VaultCache.entries.isEmpty());
        // Nothing reached the cache either, and the activity stays open for correction.
        assertEquals("{}", VaultCache.prefs.getString("cache", "{}"));
        assertFalse(activity.isFinishing());
    }
}
