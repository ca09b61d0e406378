/*
 * Data for one private conversation row: the friend, a pending count that the list shows as a
 * badge when above zero, and the last message text and media URL.
 */
package com.cynovo.mainPackage;

public class PrivateChat {
    int pending;
    String lastText;
    String lastUrl;
    Friend friend;

    public PrivateChat(Friend f, int pending,String lastText,String lastUrl)
    {
        this.friend = f;
        this.pending = pending;
        this.lastText = lastText;
        this.lastUrl = lastUrl;
    }

    /**
     * Sets lastUrl to an empty string rather than null, so the adapter's contains check on it
     * still runs.
     */
    public PrivateChat(Friend f, int pending,String lastText)
    {
        this.friend = f;
        this.pending = pending;
        this.lastText = lastText;
        this.lastUrl = "";
    }
}
