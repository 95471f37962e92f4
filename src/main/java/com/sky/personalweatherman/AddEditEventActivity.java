/*
 * Screen for adding a weather-tracked event or editing an existing one, with fields for name,
 * location, date range, hour-based times, a notification time, and repeat and recreate intervals.
 * onCreate looks up the views and adds the listeners, then fills the form in one of two ways: from
 * an "imw.eventweather" extra when editing, or from the current date, the current hour and
 * currentLocation.address when adding. The location field starts LocationActivity with request
 * code 200, and onActivityResult copies the chosen address back into the field. The save button
 * checks the form and gets coordinates and a time zone, either from the CSV location file or from
 * an async weatherHandler lookup that runs the save again. It then writes or edits rows through
 * CSVhandler, splitting a new multi-day event into one row per day in writeEventsFile, and
 * finishes with RESULT_OK.
 */
package com.sky.personalweatherman;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

public class AddEditEventActivity extends AppCompatActivity {
    private TextInputEditText txtEventName;
    private TextInputEditText txtLocation;
    private TextInputEditText txtNotificationPeriod;
    /**
     * The date fields hold display text in the "EEE dd MMM yyyy" form and the time fields hold
     * "HH:mm". Saving parses this text back, so anything that writes to these fields must keep
     * those forms.
     */
    private TextInputEditText txtStartDate, txtEndDate, txtStartTime, txtEndTime;
    private Switch switch_allday;
    private ImageView btnCancelNotification;
    private RadioGroup radioGroup_Recreate;
    private RadioGroup notification_group;
    private RadioButton radioRecreate_none, radioRecreate_day, radioRecreate_week, radioRecreate_month, radioRecreate_year;
    private LinearLayout layout_AllDay;
    private LinearLayout layout_Event_Times;
    TextInputLayout layoutStartTime, layoutEndTime;
    private TextInputLayout layoutNotificationTime;
    private Spinner spinner_repeat_interval;
    /**
     * address, lat, lng, timeZone and country_code are filled during a save, from the location
     * file or from the lookup answer. start_time and end_time hold the times that are finally
     * written.
     */
    String address, timeZone, start_time, end_time,lat,lng,id,country_code;
    /**
     * Stored recreate code: "-1" for none, or "day", "week", "month" or "year". It starts as "-1"
     * and is overwritten from the recreate spinner on every save.
     */
    private String recreate;
    /**
     * True when an event arrived in the intent. It makes the start date picker copy its date into
     * the disabled end date field, and it sends the save to the edit calls instead of the write
     * calls.
     */
    private boolean bEditing;
    /**
     * Set when the loaded event's "Type" is "special". Such events have their name, date and time
     * fields disabled, and they are saved through the special-event file calls.
     */
    private boolean isSpecialEvent;
    FirebaseAnalytics mFirebaseAnalytics;

    DateTimeFormatter date_formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", java.util.Locale.ENGLISH);
    DateTimeFormatter compareFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", java.util.Locale.ENGLISH);
    DateTimeFormatter time_formatter = DateTimeFormatter.ofPattern("HH:mm", java.util.Locale.ENGLISH);
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm",java.util.Locale.ENGLISH);
    /**
     * Same pattern as date_formatter. This is the dd/MM/yyyy form used for dates passed to
     * CSVhandler.
     */
    DateTimeFormatter simpleDateFormat= DateTimeFormatter.ofPattern("dd/MM/yyyy", java.util.Locale.ENGLISH);
    /**
     * Matches the display text in the date fields. Parsing needs Locale.ENGLISH day and month
     * names, for example "Mon" and "Jan".
     */
    DateTimeFormatter extendedFormat = DateTimeFormatter.ofPattern("EEE dd MMM yyyy", java.util.Locale.ENGLISH);
    private ArrayList<LinkedHashMap<String, String>> locationList;
    /**
     * Created in onCreate. writeEventsFile uses this field, while the save handler writes through
     * its own local instance.
     */
    CSVhandler csvHandler;

