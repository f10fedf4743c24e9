/*
 * Runs the app end to end against the sync server from AppTestBase: registration and login,
 * unlocking by master password and by biometric prompt, list and search, the entry editor, sync
 * between two installs, logout, idle locking, and the autofill service with its unlock activity.
 * Each test makes its own user, fills forms and clicks buttons found by label, and uses waitFor
 * wherever a background thread talks to the server. The helpers at the end save entries, reach
 * views by their place in the layouts, answer the master-password dialog, and build another app's
 * login form and the framework's callbacks.
 */
package site.serverlabor.passmobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.assist.AssistStructure;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.vault.ApiClient;
import app.vault.ApiException;
import app.vault.CryptoUtils;
import app.vault.DialogCancelListener;
import app.vault.VaultCache;
import app.vault.VaultEntry;
import host.ShadowDeviceBiometricPrompt;

/** One test a job, each starting the app's own activity or service from its intent. */
public class JobsTest extends AppTestBase {

    @Test
    public void registerWithInviteCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The switch button rebuilds the form in registration mode, adding the confirmation and
        // invitation fields filled below.
        button(root(login), "Neues Konto registrieren").performClick();
        assertTrue(login.registerMode);
        fillLogin(login, newUser(), PASSWORD);
        field(root(login), "Master-Passwort wiederholen").setText(PASSWORD);
        field(root(login), "Einladungscode").setText(INVITE);
        button(root(login), "Registrieren").performClick();
        // Registration reaches the server on a background thread, so the test waits until the
        // activity finishes.
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(VaultCache.prefs.getString("token", null));
        assertNotNull("quick unlock set up", VaultCache.prefs.getString("wrapCt", null));
        assertTrue(VaultCache.INSTANCE.isUnlocked());
    }

    @Test
    public void logInToExistingAccount() {
        // The account exists on the server, but the settings hold only the server URL, as on a new
        // install.
        String user = registeredAccountOnFreshDevice();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fillLogin(login, user, PASSWORD);
        button(root(login), "Anmelden").performClick();
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(VaultCache.INSTANCE.isUnlocked());
    }

    @Test
    public void unlockWithMasterPassword() {
        registerAndUnlock();
        save("Bank", "anna", "https://bank.example");
        VaultCache.INSTANCE.lock();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The vault is locked, so the list starts empty and the master-password dialog is open.
        assertEquals(0, list(main).getCount());
        typeMasterPassword(PASSWORD);
        waitFor(() -> list(main).getCount() == 1);
        // A master-password unlock also stores the quick-unlock data in wrapCt.
        assertNotNull(VaultCache.prefs.getString("wrapCt", null));
    }

    @Test
    public void quickUnlockThroughBiometricPrompt() {
        registerAndUnlock();
        save("Bank", "anna", "");
        VaultCache.INSTANCE.lock();
        Robolectric.buildActivity(MainActivity.class).setup();
        typeMasterPassword(PASSWORD);
        // The next start goes through the biometric prompt only once wrapCt is stored, so the test
        // waits for it.
        waitFor(() -> VaultCache.prefs.getString("wrapCt", null) != null);
        VaultCache.INSTANCE.lock();
        int prompts = ShadowDeviceBiometricPrompt.prompts;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> list(main).getCount() == 1);
        // With wrapCt stored, opening the main screen shows exactly one prompt and fills the list
        // without a password.
        assertEquals(prompts + 1, ShadowDeviceBiometricPrompt.prompts);

        // A refused prompt falls back to the master-password dialog, which refuses a wrong password.
        VaultCache.INSTANCE.lock();
        ShadowDeviceBiometricPrompt.refuse = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        typeMasterPassword("falsches-passwort");
        // A wrong password leaves the vault locked and shows up as a toast.
        waitFor(() -> "Master-Passwort ist falsch".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(VaultCache.INSTANCE.isUnlocked());
    }

    @Test
    public void listAndSearch() {
        registerAndUnlock();
        save("Webmail", "anna", "mail.example");
        save("Bank", "bert", "bank.example");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, list(main).getCount());
        ((EditText) ((LinearLayout) list(main).getParent()).getChildAt(0)).setText("MAIL");
        // Filtering ignores case here: "MAIL" keeps one of the two entries.
        assertEquals(1, list(main).getCount());
        // The search text is stored on the activity so that refresh can apply it again.
        assertEquals("MAIL", main.searchText);
    }

    @Test
    public void entryMenuCopiesAndOpensEditor() {
        registerAndUnlock();
        VaultEntry entry = save("Bank", "anna", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list(main).performItemClick(null, 0, 0);
        // Item 0 of the entry dialog copies the password; save gives each entry "geheim-" plus its
        // title as password.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("geheim-Bank", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        list(main).performItemClick(null, 0, 0);
        // Item 2 opens the editor with the entry's id as an extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(entry.id, edit.getStringExtra("id"));
    }

    @Test
    public void createEditAndSaveEntry() {
        registerAndUnlock();
        EditActivity create = Robolectric.buildActivity(EditActivity.class).setup().get();
        // A new entry has no delete button.
        assertNull(button(root(create), "L\u00f6schen"));
        // The spaces around the title are trimmed on save, giving "Mail".
        field(root(create), "Titel").setText(" Mail ");
        field(root(create), "Benutzername / E-Mail").setText("anna");
        // "Generieren" fills the password field with 20 characters, as checked below.
        button(root(create), "Generieren").performClick();
        button(root(create), "Speichern").performClick();
        // Saving finishes the editor at once on the UI thread; the final wait covers the upload.
        assertTrue(create.isFinishing());
        VaultEntry saved = (VaultEntry) VaultCache.INSTANCE.getAllEntries().get(0);
        assertEquals("Mail", saved.getTitle());
        assertEquals(20, saved.json.optString("password").length());

        // Opening with an id loads that entry into the form.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class).putExtra("id", saved.id)).setup().get();
        assertEquals("anna", field(root(edit), "Benutzername / E-Mail").getText().toString());
        field(root(edit), "Passwort").setText("neu");
        button(root(edit), "Speichern").performClick();
        // Saving an existing id replaces the entry instead of adding a second one.
        assertEquals(1, VaultCache.INSTANCE.getAllEntries().size());
        assertEquals("neu", ((VaultEntry) VaultCache.INSTANCE.getAllEntries().get(0)).json.optString("password"));
        // The dirty set empties once the change has reached the server.
        waitFor(() -> VaultCache.getStringSetCopy("dirty").isEmpty());
    }

    @Test
    public void deleteEntry() {
        registerAndUnlock();
        VaultEntry entry = save("Bank", "anna", "");
        // Waits for the upload, so the deletion below concerns an entry the server already has.
        waitFor(() -> VaultCache.getStringSetCopy("dirty").isEmpty());
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent(app, EditActivity.class).putExtra("id", entry.id)).setup().get();
        button(root(edit), "L\u00f6schen").performClick();
        // Deleting asks for confirmation first.
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(edit.isFinishing());
        assertTrue(VaultCache.INSTANCE.getAllEntries().isEmpty());
        // The gone set empties once the server has taken the deletion, and the local cache no
        // longer has the id.
        waitFor(() -> VaultCache.getStringSetCopy("gone").isEmpty());
        assertFalse(VaultCache.readCache().has(entry.id));
    }

    @Test
    public void syncWithServerBothWays() throws Exception {
        String user = registerAndUnlock();
        save("Bank", "anna", "");
        waitFor(() -> VaultCache.getStringSetCopy("dirty").isEmpty());
        // A second device logs in: the entry arrives through the menu's sync, decrypted.
        logInOnFreshDevice(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item 2 is the sync, which runs in the background.
        shadowOf(main).clickMenuItem(2);
        waitFor(() -> list(main).getCount() == 1);
        // The entry from the server is decrypted on arrival, so its username reads "anna".
        assertEquals("anna", ((VaultEntry) list(main).getItemAtPosition(0)).getUsername());
        save("Mail", "bert", "");
        waitFor(() -> VaultCache.getStringSetCopy("dirty").isEmpty());
        // Back on a fresh login, the second device's entry has arrived too.
        logInOnFreshDevice(user);
        // Runs the sync on this thread; the null callback drops the result, and once invoke
        // returns both entries are loaded.
        new DialogCancelListener(null, 2).invoke();
        assertEquals(2, VaultCache.INSTANCE.getAllEntries().size());
    }

    @Test
    public void logOut() {
        registerAndUnlock();
        String token = VaultCache.prefs.getString("token", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(4);
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(VaultCache.INSTANCE.isUnlocked());
        // Logout leaves only the server setting.
        assertEquals(Collections.singleton("server"), VaultCache.prefs.getAll().keySet());
        // The old token must now be refused with a 401; the test waits because the refusal may not
        // be immediate.
        waitFor(() -> {
            try {
                ApiClient.request(serverUrl, "POST", "/api/sync", new JSONObject(), token);
                return false;
            } catch (ApiException e) {
                return e.code == 401;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void idleVaultLocksAndAsksAgain() {
        registerAndUnlock();
        save("Bank", "anna", "");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, list(controller.get()).getCount());
        // Pausing and stopping sends the activity to the background, as leaving the app would.
        controller.pause().stop();
        // Six idle minutes lock the vault before the restart.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        controller.restart().start().resume();
        // onRestart found the vault locked, emptied the list and opened the master-password dialog
        // again.
        assertEquals(0, list(controller.get()).getCount());
        typeMasterPassword(PASSWORD);
        waitFor(() -> list(controller.get()).getCount() == 1);
    }

    @Test
    public void fillRequestOffersUnlockThenMatchingEntry() {
        registerAndUnlock();
        save("GitHub", "anna", "github.com");
        save("Bank", "bert", "bank.example");
        AssistStructure structure = loginForm(null);
        PassAutofillService service = Robolectric.buildService(PassAutofillService.class).create().get();
        VaultCache.INSTANCE.lock();
        // While locked, the response only asks for authentication and offers no entries.
        FillResponse locked = fill(service, structure);
        assertNotNull(locked.getAuthentication());
        assertNull(locked.getDatasets());

        // Unlocks without the dialog, using a key derived from the stored salt and iteration
        // count.
        VaultCache.INSTANCE.unlock(unlockKey());
        FillResponse response = fill(service, structure);
        // Two datasets come back: the first holds the GitHub entry's values, and the second needs
        // authentication.
        assertEquals(2, response.getDatasets().size());
        Dataset first = response.getDatasets().get(0);
        assertEquals("anna", first.getFieldValues().get(0).getTextValue().toString());
        assertEquals("geheim-GitHub", first.getFieldValues().get(1).getTextValue().toString());
        assertNotNull(response.getDatasets().get(1).getAuthentication());
    }

    @Test
    public void saveRequestOpensEditorWithTheForm() {
        registerAndUnlock();
        PassAutofillService service = Robolectric.buildService(PassAutofillService.class).create().get();
        // The save request wraps the same form, whose fields hold "anna" and "geheim".
        SaveRequest request = new SaveRequest(new ArrayList<>(Collections.singletonList(new FillContext(1, loginForm(null), new AutofillId(1)))), null, new ArrayList<>());
        boolean[] done = new boolean[1];
        // SaveCallback is built by reflection around a binder stub that records success.
        service.onSaveRequest(request, ReflectionHelpers.callConstructor(SaveCallback.class, ReflectionHelpers.ClassParameter.from(ISaveCallback.class, new ISaveCallback.Stub() {
            @Override
            public void onSuccess(android.content.IntentSender sender) {
                done[0] = true;
            }

            @Override
            public void onFailure(CharSequence message) {
            }
        })));
        assertTrue(done[0]);
        Intent intent = shadowOf(service).getNextStartedActivity();
        assertEquals("web:github.com", intent.getStringExtra("link"));
        assertEquals("anna", intent.getStringExtra("username"));
        assertEquals("geheim", intent.getStringExtra("password"));
        assertEquals("www.github.com", intent.getStringExtra("url"));
        // The editor saves the entry with that link, so the next fill request finds it.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // The title extra fills the title field.
        assertEquals("github.com", field(root(edit), "Titel").getText().toString());
        button(root(edit), "Speichern").performClick();
        // The saved entry carries exactly that one link.
        assertEquals("[web:github.com]", ((VaultEntry) VaultCache.INSTANCE.getAllEntries().get(0)).getLinks().toString());
    }

    @Test
    public void autofillUnlockAndPick() {
        registerAndUnlock();
        save("Bank", "anna", "");
        VaultCache.INSTANCE.lock();
        // An app form with a package name and no web domain.
        AssistStructure structure = loginForm("com.bank.app");
        Intent intent = new Intent(app, AutofillAuthActivity.class).putExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE, structure);
        Activity auth = Robolectric.buildActivity(AutofillAuthActivity.class, intent).setup().get();
        typeMasterPassword(PASSWORD);
        // After unlocking, the activity answers with a FillResponse and finishes.
        waitFor(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(shadowOf(auth).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT) instanceof FillResponse);

        // With "pick" set, the entries are shown in a dialog instead, and choosing one returns a
        // Dataset.
        Activity pick = Robolectric.buildActivity(AutofillAuthActivity.class, new Intent(intent).putExtra("pick", true)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The entry list is the second child of the dialog's layout.
        ListView entries = (ListView) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1);
        entries.performItemClick(null, 0, 0);
        assertTrue(pick.isFinishing());
        Dataset dataset = shadowOf(pick).getResultIntent().getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals("anna", dataset.getFieldValues().get(0).getTextValue().toString());
        // Picking adds the app's link "app:com.bank.app" to the chosen entry.
        assertTrue(((VaultEntry) VaultCache.INSTANCE.getAllEntries().get(0)).getLinks().contains("app:com.bank.app"));
    }

    // ---- helpers ----

    private static void fillLogin(LoginActivity login, String user, String password) {
        field(root(login), "Benutzername").setText(user);
        field(root(login), "Master-Passwort").setText(password);
    }

    private String registeredAccountOnFreshDevice() {
        String user = registerAndUnlock();
        VaultCache.INSTANCE.lock();
        // Clearing every setting but the server drops the token, salt and cache, as on a new
        // install.
        VaultCache.prefs.edit().clear().putString("server", serverUrl).commit();
        return user;
    }

    private void logInOnFreshDevice(String user) {
        VaultCache.INSTANCE.lock();
        VaultCache.prefs.edit().clear().putString("server", serverUrl).commit();
        // false with an empty invitation code logs in instead of registering.
        VaultCache.INSTANCE.unlock(VaultCache.login(serverUrl, user, PASSWORD.toCharArray(), false, ""));
    }

    private static byte[] unlockKey() {
        // Uses the password together with the salt and iteration count stored in the settings; the
        // first part of the result is the key that VaultCache.unlock accepts.
        return (byte[]) CryptoUtils.deriveKey(PASSWORD.toCharArray(), VaultCache.prefs.getString("salt", null), VaultCache.prefs.getInt("iterations", 0)).getFirst();
    }

    private static VaultEntry save(String title, String user, String url) {
        try {
            // A random UUID keeps the ids apart; the copy and fill checks expect "geheim-" plus
            // the title as password.
            VaultEntry entry = new VaultEntry(java.util.UUID.randomUUID().toString(), new JSONObject()
                    .put("title", title).put("username", user).put("password", "geheim-" + title).put("url", url));
            VaultCache.INSTANCE.saveEntry(entry);
            return entry;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static ListView list(MainActivity main) {
        // The content frame holds the main layout, whose second child, after the search field, is
        // the list.
        return (ListView) ((LinearLayout) ((FrameLayout) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    private static void typeMasterPassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Makes sure the latest dialog is the unlock dialog before typing into it.
        assertEquals("PassMobil entsperren", shadowOf(dialog).getTitle().toString());
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(password);
        clickPositive(dialog);
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** A login form of another app, with a web domain unless a package name is given. */
    private AssistStructure loginForm(String packageName) {
        Activity form = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(form);
        EditText user = new EditText(form) {
            @Override
            public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                super.onProvideAutofillStructure(structure, flags);
                // Only the web form reports a web domain; the app form is told apart by its
                // component's package.
                if (packageName == null) {
                    structure.setWebDomain("www.github.com");
                }
            }
        };
        user.setInputType(33);
        user.setText("anna");
        EditText password = new EditText(form);
        password.setInputType(129);
        password.setText("geheim");
        layout.addView(user);
        layout.addView(password);
        form.setContentView(layout);
        // Builds the structure from these real views, as it would reach the service.
        AssistStructure structure = new AssistStructure(form, true, 0);
        // The component sets the form's package: the browser's for the web form, otherwise the
        // given one.
        ReflectionHelpers.setField(structure, "mActivityComponent", new ComponentName(packageName == null ? "com.android.chrome" : packageName, "Form"));
        return structure;
    }

    private static FillResponse fill(PassAutofillService service, AssistStructure structure) {
        FillResponse[] answer = new FillResponse[1];
        // One context holding the form; the other arguments are empty or null, so no inline
        // suggestions are requested.
        FillRequest request = new FillRequest(1, new ArrayList<>(Collections.singletonList(new FillContext(1, structure, new AutofillId(1)))), new ArrayList<>(), null, 0, null, null);
        service.onFillRequest(request, new android.os.CancellationSignal(), new FillCallback(new IFillCallback.Stub() {
            @Override
            public void onCancellable(android.os.ICancellationSignal cancellation) {
            }

            @Override
            public void onSuccess(FillResponse response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(int requestId, CharSequence message) {
            }
        }, 1));
        // onFillRequest calls the callback before it returns, so the answer is already set here.
        return answer[0];
    }
}
