/*
 * Activity whose main fragment is a MainWidget, told through its "LayoutResId" argument to use the
 * stdapp_main layout.
 */
package com.brivalor.stdapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class MainActivity extends com.brivalor.widget.MainActivity
{
    @Override
    protected Fragment createMainAppFragment() {

        // Arguments are attached before the fragment is returned, so they are in place when the
        // framework adds it.
        Bundle args = new Bundle();
        args.putInt("LayoutResId", R.layout.stdapp_main);

        MainWidget mainWidget = new MainWidget();
        mainWidget.setArguments(args);

        return mainWidget;
    }
}
