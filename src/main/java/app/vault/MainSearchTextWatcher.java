/*
 * Keeps MainActivity's entry list filtered while the user types. After each edit the text is
 * stored in the activity's searchText and then passed to the adapter's filter. Because the text is
 * kept on the activity, MainActivity.refresh can apply the same filter again to the new adapter it
 * builds, so a search still holds after a sync or an unlock.
 */
package app.vault;

import android.text.Editable;
import android.text.TextWatcher;

import site.serverlabor.passmobil.MainActivity;

public final class MainSearchTextWatcher implements TextWatcher {
    public final MainActivity activity;
    public final EntryAdapter entries;

    public MainSearchTextWatcher(MainActivity activity, EntryAdapter adapter) {
        this.activity = activity;
        this.entries = adapter;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String text = String.valueOf(editable);
        MainActivity activity = this.activity;
        activity.searchText = text;
        entries.filter(activity.searchText);
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
