/*
 * Searches the my-music tracks in Storage on a background thread. The matches are wrapped in a
 * result-mode SearchAdapter with every row typed as a track, or the adapter is null when nothing
 * matches. The adapter is delivered to the my-music fragment that Storage currently holds.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class SearchMyMusicAsynch extends AsyncTask<Object, Object, Object> {
    String query;
    SearchAdapter adapter;
    Context ctx;
    MainActivity mainAct;


    public SearchMyMusicAsynch(String query, MainActivity act) {
        ctx = act;
        mainAct = act;
        this.query = query;
    }


    @Override
    protected Object doInBackground(Object... params) {
        Log.e("SEARCH", " TIME" + System.currentTimeMillis());

        // The returned array is read for its length right away, so filterMyMusic must return an
        // array, possibly empty, rather than null.
        Track[] d = Storage.getInstance().filterMyMusic(query);

        Log.e("SEARCH", "d: " + d.length + " query: " + query);

        if (d.length > 0) {

            String names[] = new String[d.length];
            int[] ids = new int[d.length];
            int[] types = new int[d.length];

            if (d.length > 0) {

                for (int u = 0; u < d.length; u++) {
                    ids[u] = d[u].track_id;
                    names[u] = d[u].title;
                    // Every row is type 1, so SearchAdapter binds each one as a track and shows a
                    // single track header at row 0.
                    types[u] = 1;
                }
            }

            for (int h = 0; h < types.length; h++) {

                Log.e("SEARCHER", ids[h] + " " + names[h] + " " + types[h]);

            }

            adapter = new SearchAdapter(names, ids, types, true, R.layout.search_item, ctx, mainAct);

        } else {
            adapter = null;
        }


        return null;
    }

    @Override
    public void onPostExecute(final Object l) {


        Storage store = Storage.getInstance();

        // The fragment may be gone by the time the task ends; in that case the adapter is not
        // delivered anywhere.
        if (store.getMyMusicFragment() != null) {
            store.getMyMusicFragment().setSearchAdapter(adapter);
        }


    }
}
