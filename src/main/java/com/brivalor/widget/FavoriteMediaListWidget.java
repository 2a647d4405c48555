/*
 * Shows the favorite media as a list that is loaded from FavoriteMediaDatabase and kept in sync
 * through local broadcasts. initListData opens the database and loads every row. After that, the
 * list changes only when the database announces an add or a removal, which the receiver registered
 * in onActivityCreated turns into addItem or removeItem. A removal also opens a confirmation
 * dialog; its cancel path re-adds the media through the same database, whose add broadcast puts
 * the row back in the list. onDestroyView unregisters the receiver and releases the database.
 */
package com.brivalor.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivalor.data.MediaBundle;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.ResourcesUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A list widget that displays the favorited media objects.
 */
public abstract class FavoriteMediaListWidget extends MediaListWidget {

    /**
     * Created in initListData and released in onDestroyView. The removal dialog reaches it through
     * its parent fragment, so it can be null if cancel runs after the view is gone.
     */
    private FavoriteMediaDatabase mMediaDatabase;
    private BroadcastReceiver mFavoriteReceiver;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listen to the favorite item added and removed events
        mFavoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle media = intent.getBundleExtra("com.brivalor.widget.extra.Bundle");

                String action = intent.getAction();
                // Every removal broadcast through the local broadcast manager arrives here,
                // including removals made on other screens. The list is updated first, and the
                // dialog is offered afterwards.
                if (action.equals("com.brivalor.widget.FavoriteMediaDatabase.action.MEDIA_ADDED")) {
                    addItem(media);
                } else if (action.equals("com.brivalor.widget.FavoriteMediaDatabase.action.MEDIA_REMOVED")) {
                    removeItem(media);
                    showRemoveFavoriteDialog(media);
                } else {
                    Assert.failUnhandledValue(getTag(), action);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brivalor.widget.FavoriteMediaDatabase.action.MEDIA_ADDED");
        intentFilter.addAction("com.brivalor.widget.FavoriteMediaDatabase.action.MEDIA_REMOVED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFavoriteReceiver, intentFilter);

        // Default sort
        Bundle sortBundle = new Bundle();
        // Requests the sort identified by Title as the initial ordering, applied once after the
        // receiver is registered.
        sortBundle.putString("Id", "Title");
        sortList(sortBundle);
    }


    @Override
    public void onDestroyView() {
        // Unregister the favorites receiver
        if (mFavoriteReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFavoriteReceiver);
            mFavoriteReceiver = null;
        }

        // Release the favorites database
        if (mMediaDatabase != null) {
            mMediaDatabase.release();
            mMediaDatabase = null;
        }

        super.onDestroyView();
    }


    @Override
    protected void initListData() {
        // Initialize the favorites database
        mMediaDatabase = new FavoriteMediaDatabase(getActivity());

        // Read the database
        ArrayList<Bundle> medias = mMediaDatabase.getAllFavorites();
        // Calls super.setItems directly because this class's own setItems override rejects every
        // call. The list contents come only from the database and its broadcasts.
        super.setItems(medias);
    }


    @Override
    public void setItems(ArrayList<Bundle> bundleList) {
        Assert.fail(getTag(), "Should never be called.");
    }


    public abstract int getDialogDefaultLayoutId();

    @Override
    protected int getLabelId() {
        return R.string.widgetLib_favorites_media_label;
    }


    /**
     * Shows a dialog asking if the user wants to remove the selected item from the favorites.
     */
    private void showRemoveFavoriteDialog(final Bundle media) {
        if (media == null) {
            Assert.fail();
        } else {
            // Create the dialog message
            final String msg = getActivity().getString(R.string.widgetLib_favorites_remove_item_message);
            String title = media.getString("Title");

            if (title == null)
                title = "";

            // Missing values become empty strings before the placeholders are replaced. For
            // example, with title Hey and no artist, "Remove [MEDIA_TITLE] by [ARTIST_NAME]?"
            // becomes "Remove Hey by ?".
            String dialogMessage = msg.replace("[MEDIA_TITLE]", title);

            String artistName = MediaBundle.getMainArtistName(media);

            if (artistName == null)
                artistName = "";

            dialogMessage = dialogMessage.replace("[ARTIST_NAME]", artistName);

            FragmentManager fm = getChildFragmentManager();

            // The dialog is looked up by this fragment's tag in the child fragment manager. While
            // one removal dialog is open, further removals still update the list but do not stack
            // another dialog.
            Fragment existingDialog = fm.findFragmentByTag(getTag());
            if (existingDialog == null) {
                // Display the dialog
                TdAlertDialog alertDialog = new RemoveFavoriteDialog(getDialogDefaultLayoutId(), dialogMessage, media);

                alertDialog.show(fm, this.getTag());
            }
        }
    }


