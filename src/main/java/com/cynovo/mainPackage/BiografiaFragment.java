package com.cynovo.mainPackage;

import android.support.v4.app.Fragment;

/**
 * The biography section: the artist's biography text downloaded by LoadBiografiaAsynch.
 */
public class BiografiaFragment extends Fragment {

    Storage store = Storage.getInstance();

    public BiografiaFragment() {
    }

    public void setBioText(String text) {
    }
}
