/*
 * Stand-in for the Facebook SDK 3.x class widget.WebDialog, built by WebDialog.FeedDialogBuilder: a
 * plain Dialog showing the story to post (name, description, link) with Share and Cancel buttons. It
 * posts nowhere. Share completes with a Bundle holding a new "post_id"; Cancel, Back, or a dismiss
 * without a choice completes with a FacebookOperationCanceledException. The listener hears once.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog extends Dialog {
    private OnCompleteListener mOnCompleteListener;
    private Bundle mResult;
    private boolean mCompleted;


    private WebDialog(Context context, Bundle params) {
        super(context);
        setTitle("Post to feed");
        setContentView(createContentView(context, params));
    }


    public void setOnCompleteListener(OnCompleteListener listener) {
        mOnCompleteListener = listener;
    }


    /**
     * Dismisses the dialog, then tells the listener the outcome: the posted story when Share was
     * pressed, a cancel otherwise.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        if (!mCompleted) {
            mCompleted = true;
            if (mOnCompleteListener != null) {
                if (mResult != null) {
                    mOnCompleteListener.onComplete(mResult, null);
                } else {
                    mOnCompleteListener.onComplete(null, new FacebookOperationCanceledException("User canceled the feed dialog."));
                }
            }
        }
    }


    private View createContentView(Context context, Bundle params) {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        addText(layout, params.getString("name"), Typeface.BOLD);
        addText(layout, params.getString("description"), Typeface.NORMAL);
        // The "picture" parameter is never shown here, while the SDK sends every parameter to the
        // web feed dialog.
        addText(layout, params.getString("link"), Typeface.ITALIC);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        Button cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        Button shareButton = new Button(context);
        shareButton.setText("Share");
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is posted, so the post id is only a unique token.
                mResult = new Bundle();
                mResult.putString("post_id", UUID.randomUUID().toString());
                dismiss();
            }
        });

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(cancelButton, buttonParams);
        buttons.addView(shareButton, buttonParams);
        layout.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return layout;
    }


    /** Adds a line of text, or nothing when the text is null. */
    private static void addText(LinearLayout layout, String text, int style) {
        if (text != null) {
            TextView textView = new TextView(layout.getContext());
            textView.setText(text);
            textView.setTypeface(null, style);
            layout.addView(textView);
        }
    }


    /** Receives the outcome of the dialog. */
    public interface OnCompleteListener {
        /**
         * @param values the dialog result when error is null, holding "post_id" if a story was posted;
         *               null when error is set
         * @param error null on success, a FacebookOperationCanceledException on cancel
         */
        void onComplete(Bundle values, FacebookException error);
    }


    /** Builds the feed dialog from the feed parameters "name", "description", "link" and "picture". */
    public static class FeedDialogBuilder {
        private final Context mContext;
        private final Bundle mParams;


        /**
         * @param session unused: the stand-in posts nowhere, so it needs no session
         * @param parameters the feed parameters, null for none
         */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            // No session check is made here. The SDK throws for a null session, and throws
            // FacebookException for one that is not open.
            mContext = context;
            mParams = (parameters == null) ? new Bundle() : new Bundle(parameters);
        }


        public WebDialog build() {
            return new WebDialog(mContext, mParams);
        }
    }
}
