/*
 * Filters videos in Storage by a query on a background thread and gives MainActivity a result-mode
 * SearchVideoAdapter. Every row is typed 0, so each one binds as a video. When no video matches,
 * the activity receives null.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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
        Video[] videos = Storage.getInstance().filterVideos(query);

        if (videos.length <= 0) {

            adapter = null;
        } else {

            String names[] = new String[videos.length];
            int[] ids = new int[videos.length];
            int[] types = new int[videos.length];

            // j runs in step with u here because only one source array fills the slots, so video u
            // lands in slot u.
            int j = -1;

            if (videos.length > 0) {

                for (int u = 0; u < videos.length; u++) {
                    j++;
                    ids[j] = videos[u].video_id;
                    names[j] = videos[u].title;
                    // Type 0 makes SearchVideoAdapter look each row up with getVideoByID and show
                    // its cover and dialog button.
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

        // Runs on the main thread, so the activity can attach the adapter, or handle null,
        // directly.
        mainAct.setSearchVideoAdapter(adapter);

    }
}
