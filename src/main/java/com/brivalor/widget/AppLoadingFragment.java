package com.brivalor.widget;

import android.support.v4.app.Fragment;

public class AppLoadingFragment extends Fragment {

    /**
     * Notify the parent activity that this fragment has completed.
     */
    protected void notifyActivitySuccess() {

        // Assumes the host is MainActivity. A detached fragment has no activity, and the
        // completion is then dropped.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.loadNextScreen();
        }
    }
}
