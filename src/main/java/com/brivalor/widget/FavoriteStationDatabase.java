/*
 * Keeps favorite stations in favoriteStations.db as a single Station table that holds only their
 * ids, and supplies the hooks the base favorites class needs for adding, removing, listing and
 * broadcasting. Reading rebuilds a Bundle that contains just that Id and passes it to
 * StationBundle.normalize.
 */
package com.brivalor.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.brivalor.data.StationBundle;

public class FavoriteStationDatabase extends FavoriteDatabase {

    public FavoriteStationDatabase(Context context) {
        super(context, "favoriteStations.db", null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Id is the primary key, so the base class's conflict-ignore insert ignores a station that
        // is already a favorite and returns false.
        String createTableQuery =
                "CREATE TABLE Station ( " +
                        "Id TEXT PRIMARY KEY)";

        db.execSQL(createTableQuery);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 1) {
            db.execSQL("DROP TABLE IF EXISTS " + getTableName());
            onCreate(db);
        }
    }


    @Override
    protected String getTableName() {
        return "Station";
    }


    @Override
    public String getActionItemAdded() {
        return "com.brivalor.widget.FavoriteStationDatabase.action.STATION_ADDED";
    }


    @Override
    public String getActionItemRemoved() {
        return "com.brivalor.widget.FavoriteStationDatabase.action.STATION_REMOVED";
    }


    @Override
    protected String getSelectAllQuery() {
        return "SELECT " +
                "Id " +
                "FROM " + getTableName();
    }


    @Override
    protected ContentValues bundleToContentValues(Bundle station) {
        ContentValues contentValues = new ContentValues();
        // Only the Id key is persisted; every other station field in the Bundle is dropped on
        // write.
        contentValues.put("Id", station.getString("Id"));

        return contentValues;
    }


    @Override
    protected Bundle cursorToBundle(Cursor cursor) {
        Bundle station = new Bundle();
        putStringInBundle(cursor, 0, station, "Id");

        // Make sure the Bundle is in the right format for compatibility
        StationBundle.normalize(station);

        return station;
    }

}
