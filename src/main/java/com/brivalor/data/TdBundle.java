/*
 * Gives every bundle kind shared identity and ordering rules. syncIdHash keeps a long "IdHash" in
 * step with the string "Id", and equals decides identity from the Id plus the BundleType, so
 * subclass normalize methods set the type and Id first and hash last. The nested Comparator sorts
 * in layers: nulls last, then members of the on-top Id set, then the subclass's internalCompare,
 * which builds on the field helpers. String fields go through a null-safe wrapper around the
 * default-locale Collator, so missing text sorts after present text.
 */
package com.brivalor.data;

import android.os.Bundle;

import com.brivalor.util.StringUtil;

import java.text.Collator;
import java.util.HashSet;

/**
 * Base of every data bundle type (StationBundle, MediaBundle, WidgetArgs...).
 * <br/>
 * The data itself lives in plain android.os.Bundle objects; the subclasses only hold static
 * helpers (normalize...) for one kind of bundle. Every normalized bundle has a string "Id", its
 * long "IdHash" (see syncIdHash) and usually a "BundleType" naming its kind.
 */
public abstract class TdBundle {
    public final static String TAG = TdBundle.class.getSimpleName();


    /**
     * Stores in "IdHash" a long hash of the "Id" string, or removes "IdHash" when there is no Id.
     * A hash is never 0, since readers take 0 as "no hash". Call it last in normalize, once the Id
     * is final.
     */
    public static void syncIdHash(Bundle bundle) {
        if (bundle != null) {
            String id = bundle.getString("Id");

            // An empty Id counts as none, so a stale IdHash left from an earlier Id is removed
            // rather than kept out of step with the Id.
            if (StringUtil.isNullOrEmpty(id)) {
                bundle.remove("IdHash");
            } else {
                long idHash = StringUtil.hash(id);
                // Mapping 0 to 1 makes the stored hash 1 stand for two raw hash values. equals is
                // not affected, since it compares the Id strings.
                if (idHash == 0) {
                    idHash = 1;
                }
                bundle.putLong("IdHash", idHash);
            }
        }
    }


    /**
     * Tells whether two bundles stand for the same item, even when one of them was changed since
     * (e.g. a station that gained links). Null-safe: two nulls are equal, a null and a non-null
     * are not. Two distinct bundles are equal when both have the same non-empty "Id" and, when
     * both have one, the same "BundleType".
     */
    public static boolean equals(Bundle bundle1, Bundle bundle2) {
        if (bundle1 == bundle2) {
            return true;
        }
        if (bundle1 == null || bundle2 == null) {
            return false;
        }

        String id1 = bundle1.getString("Id");
        String id2 = bundle2.getString("Id");
        // Checking id1 first also rules out two bundles that both lack an Id: they never match
        // unless they are the same object.
        if (StringUtil.isNullOrEmpty(id1) || !id1.equals(id2)) {
            return false;
        }

        String type1 = bundle1.getString("BundleType");
        String type2 = bundle2.getString("BundleType");
        // A missing type matches any type, so a bundle not yet normalized still matches its
        // normalized copy. For example, Id "X" with no type equals Id "X" typed "SortBundle", but
        // Id "X" typed "CompanionAdBundle" does not equal Id "X" typed "SortBundle".
        return type1 == null || type2 == null || type1.equals(type2);
    }


    /**
     * Sorts bundles: the items whose Id is in the on-top set (e.g. favorites) come first, then
     * each group is ordered by internalCompare, which usually depends on the sort bundle's Id.
     * <br/>
     * Not thread safe: set the sort bundle and the on-top ids, then sort from one thread.
     */
    public static abstract class Comparator implements java.util.Comparator<Bundle> {

        /**
         * Locale-aware string comparison for the user's language. Null-safe: null (or empty)
         * strings sort after the others.
         */
        protected final java.util.Comparator<String> mCollator = new NullSafeCollator(Collator.getInstance());

        /**
         * Read by getSortId on every compare; null means no sort order, and getSortId then gives
         * "".
         */
        private Bundle mSortBundle;
        /**
         * Held by reference, not copied: changing the set while a sort runs changes the order in
         * the middle of that sort.
         */
        private HashSet<String> mOnTopItemIds;


        /**
         * @param sortBundle A SortBundle whose "Id" names the sort order.
         */
        public void setSortBundle(Bundle sortBundle) {
            mSortBundle = sortBundle;
        }


        /**
         * @param onTopItemIds Ids of the items to put before all others; may be null.
         */
        public void setOnTopItemIds(HashSet<String> onTopItemIds) {
            mOnTopItemIds = onTopItemIds;
        }


