/*
 * Holds shared helpers for the normalize methods. They keep a list and its main entry in step,
 * derive whichever of start, end and duration is missing from the other two, and fill in an Id
 * from two text fields when none is set. Each helper changes the given bundle in place.
 */
package com.brivalor.data;

import android.os.Bundle;

import com.brivalor.util.StringUtil;

import java.util.ArrayList;

/**
 * TdBundle utility functions.
 */
public abstract class BundleUtil {

    public static void syncArrayAndMainItem(Bundle data,
                                            String arrayKey,
                                            String mainItemKey) {
        if (data != null) {
            Bundle mainItemBundle = data.getBundle(mainItemKey);
            ArrayList<Bundle> itemBundleArrayList = data.getParcelableArrayList(arrayKey);

            // Check items arrays
            if (mainItemBundle != null) {
                // Ensure the first item in the array list is MainItemBundle:
                // - If the array are missing, add a new one containing the MainItemBundle
                if (itemBundleArrayList == null) {
                    itemBundleArrayList = new ArrayList<Bundle>();
                    itemBundleArrayList.add(mainItemBundle);
                    data.putParcelableArrayList(arrayKey, itemBundleArrayList);
                } else if (itemBundleArrayList.isEmpty()) {
                    itemBundleArrayList.add(mainItemBundle);
                } else {
                    // The main item replaces index 0 rather than being inserted, so a list [A, B]
                    // with main item M becomes [M, B].
                    itemBundleArrayList.set(0, mainItemBundle);
                }
            } else {
                // Use the first item in the array as main item
                if (itemBundleArrayList != null && !itemBundleArrayList.isEmpty()) {
                    // Without a main item, the first list entry is promoted to main item; when
                    // both are absent nothing changes.
                    Bundle firstItemBundle = itemBundleArrayList.get(0);
                    data.putParcelable(mainItemKey, firstItemBundle);
                }
            }
        }
    }


    public static void normalizeStartEndDuration(Bundle data,
                                                 String startTimestampKey,
                                                 String endTimestampKey,
                                                 String durationKey) {
        // Integer.MIN_VALUE marks a missing value for all three keys, so a stored value equal to
        // it counts as absent. The duration is stored in seconds and is scaled by 1000 to match
        // the timestamps.
        long endTimestamp = data.getLong(endTimestampKey, Integer.MIN_VALUE);
        long startTimestamp = data.getLong(startTimestampKey, Integer.MIN_VALUE);
        long durationMs = data.getInt(durationKey, Integer.MIN_VALUE);
        if (durationMs != Integer.MIN_VALUE) {
            durationMs *= 1000;
        }

        // Start plus duration takes precedence and overwrites any stored end: start 10000 with
        // duration 30 gives end 40000. End with duration comes next. Only when start and end alone
        // are present is the duration derived, truncated to whole seconds: start 1000 and end 3500
        // give 2.
        if (startTimestamp != Integer.MIN_VALUE && durationMs != Integer.MIN_VALUE) {
            endTimestamp = startTimestamp + durationMs;
            data.putLong(endTimestampKey, endTimestamp);
        } else if (endTimestamp != Integer.MIN_VALUE && durationMs != Integer.MIN_VALUE) {
            startTimestamp = endTimestamp - durationMs;
            data.putLong(startTimestampKey, startTimestamp);
        } else if (endTimestamp != Integer.MIN_VALUE && startTimestamp != Integer.MIN_VALUE) {
            durationMs = endTimestamp - startTimestamp;
            data.putInt(durationKey, (int) (durationMs / 1000));
        }
    }


    public static void putDefaultId(Bundle data, String field1, String field2) {
        if (data != null) {
            // Check id
            String id = data.getString("Id");
            // An existing Id is kept; otherwise both fields are joined with a space and scrubbed.
            if (StringUtil.isNullOrEmpty(id)) {
                id = StringUtil.scrubString(field1 + " " + field2);
                data.putString("Id", id);
            }
        }
    }

}
