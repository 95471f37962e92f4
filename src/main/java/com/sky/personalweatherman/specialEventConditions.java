/*
 * Holds the catalogue of named weather events and the default weather thresholds that define each
 * one, and answers lookups about them. The string arrays sort event names into time-of-day groups
 * and feature sets, each queried by an exact-match scan; getEventList merges four of those groups
 * into one sorted list. The constructor fills a Guava table keyed by event name and condition name
 * with a threshold, plus a signed marker stored under the same condition name with " Parameter"
 * appended. getSpecialEventCondition checks default shared preferences before that table, so
 * setContext must be called first. getSpecialEventIcon and getSpecialEventExplanation map event
 * names to a drawable resource id and a display sentence.
 */
package com.sky.personalweatherman;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each instance builds its own condition table in the constructor, and its context stays null
 * until setContext is called; the static arrays and static checks can be used without creating an
 * instance.
 */
public class specialEventConditions {

    /**
     * Names for which isActivityMonitoredLastSeen answers true; static, so all instances share it.
     * Each of the seven also appears in lstDayEvents or lstNightEvents.
     */
    static String[] lstMonitoredLastSeenActivities = {
            "Sunrise",
            "Sunset",
            "Sunny",
            "Serene Day",
            "Cold Days",
            "Stargazing",
            "Moonlit"};

    /**
     * Wraps the array in a fixed-size list view and scans it with String.equals, so the match is
     * exact and case-sensitive: "Sunrise" returns true, "sunrise" returns false, and null returns
     * false.
     */
    public static boolean isActivityMonitoredLastSeen(String activity){
        return Arrays.asList(lstMonitoredLastSeenActivities).contains(activity);
    }





    /**
     * Fifteen daytime names, tested by isDayEvent and copied by getEventList. None of them appears
     * in the night, evening or all-day arrays, so the merged list gets no duplicates from them.
     */
    String[] lstDayEvents = {
            "Beach",
            "Picnic",
            "Air Quality",
            "Sunscreen",
            "Sunrise",
            "Sunset",
            "Sunny",
            "Photoshoot",
            "Jogging",
            "Frizzy Hair",
            "Kiting",
            "Serene Day",
            "Cold Days",
            "Magical Rainbow",
            "Drying Laundry"};


    /**
     * Night names for isNightEvent; "New Moon" is kept in its own evening array, so
     * isNightEvent("New Moon") is false.
     */
    String[] lstNightEvents = {
            "Stargazing",
            "Moonlit",
            "Cold Nights",
            "Outdoor Evening"
    };

    String[] lstEveningEvents = { "New Moon"};

    /**
     * Thirteen names not tied to a part of the day; seven of them (the Weekend, Weekly, Tomorrow,
     * Tides and three Activities entries) are stripped again by getEditableEventList.
     */
    String[] lstAllDayEvents = {
            "Windy",
            "Weekend",
            "Tomorrow Activities",
            "Weekly Activities",
            "Weekend Activities",
            "Temperature Extremes",
            "Weekly",
            "Rain Dance",
            "Camping",
            "Tides",
            "Rain",
            "Tomorrow",
            "Severe Weather"
    };

    /**
     * Written out by hand rather than built from the group arrays, so adding a name to a group
     * does not add it here; for example "Photoshoot" is a day event but is absent from this list.
     */
    public String[] lstActivityEvents = {
            "Beach",
            "Picnic",
            "Cold Days",
            "Sunscreen",
            "Cold Nights",
            "Serene Day",
            "Frizzy Hair",
            "Air Quality",
            "Sunrise",
            "Sunset",
            "Sunny",
            "Jogging",
            "Kiting",
            "Magical Rainbow",
            "Stargazing",
            "Camping",
            "Moonlit",
            "New Moon",
            "Outdoor Evening",
            "Rain",
            "Windy",
            "Drying Laundry"
    };

    /**
     * Five names, each also present in lstDayEvents; isMidMorningEvent tests against this array
     * only.
     */
    String[] lstMidMorningEvents = {
            "Beach",
            "Picnic",
            "Photoshoot",
            "Kiting",
            "Drying Laundry"
    };


    /**
     * Twenty-two names drawn from the day, night, evening and all-day groups alike; static, so
     * isProEvent can be answered without building the condition table.
     */
    public static String[] lst_proEvents = {
            "Air Quality",
            "Sunrise",
            "Temperature Extremes",
            "Cold Days",
            "Cold Nights",
            "Severe Weather",
            "Outdoor Evening",
            "Sunscreen",
            "Sunset",
            "Photoshoot",
            "Stargazing",
            "Moonlit",
            "New Moon",
            "Tides",
            "Camping",
            "Kiting",
            "Serene Day",
            "Beach",
            "Frizzy Hair",
            "Magical Rainbow",
            "Rain Dance",
            "Sunny"
    };

