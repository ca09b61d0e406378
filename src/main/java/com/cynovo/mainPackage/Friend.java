/*
 * Holds the data for one friend row, filled by its constructor; FriendAdapter reads status 0 as
 * offline and any other value as online.
 */
package com.cynovo.mainPackage;

public class Friend {
    int userID;
    String name;
    String profilePic;
    String town;
    int status;

    public Friend(int userID, String name, String town, String profilePic, int status) {
        this.name = name;
        this.town = town;
        this.profilePic = profilePic;
        this.status = status;
        this.userID = userID;
    }
}
