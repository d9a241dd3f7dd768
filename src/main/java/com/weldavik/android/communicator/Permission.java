package com.weldavik.android.communicator;

/**
 * An enumeration of a user's access level. Ranges from no access (UNAUTHENTICATED) to full access
 * (TRUSTED). The natural order of this enumeration is ordered by increasing privilege.
 */
public enum Permission {
    /**
     * Declaration order is privilege order; callers rely on compareTo, so reordering changes
     * access checks.
     */
    UNAUTHENTICATED,
    AUTHENTICATED,
    UNTRUSTED,
    TRUSTED
}
