package app.binding;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.WeakHashMap;

public final class StyleCache {

    public static StyleCache instance;

    public final Configuration configuration = new Configuration();

    // Per-package cache of resolved styled attributes, keyed by package name
    public final WeakHashMap<String, PackageStyles> cache = new WeakHashMap<String, PackageStyles>();

    // Host context used to create the package contexts
    public final Context context;

    public StyleCache(Context context) {
        this.context = context;
    }


    // Creates the shared instance on the first call
    public static void init(Context context) {
        if (instance == null) {
            instance = new StyleCache(context);
        }
    }

    public static StyleCache getInstance() {
        return instance;
    }

    /**
     * Resolves the styled attributes of a style resource through a context of the
     * package that owns it, so that the values of that package's resources are used.
     * Results are cached per package, style resource and attribute array.
     * Returns null if the package or the resource can't be found.
     */
    public CachedStyle loadStyle(String packageName, int resId, int[] attrs) {
        // The whole lookup-or-create runs under this instance's monitor, so clearPackage and
        // onConfigurationChanged never run in the middle of it.
        synchronized (this) {

            //Load package styles cache for this packageName
            PackageStyles packageStyles = this.cache.get(packageName);

            HashMap<int[], CachedStyle> styles = null;
            if (packageStyles != null) {
                //Load resId styles for this packageStyles
                styles = packageStyles.styles.get(resId);

                if (styles != null) {
                    // int[] keys compare by identity, so only the same array instance hits; an
                    // array with equal contents builds and stores a new entry.
                    CachedStyle style = styles.get(attrs);
                    if (style != null) {
                        return style;
                    }
                }
            } else {
                //packageStyles isn't cached
                //Context to the specific package
                Context packageContext = null;
                try {
                    // The package context is created with its code included and security checks
                    // ignored, so resources resolve as that package sees them.
                    packageContext = this.context.createPackageContext(packageName,
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
                if (packageContext == null) {
                    return null;
                }
                packageStyles = new PackageStyles(packageContext);
                this.cache.put(packageName, packageStyles);
            }
            // Only a new package, or a style id not seen for this package, needs a fresh map. An
            // attrs miss on a known id reuses the existing map.
            if (styles == null) {
                styles = new HashMap<int[], CachedStyle>();
                packageStyles.styles.put(resId, styles);
            }

            TypedArray array;
            try {
                // When the style id is missing, null is returned, but the package entry and the
                // empty map for that id stay cached.
                array = packageStyles.context.obtainStyledAttributes(resId, attrs);
            } catch (Resources.NotFoundException e) {
                return null;
            }
            CachedStyle item = new CachedStyle(packageStyles.context, array);
            styles.put(attrs, item);
            return item;
        }
    }

    public void clearPackage(String packageNameToClear) {
        synchronized (this) {
            this.cache.remove(packageNameToClear);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        synchronized (this) {
            // updateFrom copies the new values and returns a bitmask of changed fields. The first
            // call compares against an empty Configuration.
            int configChanges = this.configuration.updateFrom(newConfig);
            // Font scale, orientation and keyboard-hidden changes keep the cache
            if ((configChanges & (~(ActivityInfo.CONFIG_FONT_SCALE |
                    ActivityInfo.CONFIG_ORIENTATION |
                    ActivityInfo.CONFIG_KEYBOARD_HIDDEN
            ))) != 0) {
                this.cache.clear();
            }
        }
    }


    /**
     * Simple class used to cache resources of a specific package
     */
    public static final class PackageStyles {
        public final Context context;
        /**
         * Keyed by style resource id, then by the attrs array instance.
         */
        public final SparseArray<HashMap<int[], CachedStyle>> styles = new SparseArray<HashMap<int[], CachedStyle>>();

        public PackageStyles(Context context) {
            this.context = context;
        }
    }

    /**
     * The same TypedArray is handed to every caller that hits this entry.
     */
    public static final class CachedStyle {
        public final Context context;
        public final TypedArray typedArray;

        public CachedStyle(Context context, TypedArray typedArray) {
            this.context = context;
            this.typedArray = typedArray;
        }
    }


}
