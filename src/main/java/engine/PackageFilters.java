package engine;

import java.util.HashSet;
import java.util.Set;

/**
 * Packages that the installed-apps list treats apart. Each list is data; none has entries yet.
 */
public class PackageFilters {

    /**
     * System packages that may still be cloned.
     */
    public static final Set<String> allowed = new HashSet<>();
    /**
     * Packages that can't be cloned.
     */
    public static final Set<String> blocked = new HashSet<>();
    /**
     * Packages that are not shown.
     */
    public static final Set<String> hidden = new HashSet<>();

    public static boolean isAllowed(String packageName) {
        return allowed.contains(packageName);
    }

    public static boolean isBlocked(String packageName) {
        return blocked.contains(packageName);
    }

    public static boolean isHidden(String packageName) {
        return hidden.contains(packageName);
    }
}
