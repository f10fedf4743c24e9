/*
 * Login and registration screen, shown while no token is stored. The submit button runs
 * SaveOrLoginTask, and the second button flips between login and registration, keeping the typed
 * user name and password.
 */
package site.serverlabor.passmobil;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.LinearLayout;

import app.model.UiActivity;
import app.vault.MultiStepTask;
import app.vault.SaveOrLoginTask;
import app.vault.VaultCache;
import autofill.AutofillHelpers;
import runtime.ButtonHolder;

public final class LoginActivity extends UiActivity {

    /**
     * applyMode reads it to choose the title, the button labels and whether the confirmation and
     * invitation fields exist; the test sees it turn true after the second button is clicked.
     */
    public boolean registerMode;
    /**
     * Kept across rebuilds so that a server address the user typed survives a mode switch.
     */
    private EditText serverField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VaultCache.prefs = getSharedPreferences("passmobil", MODE_PRIVATE);
        // The first build starts with empty user name and password; a rebuild can pass the typed
        // values in.
        applyMode("", "");
    }

    public void applyMode(String user, String password) {
        setTitle(registerMode ? "Registrieren" : "Anmelden");
        // On the first call serverField is still null, so the stored server URL is used; on a
        // rebuild the old field's text is read before the field is replaced just below.
        String server = serverField != null ? serverField.getText().toString() : VaultCache.serverUrl();
        LinearLayout layout = AutofillHelpers.createContainer(this);
        serverField = AutofillHelpers.addLabeledEditText(this, layout, "Server", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        serverField.setText(server);
        EditText userField = AutofillHelpers.addLabeledEditText(this, layout, "Benutzername", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        userField.setText(user);
        EditText passwordField = AutofillHelpers.addLabeledEditText(this, layout, "Master-Passwort", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setText(password);
        // These stay null in login mode; SaveOrLoginTask receives them either way.
        EditText confirmField = null;
        EditText inviteField = null;
        if (registerMode) {
            confirmField = AutofillHelpers.addLabeledEditText(this, layout, "Master-Passwort wiederholen", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inviteField = AutofillHelpers.addLabeledEditText(this, layout, "Einladungscode", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        TextView status = new TextView(this);
        layout.addView(status);
        // The task is built before its button, so the holder goes in empty and gets the button
        // once addButton returns.
        ButtonHolder submit = new ButtonHolder(0);
        submit.view = AutofillHelpers.addButton(this, layout, registerMode ? "Registrieren" : "Anmelden",
                new SaveOrLoginTask(passwordField, userField, status, this, confirmField, submit, serverField, inviteField));
        AutofillHelpers.addButton(this, layout, registerMode ? "Ich habe schon ein Konto" : "Neues Konto registrieren",
                new MultiStepTask(this, userField, passwordField, 0));
        // Each call builds a whole new layout and replaces the content view, so switching mode
        // throws the old views away.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }
}
