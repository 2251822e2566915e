package app.splitinstall;

/** Told each state a session goes through. */
public interface StateListener {
    void onStateUpdate(SessionState state);
}
