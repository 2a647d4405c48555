/*
 * Stores favorite media in a single SQLite table named Media inside favoriteMedias.db, and fills
 * in the hooks the base favorites class uses for its inserts, deletes, reads and broadcasts. On
 * write, a media Bundle is flattened into one row of ten columns: the album title is pulled out of
 * a nested album Bundle and Uri values become strings. On read, the Bundle is rebuilt column by
 * column in the order of the select query and then normalized. The CREATE TABLE statement, the
 * column list in the select query and the indices in cursorToBundle must stay in step.
 */
package com.brivalor.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.brivalor.data.MediaBundle;
import com.brivalor.util.StringUtil;

public class FavoriteMediaDatabase extends FavoriteDatabase {

    public FavoriteMediaDatabase(Context context) {
        // Schema version 2; raising it makes the open helper call onUpgrade on existing database
        // files.
        super(context, "favoriteMedias.db", null, 2);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Id is the primary key. The base class inserts with conflict-ignore, so adding the same
        // Id a second time is a no-op that returns false and sends no broadcast.
        String createTableQuery = "CREATE TABLE " + getTableName() + " ( " +
                "Id TEXT PRIMARY KEY, " +
                "RatingOnFive REAL, " +
                "Duration INTEGER, " +
                "AlbumTitle TEXT, " +
                "ArtistName TEXT, " +
                "Review TEXT, " +
                "ReviewAuthor TEXT, " +
                "Title TEXT, " +
                "Uri TEXT, " +
                "NpeUriStatic TEXT) ";

        db.execSQL(createTableQuery);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 stored songs and stations in separate tables
        if (oldVersion < 2) {
            // Upgrading from version 1 drops the old tables with their rows instead of copying
            // them into Media, so earlier favorites are not carried over.
            db.execSQL("DROP TABLE IF EXISTS " + "Songs");
            db.execSQL("DROP TABLE IF EXISTS " + "Stations");
            onCreate(db);
        }
    }


    @Override
    protected String getTableName() {
        return "Media";
    }


    @Override
    public String getActionItemAdded() {
        return "com.brivalor.widget.FavoriteMediaDatabase.action.MEDIA_ADDED";
    }


    @Override
    public String getActionItemRemoved() {
        return "com.brivalor.widget.FavoriteMediaDatabase.action.MEDIA_REMOVED";
    }


    @Override
    protected String getSelectAllQuery() {
        // This column order fixes the indices 0 to 9 read in cursorToBundle, so inserting or
        // reordering a column here shifts every later index there.
        return "SELECT " +
                "Id, " +
                "RatingOnFive, " +
                "Duration, " +
                "AlbumTitle, " +
                "ArtistName, " +
                "Review, " +
                "ReviewAuthor, " +
                "Title, " +
                "Uri, " +
                "NpeUriStatic " +
                "FROM " + getTableName();
    }


    @Override
    protected ContentValues bundleToContentValues(Bundle media) {

        // Extract the Bundles
        Bundle album = media.getBundle("AlbumBundle");

        // The album title
        String albumTitle = null;
        if (album == null) {
            // Do nothing
        } else {
            albumTitle = album.getString("Title");
        }


        // Uri parcelables are stored as strings and parsed back by putUriInBundle. Bundle and
        // column names differ in two places: the key NpeStaticUri maps to the column NpeUriStatic,
        // and DurationSec maps to Duration.
        Uri uri = media.getParcelable("Uri");
        String uriStr = (uri == null) ? null : uri.toString();

        Uri npeUri = media.getParcelable("NpeStaticUri");
        String npeUriStr = (npeUri == null) ? null : npeUri.toString();

        // Convert to a ContentValues object
        ContentValues contentValues = new ContentValues();
        contentValues.put("Id", media.getString("Id"));
        // Bundle.getFloat and getInt return 0 for an absent key, so a media with no rating or
        // duration is stored as 0 rather than NULL.
        contentValues.put("RatingOnFive", media.getFloat("RatingOnFive"));
        contentValues.put("Duration", media.getInt("DurationSec"));
        contentValues.put("AlbumTitle", albumTitle);
        contentValues.put("ArtistName", MediaBundle.getMainArtistName(media));
        contentValues.put("Review", media.getString("Review"));
        contentValues.put("ReviewAuthor", media.getString("ReviewAuthor"));
        contentValues.put("Title", media.getString("Title"));
        contentValues.put("Uri", uriStr);
        contentValues.put("NpeUriStatic", npeUriStr);

        return contentValues;
    }


    @Override
    protected Bundle cursorToBundle(Cursor cursor) {
        Bundle media = new Bundle();

        putStringInBundle(cursor, 0, media, "Id");
        putFloatInBundle(cursor, 1, media, "RatingOnFive");
        putIntInBundle(cursor, 2, media, "DurationSec");
        // Album title and artist name need their own helpers because they do not sit as flat keys:
        // the title lives in a nested AlbumBundle and the artist is written through MediaBundle.
        putAlbumTitle(cursor, 3, media);
        putArtistName(cursor, 4, media);
        putStringInBundle(cursor, 5, media, "Review");
        putStringInBundle(cursor, 6, media, "ReviewAuthor");
        putStringInBundle(cursor, 7, media, "Title");
        putUriInBundle(cursor, 8, media, "Uri");
        putUriInBundle(cursor, 9, media, "NpeStaticUri");

        // Make sure the Bundle is in the right format for compatibility
        MediaBundle.normalize(media);

        return media;
    }


    /**
     * Creates the nested AlbumBundle only when a non-empty title is read, and reuses one that
     * already exists. An empty or NULL title leaves the media Bundle with no album, and any cursor
     * error is swallowed.
     */
    private static void putAlbumTitle(Cursor cursor, int columnIdx, Bundle bundle) {

        try {
            String albumTitle = cursor.getString(columnIdx);

            if (!StringUtil.isNullOrEmpty(albumTitle)) {
                Bundle album = bundle.getBundle("AlbumBundle");

                if (album == null) {
                    album = new Bundle();
                    bundle.putBundle("AlbumBundle", album);
                }

                album.putString("Title", albumTitle);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }


    /**
     * Empty or NULL artist names are skipped, so the rebuilt Bundle has no main artist instead of
     * an empty one.
     */
    private static void putArtistName(Cursor cursor, int columnIdx, Bundle bundle) {
        try {
            String artistName = cursor.getString(columnIdx);

            if (!StringUtil.isNullOrEmpty(artistName))
                MediaBundle.putMainArtistName(bundle, artistName);
        } catch (Exception e) {
            // Do nothing
        }
    }

}
