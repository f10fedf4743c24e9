package app.vault;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import site.serverlabor.passmobil.MainActivity;

public final class EntryClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final EntryAdapter entries;

    public EntryClickListener(MainActivity activity, EntryAdapter entries) {
        this.activity = activity;
        this.entries = entries;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long rowId) {
        VaultEntry entry = (VaultEntry) this.entries.visibleEntries.get(position);
        MainActivity activity = this.activity;
        String[] items = {"Passwort kopieren", "Benutzername kopieren", "Bearbeiten"};
        EntryMenuListener listener = new EntryMenuListener(activity, entry);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(entry.getDisplayName());
        builder.setItems(items, listener);
        builder.show();
    }
}
