package com.sky.personalweatherman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

// Custom tile provider that implements the TileProvider interface.
class TransparentTileProvider implements TileProvider {

    /**
     * Arguments go in the order layer type, zoom, x, y, matching getTileUrl.
     */
    private static final String TILE_URL =
            "https://tile.openweathermap.org/map/%s/%d/%d/%d.png?appid=YOUR_OPENWEATHERMAP_APP_ID";
    private String tileType;
    // Allows you to change the alpha (transparency) of the tile.
    private Paint opacityPaint = new Paint();

    public TransparentTileProvider(String tileType) {
        this.tileType = tileType;
        // 50% gives alpha round(127.5) = 128.
        setOpacity(50);
    }

    // Opacity is a percentage in the range [0 .. 100]
    public void setOpacity(int transparencyPercentage) {
        // Scales 0..100 to 0..255, for example 100 * 2.55 = 255.
        int alphaValue = (int) Math.round(transparencyPercentage * 2.55);
        opacityPaint.setAlpha(alphaValue);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        ByteArrayOutputStream bos = null;
        try {
            // The downloaded image is decoded, drawn at opacityPaint's alpha and re-encoded as PNG,
            // and reported as a 256x256 tile.
            Bitmap original = BitmapFactory.decodeStream(((URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection())).getInputStream());
            // Content that is not an image decodes to null: no tile, as when the read fails.
            if (original == null) return null;
            bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect.
            adjustOpacity(original).compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] tileData = bos.toByteArray();
            return new Tile(256, 256, tileData);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(bos != null) {
                try {
                    bos.close();
                } catch (IOException ex) {
                }
            }
        }
        // Returns null when the tile could not be read.
        return null;
    }

    private URL getTileUrl(int x, int y, int zoom) {
        // Fill in the URL pattern for the tile images
        String s = String.format(TransparentTileProvider.TILE_URL, tileType, zoom, x, y);

        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            // Integers and the fixed pattern cannot make a malformed URL, so this is treated as
            // unreachable.
            throw new AssertionError(e);
        }
    }

    /**
     * Draws onto a fixed 256x256 ARGB bitmap using the alpha in opacityPaint. Any larger source is
     * cropped.
     */
    private Bitmap adjustOpacity(Bitmap bitmap) {
        Bitmap mutableBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(mutableBitmap);
        resultCanvas.drawBitmap(bitmap, 0, 0, opacityPaint);
        return mutableBitmap;
    }

}
