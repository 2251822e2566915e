package app.splitinstall;

/** Taken by a constructor of the component and ignored. */
public final class ComponentAccess {
    private ComponentAccess() {}
}
