/**
 * Stand-in for Google Maps' GoogleMap (the Maps SDK needs Google Play services): the map of a map
 * fragment. Keeps its markers, polylines, camera, map type and settings; the fragment's view shows
 * the map type as a plain colour with the markers on it, and snapshots are plain images of that colour.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MAX_ZOOM = 21f;
    private static final int DEFAULT_SNAPSHOT_SIZE = 256;

    /** Receives an image of the map. */
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** Told of a tap on a marker; returning true means the tap was handled. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private View view;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private float minZoom = 0f;
    private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2f).build();
    private OnMarkerClickListener markerClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    /** The fragment's view the map is shown in, or null while it has none. */
    void attachView(View view) {
        this.view = view;
        showMapType();
    }

    private void showMapType() {
        if (view == null) {
            return;
        }
        view.setBackgroundColor(mapTypeColor());
    }

    private int mapTypeColor() {
        switch (mapType) {
            case MAP_TYPE_NORMAL:
                return Color.rgb(236, 232, 222);
            case MAP_TYPE_HYBRID:
                return Color.rgb(58, 78, 52);
            default:
                return Color.rgb(200, 200, 200);
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        this.mapType = type;
        showMapType();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Turning it on needs a location permission, as on a device. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        this.myLocationEnabled = enabled;
    }

    /** Draws each visible marker (its icon, or a red dot) where the camera puts it: Web Mercator, 256-pixel tiles. */
    void drawMarkers(Canvas canvas, int width, int height) {
        double world = 256.0 * Math.pow(2, camera.zoom);
        int half = Math.round(16 * context.getResources().getDisplayMetrics().density);
        for (Marker m : markers) {
            if (!m.isVisible()) {
                continue;
            }
            int x = (int) Math.round(width / 2.0 + (m.getPosition().longitude - camera.target.longitude) / 360.0 * world);
            int y = (int) Math.round(height / 2.0 - (CameraUpdateFactory.mercatorY(m.getPosition().latitude)
                    - CameraUpdateFactory.mercatorY(camera.target.latitude)) / (2 * Math.PI) * world);
            Drawable icon = m.getIcon() == null ? null : context.getDrawable(m.getIcon().getResourceId());
            if (icon == null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, half / 2f, paint);
            } else {
                icon.setBounds(x - half, y - half, x + half, y + half);
                icon.draw(canvas);
            }
        }
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] made = new Marker[1];
        made[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markers.remove(made[0]);
            }
        });
        markers.add(made[0]);
        return made[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers on the map, in the order they were added (what a device would show). */
    public List<Marker> getMarkers() {
        return java.util.Collections.unmodifiableList(markers);
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera at once; the zoom is kept between the minimum zoom preference and 21. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera);
        float zoom = Math.max(minZoom, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition.Builder().target(next.target).zoom(zoom).build();
    }

    /** The camera zooms out no further than this; the current camera is brought within it. */
    public void setMinZoomPreference(float zoom) {
        this.minZoom = Math.max(0f, Math.min(MAX_ZOOM, zoom));
        if (camera.zoom < minZoom) {
            camera = new CameraPosition.Builder().target(camera.target).zoom(minZoom).build();
        }
    }

    /**
     * Answers on the main thread with an ARGB_8888 image the size of the map's view (256 x 256 when
     * the view has no size yet), filled with the map type's colour.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        final int width = view != null && view.getWidth() > 0 ? view.getWidth() : DEFAULT_SNAPSHOT_SIZE;
        final int height = view != null && view.getHeight() > 0 ? view.getHeight() : DEFAULT_SNAPSHOT_SIZE;
        final int color = mapTypeColor();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
