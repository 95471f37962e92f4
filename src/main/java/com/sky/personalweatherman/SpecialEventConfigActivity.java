/*
 * Lets the user pick a special event from a spinner and view or adjust its eight weather
 * thresholds (minimum and maximum temperature, precipitation probability and intensity, wind
 * gusts, humidity, cloud cover and UV) on seek bars. processSpecialEvent reads the event's values
 * and their "or less/or more" parameters from specialEventConditions, converts them to bar units,
 * and hands each to setItemValues, which enables or disables the bar. Confirm stores every enabled
 * bar in default SharedPreferences under "Sky:<event>:<condition>" and closes the screen. Reset
 * removes those keys for the enabled bars, then reloads. The listeners share selectedSpecialEvent
 * and the bars' enabled state, which must be set by a load before any save or reset.
 */
package com.sky.personalweatherman;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * PersonalWeatherman
 * Special Event configuration
 *
 * User can configure conditions under different Special Events
 *
 */
public class SpecialEventConfigActivity extends AppCompatActivity implements Serializable {

    private TextView txtTempMin,txtTempMax,txtPrecipProb,txtPrecipInt,txtHumidity,txtWind,txtClouds,txtUV;
    private TextView txtTempMinParam,txtTempMaxParam,txtPrecipProbParam,txtPrecipIntParam,txtHumidityParam,txtWindParam,txtCloudsParam,txtUVParam;
    private TextView txtTempMinExplanation,txtTempMaxExplanation,txtPrecipProbExplanation,txtPrecipIntExplanation,txtHumidityExplanation,txtWindExplanation,txtCloudsExplanation,txtUVExplanation;
    private SeekBar seekBarTempMin,seekBarTempMax,seekBarPrecipProb,seekBarPrecipInt,seekBarHumidity,seekBarWind,seekBarClouds,seekBarUV;
    private Spinner spinner;
    /**
     * Supplies each event's stored values and direction parameters; the field keeps its class's
     * name, so calls on it in this class go to this instance.
     */
    private specialEventConditions specialEventConditions;
    private Button btnConfirm, btnResetDefault;
    /**
     * Re-read from the spinner at the start of each load, save and reset, and used both in
     * preference keys and in toast messages.
     */
    private String selectedSpecialEvent ="";
    private String units;
    /**
     * Direction parameters for each condition, as returned for the selected event: -1 is shown as
     * " or less", 1 as " or more", and anything else or null as nothing.
     */
    Double sTempMinParam;
    Double sTempMaxParam;
    Double sPrecipProbParam;
    Double sPrecipIntParam;
    Double sHumidityParam;
    Double sWindParam;
    Double sCloudsParam;
    Double sUVParam;
    String tmp ="";
    /**
     * Counts how many spinner selection callbacks have been seen; only the very first one is
     * ignored.
     */
    private int spinnerCount = 0;
    /**
     * Condition values already in bar units: percentages are scaled to 0..100 longs, temperatures
     * are in the user's units, and -1 (or -100 once scaled) marks a condition with no criterion.
     */
    Integer dTempMin;
    Integer dTempMax;
    long dPrecipProb;
    Double dPrecipInt;
    Integer dWind;
    long dHumidity;
    long dClouds;
    Integer dUV;
    CSVhandler csvHandler;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Wires every view and listener, then loads the event named in the launching intent or the
     * spinner's first item.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme);
        setContentView(R.layout.specialevent_config);
        // Sets the default locale for the whole process, so any locale-sensitive formatting done
        // afterwards uses en-US conventions.
        Locale.setDefault(new Locale("en", "US"));
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        spinner = findViewById(R.id.specialevents);

        //Initialize spinner values
        specialEventConditions = new specialEventConditions();
        // The application context is given to specialEventConditions before the event list or any
        // condition is read from it.
        specialEventConditions.setContext(getApplicationContext());
        final List<String> list = specialEventConditions.getEditableEventList();
        // Only the exact value "F" switches temperatures to Fahrenheit on screen; any other value
        // shows and saves the stored degrees unchanged.
        units = MainActivity.getUnits(getApplicationContext());

        seekBarTempMin = findViewById(R.id.seekbarTempMin);
        seekBarTempMax = findViewById(R.id.seekbarTempMax);
        seekBarPrecipProb = findViewById(R.id.seekbarPrecipProb);
        seekBarPrecipInt = findViewById(R.id.seekbarPrecipInt);
        seekBarWind = findViewById(R.id.seekbarWind);
        seekBarHumidity = findViewById(R.id.seekbarHumidity);
        seekBarClouds = findViewById(R.id.seekbarClouds);
        seekBarUV = findViewById(R.id.seekbarUV);

