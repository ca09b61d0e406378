package com.cynovo.mainPackage;

/** This enum contains the list of items/types that is possible to share. */
enum SharableItem{
    /**
     * Each constant maps to a content name in Sharable.getKindString. A new constant falls to
     * "sharable" unless it gets a case there.
     */
    ALBUM, VIDEO, TRACK
}
