package com.sonyericsson.appshare.backend.facebook;

import android.content.Context;

/**
 * This is a factory which handles the creation of a {@link ShareManager}.
 */
public class ShareManagerFactory {

    private static ShareManager sShareManager;    

    /**
     * Creates a new instance of {@link ShareManager} initialized with the given
     * parameters.
     * 
     * @param context
     *            A {@link Context} context
     * @param token
     *            The Facebook access token
     * @param packageName
     *            The package name of the application that should be shared
     * @param comment
     *            An optional comment that is posted onto the wall
     * @return The {@link ShareManager} instance, never returns null
     */
    public static ShareManager createShareManager(Context context, String token,
            String packageName, String comment) {
        // Once a ShareManager has been set, it is returned for every call and the arguments are
        // ignored.
        if (sShareManager != null) {
            return sShareManager;
        }

        // ShareManager itself accepts a null context, so a null context is rejected here instead.
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }

        return new ShareManager(context, token, packageName, comment);
    }

    /**
     * Sets a {@link ShareManager} to be used by the factory.
     * @param shareManager
     *         The instance of the {@link ShareManager} to use after this call
     */
    public static void setMockedShareManager(ShareManager shareManager) {
        // Passing null restores normal creation of a new instance on each call.
        sShareManager = shareManager;
    }
}
