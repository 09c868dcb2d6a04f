/*
 * Shows the device's images from the media store as a grid of thumbnails and reports taps to a
 * Listener. The constructor attaches itself to the activity's RecyclerView, so the activity must
 * have set its layout first. load then refills the list from a MediaStore query, newest first, and
 * notifies the view. Each Holder decodes a reduced bitmap of its file when bound and forwards
 * clicks only for items with a path. Fotografia carries a file path and a millisecond date as
 * text.
 */
package com.belreza.rcampo2.activities.galeria;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

class FotografiasAdapter extends RecyclerView.Adapter<FotografiasAdapter.Holder> {

    private AppCompatActivity appCompatActivity;
    private Listener listener;
    private RecyclerView recyclerView;
    private LayoutInflater layoutInflater;
    private List<Fotografia> fotografias = new ArrayList<Fotografia>();

    public FotografiasAdapter(AppCompatActivity appCompatActivity, Listener listener) {
        this.appCompatActivity = appCompatActivity;
        this.listener = listener;
        this.layoutInflater = LayoutInflater.from(appCompatActivity);
        DisplayMetrics dm = new DisplayMetrics();
        appCompatActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthDp = UIUtil.convertPixelToDp(appCompatActivity, dm.widthPixels);
        // widthDp/100 is integer division, so the rounding changes nothing: 411 dp gives 4 columns
        // and 360 dp gives 3; a width of 0 or less falls back to 3.
        int columns = widthDp > 0 ? Math.round(widthDp/100) : 3;
        this.recyclerView = appCompatActivity.findViewById(R.id.fotografias);
        this.recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(appCompatActivity, columns);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(this);
    }

    public void load() {

        // Clearing first means a failed query below still leaves an empty, refreshed grid rather
        // than stale items.
        fotografias.clear();

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Query the image columns needed, without selection, sorted by date taken, newest first
        String[] projection = {
                MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_MODIFIED
        };

        Cursor cursor = appCompatActivity.getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if(cursor == null)
        {
            // The listener's onLoad is not called on this path.
            notifyDataSetChanged();
            return;

        }

        while (cursor.moveToNext())
        {
            Fotografia fotografia = new Fotografia();
            // Rows are kept even when DATA is missing; the click guard in Holder skips items
            // without a path.
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            fotografia.path = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            String[] dateColumns = new String[] {MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED};
            // DATE_TAKEN is tried first and DATE_MODIFIED only when it is empty, so the first
            // column with a value wins.
            for(int i = 0; i < dateColumns.length; i++) {
                columnIndex = cursor.getColumnIndex(dateColumns[i]);
                fotografia.dateTime = columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                if(fotografia.hasDateTime()) {
                    // DATE_MODIFIED is in seconds; DATE_TAKEN is in milliseconds.
                    if(MediaStore.Images.Media.DATE_MODIFIED.equals(dateColumns[i])) {
                        // Example: a DATE_MODIFIED of 1000 seconds becomes "1000000", matching the
                        // millisecond unit of DATE_TAKEN.
                        fotografia.dateTime = String.valueOf(cursor.getLong(columnIndex) * 1000L);
                    }
                    break;
                }
                else if(i == dateColumns.length-1) {
                    // An empty string from the last column is turned into null, so hasDateTime
                    // stays false for rows with no date.
                    fotografia.dateTime = null;
                }
            }
            fotografias.add(fotografia);
        }

        cursor.close();

        if(listener != null) {
            // Called with the row count after every completed query, before the view is notified.
            listener.onLoad(fotografias.size());
        }

        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.fotografias_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.load(position, fotografias.get(position));
    }

    @Override
    public int getItemCount() {
        return fotografias.size();
    }

    class Holder extends RecyclerView.ViewHolder {

        /**
         * Set on every bind, so the click handler reports the item and position last bound to this
         * view.
         */
        private int position;
        private Fotografia fotografia;
        private ImageView imageView;
        private CheckBox checkBox;

        public Holder(View view) {
            super(view);
            this.imageView = view.findViewById(R.id.fotografia);
            this.checkBox = view.findViewById(R.id.selected);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null && position >= 0 && fotografia != null && fotografia.hasPath()) {
                        listener.onClick(position, fotografia);
                    }
                }
            });
        }

        public void load(int position, Fotografia fotografia) {
            this.position = position;
            this.fotografia = fotografia;
            // Decodes in two passes. The first reads only the image size into outWidth and
            // outHeight, without allocating pixels. The second decodes with a sample size that
            // shrinks large images.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fotografia.path, options);
            int heightRatio = 1;
            options.inSampleSize = heightRatio;
            // Example: 4000x3000 is landscape, so inSampleSize = round(3000/400) = 8; 3000x4000
            // uses round(3000/600) = 5. A result of 0, as for 1000x100, is treated by
            // BitmapFactory as 1.
            if (options.outHeight > 400 || options.outWidth > 600) {
                if(options.outWidth > options.outHeight) {
                    options.inSampleSize = Math.round((float) options.outHeight / (float) 400);
                } else {
                    options.inSampleSize = Math.round((float) options.outWidth / (float) 600);
                }
            }
            options.inJustDecodeBounds = false;
            Bitmap sourceBitmap = BitmapFactory.decodeFile(fotografia.path, options);
            imageView.setImageBitmap(sourceBitmap);
        }

    }

    /**
     * Plain value for one media-store row: path is the image file path, and dateTime is the date
     * in milliseconds as text, or null.
     */
    public class Fotografia {
        public String path;
        public String dateTime;

        public boolean hasPath() {
            return path != null && !path.isEmpty();
        }

        public boolean hasDateTime() {
            return dateTime != null && !dateTime.isEmpty();
        }

        @Override
        public String toString() {
            return "Fotografia{" +
                    "path='" + path + '\'' +
                    ", dateTime='" + dateTime + '\'' +
                    '}';
        }
    }

    /**
     * onLoad receives the number of images after each completed query; onClick receives the
     * adapter position and item of a tapped image that has a path.
     */
    public interface Listener {
        void onLoad(int number);
        void onClick(int index, Fotografia fotografia);
    }

}
