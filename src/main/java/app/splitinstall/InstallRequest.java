/*
 * Holds the modules and languages for one startInstall call; the lists are kept as passed, not
 * copied, so later changes to them show through the getters.
 */
package app.splitinstall;

import java.util.List;
import java.util.Locale;

/** The modules and languages one install session asks for. */
public final class InstallRequest {
    private final List<String> moduleNames;
    private final List<Locale> languages;

    public InstallRequest(List<String> moduleNames, List<Locale> languages) {
        this.moduleNames = moduleNames;
        this.languages = languages;
    }

    public List<String> getModuleNames() {
        return moduleNames;
    }

    public List<Locale> getLanguages() {
        return languages;
    }
}
