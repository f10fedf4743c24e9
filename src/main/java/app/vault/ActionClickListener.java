/*
 * Adapts a view click into the wrapped Action by calling its onDone on every click, whichever view
 * was clicked.
 */
package app.vault;

import android.view.View;

import m.Action;

public final class ActionClickListener implements View.OnClickListener {

    public final Action action;

    public ActionClickListener(Action action) {
        this.action = action;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.action.onDone();
    }
}
