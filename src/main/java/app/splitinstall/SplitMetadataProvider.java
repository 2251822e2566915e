/*
 * Scans the app's split names for module language splits and adds a ModuleLanguageMap entry for
 * each, giving the map DefaultInstallManager consults.
 */
package app.splitinstall;

import dagger.internal.Provider;

/** The ModuleLanguageMap of the app's installed &lt;module&gt;.config.&lt;lang&gt; splits. */
public final class SplitMetadataProvider implements Provider {
    public final Provider contextProvider;

    public SplitMetadataProvider(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        ModuleLanguageMapBuilder builder = new ModuleLanguageMapBuilder();
        for (String split : SplitInstallInfo.splitNames(((AppContextProvider) contextProvider).getContext())) {
            // maps.config.de gives at 4, module maps and language de; config.fr has no .config.
            // and gives -1, so it is skipped.
            int at = split.indexOf(".config.");
            if (at > 0) {
                builder.addEntry(split.substring(0, at), split, split.substring(at + ".config.".length()));
            }
        }
        return builder.build();
    }
}
