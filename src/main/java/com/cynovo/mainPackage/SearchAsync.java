/*
 * Searches Storage for albums and tracks matching a query on a background thread, then gives
 * MainActivity a result-mode SearchAdapter. All albums come first and all tracks after them, so
 * SearchAdapter's header logic sees at most one run of each type. When nothing matches, the
 * activity receives null instead of an adapter.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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
        Album[] albums = Storage.getInstance().filterAlbums(query);
        Track[] tracks = Storage.getInstance().filterTracks(query);

        // No matches at all sets a null adapter, which is then passed on as-is in onPostExecute.
        if (albums.length <= 0 && tracks.length <= 0) {

            adapter = null;
        } else {

            String names[] = new String[albums.length + tracks.length];
            int[] ids = new int[albums.length + tracks.length];
            int[] types = new int[albums.length + tracks.length];

            // j is one write index shared by both loops. It starts at -1 and is incremented before
            // each write. With 2 albums and 3 tracks, the albums fill slots 0 to 1 and the tracks
            // fill slots 2 to 4.
            int j = -1;

            if (albums.length > 0) {

                for (int u = 0; u < albums.length; u++) {
                    j++;
                    ids[j] = albums[u].album_id;
                    names[j] = albums[u].title;
                    types[j] = 0;
                }
            }

            if (tracks.length > 0) {

                for (int u = 0; u < tracks.length; u++) {
                    j++;
                    ids[j] = tracks[u].track_id;
                    names[j] = tracks[u].title;
                    types[j] = 1;
                }
            }

            for (int h = 0; h < types.length; h++) {

                Log.e("SEARCHER", ids[h] + " " + names[h] + " " + types[h]);

            }


            // Building the adapter off the main thread only stores the arrays; views are inflated
            // later when the list calls getView.
            adapter = new SearchAdapter(names, ids, types, true, R.layout.search_item, ctx, mainAct);
        }

        return null;
    }

    @Override
    public void onPostExecute(final Object l) {

        // AsyncTask runs onPostExecute on the main thread, so the activity can attach the adapter,
        // or handle null, directly.
        mainAct.setSearchAdapter(adapter);

    }
}
