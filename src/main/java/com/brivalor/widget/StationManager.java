package com.brivalor.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.StationBundle;
import com.brivalor.parser.CuePointHistoryParser;
import com.brivalor.parser.Parser;
import com.brivalor.parser.PlayerWebAdminParser;
import com.brivalor.util.Assert;
import com.brivalor.util.NetUtil;
import com.brivalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manage the station list, the station selection and station related informations such as cue points
 * history and links.
 *
 * This class possible listeners (OnStationSelectedListener, OnStationUpdatedListener and
 * OnStationListChangedListener).
 */
public class StationManager implements Parser.ParserListener {

    /**
     * TAG also names the SharedPreferences file, so each subclass keeps its own last station id
     * under its simple class name.
     */
    protected final String TAG = getClass().getSimpleName();

    private final Context mContext;
    private ArrayList<Bundle> mStationList;
    private Bundle mSelectedStation;
    private Bundle mDefaultStation;

    private PlayerWebAdminParser mPlayerWebAdminParser;
    private CuePointHistoryParser mCuePointHistoryParser;

    private Uri mCuePointHistoryUri;
    private Uri mPlayerWebAdminUri;

    private ArrayList<OnStationSelectedListener> mOnStationSelectedListeners;
    private ArrayList<OnStationListChangedListener> mOnStationListChangedListeners;
    private ArrayList<OnStationUpdatedListener> mOnStationUpdatedListeners;