    /**
     * Same exact, case-sensitive scan as isActivityMonitoredLastSeen; null or unknown names return
     * false.
     */
    public static boolean isProEvent(String strEvent){
        return Arrays.asList(lst_proEvents).contains(strEvent);
    }

    /**
     * Returns a boxed Boolean, but it is never null because List.contains yields a primitive that
     * is autoboxed.
     */
    public Boolean isDayEvent(String strEvent){
        return Arrays.asList(lstDayEvents).contains(strEvent);
    }

    /**
     * Builds a new ArrayList on every call, so callers may change the result freely; it holds the
     * day, night, all-day and evening names, 15 + 4 + 13 + 1 = 33 entries, with no duplicates.
     */
    public List<String> getEventList(){
        List<String> lstEvents = new ArrayList<>();

        for (String strEvent:lstDayEvents){
            lstEvents.add(strEvent);
        }

        for (String strEvent:lstNightEvents){
            lstEvents.add(strEvent);
        }

        for (String strEvent:lstAllDayEvents){
            lstEvents.add(strEvent);
        }

        for (String strEvent:lstEveningEvents){
            lstEvents.add(strEvent);
        }

        // Sorting by natural String order discards the group order. All names start with a
        // capital, so it is effectively alphabetical: "Sunny" comes before "Sunrise" ('n' < 'r'),
        // then "Sunscreen" before "Sunset" ('c' < 'e').
        Collections.sort(lstEvents);

        return lstEvents;
    }

    /**
     * Returns the sorted event list minus nine fixed names, leaving 24 entries.
     */
    public List<String> getEditableEventList(){
        List<String> lstEvents = getEventList();

        // indexOf returns an int, so this calls remove(int) and removes by position. Each index is
        // looked up again after the previous removal, so shifting positions is harmless. Every one
        // of the nine names is present exactly once; if one were taken out of the source arrays,
        // indexOf would return -1 and remove would throw IndexOutOfBoundsException.
        lstEvents.remove(lstEvents.indexOf("Weekend"));
        lstEvents.remove(lstEvents.indexOf("Weekly"));
        lstEvents.remove(lstEvents.indexOf("Tomorrow"));
        lstEvents.remove(lstEvents.indexOf("New Moon"));
        lstEvents.remove(lstEvents.indexOf("Tides"));
        lstEvents.remove(lstEvents.indexOf("Air Quality"));
        lstEvents.remove(lstEvents.indexOf("Tomorrow Activities"));
        lstEvents.remove(lstEvents.indexOf("Weekly Activities"));
        lstEvents.remove(lstEvents.indexOf("Weekend Activities"));

        return lstEvents;
    }

    public Boolean isNightEvent(String strEvent){
        return Arrays.asList(lstNightEvents).contains(strEvent);
    }

    /**
     * Only "New Moon" answers true here.
     */
    public Boolean isEveningEvent(String strEvent){
        return Arrays.asList(lstEveningEvents).contains(strEvent);
    }

    /**
     * Returns a primitive boolean, unlike isDayEvent and isNightEvent, which return boxed
     * Booleans.
     */
    public boolean isMidMorningEvent(String strEvent){
        return Arrays.asList(lstMidMorningEvents).contains(strEvent);
    }


    /**
     * Rows are event names and columns are condition names. A threshold column such as "Wind
     * Gusts" is usually paired with a "Wind Gusts Parameter" column holding 1.0 or -1.0. Being a
     * field initializer, this runs before the constructor body, so every put there finds the table
     * ready. Putting to an existing cell replaces its value.
     */
    Table<String, String, Double> specialEvents = HashBasedTable.create();

    public void getSpecialEventConditionParameters(){



    }

