package com.cynovo.mainPackage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.Date;

/**
 * Lets the user pick a date and time for an alarm tied to one tour and hands the result to
 * ToursFragment. The values come from the spinners; the DatePicker only caps the date and is
 * logged.
 */
public class SetAlarmTourDialog {

    /* The dialog */
    Dialog dialog;

    /* Storaged Fields */
    Storage store = Storage.getInstance();

    /* True once the dialog has been shown */
    boolean isUp = false;
    /* Millis associated with the selected data as event */
    long millisEvent = 0;

    /* Tour fragment that creates the tour. This will expose a callback to him when the alarm is set */
    ToursFragment fragment;

    /* Event date related with the tour */
    Date eventDate;

    /* Date of the Tour, stored into the object */
    int day;
    int month;
    int year;
    /**
     * Set in loadSpinners. Year spinner position 0 is this year, so the chosen year is actualYear
     * plus the position.
     */
    int actualYear = 0;

    /* I'll store the tour on which the alarm is going to applied */
    Tour tour;

    /* Taking the date of the event */
    public SetAlarmTourDialog(Date eventDate,ToursFragment fragment,Tour tour){
        Calendar cal = Calendar.getInstance();
        /* Storing into data the months, years and day */
        cal.setTime(eventDate);
        Log.e("SETUP",eventDate.toString());
        /* Retrieving data and time */
        day = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 for January through 12 for December.
        month = cal.get(Calendar.MONTH)+1;
        year = cal.get(Calendar.YEAR);
        // The event instant, used as the DatePicker's latest selectable date.
        millisEvent = cal.getTimeInMillis();
        /* Fragment that calls this dialog */
        this.fragment = fragment;
        /* Putting the date to which the alarm is applied */
        this.eventDate = eventDate;
        /* Putting the tour on which the alarm is created */
        this.tour = tour;
    }


    /* The spinners related with the available days. To each month it is applied an adapter want */
    Spinner dayS;
    /**
     * One list per month length, filled with 1..n in loadSpinners and swapped into the day
     * spinner.
     */
    String[] days31 = new String[31];
    String[] days30 = new String[30];
    String[] days29 = new String[29];
    String[] days28 = new String[28];
    /* The spinners related with the hours */
    Spinner hourS;
    String[] hours = new String[24];
    /* The spinners related with the minutes */
    Spinner minuteS;
    String[] minutes = new String[60];
    /* Spinner related with the months */
    Spinner monthS;
    /* Spinner related with the years */
    Spinner yearS;
    /**
     * The current year and the next three.
     */
    String[] years = new String[4];

