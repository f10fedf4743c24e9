package app.vault;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import runtime.Assertions;
import app.model.StringUtils;
import autofill.CollectionUtils;
import kotlin.collections.SetsKt;
import kotlin.collections.CollectionsKt;

public abstract class DomainUtils {
    public static final Set commonSubdomains = SetsKt.setOf(new String[]{"", "org", "net", "", "android", "app", "apps", "mobile", "client", "www"});
    public static final Set countryCodeSlds = SetsKt.setOf(new String[]{"co", "com", "net", "org", "ac", "gov", "edu"});

    public static String extractHost(String urlString) {
        Assertions.checkNotNullParameter(urlString, "url");
        String host = StringUtils.trim(urlString).toString().toLowerCase(Locale.ROOT);
        Assertions.checkNotNullExpressionValue(host, "toLowerCase(...)");
        int schemeIndex = StringUtils.indexOf(host, "://", 0, false);
        if (schemeIndex != -1) {
            String substring = host.substring(schemeIndex + 3, host.length());
            Assertions.checkNotNullExpressionValue(substring, "substring(...)");
            host = substring;
        }
        String result = StringUtils.substringBefore(StringUtils.substringBefore(host, '/'), '?');
        // Drop any user info in front of the host.
        int atIndex = result.lastIndexOf('@', StringUtils.getLastIndex(result));
        if (atIndex != -1) {
            String substring2 = result.substring(atIndex + 1, result.length());
            Assertions.checkNotNullExpressionValue(substring2, "substring(...)");
            result = substring2;
        }
        String substringBefore = StringUtils.substringBefore(result, ':');
        if (substringBefore.startsWith("www.")) {
            String substring3 = substringBefore.substring(4);
            Assertions.checkNotNullExpressionValue(substring3, "substring(...)");
            substringBefore = substring3;
        }
        return substringBefore;
    }

    public static boolean matchesDomain(VaultEntry vaultEntry, AutofillCredentials result) {
        Assertions.checkNotNullParameter(vaultEntry, "");
        String domain = result.webDomain;
        // Without a web domain, compare the app's package name parts with the entry's title words and domain.
        if (domain == null) {
            String packageName = result.packageName.toLowerCase(Locale.ROOT);
            Assertions.checkNotNullExpressionValue(packageName, "toLowerCase(...)");
            Iterable pkgParts = StringUtils.split(packageName, new char[]{'.'});
            ArrayList<String> meaningfulPkgParts = new ArrayList<>();
            for (Object next : pkgParts) {
                String part = (String) next;
                if (part.length() >= 3 && !commonSubdomains.contains(part)) {
                    meaningfulPkgParts.add(part);
                }
            }
            String titleText = vaultEntry.getTitle().toLowerCase(Locale.ROOT);
            Assertions.checkNotNullExpressionValue(titleText, "toLowerCase(...)");
            Pattern compiled = Pattern.compile("[\\s\\p{Punct}]+");
            Assertions.checkNotNullExpressionValue(compiled, "compile(...)");
            Matcher matcher = compiled.matcher(titleText);
            Iterable titleParts;
            if (!matcher.find()) {
                titleParts = CollectionsKt.listOf(titleText.toString());
            } else {
                ArrayList<String> pieces = new ArrayList<>(10);
                int start = 0;
                do {
                    pieces.add(titleText.subSequence(start, matcher.start()).toString());
                    start = matcher.end();
                } while (matcher.find());
                pieces.add(titleText.subSequence(start, titleText.length()).toString());
                titleParts = pieces;
            }
            ArrayList<String> allTitleParts = new ArrayList<>();
            for (Object next : titleParts) {
                String part = (String) next;
                if (part.length() >= 3) {
                    allTitleParts.add(part);
                }
            }
            String host = StringUtils.substringBefore(getRegistrableDomain(vaultEntry.getUrl()), '.');
            ArrayList<String> candidates = new ArrayList<>(allTitleParts.size() + 1);
            candidates.addAll(allTitleParts);
            candidates.add(host);
            if (!candidates.isEmpty()) {
                int size = candidates.size();
                int index = 0;
                while (index < size) {
                    String candidate = candidates.get(index);
                    index++;
                    if (candidate.length() > 0 && meaningfulPkgParts.contains(candidate)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static ArrayList<VaultEntry> filterByDomain(List vaultEntries, AutofillCredentials result) {
        String webDomain = result.webDomain;
        String domain = webDomain == null ? null : getRegistrableDomain(webDomain);

        ArrayList<VaultEntry> matches = new ArrayList<>();
        Iterator iterator = vaultEntries.iterator();
        while (iterator.hasNext()) {
            VaultEntry entry = (VaultEntry) iterator.next();
            if (entry.getLinks().contains(result.getSaveKey()) || (domain != null && !StringUtils.isBlank(entry.getUrl()) && Assertions.areEqual(getRegistrableDomain(entry.getUrl()), domain))) {
                matches.add(entry);
            }
        }

        return matches;
    }

    public static String getRegistrableDomain(String domain) {
        List list;
        Assertions.checkNotNullParameter(domain, "domain");
        Iterable parts = StringUtils.split(extractHost(domain), new char[]{'.'});
        ArrayList<String> labels = new ArrayList<>();
        for (Object next : parts) {
            String label = (String) next;
            if (label.length() > 0) {
                labels.add(label);
            }
        }
        if (labels.size() <= 2) {
            return CollectionUtils.joinToString(labels, ".");
        }

        // Keep the last two labels, or three when a two-letter top-level domain follows a listed second level.
        int keep = 2;
        if (((String) CollectionUtils.last(labels)).length() == 2 && countryCodeSlds.contains(labels.get(labels.size() - 2))) {
            keep = 3;
        }
        if (keep < 0) {
            throw new IllegalArgumentException(("Requested element count " + keep + " is less than zero.").toString());
        }
        if (keep == 0) {
            list = CollectionsKt.emptyList();
        } else {
            int listSize = labels.size();
            if (keep >= listSize) {
                list = CollectionUtils.toList(labels);
            } else if (keep == 1) {
                list = CollectionsKt.listOf(CollectionUtils.last(labels));
            } else {
                ArrayList<String> tail = new ArrayList<>(keep);
                for (int index = listSize - keep; index < listSize; index++) {
                    tail.add(labels.get(index));
                }
                list = tail;
            }
        }
        return CollectionUtils.joinToString(list, ".");
    }
}
