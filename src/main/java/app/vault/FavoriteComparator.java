/*
 * Sorts vault entries so that those matching the given autofill credentials come before those that
 * do not.
 */
package app.vault;

import java.util.Comparator;

public final class FavoriteComparator implements Comparator {

    public final AutofillCredentials credentials;

    public FavoriteComparator(AutofillCredentials autofillCredentials) {
        this.credentials = autofillCredentials;
    }

    // Entries matching the credentials' domain sort first
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        Boolean secondMatches = DomainUtils.matchesDomain((VaultEntry) second, this.credentials);
        Boolean firstMatches = DomainUtils.matchesDomain((VaultEntry) first, this.credentials);
        // Comparing second to first reverses Boolean order, so an entry that matches passed as
        // first gives a negative result; the == shortcut aside, equal values also give 0 from
        // compareTo.
        if (secondMatches == firstMatches) {
            return 0;
        }
        return secondMatches.compareTo(firstMatches);
    }
}
