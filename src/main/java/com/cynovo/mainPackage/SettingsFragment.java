package com.cynovo.mainPackage;

import android.support.v4.app.Fragment;

/**
 * The settings section: profile, chat and newsletter preferences, language, suggestions, account.
 */
public class SettingsFragment extends Fragment {

    Storage store = Storage.getInstance();

    public SettingsFragment() {
    }

    public void reloadStatus() {
    }

    public void loadSuggerimentiDialog(int which) {
    }

    public void updateProfileCallBack() {
    }

    public void reloadPic() {
    }
}
