/*
 * Stores the app's events, recurring special events, saved locations, settings, cached weather and
 * a log as text files in the app's private files directory, one record per line with fields split
 * by ';' (settings use ':'). The constructor builds every file handle and creates any missing
 * file, so the other methods expect the handles to be set. Reads turn rows into LinkedHashMaps
 * keyed by column names, while edits copy the file line by line into a temp file, change or drop
 * the matching rows and rename the copy over the original. readEventFile also rolls expired
 * repeating events forward, drops or keeps non-repeating ones and cancels their alarms. The file
 * methods catch and print their own exceptions and return a fallback such as "-1", null, an empty
 * map or true.
 */
package com.sky.personalweatherman;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CSVhandler {
    private String location,startDate,endDate,startTime,endTime,notificationPeriod,notificationInterval,tag;
    private Context context;
    private File eventFile,specialEventFile,settingsFile,locationFile;
    /**
     * Static, so it is reachable without an instance, and each new CSVhandler reassigns it to the
     * same path under its context's files directory.
     */
    public  static File airPollutantFile;
    /**
     * Public, so callers can hand these files to writeWeatherData, doesWeatherDataExist and
     * readOtherWeatherData, which take a File.
     */
    public File weatherFile, holidayWeatherFile,tideWeatherFile;
    private File logFile;
    /**
     * Names relative to getFilesDir(); renaming one makes the constructor create and use a new
     * empty file, leaving the old data unread.
     */
    private String csvEventFile = "evenfile.csv";
    private String csvSpecialEventFile = "specialevents.csv";
    private String csvSettingsFile = "pwsettings.csv";
    private String csvLocationFile = "locations.csv";
    private String csvWeatherFile = "weather.csv";
    private String csvHolidayWeatherFile = "holidayweather.csv";
    private String csvTidesWeatherFile = "tidesweather.csv";
    private String csvAirPollutantWeatherFile = "airpollutants.csv";
    private String csvLogFile = "skylog.csv";
    //Array list that will hold the events
    private ArrayList<LinkedHashMap<String,String>> eventList;
    //Reoccuring events list
    private ArrayList<LinkedHashMap<String,String>> specialEventList;

    /**
     * Deletes each data file that exists, except the log file, and reports true whatever happens.
     * The handles keep their paths, so the write methods that create missing files can start them
     * again empty.
     */
    public boolean deleteAllFiles(){

        try{
            if(eventFile.exists()){eventFile.delete();}
            if(specialEventFile.exists()){specialEventFile.delete();}
            if(locationFile.exists()){locationFile.delete();}
            if(weatherFile.exists()){weatherFile.delete();}
            if(holidayWeatherFile.exists()){holidayWeatherFile.delete();}
            if(tideWeatherFile.exists()){tideWeatherFile.delete();}
            if(settingsFile.exists()){settingsFile.delete();}
            if(airPollutantFile.exists()){airPollutantFile.delete();}
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }
    /**
     * Returns false only when the event file is already missing; otherwise it returns true without
     * checking the delete result.
     */
    public boolean deleteEventFile(){

       if(eventFile.exists()){
           eventFile.delete();
       }
       else{
           return false;
       }
       return true;
    }
    /**
     * Always returns true, whether or not the file existed.
     */
    public boolean deleteLocationFile(){

        if(locationFile.exists()){
            locationFile.delete();
        }

        return true;
    }

    /**
     * Returns column 8 (the last trigger time) of the first special-event row whose first column
     * equals name and whose text contains time. Returns "-1" when nothing matches, when the file
     * can't be read, or when that first match is not exactly 11 fields long.
     */
    public String readTriggerTimeSpecialEventFile(String name, String time){
        String triggerString = "-1";
        try{
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(specialEventFile));
            String currentLine;
            while((currentLine = mBufferedReader.readLine()) != null){
                String[] tokens = currentLine.split(";");
                // time is matched as a substring anywhere in the line, not against a set column.
                if( (tokens[0].equals(name)) && (currentLine.contains(time)) ){
                    if(tokens.length==11) {
                        triggerString = tokens[8].toString();
                        Log.d("LastTrigger",triggerString);
                        return triggerString;
                    }
                    // The first matching row decides the result even when it has the wrong length;
                    // later rows are not searched.
                    return "-1";
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return triggerString;
    }

    /**
     * Rewrites every line whose first column is name and that contains time. Columns 0-7 and 9 are kept, column 8
     * becomes trigger, and column 10 is kept or set to "other" if absent. A line with fewer than
     * 10 fields throws before the rename, leaving the file unchanged.
     */
    public boolean writeTriggerTimeSpecialEventFile(String name, String time, String trigger){

        String notType;
        // Same temp path as editSpecialEventFile, so two rewrites of the special event file must
        // not run at the same time.
        File temp = new File(context.getFilesDir() + "/tmpSpecialEvents.tmp");
        try{

            // The only false result; an exception later in the rewrite still ends with true.
            if(!specialEventFile.exists()){
                return false;
            }

            BufferedReader mBufferedReader = new BufferedReader(new FileReader(specialEventFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(temp));

            String currentLine;
            while((currentLine = mBufferedReader.readLine()) != null)
            {
                // Rows that don't match are copied through unchanged, so the file keeps its order
                // and only the matching rows change.
                if( (currentLine.split(";")[0].equals(name)) && currentLine.contains(time)){
                    String[] data = currentLine.split(";");

                    notType = data[9];
                    String location_type="other";
                    if(data.length > 10)
                        location_type = data[10];

                    for(int i=0; i<8; i++){
                        writer.write(data[i] + ";");
                    }

                    writer.write(trigger + ";");
                    writer.write(notType + ";");
                    writer.write(location_type);
                    writer.newLine();
                    continue;
                }

                writer.write(currentLine);
                writer.newLine();
            }

            mBufferedReader.close();
            writer.close();

            // Swaps the rewritten copy in for the original; a throw earlier in the loop skips
            // this, so the original file is left as it was.
            temp.renameTo(specialEventFile);

            return true;

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return true;
    }

    //Scans through the event list csv file to check the trigger time
    public String readTriggerTimeEventFile(String name){

        try{
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(eventFile));
            String currentLine;
            while((currentLine = mBufferedReader.readLine()) != null){
                String[] tokens = currentLine.split(";");
                if(tokens[0].equals(name)){
                    // Column 11 holds the last trigger; a matching row shorter than 12 fields
                    // throws here and the method falls back to "-1".
                    return tokens[11].toString();
                }
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return "-1";
    }

    //Scans through the event file to update the lastTriggered column with the inputted time
    public boolean writeTriggerTimeEventFile(String name, String trigger){

        // Shared with editEventFile, removeDayNotification and deleteEvent, so those event-file
        // rewrites must not overlap.
        File temp = new File(context.getFilesDir() + "/tmpEvents.tmp");
        try{

            // The only false result; errors during the rewrite are printed and true is still
            // returned.
            if(!eventFile.exists()){
                return false;
            }

            BufferedReader mBufferedReader   = new BufferedReader(new FileReader(eventFile));
            BufferedWriter writer   = new BufferedWriter(new FileWriter(temp));

            String currentLine;
            while((currentLine = mBufferedReader.readLine()) != null)
            {
                // Matches name anywhere in the line, so every row that contains it in any column
                // gets the new trigger, not only the row whose first column equals it.
                if(currentLine.contains(name)){
                        String[] data = currentLine.split(";");

                    // Copies columns 0-10, puts trigger at column 11 and copies 12-14, so a
                    // matching row needs at least 15 fields. A shorter one throws before the
                    // rename and the event file is left unchanged.
                    for(int i=0; i<11; i++){
                            writer.write(data[i] + ";");
                        }
                        writer.write(trigger + ";");
                        writer.write(data[12] + ";");
                        writer.write(data[13] + ";");
                        writer.write(data[14]);
                        writer.newLine();

                    continue;
                }
                writer.write(currentLine);
                writer.newLine();
            }
            mBufferedReader.close();

            writer.close();

            temp.renameTo(eventFile);

            return true;

            }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * append is the FileWriter append flag: true appends, false truncates. Only a truncated
     * file gets the "dd/MM/yyyy HH:mm" timestamp as its first line, followed by key;value lines in
     * map order.
     */
    public void writeWeatherData(File file, LinkedHashMap<String,String> hashMap, boolean append){

        // This pattern must match the one checkLastReadWeatherDateValid and
        // checkLastReadOtherWeatherDateValid parse, or their staleness check throws.
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
        Calendar cal = null;
        try{

            if(!file.exists()){
                file.createNewFile();
            }
            BufferedWriter weatherWriter = new BufferedWriter(new FileWriter(file,append));

            // Appending skips the timestamp, so appended entries keep the age of the file's first
            // write.
            if(!append){
                //Writing last updated to first line
                cal = Calendar.getInstance();
                String data = f.format(cal.getTime());

                weatherWriter.write(data);
                weatherWriter.newLine();
            }

            // Each entry becomes one key;value line; a key or value that contains ';' would be
            // split differently when the file is read back.
            for(Map.Entry<String,String> entry : hashMap.entrySet()){
                weatherWriter.write(entry.getKey() + ";" + entry.getValue());
                weatherWriter.newLine();
            }

            weatherWriter.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the value of the first key;value line whose key equals name, or null when none
     * matches, the file can't be read, or the matching line has no ';' value.
     */
    public String doesWeatherDataExist(File file, String name){
        LinkedHashMap<String,String> hashMap = new LinkedHashMap<>();

        try{
            BufferedReader weatherReader = new BufferedReader(new FileReader(file));
            String currentLine;
            while((currentLine = weatherReader.readLine()) != null){
                String[] tokens = currentLine.split(";");
                // The timestamp line holds no ';', so its first token is the whole timestamp and
                // it can only match a name equal to that text.
                if(tokens[0].equals(name))
                    return tokens[1];
            }
            weatherReader.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Logs every line after the timestamp line of the main weather file.
     */
    public void printWeatherFile(){
        try{
            BufferedReader weatherReader = new BufferedReader(new FileReader(weatherFile));
            String currentLine;
            // Discards the timestamp so only key;value lines reach the log.
            weatherReader.readLine();

            while((currentLine = weatherReader.readLine()) != null){
                Log.d("currentLine",currentLine);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Loads the main weather file into a map, skipping its timestamp line; an empty file gives an
     * empty map.
     */
    public LinkedHashMap<String,String> readWeatherData(){

        LinkedHashMap<String,String> hashMap = new LinkedHashMap<>();

        try{
            BufferedReader weatherReader = new BufferedReader(new FileReader(weatherFile));
            String currentLine;
            //Skipping first line of date
            weatherReader.readLine();
            while((currentLine = weatherReader.readLine()) != null){

                String[] tokens = currentLine.split(";");
                Log.i("lineToken",tokens[0]);
                // A repeated key keeps its first position with the last value read. A line with no
                // ';' throws, so the map returned holds only the lines before it.
                hashMap.put(tokens[0],tokens[1]);
            }
            weatherReader.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return hashMap;
    }

    /**
     * The cached weather while checkLastReadWeatherDateValid passes, else an empty map, so that
     * each place's weather is fetched.
     */
    public LinkedHashMap<String,String> readValidWeatherData(){
        return checkLastReadWeatherDateValid() ? readWeatherData() : new LinkedHashMap<>();
    }

    /**
     * Returns true while the weather file's first-line timestamp plus
     * weatherUpdate.UPDATE_INTERVAL hours is still ahead. An empty file or a stale timestamp both
     * call weatherUpdate.processWeather(); an unreadable file or a bad timestamp gives false.
     */
    public boolean checkLastReadWeatherDateValid(){
        LocalDateTime readAllDate;
        LocalDateTime updateDate;
        try{
            BufferedReader weatherReader = new BufferedReader(new FileReader(weatherFile));
            DateTimeFormatter fullformatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ENGLISH);
            SimpleDateFormat date_only = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

            // A length of 0 or 1 byte counts as no data, since no timestamp line can fit.
            if(weatherFile.length() > 1){
                String readAll = weatherReader.readLine();

                // A first line that doesn't fit "dd/MM/yyyy HH:mm" throws here, and the catch
                // returns false without asking for new weather.
                readAllDate = LocalDateTime.parse(readAll, fullformatter);
                updateDate = readAllDate.plusHours(weatherUpdate.UPDATE_INTERVAL);

                // Now is taken as local time in the device's zone, the same zone Calendar used
                // when writeWeatherData wrote the timestamp.
                Instant instant = Calendar.getInstance().getTime().toInstant();
                ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
                LocalDateTime now = zonedDateTime.toLocalDateTime();
                
                // Strictly before: if the first line reads 10:00 and the interval were 3 hours, a
                // check at 12:59 returns true, while one at 13:00 or later falls through to the
                // refresh.
                if(now.isBefore(updateDate))
                {
                    Log.d("Weather", "Last read weather data valid.");
                    Log.d("Weather", "Update due on " + updateDate.toString());
                    return true;
                }

            }else{
                Log.d("Weather","Weather data empty. Calling weather data receiver");
                // Returns true whatever processWeather() yields, so the caller will then read a
                // file that may still be empty.
                new weatherUpdate(context).processWeather();
                return true;
            }

        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }

        Log.d("Weather", "Last read weather date not valid - " + readAllDate.toString());
        Log.d("Weahter", "Update was due on " + updateDate.toString());
        // Only reached when the timestamp has expired; the result is whatever processWeather()
        // returns.
        return new weatherUpdate(context).processWeather(); //Call for weather data and re-process again.
    }

    //Function to read any type of weather file. (Tides, AirPollutants, Holidays)
    public LinkedHashMap<String,String> readOtherWeatherData(File file){
        // Same parsing as readWeatherData but for any file passed in: the first line is skipped,
        // later lines become key-value pairs, and reading stops at the first line without ';'.
        LinkedHashMap<String,String> hashMap = new LinkedHashMap<>();

        try{
            BufferedReader weatherReader = new BufferedReader(new FileReader(file));
            String currentLine;
            //Skipping first line of date
            weatherReader.readLine();
            while((currentLine = weatherReader.readLine()) != null){

                String[] tokens = currentLine.split(";");
                hashMap.put(tokens[0],tokens[1]);
            }
            weatherReader.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return hashMap;
    }


    /**
     * Same age test as checkLastReadWeatherDateValid for any weather file, but it never asks for
     * new data: an empty, stale or unreadable file simply gives false.
     */
    public boolean checkLastReadOtherWeatherDateValid(File file){
        try{
            BufferedReader weatherReader = new BufferedReader(new FileReader(file));
            DateTimeFormatter fullformatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ENGLISH);
            SimpleDateFormat date_only = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

            // Files of 0 or 1 byte have no timestamp and are treated as out of date.
            if(file.length() > 1){
                String readAll = weatherReader.readLine();

                LocalDateTime readAllDate = LocalDateTime.parse(readAll, fullformatter);
                LocalDateTime updateDate = readAllDate.plusHours(weatherUpdate.UPDATE_INTERVAL);


                Instant instant = Calendar.getInstance().getTime().toInstant();
                ZonedDateTime zonedDateTime = instant.atZone(ZoneId.systemDefault());
                LocalDateTime t = zonedDateTime.toLocalDateTime();

                if(t.isBefore(updateDate)) {
                    Log.d("Weather", "Last read weather data valid.");
                    Log.d("Weather", "Update due on " + updateDate.toString());
                    return true;
                }
                else
                    return false;

            }else
                return false;


        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }



    /**
     * Appends one special-event row in argument order; readSpecialEventFile expects Event,
     * Location, Notification Period, Notification Interval, Lat, Lng, id, then columns 7-10.
     */
    public void writeSpecialEventFile(String... event){


        try{
            if(!specialEventFile.exists()){
               specialEventFile.createNewFile();
            }

            // Each value is followed by ';', so the line ends with one; String.split drops the
            // empty trailing field, so the token count equals the number of values.
            BufferedWriter specialEventWriter = new BufferedWriter(new FileWriter(specialEventFile,true));

            for(String data : event){
                specialEventWriter.write( data + ";");
            }

            specialEventWriter.newLine();

            specialEventWriter.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Parses each special-event row into a map by column position and tags it with Type "special";
     * an exception stops the loop and returns the rows parsed so far.
     */
    public ArrayList<LinkedHashMap<String,String>> readSpecialEventFile(){

        // The field is replaced on each call, so the list returned is also what the object holds
        // until the next call.
        specialEventList = new ArrayList<>();

        try{
            BufferedReader specialEventReader = new BufferedReader(new FileReader(specialEventFile));

            String currentLine;
            while((currentLine = specialEventReader.readLine()) != null){
                Log.d("line",currentLine);

                String[] tokens = currentLine.split(";");
                LinkedHashMap<String,String> hashLine = new LinkedHashMap<>();

                for(int i=0; i < tokens.length; i++){

                    // Cases 6 to 10 run on into each other, so an index also fills the later keys
                    // until a later index overwrites them. A row of 10 fields ends with both
                    // Timezone and LocationType holding column 9.
                    switch (i){

                        case 0:
                            hashLine.put("Event",tokens[i]);
                            break;
                        case 1:
                            hashLine.put("Location",tokens[i]);
                            break;
                        case 2:
                            hashLine.put("Notification Period",tokens[i]);
                            break;
                        case 3:
                            hashLine.put("Notification Interval",tokens[i]);
                            break;
                        case 4:
                            hashLine.put("Lat",tokens[i]);
                            break;
                        case 5:
                            hashLine.put("Lng",tokens[i]);
                            break;
                        case 6:
                            hashLine.put("id",tokens[i]);
                        case 7:
                            hashLine.put("NotiType",tokens[i]);
                        case 8:
                            hashLine.put("LastTrigger",tokens[i]);
                        case 9:
                            hashLine.put("Timezone",tokens[i]);
                        case 10:
                            hashLine.put("LocationType",tokens[i]);
                            break;
                    }

                }
                // Added after the columns so the caller can tell special rows from the event rows
                // that readEventFile tags with "day".
                hashLine.put("Type","special");
                specialEventList.add(hashLine);
            }

            specialEventReader.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }

        return specialEventList;
    }

    /**
     * Rewrites each line whose first column is name and that contains oldNotiDate. Columns 0-5 come from data[0..5],
     * the stored column 6 is kept, data[6] goes to column 7, the trigger is reset to "-1", the
     * stored column 9 is kept, and newNotiDate becomes column 10. data needs at least 7 values.
     */
    public void editSpecialEventFile(String name, String oldNotiDate, String newNotiDate, String... data){

        // Same temp path as writeTriggerTimeSpecialEventFile, so the two must not run together.
        File temp = new File(context.getFilesDir() + "/tmpSpecialEvents.tmp");
        try{

            // A missing file is created empty; nothing then matches and the rename leaves it
            // empty.
            if(!specialEventFile.exists()){
                specialEventFile.createNewFile();
            }

            BufferedReader mBufferedReader = new BufferedReader(new FileReader(specialEventFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(temp));

            String currentLine;
            while((currentLine = mBufferedReader.readLine()) != null)
            {
                // Rows match on an exact first column plus oldNotiDate appearing anywhere in the
                // line; a matching row needs at least 10 fields for the reads of columns 6 and 9.
                if( (currentLine.split(";")[0].equals(name)) && currentLine.contains(oldNotiDate)){
                    String[] line = currentLine.split(";");
                    String id = line[6];
                    String notiType =line[9];

                    // Writes data[0..5] as columns 0-5, then the stored id as column 6 and data[6]
                    // as column 7, so the id can't be changed through data.
                    for(int i=0; i<7; i++){
                        if(i==6){
                            writer.write( id + ";");
                            writer.write(data[i] + ";");
                        }else
                            writer.write(data[i] + ";");
                    }


                    // Resetting the last trigger to "-1" lets the edited notification fire again
                    // as if it had never triggered.
                    writer.write( "-1" + ";");
                    writer.write(notiType + ";");
                    writer.write(newNotiDate);
                    writer.newLine();
                    continue;
                }

                writer.write(currentLine);
                writer.newLine();
            }

            mBufferedReader.close();
            writer.close();

            temp.renameTo(specialEventFile);

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * True only when some row's first column equals name exactly; a missing file or no match gives
     * false.
     */
    public boolean doesEventExist(String name){

        try{
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(eventFile));
            String currentline;

            while((currentline= mBufferedReader.readLine()) != null){
                String tokens[] = currentline.split(";");
                if(tokens[0].equals(name))
                    return true;
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Exact match on the address column of the locations file; a missing file gives false.
     */
    public boolean doesLocationExist(String name){

        try{
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(locationFile));
            String currentline;

            while((currentline= mBufferedReader.readLine()) != null){
                String tokens[] = currentline.split(";");
                if(tokens[0].equals(name))
                    return true;
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns one map per location row, in file order; an exception returns the rows read so far.
     */
    public ArrayList<LinkedHashMap<String,String>> readLocationFile(){

        ArrayList<LinkedHashMap<String,String>> tempList = new ArrayList<>();

        try{
            BufferedReader locationReader = new BufferedReader(new FileReader(locationFile));
            String currentLine;

            while((currentLine = locationReader.readLine()) != null){
                Log.d("Location",currentLine);

                String[] tokens = currentLine.split(";");
                LinkedHashMap<String,String> line = new LinkedHashMap<>();

                // Only columns 0-3 are mapped, so the country code that getLocationDetails returns
                // from column 4 is not in these maps.
                for(int i=0; i < tokens.length; i++){
                    switch (i){
                        case 0:
                            line.put("Address",tokens[i]);
                            break;
                        case 1:
                            line.put("Lat",tokens[i]);
                            break;
                        case 2:
                            line.put("Lng",tokens[i]);
                            break;
                        case 3:
                            line.put("TimeZone",tokens[i]);
                            break;
                    }
                }
                tempList.add(line);
            }
            locationReader.close();

        }catch (Exception ex){
            Log.d("Error", "Reading event file");
            ex.printStackTrace();
        }

        return tempList;
    }

    /**
     * Returns the first row whose address equals the argument, or null when none matches or the
     * file can't be read.
     */
    public LinkedHashMap<String,String> getLocationDetails(String address){

        try{
            BufferedReader locationReader = new BufferedReader(new FileReader(locationFile));
            String currentLine;

            while((currentLine = locationReader.readLine()) != null){
                String[] tokens=  currentLine.split(";");
                if(tokens[0].equals(address)){

                    LinkedHashMap<String,String> details = new LinkedHashMap<String,String>();
                    details.put("Address",tokens[0]);
                    details.put("Lat",tokens[1]);
                    details.put("Lng",tokens[2]);
                    details.put("TimeZone",tokens[3]);
                    // A matching row with fewer than 5 fields throws here and the method returns
                    // null.
                    details.put("CountryCode",tokens[4]);

                    return details;
                }
            }
            locationReader.close();

        }catch (Exception ex){
            Log.d("Error", "Reading event file");
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Appends a location row unless one already exists; callers are expected to pass Address, Lat,
     * Lng, TimeZone, CountryCode to match getLocationDetails.
     */
    public void writeLocationFile(String... location){

        try{
            if(!locationFile.exists()){
                locationFile.createNewFile();
            }

            BufferedReader locationReader = new BufferedReader(new FileReader(locationFile));

            String currentLine;
            while(((currentLine = locationReader.readLine()) != null)){

                // Any line containing location[0] as text counts as present, so a new address that
                // appears inside a stored line is not written.
                if(currentLine.contains(location[0]))
                    return;
            }

            locationReader.close();

            BufferedWriter locationWriter = new BufferedWriter(new FileWriter(locationFile,true));

            // Each value is followed by ';', so the row ends with one, which String.split later
            // ignores.
            for(String l : location){
                locationWriter.write(l + ";");
            }

            locationWriter.newLine();
            locationWriter.close();

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reads every event row while also rewriting the file: rows whose time has passed get their
     * start and end dates moved by their repeat interval, or are dropped or kept unchanged when
     * they don't repeat. The rewritten rows go to a temp file that replaces the event file at the
     * end, and the returned list is built from the updated rows.
     */
    public ArrayList<LinkedHashMap<String,String>> readEventFile(){

        eventList = new ArrayList<>();

        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
        DateTimeFormatter iso8601Date = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);
        DateTimeFormatter fulldateformat = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH); // date + time

        /*
        The following section of code should alter the
        dates for repeating events that have passed.
         */
        File temp = new File(context.getFilesDir() + "/tmpEventFile.tmp");

        try{
            // A missing or unreadable event file lands in the catch and the empty list is
            // returned.
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(eventFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(temp));

            String currentLine;
            while((currentLine = mBufferedReader.readLine()) != null){
                String[] currentToken = currentLine.split(";");
                Log.i("Sky","Event line "+ currentLine);

                LinkedHashMap<String,String> hashLine = new LinkedHashMap<>(); //create hashline


                // Columns used: 1 start date, 3 time compared for expiry, 12 repeat interval, 13
                // zone id, 14 end date; a row shorter than 15 fields throws and ends the whole
                // read.
                String writenDate = currentToken[1];
                String writenEndDate = currentToken[14];
                String writenTime = currentToken[3];
                ZoneId zoneId = ZoneId.of(currentToken[13]);
                // Now is taken in the row's own zone from column 13, so an event is judged by the
                // clock where it happens; an unknown zone id throws and ends the read.
                LocalDateTime now = Instant.now().atZone(zoneId).toLocalDateTime();
                String localDate = dateFormat.format(now);
                String localTime = time.format(now);

                LocalDate cDate = LocalDate.parse(localDate, dateFormat);
                // Cutting the current time to the hour delays expiry until the next full hour
                // after the stored time.
                LocalTime cTime = LocalTime.parse(localTime, time).truncatedTo(ChronoUnit.HOURS);
                LocalDate wDate = LocalDate.parse(writenDate, dateFormat);
                // Parsed only to check the format; a bad end date throws and stops the read before
                // the rename, so the file stays as it was.
                LocalDate.parse(writenEndDate,dateFormat);
                String dateString = wDate.format(iso8601Date);
                // Formatting to ISO and parsing back gives the same date, so wDate is unchanged by
                // these two lines.
                wDate = LocalDate.parse(dateString, iso8601Date);
                LocalTime wTime = LocalTime.parse(writenTime, time);

                // Example with stored time 14:30 on today's date: at 15:10 cTime is 15:00, which
                // is after 14:30, so the row has expired; at 14:50 cTime is 14:00 and it has not.
                // A stored 15:00 expires only from 16:00.
                if(cDate.isAfter(wDate) || ( cDate.isEqual(wDate) && cTime.isAfter(wTime)) ){ //if date passed

                    // The alarm is cancelled using the first 3 digits of column 9 as its request
                    // code, as Notifications arms it. A non-numeric id throws and aborts the read.
                    Log.d("Expired", "event expired " + writenDate);

                    // IF EXPIRED WE CANCEL THE ALARM

                    cancelAlarm(Integer.parseInt(currentToken[9].substring(0,3))) ; // cancel the ALARM
                    // Column 12 holds "day", "week", "month", "year" or "-1"; any other value
                    // leaves the start date as it is.
                    String repeat_interval = currentToken[12];

                    Log.d("Recreate",repeat_interval);

                    //Recreating notification and adding date on file



                    if(repeat_interval.equals("day")){// daily
                        // Moves forward one step only, so a row several periods behind is still
                        // past after this read and moves one more step on each later read.
                        wDate = wDate.plusDays(1);
                        String newDate = wDate.format(dateFormat);
                        currentToken[1] = newDate;
                    }
                    else if(repeat_interval.equals("week")){ // weekly
                        wDate = wDate.plusWeeks(1);
                        String newDate = wDate.format(dateFormat);
                        currentToken[1] = newDate;
                        Log.d("newDate",currentToken[1]);
                    }
                    else if( repeat_interval.equals("month")) { // monthly
                        // plusMonths clamps to the month's length, so a day 31 lands on the last
                        // day of a shorter month and stays on that day afterwards.
                        wDate = wDate.plusMonths(1);
                        String newDate = wDate.format(dateFormat);
                        currentToken[1] = newDate;
                    }
                    else if( repeat_interval.equals("year") ) { // year
                        wDate = wDate.plusYears(1);
                        String newDate = wDate.format(dateFormat);
                        currentToken[1] = newDate;
                    }
                    else if( repeat_interval.equals("-1")){ // @0: Don't do anything if that's to remove etries. @1: add all expire event notifications.

                        //Read the preference whether expired events are kept
                        String action = PreferenceManager.getDefaultSharedPreferences(context).getString("SkyExpiredEvents","0");
                        // With the default "0", expired one-off events are removed; any other
                        // stored value keeps them.
                        if(action.equals("0")){
                            Log.i("SkyExpiredEvent",currentToken[0]+" expired, skipping this");
                            // Skips both the write and the map, so the row vanishes from the file
                            // and from the returned list.
                            continue;
                        }
                        else
                        {
                            Log.i("SkyExpiredEvent",currentToken[0]+" is expired, but we keeping it");
                        }

                    }
                    // Each stored row is one day, so its end date moves with its start date.
                    currentToken[14] = currentToken[1];

                }

                // Every token gets a trailing ';', matching how writeEventFile builds rows, so a
                // later split yields the same fields.
                String newLine="";
                int len = currentToken.length;
                for(int i=0; i<len; i++){
                    newLine = newLine + currentToken[i] + ";";
                }

                writer.write(newLine); //update line
                writer.newLine(); //next line
                //go through the line and add them to hashLine using keys
                for(int i=0; i < currentToken.length; i++){

                    // Cases 9 to 14 run on into each other; each later index overwrites the keys
                    // filled early, so full rows end with each key on its own column.
                    switch(i){
                        case 0:
                            hashLine.put("Event",currentToken[i]);
                            break;
                        case 1:
                            hashLine.put("Start Date",currentToken[i]);
                            break;
                        case 2:
                            hashLine.put("Start Time",currentToken[i]);
                            break;
                        case 3:
                            hashLine.put("End Time",currentToken[i]);
                            break;
                        case 4:
                            hashLine.put("Location",currentToken[i]);
                            break;
                        case 5:
                            hashLine.put("Lat",currentToken[i]);
                            break;
                        case 6:
                            hashLine.put("Lng",currentToken[i]);
                            break;
                        case 7:
                            hashLine.put("Notification Interval",currentToken[i]);
                            break;
                        case 8:
                            hashLine.put("Notification Period",currentToken[i]);
                            break;
                        case 9:
                            hashLine.put("id",currentToken[i]);
                        case 10:
                            hashLine.put("NotiType",currentToken[i]);
                        case 11:
                            hashLine.put("LastTrigger",currentToken[i]);
                        case 12:
                            hashLine.put("Recreate",currentToken[i]);
                        case 13:
                            hashLine.put("TimeZone",currentToken[i]);
                        case 14:
                            hashLine.put("End Date",currentToken[i]);
                            break;
                    }
                }

                // Tags the row so callers can tell it from special-event rows, which carry Type
                // "special".
                hashLine.put("Type","day");
                eventList.add(hashLine);

            }
            writer.close();
            mBufferedReader.close();

            // Replaces the event file with the rewritten rows; when an exception happens first
            // this is skipped, the file stays unchanged, and the list holds only rows handled
            // before the error.
            temp.renameTo(eventFile);

        }catch (Exception ex){
            Log.d("Error", "Reading event file");
            ex.printStackTrace();
        }

        return eventList;
    }

    /**
     * Appends two lines to the log file: the current time as Date.toString() gives it, then the
     * message.
     */
    public void writeLog(String log){

        File temp = new File(context.getFilesDir() + "/tmpSettings.tmp");

        try{

            if(!logFile.exists()){
                logFile.createNewFile();
            }

            BufferedWriter logWriter = new BufferedWriter(new FileWriter(logFile,true));

            Calendar instance = Calendar.getInstance();
            Date currentDate = instance.getTime();
            String date = currentDate.toString();

            logWriter.write(date);
            logWriter.newLine();
            logWriter.write(log);
            logWriter.newLine();
            logWriter.close();

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Logs each log-file line; a missing file is created and reported as empty.
     */
    public void readLogFile(){

        try{
            if(!logFile.exists()){
                logFile.createNewFile();
                Log.d("Log","Empty");
                return;
            }

            BufferedReader logReader = new BufferedReader(new FileReader(logFile));

            String currentLine;
            while((currentLine = logReader.readLine()) != null){
                Log.d("Log",currentLine);
            }

            logReader.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Cancels the alarm that was set with a broadcast to NotificationReceiver under request code
     * id; any exception, such as the system service being unavailable, gives false.
     */
    private boolean cancelAlarm(int id){
        try{
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, NotificationReceiver.class);

            // The cancel only reaches an alarm whose PendingIntent used the same request code and
            // an equal Intent, so id must be the code used when the alarm was set.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            manager.cancel(pendingIntent);

            return true;
        }
        catch(Exception ex){
            return false;
        }
    }

    /**
     * Stores a name:data line, replacing the value of every line with that name or appending a new
     * line when none matches.
     */
    public void writeSettingsFile(String name,String data){

        File temp = new File(context.getFilesDir() + "/tmpSettings.tmp");

        try{

            if(!settingsFile.exists()){
                settingsFile.createNewFile();
            }

            // The appending writer is opened before the scan so a new setting can be added
            // straight to the file; matches go through the temp file instead.
            BufferedWriter settingsWriter = new BufferedWriter(new FileWriter(settingsFile,true));
            BufferedReader settingsReader = new BufferedReader(new FileReader(settingsFile));
            BufferedWriter settingsTempWriter = new BufferedWriter(new FileWriter(temp));

            String currentLine;
            boolean changed = false;
            while((currentLine = settingsReader.readLine()) != null){

                // Names are compared up to the first ':', so a name containing ':' never matches
                // and a new line is appended on each write.
                String[] tokens = currentLine.split(":");

                if(tokens[0].equals(name)){
                    settingsTempWriter.write(tokens[0] + ":" + data);
                    changed = true;
                }
                else
                    settingsTempWriter.write(currentLine);

                settingsTempWriter.newLine();
            }

            // The loop only ends when currentLine is null, so this amounts to no line having
            // matched.
            if(currentLine == null && changed == false){
                settingsWriter.write(name + ":" + data);
                settingsWriter.newLine();
                settingsWriter.close();
            }

            settingsTempWriter.close();
            settingsReader.close();
            settingsWriter.close();

            // Only a replaced value needs the temp copy; when nothing matched the file was
            // appended to directly and the temp is left unused.
            if(changed==true)
                temp.renameTo(settingsFile);

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Returns the value for name, or "" when the file is missing (it is then created), nothing
     * matches, or the value is empty.
     */
    public String readSettingsFile(String name){

        try{

            if(!settingsFile.exists()){
                settingsFile.createNewFile();
                return "";
            }

            BufferedReader settingsReader = new BufferedReader(new FileReader(settingsFile));

            String currentLine;
            while((currentLine = settingsReader.readLine()) != null){

                String[] tokens = currentLine.split(":");

                if(tokens[0].equals(name)){
                    settingsReader.close();
                    // Returns the text between the first and second ':' only; for a stored "name:"
                    // the split gives one token, this throws, and the catch falls back to "".
                    return tokens[1];
                }
            }
            settingsReader.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Appends one event row in argument order; readEventFile expects the 15 columns it maps, from
     * Event at 0 through End Date at 14.
     */
    public void writeEventFile(String... events){

        try{

            if(!eventFile.exists()){
                eventFile.createNewFile();
            }

            BufferedWriter eventWriter = new BufferedWriter(new FileWriter(eventFile,true));

            for(String data : events){
                String newLine = data + ";";
                Log.i("Sky","Event writing "+newLine);
                eventWriter.write( newLine);
            }

            eventWriter.newLine();
            eventWriter.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Rewrites every row that contains name with fresh values while keeping the stored id (column
     * 9) and last trigger (column 11) and setting column 10 to "Event".
     */
    public void editEventFile(String name, String... data){

        File temp = new File(context.getFilesDir() + "/tmpEvents.tmp");

        try{

            if(!eventFile.exists()){
                eventFile.createNewFile();
            }

            BufferedReader mBufferedReader = new BufferedReader(new FileReader(eventFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(temp));

            String currentLine;
            while((currentLine = mBufferedReader.readLine()) != null)
            {
                // Substring match, so any row with name in any column is rewritten with the same
                // data.
                if( currentLine.contains(name)){
                    String[] line = currentLine.split(";");
                    String id = line[9];
                    String lastTrigger = line[11];

                    // The last three data values go to columns 12-14 and the rest come first, so a
                    // 15-column row needs 12 values: with 12, this loop writes data[0..8] as
                    // columns 0-8.
                    for(int i=0; i<(data.length-3); i++){
                        writer.write(data[i] + ";");
                    }
                    writer.write(id + ";");
                    // Column 10 is always written as "Event", whatever the row held before.
                    writer.write("Event;");
                    writer.write(lastTrigger + ";");

                    writer.write(data[data.length-3] + ";");
                    writer.write(data[data.length-2] + ";");
                    writer.write(data[data.length-1]);
                    writer.newLine();
                    continue;
                }

                writer.write(currentLine);
                writer.newLine();
            }

            mBufferedReader.close();
            writer.close();

            temp.renameTo(eventFile);

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Turns off the notification of every row containing name by setting columns 7 and 8 to "-1";
     * readNotificationList then skips those rows because column 8 is "-1".
     */
    public void removeDayNotification(String name){

        File temp = new File(context.getFilesDir() + "/tmpEvents.tmp");

        try{

            if(!eventFile.exists()){
                eventFile.createNewFile();
            }

            BufferedReader mBufferedReader = new BufferedReader(new FileReader(eventFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(temp));

            String currentLine;
            while((currentLine = mBufferedReader.readLine()) != null)
            {
                if( currentLine.contains(name)){
                    String[] line = currentLine.split(";");
                    String id = line[9];

                    for(int i=0; i<line.length; i++){
                        String token = line[i];
                        // Only the notification interval and period change; every other column,
                        // the id included, is written back as read.
                        if(i==7 || i== 8)
                            token = "-1";
                        Log.d("token",token);
                        writer.write(token + ";");
                    }
                    writer.newLine();
                    continue;
                }

                writer.write(currentLine);
                writer.newLine();
            }

            mBufferedReader.close();
            writer.close();

            temp.renameTo(eventFile);
            Log.i("Sky","Notification "+name+" removed successfully");

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Removes every event row whose text contains name; a missing file is just created empty.
     */
    public void deleteEvent(String name){

        File temp = new File(context.getFilesDir() + "/tmpEvents.tmp");

        try{

            if(!eventFile.exists()){
                eventFile.createNewFile();
                return;
            }

            BufferedReader mBufferedReader = new BufferedReader(new FileReader(eventFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(temp));

            String currentLine;
            while((currentLine = mBufferedReader.readLine()) != null)
            {
                // Substring match, so a name that appears inside another row's fields removes that
                // row too.
                if( currentLine.contains(name))
                    continue;

                writer.write(currentLine);
                writer.newLine();
            }

            mBufferedReader.close();
            writer.close();

            temp.renameTo(eventFile);

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    public void removeSpecialNotification(String name){

    }

    /**
     * Lists event rows that still have a notification, without rewriting the file; an exception
     * returns the rows collected so far.
     */
    public ArrayList<LinkedHashMap<String,String>> readNotificationList(){

        eventList = new ArrayList<>();

        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);

        try{

            //Read the event file
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(eventFile));
            String currentLine;
            while((currentLine = mBufferedReader.readLine()) != null){
                //Tokenise each line based on ;
                String[] currentToken = currentLine.split(";");
                //Create hashline
                LinkedHashMap<String,String> hashLine = new LinkedHashMap<>();
                //Skip events whose start date has already passed
                LocalDate cDate = LocalDate.parse(currentToken[1], dateFormat);
                // Uses the device's date, not the row's zone as readEventFile does, so near
                // midnight the two can disagree about today's rows.
                if(cDate.compareTo(LocalDate.now()) >= 0){
                    String notiPeriod = currentToken[8];
                    // "-1" is what removeDayNotification writes; an empty period also means no
                    // notification.
                    if(!notiPeriod.equals("-1") && !notiPeriod.equals("")){
                        //go through the line and add them to hashLine using keys
                        for(int i=0; i < currentToken.length; i++){

                            // Same run-on mapping as readEventFile: each later index overwrites
                            // the keys that cases 9 to 13 filled early.
                            switch(i){
                                case 0:
                                    hashLine.put("Event",currentToken[i]);
                                    break;
                                case 1:
                                    hashLine.put("Start Date",currentToken[i]);
                                    break;
                                case 2:
                                    hashLine.put("Start Time",currentToken[i]);
                                    break;
                                case 3:
                                    hashLine.put("End Time",currentToken[i]);
                                    break;
                                case 4:
                                    hashLine.put("Location",currentToken[i]);
                                    break;
                                case 5:
                                    hashLine.put("Lat",currentToken[i]);
                                    break;
                                case 6:
                                    hashLine.put("Lng",currentToken[i]);
                                    break;
                                case 7:
                                    hashLine.put("Notification Interval",currentToken[i]);
                                    break;
                                case 8:
                                    hashLine.put("Notification Period",currentToken[i]);
                                    break;
                                case 9:
                                    hashLine.put("id",currentToken[i]);
                                case 10:
                                    hashLine.put("NotiType",currentToken[i]);
                                case 11:
                                    hashLine.put("LastTrigger",currentToken[i]);
                                case 12:
                                    hashLine.put("Recreate",currentToken[i]);
                                case 13:
                                    hashLine.put("TimeZone",currentToken[i]);
                                case 14:
                                    hashLine.put("End Date",currentToken[i]);
                                    break;
                            }
                        }
                        hashLine.put("Type","day");
                        eventList.add(hashLine);
                    }
                }
            }
            mBufferedReader.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }

        return eventList;
    }

    //Deletes the matching entry from the special event file
    public void deleteSpecialEventNotification(String name, String time){

        // Removes every line whose first column is name and that contains time. A missing file is created and left
        // empty.
        File temp = new File(context.getFilesDir() + "/tmpSpecialEvent.tmp");

        try{

            // Nothing to remove from a file that did not exist, so it is created and the method
            // stops.
            if(!specialEventFile.exists()){
                specialEventFile.createNewFile();
                return;
            }

            BufferedReader mBufferedReader = new BufferedReader(new FileReader(specialEventFile));
            BufferedWriter writer = new BufferedWriter(new FileWriter(temp));

            String currentLine;
            while((currentLine = mBufferedReader.readLine()) != null)
            {
                if( currentLine.split(";")[0].equals(name) && currentLine.contains(time))
                    continue;

                writer.write(currentLine);
                writer.newLine();
            }

            mBufferedReader.close();
            writer.close();

            temp.renameTo(specialEventFile);

        }catch(Exception ex){
            ex.printStackTrace();
        }

    }
    public String getLocation() {
        return location;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getTag() {
        return tag;
    }

    //Constructor: sets up the file handles and creates any missing files
    public CSVhandler(Context c)throws IOException {
        //Get the context passed
        context = c;


        // Every file lives directly in the app's private files directory under its fixed name.
        eventFile = new File(context.getFilesDir() + "/" + csvEventFile);
        specialEventFile = new File(context.getFilesDir() + "/" + csvSpecialEventFile);
        settingsFile = new File(context.getFilesDir() + "/" + csvSettingsFile);
        locationFile = new File(context.getFilesDir() + "/" + csvLocationFile);
        weatherFile = new File(context.getFilesDir() + "/" + csvWeatherFile);
        holidayWeatherFile = new File(context.getFilesDir() + "/" + csvHolidayWeatherFile);
        tideWeatherFile = new File(context.getFilesDir() + "/" + csvTidesWeatherFile);
        // Writes the static field, so this instance's constructor also sets the path every other
        // holder of the class sees.
        airPollutantFile = new File(context.getFilesDir() + "/" + csvAirPollutantWeatherFile);
        logFile = new File(context.getFilesDir() + "/" + csvLogFile);

        //If any of the files doesn't exist we create them
        if(!eventFile.exists()) {
            // createNewFile throws IOException on failure, which the constructor passes on, so a
            // caller gets no handler when any file can't be made.
            eventFile.createNewFile();
        }
        if(!specialEventFile.exists()){
            specialEventFile.createNewFile();
        }
        if(!settingsFile.exists()){
            settingsFile.createNewFile();
        }
        if(!locationFile.exists()){
            locationFile.createNewFile();
        }
        if(!weatherFile.exists()){
            weatherFile.createNewFile();
        }
        if(!holidayWeatherFile.exists()){
            holidayWeatherFile.createNewFile();
        }
        if(!tideWeatherFile.exists()){
            tideWeatherFile.createNewFile();
        }
        if(!logFile.exists()){
            logFile.createNewFile();
        }
        if(!airPollutantFile.exists()){
            airPollutantFile.createNewFile();
        }
    }
}
