/*
 * Map screen that centres a Google Map on the stored current location, pins it with its
 * temperature, clusters nearby weather points and layers OpenWeatherMap tiles over it. onCreate
 * inflates the layout, logs a screen view and asks for the map asynchronously. All map work
 * happens in onMapReady, which fills mMap, clusterManager, mClusterMarkers and the four tile
 * overlays. The two buttons read those same fields, so each first checks that onMapReady has
 * populated them. A layers popup toggles overlay visibility and map type, and the remove button
 * clears the clustered markers.
 */
package com.sky.personalweatherman;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.clustering.ClusterManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RadarFragment extends AppCompatActivity {
    /**
     * Null until onMapReady runs; every map-touching method below assumes it is set.
     */
    GoogleMap mMap;
    /**
     * Mirrors the items handed to clusterManager; the remove button clears both together.
     */
    List<MapClusterItem> mClusterMarkers;
    ClusterManager<MapClusterItem> clusterManager; //Marker Cluster Manager
    ImageView btnLayers;
    ImageView btnMarkersRemove;

    /**
     * The four overlays are created together in onMapReady and stay null if an exception stops it
     * before they are reached.
     */
    TileOverlay tileOverlay_temp;
    TileOverlay tileOverlay_precip;
    TileOverlay tileOverlay_wind;
    TileOverlay tileOverlay_clouds;

    /**
     * Layer name read only by the UrlTileProvider from createTilePovider; a null value falls back
     * to temp_new there.
     */
    private String tileType = "precipitation_new";
    /**
     * Format arguments are layer name, zoom, x and y, in that order, giving one PNG tile per
     * request.
     */
    private static String OWM_TILE_URL = "https://tile.openweathermap.org/map/%s/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything, including super.onCreate, sits in one try, so an exception part-way leaves
        // the remaining listeners unset and is only printed.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.radar_layout);

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

            btnLayers = findViewById(R.id.btnLayers);
            btnMarkersRemove = findViewById(R.id.btnMarkersRemove);
            mClusterMarkers = new ArrayList<>();

            final weatherHandler wHandler = new weatherHandler();

            // Logs this screen with the class's simple name as both screen name and screen class.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME,this.getClass().getSimpleName());
            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS,this.getClass().getSimpleName());
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,bundle);


            // The map arrives later in onMapReady, so nothing after getMapAsync in onCreate may
            // assume mMap exists.
            final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;

                    try {
                        // currentLocation keeps latitude and longitude as strings. A non-numeric
                        // value throws here, and the outer catch skips the rest of the map setup,
                        // including the overlays.
                        LatLng location = new LatLng(Double.parseDouble(currentLocation.lat), Double.parseDouble(currentLocation.lng));

                        String weather = wHandler.getGoogleClickLocationWeather(currentLocation.lat, currentLocation.lng);
                        // The weather reply is semicolon-separated, and field index 1 is the value
                        // passed on as the temperature.
                        String[] attributes = weather.split(";");

                        // Only the first part returned by formatAddress becomes the marker title.
                        String locationText = MainActivity.formatAddress(currentLocation.address)[0];
                        String tempText;
                        // If conversion or the marker fails, only the marker is lost; the camera
                        // still moves below.
                        try {
                            tempText = MainActivity.getConvertedTemperature(attributes[1], getApplicationContext());


                            mMap.addMarker(new MarkerOptions().position(location).title(locationText).snippet("Temperature " + tempText));
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        // The camera jumps to the location first, then animates to zoom level 8
                        // around it.
                        mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
                        mMap.animateCamera(CameraUpdateFactory.zoomTo(8));
                        mMap.getUiSettings().setCompassEnabled(true);
                        mMap.getUiSettings().setZoomControlsEnabled(true);

                        // Must run before the loop below, because it creates the clusterManager
                        // that the loop's items are added to.
                        setupClusterManager(); //Add clustering on google map.

                        // Each map holds Lat, Lng, Temp, Name, Precipitation Intensity and Wind
                        // Speed strings. A missing or non-numeric Lat or Lng throws and aborts the
                        // remaining setup.
                        ArrayList<LinkedHashMap<String, String>> googleMarkerLocations = wHandler.getGoogleMapSurroundingLocationWeather(String.valueOf(currentLocation.lat), String.valueOf(currentLocation.lng));

                        for (int i = 0; i < googleMarkerLocations.size(); i++) {
                            LinkedHashMap<String, String> item = googleMarkerLocations.get(i);
                            LatLng tempLocation = new LatLng(Double.parseDouble(item.get("Lat")), Double.parseDouble(item.get("Lng")));
                            String temperature = MainActivity.getConvertedTemperature(item.get("Temp"), getApplicationContext());
                            String precip = item.get("Precipitation Intensity");
                            String wind = item.get("Wind Speed");

                            MapClusterItem clusterItem = new MapClusterItem(item.get("Name"), temperature, "none",precip,wind, tempLocation);
                            mClusterMarkers.add(clusterItem);
                        }
                        // Items are added in one batch and clustered once, instead of
                        // re-clustering for every point.
                        clusterManager.addItems(mClusterMarkers);
                        clusterManager.cluster();



                        // Map taps are registered but do nothing.
                        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {

                            }
                        });




                        // Each layer gets its own overlay so it can be shown or hidden
                        // independently; only precipitation starts visible.
                        tileOverlay_temp = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparentTileProvider("temp_new")));
                        tileOverlay_precip = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparentTileProvider("precipitation_new")));
                        tileOverlay_wind = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparentTileProvider("wind_new")));
                        tileOverlay_clouds = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparentTileProvider("clouds_new")));


                        tileOverlay_temp.setVisible(false);
                        tileOverlay_precip.setVisible(true);
                        tileOverlay_wind.setVisible(false);
                        tileOverlay_clouds.setVisible(false);

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });

            btnLayers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Until onMapReady has added the tile overlays (clouds last) there are no
                    // layers to show.
                    if (tileOverlay_clouds == null) return;

                    LayoutInflater inflater = (LayoutInflater) RadarFragment.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.maps_layers, null);

                    // The final true makes the popup focusable, so it takes focus from the
                    // activity while it is shown.
                    final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                    popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                    // Elevation is only applied above API 21.
                    if (Build.VERSION.SDK_INT > 21) {
                        popupWindow.setElevation(20);
                    }
                    popupWindow.setContentView(popupView);

                    popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                    final LinearLayout btnLayoutDefault = popupView.findViewById(R.id.layoutMapDefault);
                    final LinearLayout btnLayoutSatellite = popupView.findViewById(R.id.layoutMapSatellite);
                    final LinearLayout btnLayoutTerrain = popupView.findViewById(R.id.layoutMapTerrain);
                    final LinearLayout btnLayoutHybrid = popupView.findViewById(R.id.layoutMapHybrid);

                    CheckBox checkOverlayTemperature = popupView.findViewById(R.id.checkOverlayTemperature);
                    CheckBox checkOverlayPrecipitation = popupView.findViewById(R.id.checkOverlayPrecipitation);
                    CheckBox checkOverlayWind = popupView.findViewById(R.id.checkOverlayWind);
                    CheckBox checkOverlayClouds = popupView.findViewById(R.id.checkOverlayClouds);

                    // The boxes take the overlays' current visibility before their listeners are
                    // attached, so this initial setChecked toggles nothing. Each later tick shows
                    // or hides its overlay directly and leaves the popup open.
                    checkOverlayTemperature.setChecked(tileOverlay_temp.isVisible());
                    checkOverlayPrecipitation.setChecked(tileOverlay_precip.isVisible());
                    checkOverlayWind.setChecked(tileOverlay_wind.isVisible());
                    checkOverlayClouds.setChecked(tileOverlay_clouds.isVisible());

                    checkOverlayTemperature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                            tileOverlay_temp.setVisible(state);
                        }
                    });
                    checkOverlayPrecipitation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                            tileOverlay_precip.setVisible(state);
                        }
                    });
                    checkOverlayWind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                            tileOverlay_wind.setVisible(state);
                        }
                    });
                    checkOverlayClouds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                            tileOverlay_clouds.setVisible(state);
                        }
                    });






                    // Each map-type row sets the base map and closes the popup; overlay visibility
                    // is unaffected.
                    btnLayoutDefault.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            popupWindow.dismiss();
                        }
                    });

                    btnLayoutSatellite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            popupWindow.dismiss();
                        }
                    });

                    btnLayoutTerrain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                            popupWindow.dismiss();
                        }
                    });

                    btnLayoutHybrid.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            popupWindow.dismiss();
                        }
                    });

                }
            });

            btnMarkersRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both the manager and the list are cleared, then re-clustered so the map
                    // redraws without them. The current-location marker is not a cluster item and
                    // stays. Before onMapReady has set up the manager there are no markers.
                    if (clusterManager == null) return;
                    clusterManager.clearItems();
                    mClusterMarkers.clear();

                    clusterManager.cluster();

                    Toast.makeText(getApplicationContext(),"Map markers removed",Toast.LENGTH_SHORT).show();
                }
            });


        }catch(Exception e){
            e.printStackTrace();
        }
    }

    //Initiate Cluster Manager on map.
    private void setupClusterManager() {
        // The manager is created once and registered as the camera-idle listener, so it
        // re-clusters after every pan or zoom. Later calls only replace the renderer and cluster
        // again.
        if(clusterManager==null){
            clusterManager = new ClusterManager<MapClusterItem>(RadarFragment.this,mMap);
            mMap.setOnCameraIdleListener(clusterManager);
        }

        clusterManager.setRenderer(new MapMarkerClusterRenderer(getApplicationContext(),mMap,clusterManager,this));
        clusterManager.cluster();
        Log.i("ClusterManager","Added item");
    }

    //Code for creating cluster item on markers.
    private void addClusterItem(MapClusterItem item){
        // clusterManager must already exist: the item is added before setupClusterManager runs, so
        // calling this before the map setup throws.
        clusterManager.addItem(item);
        mClusterMarkers.add(item); //Add item to arraylist.
        setupClusterManager();
    }



    private TileProvider createTilePovider() {

        // Tiles are 256 by 256 pixels. Example: tileType precipitation_new at zoom 8, x 130, y 85
        // requests .../map/precipitation_new/8/130/85.png.
        return new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int z) {
                String url = String.format(OWM_TILE_URL, (tileType == null ? "temp_new" : tileType), z, x, y);

                // A URL that fails to parse returns null, which UrlTileProvider treats as no tile
                // for that square.
                URL tileUrl = null;
                try {
                    tileUrl = new URL(url);

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return tileUrl;
            }
        };
    }




    private BitmapDescriptor createTextMarker(String text){
        // Draws the text at size 18 into a bitmap exactly as wide as the measured text and as tall
        // as the text size.
        Paint textPaint = new Paint();
        textPaint.setTextSize(18f);
        int textWidth = (int)textPaint.measureText(text); // round
        int textHeight = (int)textPaint.getTextSize(); // round

        // Empty text measures 0 wide, and createBitmap rejects a zero width.
        Bitmap image = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // Shifting down by the full text size puts the baseline on the bottom edge, so text drawn
        // at y 0 lands inside the bitmap.
        canvas.translate(0, textHeight);

        canvas.drawText(text, 0, 0, textPaint);


        return BitmapDescriptorFactory.fromBitmap(image);
    }

    private Bitmap createStoreMarker(String name, String temp) {

        // Renders the marker layout, filled with name and temperature, off-screen into a bitmap.
        View markerLayout = getLayoutInflater().inflate(R.layout.custom_googlemap_marker, null);

        TextView txtName = (TextView) markerLayout.findViewById(R.id.txtName);
        TextView txtTemp = (TextView) markerLayout.findViewById(R.id.txtTemp);

        txtName.setText(name);
        txtTemp.setText(temp);

        // UNSPECIFIED lets the layout report its natural size. Both measure and layout must run
        // before draw, or the view has no size to draw into.
        markerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight());

        final Bitmap bitmap = Bitmap.createBitmap(markerLayout.getMeasuredWidth(), markerLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        markerLayout.draw(canvas);
        return bitmap;
    }





}