        txtTempMin = findViewById(R.id.txtTempMin);
        txtTempMax = findViewById(R.id.txtTempMax);
        txtPrecipProb = findViewById(R.id.txtPrecipProb);
        txtPrecipInt = findViewById(R.id.txtPrecipInt);
        txtWind = findViewById(R.id.txtWind);
        txtHumidity = findViewById(R.id.txtHumidity);
        txtClouds = findViewById(R.id.txtClouds);
        txtUV = findViewById(R.id.txtUV);

        txtTempMinParam = findViewById(R.id.txtTempMinParam);
        txtTempMaxParam = findViewById(R.id.txtTempMaxParam);
        txtPrecipProbParam = findViewById(R.id.txtPrecipProbParam);
        txtPrecipIntParam = findViewById(R.id.txtPrecipIntParam);
        txtWindParam = findViewById(R.id.txtWindParam);
        txtHumidityParam = findViewById(R.id.txtHumidityParam);
        txtCloudsParam = findViewById(R.id.txtCloudsParam);
        txtUVParam = findViewById(R.id.txtUVParam);

        txtTempMinExplanation = findViewById(R.id.txtTempMinRangeExplanation);
        txtTempMaxExplanation = findViewById(R.id.txtTempMaxRangeExplanation);
        txtPrecipProbExplanation = findViewById(R.id.txtPrecipProbExplanation);
        txtPrecipIntExplanation = findViewById(R.id.txtPrecipIntRangeExplanation);
        txtWindExplanation = findViewById(R.id.txtWindRangeExplanation);
        txtHumidityExplanation = findViewById(R.id.txtHumidityRangeExplanation);
        txtCloudsExplanation = findViewById(R.id.txtCloudsRangeExplanation);
        txtUVExplanation = findViewById(R.id.txtUVRangeExplanation);

        btnConfirm = findViewById(R.id.btnConfirm);
        btnResetDefault = findViewById(R.id.btnReset);

