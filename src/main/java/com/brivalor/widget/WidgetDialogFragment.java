/*
 * Hosts one widget inside a dialog. onCreate takes the dialog style and theme from the arguments,
 * and onCreateView inflates the container layout that holds the frame. On a fresh start,
 * onActivityCreated builds the widget from the nested "WidgetBundle" arguments and adds it to that
 * frame through the child fragment manager.
 */
package com.brivalor.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The fragment that will host a widget when shown as a dialog.
 */
public final class WidgetDialogFragment extends DialogFragment {


    //---------------------------------------------------------------------------------------------
    //---  LIFECYCLE  ---------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------
    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Defaults when no args are given: STYLE_NORMAL, and theme 0 lets DialogFragment choose
        // its default theme.
        int style = DialogFragment.STYLE_NORMAL, theme = 0;

        Bundle args = getArguments();
        if (args != null) {
            style = args.getInt("Style", style);
            theme = args.getInt("Theme", theme);
        }

        // Set the style
        setStyle(style, theme);
    }


    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widgetlib_widgetcontainer, container, false);
    }


    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Only on a fresh start, so that a recreated dialog does not add a second copy of the
        // widget.
        if (savedInstanceState == null) {

            Bundle args = getArguments();
            Bundle widgetArgs = args == null ? null :  args.getBundle("WidgetBundle");

            if (widgetArgs != null) {

                Widget widget = Widget.instantiateFromBundle(getActivity(), widgetArgs);
                // The tag is this dialog's tag plus the raw class name, not the shortened id that
                // Widget.makeNestedWidgetTag uses.
                String widgetTag = getTag() + "-" + widgetArgs.getString("Class");

                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(android.R.id.widget_frame, widget, widgetTag);
                transaction.commitAllowingStateLoss();
                // Runs the add right away, so the widget is attached before this method returns.
                fm.executePendingTransactions();
            }
        }
    }
}
