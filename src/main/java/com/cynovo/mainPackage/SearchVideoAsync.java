package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Builds a SearchVideoAdapter from the video matches in the background. An empty result passes
 * null to the activity.
 */
public class SearchVideoAsync extends AsyncTask<Object, Object, Object> {
    String query;
    SearchVideoAdapter adapter;
    Context ctx;
    MainActivity mainAct;

    public SearchVideoAsync(String query, MainActivity act) {
        ctx = act;
        mainAct = act;
        this.query = query;
    }

    @Override
    protected Object doInBackground(Object... params) {
        Log.e("SEARCH", " TIME" + System.currentTimeMillis());
        Video[] c = Storage.getInstance().filterVideos(query);

        if (c.length <= 0) {

            adapter = null;
        } else {

            String names[] = new String[c.length];
            int[] ids = new int[c.length];
            int[] types = new int[c.length];

            int j = -1;

            if (c.length > 0) {

                for (int u = 0; u < c.length; u++) {
                    j++;
                    ids[j] = c[u].video_id;
                    names[j] = c[u].title;
                    // Every result is type 0, so SearchVideoAdapter draws each row as a video.
                    types[j] = 0;
                }
            }

            for (int h = 0; h < types.length; h++) {

                Log.e("SEARCHER", ids[h] + " " + names[h] + " " + types[h]);

            }


            adapter = new SearchVideoAdapter(names, ids, types, true, R.layout.search_item, ctx, mainAct);
        }

        return null;
    }

    @Override
    public void onPostExecute(final Object l) {

        mainAct.setSearchVideoAdapter(adapter);

    }
}
