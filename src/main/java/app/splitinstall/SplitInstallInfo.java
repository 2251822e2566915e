/*
 * Reads the app's split names from the package manager on each call and sorts them by name into
 * installed modules and app-wide languages.
 */
package app.splitinstall;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's installed splits, from its package info: a module split is named after its module, a
 * language split config.&lt;lang&gt;, and a module's language split &lt;module&gt;.config.&lt;lang&gt;.
 */
public final class SplitInstallInfo {
    private final Context context;

    public SplitInstallInfo(Context context) {
        this.context = context;
    }

    /**
     * A package with no splits and a failed lookup both give an empty array, so callers never see
     * null.
     */
    static String[] splitNames(Context context) {
        try {
            String[] names = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).splitNames;
            return names == null ? new String[0] : names;
        } catch (PackageManager.NameNotFoundException e) {
            return new String[0];
        }
    }

    public Set<String> getInstalledModules() {
        Set<String> modules = new HashSet<>();
        for (String split : splitNames(context)) {
            // Of config.fr, maps and maps.config.fr, only maps is a module; language splits of
            // either kind are skipped.
            if (!split.startsWith("config.") && !split.contains(".config.")) {
                modules.add(split);
            }
        }
        return modules;
    }

    public Set<String> getInstalledLanguages() {
        Set<String> languages = new HashSet<>();
        for (String split : splitNames(context)) {
            if (split.startsWith("config.")) {
                // config.fr yields fr; maps.config.fr does not start with config. and is left to
                // the module-language map.
                languages.add(split.substring("config.".length()));
            }
        }
        return languages;
    }
}
