package com.cyvenex.geo_quest.geofamily;

import android.content.Context;

import c2.b_2;

import com.bumptech.glide.d_2;

import u2.g_2;

public final class MyAppGlideModule extends s2.a_2 {

    @Override
    public void b(Context context, d_2 builder) {
        // Every request built from this module gets these default options.
        builder.c(new g_2().h(b_2.p));
    }
}
