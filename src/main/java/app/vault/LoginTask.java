/*
 * Runs a login or registration on the thread SaveOrLoginTask starts for it and hands the outcome
 * to the UI thread. It calls VaultStore.login with its stored strings and the activity's
 * registerMode, turns any exception into a message, and posts a ResultUpdater with the result.
 */
package app.vault;

import android.widget.TextView;
import kotlin.jvm.functions.Function0;
import java.io.Serializable;
import kotlin.Unit;
import runtime.Assertions;
import runtime.ButtonHolder;
import site.serverlabor.passmobil.LoginActivity;

public final class LoginTask implements Function0 {

    public final String username;
    public final String accountId;
    public final String masterPassword;
    public final LoginActivity activity;
    public final String serverUrl;
    public final TextView statusView;
    public final ButtonHolder callback;

    /**
     * Fields are filled by position: SaveOrLoginTask passes the trimmed url field as username, the
     * user name field as accountId and the notes field as serverUrl.
     */
    public LoginTask(String username, String accountId, String masterPassword, LoginActivity activity, String serverUrl, TextView statusView, ButtonHolder buttonHolder) {
        this.username = username;
        this.accountId = accountId;
        this.masterPassword = masterPassword;
        this.activity = activity;
        this.serverUrl = serverUrl;
        this.statusView = statusView;
        this.callback = buttonHolder;
    }

    @Override
    public final Object invoke() {
        final String username = this.username;
        final String accountId = this.accountId;
        final String masterPassword = this.masterPassword;
        final LoginActivity activity = this.activity;
        final String serverUrl = this.serverUrl;
        Serializable result;
        try {
            final char[] charArray = masterPassword.toCharArray();
            Assertions.checkExpressionNotNull(charArray, "toCharArray(...)");
            // registerMode is read when the thread runs, not when the task was built.
            result = VaultCache.login(username, accountId, charArray, activity.registerMode, serverUrl);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                // An exception without a message still yields text, this fixed fallback.
                message = "Anmeldung fehlgeschlagen";
            }
            result = message;
        }
        activity.runOnUiThread(new LoginResultRunnable(activity, result, statusView, callback));
        return Unit.INSTANCE;
    }
}