    /**
     * The removal dialog, a public static class with a public empty constructor as the fragment
     * manager requires; it keeps its values in its arguments, which the fragment manager restores.
     * Cancel puts the item back through the database of the list that showed it (its parent
     * fragment).
     */
    public static class RemoveFavoriteDialog extends TdAlertDialog {

        public RemoveFavoriteDialog() {
        }

        RemoveFavoriteDialog(int layoutId, String msg, Bundle media) {
            super(layoutId, msg);
            // Relies on the superclass constructor having already set the arguments Bundle. The
            // media is stored next to the layout id and message, so it survives when the fragment
            // manager recreates the dialog.
            getArguments().putBundle("Media", media);
        }

        @Override
        protected void onCancelDialog() {
            // Add the item to the favorites
            FavoriteMediaListWidget listWidget = (FavoriteMediaListWidget) getParentFragment();
            // Re-adding goes through addFavorite, whose broadcast makes the receiver insert the
            // item back into the list. If the list's view has already been destroyed, the database
            // is null and nothing is restored.
            if (listWidget.mMediaDatabase != null)
                listWidget.mMediaDatabase.addFavorite(getArguments().getBundle("Media"));
        }
    }


    /**
     * Two-button dialog whose layout id and message travel in the fragment arguments; subclasses
     * supply only what happens on cancel.
     */
    private static abstract class TdAlertDialog extends TdDialogFragment {

        protected TdAlertDialog() {
        }

        protected TdAlertDialog(int layoutId, String msg) {
            Bundle args = new Bundle();
            args.putInt("LayoutId", layoutId);
            args.putString("Message", msg);
            setArguments(args);
        }


        @Override
        public int getTitleResourceId() {
            return R.string.widgetLib_favorites_label;
        }


        @Override
        public View onCreateContentView(LayoutInflater inflater) {
            // Inflated with no parent. The layout may omit the message view or either button, and
            // each one is null-checked before use.
            View view = inflater.inflate(getArguments().getInt("LayoutId"), null);

            if (view != null) {
                TextView messageView = (TextView) view.findViewById(android.R.id.message);
                if (messageView != null)
                    messageView.setText(getArguments().getString("Message"));

                Locale appLocale = ApplicationUtil.getAppLocale(view.getContext());

                // CANCEL button
                Button cancelButton = (Button) view.findViewById(android.R.id.button1);
                if (cancelButton != null) {

                    // In this layout, button1 is cancel and button2 is OK. Their labels are
                    // resolved in the locale from ApplicationUtil.getAppLocale.
                    String cancelStr = ResourcesUtil.getResourceStringWithLocale(view.getContext(), R.string.utilLib_cancel, appLocale);
                    cancelButton.setText(cancelStr);

                    // Cancel runs onCancelDialog before dismissing. Because dismiss does not call
                    // onCancel, a click restores the item only once.
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Call the cancel event
                            onCancelDialog();


                            // Close the dialog
                            dismiss();
                        }
                    });
                }

                // OK button
                Button okButton = (Button) view.findViewById(android.R.id.button2);
                if (okButton != null) {
                    String okStr = ResourcesUtil.getResourceStringWithLocale(view.getContext(), R.string.utilLib_ok, appLocale);
                    okButton.setText(okStr);

                    // OK only closes the dialog, so the removal stands.
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Close the dialog
                            dismiss();
                        }
                    });
                }
            }

            return view;
        }


        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);

            // Call the cancel event
            onCancelDialog();
        }


        protected abstract void onCancelDialog();
    }


}
