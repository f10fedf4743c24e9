/*
 * The vault's entry list with a search field above it. It unlocks the vault first, and again when
 * the vault has locked itself while the app was in the background; with no token it hands over to
 * LoginActivity.
 */
package site.serverlabor.passmobil;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.concurrent.BackgroundThread;
import app.model.UiActivity;
import app.vault.DialogCancelListener;
import app.vault.EntryAdapter;
import app.vault.EntryClickListener;
import app.vault.LogoutClickListener;
import app.vault.MainSearchTextWatcher;
import app.vault.MenuActionHandler;
import app.vault.UiPostCallback;
import app.vault.VaultCache;
import autofill.AutofillHelpers;

public final class MainActivity extends UiActivity {

    /**
     * Kept outside the adapter so that refresh can filter a newly built adapter with the same text
     * at once.
     */
    public String searchText = "";
    /** True while a sync started from the menu runs; refresh() ends it. */
    public boolean refreshing;
    private EditText searchField;
    private ListView listView;
    private MainSearchTextWatcher watcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VaultCache.prefs = getSharedPreferences("passmobil", MODE_PRIVATE);
        // Without a token this activity ends before building any views, so searchField and
        // listView are never set on that path.
        if (VaultCache.prefs.getString("token", null) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        LinearLayout layout = AutofillHelpers.createContainer(this);
        searchField = new EditText(this);
        searchField.setHint("Suchen …");
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Excluded from autofill, so the framework does not treat the app's own search box as a
        // form field.
        searchField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        layout.addView(searchField);
        listView = new ListView(this);
        layout.addView(listView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(layout);
        // The list is built before unlocking; with a locked vault the tests see it empty here
        // until the master password is entered.
        refresh();
        AutofillHelpers.tryDeviceUnlock(this, new MenuActionHandler(this, 0));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs on return from the background; only a vault that locked itself meanwhile
        // is rebuilt and unlocked again, so an unlocked vault keeps its list and search.
        if (!VaultCache.INSTANCE.isUnlocked()) {
            refresh();
            AutofillHelpers.tryDeviceUnlock(this, new MenuActionHandler(this, 0));
        }
    }

    /**
     * Builds a fresh adapter each time; the old watcher is removed first so that typing does not
     * filter an adapter that is no longer shown.
     */
    public void refresh() {
        EntryAdapter adapter = new EntryAdapter(this, VaultCache.INSTANCE.getAllEntries());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new EntryClickListener(this, adapter));
        if (watcher != null) {
            searchField.removeTextChangedListener(watcher);
        }
        watcher = new MainSearchTextWatcher(this, adapter);
        searchField.addTextChangedListener(watcher);
        adapter.filter(searchText);
        // Only a menu sync sets refreshing, so ordinary refreshes leave the title alone.
        if (refreshing) {
            setBusy(false);
        }
    }

    public void setBusy(boolean busy) {
        refreshing = busy;
        setTitle(busy ? "PassMobil – Abgleich …" : "PassMobil");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 1 to 4 are what onOptionsItemSelected switches on.
        menu.add(0, 1, 0, "Neu");
        menu.add(0, 2, 0, "Abgleichen");
        menu.add(0, 3, 0, "Autofill");
        menu.add(0, 4, 0, "Abmelden");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                new MenuActionHandler(this, 0).invoke();
                return true;
            case 2:
                // MenuActionHandler kind 2 runs first on the UI thread; then the network sync,
                // DialogCancelListener kind 2, starts on a thread of its own and hands its result
                // to a UiPostCallback for this activity.
                new MenuActionHandler(this, 2).invoke();
                new BackgroundThread(new DialogCancelListener(new UiPostCallback(this, true), 2)).start();
                return true;
            case 3:
                new MenuActionHandler(this, 3).invoke();
                return true;
            case 4:
                // Logout asks first because it removes the entries from this device; "Abbrechen"
                // only closes the dialog.
                new AlertDialog.Builder(this).setMessage("Abmelden? Die Einträge werden von diesem Gerät entfernt.")
                        .setPositiveButton("Abmelden", new LogoutClickListener(this)).setNegativeButton("Abbrechen", null).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