        /**
         * @return The sort bundle's Id, or "" without a sort bundle or Id.
         */
        protected String getSortId() {
            // getString gives null for a missing key, and that null becomes "" so subclasses can
            // switch or compare on the Id without a null check.
            String sortId = mSortBundle == null ? null : mSortBundle.getString("Id");
            return sortId == null ? "" : sortId;
        }


        /**
         * The tag used in logs: the class name. It depends on no field, so it may be called from
         * field initializers.
         */
        protected String getTag() {
            return getClass().getSimpleName();
        }


        @Override
        public int compare(Bundle bundle1, Bundle bundle2) {
            // The same reference, including two nulls, is equal before any field is read.
            if (bundle1 == bundle2) {
                return 0;
            }
            // Null items, if any, go last
            if (bundle1 == null) {
                return +1;
            }
            if (bundle2 == null) {
                return -1;
            }

            // An empty set is skipped, so with no on-top items the order is exactly
            // internalCompare. A bundle without an Id looks up null; HashSet accepts that lookup,
            // and unless null was added, the bundle counts as not on top.
            if (mOnTopItemIds != null && !mOnTopItemIds.isEmpty()) {
                boolean onTop1 = mOnTopItemIds.contains(bundle1.getString("Id"));
                boolean onTop2 = mOnTopItemIds.contains(bundle2.getString("Id"));
                if (onTop1 != onTop2) {
                    // For example, with the on-top set {"B"}, bundles "A" and "B" compare as +1,
                    // which puts "B" first whatever internalCompare says. Two on-top bundles fall
                    // through to internalCompare.
                    return onTop1 ? -1 : +1;
                }
            }

            return internalCompare(bundle1, bundle2);
        }


        /**
         * Compares two non-null bundles by the current sort order.
         */
        public abstract int internalCompare(Bundle bundle1, Bundle bundle2);


        /**
         * Compares a string field with mCollator: a missing or empty value sorts last.
         */
        protected int compareStrField(Bundle bundle1, Bundle bundle2, String key) {
            return mCollator.compare(bundle1.getString(key), bundle2.getString(key));
        }


        /**
         * Compares a long field in ascending order; a missing value sorts last.
         */
        protected int compareLongField(Bundle bundle1, Bundle bundle2, String key) {
            // Presence is checked first because getLong gives 0 for a missing key, which would
            // otherwise sort missing values among real zeros.
            boolean has1 = bundle1.containsKey(key);
            boolean has2 = bundle2.containsKey(key);
            if (has1 != has2) {
                return has1 ? -1 : +1;
            }

            long value1 = bundle1.getLong(key);
            long value2 = bundle2.getLong(key);
            // An explicit comparison instead of subtraction, since value1 - value2 can overflow
            // for far-apart longs; for example, Long.MIN_VALUE - 1 wraps to a positive result.
            return value1 < value2 ? -1 : (value1 == value2 ? 0 : +1);
        }


        /**
         * Compares an int field in ascending order; a missing value sorts last.
         */
        protected int compareIntField(Bundle bundle1, Bundle bundle2, String key) {
            // Same scheme as compareLongField: presence decides first, because getInt also gives 0
            // for a missing key.
            boolean has1 = bundle1.containsKey(key);
            boolean has2 = bundle2.containsKey(key);
            if (has1 != has2) {
                return has1 ? -1 : +1;
            }

            // When both keys are missing, both reads give 0 and the result is 0, so missing values
            // tie with each other.
            int value1 = bundle1.getInt(key);
            int value2 = bundle2.getInt(key);
            return value1 < value2 ? -1 : (value1 == value2 ? 0 : +1);
        }
    }


    /**
     * A Collator that accepts null: null and empty strings are equal and sort after the others.
     */
    private static class NullSafeCollator implements java.util.Comparator<String> {
        private final Collator mCollator;


        NullSafeCollator(Collator collator) {
            mCollator = collator;
        }


        @Override
        public int compare(String str1, String str2) {
            boolean empty1 = StringUtil.isNullOrEmpty(str1);
            boolean empty2 = StringUtil.isNullOrEmpty(str2);

            if (empty1 || empty2) {
                // For example, ("", "b") gives +1 and ("b", null) gives -1, so blanks sink to the
                // end; ("", null) gives 0, so blank and missing tie. Only two non-empty strings
                // reach the Collator.
                return empty1 == empty2 ? 0 : (empty1 ? +1 : -1);
            }
            return mCollator.compare(str1, str2);
        }
    }
}
