/*
 * Runs a login or registration on the thread SaveOrLoginTask starts for it and hands the outcome
 * to the UI thread. It calls VaultCache.login with its stored strings and the activity's
 * registerMode, turns any exception into a message, and posts a LoginResultRunnable with the result.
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

    public final String server;
    public final String username;
    public final String masterPassword;
    public final LoginActivity activity;
    public final String inviteCode;
    public final TextView statusView;
    public final ButtonHolder submitButton;

    /**
     * SaveOrLoginTask passes the trimmed server address, the user name, the master password and the
     * invite code, which is empty when logging in.
     */
    public LoginTask(String server, String username, String masterPassword, LoginActivity activity, String inviteCode, TextView statusView, ButtonHolder submitButton) {
        this.server = server;
        this.username = username;
        this.masterPassword = masterPassword;
        this.activity = activity;
        this.inviteCode = inviteCode;
        this.statusView = statusView;
        this.submitButton = submitButton;
    }

    @Override
    public final Object invoke() {
        Serializable result;
        try {
            final char[] charArray = masterPassword.toCharArray();
            Assertions.checkExpressionNotNull(charArray, "toCharArray(...)");
            // registerMode is read when the thread runs, not when the task was built.
            result = VaultCache.login(server, username, charArray, activity.registerMode, inviteCode);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                // An exception without a message still yields text, this fixed fallback.
                message = "Anmeldung fehlgeschlagen";
            }
            result = message;
        }
        activity.runOnUiThread(new LoginResultRunnable(activity, result, statusView, submitButton));
        return Unit.INSTANCE;
    }
}
