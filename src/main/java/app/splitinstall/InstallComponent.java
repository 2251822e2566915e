package app.splitinstall;

import java.io.File;

/** What the builder gives the caller: the manager, and the local testing dir or null. */
public interface InstallComponent {
    InstallManager getManager();

    File getLocalTestingDir();
}
