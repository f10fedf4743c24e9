/*
 * List adapter for vault entries with a live text filter. It keeps the full list and a visible
 * list: filter rebuilds the visible list and notifies the view, and the count, item and row
 * methods all read the visible list. Each row uses the platform two-line layout, with the display
 * name above the user name and url.
 */
package app.vault;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import app.model.StringUtils;
import autofill.CollectionUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.jetbrains.annotations.NotNull;
import runtime.Assertions;

public final class EntryAdapter extends BaseAdapter {

    public final Context context;
    /**
     * Starts as the very list passed in; filter replaces it with a new list, or with allEntries
     * again when the query is empty.
     */
    public List visibleEntries;
    public final List allEntries;

    public EntryAdapter(Context context, final List allEntries) {
        this.context = context;
        this.allEntries = allEntries;
        this.visibleEntries = allEntries;
    }

    @Override
    public final int getCount() {
        return visibleEntries.size();
    }

    @Override
    public final Object getItem(final int position) {
        return (VaultEntry) visibleEntries.get(position);
    }

    @Override
    public final long getItemId(final int position) {
        // Ids are positions in the visible list, so the same entry can get a different id after
        // filtering.
        return position;
    }

    public final void filter(@NotNull final String query) {
        Assertions.checkParameterNotNull(query, "query");
        // Both the query and the compared fields are lowercased with Locale.ROOT, so matching
        // ignores case the same way on every device locale.
        final String lowerCase = StringUtils.trim(query).toString().toLowerCase(Locale.ROOT);
        Assertions.checkExpressionNotNull(lowerCase, "toLowerCase(...)");

        List filtered = allEntries;
        if (lowerCase.length() != 0) {
            final ArrayList list = new ArrayList();
            final Iterator iterator = allEntries.iterator();
            while (iterator.hasNext()) {
                final Object next = iterator.next();
                final VaultEntry vaultEntry = (VaultEntry) next;
                final String lowerCase2 = vaultEntry.getTitle().toLowerCase(Locale.ROOT);
                Assertions.checkExpressionNotNull(lowerCase2, "toLowerCase(...)");
                // An entry matches when its title, user name or url contains the query, checked in
                // that order, and matches keep their original order; query "mail" matches title
                // "Webmail".
                if (!StringUtils.contains(lowerCase2, lowerCase)) {
                    final String lowerCase3 = vaultEntry.getUsername().toLowerCase(Locale.ROOT);
                    Assertions.checkExpressionNotNull(lowerCase3, "toLowerCase(...)");
                    if (!StringUtils.contains(lowerCase3, lowerCase)) {
                        final String lowerCase4 = vaultEntry.getUrl().toLowerCase(Locale.ROOT);
                        Assertions.checkExpressionNotNull(lowerCase4, "toLowerCase(...)");
                        if (!StringUtils.contains(lowerCase4, lowerCase)) {
                            continue;
                        }
                    }
                }
                list.add(next);
            }
            filtered = list;
        }
        this.visibleEntries = filtered;
        this.notifyDataSetChanged();
    }

    @NotNull
    @Override
    public final View getView(final int position, @org.jetbrains.annotations.Nullable View inflate, @NotNull final ViewGroup parent) {
        Assertions.checkParameterNotNull(parent, "parent");
        // A recycled row is reused when one is given; a new one is inflated only otherwise.
        if (inflate == null) {
            inflate = LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        final VaultEntry vaultEntry = (VaultEntry) visibleEntries.get(position);
        ((TextView) inflate.findViewById(android.R.id.text1)).setText((CharSequence) vaultEntry.getDisplayName());
        final TextView textView = (TextView) inflate.findViewById(android.R.id.text2);
        final String[] elements = {vaultEntry.getUsername(), vaultEntry.getUrl()};
        final ArrayList list = new ArrayList();

        // Empty values are dropped before joining: user "user" with url "example.com" shows "user
        // · example.com", and with no url just "user".
        for (Object o : Arrays.asList(elements)) {
            final String s = (String) o;
            if (s.length() > 0) {
                list.add(o);
            }
        }
        textView.setText((CharSequence) CollectionUtils.joinToString(list, " · "));
        return inflate;
    }
}
