/*
 * Keeps one Typeface per asset path in a static map that all the Roboto text views share, so each
 * font file is read from assets at most once. Each view's constructor calls apply with its own
 * path.
 */
package com.cynovo.robotoTextViews;

import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each font asset once and sets it on the Roboto text views.
 */
class RobotoFonts {

    private static final Map<String, Typeface> loaded = new HashMap<>();

    static void apply(TextView view, String asset) {
        // In a layout editor preview the method returns before it touches assets, so the view
        // keeps its default typeface there.
        if (view.isInEditMode()) {
            return;
        }
        Typeface typeface;
        // The lookup and the insert are under one lock, so two views asking for the same new path
        // at the same moment create only one Typeface.
        synchronized (loaded) {
            typeface = loaded.get(asset);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(view.getContext().getAssets(), asset);
                loaded.put(asset, typeface);
            }
        }
        view.setTypeface(typeface);
    }
}
