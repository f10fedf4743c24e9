/*
 * Shows the form for a new or an existing entry once the vault is unlocked; EditTask builds it
 * from the intent's extras.
 */
package site.serverlabor.passmobil;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import app.model.EditTask;
import app.model.UiActivity;
import app.vault.CallbackClickListener;
import app.vault.VaultCache;
import autofill.AutofillHelpers;
import kotlin.jvm.functions.Function1;

public final class EditActivity extends UiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VaultCache.prefs = getSharedPreferences("passmobil", MODE_PRIVATE);
        AutofillHelpers.tryDeviceUnlock(this, new EditTask(0, this));
    }

    public static void addRowButton(LinearLayout row, EditActivity activity, String label, Function1 onClick) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(new CallbackClickListener(onClick, button));
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    }
}