    private boolean notificationCancelled;
    private eventHandler event;
    private Place place;
    private String[] location_details;
    /**
     * Set only when an event is loaded: true when its stored times are exactly 00:00 and 23:00.
     * Toggling the switch later does not change it, yet the save still uses it to skip the
     * time-order check.
     */
    private boolean is_AllDayEvent;
    /**
     * Tag of the loaded event. editEventFile receives it so the row can be found even if the name
     * field was changed.
     */
    private String original_tag;
    private Spinner spinner_recreate_interval;
    private String raw_weather;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // uses it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_event);






        // Changes the process-wide default locale. The SimpleDateFormat calls below that pass no
        // locale, such as the "HH:00" ones, format with it.
        Locale.setDefault(new Locale("en", "US"));

        Intent intent = getIntent();

        txtEventName = (TextInputEditText) findViewById(R.id.txtEventName);
        txtLocation = (TextInputEditText) findViewById(R.id.txtLocationEvent);

        txtStartDate = (TextInputEditText) findViewById(R.id.txtStartDate);
        txtEndDate = (TextInputEditText) findViewById(R.id.txtEndDate);
        txtStartTime = (TextInputEditText) findViewById(R.id.txtStartTime);
        txtEndTime = (TextInputEditText) findViewById(R.id.txtEndTime);
        switch_allday = (Switch)findViewById(R.id.switch_allDay);

        Button btnAddEvent = (Button) findViewById(R.id.btnAddEvent);
        txtNotificationPeriod = (TextInputEditText) findViewById(R.id.notification_period);

        layout_Event_Times = (LinearLayout) findViewById(R.id.layout_eventtimes);

        layoutNotificationTime = (TextInputLayout) findViewById(R.id.layoutNotification);
        layoutStartTime = (TextInputLayout) findViewById(R.id.layoutStartTime);
        layoutEndTime = (TextInputLayout) findViewById(R.id.layoutEndTime);

        spinner_repeat_interval = (Spinner) findViewById(R.id.repeat_interval);
        spinner_recreate_interval = (Spinner) findViewById(R.id.recreate_interval);

