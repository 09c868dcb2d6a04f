/*
 * Loads an image file into an ImageView through Glide with memory and disk caching turned off,
 * optionally with an error drawable and a cross-fade; every overload funnels into the String
 * version.
 */
package com.belreza.rcampo2.lib.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class GlideMe {

    public static void with(Context context, File file , int image_error, ImageView into)
    {
        with(context, file , image_error, into , false);
    }
    public static void with(Context context, File file , int image_error, ImageView into , boolean fadeIN)
    {
        // A null File is passed on as a null path instead of being dereferenced.
        with(context, file != null ? file.getAbsolutePath() : null, image_error, into, fadeIN);
    }
    public static void with(Context context, String file , int image_error, ImageView into)
    {
        with(context, file, image_error, into, false);
    }

    public static void with(Context context, String file , int image_error, ImageView into , boolean fadeIN)
    {
        RequestBuilder<Drawable> request = Glide.with(context)
                .load(file);

        // Both caches are skipped, so a file rewritten at the same path is read again on each call
        // instead of showing an earlier copy.
        RequestOptions txOptions = new RequestOptions().skipMemoryCache(true);
        txOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        request.apply(txOptions);

        // Zero means no error drawable; any other value is loaded as a drawable resource and shown
        // when the file fails to load.
        if(image_error!=0) request.error(Glide.with(context).load(context.getResources().getDrawable(image_error)));

        if(fadeIN) request.transition(DrawableTransitionOptions.withCrossFade());

        request.into(into);
    }

}
