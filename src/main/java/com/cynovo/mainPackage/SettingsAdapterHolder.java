package com.cynovo.mainPackage;

import com.cynovo.robotoTextViews.RobotoLightTextView;

/** The holder of SettingsAdapter */
class SettingsAdapterHolder {
    /**
     * Holds a settings row's text view so the adapter can reuse it.
     */
    RobotoLightTextView textView;

}
