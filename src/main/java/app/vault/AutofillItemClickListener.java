/*
 * Completes an autofill pick. It takes the chosen entry from the adapter's filtered list and links
 * it to the requesting target when needed. It then closes the picker dialog and returns a Dataset
 * for that entry as the activity's authentication result.
 */
package app.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.service.autofill.Dataset;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.widget.AdapterView;

import autofill.AutofillHelpers;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import site.serverlabor.passmobil.AutofillAuthActivity;

public final class AutofillItemClickListener implements AdapterView.OnItemClickListener {

    public final Ref.BooleanRef handled;

    public final EntryAdapter entryAdapter;

    public final AutofillCredentials credentials;

    public final AlertDialog dialog;

    public final AutofillAuthActivity activity;

    public AutofillItemClickListener(Ref.BooleanRef handled, EntryAdapter entryAdapter, AutofillCredentials credentials, AlertDialog dialog, AutofillAuthActivity activity) {
        this.handled = handled;
        this.entryAdapter = entryAdapter;
        this.credentials = credentials;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        Ref.BooleanRef booleanFlag = this.handled;
        EntryAdapter entryAdapter = this.entryAdapter;
        AutofillCredentials autofillCredentials = this.credentials;
        AlertDialog alertDialog = this.dialog;
        AutofillAuthActivity autofillAuthActivity = this.activity;
        // Set before dismiss() so that the dismiss listener sharing this flag does not finish the
        // activity without a result.
        booleanFlag.element = true;
        // position indexes visibleEntries, the list after search filtering, and not the full entry
        // list.
        VaultEntry vaultEntry = (VaultEntry) entryAdapter.visibleEntries.get(position);
        // Remember the target for this entry unless it already matches by link or domain
        if (!vaultEntry.getLinks().contains(autofillCredentials.getSaveKey()) && DomainUtils.filterByDomain(CollectionsKt.listOf(vaultEntry), autofillCredentials).isEmpty()) {
            // Adding the save key as a link makes the entry match this target next time; saveEntry
            // also marks it dirty.
            vaultEntry.addLink(autofillCredentials.getSaveKey());
            VaultCache.INSTANCE.saveEntry(vaultEntry);
        }
        alertDialog.dismiss();
        // The Dataset goes back with RESULT_OK under the framework's authentication-result
        // key, and only then does the activity finish.
        Dataset buildDataset = AutofillHelpers.buildDataset(autofillAuthActivity, autofillCredentials, vaultEntry, null);
        autofillAuthActivity.setResult(Activity.RESULT_OK, new Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, buildDataset));
        autofillAuthActivity.finish();
    }
}
