/*
 * Binds the device list to rows showing an icon, title and info, and hides rows whose device says
 * it should not be shown. Clicks go to onTouch, which is empty here and is overridden by the
 * owning activity to open the device.
 */
package com.belreza.rcampo2.activities.devicesManager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.devicesManager.devices.Device;

import java.util.List;

public class DevicesManagerAdapter extends RecyclerView.Adapter<DevicesManagerAdapter.ViewHolder> {

    private LayoutInflater layoutInflater;
    /**
     * Held by reference and set through fetch. It is null until then, so getItemCount reports 0.
     */
    private List<Device> devices;
    private AppCompatActivity appCompatActivity;

    public DevicesManagerAdapter(AppCompatActivity appCompatActivity) {
        this.appCompatActivity = appCompatActivity;
        this.layoutInflater = LayoutInflater.from(appCompatActivity);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.dispositivo_bluetooth, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Rebinding also updates the holder's stored position and device, which the click listener
        // reads.
        viewHolder.fetch(position, devices.get(position));
    }

    /**
     * Replaces the whole list and redraws every row, without sending per-item change events.
     */
    public void fetch(List<Device> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return devices != null ? devices.size() : 0;
    }

    /**
     * Empty hook called with the bound position and device of a clicked row, meant for subclasses
     * to override.
     */
    public void onTouch(int position, Device device) {

    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageViewIcon;
        private TextView textViewTitle, textViewInfo;
        /**
         * Stored at bind time because the click listener is created once per holder, in the
         * constructor, and must report whichever item is bound at click time.
         */
        private int position;
        private Device device;

        public ViewHolder(View view) {
            super(view);
            this.imageViewIcon = (ImageView) view.findViewById(R.id.icon);
            this.textViewTitle = (TextView) view.findViewById(R.id.title);
            this.textViewInfo = (TextView) view.findViewById(R.id.info);

            view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onTouch(position, device);
                        }
                    }
            );
        }

        public void fetch(int position, Device device) {
            this.position = position;
            this.device = device;

            // Hidden rows stay in the adapter with GONE visibility, so adapter positions still
            // match the device list indices.
            itemView.setVisibility(device.shouldShow() ? View.VISIBLE : View.GONE);

            imageViewIcon.setImageDrawable(appCompatActivity.getResources().getDrawable(device.getIcon()));
            textViewTitle.setText(device.getTitle());
            textViewInfo.setText(device.getInfo());
        }
    }
}
