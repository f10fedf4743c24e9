/*
 * Passes each finished text change of a search field to EntryAdapter.filter, so the list narrows
 * as the user types; the other two callbacks are left empty.
 */
package app.vault;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher implements TextWatcher {

    public final EntryAdapter adapter;

    public SearchTextWatcher(EntryAdapter entryAdapter) {
        this.adapter = entryAdapter;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        // String.valueOf turns a null Editable into "null" instead of failing.
        this.adapter.filter(String.valueOf(editable));
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }
}
