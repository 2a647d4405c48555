/*
 * Shows the Facebook feed dialog, filled from the launching intent's extras, once a Facebook
 * session with publish permission is open, and finishes the activity on every outcome. onCreate
 * reuses, restores or creates the active session and then calls openSessionForPublish. That method
 * either shows the dialog at once or asks for the publish_actions permission and leaves the next
 * step to mStatusCallback. The callback reacts to session state changes: an open session or a
 * loaded token leads to displayFeedDialog, and a closed session or a failed login finishes the
 * activity. mWebDialog is shared state that keeps a second dialog from being stacked on one that
 * is already showing.
 */
package com.brivalor.widget.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.brivalor.util.Log;
import com.brivalor.widget.TritonApp;

/**
 * Facebook activity that display the feed dialog box of the Facebook SDK.
 */
public class FacebookActivity extends Activity {
    private static final String TAG = FacebookActivity.class.getSimpleName();

    /**
     * Attached to the publish open request and, between onStart and onStop, to the active session.
     * States not tested here are ignored.
     */
    private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state == SessionState.OPENED) {
                Log.d(TAG, "Facebook Session opened.");
                displayFeedDialog();

            } else if (state == SessionState.CLOSED) {
                Log.d(TAG, "Facebook Session closed.");
                // Clears the session's cached token so that a later launch does not load it again.
                session.closeAndClearTokenInformation();
                finish();

            } else if (state == SessionState.CLOSED_LOGIN_FAILED) {
                Log.d(TAG, "Facebook Session login failed.");
                session.closeAndClearTokenInformation();
                finish();

            } else if (state == SessionState.CREATED_TOKEN_LOADED || state == SessionState.OPENED_TOKEN_UPDATED) {
                Log.d(TAG, "Facebook token available.");
                displayFeedDialog();
            }
        }
    };

    /**
     * The feed dialog last built. It is null before the first display and after onDestroy.
     */
    private WebDialog mWebDialog;
    /**
     * The session picked in onCreate. displayFeedDialog makes it the active session again before
     * the dialog is built.
     */
    private Session mSession;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An already active session is reused as is. Only when none is active is one restored from
        // saved state, or else created, and made active. openSessionForPublish runs in every case.
        mSession = Session.getActiveSession();

        if (mSession == null) {
            if (savedInstanceState != null) {
                // If no session is restored from the bundle, the null check below builds a new
                // one.
                mSession = Session.restoreSession(this, null, mStatusCallback, savedInstanceState);
            }

            if (mSession == null) {
                mSession = createSession();
            }
            Session.setActiveSession(mSession);

            // openForRead is only attempted with a cached token (CREATED_TOKEN_LOADED), which opens
            // without a login. A CREATED session is opened once, for publish, below.
            if (mSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                mSession.openForRead(new Session.OpenRequest(this));
            }
        }

        openSessionForPublish();
    }


    public void onStart() {
        super.onStart();
        // Relies on onCreate having left an active session. This is paired with the removal in
        // onStop so that no state change reaches the callback while the activity is stopped.
        Session.getActiveSession().addCallback(mStatusCallback);
    }


    public void onStop() {
        super.onStop();
        
        Session.getActiveSession().removeCallback(mStatusCallback);
    }


    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the session in the bundle so that onCreate can get it back through restoreSession
        // after the activity is recreated.
        Session.saveSession(Session.getActiveSession(), outState);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login result to the session so it can finish opening and then notify
        // mStatusCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }


    public void onDestroy() {

        // Dismiss the feed dialog so its window does not outlive the activity.
        if (mWebDialog != null) {
            mWebDialog.dismiss();
            mWebDialog = null;
        }

        super.onDestroy();
    }


    /**
     * A session that is neither opened nor closed is asked for publish permission, and the dialog
     * waits for the OPENED state. In any other case the dialog is shown right away.
     */
    private void openSessionForPublish() {

        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(this);
            openRequest.setCallback(mStatusCallback)
                .setPermissions("publish_actions");
            session.openForPublish(openRequest);

            Log.d(TAG, "Facebook Session not opened.");

        } else {
            Log.d(TAG, "Facebook Session opened.");
            displayFeedDialog();
        }
    }


    private void displayFeedDialog() {

        // Skips the build while a dialog is already on screen, because both the callback and
        // openSessionForPublish can reach this method.
        if (mWebDialog == null || !mWebDialog.isShowing()) {
            Session.setActiveSession(mSession);

            // Read the parameters
            Bundle bundle = getIntent().getExtras();
            // Maps extras to feed parameters: Message to description, Subject to name, and
            // ImageUri and LinkUri as strings to picture and link. A missing extra leaves its
            // parameter out.
            Bundle params = new Bundle();

            String description = bundle.getString("Message");
            if (description != null) {
                params.putString("description", description);
            }

            String subject = bundle.getString("Subject");
            if (subject != null) {
                params.putString("name", subject);
            }

            Uri imageUri = bundle.getParcelable("ImageUri");
            if (imageUri != null) {
                params.putString("picture", imageUri.toString());
            }

            Uri linkUri = bundle.getParcelable("LinkUri");
            if (linkUri != null) {
                params.putString("link", linkUri.toString());
            }

            // Display the feed dialog
            mWebDialog = new WebDialog
                    .FeedDialogBuilder(this, Session.getActiveSession(), params)
                    .build();

            // Every branch finishes the activity. A missing post_id with no error is logged as a
            // cancel.
            mWebDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                    if (error == null) {

                        // A post id is returned when the story was posted.
                        final String postId = values.getString("post_id");
                        if (postId != null) {
                            Log.d(TAG, "Facebook dialog:Publish Succeeded.");
                            finish();

                        } else {
                            Log.d(TAG, "Facebook dialog:Publish cancelled.");
                            finish();
                        }

                    } else if (error instanceof FacebookOperationCanceledException) {
                        Log.d(TAG, "Facebook dialog: Publish cancelled.");
                        finish();

                    } else {
                        Log.d(TAG, "Facebook dialog:Error posting story.");
                        finish();
                    }
                }
            });
            mWebDialog.show();
        }
    }


    /**
     * Returns the active session if it is still usable. If there is none, or it is closed, a new
     * session is built with the FacebookAppId taken from the application's bundle and is made
     * active.
     */
    private Session createSession() {
        Session activeSession = Session.getActiveSession();
        
        if (activeSession == null || activeSession.getState().isClosed()) {        
            activeSession = new Session.Builder(this).setApplicationId(((TritonApp) getApplicationContext()).getAppBundle().getString("FacebookAppId")).build();
            Session.setActiveSession(activeSession);
        }
        
        return activeSession;
    }
}
