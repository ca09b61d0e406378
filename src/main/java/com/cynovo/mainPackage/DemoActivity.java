package com.cynovo.mainPackage;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

/**
 * Puts the Player fragment kept in Storage into fragment_container, if one exists.
 */
public class DemoActivity extends FragmentActivity {
    Storage store = Storage.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        // A recreated activity gets its fragments back from the manager, so only a first start adds
        // the stored one.
        if (savedInstanceState==null && store.getPlayerFragment()!=null)
        {
            // Tags show whether a stored fragment was found; the "null" line below is logged in
            // both cases.
            Log.e("FRAGS","not null");
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.fragment_container, store.getPlayerFragment());
            ft.commit();
        }
        Log.e("FRAGS","null");


    }

}
