/*
 * Function0 behind two forms, chosen by the constructor used. Mode 0 checks the edit form, writes
 * its fields into a new or existing vault entry's JSON and saves it through VaultCache. Mode 1
 * checks the login or registration form and, on success, starts a LoginTask on a BackgroundThread.
 * The field names fit mode 0; mode 1 reuses the same slots for other inputs. Problems are shown as
 * toasts in mode 0 and as status text in mode 1.
 */
package app.vault;

import android.text.Editable;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.model.StringUtils;
import autofill.AutofillHelpers;
import kotlin.jvm.functions.Function0;
import java.io.Serializable;
import java.util.UUID;
import kotlin.Unit;
import org.json.JSONObject;
import runtime.Assertions;
import runtime.ButtonHolder;
import site.serverlabor.passmobil.EditActivity;
import site.serverlabor.passmobil.LoginActivity;
import app.concurrent.BackgroundThread;

public final class SaveOrLoginTask implements Function0 {

    /**
     * 0 from the edit constructor and 1 from the login constructor; invoke takes the login path for
     * any value other than 0.
     */
    public final int mode;
    public final EditText titleField;
    public final EditText usernameField;
    public final KeyEvent.Callback owner;
    public final Object target;
    public final EditText passwordField;
    /**
     * A link string to attach, possibly null (mode 0), or the ButtonHolder of the submit button
     * (mode 1).
     */
    public final Serializable payload;
    public final EditText urlField;
    public final EditText notesField;

    public SaveOrLoginTask(EditText titleField, EditText usernameField, TextView owner, LoginActivity target, EditText passwordField, ButtonHolder payload, EditText urlField, EditText notesField) {
        mode = 1;
        this.titleField = titleField;
        this.usernameField = usernameField;
        this.owner = owner;
        this.target = target;
        this.passwordField = passwordField;
        this.payload = payload;
        this.urlField = urlField;
        this.notesField = notesField;
    }

    /**
     * target is the entry being edited, or null to create a new one on save.
     */
    public SaveOrLoginTask(EditText titleField, EditActivity owner, VaultEntry target, EditText usernameField, EditText passwordField, EditText urlField, EditText notesField, String payload) {
        mode = 0;
        this.titleField = titleField;
        this.owner = owner;
        this.target = target;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.urlField = urlField;
        this.notesField = notesField;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
                case 0:
                    EditActivity editActivity2 = (EditActivity) this.owner;
                    VaultEntry vaultEntry = (VaultEntry) this.target;
                    String obj = (String) this.payload;
                    EditText editText = this.usernameField;
                    EditText editText2 = this.titleField;
                    EditText editText3 = this.passwordField;
                    EditText editText4 = this.urlField;
                    EditText notesEdit = this.notesField;
                    Editable trimmedText = editText2.getText();
                    Assertions.checkExpressionNotNull(trimmedText, "getText(...)");
                    // A blank title stops here, before the vault is touched, and nothing is saved.
                    if (StringUtils.isBlank(trimmedText)) {
                        AutofillHelpers.showToast(editActivity2, "Bitte einen Titel eingeben");
                    } else {
                        VaultCache instance = VaultCache.INSTANCE;
                        // When the vault is locked the form stays open with its input and nothing
                        // is written.
                        if (!instance.isUnlocked()) {
                            AutofillHelpers.showToast(editActivity2, "Tresor ist gesperrt – bitte erneut öffnen");
                        } else {
                            // A new entry gets a random UUID as its id and an empty JSON object
                            // that the puts below fill.
                            if (vaultEntry == null) {
                                String id = UUID.randomUUID().toString();
                                Assertions.checkExpressionNotNull(id, "toString(...)");
                                vaultEntry = new VaultEntry(id, new JSONObject());
                            }
                            VaultEntry vaultEntry2 = vaultEntry;
                            JSONObject json = vaultEntry2.json;
                            // Title and url are trimmed; username, password and notes are stored
                            // exactly as typed, so a password's leading or trailing spaces are
                            // kept.
                            String title = StringUtils.trim(editText2.getText().toString()).toString();
                            Assertions.checkParameterNotNull(title, "v");
                            json.put("title", title);

                            String username = editText.getText().toString();
                            Assertions.checkParameterNotNull(username, "v");
                            json.put("username", username);

                            String password = editText3.getText().toString();
                            Assertions.checkParameterNotNull(password, "v");
                            json.put("password", password);

                            String url = StringUtils.trim(editText4.getText().toString()).toString();
                            Assertions.checkParameterNotNull(url, "v");
                            json.put("url", url);

                            String notes = notesEdit.getText().toString();
                            Assertions.checkParameterNotNull(notes, "v");
                            json.put("notes", notes);
                            // addLink ignores a link the entry already has, so saving again does
                            // not duplicate it.
                            if (obj != null) {
                                vaultEntry2.addLink(obj);
                            }
                            // The activity closes only after saveEntry returns; an exception from
                            // it leaves invoke through sneakyThrow.
                            instance.saveEntry(vaultEntry2);
                            AutofillHelpers.showToast(editActivity2, "Gespeichert");
                            editActivity2.finish();
                        }
                    }
                    break;
                default:
                    ButtonHolder buttonHolder = (ButtonHolder) this.payload;
                    TextView textView = (TextView) this.owner;
                    LoginActivity loginActivity = (LoginActivity) this.target;
                    EditText editText5 = this.titleField;
                    EditText editText6 = this.passwordField;
                    EditText editText7 = this.usernameField;
                    EditText editText8 = this.urlField;
                    EditText editText9 = this.notesField;
                    // In this mode the titleField slot holds the master password, which is not
                    // trimmed, and usernameField holds the user name.
                    String masterPassword = editText5.getText().toString();
                    Editable trimmedText2 = editText7.getText();
                    Assertions.checkExpressionNotNull(trimmedText2, "getText(...)");
                    // Checks run in order: missing user name or password, then, when registering,
                    // a password under 10 characters, then, when registering, a mismatch with the
                    // confirmation field; the first failing check sets the status text and stops.
                    if (StringUtils.isBlank(trimmedText2) || masterPassword.length() == 0) {
                        textView.setText("Bitte Benutzername und Master-Passwort eingeben");
                    } else if (loginActivity.registerMode && masterPassword.length() < 10) {
                        textView.setText("Das Master-Passwort braucht mindestens 10 Zeichen");
                    } else if (!loginActivity.registerMode || masterPassword.equals(String.valueOf(editText6 != null ? editText6.getText() : null))) {
                        // The submit button is disabled before the login starts and is not
                        // re-enabled here, so a second tap cannot start a second login.
                        Button button = (Button) buttonHolder.view;
                        if (button == null) {
                            Assertions.throwUninitialized("go");
                            throw null;
                        }
                        button.setEnabled(false);
                        textView.setText("Bitte warten …");

                        // The trimmed urlField text, the user name and the notes text (empty when
                        // the field or its text is null) go to LoginTask by position, as its
                        // first, second and fifth arguments.
                        String server = StringUtils.trim(editText8.getText().toString()).toString();
                        String username2 = editText7.getText().toString();
                        String inviteCode = "";
                        if (editText9 != null) {
                            Editable text = editText9.getText();
                            if (text != null) {
                                inviteCode = text.toString();
                            }
                        }

                        LoginTask loginTask = new LoginTask(server, username2, masterPassword, loginActivity, inviteCode, textView, buttonHolder);
                        new BackgroundThread(loginTask).start();
                    } else textView.setText("Die Passwörter stimmen nicht überein");
                    break;
            }
            return Unit.INSTANCE;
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
