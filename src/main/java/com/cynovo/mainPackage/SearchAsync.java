package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Builds a SearchAdapter from the album and track matches off the main thread, then hands it to
 * the activity on the UI thread.
 */
public class SearchAsync extends AsyncTask<Object, Object, Object> {
    String query;
    SearchAdapter adapter;
    Context ctx;
    MainActivity mainAct;


    public SearchAsync(String query, MainActivity act) {
        ctx = act;
        mainAct = act;
        this.query = query;
    }


    @Override
    protected Object doInBackground(Object... params) {
        Log.e("SEARCH", " TIME" + System.currentTimeMillis());
        Album[] c = Storage.getInstance().filterAlbums(query);
        Track[] d = Storage.getInstance().filterTracks(query);

        // When there are no matches the adapter is null, and setSearchAdapter receives null.
        if (c.length <= 0 && d.length <= 0) {

            adapter = null;
        } else {

            String names[] = new String[c.length + d.length];
            int[] ids = new int[c.length + d.length];
            int[] types = new int[c.length + d.length];

            // j runs on from the album rows into the track rows. For 2 albums and 3 tracks, the
            // tracks fill indices 2 to 4.
            int j = -1;

            if (c.length > 0) {

                for (int u = 0; u < c.length; u++) {
                    j++;
                    ids[j] = c[u].album_id;
                    names[j] = c[u].title;
                    types[j] = 0;
                }
            }

            if (d.length > 0) {

                for (int u = 0; u < d.length; u++) {
                    j++;
                    ids[j] = d[u].track_id;
                    names[j] = d[u].title;
                    types[j] = 1;
                }
            }

            for (int h = 0; h < types.length; h++) {

                Log.e("SEARCHER", ids[h] + " " + names[h] + " " + types[h]);

            }


            // Albums come before tracks, which keeps each type in one block so SearchAdapter can
            // place the headers.
            adapter = new SearchAdapter(names, ids, types, true, R.layout.search_item, ctx, mainAct);
        }

        return null;
    }

    @Override
    public void onPostExecute(final Object l) {

        mainAct.setSearchAdapter(adapter);

    }
}
