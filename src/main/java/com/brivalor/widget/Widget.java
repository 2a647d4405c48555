package com.brivalor.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;
import com.brivalor.util.BitmapMemoryCache;

public abstract class Widget extends Fragment {


    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment manager adds the returned view to the container itself, so it must not be
        // attached here.
        return inflater.inflate(getLayoutId(), container, false);
    }

    /** Get the topmost widget of the hierarchy. */
    public Widget getRootWidget() {

        Widget parentWidget = getParentWidget();
        // Recursion ends at the first widget with no parent widget. For example, if A hosts B and
        // B hosts C, C.getRootWidget() returns A.
        return parentWidget != null ? parentWidget.getRootWidget() : this;
    }

    /** Get the parent widget, skipping a hosting dialog fragment. */
    public Widget getParentWidget() {

        Fragment parentFragment = getParentFragment();
        try {
            // A null parent casts without error, so a top-level widget returns null here and never
            // reaches the catch.
            return (Widget) parentFragment;
        }
        catch (ClassCastException e) {

            // A widget opened by showWidgetInDialog has a WidgetDialogFragment as its parent, and
            // that dialog is a child of the opening widget. Returning the dialog's parent keeps
            // upward lookups such as getStationManager reaching that widget.
            if (parentFragment instanceof WidgetDialogFragment) {
                return (Widget) parentFragment.getParentFragment();
            }
            else {
                // Any other non-widget parent is reported and then treated as having no parent.
                Assert.fail(e);
                return null;
            }
        }
    }

    /** Get a reference to the app object. */
    public final TritonApp getTritonApp() {
        Activity activity = getActivity();
        // Null while the fragment has no activity. The application object must be a TritonApp or
        // the cast throws.
        return activity == null ? null : (TritonApp)activity.getApplicationContext();
    }

    /** Get a reference to the app bundle. */
    public final Bundle getAppBundle() {
        TritonApp app = getTritonApp();
        return app == null ? null : app.getAppBundle();
    }

    /** Get a reference to the station manager object. */
    public StationManager getStationManager() {

        // By default this is passed up to the parent. The root widget returns null unless a
        // subclass overrides it.
        Widget parentWidget = getParentWidget();
        return parentWidget == null ? null : parentWidget.getStationManager();
    }

    /** Get a reference to the current station bundle. */
    public Bundle getStation() {

        // Same upward delegation as getStationManager; null at the root unless overridden.
        Widget parentWidget = getParentWidget();
        return parentWidget == null ? null : parentWidget.getStation();
    }

    /** Get a reference to the widget manager. */
    public WidgetManager getWidgetManager() {

        // Same upward delegation; null at the root unless overridden.
        Widget parentWidget = getParentWidget();
        return parentWidget == null ? null : parentWidget.getWidgetManager();
    }

    /** Get a reference to the bitmap memory cache. */
    public BitmapMemoryCache getBitmapMemoryCache() {

        // The hosting activity must be a MainActivity or the cast throws.
        MainActivity mainActivity = (MainActivity)getActivity();
        return mainActivity == null ? null : mainActivity.getBitmapMemoryCache();
    }

    /** Return the id of the label. */
    protected abstract int getLabelId();

    /** Return the default layout id. */
    protected abstract int getDefaultLayoutId();

    /** Show the widget in a dialog inside the activity. */
    public void showWidgetInDialog(Bundle widgetArgs) {

        // One dialog tag per widget. For example, tag "Main" gives "Main-WidgetDialogFragment",
        // and a null tag gives "null-WidgetDialogFragment".
        String tag = getTag() + "-" + WidgetDialogFragment.class.getSimpleName();
        FragmentManager fm = getChildFragmentManager();
        Fragment prev = fm.findFragmentByTag(tag);

        // If not already instantiated
        if (prev == null) {

            Bundle dialogArgs = new Bundle();
            // These key names are the ones WidgetDialogFragment reads in onCreate and
            // onActivityCreated.
            dialogArgs.putInt("Style", DialogFragment.STYLE_NO_TITLE);
            dialogArgs.putInt("Theme", ApplicationUtil.getTheme(getActivity()));
            dialogArgs.putBundle("WidgetBundle", widgetArgs);

            WidgetDialogFragment dialogFragment = new WidgetDialogFragment();
            dialogFragment.setArguments(dialogArgs);

            FragmentTransaction ft = fm.beginTransaction();
            // show() adds the dialog and commits this transaction, so nothing may be added to ft
            // afterwards. The back-stack entry lets a back-stack pop remove the dialog.
            ft.addToBackStack(tag);
            dialogFragment.show(ft, tag);
        }
    }

    /** Return the layout id. */
    public final int getLayoutId() {

        // Get the correct id depending on the bundle used
        // (Widget is a fragment so we cannot use the constructor)
        Bundle args = getArguments();
        // 0 means unset. A stored id overrides the default, and WidgetManager writes this key from
        // getLayoutId when it is missing.
        int layoutId = args != null ? args.getInt("LayoutResId", 0) : 0;
        if (layoutId == 0)
            layoutId = getDefaultLayoutId();

        return layoutId;
    }

    /** Determine if the widget shall be included in the list of widgets.   */
    public boolean shouldBeDisplayed(Bundle appBundle, Bundle station, Bundle widgetArgs) {
        // By default every widget is included; subclasses override this to filter.
        return true;
    }


    //----------------------------------------------------------------------------------------------
    //---  STATIC METHODS  ---------------------------------------------------------------------=-
    //----------------------------------------------------------------------------------------------
    /** Instantiate a Widget fragment. */
    public static Widget instantiateFromBundle(Context context, Bundle widgetArgs) {

        Widget widget = null;

        // Returns null for null args or an uninstantiable class, so callers must check the result.
        if (widgetArgs == null) {
            Log.w(Widget.class.getSimpleName(), "Cannot instantiate null widget.");
        }
        else {

            String className = widgetArgs.getString("Class");

            try {

                // Use a copy of the bundle
                Bundle args = new Bundle(widgetArgs);

                // The copy becomes the fragment's arguments, so entries the fragment puts into
                // them do not reach widgetArgs. "Class" must name a Widget subclass; any other
                // fragment class fails the cast, which is not caught here.
                widget = (Widget)Fragment.instantiate(context, className, args);
            }
            catch(Fragment.InstantiationException e) {
                Log.w(Widget.class.getSimpleName(), "Cannot instantiate widget class: " + className);
            }
        }

        return widget;
    }

    /** Form a tag string for an hierarchical child in a widget  */
    public static String makeChildTag(String parentTag, String childSuffix) {
        // For example, ("Main", "List") gives "Main-List".
        return parentTag + "-" + childSuffix;
    }

    /** Form a tag string for a nested widget  */
    public static String makeNestedWidgetTag(String parentTag, Bundle nestedWidgetArgs) {

        Assert.assertTrue("No widget ID set. Did you forgot to call WidgetArgs.Normalise()?", nestedWidgetArgs.getString("Id") != null);

        String id = (nestedWidgetArgs == null) ? null : nestedWidgetArgs.getString("Id");

        String tag;
        if (id == null) {
            // Every nested widget without an ID under one parent shares the tag
            // "<parent>-unknown".
            tag = makeChildTag(parentTag, "unknown");
        }
        else {

            // If it's the defaut ID
            String className = (nestedWidgetArgs == null) ? null : nestedWidgetArgs.getString("Class");
            // When the ID equals the class name, only the simple name is used. For example, parent
            // "Main" and ID "a.b.PlayerWidget" give "Main-PlayerWidget".
            if (id.equals(className)) {

                int lastDotIdx = className.lastIndexOf('.');
                if (lastDotIdx != -1)
                    id = className.substring(lastDotIdx + 1);
            }

            tag = makeChildTag(parentTag, id);
        }

        return tag;
    }

    /** Form a tag string for a nested widget  */
    public static String makeNestedWidgetTag(String parentTag, Widget nestedWidget) {
        // Only the simple class name is used, so two instances of one class under one parent get
        // the same tag.
        return makeChildTag(parentTag, nestedWidget.getClass().getSimpleName());
    }

    /** Form a tag string for a nested widget  */
    public String makeNestedWidgetTag(Bundle nestedWidgetArgs) {
        return makeNestedWidgetTag(this.getTag(), nestedWidgetArgs);
    }

    /** Form a tag string for a nested widget  */
    public String makeNestedWidgetTag(Widget nestedWidget) {
        return makeNestedWidgetTag(this.getTag(), nestedWidget);
    }

}
