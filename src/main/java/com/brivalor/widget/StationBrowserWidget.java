/*
 * Hosts two nested child widgets, a sort-order list and a station list, and keeps them in step
 * with one current sort bundle. On first creation it builds four sort bundles and filters them
 * down to those that can actually separate the loaded stations. The filtered list feeds a new sort
 * widget, while the full list is saved and used to recall the last order. onActivityCreated adds
 * the children or finds them again by tag, hides the sort list and applies the chosen order. After
 * that, the toggle shows or hides the sort list, and selections from either child are routed by
 * tag to sortStations or to the station manager.
 */
package com.brivalor.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivalor.data.SortBundle;
import com.brivalor.data.widget.WidgetArgs;
import com.brivalor.util.Assert;
import com.brivalor.util.LocationUtil;
import com.brivalor.widget.view.OnCheckedChangeListener;
import com.brivalor.widget.view.TdCheckable;

import java.util.ArrayList;

public abstract class StationBrowserWidget extends Widget implements BundleListWidget.OnListItemSelectedListener
{
    /**
     * Current sort order, set from saved state, from preferences or from a selection; sortStations
     * also pushes it to the label and both children.
     */
    private Bundle mSortBundle;
    /**
     * All four sort bundles in their fixed order; it is saved in instance state and searched by
     * getFirstSortBundle.
     */
    private ArrayList<Bundle> mSortBundleFullList;
    /**
     * Subset of the full list that can split the stations into more than one group; it is filled
     * only on a fresh start and is not saved, which matches createSortListWidget running only on a
     * fresh start.
     */
    private ArrayList<Bundle> mSortBundleValidList = new ArrayList<>();
    
    /**
     * Fragment tags of the two children; onListItemSelected compares a child's tag against these
     * to route selections, and they are saved so the children can be found after re-creation.
     */
    private String mSortListTag;    
    private String mStationListTag;