    public StationManager(Context context, Bundle savedInstanceState) {
        mContext = context;

        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState(). Without a saved
            // state all three fields start null.
            mStationList = savedInstanceState.getParcelableArrayList("StationBundleList");
            mSelectedStation = savedInstanceState.getBundle("SelectedStationBundle");
            mDefaultStation = savedInstanceState.getBundle("DefaultStationBundle");
        }
    }


    protected void setDefaultStation(Bundle station) {
        mDefaultStation = station;
    }


    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("StationBundleList", mStationList);
        outState.putBundle("SelectedStationBundle", mSelectedStation);
        outState.putBundle("DefaultStationBundle", mDefaultStation);
    }


    /**
     * Drops every listener and releases both parsers. The next selectStation() creates fresh
     * parsers on demand.
     */
    protected void release() {
        if (mOnStationSelectedListeners != null) {
            mOnStationSelectedListeners.clear();
            mOnStationSelectedListeners = null;
        }

        if (mOnStationListChangedListeners != null) {
            mOnStationListChangedListeners.clear();
            mOnStationListChangedListeners = null;
        }

        if (mOnStationUpdatedListeners != null) {
            mOnStationUpdatedListeners.clear();
            mOnStationUpdatedListeners = null;
        }

        if (mPlayerWebAdminParser != null) {
            mPlayerWebAdminParser.release();
            mPlayerWebAdminParser = null;
        }

        if (mCuePointHistoryParser != null) {
            mCuePointHistoryParser.release();
            mCuePointHistoryParser = null;
        }
    }


    /**
     * Register a listener called when the selected station change.
     *
     * @param listener Listener object.
     */
    public void addOnStationSelectedListener(OnStationSelectedListener listener) {
        if (mOnStationSelectedListeners == null) {
            mOnStationSelectedListeners = new ArrayList<>();
        }

        // A listener registered twice is still called only once per notification.
        if (!mOnStationSelectedListeners.contains(listener)) {
            mOnStationSelectedListeners.add(listener);
        }
    }


    public void removeOnStationSelectedListener(OnStationSelectedListener listener) {
        if (mOnStationSelectedListeners != null) {
            mOnStationSelectedListeners.remove(listener);
        }
    }


    /**
     * Invoke the listeners.
     *
     * @param station The selected station object or null.
     */
    @SuppressWarnings("unchecked")
    private void notifyStationSelected(Bundle station, boolean stationChanged) {
        // A listener can unregister itself during the loop so we must enumerate using a copy
        if (mOnStationSelectedListeners != null && !mOnStationSelectedListeners.isEmpty()) {
            ArrayList<OnStationSelectedListener> listenersCopy = (ArrayList) mOnStationSelectedListeners.clone();

            // A listener added during the loop is not in the copy, so it is first called on the
            // next notification.
            int numListeners = listenersCopy.size();
            for (int i=0; i<numListeners; ++i) {
                listenersCopy.get(i).onStationSelected(this, station, stationChanged);
            }
        }
    }


    /**
     * Register a listener called when the station list change.
     *
     * @param listener Listener object.
     */
    public void addOnStationListChangedListener(OnStationListChangedListener listener) {
        if (mOnStationListChangedListeners == null) {
            mOnStationListChangedListeners = new ArrayList<>();
        }

        if (!mOnStationListChangedListeners.contains(listener)) {
            mOnStationListChangedListeners.add(listener);
        }
    }


    public void removeOnStationListChangedListener(OnStationListChangedListener listener) {
        if (mOnStationListChangedListeners != null) {
            mOnStationListChangedListeners.remove(listener);
        }
    }


    /**
     * Invoke the listeners.
     */
    @SuppressWarnings("unchecked")
    private void notifyStationListChanged() {
        // A listener can unregister itself during the loop so we must enumerate using a copy
        if (mOnStationListChangedListeners != null && !mOnStationListChangedListeners.isEmpty()) {
            ArrayList<OnStationListChangedListener> listenersCopy = (ArrayList) mOnStationListChangedListeners.clone();

            int numListeners = listenersCopy.size();
            for (int i=0; i<numListeners; ++i) {
                listenersCopy.get(i).onStationListChanged(this, mStationList);
            }
        }
    }


    /**
     * Register a listener called when the selected station data change.
     *
     * @param listener Listener object.
     */
    public void addOnStationUpdatedListener(OnStationUpdatedListener listener) {
        if (mOnStationUpdatedListeners == null) {
            mOnStationUpdatedListeners = new ArrayList<>();
        }

        if (!mOnStationUpdatedListeners.contains(listener)) {
            mOnStationUpdatedListeners.add(listener);
        }
    }


    public void removeOnStationUpdatedListener(OnStationUpdatedListener listener) {
        if (mOnStationUpdatedListeners != null) {
            mOnStationUpdatedListeners.remove(listener);
        }
    }


    /**
     * Invoke the listeners.
     */
    @SuppressWarnings("unchecked")
    private void notifyStationUpdated(Bundle station) {
        // A listener can unregister itself during the loop so we must enumerate using a copy
        if (mOnStationUpdatedListeners != null && !mOnStationUpdatedListeners.isEmpty()) {
            ArrayList<OnStationUpdatedListener> listenersCopy = (ArrayList) mOnStationUpdatedListeners.clone();

            int numListeners = listenersCopy.size();
            for (int i=0; i<numListeners; ++i) {
                listenersCopy.get(i).onStationUpdated(this, station);
            }
        }
    }


    /** Get the number of available stations */
    public int getStationCount() {
        // A null list counts as zero stations.
        return mStationList == null ? 0 : mStationList.size();
    }


    public boolean isSingleStation() {
        return (getStationCount() == 1);
    }


    /**
     * Get the available stations.
     */
    public ArrayList<Bundle> getStationList() {
        // This returns the internal list itself, not a copy.
        return mStationList;
    }


    @SuppressWarnings("unchecked")
    protected void setStationList(ArrayList<Bundle> stations) {
        if (stations == null) {
            mStationList = null;
        } else {
            // This is a shallow copy: later changes to the caller's list do not reach the manager,
            // but the station Bundles are shared.
            mStationList = (ArrayList<Bundle>) stations.clone();
        }

        // Listeners are notified even when the list became null.
        notifyStationListChanged();
    }


    public Bundle getStationFromStationId(String stationId) {
        // A null or empty id returns null without scanning. Otherwise the first station with a
        // matching "Id" wins.
        if (mStationList != null && !StringUtil.isNullOrEmpty(stationId)) {
            Iterator<Bundle> iterator = mStationList.iterator();
            while (iterator.hasNext()) {
                Bundle station = iterator.next();
                if (station.getString("Id").equals(stationId)) {
                    return station;
                }
            }
        }

        return null;
    }


    /**
     * Set the current station and wake up secondary services such as the cue point history and
     * the web admin parsers.
     */
    public void selectStation(Bundle station) {
        // When StationBundle.equals reports a match, listeners still hear about it with
        // stationChanged false, and neither parser restarts.
        if (StationBundle.equals(mSelectedStation, station)) {
            notifyStationSelected(station, false);
        } else {
            // The field is set before the parsers start and before listeners run, so
            // getSelectedStation() already returns the new station. No station (null) has
            // nothing to query.
            mSelectedStation = station;

            if (station != null) {
                asyncParseCuePointHistory(station);
                asyncParsePlayerWebAdmin(station);
            }
            notifyStationSelected(station, true);
        }
    }


    /**
     * Trigger an asynchronous parsing of the Cue Point History.
     *
     * @param stationInfo Station object.
     */
    private void asyncParseCuePointHistory(Bundle stationInfo) {
        String callsign = stationInfo.getString("Callsign");
        // One item is enough, because onParseSuccess() reads only the first media item.
        int requestedItemCount = 1;
        // The URI is kept so that onParseSuccess() can reject results from an earlier request.
        mCuePointHistoryUri = CuePointHistoryParser.createUri(callsign, requestedItemCount);

        // Start asynchronous parsing
        if (mCuePointHistoryParser == null) {
            mCuePointHistoryParser = new CuePointHistoryParser(mContext);
            mCuePointHistoryParser.setParserListener(this);
        } else {
            // A reused parser cancels any parse still running before it gets the new URI.
            mCuePointHistoryParser.cancel();
        }

        mCuePointHistoryParser.setUri(mCuePointHistoryUri);
        mCuePointHistoryParser.parseAsync();
    }


    /**
     * Trigger an asynchronous parsing of the PlayerWebAdmin<br>
     * The PlayerWebAdmin parse is skipped when the station already contains links.
     *
     * @param stationBundle Station bundle object
     */
    private void asyncParsePlayerWebAdmin(Bundle stationBundle) {
        // Check if a PlayerWebAdmin query is needed
        ArrayList<Bundle> linkBundleArrayList = stationBundle.getParcelableArrayList("LinkBundleArrayList");

        if (linkBundleArrayList == null || linkBundleArrayList.isEmpty()) {
            String stationId = stationBundle.getString("Id");
            // A station without "StreamId" is queried with stream id 0.
            int streamId = stationBundle.getInt("StreamId", 0);
            mPlayerWebAdminUri = PlayerWebAdminParser.createUri(stationId, streamId);

            if (mPlayerWebAdminParser == null) {
                mPlayerWebAdminParser = new PlayerWebAdminParser(mContext);
                mPlayerWebAdminParser.setParserListener(this);
            } else {
                mPlayerWebAdminParser.cancel();
            }

            mPlayerWebAdminParser.setUri(mPlayerWebAdminUri);
            mPlayerWebAdminParser.parseAsync();
        } else if (mPlayerWebAdminParser != null) {
            // A query still running for the previous station must not fill this one.
            mPlayerWebAdminParser.cancel();
        }
    }


    /**
     * Parser.ParserListener implementation<br>
     * Update the selected station with the parsed information
     *
     * @param parser      Parser instance invoking the listener.
     */
    @Override
    public void onParseSuccess(Parser parser) {
        // Both the parser instance and its URI must match the latest request. Otherwise the result
        // is ignored.
        if (parser == mCuePointHistoryParser && NetUtil.equals(mCuePointHistoryUri, parser.getUri())) {
            ArrayList<Bundle> mediaBundleList = mCuePointHistoryParser.getMediaList();
            Bundle selectedStation = getSelectedStation();

            // An empty or missing media list leaves the station untouched.
            if (selectedStation != null && mediaBundleList != null && !mediaBundleList.isEmpty()) {
                boolean stationUpdated = false;

                // Song history availability
                boolean hasSongHistory = selectedStation.getBoolean("HasSongHistory");
                if (!hasSongHistory) {
                    selectedStation.putBoolean("HasSongHistory", true);
                    stationUpdated = true;
                }

                // NPE availability
                boolean hasNpe = selectedStation.getBoolean("HasNpe");
                if (!hasNpe) {
                    // HasNpe is recomputed only while it is false, and only from the first media
                    // item.
                    hasNpe = (mediaBundleList.get(0).getParcelable("NpeStaticUri") != null);
                    selectedStation.putBoolean("HasNpe", hasNpe);
                    stationUpdated = true;
                }

                // Listeners are notified only when a flag was written.
                if (stationUpdated) {
                    notifyStationUpdated(selectedStation);
                }
            }

        } else if (parser == mPlayerWebAdminParser && NetUtil.equals(mPlayerWebAdminUri, parser.getUri())) {
            ArrayList<Bundle> linkBundleList = mPlayerWebAdminParser.getLinkList();
            ArrayList<Bundle> contactBundleList = mPlayerWebAdminParser.getContactList();
            Bundle selectedStation = getSelectedStation();

            if (selectedStation != null && linkBundleList != null && !linkBundleList.isEmpty()) {
                // This mutates the selected Bundle in place. When that Bundle is an element of the
                // station list, the list entry gains the links too, so selecting it again skips
                // the web admin query.
                selectedStation.putParcelableArrayList("LinkBundleArrayList", linkBundleList);
                // The contact list is stored as returned, even when it is null.
                selectedStation.putParcelableArrayList("LinkContactBundleArrayList", contactBundleList);
                notifyStationUpdated(selectedStation);
            }
        }
    }


    /**
     * Parser.ParserListener implementation<br>
     *
     * @param parser      The parser.
     */
    @Override
    public void onParseCancelled(Parser parser) {
        // Nothing to do
    }


    /**
     * Parser.ParserListener implementation<br>
     *
     * @param parser The parser.
     * @param result The result code.
     */
    @Override
    public void onParseFailed(Parser parser, Parser.Result result) {
        // Nothing to do
    }


    protected void saveSelectedStation() {
        if (mSelectedStation != null && mContext != null) {
            String id = mSelectedStation.getString("Id");
            SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("LastStationId", id);
            // apply() writes asynchronously and returns at once.
            editor.apply();
        }
    }


    protected Bundle getSavedStation() {
        Bundle station = null;

        if (mContext == null) {
            // Without a context no saved id can be read, so null is returned.
            Assert.fail(TAG);
        } else {
            SharedPreferences preferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
            String savedStationId = preferences.getString("LastStationId", null);

            if (savedStationId != null) {
                // A saved id that is no longer in the station list yields null.
                station = getStationFromStationId(savedStationId);
            }
        }

        return station;
    }


    public Bundle getSelectedStation() {
        return mSelectedStation;
    }


    public Bundle getDefaultStation() {
        return mDefaultStation;
    }


    /**
     * Priority: the only station, then forcedStationId, then the saved id, then the default. For
     * example, with exactly one station forcedStationId is ignored.
     */
    public Bundle loadFirstStation(String forcedStationId) {
        Bundle station = null;

        // Use the only station in the list
        if (isSingleStation()) {
            station = getStationList().get(0);
        }

        // Try to load a station given by its id
        if (station == null) {
            station = getStationFromStationId(forcedStationId);
        }

        // Try to load the saved station
        if (station == null) {
            station = getSavedStation();
        }

        // Try to load the default station
        if (station == null) {
            station = getDefaultStation();
        }

        this.selectStation(station);
        return station;
    }


    public interface OnStationSelectedListener {
        void onStationSelected(StationManager sender, Bundle station, boolean stationChanged);
    }


    public interface OnStationUpdatedListener {
        void onStationUpdated(StationManager sender, Bundle station);
    }


    public interface OnStationListChangedListener {
        void onStationListChanged(StationManager sender, ArrayList<Bundle> stations);
    }
}
