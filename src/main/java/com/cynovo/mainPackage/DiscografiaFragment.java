package com.cynovo.mainPackage;

import android.support.v4.app.Fragment;

/**
 * Empty fragment with the no-argument constructor the framework needs to recreate it.
 */
public class DiscografiaFragment extends Fragment {

	public DiscografiaFragment() {
		
	}

}
