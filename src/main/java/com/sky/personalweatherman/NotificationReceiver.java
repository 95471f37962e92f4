/*
 * Turns a scheduled alarm broadcast into a weather notification for one saved event. onReceive
 * deserializes an eventHandler from the "sky.notification" byte extra through an ObjectInputStream
 * that resolves only classes accepted by isExpectedClass. It then checks the event's stored
 * trigger time and uses nextTrigger to skip repeats that arrive too early. Finally it formats the
 * day summary, temperature range, precipitation and wind into a big-text notification on a
 * per-event channel, with a tap intent that opens SplashScreenActivity and a share action carrying
 * the same text. Broadcasts that arrive without an internet connection are dropped before
 * deserialization.
 */
package com.sky.personalweatherman;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Locale;

public class NotificationReceiver extends BroadcastReceiver implements Serializable {

    @Override
    public void onReceive(Context context, Intent intent){
        ByteArrayInputStream bais = new ByteArrayInputStream(intent.getByteArrayExtra("sky.notification"));

        ObjectInput in = null;

        // Returning here leaves the trigger file untouched, so the next alarm for this event is
        // judged as if this one never happened.
        if (!CheckConnection.checkConnection(context)){
            return;
        }

        eventHandler event = null;
        try{
            in = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isExpectedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in notification event");
                    }
                    return super.resolveClass(desc);
                }
            };
            // A stream whose top object is another accepted class fails this cast with
            // ClassCastException, which is handled by the same catch.
            event = (eventHandler) in.readObject();

            if (event == null){
                throw new Exception("Notification Receiver Event Empty");
            }
        } catch (Exception ex){
            ex.printStackTrace();
            return;
        } finally {
            // The stream is closed on every path, including the early returns from the catch.
            if (in != null){
                try{
                    in.close();
                } catch (IOException ex){
                    ex.printStackTrace();
                }
            }

        }

        Intent splashScreenIntent = new Intent(context, SplashScreenActivity.class);

        Bundle passBundle = new Bundle();
        passBundle.putSerializable("event", event);


        // SplashScreenActivity receives the event in a Bundle under "sky.message". The tag's hash
        // is the request code, and FLAG_UPDATE_CURRENT replaces the extras of an existing matching
        // PendingIntent, so a newer alert with the same tag overwrites the event carried by an
        // older one.
        splashScreenIntent.putExtra("sky.message",passBundle);

        //New pending intent for opening the app
        PendingIntent contentIntent = PendingIntent.getActivity(context, event.getTag().hashCode(), splashScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        //Update trigger time before notification is posted
        try{
            Log.d("Alarm","Triggered");
            CSVhandler csvHandler = new CSVhandler(context);
            // The value "-1" marks an event with no recorded trigger (it is written back when a
            // one-time alert is cleared); any other value is parsed with dtf.
            String triggered = csvHandler.readTriggerTimeEventFile(event.getTag());
            String time = event.getNotification_period();
            String interval = event.getNotification_interval();
            LocalDateTime ldt = LocalDateTime.now();
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
            // The first trigger is recorded as today's date plus the event's notification time,
            // not the current clock time.
            String firstTrigger = ldt.format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)) + " " + time;
            // The padding is inserted at index 15, just past the date and its space, because HH
            // needs two hour digits.
            if (!triggered.equals("-1")) {//Previously Triggered
                // A single-digit hour is stored as in "Mon 17/12/2026 9:00": its time is padded.
                LocalDateTime ldt_triggered = LocalDateTime.parse(triggered.length() == 19 ? triggered.substring(0, 15) + "0" + triggered.substring(15) : triggered, dtf);
                // On the second arrival of a one-time alert the day flag is removed, the trigger
                // is reset to "-1" and nothing is posted; the first arrival went through the else
                // branch below and did post.
                if (interval.equals("-1")) {//One-time notification, trigger the once and turn off notification flag
                    csvHandler.removeDayNotification(event.getTag());
                    csvHandler.writeTriggerTimeEventFile(event.getTag(), "-1");
                    return;
                }
                // Example: an hourly alert last due at 08:00 and received at 09:20 passes and
                // stores 09:00 as its new due time, and a broadcast at 09:40 then returns early
                // because 09:40 is before 10:00. Storing ldt_after rather than now keeps the
                // schedule tied to the original time.
                LocalDateTime ldt_after = nextTrigger(ldt_triggered, interval);
                if (ldt.isBefore(ldt_after)) {//too soon
                    Log.d(event.getTag(), "already triggered at " + ldt_triggered.toString());
                    Log.d("NextDueTrigger", ldt_after.toString());
                    return;
                }
                //allow it to pass through
                csvHandler.writeTriggerTimeEventFile(event.getTag(), ldt_after.format(dtf));
                Log.d(event.getTag(), "trigger due " + ldt_after.toString());
            }
            else{
                Log.d("FirstTrigger",firstTrigger);
                csvHandler.writeTriggerTimeEventFile(event.getTag(), firstTrigger);
            }
            Log.d(event.getTag(),"triggered at "+ firstTrigger);

        }
        catch (Exception ex){
            ex.printStackTrace();
        }


        if (event == null){
            return;
        }

        NotificationCompat.Builder notificationBuilder;
        String ch_ID;
        // Each event's tag doubles as its channel id, so every event gets its own channel; on O
        // and later the channel is created with that id further down.
        if(event.getTag() == null){
            ch_ID = "SkyNotification";
            notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), ch_ID);
        }
        else {
            ch_ID = event.getTag();
            notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext(), ch_ID);
        }

        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();//set details
        String mainText = event.getDay_summary()+"\n";
        mainText = "The summary for the day is "+ mainText;
        // Rounds precipitation intensity to one decimal: "0.26" becomes round(2.6) = 3, then 0.3,
        // and the amount is shown as "(0.3mm)" only when it is above 0.1.
        double precis = (Math.round(Double.parseDouble(event.getPrecipInt())*10))/10.00;

        String cTempLow;
        String cTempHigh;

        // Both ends of the range follow the same unit rule as the weather monitor: rounded as is
        // for "C", otherwise converted first.
        if(MainActivity.getUnits(context).equals("C")){
            cTempLow = String.valueOf(Math.round(Double.parseDouble(event.getTemp_low())));
            cTempHigh = String.valueOf(Math.round(Double.parseDouble(event.getTemp_high())));
        }
        else{//Farenheit
            cTempLow = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(event.getTemp_low()))));
            cTempHigh = String.valueOf(Math.round(Double.parseDouble(MainActivity.convertCelsiusFarenheit(event.getTemp_high()))));
        }
        mainText = mainText + "Temperatures will range from "+ cTempLow +"° to "+ cTempHigh + "°.\n";
        // The probability is a fraction, so "0.45" is shown as 45%.
        mainText = mainText+ "Precipitation expectation is "+ (Math.round(Double.parseDouble(event.getPrecipProb())*100)) + "%";
        mainText = precis > 0.1 ? mainText + " (" + precis + "mm).\n":mainText +"\n";

        mainText = mainText +"The wind will be "+ weatherHandler.getWindAnalysis(event.getWindGusts()) + ".\n\n";
        mainText = mainText +"Download Sky Weatherman www.weather-app.example";

        String titleText = event.getTag() +" ("+ event.getLocation() +")";
        String detailText = event.getWeatherString();

        //Share Weather
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, mainText);
        share.setType("text/plain");

        // Uses the same tag-hash request code as the tap intent, but with a different action and
        // no component, so the two resolve to separate PendingIntents.
        PendingIntent contentShareIntent = PendingIntent.getActivity(context,event.getTag().hashCode(),share,PendingIntent.FLAG_UPDATE_CURRENT);

        bts.bigText(detailText);
        bts.setBigContentTitle(titleText);
        bts.setSummaryText(event.getTag()+" weather");

        notificationBuilder.setSmallIcon(R.drawable.ic_icon) //set icon for notification
                .setContentTitle(event.getTag()+" "+event.getFormatted_ShortStartDate()+" "+event.getStart_time()+"-"+event.getEnd_time()) //set title of notification
                .setContentText(event.getWeatherString())//this is shown in brief...so we shift the details to the style
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setStyle(bts)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.share,"Share Weather",contentShareIntent);


        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Update Notification channel if running Oreo
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // IMPORTANCE_HIGH lets the alert appear as a heads-up on O and later, where the
            // builder priority is ignored.
            NotificationChannel notificationChannel = new NotificationChannel(event.getTag(), "sky notification", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(event.getTag());
        }

        // Casting the millisecond clock to int gives each post its own id, so alerts stack instead
        // of replacing one another.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());//unique ID for each notification
    }

    /** When an alert that rang at triggered may ring again: null for intervals other than minute, hour, day and week. */
    static LocalDateTime nextTrigger(LocalDateTime triggered, String interval) {
        if (interval.equals("minute")) return triggered.plusMinutes(1);
        if (interval.equals("hour")) return triggered.plusHours(1);
        if (interval.equals("day")) return triggered.plusDays(1);
        if (interval.equals("week")) return triggered.plusWeeks(1);
        return null;
    }

    /**
     * Array names are handled by stripping every leading "[": "[[I" leaves "I", a one-letter
     * primitive code that is accepted at once, while "[Ljava.lang.String;" is unwrapped to
     * "java.lang.String" and checked like a plain class name.
     */
    static boolean isExpectedClass(String name) {
        String element = name;
        if (element.startsWith("[")) {
            while (element.startsWith("[")) {
                element = element.substring(1);
            }
            if (element.length() == 1) {
                return true;//primitive array
            }
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            }
        }
        String eventClassName = eventHandler.class.getName();
        // The accepted prefixes are eventHandler's own package, including its final dot, plus
        // java.lang., java.util. and java.time.; the reflect and invoke checks come first because
        // those names would otherwise pass the java.lang. prefix.
        String appPackage = eventClassName.substring(0, eventClassName.lastIndexOf('.') + 1);
        if (element.startsWith("java.lang.reflect.") || element.startsWith("java.lang.invoke.")) {
            return false;
        }
        return element.startsWith(appPackage)
                || element.startsWith("java.lang.")
                || element.startsWith("java.util.")
                || element.startsWith("java.time.");
    }
}
