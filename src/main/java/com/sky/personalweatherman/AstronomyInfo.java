/*
 * Keeps sun and moon data per location and date, caching it in a semicolon-separated file in the
 * app's files directory. Given a Context, the constructor opens or creates that file.
 * loadAstronomyData first calls purgeOldData to rewrite the file without rows older than two days,
 * then reads the remaining rows into storedAstronomyData, and a matching row is reused. Otherwise
 * downloadAstronomyData fetches a record through weatherHandler, adds it to the list and appends
 * it with writeAstronomyData. Without a Context no file is read and the download path is taken
 * directly.
 */
package com.sky.personalweatherman;

import android.content.Context;
import android.util.Log;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AstronomyInfo implements Serializable{

    /**
     * Static, so it is shared across instances: each constructor call with a Context reassigns it,
     * and writeAstronomyData appends to whichever file was set last.
     */
    public static File astronomyFile;
    /**
     * Each map loaded from the file is keyed Date, Location and the thirteen names getKey returns;
     * lookups scan the list in insertion order and return the first match.
     */
    private ArrayList<LinkedHashMap<String, String>> storedAstronomyData;
    private String csvAstronomyFile = "sky_astronomy.csv";
    private weatherHandler wHandler;
    private Context context;
    /**
     * Holds the record found in the cache for this address and date; when the data comes from a
     * download it stays the empty map created in the constructor.
     */
    private LinkedHashMap<String, String> astronomyData;
    /**
     * Expected as an English weekday abbreviation followed by dd/MM/yyyy, the form that both the
     * file rows and downloadAstronomyData parse.
     */
    private String date;
    private String address;
    private String lat;
    private String lng;

    /**
     * Codes for getKey, which turns each into the map key of that value, e.g. MOONRISE (8) gives
     * "moonrise".
     */
    public final static int SUNRISE = 1;
    public final static int SUNSET = 2;
    public final static int NOON = 3;
    public final static int DAY_LENGTH = 4;
    public final static int SUN_ALTITUDE = 5;
    public final static int SUN_DISTANCE = 6;
    public final static int SUN_AZIMUTH = 7;
    public final static int MOONRISE = 8;
    public final static int MOONSET = 9;
    public final static int MOON_ALTITUDE = 10;
    public final static int MOON_DISTANCE = 11;
    public final static int MOON_AZIMUTH = 12;
    public final static int MOON_ANGLE = 13;

    public AstronomyInfo(Context context, String date, String address, String lat, String lng){
        try {
            this.context = context;
            this.date = date;
            this.address = address;
            this.lat = lat;
            this.lng = lng;
            wHandler = new weatherHandler();

            storedAstronomyData = new ArrayList<>();
            astronomyData = new LinkedHashMap<>();

            // With no Context there is no files directory, so nothing is loaded and the record is
            // fetched straight away.
            if (context == null) {
                //download data from AstronomyAPi
                downloadAstronomyData(date, address, lat, lng);
            } else{

                // Load Astronomy file
                astronomyFile = new File(context.getFilesDir() + "/" + csvAstronomyFile);
                // An empty new file can still be opened by the purge and load below; it loads as
                // an empty list, so doesAstronomyDataExist returns false and a download follows.
                if (!astronomyFile.exists()) {
                    astronomyFile.createNewFile();
                }
                // The load must run first, because doesAstronomyDataExist searches the list that
                // the load fills.
                if ((loadAstronomyData() && doesAstronomyDataExist(address, date))) {
                    astronomyData = getAstronomyData(address, date);
                    storedAstronomyData.add(astronomyData);
                } else{
                    // No astronomy data, so download from Astronomy API
                    downloadAstronomyData(date, address, lat, lng);
                }
            }
        }catch(Exception exc){
            exc.printStackTrace();
        }
    } // End of constructor

    /**
     * Returns false when opening, reading or parsing fails, and keeps in the list any records read
     * before the failure; returns true otherwise, even if the purge failed.
     */
    private boolean loadAstronomyData(){

        // Method to load stored astronomy data into an astronomy arrayList object

        BufferedReader reader = null;

        try {
            //Purge data older than 2 days
            purgeOldData();

            //Initialize reader
            reader = new BufferedReader(new FileReader(astronomyFile));

            LinkedHashMap<String, String> astronomyData;
            String line;
            while ((line = reader.readLine()) != null) {
                String[] RowData = line.split(";");
                // Each record takes 15 fields, so the loop walks a line in steps of 15. A written
                // row holds one record ending in a separator, which split drops. A line with fewer
                // fields throws on the missing index, and the catch makes the whole load return
                // false.
                for (int i = 0; i < RowData.length; i = i + 15) {
                    LocalDate date_to_check = LocalDate.parse(RowData[i], DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
                    // Repeats the purge's cutoff so rows older than two days stay out of the list
                    // even when the purge could not rewrite the file: a row dated three days ago
                    // is skipped, one dated two days ago is kept.
                    if (date_to_check.isBefore(LocalDate.now().minusDays(2)))
                        continue;
                    astronomyData = new LinkedHashMap<>();
                    astronomyData.put("Date", RowData[i]);
                    astronomyData.put("Location", RowData[i + 1]);
                    astronomyData.put("sunrise", RowData[i + 2]);
                    astronomyData.put("sunset", RowData[i + 3]);
                    astronomyData.put("solar_noon", RowData[i + 4]);
                    astronomyData.put("day_length", RowData[i + 5]);
                    astronomyData.put("sun_alt", RowData[i + 6]);
                    astronomyData.put("sun_dist", RowData[i + 7]);
                    astronomyData.put("sun_azimuth", RowData[i + 8]);
                    astronomyData.put("moonrise", RowData[i + 9]);
                    astronomyData.put("moonset", RowData[i + 10]);
                    astronomyData.put("moon_alt", RowData[i + 11]);
                    astronomyData.put("moon_dist", RowData[i + 12]);
                    astronomyData.put("moon_azimuth", RowData[i + 13]);
                    astronomyData.put("moon_angle", RowData[i + 14]);
                    storedAstronomyData.add(astronomyData);
                }
            }
            reader.close();
        }catch (Exception exc){
            exc.printStackTrace();
            // If the file could not be opened, reader is still null and this close throws, which
            // the inner catch absorbs.
            try {
                reader.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return false;
        }
        return true;
    }

    /**
     * Copies each row dated two days ago or later into a temporary file and renames that file over
     * the cache file. It needs a non-null Context for the temporary path. It returns false at the
     * first row with fewer than 5 fields, before the rename, leaving the cache file as it was;
     * loadAstronomyData ignores the result.
     */
    private boolean purgeOldData() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(astronomyFile));
            File tempFile = new File(context.getFilesDir() + "/tmpAstronomyFile.tmp");

            //Create temp file to store eventual forecasts
            BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));

            String line;
            while ((line = reader.readLine()) != null) {

                String[] RowData = line.split(";");
                if (RowData.length < 5) return false;

                LocalDate date_to_check = LocalDate.parse(RowData[0], DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
                // Comparing start-of-day times gives the same cutoff as comparing dates: rows
                // dated before today minus two days are dropped.
                if (date_to_check.atStartOfDay().isBefore(LocalDate.now().atStartOfDay().minusDays(2))) continue;

                writer.write(line);
                writer.newLine();
            }

            writer.close();
            reader.close();
            tempFile.renameTo(astronomyFile);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Matches on exact string equality of both fields, so the date must be in the same text form
     * the rows store.
     */
    public boolean doesAstronomyDataExist(String address, String date){
        if (storedAstronomyData.size() == 0){
            Log.i("Error", "Astronomy data is empty");
            return false;
        }
        for (int i = 0;i<storedAstronomyData.size();i++){
            LinkedHashMap<String, String> data = storedAstronomyData.get(i);
            if (data.get("Date").equals(date) && data.get("Location").equals(address)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first list record whose Date and Location equal the arguments, and reloads from
     * the file only when the list is null.
     */
    public LinkedHashMap<String, String> getAstronomyData(String address, String date){

        // Method to return an LinkedHashmap with astronomy data for a specific location and date
        // Return is null if location and date not found
        try {
            if (storedAstronomyData == null) {
                if (!loadAstronomyData()) {
                    throw new Exception("Error loading Astronomy Data");
                }
            }
            for (int i = 0; i < storedAstronomyData.size(); i++) {
                LinkedHashMap<String, String> data = storedAstronomyData.get(i);
                if (data.get("Date").equals(date) && data.get("Location").equals(address)) {
                    return data;
                }
            }
            //If we get here, both date and location don't exist
            Log.i("Error", "Astronomy data could not find " + address + " " + date);
            return null;
        }catch (Exception exc){
            exc.printStackTrace();
            Log.i("Error", "Could not get Astronomy Data");
            return null;
        }
    }

    /**
     * Turns the stored date form into ISO yyyy-MM-dd for the request. A non-null result is both
     * added to the list and appended to the file. Parse or request errors return null.
     */
    public LinkedHashMap<String, String> downloadAstronomyData(String date, String address, String lat, String lng){
        try {
            //Convert date into format yyyy-MM-dd
            LocalDate localDate = LocalDate.parse(date, DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
            String converted_date  = localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH));

            //Get Astronomy API data using weather handler
            LinkedHashMap<String, String> retrieved_data = wHandler.getAstronomyInfo(converted_date, address, lat, lng);

            if (retrieved_data != null) {
                //Update array list
                storedAstronomyData.add(retrieved_data);
                //Write data to file
                writeAstronomyData(retrieved_data);
            }
            return retrieved_data;
        } catch(Exception exc){
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the map's values in iteration order, each followed by a semicolon, as one appended
     * line. loadAstronomyData reads fields back by position, so the map must iterate in the order
     * of the layout below or values land under the wrong keys.
     */
    private boolean writeAstronomyData(LinkedHashMap<String, String> astronomyData) {
        /* Output File structure:
            Date; Location;sunrise;sunset;solar_noon;day_length;sun_alt;sun_dist;sun_azimuth;moonrise;moonset;moon_alt;moon_dist;moon_azimuth;moon_angle
         */
        try {
            if (!astronomyFile.exists()) {
                astronomyFile.createNewFile();
            }

            // Passing true opens the file for appending, so the new row goes after existing ones
            // instead of replacing the file.
            BufferedWriter writer = new BufferedWriter(new FileWriter(astronomyFile, true));
            Iterator iterator = astronomyData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pair = (Map.Entry) iterator.next();
                writer.write(pair.getValue() + ";");
            }
            writer.newLine();
            writer.flush();
            writer.close();
        }catch(Exception exc){
            exc.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Maps a code constant to its record key; any other number is logged and gives null, e.g.
     * getKey(14) returns null.
     */
    public static String getKey(int key){
        switch (key){
            case AstronomyInfo.SUNRISE:
                return "sunrise";
            case AstronomyInfo.SUNSET:
                return "sunset";
            case AstronomyInfo.NOON:
                return "solar_noon";
            case AstronomyInfo.DAY_LENGTH:
                return "day_length";
            case AstronomyInfo.SUN_ALTITUDE:
                return "sun_alt";
            case AstronomyInfo.SUN_DISTANCE:
                return "sun_dist";
            case AstronomyInfo.SUN_AZIMUTH:
                return "sun_azimuth";
            case AstronomyInfo.MOONRISE:
                return "moonrise";
            case AstronomyInfo.MOONSET:
                return "moonset";
            case AstronomyInfo.MOON_ALTITUDE:
                return "moon_alt";
            case AstronomyInfo.MOON_DISTANCE:
                return "moon_dist";
            case AstronomyInfo.MOON_AZIMUTH:
                return "moon_azimuth";
            case AstronomyInfo.MOON_ANGLE:
                return "moon_angle";
            default:
                Log.i("Error","Astronomy could not find key for value " +key);
                return null;
        }
    }

}
