/*
 * Shows specialEvent entries as cards, sorted once in the constructor with specialEvent.compareTo.
 * For each card it shows the event name, how many entries in the whole list share that name, a
 * span from the first matching entry's start time to the last one's end time, and an icon. Pro
 * events appear as a placeholder card when the app is not the premium version. When online,
 * tapping a card logs analytics, makes the host MainActivity switch to the special-events
 * fragment, and posts a fragment result under "key" with the event name and current location
 * address. The first/last lookups depend on the sort order set in the constructor.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class CustomCardSpecialEventActivityAdaptor extends RecyclerView.Adapter<CustomCardSpecialEventActivityAdaptor.MyViewHolder> {

    private final Activity context;
    /**
     * Sorted in place by the constructor, so the caller's own list is reordered too.
     */
    private final ArrayList<specialEvent> specialEventEntries;
    public static final transient String EXTRA_MESSAGE = "SkyActivity";
    /**
     * Shared bind-time fields: each bind overwrites them with the row being bound.
     */
    specialEvent dayOccurences_specialEvent;
    TextView txt_Summary, txt_FromTime, txt_ToTime, txt_Wind, txt_Rain;
    LinearLayout layout_weather_elements;
    TextView txtTempHigh, txtTempLow;
    String event_name;

    specialEventConditions se;
    private Fragment fragment;
    private AdView adViewHolder;
    String tmp = "";
    private FragmentManager parentFragmentManager;

    int icon = 0;

    DateTimeFormatter format_short_date = DateTimeFormatter.ofPattern("EEE dd/MM/YY", Locale.ENGLISH);


    FirebaseAnalytics mFirebaseAnalytics;
    public CustomCardSpecialEventActivityAdaptor(Activity context, Fragment fragment, FragmentManager parentFragmentManager, ArrayList<specialEvent> specialEventEntries) {
        this.context = context;
        this.fragment = fragment;
        this.specialEventEntries = specialEventEntries;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Locale locale = new Locale("en", "US");
        Locale.setDefault(locale);

        // The list is sorted before any bind, so getFirstOccurenceTime and getLastOccurrenceTime
        // find entries in compareTo order.
        sortActivitiesTime();
        try {
           this.parentFragmentManager = parentFragmentManager;
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    private void sortActivitiesTime() {
        Collections.sort(specialEventEntries, new Comparator<specialEvent>() {
            @Override
            public int compare(specialEvent o1, specialEvent o2) {
                return o1.compareTo(o2);
            }
        });
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_specialeventactivity_row, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Holders are marked non-recyclable, so RecyclerView does not reuse a bound card for
        // another position.
        holder.setIsRecyclable(false);
        int noOccurences=0;

        dayOccurences_specialEvent = specialEventEntries.get(position);
        // A null entry is logged and returns early, leaving the card as inflated with no click
        // listener attached.
        if (dayOccurences_specialEvent == null) {
            Log.i("SpecialEventActivity", "Null");
            return;
        }

        event_name = dayOccurences_specialEvent.getEvent_name();

        // The non-short-circuit & evaluates both sides, so the premium check runs even for events
        // that are not pro.
        if (specialEventConditions.isProEvent(event_name) & !MainActivity.checkIfPremiumVersion(context)) {
            holder.layoutWeatherInfo.setVisibility(View.GONE);
            holder.layoutProEvent.setVisibility(View.VISIBLE);
            holder.txt_EventName.setText("Sky");
            holder.img_event.setImageResource(R.mipmap.bluecloud);

        }else{

            holder.txt_EventName.setText(event_name);

            // Counts entries with this name across the whole list, so three "Cycling" entries give
            // three cards that each read "3 occurence(s)".
            noOccurences = getNoOccurrences(event_name);

            // Camping never shows more than one occurrence, whatever the count.
            if (event_name.equals("Camping") && noOccurences > 0){
                noOccurences = 1;
            }

            holder.txt_EventOccurences.setText(noOccurences + " occurence(s)");

            // The name comes from this entry, so each lookup finds at least this entry and never
            // returns "-" here.
            String from = formatDateToTime(getFirstOccurenceTime(event_name));
            String to = formatDateToTime(getLastOccurrenceTime(event_name));

            String timeText;
            // When the span collapses to one time, for example 14:00 to 14:00, the card reads "at
            // 14:00" instead of a range.
            if (from.equals(to)) {
                timeText = "at <b>" + from;
            } else {
                timeText = "<b>" + from + "</b> to <b>" + to + "</b>";
            }
            holder.txt_StartTime.setText(Html.fromHtml(timeText));

            // An icon of 0 means the entry has none of its own, so the icon is looked up by event
            // name through se, which the most recently created holder set.
            if (dayOccurences_specialEvent.getIcon() != 0) {
                icon = dayOccurences_specialEvent.getIcon();
            } else {
                icon = se.getSpecialEventIcon(event_name);
            }
            holder.img_event.setImageResource(icon);

        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CheckConnection.checkConnection(context)) {
                    // The name is re-read from the list at the position captured when the card was
                    // bound.
                    String event_name = specialEventEntries.get(position).getEvent_name();

                    Bundle bundle = new Bundle();
                    // The analytics event name is built from the unmapped name, before any AQI
                    // name is changed.
                    mFirebaseAnalytics.logEvent("Home_" + event_name + "_Click",  bundle);

                    // Any name containing "AQI" is sent to the fragment as "Air Quality".
                    if (event_name.contains("AQI")){
                        event_name = "Air Quality";
                    }
                    ((MainActivity) context).moveToSpecialFragment();
                    // The result goes out under request key "key" on parentFragmentManager, and
                    // only listeners registered for that key receive it.
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("bundleKey", event_name);

                    // The location comes from the static currentLocation.address, not from the
                    // entry.
                    bundle1.putString("location", currentLocation.address);
                    parentFragmentManager.setFragmentResult("key", bundle1);


                } else {
                    Toast.makeText(context, "Internet connection not available", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return specialEventEntries.size();
    }

    /**
     * This pattern has no " - " between date and time, unlike the hourly adapter, so an input
     * ending in "14:00" gives "14:00". The "-" placeholder, or any mismatch, throws
     * DateTimeParseException.
     */
    private String formatDateToTime(String s) {
        DateTimeFormatter format_full_date = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);
        DateTimeFormatter format_short_time = DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH);

        LocalDateTime localDate = LocalDateTime.parse(s, format_full_date);
        return localDate.format(format_short_time);

    }

    /**
     * Linear scan over the whole list on each bind, with an exact, case-sensitive equals.
     */
    private int getNoOccurrences(String event_name) {
        int count = 0;
        for (int i = 0; i < specialEventEntries.size(); i++) {
            String title = specialEventEntries.get(i).getEvent_name();
            if (title.equals(event_name)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans forward and returns the start time of the first match in sorted order, or "-" when the
     * name is absent.
     */
    private String getFirstOccurenceTime(String event_name) {
        String s = "-";
        for (int i = 0; i < specialEventEntries.size(); i++) {
            String title = specialEventEntries.get(i).getEvent_name();
            if (title.equals(event_name)) {
                s = specialEventEntries.get(i).getFromTime();
                break;
            }
        }
        return s;
    }

    /**
     * Scans backward and returns the end time of the last match in sorted order, or "-" when the
     * name is absent.
     */
    private String getLastOccurrenceTime(String event_name) {
        String s = "-";
        for (int i = specialEventEntries.size() - 1; i >= 0; i--) {
            String title = specialEventEntries.get(i).getEvent_name();
            if (title.equals(event_name)) {
                s = specialEventEntries.get(i).getToTime();
                break;
            }
        }
        return s;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they follow the sorted order rather than entry identity.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so no card layout is shared across positions.
        return position;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout layoutWeatherInfo, layoutProEvent;
        TextView txt_EventName, txt_EventOccurences, txt_StartTime;
        ImageView img_event;
        /**
         * Each new holder keeps its own views, and points the adapter's se at its context.
         */
        MyViewHolder(View view) {
            super(view);
            se = new specialEventConditions();
            se.setContext(context);
            txt_EventName = (TextView) view.findViewById(R.id.txtSpecialEvent);
            img_event = (ImageView) view.findViewById(R.id.imgCurrentIcon);
            txt_EventOccurences = (TextView) view.findViewById(R.id.txtEventOccurences);
            txt_StartTime = (TextView) view.findViewById(R.id.txtEventStartTime);

            layoutWeatherInfo = (RelativeLayout) view.findViewById(R.id.layoutWeatherInfo);
            layoutProEvent = (RelativeLayout) view.findViewById(R.id.layoutProEvent);
        }
    }
}
