/*
 * Keeps a set of module names under one key of a private SharedPreferences file, with methods to
 * read, add to, remove from and clear that set. Every method locks on the class object, so all
 * instances share one lock. add and remove re-enter that lock through getModulesToUninstall.
 * Writes use apply(), which updates memory at once and disk asynchronously.
 */
package app.splitinstall;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 模块卸载存储管理器，负责管理待卸载模块的 SharedPreferences 存储
 */
public final class ModuleUninstallStore {
    public final Context context;

    public ModuleUninstallStore(@NonNull Context context) {
        this.context = context;
    }

    public final Set getModulesToUninstall() {
        Set<String> stringSet;
        synchronized (ModuleUninstallStore.class) {
            try {
                // An exception while reading, or a null result, yields an empty set, so callers
                // never receive null.
                stringSet = getPreferences().getStringSet("modules_to_uninstall_if_emulated", new HashSet());
                if (stringSet == null) {
                    stringSet = new HashSet<>();
                }
            } catch (Exception unused) {
                stringSet = new HashSet<>();
            }
        }
        return stringSet;
    }

    public final void clearModulesToUninstall() {
        synchronized (ModuleUninstallStore.class) {
            // Clearing stores an empty set under the key rather than removing the key.
            getPreferences().edit().putStringSet("modules_to_uninstall_if_emulated", new HashSet()).apply();
        }
    }

    public final void addModulesToUninstall(Collection moduleNames) {
        synchronized (ModuleUninstallStore.class) {
            Set oldModules = getModulesToUninstall();
            // The stored set is copied before names are added, and the write happens only if at
            // least one name is new. For example, stored {a} plus [a, b] writes {a, b}, while
            // stored {a} plus [a] writes nothing.
            Set newModules = new HashSet(oldModules);
            boolean changed = false;
            for (String module : (Collection<String>) moduleNames) {
                changed |= newModules.add(module);
            }
            if (changed) {
                try {
                    getPreferences().edit().putStringSet("modules_to_uninstall_if_emulated", newModules).apply();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    public final void removeModulesToUninstall(Collection modulesToRemove) {
        synchronized (ModuleUninstallStore.class) {
            Collection currentModules = getModulesToUninstall();
            Set newModules = new HashSet();
            boolean changed = false;

            // Rebuilds the set without the given names and writes only when a stored name was
            // dropped. For example, stored {a, b} minus [b, c] writes {a}.
            for (String module : (Collection<String>) currentModules) {
                if (modulesToRemove.contains(module)) {
                    changed = true;
                } else {
                    newModules.add(module);
                }
            }

            if (changed) {
                try {
                    getPreferences().edit().putStringSet("modules_to_uninstall_if_emulated", newModules).apply();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences("playcore_split_install_internal", Context.MODE_PRIVATE);
    }
}
