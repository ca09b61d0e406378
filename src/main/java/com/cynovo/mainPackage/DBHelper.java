/*
 * Defines and maintains the app's local SQLite schema through Android's SQLiteOpenHelper.
 * getInstance hands out one shared helper, and the table definitions are kept as SQL strings.
 * onCreate runs all of them for a new database, and onUpgrade adds what older databases lack to
 * reach version 4. The framework compares the stored version with DATABASE_VERSION when the
 * database is opened and calls one of the two methods. Both paths must therefore end with the same
 * tables and columns.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	 private static String DATABASE_NAME = "Sonarmusic_Database";
	 /**
	  * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored number the next
	  * time an existing database is opened. At 4, onUpgrade has to handle stored versions 1 to 3.
	  */
	 private static int DATABASE_VERSION = 4;
	 Context ctx;
	 public static DBHelper instance;
	 
	 /**
	  * The first call creates the helper with that call's context. Later calls return the same
	  * object and ignore their argument. synchronized stops two threads from both seeing null and
	  * building two helpers.
	  */
	 public static synchronized DBHelper getInstance(Context ctx) {
		if(instance==null)
		{
			instance = new DBHelper(ctx);
		}
	    return instance;
	 }
	 
	 public DBHelper(Context ctx) {
	  super(ctx,DATABASE_NAME,null,DATABASE_VERSION);
	 }

	 	
	 // The shared helper keeps its database open
	 @Override
	 public void close () {
	 }
	 
	 /**
	  * Tracks has one row per song keyed by Track_ID. Album_ID points at Albums.Album_ID only by
	  * value, because no foreign key is declared.
	  */
	 String QUERY_CREATE_TRACKS_TABLE  = "CREATE TABLE Tracks(Track_ID INTEGER PRIMARY KEY ," +
			 "Title TEXT, Album_ID INTEGER,Rated INT,Explicit INTEGER ,Path_Audio TEXT," +
			 "Ascolti INTEGER,Secs INTEGER,Track_Number INTEGER,Artist TEXT)";
	 
	 
	 String QUERY_CREATE_ALBUM_TABLE = "CREATE TABLE Albums(Album_ID INTEGER  PRIMARY KEY ,Album TEXT," +
	 		"Path_Cover TEXT,Artist TEXT,BuyPath TEXT,ProdYear INTEGER)";
	 
	 /**
	  * Track_ID is the primary key, so a track can be in MyTracks at most once. A second plain
	  * insert of the same id fails with a constraint error.
	  */
	 String QUERY_CREATE_MY_PLAYLIST  = "CREATE TABLE MyTracks(Track_ID INTEGER  PRIMARY KEY ," +
			 "TimeStamp INTEGER)";
	 
	 /**
	  * Sort is in this create statement, and the upgrade from version 1 adds it with ALTER TABLE,
	  * so new and upgraded databases have the same Videos columns.
	  */
	 String QUERY_CREATE_VIDEO_TABLE = "CREATE TABLE Videos(Video_ID INTEGER  PRIMARY KEY ,Title TEXT," +
	 		"Artist TEXT,Secs INTEGER,Explicit INTEGER,Rated INTEGER,Cover_Path TEXT,Video_Path TEXT," +
	 		"isOfficial INTEGER,Width INTEGER,Height INTEGER,Sort INTEGER)";
	 
	 /**
	  * TimeStamp is here for new databases and is added by ALTER TABLE for databases at version 1.
	  */
	 String QUERY_CREATE_NEWS_TABLE = "CREATE TABLE News(News_ID INTEGER  PRIMARY KEY ," +
	 		" Title TEXT, Subtitle TEXT,Cover_Path TEXT, Full_Text_Path TEXT,TimeStamp INTEGER)";
	 
	 /**
	  * Votes and Averages declare no key, so several rows with the same Release_ID and Kind can
	  * exist side by side.
	  */
	 String QUERY_CREATE_VOTES_TABLE = "CREATE TABLE Votes(Vote INTEGER,Kind INTEGER,Release_ID INTEGER)";
	 
	 String QUERY_CREATE_TOURS_TABLE = "CREATE TABLE Tours(Tour_ID INTEGER  PRIMARY KEY ,"+
			 "WhereA TEXT,WhereB TEXT,FullDate TEXT,ShortDate TEXT," +
	 		"SymbolDate TEXT,Time TEXT,Info_Path TEXT,Buy_Ticket TEXT,Added INTEGER)";
	 
	 String QUERY_CREATE_WALLPAPERS_TABLE = "CREATE TABLE Wallpapers(Wall_ID INTEGER  PRIMARY KEY ,Path TETX)";
	 
	 String QUERY_CREATE_ECARD_TABLE = "CREATE TABLE eCards(Card_ID  PRIMARY KEY ,Path TEXT)";
	 
	 String QUERY_CREATE_AVERAGES_TABLE = "CREATE TABLE Averages(Release_ID INTEGER,Kind INTEGER,Average REAL)";
	 
	 /**
	  * The six Voted, Listened and Watched tables share the layout id, Trend, Spot and have no
	  * key, so repeated inserts leave duplicate rows.
	  */
	 String QUERY_CREATE_VOTED_ALBUMS_TABLE = "CREATE TABLE Voted_Albums(Album_ID INTEGER,Trend INTEGER,Spot INTEGER)";
	
	 String QUERY_CREATE_VOTED_VIDEOS_TABLE = "CREATE TABLE Voted_Videos(Video_ID INTEGER,Trend INTEGER,Spot INTEGER)";
	 
	 String QUERY_CREATE_VOTED_TRACKS_TABLE = "CREATE TABLE Voted_Tracks(Track_ID INTEGER,Trend INTEGER,Spot INTEGER)";
	 
	 String QUERY_CREATE_LISTENED_TRACKS_TABLE = "CREATE TABLE Listened_Tracks(Track_ID INTEGER,Trend INTEGER,Spot INTEGER)";
	 
	 String QUERY_CREATE_LISTENED_ALBUMS_TABLE = "CREATE TABLE Listened_Albums(Album_ID INTEGER,Trend INTEGER,Spot INTEGER)";
	 
	 String QUERY_CREATE_WATCHED_VIDEOS_TABLE = "CREATE TABLE Watched_Videos(Video_ID INTEGER,Trend INTEGER,Spot INTEGER)";
	 
	////ASSOCIA
	 String QUERY_CREATE_VIDEOS_TRACKS_ASSOCIATE_TABLE = "CREATE TABLE VideosToTracks(Video_ID INTEGER  PRIMARY KEY ," +
			 " Track_ID INTEGER)";
	 //MERCH
	 String QUERY_CREATE_MERCH_TABLE = "CREATE TABLE Merch" +
	 		"(MerchAd_ID INTEGER  PRIMARY KEY,Album_ID INTEGER,ClickUrl TEXT, ImageUrl TEXT)";
	 
	 /**
	  * The four search-history tables each store a text Res with a WhenTime number. ChatSearches
	  * is the one created by every upgrade branch.
	  */
	 String QUERY_CREATE_DISCO_SEARCHES_TABLE = "CREATE TABLE DiscoSearches(Res TEXT,WhenTime INTEGER)";
	 
	 String QUERY_CREATE_VIDEO_SEARCHES_TABLE = "CREATE TABLE VideoSearches(Res TEXT,WhenTime INTEGER)";
	 
	 String QUERY_CREATE_CHAT_SEARCHES_TABLE = "CREATE TABLE ChatSearches(Res TEXT,WhenTime INTEGER)";
	 
	 String QUERY_CREATE_MYMUSIC_SEARCHES_TABLE = "CREATE TABLE MyMusicSearches(Res TEXT,WhenTime INTEGER)";
	 
	 String QUERY_CREATE_FULL_CHAT_TABLE = "CREATE TABLE FullChat (Msg_ID INTEGER PRIMARY KEY,Testo TEXT,ContentUrl TEXT,TimeStamp TEXT," +
	 "Sender INTEGER,SenderName TEXT,ProfilePic TEXT,FromArtist INTEGER,isAd INTEGER,PicWidth INTEGER,PicHeight INTEGER)";
	 
	 String QUERY_CREATE_FRIENDS_TABLE = "CREATE TABLE Friends (User_ID INTEGER PRIMARY KEY,FullName TEXT,Town TEXT,PicPath TEXT,Status INTEGER,Since TEXT)";

	 String QUERY_CREATE_PRIVATE_CHAT_TABLE = "CREATE TABLE PrivateChat (Msg_ID INTEGER PRIMARY KEY,Testo TEXT," +
	 		"ContentUrl TEXT,TimeStamp TEXT,Sender INTEGER,Receiver INTEGER,FromArtist INTEGER," +
	 		"ProfilePic TEXT,Thread INTEGER,PicWidth INTEGER,PicHeight INTEGER)";
	 
	 String QUERY_CREATE_PRIVATE_CHAT_PENDINGS = "CREATE TABLE PrivatePending (Sender INTEGER)";
	 
	 String QUERY_CREATE_SIGNALED_SPAM_TABLE = "CREATE TABLE SignalSpam(Msg_ID INTEGER)";
	 
	 /**
	  * HiddenChat already exists at version 3, which is why only the upgrades from versions 1 and
	  * 2 create it.
	  */
	 String QUERY_CREATE_HIDDEN_CHAT_TABLE = "CREATE TABLE HiddenChat(Msg_ID INTEGER,Class INTEGER)";
	 
	 @Override
	 public void onCreate(SQLiteDatabase db) {
	  
	  // Runs only when no database file exists yet. Each statement is a plain CREATE TABLE without
	  // IF NOT EXISTS, so every table must still be absent at this point.
	  db.execSQL(QUERY_CREATE_TRACKS_TABLE);
	  db.execSQL(QUERY_CREATE_ALBUM_TABLE);
	  db.execSQL(QUERY_CREATE_MY_PLAYLIST);
	  db.execSQL(QUERY_CREATE_VIDEO_TABLE);
	  db.execSQL(QUERY_CREATE_TOURS_TABLE);
	  db.execSQL(this.QUERY_CREATE_NEWS_TABLE);
	  db.execSQL(QUERY_CREATE_VOTES_TABLE);
	  db.execSQL(QUERY_CREATE_AVERAGES_TABLE);
	  db.execSQL(QUERY_CREATE_VOTED_ALBUMS_TABLE);
	  db.execSQL(QUERY_CREATE_VOTED_TRACKS_TABLE);
	  db.execSQL(QUERY_CREATE_VOTED_VIDEOS_TABLE);
	  db.execSQL(QUERY_CREATE_LISTENED_ALBUMS_TABLE);
	  db.execSQL(QUERY_CREATE_LISTENED_TRACKS_TABLE);
	  db.execSQL(QUERY_CREATE_WATCHED_VIDEOS_TABLE);
	  db.execSQL(QUERY_CREATE_VIDEOS_TRACKS_ASSOCIATE_TABLE);
	  db.execSQL(QUERY_CREATE_WALLPAPERS_TABLE);
	  db.execSQL(QUERY_CREATE_ECARD_TABLE);
	  db.execSQL(QUERY_CREATE_MERCH_TABLE);
	  db.execSQL(QUERY_CREATE_DISCO_SEARCHES_TABLE);
	  db.execSQL(QUERY_CREATE_VIDEO_SEARCHES_TABLE);
	  db.execSQL(QUERY_CREATE_MYMUSIC_SEARCHES_TABLE);
	  db.execSQL(QUERY_CREATE_FULL_CHAT_TABLE);
	  db.execSQL(QUERY_CREATE_PRIVATE_CHAT_TABLE);
	  db.execSQL(QUERY_CREATE_FRIENDS_TABLE);
	  db.execSQL(QUERY_CREATE_PRIVATE_CHAT_PENDINGS);
	  db.execSQL(QUERY_CREATE_SIGNALED_SPAM_TABLE);
	  db.execSQL(QUERY_CREATE_HIDDEN_CHAT_TABLE);
	  db.execSQL(QUERY_CREATE_CHAT_SEARCHES_TABLE);
	 }

	 
	 @Override
	 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		 // Each branch brings the given old version straight up to the current schema
		 if (oldVersion == 1) {
			 // A version 1 database lacks both columns. ALTER TABLE appends them, and existing
			 // rows get NULL in them.
			 db.execSQL("ALTER TABLE Videos ADD COLUMN Sort INTEGER");
			 db.execSQL("ALTER TABLE News ADD COLUMN TimeStamp INTEGER");
			 db.execSQL(this.QUERY_CREATE_HIDDEN_CHAT_TABLE);
			 db.execSQL(QUERY_CREATE_CHAT_SEARCHES_TABLE);
		 }
		 // A version 2 database already has Sort and TimeStamp but lacks HiddenChat and
		 // ChatSearches.
		 if (oldVersion == 2) {
			 db.execSQL(this.QUERY_CREATE_HIDDEN_CHAT_TABLE);
			 db.execSQL(QUERY_CREATE_CHAT_SEARCHES_TABLE);
		 }
		 // From version 3 only ChatSearches is missing: such a database runs just this statement
		 // and then opens at version 4.
		 if (oldVersion == 3) {
			 db.execSQL(QUERY_CREATE_CHAT_SEARCHES_TABLE);		
		 }

	 }
}
