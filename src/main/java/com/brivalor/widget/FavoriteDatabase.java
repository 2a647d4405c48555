package com.brivalor.widget;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.brivalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Base class for the favorite songs and stations database.
 */
public abstract class FavoriteDatabase extends SQLiteOpenHelper {

    /**
     * Runs during construction and calls the abstract getTableName(), so overrides must return a
     * constant and not read subclass fields, which are still unset at this point.
     */
    private final String QUERY_SELECT_ALL_IDS = "SELECT Id FROM " + getTableName();
    /**
     * Static, so every instance shares one context; the last constructor call wins, and release()
     * on any instance clears it for all of them.
     */
    protected static Context mContext;


    public FavoriteDatabase(Context context, String dbName, SQLiteDatabase.CursorFactory cursorFactory, int dbVersion) {
        super(context, dbName, cursorFactory, dbVersion);
        mContext = context;
    }


    /**
     * Closes the helper and drops the shared context. Later calls that broadcast would then pass a
     * null context to LocalBroadcastManager.
     */
    public void release() {
        close();
        mContext = null;
    }


    /**
     * Adds the specified media to the database.
     */
    public boolean addFavorite(Bundle media) {
        boolean itemAdded = false;

        if (media != null) {
            // Write in the DB
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = bundleToContentValues(media);
            // Id is the primary key, so with CONFLICT_IGNORE a duplicate Id returns -1 instead of
            // throwing, and no second "added" broadcast is sent.
            long modifiedRowId = db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_IGNORE);
            // Each call opens and closes its own connection, so nothing stays open between calls.
            db.close();
            itemAdded = (modifiedRowId != -1);

            if (itemAdded) {
                // Broadcast the DB update to observers
                Intent i = new Intent();
                i.setAction(getActionItemAdded());
                // Receivers get the new favorited state along with the full media bundle, not just
                // the Id.
                i.putExtra("com.brivalor.widget.extra.boolean.favorited", true);
                i.putExtra("com.brivalor.widget.extra.Bundle", media);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
            }
        }

