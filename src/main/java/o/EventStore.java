package o;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the app observables remember between runs: the set of known packages and their time
 * stamps, in one preferences file.
 * <p/>
 * Mode 0 keeps the package set in the current form, a string set; any other mode keeps it in the
 * legacy form, one comma-separated string.
 */
public class EventStore {

    /** Time stamps by key; a missing one reads 0. */
    public static class Prefs {

        private final SharedPreferences shared;

        Prefs(SharedPreferences shared) {
            this.shared = shared;
        }

        public long getLong(String key) {
            return shared.getLong(key, 0);
        }

        public SharedPreferences.Editor edit() {
            return shared.edit();
        }
    }

    private static final String KNOWN = "KNOWN_PACKAGES";
    private static final String KNOWN_LEGACY = "KNOWN_PACKAGES_LIST";

    public final Prefs prefs;
    private final SharedPreferences shared;
    private final int mode;

    public EventStore(Context context, String name, int mode) {
        this.shared = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.prefs = new Prefs(shared);
        this.mode = mode;
    }

    public int mode() {
        return mode;
    }

    /** The known packages in the current form, or null when none were stored. */
    public synchronized Set<String> loadSet() {
        Set<String> set = shared.getStringSet(KNOWN, null);
        return set != null ? new HashSet<>(set) : null;
    }

    /** The known packages in the legacy form, or null when none were stored. */
    public synchronized Set<String> loadSetLegacy() {
        String list = shared.getString(KNOWN_LEGACY, null);
        return list != null ? new HashSet<>(Arrays.asList(TextUtils.split(list, ","))) : null;
    }

    public synchronized boolean isKnown(String packageName) {
        Set<String> set = load();
        return set != null && set.contains(packageName);
    }

    public synchronized void markKnown(List<String> packages) {
        Set<String> set = load();
        if (set == null) {
            set = new HashSet<>();
        }
        set.addAll(packages);
        save(set);
    }

    public synchronized void markRemoved(List<String> packages) {
        Set<String> set = load();
        if (set != null) {
            set.removeAll(packages);
            save(set);
        }
    }

    /** Drops what is stored under the source's name. */
    public void forget(String source) {
        shared.edit().remove(source).apply();
    }

    private Set<String> load() {
        return mode == 0 ? loadSet() : loadSetLegacy();
    }

    private void save(Set<String> set) {
        if (mode == 0) {
            shared.edit().putStringSet(KNOWN, set).apply();
        } else {
            shared.edit().putString(KNOWN_LEGACY, TextUtils.join(",", set)).apply();
        }
    }
}
