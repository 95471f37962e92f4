/*
 * Caches hourly air pollution readings per address in airpollutants.csv and keeps a parsed copy in
 * memory, one map per hour. loadAQIData and getAQIbyDateTime read the file. When an address is
 * missing or stale, updateAirPollutantData fetches rows through weatherHandler, rewrites or
 * appends that address's line, and rereads. Each line holds an expiry date, the address, then ten
 * values per hour. The file path and alert thresholds are static and reset by each constructor,
 * and purgeAQIData clears the file without touching any instance's list.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class AirPollutants implements Serializable {

    public boolean bAQILoaded = false;
    public static String csvAirPollutantWeatherFile = "airpollutants.csv";
    /**
     * Static, so the path set by the latest constructor or purgeAQIData is shared by every
     * instance.
     */
    public static File airPollutantFile;
    /**
     * One map per hour with keys LRD, Address, Date and the nine readings, as readAirPollutantData
     * builds them.
     */
    private ArrayList<LinkedHashMap<String, String>> AirPollutantData;
    private Context context;
    private String lat;
    private String lng;
    private String address;
    /**
     * Static alert thresholds keyed by pollutant, null until the first constructor runs
     * loadAQILevels.
     */
    private static LinkedHashMap<String, String> aqiLevels;
    private weatherHandler wHandler;

    public AirPollutants(Context con, String add, String latitude, String longitude){

        try{
            wHandler = new weatherHandler();
            AirPollutantData = new ArrayList<>();
            lat = latitude; lng = longitude;
            address = add;
            context = con;

            airPollutantFile = new File(context.getFilesDir() + "/" + csvAirPollutantWeatherFile);

            aqiLevels = new LinkedHashMap<>();
            loadAQILevels();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Returns true when the cached rows for the address are fresh or a fetch succeeded. A null
     * list from readAirPollutantData makes isEmpty throw, so the catch returns false.
     */
    public boolean loadAQIData(){
        try{
            AirPollutantData = readAirPollutantData();

            if(!AirPollutantData.isEmpty()){
                boolean triedUpdatingLastRead = checkLastReadAirPollutantData(address);
                if(!triedUpdatingLastRead){
                    Log.i("AQI", "Did not find " + address);
                    if(!updateAirPollutantData()){
                        return false;
                    }
                }
            }
            else{
                Log.i("AQI", "History is empty");
                if(!updateAirPollutantData()){
                    return false;
                }
            }

            return true;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Pollutants absent from this table, such as no2 and nh3, have no threshold.
     */
    private void loadAQILevels(){
        aqiLevels.put("pm2_5", "100");
        aqiLevels.put("pm10", "180");
        aqiLevels.put("o3", "160");
        aqiLevels.put("co", "700");
        aqiLevels.put("no", "25");
        aqiLevels.put("so2", "40");
    }

    /**
     * An unknown type makes parseInt throw, and so does a call before any instance exists, and
     * both return -1. Example: "pm10" gives 180 and "no2" gives -1.
     */
    public static int getAQIAlert(String type){
        try{
            return Integer.parseInt(aqiLevels.get(type));
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * Keeps rows whose Address equals the given text exactly. With no match it still returns an
     * empty list, not null, and the thrown exception only prints the row count.
     */
    public ArrayList<LinkedHashMap<String, String>> getAirPollutantData(String address){
        ArrayList<LinkedHashMap<String, String>> lResult = new ArrayList<LinkedHashMap<String, String>>();
        try{

            for(int i = 0; i < AirPollutantData.size(); i++){

                LinkedHashMap<String, String> lHM = AirPollutantData.get(i);
                if(lHM.containsKey("Address")){
                    if(lHM.get("Address").equals(address)){
                        lResult.add(lHM);
                    }
                }

            }

            if(lResult.isEmpty())
                throw new Exception("Error could not find any " + address + " size of aqiData is " + AirPollutantData.size());

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        Log.i("AQI", "Found " + address + " size is " + lResult.size());
        return lResult;
    }

    /**
     * Matches when any field of any row equals the text, not only Address.
     */
    public boolean doesAQIDataExist(String address){
        try{

            for(LinkedHashMap<String, String> lHM : AirPollutantData){
                if(lHM.containsValue(address))
                    return true;
            }

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Copies each line of the file into a temp file, and any line whose text contains
     * addressToEdit is replaced by a newly built one. The temp file then takes the original's name
     * and the list is reread. An exception before the rename leaves the file unchanged and returns
     * false.
     */
    public boolean editAirPollutantData(String addressToEdit, ArrayList<LinkedHashMap<String, String>> listData){
        boolean bResult = false;
        try{

            File temp = new File(context.getFilesDir() + "/" + "tmpAQI" + ".tmp");

            BufferedReader reader = new BufferedReader(new FileReader(airPollutantFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(temp));

            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);

            String currentLine;
            while ((currentLine = reader.readLine()) != null) {

                if(!currentLine.contains(addressToEdit)){
                    writer.write(currentLine);
                    writer.newLine();
                    continue;
                }

                // Expiry is today plus five days, as in writeAirPollutantsData, so
                // checkLastReadAirPollutantData counts the line fresh only for the rest of today.
                writer.write(dtf.format(LocalDate.now().plusDays(5)) + ";" + addressToEdit + ";");

                // Values are read back in groups of ten (Date, aqi, co, no, no2, o3, so2, pm2_5,
                // pm10, nh3), so each map must yield exactly those ten values in that insertion
                // order.
                for(LinkedHashMap<String, String> lHM : listData){
                    for(Map.Entry<String, String> entry : lHM.entrySet()){
                        String value = entry.getValue();
                        writer.write(value + ";");
                    }
                }

                writer.newLine();

            }

            writer.close();
            reader.close();

            temp.renameTo(airPollutantFile);
            AirPollutantData = readAirPollutantData();
            bResult = true;

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return bResult;
    }

    public LinkedHashMap<String, String> getAQIbyDateTime(String address, String date, String time){
        try{
            // An unloaded list triggers a fetch with no freshness check; otherwise only a stale or
            // missing address is refreshed.
            if(AirPollutantData != null){

                if(!checkLastReadAirPollutantData(address)){
                    updateAirPollutantData();
                }

            }
            else{
                updateAirPollutantData();
            }

            for(LinkedHashMap<String,String> lHM : AirPollutantData){
                String lhmDate = lHM.get("Date");
                // Substring match on the stored Date field of the address's rows. Returns null
                // when no hour matches.
                if(lHM.get("Address").equals(address) && lhmDate.contains(date) && lhmDate.contains(time))
                    return lHM;
            }

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Points the static path at con's files directory, then deletes and recreates the file empty.
     * It returns true only if the file existed and was deleted, and a missing file gives false and
     * is not created.
     */
    public static boolean purgeAQIData(Context con) {
        boolean bResult = false;
        airPollutantFile = new File(con.getFilesDir() + "/" + csvAirPollutantWeatherFile);
        Log.d("AQI", "File purged, check that AirPollutantData is also cleared");

        try {
            File oldFile = airPollutantFile;
            if (oldFile.exists()) {
                if (oldFile.delete()) {
                    if(!airPollutantFile.exists())
                        airPollutantFile.createNewFile();
                    bResult = true;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return bResult;
    }

    public boolean updateAirPollutantData(){
        try{

            // A null result becomes an exception, so the method returns false and no file is
            // written.
            ArrayList<LinkedHashMap<String,String>> lResult = wHandler.getAirPollutantData(lat, lng, address);

            if(lResult == null)
                throw new Exception("weather handler getting air quality error");

            //Does data for the location requested exist?
            if(doesAQIDataExist(address)){
                Log.i("AQI", "updating and editing " + address);
                // The edit rereads the whole file into the in-memory list.
                editAirPollutantData(address, lResult);
            }
            else{
                Log.i("AQI", "updating and writing new " + address);
                // After the append, the whole file is read again and all its rows are added to the
                // current list.
                if(writeAirPollutantsData(lResult)){
                    AirPollutantData.addAll(readAirPollutantData());
                }
            }

            return true;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Writes the instance's address, not a parameter, and append mode keeps other addresses'
     * lines.
     */
    public boolean writeAirPollutantsData(ArrayList<LinkedHashMap<String, String>> listData){

        try{

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);

            if(!airPollutantFile.exists())
                airPollutantFile.createNewFile();

            BufferedWriter bw = new BufferedWriter(new FileWriter(airPollutantFile, true));

            // Formatting and reparsing with a date-only pattern leaves today's date without a
            // time.
            LocalDate today = LocalDate.parse(sdf.format(Calendar.getInstance().getTime()), dtf);

            bw.write(dtf.format(today.plusDays(5)) + ";" + address + ";"); //Add last read date and which address the data belongs to

            //Write data in a new line
            for(int i = 0; i < listData.size(); i++){
                for(Map.Entry<String, String> entry: listData.get(i).entrySet()){
                    String value = entry.getValue();
                    bw.write(value + ";");
                }
            }
            bw.newLine();

            bw.close();

            return true;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Checks only the first row for the address. Example: a line written on day D stores D+5. On
     * day D, D+5 is not after D+5, so it returns true. On D+1, D+6 is after D+5, so it returns
     * false to ask for a refresh. A missing address or an unparsable row also gives false.
     */
    public boolean checkLastReadAirPollutantData(String address){
        try{

            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
            DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);

            Log.i("AQI", "Looking for " + address);

            for(LinkedHashMap<String, String> lHM : AirPollutantData){

                if(!lHM.get("Address").equals(address))
                    continue;

                LocalDate lastDateAQI = LocalDate.parse(lHM.get("LRD"), dtf2);
                LocalDate today = LocalDate.parse(sdf2.format(Calendar.getInstance().getTime()), dtf2);

                if(today.plusDays(5).isAfter(lastDateAQI))
                    return false;

                return true;

            }

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Builds one map per hour from each non-empty line, copying the line's first two fields into
     * every map.
     */
    public ArrayList<LinkedHashMap<String, String>> readAirPollutantData(){

        Log.i("AQI", "Reading aqi data");

        ArrayList<LinkedHashMap<String, String>> lResult = new ArrayList<>();

        String currentLine;
        try{

            // No file yet (first run) reads as no rows, so loadAQIData fetches them.
            if(!airPollutantFile.exists())
                return lResult;

            BufferedReader br = new BufferedReader(new FileReader(airPollutantFile));
            while((currentLine = br.readLine()) != null){

                int stringLength = currentLine.length();
                if(stringLength == 0)
                    continue;

                // split drops trailing empty fields, so a line ending in ";" with n hours has 2 +
                // 10n fields. With two hours that is 22, and groups start at 2 and 12. A count
                // that is not of this form indexes past the end, and the catch returns null.
                String lineValues[] = currentLine.split(";");

                //Start from index 2 since Last Read Date and address is stored at 0 and 1
                for(int i = 2; i < lineValues.length; i+=10){

                    LinkedHashMap<String, String> dateContent = new LinkedHashMap<>();
                    dateContent.put("LRD", lineValues[0]); //Write Last read date, so we know when we last read this dataset
                    dateContent.put("Address", lineValues[1]); //Write to which address this dataset corresponds to
                    dateContent.put("Date", lineValues[i]);
                    dateContent.put("aqi", lineValues[i+1]);
                    dateContent.put("co", lineValues[i+2]);
                    dateContent.put("no", lineValues[i+3]);
                    dateContent.put("no2", lineValues[i+4]);
                    dateContent.put("o3", lineValues[i+5]);
                    dateContent.put("so2", lineValues[i+6]);
                    dateContent.put("pm2_5", lineValues[i+7]);
                    dateContent.put("pm10", lineValues[i+8]);
                    dateContent.put("nh3", lineValues[i+9]);

                    lResult.add(dateContent);

                }
            }

            br.close();
            return lResult;

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        // Returns null on any other read failure.
        return null;
    }

    /**
     * Matches the pollutant text as a substring of each event name. It returns null rather than an
     * empty list when nothing matches.
     */
    public static ArrayList<specialEvent> filterAQIEntries(ArrayList<specialEvent> listSpecialEvents, String airPollutantType){
        ArrayList<specialEvent> filtered = new ArrayList<>();
        for(int i = 0; i < listSpecialEvents.size(); i++){
            specialEvent sEvent = listSpecialEvents.get(i);
            if(sEvent.getEvent_name().contains(airPollutantType)){
                filtered.add(sEvent);
            }
        }

        if(filtered.size() > 0)
            return filtered;

        return null;
    }

    /**
     * Only 1 to 4 have labels, and every other value returns "N/A".
     */
    public static String getAQI(int aqi){
        switch(aqi){
            case 1:
                return "Good";
            case 2:
                return "Moderate";
            case 3:
                return "Fair";
            case 4:
                return "Poor";
        }

        return "N/A";
    }

    /**
     * Needs a non-empty list, because get(0) throws and nothing here catches it. If the first row
     * has no aqi, it logs and returns null. Otherwise it finds the minimum aqi, then collects rows
     * whose aqi text equals it, stopping at the first row without aqi. Example: aqi 3, 2, 2, 4
     * gives 2 and returns the second and third rows.
     */
    public static ArrayList<LinkedHashMap<String, String>> getLowestAQIHours(ArrayList<LinkedHashMap<String, String>> listToCheck){

        ArrayList<LinkedHashMap<String, String>> tmpHours = new ArrayList<>();

        if(listToCheck.get(0).containsKey("aqi")){

            int lowestAQI = Integer.parseInt(listToCheck.get(0).get("aqi"));

            for(int i = 0; i < listToCheck.size(); i++){
                if(listToCheck.get(i).containsKey("aqi")){
                    int currentAQI = Integer.parseInt(listToCheck.get(i).get("aqi"));

                    if(currentAQI < lowestAQI)
                        lowestAQI = currentAQI;

                }
            }

            for(int i = 0; i < listToCheck.size(); i++){
                String aqiAsString = listToCheck.get(i).get("aqi");
                if(aqiAsString != null){

                    if(aqiAsString.equals(String.valueOf(lowestAQI)))
                        tmpHours.add(listToCheck.get(i));

                }
                else
                    break;

            }

        }
        else {

            String dateTime = listToCheck.get(0).get("Date");
            Log.i("AQI-Error", "Could not find any aqi hours starting from " + dateTime);

            return null;
        }

        return tmpHours;

    }
}
