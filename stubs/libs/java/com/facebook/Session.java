/*
 * Stand-in for the Facebook SDK 3.x class Session: a session that opens without logging in. There is
 * no login screen and no access token. openForRead and openForPublish move a CREATED or
 * CREATED_TOKEN_LOADED session to OPENED at once, and closeAndClearTokenInformation moves it to
 * CLOSED. Each change of state calls the session's status callbacks synchronously, on the calling
 * thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static final String SAVED_STATE_KEY = "com.facebook.sdk.Session.state";
    private static final String SAVED_APPLICATION_ID_KEY = "com.facebook.sdk.Session.applicationId";

    private static Session sActiveSession;

    private final String mApplicationId;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState;


    private Session(String applicationId, SessionState state) {
        mApplicationId = applicationId;
        mState = state;
    }


    /** Returns the active session, or null when none was set or restored. */
    public static Session getActiveSession() {
        return sActiveSession;
    }


    /** Makes the given session the active one; null clears it. */
    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }


    /**
     * Writes the session into a saved instance state, for restoreSession.
     */
    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null) {
            bundle.putString(SAVED_STATE_KEY, session.getState().name());
            bundle.putString(SAVED_APPLICATION_ID_KEY, session.mApplicationId);
        }
    }


    /**
     * Rebuilds a session written by saveSession; as in the SDK, it does not become the active one. As
     * the stand-in keeps no token, a session that was open comes back as CREATED_TOKEN_LOADED, any
     * other as CREATED; it must be opened again.
     *
     * @param tokenCachingStrategy unused: the stand-in has no token to cache
     * @param callback added to the restored session when not null
     * @return the restored session, or null if the bundle holds no saved session
     */
    public static Session restoreSession(Context context, Object tokenCachingStrategy,
            StatusCallback callback, Bundle bundle) {
        if (bundle == null || bundle.getString(SAVED_STATE_KEY) == null) {
            return null;
        }

        SessionState savedState = SessionState.valueOf(bundle.getString(SAVED_STATE_KEY));
        SessionState state = savedState.isOpened() ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
        Session session = new Session(bundle.getString(SAVED_APPLICATION_ID_KEY), state);

        if (callback != null) {
            session.addCallback(callback);
        }

        return session;
    }


    /** The application id that the session was built with. */
    public final String getApplicationId() {
        return mApplicationId;
    }


    public SessionState getState() {
        return mState;
    }


    public boolean isOpened() {
        return getState().isOpened();
    }


    public boolean isClosed() {
        return getState().isClosed();
    }


    /** Adds a status callback; a callback already added is not added twice. */
    public void addCallback(StatusCallback callback) {
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }


    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }


    /**
     * Opens the session with read permissions. See open.
     */
    public void openForRead(OpenRequest openRequest) {
        open(openRequest);
    }


    /**
     * Opens the session with publish permissions. See open.
     */
    public void openForPublish(OpenRequest openRequest) {
        open(openRequest);
    }


    /**
     * No login activity is ever started, so no result belongs to this session.
     *
     * @return always false
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }


    /** Closes the session and calls the status callbacks with CLOSED; a closed session is left as is. */
    public void closeAndClearTokenInformation() {
        if (!getState().isClosed()) {
            setState(SessionState.CLOSED, null);
        }
    }


    /**
     * Adds the request's callback to the session, then opens it at once: every permission counts as
     * granted.
     */
    private void open(OpenRequest openRequest) {
        if (openRequest != null) {
            addCallback(openRequest.mCallback);
        }
        // Any state is moved to OPENED here, even OPENED or CLOSED, and the callbacks are called
        // again. The SDK instead throws UnsupportedOperationException for a session that is not
        // CREATED or CREATED_TOKEN_LOADED. It also throws IllegalArgumentException when a CREATED
        // session gets a null request.
        setState(SessionState.OPENED, null);
    }


    /** Sets the state, then calls each status callback (a callback may add or remove callbacks). */
    private void setState(SessionState state, Exception exception) {
        mState = state;
        for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            callback.call(this, state, exception);
        }
    }


    /** Receives each change of a session's state. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }


    /** How a session is opened: the callback to add. */
    public static final class OpenRequest {
        private StatusCallback mCallback;


        /**
         * The activity is not kept, since no login activity is started from it; the SDK keeps it
         * to start the login.
         */
        public OpenRequest(Activity activity) {
        }


        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }


        /** The stand-in grants every permission when the session opens, so the list is not kept. */
        public OpenRequest setPermissions(String... permissions) {
            return this;
        }
    }


    /** Builds a session in the CREATED state. */
    public static final class Builder {
        private String mApplicationId;


        public Builder(Context context) {
        }


        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }


        public Session build() {
            // A null application id stays null here. The SDK reads one from the manifest metadata
            // instead, and fails when there is none.
            return new Session(mApplicationId, SessionState.CREATED);
        }
    }
}
