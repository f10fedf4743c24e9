/*
 * Turns a view click into a Function1 call, passing the Button stored at construction instead
 * of the clicked view.
 */
package app.vault;

import android.view.View;
import android.widget.Button;
import kotlin.jvm.functions.Function1;

public final class CallbackClickListener implements View.OnClickListener {

    public final Function1 callback;
    public final Button button;

    public CallbackClickListener(Function1 resultCallback, Button button) {
        callback = resultCallback;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        // The callback's return value is discarded.
        callback.invoke(button);
    }
}
