package app.vault;

import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;

import app.concurrent.BackgroundThread;
import runtime.Assertions;
import runtime.ButtonHolder;
import app.model.EditTask;
import autofill.AutofillHelpers;
import site.serverlabor.passmobil.LoginActivity;

public final class LoginResultRunnable implements Runnable {
    public final LoginActivity activity;
    public final Serializable payload;
    public final TextView textView;
    public final ButtonHolder target;

    public LoginResultRunnable(LoginActivity activity, Serializable payload, TextView textView, ButtonHolder target) {
        this.activity = activity;
        this.payload = payload;
        this.textView = textView;
        this.target = target;
    }

    @Override
    public final void run() {
        LoginActivity activity = this.activity;
        Serializable serializable;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            serializable = this.payload;
            // A byte array means the login succeeded and carries the unlock key; anything else is an error message.
            if (serializable instanceof byte[]) {
                VaultCache vaultCache = VaultCache.INSTANCE;
                byte[] keyBytes = (byte[])serializable;
                vaultCache.unlock(keyBytes);
                DialogCancelListener callback = new DialogCancelListener(null, 2);
                new BackgroundThread(callback).start();
                AutofillHelpers.enableDeviceUnlock(activity, keyBytes, new EditTask(2, activity));
            } else {
                textView.setText(serializable.toString());
                Object view = this.target.view;
                if (view != null) {
                    ((Button)view).setEnabled(true);
                } else {
                    Assertions.fail("");
                    throw null;
                }
            }
        }
    }
}