    /* This method creates the dialog */
    public void showDialog(final Context activity) {
        isUp = true;
        /* Creating of the dialog */
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        /* If the dialog is cancelled no alarm is set */
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel reports false with all values zero.
                dismissDialog(false, 0, 0, 0, 0, 0);
            }
        });
        /* Putting the layout in the dialog */
        dialog.setContentView(R.layout.set_tour_alarm_dialog);

        /* Retrieving the two general purpose buttons */
        RelativeLayout annulla = (RelativeLayout) dialog.findViewById(R.id.dummy_id_15);
        RelativeLayout conferma = (RelativeLayout) dialog.findViewById(R.id.dummy_id_16);

        /* Retrieving the DatePicker */
        final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);

        /* Retrieving the spinners */
        dayS = (Spinner) dialog.findViewById(R.id.day_spinner);
        monthS = (Spinner) dialog.findViewById(R.id.month_spinner);
        yearS = (Spinner) dialog.findViewById(R.id.year_spinner);
        hourS = (Spinner) dialog.findViewById(R.id.hour_spinner);
        minuteS = (Spinner) dialog.findViewById(R.id.minute_spinner);

        /* Attaching the listener to the buttons */
        annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog(false, 0, 0, 0, 0, 0);
            }

        });
        /* The alarm can't be set after the event */
        datePicker.setMaxDate(millisEvent);
        // Spinner positions count from 0. Day and month add 1, hour and minute equal their
        // position, and year is an offset. Positions 4, 11, 1, 9, 30 give day 5, December, next
        // year, 09:30.
        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 Log.e("TOUR",datePicker.getDayOfMonth()+"/"+(datePicker.getMonth()+1)+"/"+datePicker.getYear());
                    dismissDialog(true,dayS.getSelectedItemPosition()+1,monthS.getSelectedItemPosition()+1,
                    actualYear+yearS.getSelectedItemPosition(),hourS.getSelectedItemPosition(),
                    minuteS.getSelectedItemPosition());

            }

        });

        // Has to run after the findViewById calls above, because it sets adapters and listeners on
        // those spinners.
        loadSpinners();

        dialog.show();
    }

    /* This method create the spinners and it loads them */
    private void loadSpinners(){
        // Expects exactly 12 names in the resource, each non-empty. Each name is recased, so
        // "JUNE" becomes "June".
        String[] monthItem = new String[12];
        int i = 0;
        String[] tempMonth = fragment.activity.getResources().getStringArray(R.array.months);
        while (i<tempMonth.length){
            /* Creating the shape that can be put inside a spinner. The string's initials are CharUpperCase */
            monthItem[i] = Character.toUpperCase(tempMonth[i].charAt(0))+tempMonth[i].substring(1).toLowerCase();
            Log.e("YEAR",monthItem[i]);
            i++;
        }
        /* Retrieving the actual Year */
        actualYear = Calendar.getInstance().get(Calendar.YEAR);

        /* Filling the arrays of the spinners: each one is filled as far as its length allows,
         * writes past the end are ignored. The years are the actual year and the next 3 */
        for (i=1;i<65;i++){
            // Runs i from 1 to 64 so the largest list (60 minutes) is filled. Each write that runs
            // past its array is caught on its own. The years write comes last in each pass because
            // from i = 5 it fails, and the outer catch then skips only the rest of that pass.
            // Hours and minutes hold i-1, giving 0..23 and 0..59.
            try {
                try{
                    days28[i-1] = String.valueOf(i);
                }catch (Exception e){}
                try{
                    days29[i-1] = String.valueOf(i);
                }catch (Exception e){}
                try{
                    days30[i-1] = String.valueOf(i);
                }catch (Exception e){}
                try{
                    days31[i-1] = String.valueOf(i);
                }catch (Exception e){}
                try {
                    hours[i-1] = String.valueOf(i-1);
                }catch (Exception e){}
                try{
                  minutes[i-1] = String.valueOf(i-1);
                }catch (Exception e){}
                years[i-1] = String.valueOf(actualYear+i-1);
                Log.e("YEAR",years[i]);
            }catch (Exception e){}
        }
        Log.e("SETUP","month: "+month+" actualYear: "+actualYear);
        /* Putting the spinners the correct spinner's adapter */
        monthS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout,monthItem));
        yearS.setAdapter(new ArrayAdapter<String>(fragment.activity,R.layout.spinner_dates_layout,years));

        // Calendar.MONTH counts from 0, matching spinner positions, so this selects the current
        // month.
        monthS.setSelection(Calendar.getInstance().get(Calendar.MONTH));
        for (int k = 0;k < years.length;k++){
            if (years[k] != null){
                if (Integer.parseInt(years[k]) == year) {
                }
            }
        }
        // Starts on the current year.
        yearS.setSelection(0);
        month = monthS.getSelectedItemPosition() + 1;
        // April, June, September and November get 30 days. February gets 29 when the selected year
        // divides by 4, otherwise 28. Every other month gets 31.
        if (month == 4 || month == 11 || month == 6 || month == 9)
            dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days30));
        else if (month == 2) {
            if (Integer.parseInt(years[yearS.getSelectedItemPosition()]) % 4 == 0)
                dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days29));
            else
                dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days28));
        } else {
            dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days31));
        }

        minuteS.setAdapter(new ArrayAdapter<String>(fragment.activity,R.layout.spinner_dates_layout,minutes));
        hourS.setAdapter(new ArrayAdapter<String>(fragment.activity,R.layout.spinner_dates_layout,hours));
        Log.e("DAY","Day: "+day);

        // Replacing an adapter resets the selection, so today's day is selected only after the day
        // adapter is set.
        dayS.setSelection(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)-1);
        // Because the positions equal the values, the default time is 09:30.
        hourS.setSelection(9);
        minuteS.setSelection(30);

        // Changing the month swaps the day list to that month's length and reselects today's day
        // when the list has it; otherwise the list starts at its first day.
        monthS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int month = 0;
                /* It is the case a new month is selected. It is applied the right adapter in order for
                the spinner to bring the right number of days */
                month = position+1;
                if (month == 4 || month == 11 || month == 6 || month == 9)
                    dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days30));
                else if (month == 2) {
                    if (Integer.parseInt(years[yearS.getSelectedItemPosition()]) % 4 == 0)
                        dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days29));
                    else
                        dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days28));
                } else {
                    dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days31));
                }

                /* Selecting today's day, if the month has it */
                try {
                    if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) <= dayS.getAdapter().getCount())
                        dayS.setSelection(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
                } catch (Exception e){}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Only February actually changes with the year, but the adapter is replaced for every
        // month, which also resets the day selection.
        yearS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int month = monthS.getSelectedItemPosition()+1;
                /* You need to change the adapter even if you change the year in order to modify
                * the number of days in February */
                if (month == 4 || month == 11 || month == 6 || month == 9)
                    dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days30));
                else if (month == 2) {
                    // Uses the newly chosen position rather than reading the spinner again.
                    if (Integer.parseInt(years[position]) % 4 == 0)
                        dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days29));
                    else
                        dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days28));
                } else {
                    dayS.setAdapter(new ArrayAdapter<String>(fragment.activity, R.layout.spinner_dates_layout, days31));
                }

                try {
                    if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) <= dayS.getAdapter().getCount())
                        dayS.setSelection(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
                }catch (Exception e){}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * When set is false, the passed values are replaced by zeros. The fragment is called back
     * before the dialog closes, and tour is passed in both cases.
     */
    private void dismissDialog(boolean set,int day,int month,int year,int hour,int minutes){
        if (set){
            fragment.dismissedImpostaAlarmDialog(set,day,month,year,hour,minutes,tour);
            dialog.dismiss();
        }else {
            fragment.dismissedImpostaAlarmDialog(set,0,0,0,0,0,tour);
            dialog.dismiss();
        }
    }

}