    /**
     * Fills the table with the built-in defaults on every construction; getSpecialEventCondition
     * consults these only when shared preferences hold no override for the same event and
     * condition.
     */
    public specialEventConditions() {
        specialEvents.put("Beach","Temperature",22.0); //Warm outdoor weather
        specialEvents.put("Beach","Temperature Max",30.0); //outdoor weather
        specialEvents.put("Beach","Precipitation Probability",0.25); //outdoor weather
        specialEvents.put("Beach","Precipitation Intensity",0.2); //outdoor weather
        specialEvents.put("Beach","Wind Gusts",11.0); //outdoor weather
        specialEvents.put("Beach","Cloud Cover",0.7); //outdoor weather

        // Beach markers: Temperature gets 1.0 and every other condition gets -1.0. The existing
        // notes mark the Sunny and Temperature Extremes thresholds that carry -1.0 as "Less than",
        // so by that pairing -1.0 goes with an upper limit and 1.0 with a lower one.
        specialEvents.put("Beach","Temperature Parameter",1.0);
        specialEvents.put("Beach","Temperature Max Parameter",-1.0);
        specialEvents.put("Beach","Precipitation Probability Parameter",-1.0);
        specialEvents.put("Beach","Precipitation Intensity Parameter",-1.0);
        specialEvents.put("Beach","Wind Gusts Parameter",-1.0);
        specialEvents.put("Beach","Cloud Cover Parameter",-1.0);

        // Reverses the Beach pattern: Temperature 13.0 carries -1.0 and Temperature Max 30.0
        // carries 1.0. These match the literals getAlertValue returns for "Low Temp" and "High
        // Temp" in Celsius, but the two places are separate and must be edited together.
        specialEvents.put("Temperature Extremes","Temperature",13.0); //Less than...
        specialEvents.put("Temperature Extremes","Temperature Max",30.0); //outdoor weather

        specialEvents.put("Temperature Extremes","Temperature Parameter",-1.0);
        specialEvents.put("Temperature Extremes","Temperature Max Parameter",1.0);

        specialEvents.put("Sunny","Cloud Cover",0.45); // Less than
        specialEvents.put("Sunny","Cloud Cover Parameter",-1.0);


        // Drying Laundry has no Temperature Max cell, so getSpecialEventCondition("Drying
        // Laundry", "Temperature Max") with no stored preference returns -1.0, and
        // getSpecialEventConditionParameter for it returns null.
        specialEvents.put("Drying Laundry","Temperature",21.0);
        specialEvents.put("Drying Laundry","Precipitation Probability",0.25);
        specialEvents.put("Drying Laundry","Precipitation Intensity",0.5);
        specialEvents.put("Drying Laundry","Wind Gusts",15.0);
        specialEvents.put("Drying Laundry","Humidity",0.9);


        specialEvents.put("Drying Laundry","Temperature Parameter",1.0);
        specialEvents.put("Drying Laundry","Precipitation Probability Parameter",-1.0);
        specialEvents.put("Drying Laundry","Precipitation Intensity Parameter",-1.0);
        specialEvents.put("Drying Laundry","Wind Gusts Parameter",-1.0);
        specialEvents.put("Drying Laundry","Humidity Parameter",-1.0);

        // Jogging uses the same six conditions as Beach, with the same marker signs but a wider
        // temperature band of 9.0 to 28.0.
        specialEvents.put("Jogging","Temperature",9.0);
        specialEvents.put("Jogging","Temperature Max",28.0);
        specialEvents.put("Jogging","Precipitation Probability",0.24);
        specialEvents.put("Jogging","Precipitation Intensity",0.6);
        specialEvents.put("Jogging","Wind Gusts",15.0);
        specialEvents.put("Jogging","Humidity",0.9);

        specialEvents.put("Jogging","Temperature Parameter",1.0);
        specialEvents.put("Jogging","Temperature Max Parameter",-1.0);
        specialEvents.put("Jogging","Precipitation Probability Parameter",-1.0);
        specialEvents.put("Jogging","Precipitation Intensity Parameter",-1.0);
        specialEvents.put("Jogging","Wind Gusts Parameter",-1.0);
        specialEvents.put("Jogging","Humidity Parameter",-1.0);


        specialEvents.put("Picnic","Temperature",18.0);
        specialEvents.put("Picnic","Temperature Max",30.0);
        specialEvents.put("Picnic","Precipitation Probability",0.18);
        specialEvents.put("Picnic","Precipitation Intensity",0.1);
        specialEvents.put("Picnic","Wind Gusts",12.0);

        specialEvents.put("Picnic","Temperature Parameter",1.0);
        specialEvents.put("Picnic","Temperature Max Parameter",-1.0);
        specialEvents.put("Picnic","Precipitation Probability Parameter",-1.0);
        specialEvents.put("Picnic","Precipitation Intensity Parameter",-1.0);
        specialEvents.put("Picnic","Wind Gusts Parameter",-1.0);



        specialEvents.put("Photoshoot","Temperature",14.0);
        specialEvents.put("Photoshoot","Temperature Max",30.0);
        specialEvents.put("Photoshoot","Precipitation Probability",0.25);
        specialEvents.put("Photoshoot","Precipitation Intensity",0.5);
        specialEvents.put("Photoshoot","Wind Gusts",13.0);

        specialEvents.put("Photoshoot","Temperature Parameter",1.0);
        specialEvents.put("Photoshoot","Temperature Max Parameter",-1.0);
        specialEvents.put("Photoshoot","Precipitation Probability Parameter",-1.0);
        specialEvents.put("Photoshoot","Precipitation Intensity Parameter",-1.0);
        specialEvents.put("Photoshoot","Wind Gusts Parameter",-1.0);


        // Rain is one of the few rows whose precipitation markers are 1.0, the opposite of the
        // outdoor-activity rows. Rain Dance below uses the same two columns with higher values,
        // 0.4 and 1.0.
        specialEvents.put("Rain","Precipitation Probability",0.25);
        specialEvents.put("Rain","Precipitation Intensity",0.5);

        specialEvents.put("Rain","Precipitation Probability Parameter",1.0);
        specialEvents.put("Rain","Precipitation Intensity Parameter",1.0);


        specialEvents.put("Rain Dance","Precipitation Probability",0.4);
        specialEvents.put("Rain Dance","Precipitation Intensity",1.0);

        specialEvents.put("Rain Dance","Precipitation Probability Parameter",1.0);
        specialEvents.put("Rain Dance","Precipitation Intensity Parameter",1.0);


        specialEvents.put("Kiting","Temperature",18.0);
        specialEvents.put("Kiting","Precipitation Probability",0.3);
        specialEvents.put("Kiting","Precipitation Intensity",0.6);
        specialEvents.put("Kiting","Wind Gusts",13.0);

        specialEvents.put("Kiting","Temperature Parameter",1.0);
        specialEvents.put("Kiting","Precipitation Probability Parameter",-1.0);
        specialEvents.put("Kiting","Precipitation Intensity Parameter",-1.0);
        specialEvents.put("Kiting","Wind Gusts Parameter",-1.0);


        // Windy's Wind Gusts 14.0 carries 1.0, while Kiting's 13.0 above carries -1.0. The same
        // 14.0 is also returned by getAlertValue("Wind"), as a separate literal.
        specialEvents.put("Windy","Wind Gusts",14.0);
        specialEvents.put("Windy","Wind Gusts Parameter",1.0);

        specialEvents.put("Stargazing","Temperature",5.0);
        specialEvents.put("Stargazing","Precipitation Probability",0.3);
        specialEvents.put("Stargazing","Precipitation Intensity",0.6);
        specialEvents.put("Stargazing","Cloud Cover",0.5);

        specialEvents.put("Stargazing","Temperature Parameter",1.0);
        specialEvents.put("Stargazing","Precipitation Probability Parameter",-1.0);
        specialEvents.put("Stargazing","Precipitation Intensity Parameter",-1.0);
        specialEvents.put("Stargazing","Cloud Cover Parameter",-1.0);


        // Sunrise, Sunset and Moonlit each hold only Cloud Cover 0.5 with -1.0; Sunny uses 0.45.
        specialEvents.put("Sunrise","Cloud Cover",0.5);
        specialEvents.put("Sunrise","Cloud Cover Parameter",-1.0);

        specialEvents.put("Sunset","Cloud Cover",0.5);
        specialEvents.put("Sunset","Cloud Cover Parameter",-1.0);

        specialEvents.put("Serene Day","Temperature",21.0);
        specialEvents.put("Serene Day","Temperature Max",27.0);
        specialEvents.put("Serene Day","Precipitation Probability",0.3);
        specialEvents.put("Serene Day","Precipitation Intensity",0.6);
        specialEvents.put("Serene Day","Wind Gusts",11.0);
        specialEvents.put("Serene Day","Cloud Cover",0.3);
        specialEvents.put("Serene Day","Humidity",0.73);


        specialEvents.put("Serene Day","Temperature Parameter",1.0);
        specialEvents.put("Serene Day","Temperature Max Parameter",-1.0);
        specialEvents.put("Serene Day","Precipitation Probability Parameter",-1.0);
        specialEvents.put("Serene Day","Precipitation Intensity Parameter",-1.0);
        specialEvents.put("Serene Day","Wind Gusts Parameter",-1.0);
        specialEvents.put("Serene Day","Cloud Cover Parameter",-1.0);
        specialEvents.put("Serene Day","Humidity Parameter",-1.0);

        // Frizzy Hair is the row where every marker is 1.0: Temperature 24.0, Wind Gusts 14.0 and
        // Humidity 0.8.
        specialEvents.put("Frizzy Hair","Temperature",24.0);
        specialEvents.put("Frizzy Hair","Wind Gusts",14.0);
        specialEvents.put("Frizzy Hair","Humidity",0.8);

        specialEvents.put("Frizzy Hair","Temperature Parameter",1.0);
        specialEvents.put("Frizzy Hair","Wind Gusts Parameter",1.0);
        specialEvents.put("Frizzy Hair","Humidity Parameter",1.0);


        specialEvents.put("Moonlit","Cloud Cover",0.5);
        specialEvents.put("Moonlit","Cloud Cover Parameter",-1.0);


        specialEvents.put("Magical Rainbow","Precipitation Probability",0.4);
        specialEvents.put("Magical Rainbow","Precipitation Intensity",0.1);
        specialEvents.put("Magical Rainbow","Cloud Cover",0.7);

        specialEvents.put("Magical Rainbow","Precipitation Probability Parameter",-1.0);
        specialEvents.put("Magical Rainbow","Precipitation Intensity Parameter",-1.0);
        specialEvents.put("Magical Rainbow","Cloud Cover Parameter",-1.0);

        // Cold Nights uses Temperature with -1.0, while Cold Days below uses Temperature Max with
        // -1.0.
        specialEvents.put("Cold Nights","Temperature",10.0);
        specialEvents.put("Cold Nights","Temperature Parameter",-1.0);


        specialEvents.put("Camping","Temperature",10.0);
        specialEvents.put("Camping","Precipitation Probability",0.3);
        specialEvents.put("Camping","Precipitation Intensity",0.6);
        specialEvents.put("Camping","Wind Gusts",11.0);

        specialEvents.put("Camping","Temperature Parameter",1.0);
        specialEvents.put("Camping","Precipitation Probability Parameter",-1.0);
        specialEvents.put("Camping","Precipitation Intensity Parameter",-1.0);
        specialEvents.put("Camping","Wind Gusts Parameter",-1.0);


        specialEvents.put("Outdoor Evening","Temperature",15.0);
        specialEvents.put("Outdoor Evening","Precipitation Probability",0.3);
        specialEvents.put("Outdoor Evening","Precipitation Intensity",0.6);
        specialEvents.put("Outdoor Evening","Wind Gusts",8.0);

        specialEvents.put("Outdoor Evening","Temperature Parameter",1.0);
        specialEvents.put("Outdoor Evening","Precipitation Probability Parameter",-1.0);
        specialEvents.put("Outdoor Evening","Precipitation Intensity Parameter",-1.0);
        specialEvents.put("Outdoor Evening","Wind Gusts Parameter",-1.0);

        // These rows hold a lone Temperature cell with no marker. Their presence alone makes
        // getSpecialEvent return true and lets getSpecialEventIcon get past its row check;
        // deleting one makes the icon lookup return -1. "High tide", "Low tide" and "Holidays"
        // exist only here, not in any name array.
        specialEvents.put("Weekend","Temperature",5.0);
        // Although placed among the placeholder rows, Cold Days is a real threshold pair:
        // Temperature Max 14.0 with -1.0.
        specialEvents.put("Cold Days","Temperature Max",14.0);
        specialEvents.put("Cold Days","Temperature Max Parameter",-1.0);
        specialEvents.put("Weekly","Temperature",5.0);
        specialEvents.put("High tide","Temperature",5.0);
        specialEvents.put("Low tide","Temperature",5.0);
        specialEvents.put("Tides","Temperature",5.0);
        specialEvents.put("Holidays","Temperature",5.0);
        specialEvents.put("Tomorrow","Temperature",5.0);
        specialEvents.put("Tomorrow Activities","Temperature",5.0);
        specialEvents.put("Weekly Activities","Temperature",5.0);
        specialEvents.put("Weekend Activities","Temperature",5.0);
        specialEvents.put("New Moon","Temperature",0.0);
        specialEvents.put("Air Quality","Temperature",0.0);
        // Unlike the other rows in this block, Severe Weather gets a marker for this Temperature
        // cell (1.0, set below) plus three further conditions.
        specialEvents.put("Severe Weather","Temperature",0.0);

        specialEvents.put("Severe Weather","Temperature Max",43.0);
        specialEvents.put("Severe Weather","Precipitation Intensity",40.0);
        specialEvents.put("Severe Weather","Wind Gusts",21.0);
        specialEvents.put("Severe Weather","Temperature Parameter",1.0);
        specialEvents.put("Severe Weather","Temperature Max Parameter",-1.0);
        specialEvents.put("Severe Weather","Precipitation Intensity Parameter",1.0);
        specialEvents.put("Severe Weather","Wind Gusts Parameter",1.0);

        // Sunscreen is the only row with a UV column; its 7.0 equals the getAlertValue("UV")
        // literal, which is kept separately.
        specialEvents.put("Sunscreen","UV",7.0);
        specialEvents.put("Sunscreen","UV Parameter",1.0);
    }