        // With focus turned off, a tap goes straight to each field's click listener, which opens a
        // picker, instead of showing the keyboard.
        notificationCancelled=false;
        txtStartDate.setFocusable(false);
        txtEndDate.setFocusable(false);
        txtStartTime.setFocusable(false);
        txtEndTime.setFocusable(false);
        txtLocation.setFocusable(false);
        txtNotificationPeriod.setFocusable(false);
        recreate = "-1";

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The positions in these string arrays must match the indices used when loading. The
        // repeat array needs 0 daily, 1 hourly and 2 none. The recreate array needs 0 none, 1
        // daily, 2 weekly, 3 monthly and 4 yearly.
        String[] items = getResources().getStringArray(R.array.array_repeat_interval2); //user selectable repeat interval
        String[] items2 = getResources().getStringArray(R.array.array_recreate_event);  // event recreation interval
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_blacktext, items); //adapter for repeat interval
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_repeat_interval.setAdapter(adapter);
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item_blacktext, items2); //adapter for event recreation interval
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_recreate_interval.setAdapter(adapter2);

        // 00:00 to 23:00 is the pair the load and save code treat as all-day. Unchecking the
        // switch replaces both times: start becomes the current hour and end becomes 23:00.
        switch_allday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                Calendar c = Calendar.getInstance();
                String time;
                if(isChecked) {
                    layoutStartTime.setVisibility(View.GONE);
                    layoutEndTime.setVisibility(View.GONE);
                    txtStartTime.setText("00:00");
                    txtEndTime.setText("23:00");
                }
                else {
                    layoutStartTime.setVisibility(View.VISIBLE);
                    layoutEndTime.setVisibility(View.VISIBLE);
                    // The two zeros are not pattern letters, so they are copied as they are. At
                    // 14:37 this gives "14:00".
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:00");
                    time = sdf.format(c.getTime());
                    txtStartTime.setText(time);
                    txtEndTime.setText("23:00");
                }
            }
        });

        // Hourly and None need no notification time, so its field is hidden for them and shown for
        // every other choice.
        spinner_repeat_interval.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
                    {
                        String selectedRepeat = adapterView.getItemAtPosition(i).toString();
                        Log.i("Sky", "Selected " + selectedRepeat);

                        if (selectedRepeat.equals("Hourly") || selectedRepeat.equals("None")) layoutNotificationTime.setVisibility(View.GONE);
                        else layoutNotificationTime.setVisibility(View.VISIBLE);

                    }

                    public void onNothingSelected(AdapterView<?> adapterView)
                    {
                    }
                }
        );



        // A read failure is only printed, and csvHandler stays null in that case.
        try {
            csvHandler = new CSVhandler(getApplicationContext());
            locationList = csvHandler.readLocationFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if(intent.hasExtra("imw.eventweather")){
            // The extra is read through Bundle.get and cast, so the sender must have put an
            // eventHandler object under this key.
            eventHandler event = (eventHandler) intent.getExtras().get("imw.eventweather");
            txtEventName.setText(event.getTag());
            txtLocation.setText(event.getLocation());

            // For special events the dates are cleared and the date, time and name fields are
            // locked. Only the location, the notification time and the spinners can change.
            if(event.getEvent().get("Type").equals("special")){
                isSpecialEvent = true;
                txtStartDate.setText("");
                txtEndDate.setText("");
                txtEventName.setEnabled(false);
                txtStartDate.setEnabled(false);
                txtEndDate.setEnabled(false);
                txtStartTime.setEnabled(false);
                txtEndTime.setEnabled(false);

            }else {


                // The stored start date (dd/MM/yyyy) is converted to display text. The end date
                // gets the same value and is disabled, so an edited event always covers a single
                // day.
                DateTimeFormatter extendedFormat = DateTimeFormatter.ofPattern("EEE dd MMM yyyy", Locale.ENGLISH);

                LocalDate d = LocalDate.parse(event.getStart_date(), DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH));

                String date = d.format(extendedFormat);
                txtStartDate.setText(date);
                txtEndDate.setText(date);
                txtEndDate.setEnabled(false);

                btnAddEvent.setText("Update Event");


                // An event stored as 00:00 to 23:00 opens as all-day. Checking the switch fires
                // its listener first, and then both time fields are emptied; the save puts 00:00
                // and 23:00 back.
                if (event.getStart_time().equals("00:00") && event.getEnd_time().equals("23:00")) {
                    switch_allday.setChecked(true);
                    is_AllDayEvent = true;
                    txtStartTime.setText("");
                    txtEndTime.setText("");
                } else {
                    txtStartTime.setText(event.getStart_time());
                    txtEndTime.setText(event.getEnd_time());
                    switch_allday.setChecked(false);
                    is_AllDayEvent = false;
                }
            }

            // Both -1 and 0 mean that no notification time is set, so the field is shown empty.
            String notification_period = String.valueOf(event.getNotification_period());
            if(notification_period.equals("-1")||notification_period.equals("0"))notification_period="";

            txtNotificationPeriod.setText(notification_period);

            String notification_interval = event.getNotification_interval();

            // Converts the stored code to a repeat spinner position: "" or "-1" selects None (2),
            // "day" selects 0 and "hour" selects 1. Any other code leaves the spinner at its
            // default choice.
            if (notification_interval.equals("")||(notification_interval.equals("-1"))){ //none
                spinner_repeat_interval.setSelection(2);
            }
            else if (notification_interval.equals("day")){ //daily
                spinner_repeat_interval.setSelection(0);
            }
            else if (notification_interval.equals("hour")){ //hourly
                spinner_repeat_interval.setSelection(1);
            }


            // Converts the stored recreate code to a spinner position. An unknown code leaves the
            // spinner at its default choice, and the save then overwrites recreate from that
            // choice.
            recreate = event.getRecreate();

            if (recreate.equals("-1")){ //none
                spinner_recreate_interval.setSelection(0);
            }
            else if (recreate.equals("day")){ //daily
                spinner_recreate_interval.setSelection(1);
            }
            else if (recreate.equals("week")){ //weekly
                spinner_recreate_interval.setSelection(2);
            }
            else if (recreate.equals("month")){ //monthly
                spinner_recreate_interval.setSelection(3);
            }
            else if (recreate.equals("year")){ //Yearly
                spinner_recreate_interval.setSelection(4);
            }



            bEditing=true;
            original_tag = event.getTag();



        }else {
            // New event defaults: today's date for both days, the current hour as start, 23:00 as
            // end, and the current hour as notification time. The notification field stays hidden
            // until the chosen repeat interval needs it.
            bEditing=false;
            txtLocation.setText(currentLocation.address);
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("EEE dd MMM yyyy", java.util.Locale.ENGLISH);
            SimpleDateFormat df2 = new SimpleDateFormat("HH", java.util.Locale.ENGLISH);
            txtStartDate.setText(df.format(c.getTime()));
            txtEndDate.setText(df.format(c.getTime()));
            txtStartTime.setText(df2.format(c.getTime())+":00");
            SimpleDateFormat sdf = new SimpleDateFormat("HH:00");
            String currentDateTimeString = sdf.format(c.getTime());
            txtNotificationPeriod.setText(currentDateTimeString);
            layoutNotificationTime.setVisibility(View.GONE);
            txtEndTime.setText("23:00");
            txtEventName.requestFocus();
        }


        // The picker always opens on today, not on the date already shown in the field.
        txtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);


                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener(){

                    @Override
                    public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth ) {
                        // update the chosen date
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, month);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy",Locale.ENGLISH);

                        txtStartDate.setText(sdf.format(c.getTime()));
                        // While editing, the end date field is disabled, so the start date is
                        // copied into it to keep the single-day range.
                        if(bEditing) txtEndDate.setText(sdf.format(c.getTime()));

                    }
                };
                DatePickerDialog datePickerDialog = new DatePickerDialog(AddEditEventActivity.this,dateListener, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        // Sets only the end date. The save later rejects an end date that comes before the start
        // date.
        txtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                int mYear = c.get(Calendar.YEAR);
                int mMonth = c.get(Calendar.MONTH);
                int mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {


                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // update the chosen date
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy",Locale.ENGLISH);

                        txtEndDate.setText(sdf.format(c.getTime()));

                    }
                };
                DatePickerDialog datePickerDialog = new DatePickerDialog(AddEditEventActivity.this,dateListener, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });





        // The dialog opens at the current hour with minute 0, in 24-hour mode. Any minute the user
        // picks is set back to 0, so stored times are always whole hours.
        txtStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get current time
                final Calendar c = Calendar.getInstance();
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);

                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // update the chosen time, on the hour
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, 0);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        txtStartTime.setText(sdf.format(c.getTime()));
                        // Choosing a specific time ends all-day mode. The switch listener runs
                        // only if the switch was checked, and in that case the time fields are
                        // hidden anyway.
                        switch_allday.setChecked(false);
                    }
                };
                TimePickerDialog timePickerDialog = new TimePickerDialog(AddEditEventActivity.this, timeListener, mHour, 0, true);
                timePickerDialog.show();
            }
        });


        // Works like the start time picker: a whole hour in "HH:mm" form, and all-day mode is
        // turned off.
        txtEndTime.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                // Get current time
                final Calendar c = Calendar.getInstance();
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);

                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // update the chosen time, on the hour
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, 0);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        txtEndTime.setText(sdf.format(c.getTime()));
                        switch_allday.setChecked(false);
                    }
                };
                TimePickerDialog timePickerDialog = new TimePickerDialog(AddEditEventActivity.this, timeListener, mHour, 0, true);
                timePickerDialog.show();
            }
        });




        // Same whole-hour rule as the event times. For example, picking 08:45 stores "08:00".
        txtNotificationPeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get current time
                final Calendar c = Calendar.getInstance();
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);




                TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // update the chosen time, on the hour
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, 0);
                        Log.d("time",c.getTime().toString());

                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

                        txtNotificationPeriod.setText(sdf.format(c.getTime()));
                    }
                };
                TimePickerDialog timePickerDialog = new TimePickerDialog(AddEditEventActivity.this, timeListener, mHour, 0, true);
                timePickerDialog.show();
            }
        });

        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");

        // A location can only be picked while online. Request code 200 is the one onActivityResult
        // checks for.
        txtLocation.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                if (CheckConnection.checkConnection(getApplicationContext()) == false) {
                    Toast.makeText(getApplicationContext(), "Internet connection not available", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent i = new Intent(getApplicationContext(), LocationActivity.class);
                startActivityForResult(i, 200);
            }
        });


        // Order of the save steps: connection check, time parsing, required fields, time order,
        // location details (which may return early and run again), past-time check, date order,
        // code mapping, and finally the write or edit.
        btnAddEvent.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {

                if (CheckConnection.checkConnection(getApplicationContext()) == false) {
                    Toast.makeText(getApplicationContext(), "Internet connection not available", Toast.LENGTH_LONG).show();
                    return;
                }

                Toast.makeText(AddEditEventActivity.this, "Sending your event into the Sky", Toast.LENGTH_LONG).show();
                LocalTime localStartTime = null;
                LocalTime localEndTime = null;
                boolean all_day_event = switch_allday.isChecked();



                // Times are parsed only when not all-day and not a special event, whose time fields
                // stay empty. Otherwise both stay null, which skips the order check below.
                if (all_day_event == false && !isSpecialEvent) {
                    localStartTime = LocalTime.parse(txtStartTime.getText().toString(), DateTimeFormatter.ofPattern("HH:mm", java.util.Locale.ENGLISH));
                    localEndTime = LocalTime.parse(txtEndTime.getText().toString(), DateTimeFormatter.ofPattern("HH:mm", java.util.Locale.ENGLISH));
                }

                else {
                    // The fields are set to the all-day pair so that end-time parsing further down
                    // succeeds and the row is stored as 00:00 to 23:00.
                    txtStartTime.setText("00:00");
                    txtEndTime.setText("23:00");
                }

                // Times are parsed before this check, so an unparsable time throws before the
                // missing-field message can appear.
                if (txtEventName.getText().toString().equals("") || txtLocation.getText().toString().equals("") || txtStartDate.getText().toString().equals("") || txtEndDate.getText().toString().equals(""))  {
                    Toast.makeText(AddEditEventActivity.this, "Certain fields have missing information", Toast.LENGTH_LONG).show();
                    return;

                }

                if (localStartTime != null && localEndTime != null) {
                    // Equal times pass, since isAfter is strict. An event loaded as all-day, or one
                    // that ends on a later day, skips this check.
                    if (localStartTime.isAfter(localEndTime) && !is_AllDayEvent && txtStartDate.getText().toString().equals(txtEndDate.getText().toString())){
                        Toast.makeText(AddEditEventActivity.this, "Looks like your times don't add up", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Every exception below, such as a parse error or an unknown zone id, is only
                // printed. The screen stays open and nothing is reported to the user.
                try{
                    CSVhandler csvHandler = new CSVhandler(getBaseContext());

                    weatherHandler wh = new weatherHandler();

                    // Lookup uses the exact location text. A row found here fills the fields with
                    // its "Address", "Lat", "Lng", "TimeZone" and "CountryCode" values.
                    if(csvHandler.doesLocationExist(txtLocation.getText().toString())){

                        LinkedHashMap<String,String> hm = csvHandler.getLocationDetails(txtLocation.getText().toString());
                        address = hm.get("Address");
                        lat = hm.get("Lat");
                        lng = hm.get("Lng");
                        timeZone = hm.get("TimeZone");
                        country_code = hm.get("CountryCode");
                    }else if (!txtLocation.getText().toString().equals(address)) {


                        // Used when the location is not yet in the location file. The response is
                        // split on ";" and indices 1 to 4 are read, so it must have at least five
                        // fields. Index 0 is ignored and the address is the place in the field. The
                        // answer fills the fields read further down, and the save runs again.
                        wh.getLocationDetails(txtLocation.getText().toString(), new weatherAsyncResponse() {

                            @Override
                            public void processFinish(String locationdetails) {

                                //parse response
                                String[] details = locationdetails.split(";");


                                address = txtLocation.getText().toString();
                                lat = details[1];
                                lng = details[2];
                                timeZone = details[3];
                                country_code=details[4];



                                //now write data to file

                                csvHandler.writeLocationFile(address, lat, lng, timeZone,country_code);
                                // Runs the whole handler again with the fields now set. Even if
                                // the file lookup still misses, this branch is skipped because
                                // address now equals the field text.
                                onClick(v);

                                }
                        });
                        // Stops here so that nothing is saved until the async answer has arrived.
                        return;
                    }




            id = "";



                    // Display text is turned back into LocalDate values. The string forms below
                    // are the dd/MM/yyyy values passed to the edit call.
                    LocalDate start_date = LocalDate.parse(txtStartDate.getText().toString(), extendedFormat);
                    LocalDate end_date = LocalDate.parse(txtEndDate.getText().toString(), extendedFormat);

                    String start_date_string = simpleDateFormat.format(start_date);
                    String end_date_string = simpleDateFormat.format(end_date);




                    // Today's date and hour are taken in the event location's time zone, not the
                    // device's. A null or unknown id throws, and the save stops in the catch
                    // below.
                    ZoneId zone = ZoneId.of(timeZone);
                    LocalDateTime now = Instant.now().atZone(zone).toLocalDateTime();
                    String currentDate = date_formatter.format(now);
                    String currentTime = time_formatter.format(now);

                    LocalDate currentDate_compare = LocalDate.parse(currentDate, DateTimeFormatter.ofPattern("dd/MM/yyyy",java.util.Locale.ENGLISH));
                    // The time is cut to the hour so it can be compared with the whole-hour end
                    // time. For example, 15:20 becomes 15:00.
                    LocalTime currentTime_compare = LocalTime.parse(currentTime, DateTimeFormatter.ofPattern("HH:mm",java.util.Locale.ENGLISH)).truncatedTo(ChronoUnit.HOURS);

                    // Converting to ISO text and back gives the same date as start_date. The past
                    // check uses this copy.
                    String iso_start_date = LocalDate.parse(txtStartDate.getText().toString(), extendedFormat).format(compareFormatter);
                    LocalDate start = LocalDate.parse(iso_start_date, compareFormatter);

                    // This local variable hides the end_time field, which is why the assignments
                    // below name the field through AddEditEventActivity.this.
                    LocalTime end_time = LocalTime.parse(txtEndTime.getText().toString(), time_formatter);



                    // && binds tighter than ||, so the event is rejected if its start date is
                    // before today, or if it ends today and the current hour is after the end
                    // time. Example: at 15:20 the hour is 15:00, so an end of 15:00 passes and an
                    // end of 14:00 is rejected.
                    if(currentDate_compare.isAfter(start)||currentDate_compare.isEqual(end_date)&&currentTime_compare.isAfter(end_time)){
                        Toast.makeText(AddEditEventActivity.this, "The time(s) you chose seem to have already passed", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (end_date.isBefore(start_date)) {
                        Toast.makeText(AddEditEventActivity.this, "Looks like your dates don't add up", Toast.LENGTH_LONG).show();
                        return;
                    }

                    start_time = txtStartTime.getText().toString();
                    AddEditEventActivity.this.end_time = txtEndTime.getText().toString();

                    // When not all-day, an empty time falls back to the all-day bound on that
                    // side. When all-day, both times are forced to 00:00 and 23:00.
                    if(!switch_allday.isChecked()){
                        if(start_time.equals(""))start_time = "00:00";
                        if(AddEditEventActivity.this.end_time.equals(""))AddEditEventActivity.this.end_time = "23:00";

                    }   else if (switch_allday.isChecked()){
                        start_time = "00:00";
                        AddEditEventActivity.this.end_time = "23:00";
                    }


                    // The spinner texts are converted to the stored codes below. Texts with no
                    // matching case are stored unchanged.
                    String repeat_interval = spinner_repeat_interval.getSelectedItem().toString();
                    String notification_period = txtNotificationPeriod.getText().toString();

                    String recreate_interval = spinner_recreate_interval.getSelectedItem().toString();

                    Boolean bWeekly = false;



                    // Thread CPU time in milliseconds, as a string. writeEventsFile makes its own
                    // id for each row of a multi-day event.
                    id = String.valueOf(SystemClock.currentThreadTimeMillis());

                    // None is stored as "-1" for both the interval and the period. Loading reads
                    // this back as the None choice and an empty notification field.
                    if (repeat_interval.equals("None")){
                        repeat_interval = "-1";
                        notification_period = "-1";

                    }

                    if (repeat_interval.equals("Daily")) repeat_interval = "day";
                    else if (repeat_interval.equals("Hourly")) repeat_interval = "hour";
                    else if (repeat_interval.equals("Weekly")) repeat_interval = "week";
                    else if (repeat_interval.equals("Monthly")) repeat_interval = "month";
                    if (repeat_interval.equals("Yearly")) repeat_interval = "year";

                    // These display texts must match array_recreate_event. A text with no match
                    // leaves recreate at its earlier value.
                    if (recreate_interval.equals("None")) recreate = "-1";
                    else if (recreate_interval.equals("Daily")) recreate = "day";
                    else if (recreate_interval.equals("Weekly")) recreate = "week";
                    else if (recreate_interval.equals("Monthly")) recreate = "month";
                    else if (recreate_interval.equals("Yearly")) recreate = "year";

                    // Set only when a new event's name is already taken. It keeps the screen open
                    // so the user can rename the event.
                    boolean bEventExists = false;





                    if (bEditing == false) {
                        if (isSpecialEvent) {
                            csvHandler.writeSpecialEventFile(txtEventName.getText().toString(), txtLocation.getText().toString(), notification_period, repeat_interval, lat, lng, id);
                        } else {
                            if(csvHandler.doesEventExist(txtEventName.getText().toString())) {
                                Toast.makeText(AddEditEventActivity.this, txtEventName.getText().toString() + " already exists.", Toast.LENGTH_LONG)
                                        .show();
                                Log.d(txtEventName.getText().toString(), " event already exists");
                                bEventExists=true;
                            }
                            else{
                                writeEventsFile(txtEventName.getText().toString(), start_date, end_date, start_time, AddEditEventActivity.this.end_time, txtLocation.getText().toString(), lat, lng, repeat_interval, notification_period, id, recreate, timeZone);
                                Bundle params = new Bundle();
                                // The analytics event name is built from the event name the user
                                // typed.
                                mFirebaseAnalytics.logEvent("DayEvent_" + txtEventName.getText().toString(), params);
                            }


                        }


                    } else
                    {


                        Log.d("editing", "event");

                        if (isSpecialEvent) {
                            // Special events are edited by name, with the location text passed in
                            // two argument positions. Their dates are not part of the call.
                            csvHandler.editSpecialEventFile(txtEventName.getText().toString(), txtLocation.getText().toString(), txtLocation.getText().toString(), notification_period, repeat_interval, lat, lng);
                        }else {

                            // original_tag locates the row, and the new name and values replace
                            // it. The edit is not split by day, since the end date was kept equal
                            // to the start date.
                            csvHandler.editEventFile(original_tag, txtEventName.getText().toString(), start_date_string, start_time, AddEditEventActivity.this.end_time, txtLocation.getText().toString(), lat, lng, repeat_interval, notification_period, recreate, timeZone, end_date_string);
                            // Repeat None means no notification, so any day notification stored
                            // under the current name is removed.
                            if(repeat_interval.equals("-1"))csvHandler.removeDayNotification(txtEventName.getText().toString());
                        }

                    }

                    // RESULT_OK tells the calling screen that a row was written or edited.
                    if(!bEventExists){

                    setResult(RESULT_OK);
                    finish();
                    }
                }
                catch (Exception ex) {ex.printStackTrace();
                }
            }
        });







    }





    // multi-day events are split into one entry per day
    private void writeEventsFile(String event_name, LocalDate start_date, LocalDate end_date, String start_time, String end_time, String location, String lat, String lng, String repeat_interval, String notification_period, String id, String recreate, String timezone) {
        // Counts days with the end date excluded. Example: start on the 3rd and end on the 5th
        // gives 2, and the loop writes 3 entries suffixed " 1" to " 3". The save handler refuses
        // an end before the start.
        long no_of_days = ChronoUnit.DAYS.between(start_date, end_date);
        // Splits an event into rows, one per day, with each row's end date equal to its own date.
        // A same-day event gets a single row with the caller's name and id.
        int i;

        String start_date_string = simpleDateFormat.format(start_date);
        String current_date_string = simpleDateFormat.format(start_date);
        String end_date_string = simpleDateFormat.format(end_date);

        // A zero count means a single day, which goes to the else branch below as one row.
        if (no_of_days != 0) {
            // The loop bound is inclusive, so the end date gets its own row. Each row's name is
            // the event name plus a space and its 1-based day number, for example "Trip 1", "Trip
            // 2" and "Trip 3".
            for(i = 0; i <= no_of_days; i++){
                LocalDate s = start_date.plusDays(i);
                Log.i("Sky", "Event date " + s);
                String date_text = simpleDateFormat.format(s);
                // Each day's row gets its own id, taken from thread CPU milliseconds when that row
                // is written.
                String local_id = String.valueOf(SystemClock.currentThreadTimeMillis());

                // The first day runs from the chosen start to 23:00, the last day from 00:00 to
                // the chosen end, and every middle day is the full 00:00 to 23:00 pair. For
                // example, 10:00 on the 3rd to 14:00 on the 5th gives 10:00–23:00, 00:00–23:00 and
                // 00:00–14:00.
                if (s.equals(start_date)){
                    csvHandler.writeEventFile(event_name + " " + (i+1), date_text, start_time, "23:00", location, lat, lng, repeat_interval, notification_period, local_id, "Event", "-1", recreate, timezone, date_text);
                }  else if (s.equals(end_date)){
                    csvHandler.writeEventFile(event_name +  " " + (i+1), date_text, "00:00", end_time, location, lat, lng, repeat_interval, notification_period, local_id, "Event", "-1", recreate, timezone, date_text);
                }  else{
                    csvHandler.writeEventFile(event_name + " " + (i+1), date_text, "00:00", "23:00", location, lat, lng, repeat_interval, notification_period, local_id, "Event", "-1", recreate, timezone, date_text);
                }


            }

        }  else {
            // Single-day row: it keeps the plain name, the id chosen by the caller, and the given
            // start and end times.
            csvHandler.writeEventFile(event_name, start_date_string, start_time, end_time, location, lat, lng,  repeat_interval, notification_period, id, "Event", "-1", recreate, timezone, end_date_string);
        }


    }

    /**
     * Linear search over the rows for the first one whose "Event" value equals the name. It
     * returns null when no row matches, and a row without an "Event" key throws
     * NullPointerException.
     */
    private LinkedHashMap<String, String> getEventInfo(String name, ArrayList<LinkedHashMap<String, String>> event_array) {
        for (int i = 0; i < event_array.size(); i++)
        {
            LinkedHashMap<String, String> e = event_array.get(i);
            if (e.get("Event").equals(name)) return e;
        }

        return null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the location picker (request 200) is used. On cancel, the
        // field keeps its text. The result must carry an "Address" extra.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            txtLocation.setText(data.getExtras().get("Address").toString());
        }
    }

    /**
     * Public with a single View parameter, which is the form Android needs for a layout onClick
     * handler. It empties the notification time, and unless repeat is None the save then stores an
     * empty notification period.
     */
    public void CancelNotification(View view)
    {
        try {

            txtNotificationPeriod.setText("");
            notificationCancelled = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
