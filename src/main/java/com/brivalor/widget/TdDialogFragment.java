package com.brivalor.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * This base fragment can be used to display simple dialog used in our UI.<br>
 * <br>
 * The dialog take several steps before it can entirely custom. For example, the title, the size, the
 * background color, etc. may represent a burden hard to sustain. This class simplify a bit the first
 * steps of the implementation.<br>
 *
 * +-----------------------------------+ <br>
 * | +----------------------------+ <br>
 * | | Title                      | <br>
 * | +----------------------------+ <br>
 * | -------------------------------- <br>
 * | |                            |   <br>
 * | |                            |   <br>
 * | |                            |   <br>
 * | |         Content            |   <br>
 * | |                            |   <br>
 * | |                            |   <br>
 * | |                            |   <br>
 * | +----------------------------+   <br>
 * +-----------------------------------+ <br>
 *<br>
 * Subclasses have to implement the onCreateContentView() method to create the dialog content.
 * <br>
 * Subclasses also implement the getTitleResourceId() method. If a positive string resource id
 * is returned, it is set on the content view having the android.R.id.title id. Otherwise, the
 * title view is left untouched.
 * <br>
 * <br>
 * Example:<br>
 <code><pre>

 public class MyDialogFragment extends TdDialogFragment {

     public View onCreateContentView(LayoutInflater layoutInflater) {
         return layoutInflater.inflate(R.layout.my_dialog, null);
     }

     public int getTitleResourceId() {
        return R.string.dialog_title;
     }
 }
 </pre></code>
 *
 */
public abstract class TdDialogFragment extends DialogFragment {

    /**
     * The dialog uses the library theme; the subclass supplies only the content view.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a Dialog using default theme
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog_BaseTheme);

        // Apply the user content
        View contentView = onCreateContentView(getActivity().getLayoutInflater());
        // The title is set on the content view before it is attached to the dialog.
        updateTitle(contentView);
        dialog.setContentView(contentView);

        return dialog;
    }


    private void updateTitle(View view) {
        int titleResId = getTitleResourceId();

        // A resource id of 0 or less, a null view, or a layout without android.R.id.title leaves
        // the title untouched.
        if (view != null && titleResId > 0) {
            TextView textView = (TextView) view.findViewById(android.R.id.title);

            if (textView != null) {
                textView.setText(titleResId);
            }
        }
    }


    /**
     * Returns the root of the dialog content. It may contain an android.R.id.title TextView.
     */
    public abstract View onCreateContentView(LayoutInflater layoutInflater);


    /**
     * Return 0 or a negative value to leave the title view unchanged.
     */
    public abstract int getTitleResourceId();
}
