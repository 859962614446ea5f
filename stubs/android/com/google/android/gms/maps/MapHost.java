/**
 * The part shared by the two map fragment stand-ins: owns the fragment's GoogleMap and its plain
 * view (the map type's colour and the markers), and hands the map to getMapAsync callers on the main thread once the view exists.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class MapHost {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;
    private View view;

    View createView(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                map.drawMarkers(canvas, getWidth(), getHeight());
            }
        };
        if (map == null) {
            map = new GoogleMap(context);
        }
        map.attachView(view);
        deliverLater();
        return view;
    }

    void destroyView() {
        if (map != null) {
            map.attachView(null);
        }
        view = null;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (view != null) {
            deliverLater();
        }
    }

    private void deliverLater() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnMapReadyCallback> ready = new ArrayList<>(waiting);
                waiting.clear();
                for (OnMapReadyCallback callback : ready) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
