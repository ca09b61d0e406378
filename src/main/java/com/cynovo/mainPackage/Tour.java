/*
 * Holds one tour date's display strings, links and calendar flag, and persists that flag to the
 * Tours table.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Tour {

	String whereA, whereB, symbolDate, infoTourPath, buyTicketPath, time, fullDate, shortDate;
    int tour_id;
	boolean added=false;

	public Tour(int tour_id, String whereA, String whereB, String fullDate, String shortDate, String symbolDate, String time, String buyTicketPath, String infoTourPath, boolean added) {
		this.tour_id=tour_id;
		this.whereA=whereA;
		this.whereB=whereB;
		this.time=time;
		this.fullDate=fullDate;
		this.shortDate=shortDate;
		this.symbolDate=symbolDate;
        this.buyTicketPath=buyTicketPath;
        this.infoTourPath=infoTourPath;
		this.added=added;
	}

	public long getEventMillis() {
		// Parses symbolDate as day-month-year after turning slashes into dashes, so "dd/MM/yyyy"
		// text parses as "dd-MM-yyyy". The result is midnight in the default time zone, or 0 when
		// parsing fails.
		long eventDateTime=0l;
		try {
			SimpleDateFormat ftBase = new SimpleDateFormat("dd-MM-yyyy");
			Date event = ftBase.parse(symbolDate.replaceAll("/","-"));
			eventDateTime=event.getTime();
		} catch (ParseException e) {}
		return eventDateTime;
	}

	public void setTourAddedToCalendar(Context ctx) {
		DBHelper databaseHelper = DBHelper.getInstance(ctx);
		SQLiteDatabase dbase = databaseHelper.getWritableDatabase();
		// Writes Added=1 to this tour's database row only; the in-memory added field keeps its old
		// value.
		dbase.execSQL("UPDATE Tours SET Added=1 WHERE Tour_ID="+tour_id);
		databaseHelper.close();
	}

	public void setTourRemovedFromCalendar(Context ctx) {
		DBHelper databaseHelper = DBHelper.getInstance(ctx);
		SQLiteDatabase dbase = databaseHelper.getWritableDatabase();
		dbase.execSQL("UPDATE Tours SET Added=0 WHERE Tour_ID="+tour_id);
		databaseHelper.close();
	}
	
}
