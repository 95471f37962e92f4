/*
 * Holds one weather marker for a clustered map: its position, a title, and a snippet built from
 * temperature, precipitation and wind strings.
 */
package com.sky.personalweatherman;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class MapClusterItem implements ClusterItem {
    private LatLng latLng;
    private String name, temp, description, wind, rain;

    public MapClusterItem(String name, String temp, String description, String rain, String wind, LatLng latLng){
        this.name=name;
        this.temp=temp;
        this.description=description;
        this.rain=rain;
        this.wind=wind;
        this.latLng=latLng;
    }

    @Override
    public LatLng getPosition() {
        return this.latLng;
    }

    /**
     * A null or empty name falls back to "Sky".
     */
    @Override
    public String getTitle() {
        if (name != null && !name.equals("")){
            return name;
        }else {
            return "Sky";
        }
    }

    @Override
    public String getSnippet() {
        try {
            // For example, temp "21", rain "0.4" and wind "9" give "Temp 21°", then a
            // precipitation line, then a wind line from the analysis of "9.0". Rain "-1" drops the
            // precipitation line, and wind of 7 or less drops the wind line. A null rain or an
            // unparsable wind returns an empty snippet.
            String snippet = "Temp " + temp + "°";

            if (!rain.equals("-1")) {
                snippet += "\nPrecip " + rain + " mm";
            }

            if (wind != null) {
                Double windSpeed = Double.parseDouble(wind);
                if (windSpeed > 7) {
                    snippet += "\nWind " + weatherHandler.getWindAnalysis(String.valueOf(windSpeed));
                }
            }
            return snippet;
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
}
