package com.meldavo.permissions;

/**
 * Screens that refresh themselves after the user's content permissions changed.
 */
public interface ContentPermissionsUpdateListener {
    /**
     * Reloads the screen's content under the current permissions.
     */
    void updateFragment();
}