    // UI
    private TdCheckable mSortButton;
    private TextView mSortTextView;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On a fresh start mSortBundle stays null until onActivityCreated picks one; on restore
        // both the full list and the current order come back from the saved keys.
        if(savedInstanceState == null)
        {
            mSortBundleFullList = createSortBundleList();
            updateValidSortBundleList();
        }
        else
        {
            mSortBundleFullList = savedInstanceState.getParcelableArrayList("SortBundleList");
            mSortBundle = savedInstanceState.getBundle("SortBundle");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The layout may have no sort button, so the text view and the listener are wired only
        // when it exists, and later uses check for null.
        mSortButton = (TdCheckable) view.findViewById(R.id.widgetLib_stationBrowser_toggleButton_sortBy);

        if(mSortButton != null)
        {
            mSortTextView = (TextView) view.findViewById(R.id.widgetLib_stationBrowser_textView_sortBy);
            mSortButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(View view, boolean isChecked, boolean fromUi)
                {
                    // Goes through the overridable hook so a subclass can change what the toggle
                    // does; the fromUi flag is not used.
                    onSortButtonCheckedChanged(view, isChecked);
                }
            });
        }

        return view;           
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Recall the last used sort order
        if(mSortBundle == null)
            mSortBundle = getFirstSortBundle();

        // One transaction either adds both children or only re-hides the restored sort list.
        FragmentManager fragMan = getChildFragmentManager();
        FragmentTransaction ft = fragMan.beginTransaction();

        // Add the widgets the first time
        SortListWidget sortListWidget;

        // Children are created only on a fresh start; after re-creation the child fragment manager
        // restores them itself, and only their tags are read back.
        if(savedInstanceState == null)
        {
            // Sort list
            sortListWidget = createSortListWidget();
            // The tag is stored before the add so the find methods and selection routing can
            // locate this child.
            mSortListTag = makeNestedWidgetTag(sortListWidget);
            ft.add(R.id.widgetLib_stationBrowser_viewGroup_sortList, sortListWidget, mSortListTag);

            // Station list
            StationListWidget stationListWidget = createStationListWidget();
            mStationListTag = makeNestedWidgetTag(stationListWidget);
            ft.add(R.id.widgetLib_stationBrowser_viewGroup_stationList, stationListWidget, mStationListTag);
        }
        else
        {
            // Re-connect with the widgets
            mSortListTag = savedInstanceState.getString("SortListTag");
            mStationListTag = savedInstanceState.getString("StationListTag");

            sortListWidget = findSortListWidget();
        }

        // The sort list starts hidden in both paths and is shown only through
        // setSortWidgetVisible.
        ft.hide(sortListWidget);
        // commit() schedules the transaction instead of running it at once, so on a fresh start
        // sortStations below may not find the children yet; the new station list already has
        // mSortBundle in its arguments.
        ft.commit();

        sortStations(mSortBundle);
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match those read back in onCreate and onActivityCreated.
        outState.putBundle("SortBundle", mSortBundle);
        outState.putParcelableArrayList("SortBundleList", mSortBundleFullList);
        outState.putString("SortListTag", mSortListTag);
        outState.putString("StationListTag", mStationListTag);
    }


    @Override
    public void onDestroyView()
    {
        if(mSortButton != null)
        {
            mSortButton.setOnCheckedChangeListener(null);
            mSortButton = null;
        }

        mSortTextView = null;

        // Save the last used sort order
        SharedPreferences preferences = getSharedPreferences(getActivity());
        SharedPreferences.Editor edit = preferences.edit();
        // Only the id is stored; getFirstSortBundle matches it against the full list on the next
        // start. mSortBundle is non-null here once onActivityCreated has run, because the full
        // list always holds the Name bundle as a fallback.
        edit.putString("SortId", mSortBundle.getString("Id"));
        edit.commit();
        
        super.onDestroyView();
    }


    @Override
    protected int getLabelId()
    {
        return R.string.widgetLib_stationList_label;
    }    


    @Override
    public boolean shouldBeDisplayed(Bundle appBundle, Bundle station, Bundle widgetArgs)
    {
        boolean mayDisplay = false;

        if(appBundle != null)
        {
            // Display the browser only when it contains more than one station
            ArrayList<Bundle> stationList = appBundle.getParcelableArrayList("StationBundleArrayList");
            // A missing list or one with a single station gives false; two or more stations give
            // true.
            mayDisplay = stationList != null  &&  stationList.size() > 1;
        }

        return mayDisplay;
    }


    @Override
    public void onListItemSelected(BundleListWidget listWidget, Bundle item, int position)
    {
        // Both children report here, and they are told apart only by their fragment tag; a null
        // tag is ignored.
        String tag = listWidget.getTag();

        if(tag != null)
        {
            // Sort Widget
            if(tag.equals(mSortListTag))
            {
                // Picking an order closes the sort list and unchecks the toggle before the order
                // is applied.
                setSortWidgetVisible(false);

                if (mSortButton != null)
                    mSortButton.setChecked(false);

                sortStations(item);
            }

            // Station Widget
            else if(tag.equals(mStationListTag))
            {
                loadStation(item);
            }

            else
            {
                Assert.failUnhandledValue(getTag(), tag);
            }
        }
    }


    /**
     * Returns null while the tag is unset or the child has not been added yet; callers check for
     * null.
     */
    public StationListWidget findStationListWidget()
    {
        FragmentManager fragMan = getChildFragmentManager();
        return (StationListWidget) fragMan.findFragmentByTag(mStationListTag);
    }


    public SortListWidget findSortListWidget()
    {
        FragmentManager fragMan = getChildFragmentManager();
        return (SortListWidget) fragMan.findFragmentByTag(mSortListTag);
    }


    /**
     * The default shows the sort list when the toggle is checked and hides it when unchecked.
     */
    protected void onSortButtonCheckedChanged(View buttonView, boolean isChecked)
    {
        setSortWidgetVisible(isChecked);
    }


    private void updateSortButton(Bundle sortBundle)
    {
        Resources res = getResources();

        // Skipped after onDestroyView has cleared the text view, or when the layout has no sort
        // button, since the text view is looked up only in that case.
        if(mSortTextView != null  &&  res != null)
        {
            // The bundle's label resource is put into the "sorted by" format string, so each sort
            // bundle must carry a valid LabelResId.
            int sortLabelId = sortBundle.getInt("LabelResId");
            String sortOrderLabel = res.getString(sortLabelId);
            String text = res.getString(R.string.widgetLib_stationList_sortedBy, sortOrderLabel);
            mSortTextView.setText(text);
        }
    }


    private void setSortWidgetVisible(boolean visible)
    {
        SortListWidget sortListWidget = findSortListWidget();

        // Does nothing if the sort widget cannot be found yet.
        if(sortListWidget != null)
        {
            FragmentManager fragMan = getChildFragmentManager();
            FragmentTransaction ft = fragMan.beginTransaction();

            if(visible)
            {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.show(sortListWidget);
            }
            else
            {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.hide(sortListWidget);
            }

            ft.commit();
        }
    }


    private SortListWidget createSortListWidget()
    {
        // Build the sort order widget arguments
        Bundle widgetArgs = new Bundle();
        // The class name comes from the subclass and is read by Widget.instantiateFromBundle,
        // whose result is cast to SortListWidget.
        widgetArgs.putString("Class", getSortListWidgetClass().getName());
        // Only the filtered orders are offered, with the current order as the preselected item;
        // onActivityCreated sets mSortBundle before calling this.
        widgetArgs.putParcelableArrayList("BundleArrayList", mSortBundleValidList);
        widgetArgs.putBundle("SelectedItemBundle", mSortBundle);
        WidgetArgs.normalize(widgetArgs);

        return (SortListWidget) Widget.instantiateFromBundle(getActivity(), widgetArgs);
    }


    private StationListWidget createStationListWidget()
    {
        // The current station's id marks the selected row, and the current order is passed in so
        // the new list can start sorted.
        ArrayList<Bundle> stationList = getStationManager().getStationList();

        // Build the station list widget arguments
        Bundle widgetArgs = new Bundle();
        widgetArgs.putString("Class", getStationListWidgetClass().getName());
        widgetArgs.putParcelableArrayList("BundleArrayList", stationList);
        widgetArgs.putString("SelectedItemId", getStation().getString("Id"));
        widgetArgs.putBundle("SortBundle", mSortBundle);
        WidgetArgs.normalize(widgetArgs);

        return (StationListWidget) Widget.instantiateFromBundle(getActivity(), widgetArgs);
    }


    private void loadStation(Bundle stationBundle)
    {
        StationManager stationManager = getStationManager();

        if(stationManager != null  &&  stationBundle != null)
        {
            stationManager.selectStation(stationBundle);
        }
    }        
    
    
    private SharedPreferences getSharedPreferences(Context context)
    {
        // The preferences file is named by this fragment's tag, so browsers with different tags
        // keep separate saved orders.
        return context.getSharedPreferences(getTag(), Context.MODE_PRIVATE);
    }


    public void sortStations(Bundle sortBundle)
    {
        // Stores the order, relabels the button, re-sorts the station list and marks the order in
        // the sort list; any child that cannot be found yet is skipped.
        mSortBundle = sortBundle;

        // Update the button label
        updateSortButton(sortBundle);

        // Update the station list
        StationListWidget stationListWidget = findStationListWidget();
        if (stationListWidget != null)
            stationListWidget.sortList(sortBundle);

        // Update the sort list
        SortListWidget sortWidget = findSortListWidget();
        if(sortWidget != null)
            sortWidget.setSelectedItem(sortBundle);
    }


    private Bundle getFirstSortBundle()
    {
        Bundle retVal = null;
        SharedPreferences preferences = getSharedPreferences(getActivity());
        String savedSortId = preferences.getString("SortId", null);

        // A bundle whose id equals the saved id wins at once; otherwise the Name bundle is kept as
        // the fallback. With saved "Genre" over Name, Genre, City, Coordinates, Name is taken
        // first, then Genre matches and ends the loop. Because the full list is searched, a saved
        // order that was filtered out can still be restored.
        for(Bundle it : mSortBundleFullList)
        {
            String sortId = it.getString("Id");

            // Use the last sort order used in the previous session.
            if(sortId.equals(savedSortId))
            {
                retVal = it;
                break;
            }

            // Name sort is default.
            else if(sortId.equals("Name"))
            {
                retVal = it;
            }
        }

        return retVal;
    }


    private ArrayList<Bundle> createSortBundleList()
    {
        // This order is the order of the full list and, after filtering, of the sort widget's
        // items.
        ArrayList<Bundle> retVal = new ArrayList<>();

        retVal.add(createNameSortBundle());
        retVal.add(createGenreSortBundle());
        retVal.add(createLocationNameSortBundle());
        retVal.add(createDistanceSortBundle());

        return retVal;
    }


    private Bundle createNameSortBundle()
    {
        Bundle retVal = new Bundle();
        retVal.putString("Id", "Name");
        retVal.putInt("LabelResId", R.string.widgetLib_stationList_sortItemLabel_name);

        SortBundle.normalize(retVal);
        return retVal;
    }


    private Bundle createGenreSortBundle()
    {
        Bundle retVal = new Bundle();
        retVal.putString("Id", "Genre");
        retVal.putInt("LabelResId", R.string.widgetLib_stationList_sortItemLabel_genre);

        SortBundle.normalize(retVal);
        return retVal;
    }


    private Bundle createLocationNameSortBundle()
    {
        Bundle retVal = new Bundle();
        retVal.putString("Id", "City");
        retVal.putInt("LabelResId", R.string.widgetLib_stationList_sortItemLabel_location);

        SortBundle.normalize(retVal);
        return retVal;
    }


    /**
     * Unlike the other three builders this one is protected, so a subclass can replace the
     * distance bundle.
     */
    protected Bundle createDistanceSortBundle()
    {
        Bundle retVal = new Bundle();
        // The Id strings used by these builders must match those tested in hasMultipleValues,
        // getFirstSortBundle and StationListWidget's section labels.
        retVal.putString("Id", "Coordinates");
        retVal.putInt("LabelResId", R.string.widgetLib_stationList_sortItemLabel_distance);

        SortBundle.normalize(retVal);
        return retVal;
    }
    
    
    private void updateValidSortBundleList()
    {
        // Cleared first so a repeated call does not duplicate entries.
        mSortBundleValidList.clear();
        
        for(Bundle sortBundle : mSortBundleFullList)
        {
            if(hasMultipleValues(sortBundle))
                mSortBundleValidList.add(sortBundle);            
        }
    }
    


    /**
     * Name always qualifies, City when station coordinates differ, Coordinates when they differ
     * and a device location is known, and Genre when genres differ. A null bundle or id gives
     * false, and an unknown id is passed to the assert helper and also gives false.
     */
    private boolean hasMultipleValues(Bundle bundle)
    {
        boolean retVal = false;

        if(bundle != null)
        {
            boolean multiLocations = hasMultipleLocations();
            String sortId = bundle.getString("Id");

            if(sortId != null)
            {
                // Distance sorting : Only if multiple location and known current location
                if(sortId.equals("Coordinates"))
                    retVal = multiLocations  &&  isLocationKnown();
                    
                // Genre sorting : Only if multiple genres
                else if(sortId.equals("Genre"))
                    retVal = hasMultipleGenres();

                // Location sorting : Only if multiple locations
                else if(sortId.equals("City"))
                    retVal = multiLocations;

                // Name sorting :
                else if(sortId.equals("Name"))
                    retVal = true;

                else
                    Assert.failUnhandledValue(getTag(), sortId);                    
            }
        }

        return retVal;        
    }
    

    private boolean isLocationKnown()
    {
        return LocationUtil.getLastKnownLocation(getActivity()) != null;
    }


    private boolean hasMultipleGenres()
    {
        boolean retVal = false;
        // Each station's genre is compared only with the previous one, and a null genre resets
        // that value. Rock, Jazz gives true, but Rock, null, Jazz gives false because Rock and
        // Jazz are never compared.
        String previousGenre = null;

        ArrayList<Bundle> stations = getStationManager().getStationList();
        for(Bundle bundle : stations)
        {
            String genre = bundle.getString("Genre");

            if(previousGenre != null  &&  genre != null  &&  !previousGenre.equals(genre))
            {
                retVal = true;
                break;
            }

            previousGenre = genre;
        }

        return retVal;
    }


    private boolean hasMultipleLocations()
    {
        boolean retVal = false;
        double[] previousCoord = null;

        ArrayList<Bundle> stations = getStationManager().getStationList();
        for(Bundle bundle : stations)
        {
            double[] coord = bundle.getDoubleArray("Coordinates");

            // The same adjacent-pair scan as for genres, with exact double comparison of indexes 0
            // and 1, so each stored array needs at least two values. For (1.0, 2.0) then (1.0,
            // 2.5) the result is true.
            if(previousCoord != null  &&  coord != null  &&  (previousCoord[0] != coord[0]  ||  previousCoord[1] != coord[1]))
            {
                retVal = true;
                break;
            }

            previousCoord = coord;
        }

        return retVal;
    }


    // Abstract methods
    // ==========================================================================

    protected abstract Class<? extends SortListWidget> getSortListWidgetClass();

    protected abstract Class<? extends StationListWidget>getStationListWidgetClass();
}
