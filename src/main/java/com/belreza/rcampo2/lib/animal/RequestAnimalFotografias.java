/*
 * Requests an animal's photo records in the background and shows the first photo through load. The
 * constructor builds the request parameters from the animal's holding and id, and it also builds a
 * Handler that receives the result. request starts a RequestFotografias with those parameters and
 * that handler. When the message arrives, the handler loads the first record's fotografia URL, or
 * a grey placeholder, into the imageView field and then notifies the listener. with must be called
 * before the message arrives for the listener to be told.
 */
package com.belreza.rcampo2.lib.animal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.sincronizacao.RequestFotografias;

public class RequestAnimalFotografias {
    private Context context;
    private User user;
    private Handler handler;
    private ImageView imageView;
    private Record parametros;
    private RequestFotografias requestFotografias;
    private Listener listener;

    public RequestAnimalFotografias(Context context, Animal animal) {
        // The no-argument Handler binds to the looper of the constructing thread, so handleMessage
        // runs on that thread, and that thread must have a looper.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Anything other than a Records object in msg.obj counts as no result. The
                // placeholder is then loaded and the listener receives a null url and null
                // records.
                Records records = msg.obj != null && msg.obj instanceof Records ? (Records) msg.obj : null;
                String url = records != null && records.size() > 0 ? records.getFirst().get("fotografia") : null;

                // carrega fotografia
                if (url != null && !url.isEmpty()) load(imageView, url);
                else load(imageView, R.drawable.rolo_camera_100_gray);

                // listener
                if (listener != null) {
                    // The listener is called after the image load has been started, and the url it
                    // receives may be null or empty.
                    listener.load(imageView, url);
                    listener.onNotify(records);
                }
            }
        };

        // inicia variáveis
        this.context = context;
        this.user = User.instance(context);
        this.parametros = new Record();

        // When animal is null no parameters are added, and request passes an empty Record.
        if (animal != null) {
            // dados do animal que deseja sincronizar fotografias
            Exploracao exploracao = animal.getExploracao();
            parametros.add("criador", exploracao.getNif());
            parametros.add("expl", exploracao.getMarca());
            parametros.add("tipo", 1000);
            parametros.add("animal", animal.getAnimalId());
        }
    }

    public void with(Listener listener) {
        this.listener = listener;
    }

    public void request() {
        // sincroniza fotografias do animal
        requestFotografias = new RequestFotografias(context, user, parametros, handler);
        requestFotografias.execute();
    }

    /**
     * An Integer is loaded as a drawable resource and a String as a URL. Both skip the memory
     * cache, let Glide pick the disk strategy, fall back to the grey placeholder on error and
     * cross-fade in. Null or any other type loads the placeholder directly, and any exception is
     * swallowed.
     */
    public static void load(ImageView imageView, Object url) {
        if(imageView == null)return;
        try{
            Context context = imageView.getContext();
            if (url != null && url instanceof Integer) {
                int drawableId = (int) url;
                RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(drawableId);
                requestBuilder.apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC));
                requestBuilder.error(Glide.with(context).load(R.drawable.rolo_camera_100_gray));
                requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
                requestBuilder.into(imageView);
            }
            else if (url != null && url instanceof String) {
                RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(String.valueOf(url));
                requestBuilder.apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC));
                requestBuilder.error(Glide.with(context).load(R.drawable.rolo_camera_100_gray));
                requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
                requestBuilder.into(imageView);
            }
            else{
                Glide.with(context).load(R.drawable.rolo_camera_100_gray).into(imageView);
            }
        } catch (Exception e) {}
    }

    public interface Listener {
        void load(ImageView imageView, String url);
        void onNotify(Records records);
    }
}
