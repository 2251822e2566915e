/*
 * Holds one session's id, status, error code, module and language names and confirmation intent;
 * fromBundle builds it from the service's Bundle, and plain accessors read it.
 */
package app.splitinstall;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import model.SessionStatus;

/** The state of one install session, as the service reports it in a Bundle. */
public final class SessionState {
    private final int sessionId;
    /**
     * One of the SessionStatus values, as the annotation on the constructor and getter marks it.
     */
    private final int status;
    private final int errorCode;
    private final List<String> moduleNames;
    private final List<String> languages;
    private final PendingIntent resolutionIntent;

    public SessionState(int sessionId, @SessionStatus int status, int errorCode, List<String> moduleNames,
            List<String> languages, PendingIntent resolutionIntent) {
        this.sessionId = sessionId;
        this.status = status;
        this.errorCode = errorCode;
        this.moduleNames = moduleNames;
        this.languages = languages;
        this.resolutionIntent = resolutionIntent;
    }

    /**
     * Missing keys fall back: int fields to 0, string lists to new empty lists and the
     * confirmation intent to null; a Bundle holding only session_id 7 gives session 7, status 0,
     * error 0 and no modules.
     */
    public static SessionState fromBundle(Bundle bundle) {
        ArrayList<String> modules = bundle.getStringArrayList("module_names");
        ArrayList<String> languages = bundle.getStringArrayList("languages");
        return new SessionState(bundle.getInt("session_id"), bundle.getInt("status"), bundle.getInt("error_code"),
                modules == null ? new ArrayList<>() : modules, languages == null ? new ArrayList<>() : languages,
                bundle.getParcelable("user_confirmation_intent"));
    }

    public int sessionId() {
        return sessionId;
    }

    @SessionStatus
    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    /**
     * The stored list is returned without a copy.
     */
    public List<String> moduleNames() {
        return moduleNames;
    }

    public List<String> languages() {
        return languages;
    }

    /** The confirmation the user must give, for a session in REQUIRES_USER_CONFIRMATION. */
    public PendingIntent resolutionIntent() {
        return resolutionIntent;
    }
}
