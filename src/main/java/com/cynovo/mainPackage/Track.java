/*
 * Holds one track's metadata and keeps its entry in the local MyTracks table in step with Storage.
 * isRated asks the shared Storage whether a track vote exists. isInMyTracks queries MyTracks by
 * track_id. addToMyTracks skips tracks Storage already lists, inserts a row stamped with the
 * current time, then reports the addition through Storage. deleteFromMyTracks removes the row,
 * refreshes the my-music list if its fragment is registered, and reports the removal.
 */
package com.cynovo.mainPackage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Track  {

    String title;
    long duration;
    String albumName;
    int track_id;
    String path;
    int ascolti,number,album_id;
    private boolean rated;
    boolean explicit;
    String artist;

    public Track(String title, String albumName, long duration, int track_id,String path,boolean explicit,boolean rated,int ascolti,int track_number,int album_id,String artist) {
        this.title = title;
        this.albumName = albumName;
        this.duration = duration;
        this.track_id = track_id;
        this.path = path;
        this.rated = rated;
        this.explicit = explicit;
        this.ascolti = ascolti;
        this.number = track_number;
        this.album_id = album_id;
        this.artist = artist;

    }

    /**
     * Looks the vote up in Storage on every call, so votes cast after construction are reflected.
     */
    public boolean isRated() {
        Storage store = Storage.getInstance();
        return store.isVoted(Vote.TRACK,track_id);
    }



    public boolean isInMyTracks(Context ctx)
    {
        boolean answer;
        try {
            DBHelper dbHelper = DBHelper.getInstance(ctx);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM MyTracks WHERE Track_ID=" + track_id, null);
            answer = false;
            // Any matching row counts, so duplicate rows for one id still give true.
            if (c.getCount() > 0) {
                answer = true;
            }
            c.close();
            dbHelper.close();
        } catch (Exception e)
        {
            // Any failure, such as a database error, is reported as not in MyTracks.
            answer = false;
        }
        return answer;
    }

    public void addToMyTracks(Context ctx)
    {
        Storage store = Storage.getInstance();
        Track[] array = store.getMyTracks(ctx);
        // Returns early when a track with the same id is already listed, so no duplicate row is
        // inserted; a null or empty list goes straight to the insert.
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                if (array[i].track_id == track_id) {
                    return;
                }
            }
        }

        DBHelper dbHelper = DBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Track_ID", track_id);
        values.put("TimeStamp", System.currentTimeMillis());
        db.insert("MyTracks", null, values);

        dbHelper.close();

        // Storage is notified only after the local insert has run.
        store.sendMyMusicAddFirebase(track_id,ctx);
    }

    public void deleteFromMyTracks(Context ctx)
    {
        DBHelper dbHelper = DBHelper.getInstance(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("MyTracks", "Track_ID=" + track_id, null);

        dbHelper.close();
        Storage store = Storage.getInstance();
        // The visible list is refreshed only when a my-music fragment is registered in Storage.
        if (store.getMyMusicFragment() != null) {
            store.getMyMusicFragment().invalidateList();
        }

        store.sendMyMusicRemoveFirebase(track_id,ctx);


    }

}
