package com.cynovo.mainPackage;

/*
 * It contains top item info: id, title, subtitle and trend
 */
public class TopItem {
	/**
	 * Only the field matching kind is set; the other two stay null.
	 */
	Album a;
	Track t;
	Video v;
	int trend;
	// 1 -> Album, 2 -> Track, 3 -> Video
	int kind;

	Storage store = Storage.getInstance();

	public TopItem(Album a, int trend) {
		super();
		this.a = a;
		this.trend = trend;
		kind = 1;
	}

	public TopItem(Track t, int trend) {
		super();
		this.t = t;
		this.trend = trend;
		kind = 2;
	}

	public TopItem(Video v, int trend) {
		super();
		this.v = v;
		this.trend = trend;
		kind = 3;
	}

	public String getTitle() {
		String result;
		switch(kind) {
		case 1:
			result = a.title;
			break;
		case 2:
			result = t.title;
			break;
		case 3:
			result = v.title;
			break;
		// Unknown kinds return an empty string here, and 0 from getID.
		default:
			result = "";
		}

		return result;
	}

	public int getID() {
		int result;
		switch(kind) {
		case 1:
			result = a.album_id;
			break;
		case 2:
			result = t.track_id;
			break;
		case 3:
			result = v.video_id;
			break;
		default:
			result = 0;
		}

		return result;
	}

	public String getSubTitle() {
		String result;
		switch(kind) {
		case 1:
			result = a.artist;
			break;
		case 2:
			result = t.albumName;
			break;
		case 3:
			result = v.artist;
			break;
		default:
			result = "";
		}

		return result;		
	}

	/**
	 * Albums always count as not explicit. The try hides a missing Track or Video.
	 */
	public boolean getExplicit() {
		boolean result;
		result = false;

		switch(kind) {
		case 2:
			try {
				result = t.explicit;
			}catch(Exception e) {

			}
			break;
		case 3:
			try {
				result = v.explicit;
			}catch(Exception e) {

			}
			break;
		default:

		}

		return result;
	}

	public boolean getRated(){
		boolean result = false;
		switch(kind) {
		case 1:

			if(a != null) {
				// The kind code is passed as the isVoted category, using the same 1/2/3 scheme as
				// the Averages table.
				result = store.isVoted(kind, a.album_id);
			}

			break;
		case 2:

			if(t != null) {
				result = store.isVoted(kind, t.track_id);
			}

			break;
		case 3:

			if(v != null) {
				result = store.isVoted(kind, v.video_id);
			}

			break;
		}

		return result;
	}
}
