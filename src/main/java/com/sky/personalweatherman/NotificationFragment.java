/*
 * Shows the user's saved weather events as cards. setupNotificationList merges the stored
 * notification list with the special-event file and attaches a vertical RecyclerView adapter,
 * switching to an empty-state layout when there are no events. The list is rebuilt on
 * swipe-to-refresh, on an "updateList" fragment result from the parent fragment manager, and when
 * AddEditEventActivity returns RESULT_OK. A "notifications" result with position "2" on the
 * activity's fragment manager makes the adapter show its tour tooltip, and each resume logs a
 * screen-view analytics event.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.format.DateTimeFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import tourguide.tourguide.TourGuide;

public class NotificationFragment extends Fragment {

    private FirebaseAnalytics mFirebaseAnalytics;
    private RecyclerView listView;
    private CustomCardNotificationAdaptor notificationAdaptor;
    private  ArrayList<LinkedHashMap<String, String>> notificationList;
    /**
     * Cached weather map read once in onCreateView and exposed through getWeatherData;
     * setupNotificationList does not refresh it.
     */
    private LinkedHashMap<String,String> weatherData;
    private CSVhandler csvHandler;
    private View v;

    RelativeLayout layoutNotifications;
    TextView txtNotificationName;
    TextView txtNotificationLocation;
    TextView txtNotificationPeriod;
    LinearLayout layoutEmpty;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Handed to every adapter built in setupNotificationList so the tooltip can be drawn from the
     * card list.
     */
    TourGuide mTourGuideHandler;

    private FragmentManager parentFragmentManager;

    public LinkedHashMap<String, String> getWeatherData() {
        return weatherData;
    }

    public NotificationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.notification_layout, container, false);
        layoutNotifications = v.findViewById(R.id.layoutNotifications);
        txtNotificationName = v.findViewById(R.id.txtNotificationName);
        txtNotificationLocation = v.findViewById(R.id.txtLocationNotification);
        txtNotificationPeriod = v.findViewById(R.id.txtNotificationPeriod);
        layoutEmpty = v.findViewById(R.id.layout_Empty);
        swipeRefreshLayout  = v.findViewById(R.id.swipeRefresh);
        // Kept for the "updateList" listener below, which only hears results sent under that key
        // through this fragment manager.
        parentFragmentManager = getParentFragmentManager();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        listView =  v.findViewById(R.id.notificationlistviewID);

        mTourGuideHandler = new TourGuide(getActivity());

        // A CSV read failure is only printed, and the list views keep their layout defaults.
        try {
            csvHandler = new CSVhandler(getContext());
            setupNotificationList();
        }

        catch (IOException e) {
            e.printStackTrace();
        }

        //Allow user to refresh list
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                try {
                    setupNotificationList();
                    // The spinner is cleared after the rebuild, so it stays visible until the new
                    // adapter is attached.
                    swipeRefreshLayout.setRefreshing(false);
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        // Registered with this fragment as lifecycle owner, so results are delivered only while it
        // is at least started and the listener goes away when it is destroyed. Only position "2"
        // triggers the tooltip, and the adapter must already exist from setupNotificationList.
        getActivity().getSupportFragmentManager().setFragmentResultListener("notifications", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                if(result.containsKey("position") && result.getString("position").equals("2")){
                    Log.i("Sky", "Yes I am on position 2");
                    if(mTourGuideHandler == null) {
                        mTourGuideHandler = new TourGuide(getActivity());
                    }
                    notificationAdaptor.triggerTooltip();
                }
            }
        });

        weatherData = csvHandler.readWeatherData();
        parentFragmentManager.setFragmentResultListener("updateList", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                try {
                    setupNotificationList();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, this.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);

    }

    /**
     * Reads both event sources through a fresh CSVhandler on every call, so changes on disk appear
     * after each rebuild; timed special events come after the stored notifications in list order.
     */
    private void setupNotificationList() throws IOException {
        //Build list view
        CSVhandler csvHandler = new CSVhandler(getContext());
        notificationList = csvHandler.readNotificationList();//Get list of events stored in phone

        //Add Timed Notifications
        notificationList.addAll(csvHandler.readSpecialEventFile());

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy HH:mm", Locale.ENGLISH);

        // An adapter and layout manager are attached before the emptiness check, so the
        // RecyclerView has an adapter even while hidden; the non-empty branch then swaps in new
        // instances over the same list.
        notificationAdaptor = new CustomCardNotificationAdaptor(getActivity(),
                this,
                notificationList,
                mTourGuideHandler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setAdapter(notificationAdaptor);

        // The two visibilities are always set as a pair, so exactly one of the list and the empty
        // layout is shown.
        if (notificationList.isEmpty() || notificationList == null){
            //No events
            listView.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.VISIBLE);
        }
        else{
            //Events available
            listView.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);

            notificationAdaptor = new CustomCardNotificationAdaptor(getActivity(),
                    this,
                    notificationList,
                    mTourGuideHandler);

            LinearLayoutManager layoutManager1 = new LinearLayoutManager(getContext());
            layoutManager1.setOrientation(RecyclerView.VERTICAL);
            listView.setLayoutManager(layoutManager1);
            listView.setItemAnimator(new DefaultItemAnimator());
            listView.setAdapter(notificationAdaptor);

        }
    }

    /**
     * Uses request code 0; onActivityResult rebuilds on RESULT_OK without checking the request
     * code, so any child activity that returns OK refreshes the list.
     */
    public void openAddActivity(View view){
        Intent addActivity = new Intent(getActivity(), AddEditEventActivity.class);

        startActivityForResult(addActivity, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        /*Called when the AddEditEventActivity terminates without errors. Update the list and make sure to call the
         super method.*/
        super.onActivityResult(requestCode,resultCode,data);
        if (resultCode == Activity.RESULT_OK){
            try {
                setupNotificationList();
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }
    }
}
