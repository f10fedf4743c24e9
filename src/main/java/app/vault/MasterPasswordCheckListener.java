/*
 * Handles the confirm button of a master-password dialog by marking the shared flag as handled and
 * showing a checking toast. It then passes the typed characters, the activity and the callback to
 * a MultiStepTask with mode 2, which runs on a BackgroundThread so the check stays off the UI
 * thread.
 */
package app.vault;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.concurrent.BackgroundThread;
import kotlin.jvm.functions.Function1;
import runtime.Assertions;
import kotlin.jvm.internal.Ref;

public final class MasterPasswordCheckListener implements DialogInterface.OnClickListener {

    public final Ref.BooleanRef handled;

    public final EditText passwordField;

    public final Activity activity;

    public final Function1 callback;

    public MasterPasswordCheckListener(Ref.BooleanRef handled, EditText passwordField, Activity activity, Function1 callback) {
        this.handled = handled;
        this.passwordField = passwordField;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Setting the shared flag first lets a dismiss listener holding the same flag, such as
        // DialogDismissListener, skip its report of false when the dialog closes.
        this.handled.element = true;
        char[] charArray = this.passwordField.getText().toString().toCharArray();
        Assertions.checkExpressionValue(charArray, "toCharArray(...)");
        Activity activity = this.activity;
        Toast.makeText(activity, "Wird geprüft …", Toast.LENGTH_SHORT).show();
        new BackgroundThread(new MultiStepTask(charArray, activity, this.callback, 2)).start();
    }
}
