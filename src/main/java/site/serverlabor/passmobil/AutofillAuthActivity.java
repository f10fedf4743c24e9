/*
 * Opened by the autofill framework through the intent sender of a locked response or of the
 * search row. It unlocks the vault and then answers with a fill response or lets the user pick an
 * entry (MultiCallback kind 0).
 */
package site.serverlabor.passmobil;

import android.app.assist.AssistStructure;
import android.os.Bundle;
import android.view.autofill.AutofillManager;

import app.model.UiActivity;
import app.vault.MultiCallback;
import app.vault.VaultCache;
import autofill.AutofillHelpers;

public final class AutofillAuthActivity extends UiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VaultCache.prefs = getSharedPreferences("passmobil", MODE_PRIVATE);
        AssistStructure structure = getIntent().getParcelableExtra(AutofillManager.EXTRA_ASSIST_STRUCTURE);
        if (structure == null) {
            finish();
            return;
        }
        AutofillHelpers.tryDeviceUnlock(this, new MultiCallback(this, AutofillHelpers.parseStructure(structure), 0));
    }
}
