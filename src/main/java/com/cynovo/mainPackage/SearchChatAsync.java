/*
 * Filters chat senders by name through Storage on a background thread and hands the fragment a
 * SearchChatAdapter. The fragment receives null instead when the result is null, when it has no
 * names, or when building the adapter throws.
 */
package com.cynovo.mainPackage;

import android.os.AsyncTask;
import android.util.Log;

public class SearchChatAsync extends AsyncTask<Object, Object, Object> {
    String nameFilter;

    String dateFilter;
    SearchChatAdapter adapter;
    ChatFragment fragment;


    public SearchChatAsync(String nameFilter, ChatFragment fragment) {

        this.nameFilter = nameFilter;


        this.fragment = fragment;
    }


    @Override
    protected Object doInBackground(Object... params) {
        Log.e("SEARCH", " TIME" + System.currentTimeMillis());
        // The fragment's context is read here, on the background thread, for the Storage lookup.
        ChatSearchResult c = Storage.getInstance().filterChatSenderName(nameFilter, fragment.getContext());

        try {
            if (c != null) {
                if (c.names.length > 0) {
                    // The hosting activity must be a MainActivity. If it is not, the cast throws,
                    // the catch below runs, and the fragment receives null.
                    adapter = new SearchChatAdapter(c.names, c.types, true, R.layout.search_item, fragment.getContext(), (MainActivity) fragment.getActivity(), fragment);
                } else {
                    adapter = null;
                }

            } else {
                adapter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            adapter = null;
        }


        return null;
    }

    @Override
    public void onPostExecute(final Object l) {

        // Runs on the main thread, so the fragment can attach the adapter, or null, to its list
        // directly.
        fragment.setSearchAdapter(adapter);

    }
}