        return itemAdded;
    }


    /**
     * Removes the specified media from the favorites list.
     */
    public boolean removeFavorite(Bundle item) {
        boolean itemRemoved = false;

        if (item == null) {
            itemRemoved = false;
        }
        else {
            // Get the item ID
            String id = item.getString("Id");

            if (StringUtil.isNullOrEmpty(id)) {
                itemRemoved = false;
            }
            else {
                // Remove the item from the DB
                SQLiteDatabase db = getWritableDatabase();
                // Id is bound as a parameter, so its content never becomes part of the SQL text.
                int modifiedRowCount = db.delete(getTableName(), "Id=?", new String[] { id });
                db.close();
                itemRemoved = (modifiedRowCount > 0);

                if (itemRemoved) {
                    // Broadcast the DB update to observers
                    Intent i = new Intent();
                    i.setAction(getActionItemRemoved());
                    i.putExtra("com.brivalor.widget.extra.boolean.favorited", false);
                    i.putExtra("com.brivalor.widget.extra.Bundle", item);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                }
            }
        }

        return itemRemoved;
    }


    /**
     * Returns the list of all the favorites.
     *
     * @return An ArrayList of Song/Station Bundle.
     */
    public ArrayList<Bundle> getAllFavorites() {
        ArrayList<Bundle> favorites = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();

        try {
            // Column order of this query must match the indexes read by cursorToBundle().
            cursor = db.rawQuery(getSelectAllQuery(), null);

            // An empty table skips the loop and returns an empty, non-null list.
            if (cursor.moveToFirst()) {
                do {
                    Bundle item = cursorToBundle(cursor);
                    favorites.add(item);
                }
                while (cursor.moveToNext());
            }
        }
        finally {
            if (cursor != null)
                cursor.close();

            if (db != null)
                db.close();
        }

        return favorites;
    }


    /**
     * Returns the unique identifiers of all the favorites.
     * <p>Note: The identifier is the Id field of the favorite.</p>
     *
     * @return A non null HashSet of identifiers.
     */
    public HashSet<String> getAllFavoriteIds() {
        HashSet<String> ids = new HashSet<String>();
        Cursor cursor = null;
        SQLiteDatabase db = getWritableDatabase();

        try {
            cursor = db.rawQuery(QUERY_SELECT_ALL_IDS, null);

            if(cursor.moveToFirst()) {
                do {
                    // A row whose Id cannot be read is skipped instead of failing the whole read.
                    try {
                        String id = cursor.getString(0);
                        ids.add(id);
                    }
                    catch (Exception e) {
                        // Do nothing
                    }

                } while(cursor.moveToNext());
            }
        }
        finally {
            // Close the cursor
            if (cursor != null) {
                cursor.close();
            }

            // Close the database
            if (db != null) {
                db.close();
            }
        }

        return ids;
    }


    /**
     * Returns true if the item is a favorite, false if the item is not a favorite.
     *
     * @param item The item to check.
     * @return True if the item is a favorite, false if the item is not a favorite.
     */
    public boolean isFavorite(Bundle item) {
        boolean isFavorite;

        if (item == null) {
            isFavorite = false;
        }
        else {
            // Get the item ID
            String id = item.getString("Id");
            isFavorite = isFavorite(id);
        }

        return isFavorite;
    }


    /**
     * Returns true if the item is a favorite, false if the item is not a favorite.
     *
     * @param id The favorite ID.
     * @return True if the item is a favorite, false if the item is not a favorite.
     */
    public boolean isFavorite(String id) {
        boolean isFavorite = false;

        // Null or empty Ids are treated as not favorite without touching the database.
        if (!StringUtil.isNullOrEmpty(id)) {
            Cursor cursor = null;
            int rowCount;
            SQLiteDatabase db = getReadableDatabase();

            try {
                // Only existence matters, so a constant is selected instead of the columns.
                cursor = db.rawQuery("SELECT 1 FROM " + getTableName() + " WHERE Id=?", new String[] { id });
                // If the query throws, the exception propagates after cleanup, so rowCount is only
                // read once it has been assigned.
                rowCount = cursor.getCount();
            }
            finally {
                if (cursor != null)
                    cursor.close();

                if (db != null)
                    db.close();
            }

            isFavorite = (rowCount > 0);
        }

        return isFavorite;
    }


    protected Context getContext() {
        return mContext;
    }


    public abstract String getActionItemAdded();


    public abstract String getActionItemRemoved();

    protected abstract String getSelectAllQuery();

    /**
     * Converts a Bundle into a ContentValues object suitable for the database.
     */
    protected abstract ContentValues bundleToContentValues(Bundle item);


    /**
     * Converts the current cursor record to a Bundle.
     */
    protected abstract Bundle cursorToBundle(Cursor cursor);


    protected abstract String getTableName();



    /**
     * Null and empty strings are left out of the bundle, so readers see a missing key rather than
     * "". Any read error is swallowed and the key is skipped.
     */
    protected static void putStringInBundle(Cursor cursor, int columnIdx, Bundle bundle, String bundleKey) {
        try {
            String value = cursor.getString(columnIdx);

            if (!StringUtil.isNullOrEmpty(value))
                bundle.putString(bundleKey, value);
        }
        catch (Exception e) {
            // Do nothing
        }
    }


    /**
     * Stores the column as a parsed Uri. Null or empty values leave the key absent.
     */
    protected static void putUriInBundle(Cursor cursor, int columnIdx, Bundle bundle, String bundleKey) {
        try {
            String value = cursor.getString(columnIdx);

            if (!StringUtil.isNullOrEmpty(value))
                bundle.putParcelable(bundleKey, Uri.parse(value));
        }
        catch (Exception e) {
            // Do nothing
        }
    }


    /**
     * The read value is stored as is; only a thrown exception leaves the key absent.
     */
    protected static void putIntInBundle(Cursor cursor, int columnIdx, Bundle bundle, String bundleKey) {
        try {
            int value = cursor.getInt(columnIdx);
            bundle.putInt(bundleKey, value);
        }
        catch (Exception e) {
            // Do nothing
        }
    }


    protected static void putFloatInBundle(Cursor cursor, int columnIdx, Bundle bundle, String bundleKey) {
        try {
            float value = cursor.getFloat(columnIdx);
            bundle.putFloat(bundleKey, value);
        }
        catch (Exception e) {
            // Do nothing
        }
    }
}
