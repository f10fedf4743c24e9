/*
 * Reacts to a dialog closing without a handled choice. If the shared flag is still false, kind 0
 * finishes the AutofillAuthActivity and any other kind reports false to a Function1. Handlers
 * that act on a button or list item set the flag before the dialog closes, so their dismissal does
 * nothing here.
 */
package app.vault;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import site.serverlabor.passmobil.AutofillAuthActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final int kind;

    public final Ref.BooleanRef handled;

    public final Object target;

    public DialogDismissListener(Ref.BooleanRef handled, Object target, int kind) {
        this.kind = kind;
        this.handled = handled;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int kind = this.kind;
        Object target = this.target;
        Ref.BooleanRef handled = this.handled;
        switch (kind) {
            case 0:
                AutofillAuthActivity autofillAuthActivity = (AutofillAuthActivity) target;
                if (!handled.element) {
                    autofillAuthActivity.finish();
                    return;
                }
                return;
            default:
                Function1 resultCallback = (Function1) target;
                if (!handled.element) {
                    resultCallback.invoke(Boolean.FALSE);
                    return;
                }
                return;
        }
    }
}
