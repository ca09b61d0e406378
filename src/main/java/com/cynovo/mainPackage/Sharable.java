package com.cynovo.mainPackage;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ShareEvent;

/** This object manages the sharing functionalities by encapsulating the answers class.
 * */
public class Sharable{
    /* Id of the object which we are going to share */
    int resID;
    /* The type of object we can share */
    SharableItem kind;

    /** The only constructor of the sharable class */
    public Sharable(int shareID,SharableItem kind){
        // Sent later as the event's content id, converted to a string.
        this.resID = shareID;
        this.kind = kind;
    }

    /** This method is called when an item should be shared */
    public void share(){
        // Only records a share event with Answers; it does not share anything itself. Method "any"
        // and type "link" are the same for every kind, so only the name and the id vary.
        Answers.getInstance().logShare(new ShareEvent()
                .putMethod("any")
                .putContentName(getKindString())
                .putContentId(String.valueOf(resID))
                .putContentType("link"));
    }

    /** This method choices the type of string related with the type of item which is going to be
     * shared */
    public String getKindString(){
        String kindName;
        // A null kind throws NullPointerException here. Each current constant has its own case, so
        // "sharable" only comes from a constant added later without a case.
        switch (kind){
            case ALBUM:
                kindName = "album";
                break;
            case TRACK:
                kindName = "track";
                break;
            case VIDEO:
                kindName = "video";
                break;
            default:
                kindName = "sharable";
                break;
        }
        return kindName;
    }
}
