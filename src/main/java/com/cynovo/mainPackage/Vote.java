/*
 * Plain value object for one vote: its value, the kind of item (album, track or video constant)
 * and that item's ID.
 */
package com.cynovo.mainPackage;

public class Vote {
	public static final int ALBUM = 1;
	public static final int TRACK = 2;
	public static final int VIDEO = 3;
	int vote;
	int kind;
	int votedID;
	
	public Vote(int vote, int kind, int votedID){
		this.kind=kind;
		this.vote = vote;
		this.votedID=votedID;
	}
}
