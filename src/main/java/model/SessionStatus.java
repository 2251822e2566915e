/*
 * Integer status codes of an install session, from UNKNOWN at 0 to CANCELING at 9.
 */
package model;

/** The status of an install session. */
public @interface SessionStatus {
    int UNKNOWN = 0;
    int PENDING = 1;
    int DOWNLOADING = 2;
    int DOWNLOADED = 3;
    int INSTALLING = 4;
    int INSTALLED = 5;
    int FAILED = 6;
    int CANCELED = 7;
    int REQUIRES_USER_CONFIRMATION = 8;
    int CANCELING = 9;
}
