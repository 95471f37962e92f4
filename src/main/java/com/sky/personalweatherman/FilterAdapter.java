/*
 * Adapts a list of special-event filter names into cards, each with an icon, explanation, PRO
 * label and a favourite star. At construction the caller's list is sorted in place so favourites
 * come first, and the adapter keeps that same list. Favourite state lives in default
 * SharedPreferences under "Sky:<name>:Favourite" as "true" or "false". The star button flips it,
 * and tapping a card returns the name as the "Filter" result and finishes the host activity when
 * clicks are allowed.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterAdapter extends ArrayAdapter {

    List<String> filterList = new ArrayList<>();
    Activity context;
    specialEventConditions eventConditions;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * When false the cards are display-only: tapping one returns no result.
     */
    boolean bAllowClick;

    public FilterAdapter(Activity context, int textViewResourceId,final ArrayList objects, boolean bClick)
    {
        super(context, textViewResourceId, objects);

        eventConditions = new specialEventConditions();
        eventConditions.setContext(getContext());

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        if (bClick) {
            bAllowClick = true;
        } else {
            bAllowClick = false;
        }

        // Sort the filters so that favourites come first

        Collections.sort(objects, new Comparator<String>(){
            public int compare(String a, String b) {

                String starredA = a;
                String starredB = b;

                String sFavouriteA = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky:"+ starredA + ":Favourite", "false");
                String sFavouriteB = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky:"+ starredB + ":Favourite", "false");


                if (sFavouriteA.equals("true") && sFavouriteB.equals("false")) {
                    return -1;
                } else {
                    if (sFavouriteA.equals("false") && sFavouriteB.equals("true")) {
                        return 1;
                    }

                    return 0;
                }
            }
        });

        this.filterList = objects;
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return filterList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

//        Get the card view and add to item view
        final View CardView = inflater.inflate(R.layout.filter_card, null);

        // Every call inflates a new card rather than using convertView, with a fixed height of 380
        // pixels.
        CardView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 380));

//        Create a holder object and a view holder
        final MyViewHolder holder = new MyViewHolder(CardView);

//        Get the special event from the list
        final String sEvent = filterList.get(position);

        holder.txtSpecialEvent.setText(sEvent);

        holder.imgSpecialEventIcon.setImageResource(specialEvent.getSpecialEventIcon(sEvent));

        holder.txtSpecialEventExplanation.setText(eventConditions.getSpecialEventExplanation(sEvent));

        // If you are not starred, then fill with unstar, otherwise set as filled
        String sFavourite = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("Sky:"+ sEvent + ":Favourite", "false");

        // The button's tag mirrors the stored state, so the toggle below decides from the tag
        // without rereading preferences.
        if (sFavourite.equals("false")) {

            holder.btnFavourite.setImageResource(R.mipmap.unstar);
            holder.btnFavourite.setTag("unstarred");
        } else {
            holder.btnFavourite.setImageResource(R.mipmap.star);
            holder.btnFavourite.setTag("starred");
            holder.txtSpecialEvent.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));

        }

        // Set if you're a PRO!
        if (!MainActivity.checkIfPremiumVersion(getContext())) {
            // If it's a pro event, light up the PRO icon
            if (specialEventConditions.isProEvent(sEvent)) {
                // Only non-premium users see the PRO label, and only on pro events; otherwise its
                // layout visibility is left unchanged.
                holder.txtPro.setVisibility(View.VISIBLE);
            }
        }

        // Return the chosen filter to the calling activity
        holder.layoutFilterDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!bAllowClick) {
                    return;
                }
                Intent myIntent = new Intent();
                myIntent.putExtra("Filter", sEvent);
                // Sends the chosen name back to the activity that started the host activity for a
                // result, then closes the host.
                context.setResult(Activity.RESULT_OK, myIntent);
                context.finish();

            }
        });

        // Toggle the favourite star
        holder.btnFavourite.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (holder.btnFavourite.getTag().equals("unstarred")) {
                    holder.btnFavourite.setTag("starred");
                    // apply() writes asynchronously; the list is not re-sorted, so a new favourite
                    // moves to the top only when the adapter is built again.
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky:"+ sEvent + ":Favourite", "true").apply();
                    holder.btnFavourite.setImageResource(R.mipmap.star);
                    holder.txtSpecialEvent.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                } else {
                    holder.btnFavourite.setTag("unstarred");
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("Sky:" + sEvent + ":Favourite", "false").apply();
                    holder.btnFavourite.setImageResource(R.mipmap.unstar);
                    holder.txtSpecialEvent.setTextColor(getContext().getResources().getColor(R.color.quantum_grey900));
                }
            }
        });

        return CardView;

    }

    /**
     * Used only to group the card's view references; each getView builds a new one rather than
     * recycling it.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layoutFilterDetails;
        RelativeLayout layoutInfo;
        TextView txtPro;
        ImageView imgSpecialEventIcon;
        TextView txtSpecialEvent;
        TextView txtSpecialEventExplanation;
        ImageView btnFavourite;

        MyViewHolder(View view) {
            super(view);

            txtSpecialEvent = (TextView) view.findViewById(R.id.txtSpecialEvent);
            txtSpecialEventExplanation = (TextView) view.findViewById(R.id.txtSpecialEventExplanation);
            imgSpecialEventIcon = (ImageView) view.findViewById(R.id.imgSpecialEventIcon);
            btnFavourite = view.findViewById(R.id.btnFavourite);
            layoutFilterDetails = view.findViewById(R.id.layoutFilterDetails);
            layoutInfo = view.findViewById(R.id.layoutInfo);
            txtPro = view.findViewById(R.id.txtPro);
        }
    }

}
