/*
 * Draws each cluster item on the map as a bitmap of a custom layout showing the item's title and
 * snippet. The cluster library calls onBeforeClusterItemRendered before adding a marker, and the
 * bitmap built by createMarker replaces the default icon. The activity is kept only to inflate
 * that layout.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

public class MapMarkerClusterRenderer extends DefaultClusterRenderer<MapClusterItem> {
    private final IconGenerator iconGenerator;
    private final ImageView imageView;
    private final static int MARKER_DIMENSIONS = 48;
    private Activity activity;

    public MapMarkerClusterRenderer(Context context, GoogleMap googleMap,
                                    ClusterManager<MapClusterItem> clusterManager, Activity activity) {
        super(context, googleMap, clusterManager);

        iconGenerator = new IconGenerator(context);
        imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(MARKER_DIMENSIONS, MARKER_DIMENSIONS));
        iconGenerator.setContentView(imageView);
        this.activity = activity;
    }

    @Override
    protected void onBeforeClusterItemRendered(MapClusterItem item, MarkerOptions markerOptions) {
        // The parent sets its defaults first, so the icon and title set after it take effect.
        super.onBeforeClusterItemRendered(item, markerOptions);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createMarker(item)));
        markerOptions.title(item.getTitle());
        Log.i("ClusterManager", "Rendered");
    }

    // Renders the custom marker layout into a bitmap
    private Bitmap createMarker(MapClusterItem item){
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated without a parent, so the root's size comes from the measuring below rather than
        // from a container.
        View view = inflater.inflate(R.layout.custom_googlemap_marker, null);
        TextView name = (TextView) view.findViewById(R.id.txtName);
        TextView temp = (TextView) view.findViewById(R.id.txtTemp);
        name.setText(item.getTitle());
        temp.setText(item.getSnippet());

        // Measuring with UNSPECIFIED lets the layout take the size its text needs. layout then
        // fixes that size at the origin, so draw fills a bitmap of exactly those dimensions, and
        // ARGB_8888 keeps transparent areas clear.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
