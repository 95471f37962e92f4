/*
 * Lets the user change display and event settings, then saves them and restarts the app. onCreate
 * binds the widgets, fills the weekend spinner from a day-name array and restores each control
 * from one of two stores. The units and future-events flags come from CSVhandler's settings file,
 * and the expired-events flag and weekend start day come from default SharedPreferences. Reset
 * deletes all stored files and relaunches. Update weather refetches unless the last stored update
 * is under three hours old. Confirm writes each control back to the store it was read from, then
 * restarts the task.
 */
package com.sky.personalweatherman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ActivitySettings extends AppCompatActivity implements Serializable {

    ToggleButton toggleTempUnits;
    Spinner spinnerWeekend;
    CheckBox checkExpiredEvents;
    CheckBox checkFututeEvents;
    Button btnConfirm;
    Button btnUpdateWeather;
    Button btnReset;

    /**
     * Holds the "Units" setting as read in onCreate, and confirm sets it to "C" or "F".
     */
    String units;

    /**
     * Created in onCreate and shared by all three button handlers for reading and writing
     * settings.
     */
    CSVhandler csvHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toggleTempUnits = findViewById(R.id.toggleTempUnits);
        spinnerWeekend = findViewById(R.id.spinner_weekend);
        checkFututeEvents = findViewById(R.id.checkFutureEvents);
        checkExpiredEvents = findViewById(R.id.checkKeepExpiredEvents);
        btnConfirm = findViewById(R.id.btnConfirm);
        btnUpdateWeather = findViewById(R.id.btnUpdateWeather);
        btnReset = findViewById(R.id.btnReset);

        // The spinner entries come from the day-name resource array, so a stored weekend day must
        // equal one of these strings exactly for getSpinnerId to find it.
        ArrayAdapter<CharSequence> spAdapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.array_daysOfWeek, R.layout.spinner_notification);
        spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWeekend.setAdapter(spAdapter);

        try{

            csvHandler = new CSVhandler(getApplicationContext());
            units = csvHandler.readSettingsFile("Units");
            String showFutureEvents = csvHandler.readSettingsFile("ShowFutureDayEvents");
            // The flag is kept as the string "1" or "0" rather than a boolean, and a missing key
            // reads as "0".
            String bKeepTodaysEvents = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("SkyExpiredEvents", "0");
            String whichDayIsWeekend = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(MainActivity.WEEKEND_START_DAY, "Saturday");

            // Any text other than "C" turns the toggle on, so checked means Fahrenheit, matching
            // what confirm writes. A null units value makes equals throw, and the catch then skips
            // every remaining restore step.
            if(units.equals("C"))
                toggleTempUnits.setChecked(false);
            else
                toggleTempUnits.setChecked(true);

            spinnerWeekend.setSelection(getSpinnerId(spinnerWeekend, whichDayIsWeekend));

            if(bKeepTodaysEvents.equals("1"))
                checkExpiredEvents.setChecked(true);
            else
                checkExpiredEvents.setChecked(false);

            // An absent or empty value is written back as "true" so later reads find it. Otherwise
            // Boolean.parseBoolean gives false for any text but "true", ignoring case.
            if(showFutureEvents == null || showFutureEvents.equals("")) {
                csvHandler.writeSettingsFile("ShowFutureDayEvents", "true");
                checkFututeEvents.setChecked(true);
            }
            else {
                boolean bshowFutureEvents = Boolean.parseBoolean(showFutureEvents);
                checkFututeEvents.setChecked(bshowFutureEvents);
            }

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so back cannot dismiss it and the user must choose
                // Yes or No.
                new AlertDialog.Builder(ActivitySettings.this)
                        .setTitle("Delete Sky events")
                        .setMessage("Do you really want to delete all Sky events?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try{
                                    // After every file is deleted, the launcher activity starts
                                    // with the clear-top and clear-task flags so the app begins
                                    // again from its first screen with no stored events.
                                    csvHandler.deleteAllFiles();
                                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mStartActivity);
                                }
                                catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });

        btnUpdateWeather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value must follow the "EEE dd/MM/yyyy HH" pattern used below, or
                // LocalDateTime.parse throws.
                String lastUpdate = csvHandler.readSettingsFile("LastWeatherUpdate");
                if(!lastUpdate.equals("")){

                    // The current time is formatted and reparsed with the same pattern, so both
                    // values hold whole hours and minutes are dropped.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE dd/MM/yyyy HH", Locale.ENGLISH);
                    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH", Locale.ENGLISH);

                    LocalDateTime oldDate = LocalDateTime.parse(lastUpdate, dtf);
                    LocalDateTime todaysDate = LocalDateTime.parse(sdf.format(Calendar.getInstance().getTime()), dtf).truncatedTo(ChronoUnit.HOURS);

                    // hours runs from the stored time to now, and days runs from now back to it.
                    // Example: stored hour 10 and now 12 on the same day give 2 and 0, so the
                    // refresh is refused. A stored time 30 hours ahead of now gives -30 and 1, so
                    // the refresh goes ahead.
                    long hours = ChronoUnit.HOURS.between(oldDate, todaysDate);
                    long days = ChronoUnit.DAYS.between(todaysDate, oldDate);

                    // The refresh is refused within 3 hours of the last update. An empty stored
                    // value skips this check.
                    if(hours < 3 && days == 0){
                        Toast.makeText(getApplicationContext(), "You can manually refresh the weather every 3 hours.", Toast.LENGTH_LONG).show();
                        return;
                    }

                }

                Toast.makeText(getApplicationContext(), "Busy updating the weather.", Toast.LENGTH_LONG).show();

                weatherUpdate wUpdate = new weatherUpdate(getApplicationContext());
                // On false only the "busy" toast has shown and the screen stays open. On true the
                // app relaunches as after a reset.
                boolean bUpdated = wUpdate.processWeather();
                if(bUpdated){
                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mStartActivity);
                }

            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Units and future events go to the CSV settings file, and the weekend day and
                // expired events go to SharedPreferences, each matching where onCreate reads them.
                if(toggleTempUnits.isChecked()){
                    units = "F";
                    csvHandler.writeSettingsFile("Units", "F");
                }
                else{
                    units = "C";
                    csvHandler.writeSettingsFile("Units", "C");
                }

                // The spinner's visible text is stored as is, and getSpinnerId matches that text
                // on the next visit.
                PreferenceManager.getDefaultSharedPreferences(ActivitySettings.this.getApplicationContext()).edit().
                        putString(MainActivity.WEEKEND_START_DAY, spinnerWeekend.getSelectedItem().toString()).apply();

                if(checkExpiredEvents.isChecked())
                    PreferenceManager.getDefaultSharedPreferences(ActivitySettings.this.getApplicationContext()).edit().
                            putString("SkyExpiredEvents", "1").apply();
                else
                    PreferenceManager.getDefaultSharedPreferences(ActivitySettings.this.getApplicationContext()).edit().
                            putString("SkyExpiredEvents", "0").apply();

                if(checkFututeEvents.isChecked())
                    csvHandler.writeSettingsFile("ShowFutureDayEvents", "true");
                else
                    csvHandler.writeSettingsFile("ShowFutureDayEvents", "false");


                //Restart the app task and exit the current process so the new settings are applied.
                Intent mStartActivity = Intent.makeRestartActivityTask(getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()).getComponent());
                getApplicationContext().startActivity(mStartActivity);
                Runtime.getRuntime().exit(0);
            }

        });
    }

    /**
     * Scans the adapter and compares each entry's text to item with exact, case-sensitive
     * equality. It returns 0 when nothing matches, so an unknown stored day selects the first
     * entry.
     */
    public int getSpinnerId(Spinner sp, String item){
        SpinnerAdapter sAdap = sp.getAdapter();
        for(int i = 0; i < sAdap.getCount(); i++){
            String content = sAdap.getItem(i).toString();
            if(content.equals(item))
                return i;
        }

        return 0;
    }
}
