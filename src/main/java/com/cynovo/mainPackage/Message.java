/*
 * Holds one chat message: ids, text, a media reference, sender picture, time stamp and picture
 * size, plus flags worked out at construction. Each constructor compares the sender with Storage's
 * user id for ctx to set mine, and sets fromArtist only when artistic equals 1. The two Uri
 * constructors fill urlUri, leave url null and senderName empty, and never mark an ad; the second
 * one also keeps a temporary video path. The String constructor fills url and senderName, leaves
 * urlUri null, and sets isAd only when its isAd argument equals 1.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.net.Uri;

public class Message{
	int message_id;
	int sender;
	int picWidth;
	int picHeight;
	String text;
	String timeStamp;
	String profilePicUrl;	
	boolean mine;
	boolean fromArtist;
	String tempVideoPath;
	String url;
	Uri urlUri;
	String senderName;
	boolean isAd;
	/**
	 * Taken at construction for each message; the constructors use it only to look up the user id.
	 */
	Storage store = Storage.getInstance();

	public Message(int message_id, int sender, String text, Uri url, String profilePicUrl, String timeStamp, int artistic, int picWidth, int picHeight, Context ctx){		
		this.message_id = message_id;
		this.sender = sender;
		this.text = text;
		this.urlUri = url;
		this.profilePicUrl = profilePicUrl;
		this.timeStamp = timeStamp;
		tempVideoPath = null;
		mine = false;
		if(sender == store.getUserID(ctx)) mine = true;
		fromArtist = false;
		if(artistic == 1) fromArtist = true;
		isAd = false;
		this.senderName = "";
		this.picWidth = picWidth;
		this.picHeight = picHeight;
	}

	public Message(int message_id, int sender, String text, Uri url, String profilePicUrl, String timeStamp, int artistic, int picWidth, int picHeight, String tempVideo, Context ctx){		
		this.message_id = message_id;
		this.sender = sender;
		this.text = text;
		this.urlUri = url;
		this.profilePicUrl = profilePicUrl;
		this.timeStamp = timeStamp;
		tempVideoPath = tempVideo;
		mine = false;
		if(sender == store.getUserID(ctx)) mine = true;
		fromArtist = false;
		if(artistic == 1) fromArtist = true;
		isAd = false;
		this.senderName = "";
		this.picWidth = picWidth;
		this.picHeight = picHeight;
	}

	
	public Message(int message_id, int sender, String text, String url, String profilePicUrl, String timeStamp, int artistic, int isAd, String senderName, int picWidth, int picHeight, Context ctx){		
		this.message_id = message_id;
		this.sender = sender;
		this.text = text;
		this.url = url;
		tempVideoPath = null;
		this.profilePicUrl = profilePicUrl;
		this.timeStamp = timeStamp;
		mine = false;
		if(sender == store.getUserID(ctx)) mine = true;
		fromArtist = false;
		if(artistic == 1) fromArtist = true;
		this.urlUri = null;
		this.senderName = senderName;	
		this.isAd = false;
		if(isAd == 1) this.isAd = true;
		this.picWidth = picWidth;
		this.picHeight = picHeight;
	}
	
	public boolean isMine(){
		return mine;
	}
	public boolean isAd(){
		return isAd;
	}
}
