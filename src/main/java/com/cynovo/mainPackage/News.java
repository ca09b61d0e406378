/*
 * Data record for one news item: an id, an HTML title and subtitle, a path to the full text and a
 * cover image path.
 */
package com.cynovo.mainPackage;

public class News {
    int newsID;
    String title;
    String subtitle;
    String full_text_path;
    String cover_path;

    public News(int newsID, String title,String subtitle, String text_path,String cover_path) {
        this.newsID = newsID;
        this.title = title;
        this.subtitle = subtitle;
        this.full_text_path = text_path;
        this.cover_path = cover_path;
    }
}
