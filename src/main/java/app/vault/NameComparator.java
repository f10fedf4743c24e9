/*
 * Orders VaultEntry objects by display name without regard to case, lowercasing both names with
 * Locale.ROOT so that the order does not depend on the device language.
 */
package app.vault;

import java.util.Comparator;
import java.util.Locale;

import runtime.Assertions;

public final class NameComparator implements Comparator {

    @Override
    public int compare(Object first, Object second) {
        VaultEntry vaultEntry = (VaultEntry) first;
        VaultEntry vaultEntry2 = (VaultEntry) second;
        String lowerCase = vaultEntry.getDisplayName().toLowerCase(Locale.ROOT);
        Assertions.checkExpressionValue(lowerCase, "toLowerCase(...)");
        String lowerCase2 = vaultEntry2.getDisplayName().toLowerCase(Locale.ROOT);
        Assertions.checkExpressionValue(lowerCase2, "toLowerCase(...)");
        // The same reference returns 0 at once; otherwise String order applies to the lowercased
        // names, so "bank" sorts before "Mail".
        if (lowerCase == lowerCase2) {
            return 0;
        }
        return ((Comparable) lowerCase).compareTo(lowerCase2);
    }
}
