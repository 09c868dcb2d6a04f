/*
 * Shows the home-screen logo with Glide and adds a hidden tap gesture. If the user's entity logo
 * file exists it is loaded, with the bundled logo as the fallback on error. A second, smaller logo
 * view is shown only when the entity logo actually loaded. Tapping the main logo five times turns
 * on the user's technician privileges and shows a toast. All of this is wired once in the
 * constructor, and the fields are only read later by the listeners.
 */
package com.belreza.rcampo2.lib.index;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;

public class Logotipos {
    private AppCompatActivity appCompatActivity;
    private User user;
    private ImageView imageView;
    private ImageView imageViewSmallest;
    private Drawable drawableRCampo;

    public Logotipos(AppCompatActivity appCompatActivity, User user) {
        this.appCompatActivity = appCompatActivity;
        this.user = user;
        // With a null activity or user the fields stay null and nothing is wired.
        if (appCompatActivity == null || user == null) {
            return;
        }
        imageView = appCompatActivity.findViewById(R.id.logoTipo);
        imageViewSmallest = this.appCompatActivity.findViewById(R.id.logoTipo2);
        drawableRCampo = this.appCompatActivity.getResources().getDrawable(R.drawable.logotipo);
        // Without the main logo view or the bundled drawable there is neither a tap listener nor
        // any image loading; the smaller view may be missing, and every use of it checks for null.
        if (imageView == null || drawableRCampo == null) {
            return;
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            // The counter belongs to this listener and persists across taps. It resets only after
            // a grant, so privileges are granted on every fifth tap.
            int count = 0;

            @Override
            public void onClick(View view) {
                count++;
                if (count >= 5) {

                    if (Logotipos.this.user != null) {
                        Logotipos.this.user.setPrivilegios(true);
                        Toast.makeText(Logotipos.this.appCompatActivity, R.string.ativou_o_modo_tecnico_belreza,
                                Toast.LENGTH_SHORT).show();
                        count = 0;
                    }
                }
            }
        });
        if (user.entidadeLogotipoFileExists()) {
            // Skipping the memory cache and disk cache makes Glide read the logo file on every
            // load, so a replaced file at the same path is not shown from a cached copy.
            Glide.with(this.appCompatActivity)
                    .load(user.getEntidadeLogotipo())
                    .apply(new RequestOptions()
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    )

                    .error(Glide.with(this.appCompatActivity).load(drawableRCampo))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        // Hides the small logo when even the entity logo fails. Returning false
                        // lets Glide continue its normal failure handling, so the error request
                        // still puts the bundled logo in the view.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                            if (imageViewSmallest != null) {
                                imageViewSmallest.setVisibility(View.INVISIBLE);
                            }
                            return false;
                        }

                        // Only a successfully loaded entity logo makes the small logo visible next
                        // to it.
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            if (imageViewSmallest != null) {
                                imageViewSmallest.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }
                    })
                    .into(imageView);
        } else {
            // The bundled logo is the main image here, so the small logo stays hidden on both
            // success and failure.
            Glide.with(this.appCompatActivity)
                    .load(drawableRCampo)
                    .apply(new RequestOptions()
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    )
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                            if (imageViewSmallest != null) {
                                imageViewSmallest.setVisibility(View.INVISIBLE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            if (imageViewSmallest != null) {
                                imageViewSmallest.setVisibility(View.INVISIBLE);
                            }
                            return false;
                        }
                    })
                    .into(imageView);
        }
    }
}