    /**
     * Tests a single exact cell, so checking a marker needs the full column name, for example
     * ("Beach", "Wind Gusts Parameter"). Overrides held in shared preferences do not count.
     */
    public boolean checkKeyExists(String strEvent, String strEventPartner){
        if (specialEvents.contains(strEvent, strEventPartner)){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Null until setContext is called; getSpecialEventCondition returns -1.0 while it is null, and
     * getAlertValue hands it to MainActivity.getUnits.
     */
    Context context;

    public void setContext(Context context) {
        this.context = context;
    }


    //gets the comparison direction (1 or -1) stored for a condition of an event, or null if none is set


    public Double getSpecialEventConditionParameter(String strEvent, String strEventPartner){
        try {
            // Example: ("Beach", "Wind Gusts") looks up column "Wind Gusts Parameter" and returns
            // -1.0. ("Weekend", "Temperature") finds no marker cell, logs, and falls through to
            // null.
            String strEventPartnerParameter = strEventPartner + " Parameter";
            if (  specialEvents.get(strEvent,strEventPartnerParameter) != null){
            return specialEvents.get(strEvent,strEventPartnerParameter);
            }else{
                Log.i("SpecialEvent","No Parameter Set For "+strEvent+" "+strEventPartnerParameter);

            }

        }catch(Exception e){
            e.printStackTrace();
        }
        // Null stands for both a missing marker and a caught exception, so callers must check for
        // null before unboxing into a double.
        return null;
    }

    //gets the condition value from shared preferences, falling back to the defaults above

    public Double getSpecialEventCondition(String strEvent, String strEventPartner){

        try {

            // Throwing inside the try sends control to the catch below, which prints the trace and
            // falls through to the final return, so a missing context yields -1.0 rather than an
            // exception.
            if (context == null){
                Log.i("Sky", "specialEventConditions context is null");
                throw new Exception("context is null");
            }
            // Overrides are stored as strings under keys like "Sky:Beach:Temperature"; the "N/A"
            // default is how an absent preference is recognised.
            String strAlertSet = PreferenceManager.getDefaultSharedPreferences(context).getString("Sky:"+strEvent+":"+strEventPartner, "N/A");

            // With no override the table default is used: ("Beach", "Temperature") returns 22.0,
            // while ("Windy", "Temperature") has no cell and returns -1.0, the same value used for
            // errors, so callers cannot tell the two apart.
            if (strAlertSet.equals("N/A")){
                if (  specialEvents.get(strEvent,strEventPartner) != null) {
                    return specialEvents.get(strEvent,strEventPartner);
                }
                return -1.0;
            }else{
               // A stored override wins even for conditions that have no table cell: "25" returns
               // 25.0. A value that does not parse throws NumberFormatException, which is caught,
               // and the method returns -1.0.
               return Double.parseDouble(strAlertSet);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        return -1.0;
    }






    /**
     * Compares with strEvent.equals, so a null name throws NullPointerException. Every one of the
     * 33 names from getEventList, and "Holidays", has a sentence here; "High tide", "Low tide" and
     * any unknown name get the empty string.
     */
    public String getSpecialEventExplanation(String strEvent){

            if (strEvent.equals("Beach")){
                 return "Warm outdoor weather conditions.";
            }else if (strEvent.equals("Picnic")){
                return "Cool, calm and relaxed weather.";
            }else if (strEvent.equals("Sunrise")){
                return "Clear skies at the time of sunrise.";
            }else if (strEvent.equals("Sunset")){
                return "Clear skies at the time of sunset.";
            }else if (strEvent.equals("Photoshoot")){
                return "Gentle weather conditions for an outdoor photo shoot.";
            }else if (strEvent.equals("Jogging")){
                return "Ideal weather conditions for an outdoor workout.";
            }else if (strEvent.equals("Frizzy Hair")){
                return "High humidity and windy weather conditions.";
            }else if (strEvent.equals("Kiting")){
                return "Gentle wind gusts for a kite in the sky.";
            }else if (strEvent.equals("Serene Day")){
                return "Clear and crisp weather conditions to make you smile.";
            }else if (strEvent.equals("Drying Laundry")){
                return "Good outdoor weather conditions with low humidity.";
            }else if (strEvent.equals("Magical Rainbow")){
                return "Perfect weather conditions for a rainbow.";
            }else if (strEvent.equals("Rain")){
                return "Rainy weather conditions.";
            }else if (strEvent.equals("Windy")){
                return "Weather conditions with high levels of wind.";
            }else if (strEvent.equals("Cold Days")){
                return "Low temperature ranges throughout the day.";
            }else if (strEvent.equals("Rain Dance")){
                return "Heavier rainfall expectations.";
            }else if (strEvent.equals("Stargazing")){
                return "Starlit night skies with low humidity.";
            }else if (strEvent.equals("Moonlit")){
                return "Clear evening skies with a good chance to view the moon.";
            }else if (strEvent.equals("Cold Nights")){
                return "Low temperature ranges during the evening.";
            }else if (strEvent.equals("Outdoor Evening")){
                return "Beautiful outdoor evening weather conditions.";
            }else if (strEvent.equals("Camping")){
                return "Suitable outdoor weather conditions throughout the night.";
            }else if (strEvent.equals("Severe Weather")){
                return "Severe rain, wind, or extreme temperature ranges.";
            }else if (strEvent.equals("Weekly")){
                return "Weekly forecast of the weather ahead.";
            }else if (strEvent.equals("Holidays")) {
                return "Days to look forward to and plan ahead";
            }else if (strEvent.equals("Tides")){
                return "Weather conditions during the change of tides.";
            }else if (strEvent.equals("Tomorrow")) {
                return "Tomorrow's weather conditions.";
            }else if (strEvent.equals("Weekend")) {
                return "Weekend weather conditions.";
            }else if (strEvent.equals("Sunny")){
                return "Clear and sunny outdoor weather.";
            }else if (strEvent.equals("New Moon")){
                return "The next new moon occurrence.";
            }else if (strEvent.equals("Air Quality")){
                return "A gauge of the air quality in your area.";
            }else if (strEvent.equals("Temperature Extremes")){
                return "Extreme temperature lows and highs.";
            }else if (strEvent.equals("Sunscreen")){
                return "High amounts of UV rays in the air";
            }else if (strEvent.equals("Tomorrow Activities")){
                return "Weather filters that suit tomorrow's weather.";
            }else if (strEvent.equals("Weekly Activities")){
                return "Weather filters that suit the week ahead.";
            }else if (strEvent.equals("Weekend Activities")){
                return "Weather filters that suit the weekend.";
            }else{
                return "";
                }
    }

    /**
     * True for any event with at least one table cell, including the placeholder rows; it ignores
     * the time-of-day arrays and shared preferences.
     */
    public Boolean getSpecialEvent(String strEvent){
        if (specialEvents.containsRow(strEvent)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Maps a name to a drawable in two steps: first name to an int id, then id to a resource. The
     * initial R.mipmap.sun is always replaced, because every path through the second switch
     * assigns intIcon.
     */
    public int getSpecialEventIcon(String icon){
        int intIcon = R.mipmap.sun;
        int intId = -1;
        // The row check comes before either switch, so any name without a table row returns -1,
        // which is not a resource id; callers must test for it. Example: "Kiting" has a row, maps
        // to id 1 and returns R.mipmap.kiting.
        boolean blnIconPresent = getSpecialEvent(icon);

        if (!blnIconPresent){
            Log.i("SE-Conditions", icon + " icon not found");
            return -1;
        }

        // Names with no case here leave intId at -1. For example "Weekly" has a table row but no
        // case, so the second switch reaches default and returns R.drawable.ic_launcher.
        switch (icon) {
            case "wind":
                intId = 26;
                break;
            case "Windy":
                intId = 32;
                break;
            case "Camping":
                intId = 0;
                break;
            case "Kiting":
                intId = 1;
                break;
            case "Air Quality":
                intId = 2;
                break;
            case "Picnic":
                intId = 3;
                break;
            case "Severe Weather":
                intId = 4;
                break;
            case "partly-cloudy-night":
                intId = 5;
                break;
            case "Low tide":
                intId = 6;
                break;
            case "Sunset":
                intId = 7;
                break;
            case "Serene Day":
                intId = 8;
                break;
            case "Outdoor Evening":
                intId = 9;
                break;
            case "Weekend":
                intId = 10;
                break;
            case "Moonlit":
                intId = 11;
                break;
            case "cloudy":
                intId = 12;
                break;
            case "clear-day":
                intId = 13;
                break;
            case "Tomorrow":
                intId = 14;
                break;
            case "Cold Days":
                intId = 15;
                break;
            case "Frizzy Hair":
                intId = 16;
                break;
            case "Holidays":
                intId = 17;
                break;
            case "Drying Laundry":
                intId = 18;
                break;
            case "Sunrise":
                intId = 19;
                break;
            case "Rain Dance":
                intId = 20;
                break;
            case "fog":
                intId = 21;
                break;
            case "Logo":
                intId = 22;
            break;


            // Three names share id 23, which the second switch maps to R.mipmap.rainy.
            case "rain":
            case "Rain":
            case "sleet":
                intId = 23;
                break;

            case "Tomorrow Activities":
                intId = 27;
                break;
            case "Stargazing":
                intId = 28;
                break;
            case "Beach":
                intId = 29;
                break;

            case "Sunny":
                intId = 30;
                break;
            case "Tides":
                intId = 31;
                break;
            case "Magical Rainbow":
                intId = 33;
                break;
            case "snow":
                intId = 25;
                    break;
            case "Jogging":
                intId = 35;
                break;
            case "Sunscreen":
                intId = 36;
                break;
            case "Weekly Activities":
                intId = 37;
                break;
            case "Temperature Extremes":
                intId = 38;
                break;
            case "Cold Nights":
                intId = 39;
                break;
            case "High tide":
                intId = 40;
                break;
            case "New Moon":
                intId = 41;
                break;
            case "Weekend Activities":
                intId = 42;
                break;
            case "Photoshoot":
                intId = 43;
                break;
            case "clear-night":
                intId = 44;
                break;
            case "partly-cloudy-day":
                intId = 45;
                break;

        }

        // Ids without a case, including -1 and 34, fall to the default launcher icon.
        switch(intId) {
            case 0:
                intIcon = R.mipmap.camping;
                break;
            case 1:
                intIcon = R.mipmap.kiting;
                break;
            case 2:
                intIcon = R.mipmap.aqi;
                break;
            case 3:
                intIcon = R.mipmap.picnic;
                break;
            case 4:
                intIcon = R.mipmap.storm;
                break;
            case 5: //partly-cloudy-night
                intIcon = R.mipmap.partly_cloudy_night;
                break;
            case 6:
                intIcon = R.mipmap.low_tide;
                break;
            case 7: //Sunset
                intIcon = R.mipmap.sunset;
                break;
            case 8:
                intIcon = R.mipmap.happyday;
                break;
            case 9: //Outdoor Evening
                intIcon = R.mipmap.romanticevening;
                break;
            case 10: //Weekend
                intIcon = R.mipmap.weekend;
                break;
            case 11: //Moonlit
                intIcon = R.mipmap.moonlit;
                break;
            case 12:
                intIcon = R.mipmap.cloudy;
                break;
            case 13:
                intIcon = R.mipmap.sun;
                break;
            // Tomorrow (id 14) reuses the weekend drawable, the same one as Weekend (id 10).
            case 14:
                intIcon = R.mipmap.weekend;
                break;
            case 15:
                intIcon = R.mipmap.coldday;
                break;
            case 16:
                intIcon = R.mipmap.hairday;
                break;
            case 17:
                intIcon = R.mipmap.holidays;
                break;
            case 18:
                intIcon = R.mipmap.clothes;
                break;
            case 19: //SunRise
                intIcon = R.mipmap.sunrise;
                break;
            case 20: //rainDance
                intIcon = R.mipmap.raindance;
                break;
            // Ids 21, 26 and 32 (fog, wind and Windy) all resolve to R.mipmap.windy.
            case 21: //fog
                intIcon = R.mipmap.windy;
                break;
            case 22: //Logo
                intIcon = R.mipmap.logo_01xxxhdpi;
                break;
            case 23: //weather rain, sleet
            // No name maps to id 24 in the first switch; it shares the rainy drawable with 23.
            case 24: //weather rain
                intIcon = R.mipmap.rainy;
                break;
            case 25: //snow
                intIcon = R.mipmap.snow;
                break;
            case 26: //wind
                intIcon = R.mipmap.windy;
                break;
            case 27: // Tomorrow Activities
                intIcon = R.mipmap.tomorrowactivity;
                break;
            case 28: // Stargazing
                intIcon = R.mipmap.stars;
                break;
            case 29: // Beach
                intIcon = R.mipmap.beach;
                break;
            case 30: // Sunny
                intIcon = R.mipmap.sun;
                break;
            case 31: // Tides
                intIcon = R.mipmap.tide;
                break;
            case 32:
                intIcon = R.mipmap.windy;
                break;
            case 33: // Rainbow
                intIcon = R.mipmap.rainbow;
                break;
            case 35: // Jogging (running)
                intIcon = R.mipmap.running;
                break;
            case 36: // Sunscreen
                intIcon = R.mipmap.sunscreen;
                break;
            case 37: // Weekly activities
                intIcon = R.mipmap.weeklyactivity;
                break;
            case 38: // Temperature Extremes
                intIcon = R.mipmap.temperature;
                break;
            case 39: // Cold Nights
                intIcon = R.mipmap.cuddly;
                break;
            case 40: // High Tide
                intIcon = R.mipmap.high_tide;
                break;
            case 41: // New Moon
                intIcon = R.mipmap.newmoon;
                break;
            case 42: // Weekend Activities
                intIcon = R.mipmap.weekendactivity;
                break;
            case 43: // Photoshoot icon
                intIcon = R.mipmap.photoshoot;
                break;
            case 44: // Clear Night icon
                intIcon = R.mipmap.moon;
                break;
            case 45: // partly-cloudy-day icon
                intIcon = R.mipmap.partly_cloud;
                break;

            default:
                intIcon = R.drawable.ic_launcher;
                break;
        }

        return intIcon;

    }



    /**
     * Returns a fixed default alert threshold for each alert kind, with the temperature ones
     * expressed in the user's unit. An unknown kind returns 0.0, and a null argument throws
     * NullPointerException because Java's switch on a String dereferences it.
     */
    public Double getAlertValue(String strActivity){
        switch (strActivity){
            case "High Temp":
                // Only the exact string "C" keeps Celsius; any other value returned by getUnits
                // takes the converted branch.
                if (MainActivity.getUnits(context).equals("C")){
                    return 30.0;
                }else{
                    // The converter is given and returns a String here; a non-numeric result would
                    // make parseDouble throw, and nothing in this method catches it.
                    return Double.parseDouble(MainActivity.convertCelsiusFarenheit("30.0"));
                }
            case "Low Temp":
                if (MainActivity.getUnits(context).equals("C")){
                    return 13.0;
                }else{
                    return Double.parseDouble(MainActivity.convertCelsiusFarenheit("13.0"));
                }
            case "Rain Probability":
                // "Rain Probability" and "Rain" both return 0.6, and "Humidity" returns 75.0;
                // these literals are independent of the table's Rain and Humidity cells.
                return 0.6;
            case "Wind":
                return 14.0;
            case "Rain":
                return 0.6;
            case "UV":
                return 7.0;
            case "AQI":
                return 3.0;
            case "Humidity":
                return 75.0;
        }
        return 0d;
    }


}
