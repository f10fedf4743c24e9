/*
 * Reacts to a dialog closing without a handled choice. If the shared flag is still false, kind 0
 * finishes the AutofillAuthActivity and any other kind reports false to a ResultCallback. Handlers
 * that act on a button or list item set the flag before the dialog closes, so their dismissal does
 * nothing here.
 */
package app.vault;

import android.content.DialogInterface;

import m.ResultCallback;
import n.BooleanFlag;
import site.serverlabor.passmobil.AutofillAuthActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final int kind;

    public final BooleanFlag handled;

    public final Object target;

    public DialogDismissListener(BooleanFlag handled, Object target, int kind) {
        this.kind = kind;
        this.handled = handled;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int kind = this.kind;
        Object target = this.target;
        BooleanFlag handled = this.handled;
        switch (kind) {
            case 0:
                AutofillAuthActivity autofillAuthActivity = (AutofillAuthActivity) target;
                if (!handled.value) {
                    autofillAuthActivity.finish();
                    return;
                }
                return;
            default:
                ResultCallback resultCallback = (ResultCallback) target;
                if (!handled.value) {
                    resultCallback.onResult(Boolean.FALSE);
                    return;
                }
                return;
        }
    }
}