        //update list used by spinner
        ArrayAdapter<String> dataAdapter =  new ArrayAdapter<>(this.getApplicationContext(),R.layout.spinner_daysofweek_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        // One listener serves all eight bars and tells them apart by view id; it runs for
        // programmatic setProgress calls as well as for drags, since fromUser is ignored, so
        // setItemValues relies on it for some labels.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch (seekBar.getId()) {
                    case R.id.seekbarTempMin:
                        txtTempMin.setText(String.valueOf(progress)); break;
                    case R.id.seekbarTempMax:
                        txtTempMax.setText(String.valueOf(progress)); break;
                    case R.id.seekbarPrecipInt:
                        // The intensity bar stores tenths, so progress 25 is shown and analysed as
                        // 2.5.
                        float precipIntResult = (float) progress/10;
                        txtPrecipIntExplanation.setText(weatherHandler.getPrecipAnalysis(String.valueOf(precipIntResult)));
                        txtPrecipInt.setText(String.valueOf(precipIntResult)); break;
                    case R.id.seekbarWind:
                        txtWind.setText(String.valueOf(progress));
                        txtWindExplanation.setText(weatherHandler.getWindAnalysis(String.valueOf(progress)));
                        break;
                    case R.id.seekbarHumidity:
                        // Concatenation happens before String.valueOf, so progress 45 becomes the
                        // label "45%", while the analysis gets the bare "45".
                        txtHumidity.setText(String.valueOf(progress + "%"));
                        txtHumidityExplanation.setText(weatherHandler.getHumidityAnalysis(String.valueOf(progress)));
                        break;
                    case R.id.seekbarClouds:
                        txtCloudsExplanation.setText(weatherHandler.getCloudCoverAnalysis(String.valueOf(progress)));
                        txtClouds.setText(String.valueOf(progress + "%")); break;
                    case R.id.seekbarUV:
                        txtUVExplanation.setText(weatherHandler.getUVAnalysis(String.valueOf(progress)));
                        txtUV.setText(String.valueOf(progress)); break;
                    case R.id.seekbarPrecipProb:
                        txtPrecipProb.setText(progress+"%"); break;
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        seekBarTempMin.setOnSeekBarChangeListener(listener);
        seekBarTempMax.setOnSeekBarChangeListener(listener);
        seekBarPrecipProb.setOnSeekBarChangeListener(listener);
        seekBarPrecipInt.setOnSeekBarChangeListener(listener);
        seekBarHumidity.setOnSeekBarChangeListener(listener);
        seekBarWind.setOnSeekBarChangeListener(listener);
        seekBarClouds.setOnSeekBarChangeListener(listener);
        seekBarUV.setOnSeekBarChangeListener(listener);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
                // Android delivers one selection callback when the spinner is first laid out;
                // onCreate has already loaded the event itself, so that first call only raises
                // spinnerCount to 1 and every later selection reloads the bars.
                if (spinnerCount > 0) {
                    selectedSpecialEvent = parent.getItemAtPosition(pos).toString();
                    processSpecialEvent();
                }
                else {
                    spinnerCount ++;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save reports false only when it caught an exception; the screen closes only
                // after a successful save and stays open otherwise.
                boolean result = setSpecialEventConditions();
                if (result) {
                    Toast.makeText(getApplicationContext(), selectedSpecialEvent+" conditions have been updated", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), selectedSpecialEvent + " update was unsuccessful", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Reset to defaults
        btnResetDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the spinner has no selected item, the toString call throws and the catch
                // shows the error toast instead of resetting anything.
                try {
                    selectedSpecialEvent = spinner.getSelectedItem().toString();
                    // Only bars enabled by the last load have their keys removed; a disabled bar's
                    // condition is left as it is. Each removal is a separate asynchronous apply.
                    if (seekBarTempMin.isEnabled())
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .remove("Sky:" + selectedSpecialEvent + ":Temperature")
                                .apply();

                    if (seekBarTempMax.isEnabled())
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .remove("Sky:" + selectedSpecialEvent + ":Temperature Max")
                                .apply();

                    if (seekBarPrecipProb.isEnabled())
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .remove("Sky:" + selectedSpecialEvent + ":Precipitation Probability")
                                .apply();

                    if (seekBarPrecipInt.isEnabled())
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .remove("Sky:" + selectedSpecialEvent + ":Precipitation Intensity")
                                .apply();

                    if (seekBarWind.isEnabled())
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .remove("Sky:" + selectedSpecialEvent + ":Wind Gusts")
                                .apply();

                    if (seekBarHumidity.isEnabled())
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .remove("Sky:" + selectedSpecialEvent + ":Humidity")
                                .apply();

                    if (seekBarClouds.isEnabled())
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .remove("Sky:" + selectedSpecialEvent + ":Cloud Cover")
                                .apply();

                    if (seekBarUV.isEnabled())
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .edit()
                                .remove("Sky:" + selectedSpecialEvent + ":UV")
                                .apply();

                    Toast.makeText(getApplicationContext(), selectedSpecialEvent + " has been reset to default", Toast.LENGTH_SHORT).show();
                    // Reloads so the bars show whatever specialEventConditions now returns for the
                    // event once the saved keys are gone.
                    processSpecialEvent();

                } catch (Exception e) {
                    // Any failure during removal or reload lands here; removals already applied
                    // stay in effect.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), selectedSpecialEvent + " error resetting", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Add below in order to open this activity from a configuration menu item and anchor on that event
        if (getIntent().getStringExtra("SelectedEvent") != null) {
            // A named event is shown by moving the spinner to it; processSpecialEvent then rereads
            // the name from the spinner, not from the extra.
            selectedSpecialEvent = getIntent().getStringExtra("SelectedEvent");
            // A name not found in the list gives index 0, so the first event is selected and
            // loaded instead.
            spinner.setSelection(getSpinnerId(spinner, selectedSpecialEvent));
            // The load is run directly here because the selection callback triggered by
            // setSelection may be the ignored first one.
            processSpecialEvent();
        } else {
            processSpecialEvent(); //Refresh data when the selected item Event happens to be the 1st item already in the list
            //otherwise this method will be called when the spinner list is selected
        }
    }

    /**
     * Writes each enabled bar back to preferences in storage units and returns true, or false if
     * any step throws; bars disabled by the last load are skipped, so their stored values are
     * kept.
     */
    private boolean setSpecialEventConditions() {
        selectedSpecialEvent = spinner.getSelectedItem().toString();
        try {
            // Each condition is gated by its bar's enabled state, which processSpecialEvent set
            // from the event's current criteria.
            if (seekBarTempMin.isEnabled()) {
                //Convert temperature input to Celsius
                String tempMinToSave = "";
                if (units.equals("F")) {
                    // The bar shows Fahrenheit when units is "F", but the value is always saved in
                    // Celsius. It is rounded to whole degrees, so a reading that converts to 21.1
                    // is saved as 21 (and 30 or 31 as -1). Repeated load and save cycles can
                    // therefore shift the shown value by a degree.
                    tempMinToSave =  String.valueOf(Math.round(Double.parseDouble(MainActivity.convertFarenheitCelsius(String.valueOf(seekBarTempMin.getProgress())))));
                } else {
                    tempMinToSave =  String.valueOf(seekBarTempMin.getProgress());
                }
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("Sky:" + selectedSpecialEvent + ":" + "Temperature", String.valueOf(tempMinToSave))
                        .apply();
            }

            if (seekBarTempMax.isEnabled()) {
                //Convert temperature input to Celsius
                String tempMaxToSave = "";
                if (units.equals("F")) {
                    tempMaxToSave =  String.valueOf(Math.round(Double.parseDouble(MainActivity.convertFarenheitCelsius(String.valueOf(seekBarTempMax.getProgress())))));
                } else {
                    tempMaxToSave =  String.valueOf(seekBarTempMax.getProgress());
                }
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("Sky:" + selectedSpecialEvent + ":" + "Temperature Max", String.valueOf(tempMaxToSave))
                        .apply();
            }

            if (seekBarPrecipProb.isEnabled()) {
                // Probability is saved as a fraction: progress 30 is stored as "0.3", the same
                // scale processSpecialEvent multiplies back by 100.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("Sky:" + selectedSpecialEvent + ":" + "Precipitation Probability", String.valueOf(seekBarPrecipProb.getProgress() / 100.0))
                        .apply();
            }
            Double precipProb = Double.valueOf((double) seekBarPrecipProb.getProgress() / 100);

            if (seekBarPrecipInt.isEnabled()) {
                // Intensity progress counts tenths, so progress 5 is stored as "0.5".
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("Sky:" + selectedSpecialEvent + ":" + "Precipitation Intensity", String.valueOf((double)seekBarPrecipInt.getProgress() / 10))
                        .apply();
            }

            // Wind gusts and UV are saved as the raw whole-number progress.
            if (seekBarWind.isEnabled()) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("Sky:" + selectedSpecialEvent + ":" + "Wind Gusts", String.valueOf(seekBarWind.getProgress()))
                        .apply();
            }

            if (seekBarHumidity.isEnabled()) {
                // Humidity and cloud cover are saved as fractions, so progress 45 becomes "0.45".
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("Sky:" + selectedSpecialEvent + ":" + "Humidity", String.valueOf((double) seekBarHumidity.getProgress() / 100))
                        .apply();
            }

            if (seekBarClouds.isEnabled()) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("Sky:" + selectedSpecialEvent + ":" + "Cloud Cover", String.valueOf((double) seekBarClouds.getProgress() / 100))
                        .apply();
            }

            if (seekBarUV.isEnabled()) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString("Sky:" + selectedSpecialEvent + ":" + "UV", String.valueOf(seekBarUV.getProgress()))
                        .apply();
            }

            // Each apply has only been queued at this point; returning true means no exception was
            // raised while building and queueing the writes.
            return true;
        } catch (Exception e) {
            // One failure stops the later conditions from being saved, while writes queued before
            // it still apply.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads the selected event's values and parameters, converts them to bar units and enables
     * only those bars whose condition has a criterion.
     */
    private void processSpecialEvent() {
        selectedSpecialEvent = spinner.getSelectedItem().toString();
        Log.i ("SpecialEvent","Selected " + selectedSpecialEvent);
        //Getting conditions to be used in method
        dTempMin = specialEventConditions.getSpecialEventCondition(selectedSpecialEvent,"Temperature").intValue();
        dTempMax = specialEventConditions.getSpecialEventCondition(selectedSpecialEvent,"Temperature Max").intValue();
        // Fractions are scaled to percentages and rounded: 0.3 becomes 30, and the no-criterion
        // value -1 becomes -100, which is what the checks below compare against.
        dPrecipProb = Math.round(specialEventConditions.getSpecialEventCondition(selectedSpecialEvent,"Precipitation Probability") * 100.0);
        // Intensity keeps its decimal value; setItemValues turns it into tenths for the bar.
        dPrecipInt = specialEventConditions.getSpecialEventCondition(selectedSpecialEvent,"Precipitation Intensity");
        dWind = specialEventConditions.getSpecialEventCondition(selectedSpecialEvent,"Wind Gusts").intValue();
        dHumidity = Math.round(specialEventConditions.getSpecialEventCondition(selectedSpecialEvent,"Humidity") * 100.0);
        dClouds = Math.round(specialEventConditions.getSpecialEventCondition(selectedSpecialEvent,"Cloud Cover") * 100.0);
        dUV = specialEventConditions.getSpecialEventCondition(selectedSpecialEvent,"UV").intValue();

        //getting parameters, if any, for the various conditions. ie lesser or greater Temperature
        sTempMinParam =  specialEventConditions.getSpecialEventConditionParameter(selectedSpecialEvent, "Temperature");
        sTempMaxParam =  specialEventConditions.getSpecialEventConditionParameter(selectedSpecialEvent, "Temperature Max");
        sPrecipProbParam =  specialEventConditions.getSpecialEventConditionParameter(selectedSpecialEvent, "Precipitation Probability");
        sPrecipIntParam =  specialEventConditions.getSpecialEventConditionParameter(selectedSpecialEvent, "Precipitation Intensity");
        sWindParam =  specialEventConditions.getSpecialEventConditionParameter(selectedSpecialEvent, "Wind Gusts");
        sHumidityParam =  specialEventConditions.getSpecialEventConditionParameter(selectedSpecialEvent, "Humidity");
        sCloudsParam =  specialEventConditions.getSpecialEventConditionParameter(selectedSpecialEvent, "Cloud Cover");
        sUVParam =  specialEventConditions.getSpecialEventConditionParameter(selectedSpecialEvent, "UV");
        //If criteria was found, set corresponding seekBar enabled. otherwise, leave it disabled with progress at 0 (ie "N/A" for no criteria in place and "disabled")

        //Set values for Temperature. A saved value is a criterion even when it is -1 (30 or 31 °F
        //saved as whole degrees Celsius), the value that otherwise marks none.
        if (dTempMin != -1 || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).contains("Sky:" + selectedSpecialEvent + ":Temperature")) {
            // The stored Celsius value is converted, parsed, rounded to a long and turned into an
            // int so the bar can show whole Fahrenheit degrees.
            if (units.equals("F")) {
                dTempMin = Integer.parseInt(String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(dTempMin))))));
            }
            setItemValues(seekBarTempMin,txtTempMin, dTempMin, true, sTempMinParam, txtTempMinParam, txtTempMinExplanation);
        } else {
            setItemValues(seekBarTempMin,txtTempMin, dTempMin, false, sTempMinParam, txtTempMinParam, txtTempMinExplanation);
        }
        //Set values for Temperature Max
        if (dTempMax != -1 || PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).contains("Sky:" + selectedSpecialEvent + ":Temperature Max")) {
            if (units.equals("F")) {
              dTempMax = Integer.parseInt(String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(String.valueOf(dTempMax))))));
            }
            setItemValues(seekBarTempMax, txtTempMax, dTempMax, true, sTempMaxParam, txtTempMaxParam, txtTempMaxExplanation);
        } else {
            setItemValues(seekBarTempMax, txtTempMax, dTempMax, false, sTempMaxParam, txtTempMaxParam, txtTempMaxExplanation);
        }
        //Set values for Precipitation Probability
        if (dPrecipProb != -100) {
            setItemValues(seekBarPrecipProb, txtPrecipProb, dPrecipProb, true, sPrecipProbParam, txtPrecipProbParam, txtPrecipProbExplanation);
        } else {
            setItemValues(seekBarPrecipProb, txtPrecipProb, dPrecipProb, false, sPrecipProbParam, txtPrecipProbParam, txtPrecipProbExplanation);
        }
        //Set values for Precipitation Intensity
        if (dPrecipInt != -1) {
            setItemValues(seekBarPrecipInt,txtPrecipInt, dPrecipInt, true, sPrecipIntParam, txtPrecipIntParam, txtPrecipIntExplanation);
        } else {
            setItemValues(seekBarPrecipInt,txtPrecipInt, dPrecipInt, false, sPrecipIntParam, txtPrecipIntParam, txtPrecipIntExplanation);
        }
        //Set values for Wind
        if (dWind != -1) {
            setItemValues(seekBarWind, txtWind, dWind, true, sWindParam, txtWindParam, txtWindExplanation);
        } else {
            setItemValues(seekBarWind, txtWind, dWind, false, sWindParam, txtWindParam, txtWindExplanation);
        }
        //Set values for Humidity
        if (dHumidity != -100) {
            setItemValues(seekBarHumidity, txtHumidity, dHumidity, true, sHumidityParam, txtHumidityParam, txtHumidityExplanation);
        } else {
            setItemValues(seekBarHumidity, txtHumidity, dHumidity, false, sHumidityParam, txtHumidityParam, txtHumidityExplanation);
        }
        //Set values for Clouds
        if (dClouds != -100) {
            setItemValues(seekBarClouds, txtClouds, dClouds, true, sCloudsParam, txtCloudsParam, txtCloudsExplanation);
        } else {
            setItemValues(seekBarClouds, txtClouds, dClouds, false, sCloudsParam, txtCloudsParam, txtCloudsExplanation);
        }
        //Set values for UV
        if (dUV != -1) {
            setItemValues(seekBarUV, txtUV, dUV, true, sUVParam, txtUVParam, txtUVExplanation);
        } else {
            setItemValues(seekBarUV, txtUV, dUV, false, sUVParam, txtUVParam, txtUVExplanation);
        }
    }

    /**
     * Puts one condition on screen: disabled bars are reset to 0 and labelled "N/A", enabled ones
     * get the value, a direction suffix and a value label depending on the bar.
     */
    private void setItemValues(SeekBar seekBar, TextView txt, double conditionValue, boolean isEnabled, Double sParam, TextView txtParam, TextView txtExplanation) {
        String paramCondition;
        if (!isEnabled) {
            seekBar.setEnabled(isEnabled);
            // Setting progress to 0 can fire the shared listener, which writes "0" or "0%" into
            // the label, so "N/A" must be set after it to win.
            seekBar.setProgress(0);
            txt.setText("N/A");
            txtParam.setText("");
            txtExplanation.setText("");
        } else {
            // Only exactly -1 and 1 produce a suffix; a null parameter or any other value leaves
            // the direction text empty.
            if (sParam != null) {
                if (sParam == -1) {
                    paramCondition = " or less";
                } else if (sParam == 1) {
                    paramCondition = " or more";
                } else {
                    paramCondition = "";
                }
            } else {
                paramCondition = "";
            }

            seekBar.setEnabled(isEnabled);
            int conditionValueToSet;
            // Probability gets its label rewritten after setProgress so it shows "30% " even when
            // progress did not change and the listener stayed silent.
            if (txt.getId() == R.id.txtPrecipProb) {
                    seekBar.setProgress((int) conditionValue);
                    conditionValueToSet = (int)conditionValue;
                    txtPrecipProb.setText(conditionValueToSet+"% ");
            } else if (txt.getId() ==R.id.txtPrecipInt) {
                // Intensity is multiplied to tenths for the bar, so 0.5 gives progress 5, while
                // the label shows the decimal value itself.
                seekBar.setProgress((int)(conditionValue*10));
                txt.setText(String.valueOf(conditionValue));
            } else {
                // A fractional value is truncated to fit the bar. For wind, humidity and clouds
                // the label is written here; humidity and clouds print the double, so 45 appears
                // as "45.0%". Temperatures and UV keep the text the listener wrote.
                seekBar.setProgress((int) conditionValue);
                conditionValueToSet = (int)conditionValue;
                if (txt.getId() == R.id.txtWind)
                    txt.setText(String.valueOf(conditionValueToSet));
                else if (txt.getId() == R.id.txtHumidity)
                    txt.setText(String.valueOf(conditionValue)+"%");
                else if (txt.getId() == R.id.txtClouds)
                    txtClouds.setText(conditionValue+"%");
            }

            // The direction suffix goes in its own text view, next to the value label.
            txtParam.setText(paramCondition);
        }
    }

    /**
     * Linear, case-sensitive search of the adapter for an item whose text equals the given name;
     * the first match wins.
     */
    public int getSpinnerId(Spinner spinner, String myString){

        SpinnerAdapter adapter=spinner.getAdapter();

        for(int i=0;i<adapter.getCount();i++) {
            if (adapter.getItem(i).toString().equals(myString))
            {
                return i;
            }
        }
        // An unknown name falls back to the first position, not to an error value.
        return 0;
    }
}
