/*
 * Wraps one album, track or video together with its trend. Each constructor sets only the matching
 * field and the kind code, leaving the other two null. Each getter switches on kind to read the
 * title, id, subtitle, explicit flag or voted state from that one object.
 */
package com.cynovo.mainPackage;

/*
 * It contains top item info: id, title, subtitle and trend
 */
public class TopItem {
	Album a;
	Track t;
	Video v;
	int trend;
	// A Vote kind
	int kind;

	/**
	 * Used only by getRated.
	 */
	Storage store = Storage.getInstance();

	public TopItem(Album a, int trend) {
		super();
		this.a = a;
		this.trend = trend;
		kind = Vote.ALBUM;
	}

	public TopItem(Track t, int trend) {
		super();
		this.t = t;
		this.trend = trend;
		kind = Vote.TRACK;
	}

	public TopItem(Video v, int trend) {
		super();
		this.v = v;
		this.trend = trend;
		kind = Vote.VIDEO;
	}

	public String getTitle() {
		String result;
		// Reads the wrapped object without a null check; any kind value outside the three gives
		// "".
		switch(kind) {
		case Vote.ALBUM:
			result = a.title;
			break;
		case Vote.TRACK:
			result = t.title;
			break;
		case Vote.VIDEO:
			result = v.title;
			break;
		default:
			result = "";
		}

		return result;
	}

	public int getID() {
		int result;
		switch(kind) {
		case Vote.ALBUM:
			result = a.album_id;
			break;
		case Vote.TRACK:
			result = t.track_id;
			break;
		case Vote.VIDEO:
			result = v.video_id;
			break;
		// Any other kind value gives 0.
		default:
			result = 0;
		}

		return result;
	}

	public String getSubTitle() {
		String result;
		switch(kind) {
		case Vote.ALBUM:
			result = a.artist;
			break;
		case Vote.TRACK:
			// Albums and videos give their artist, while tracks give their album name.
			result = t.albumName;
			break;
		case Vote.VIDEO:
			result = v.artist;
			break;
		default:
			result = "";
		}

		return result;		
	}

	public boolean getExplicit() {
		boolean result;
		result = false;

		// Albums always report false; the try blocks turn an exception, such as a null wrapped
		// object, into false.
		switch(kind) {
		case Vote.TRACK:
			try {
				result = t.explicit;
			}catch(Exception e) {

			}
			break;
		case Vote.VIDEO:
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
		case Vote.ALBUM:

			// A null wrapped object gives false here instead of an exception.
			if(a != null) {
				// The kind code is passed as the isVoted category, a Vote kind, as in
				// the Averages table.
				result = store.isVoted(kind, a.album_id);
			}

			break;
		case Vote.TRACK:

			if(t != null) {
				result = store.isVoted(kind, t.track_id);
			}

			break;
		case Vote.VIDEO:

			if(v != null) {
				result = store.isVoted(kind, v.video_id);
			}

			break;
		}

		return result;
	}
}
