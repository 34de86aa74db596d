/*
 * Sets app-wide Glide defaults so that every image request decodes to ARGB_8888 unless a request
 * overrides it.
 */
package com.cyvenex.geo_quest.geofamily;

import android.content.Context;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.GlideBuilder;

import com.bumptech.glide.request.RequestOptions;

public final class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888));
    }
}
