// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps): the image
// of a marker (a bitmap, or null for the default marker).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
