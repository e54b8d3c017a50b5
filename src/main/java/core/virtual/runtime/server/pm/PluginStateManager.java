/*
 * Holds the clones' saved state in an insertion-ordered map, loads it from clones.json in the
 * files dir and writes it back on save. load must run first: save does nothing until load has set
 * stateFile. Every method locks this instance, and PluginPackageManager locks the same instance to
 * read the map. nextAppId derives new appIds from the highest one in the map.
 */
package core.virtual.runtime.server.pm;

import android.content.Context;
import android.os.Process;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansavel.cloner.androidstub.pm.PluginPackageLite;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import common.util.Logger;

/**
 * Keeps the clones of the virtual space and saves them as JSON in the app's files dir.
 */
public class PluginStateManager {

    public static final String TAG = Logger.tagOf(PluginStateManager.class);
    public static final String STATE_FILE = "clones.json";

    public static PluginStateManager instance;

    /**
     * Keyed by package name, in install order.
     */
    public final Map<String, PluginPackageLite> packages = new LinkedHashMap<>();
    private File stateFile;

    public static synchronized PluginStateManager getInstance() {
        if (instance == null) {
            instance = new PluginStateManager();
        }
        return instance;
    }

    public synchronized void load(Context context) {
        stateFile = new File(context.getFilesDir(), STATE_FILE);
        // Cleared first, so a missing or unreadable file leaves the map empty rather than holding
        // the previous state.
        packages.clear();
        if (!stateFile.exists()) {
            return;
        }
        try (Reader reader = new FileReader(stateFile)) {
            List<PluginPackageLite> saved = new Gson().fromJson(reader, new TypeToken<List<PluginPackageLite>>() {}.getType());
            if (saved != null) {
                for (PluginPackageLite lite : saved) {
                    // When the file has a package name twice, the later entry's value wins, but it
                    // keeps the first entry's position in the map.
                    packages.put(lite.packageName, lite);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e, "load failed");
        }
    }

    public synchronized void save() {
        if (stateFile == null) {
            return;
        }
        try (Writer writer = new FileWriter(stateFile)) {
            // Writes the values in map order as a JSON list, the same shape that load reads back.
            new Gson().toJson(new ArrayList<>(packages.values()), writer);
        } catch (IOException e) {
            Logger.error(TAG, e, "save failed");
        }
    }

    /**
     * -1 for a package that is not a clone.
     */
    public synchronized int getPluginAppId(String packageName) {
        PluginPackageLite lite = packages.get(packageName);
        return lite != null ? lite.appId : -1;
    }

    /**
     * One above the highest appId given so far, starting after Android's first application uid.
     */
    public synchronized int nextAppId() {
        // Process.FIRST_APPLICATION_UID is 10000, so an empty map gives 10001, and appIds 10001
        // and 10005 give 10006; gaps are never reused.
        int max = Process.FIRST_APPLICATION_UID;
        for (PluginPackageLite lite : packages.values()) {
            max = Math.max(max, lite.appId);
        }
        return max + 1;
    }
}
