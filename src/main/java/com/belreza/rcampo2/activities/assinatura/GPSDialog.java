/*
 * Shows a location-picking dialog with a map, coordinates and address. Fixes flow from a GPS
 * instance into a shared Localizacao, whose listener redraws the marker and coordinates through
 * setMap and, once reverse geocoding returns, the address through setMorada. The Definir button
 * asks for confirmation while GPS is paused; Utilizar passes the Localizacao to the Listener and
 * dismisses, Cancelar resumes GPS. Dismissing stops GPS and removes the map fragment, and show
 * stops any earlier GPS before starting a new one.
 */
package com.belreza.rcampo2.activities.assinatura;

import android.content.DialogInterface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.hardware.network.ConnectionDetector;
import com.belreza.rcampo2.lib.version.VersionInstall;

public class GPSDialog {

    private AppCompatActivity activity;
    private Listener listener;

    private AlertDialog alertDialog;
    private Localizacao localizacao;
    private GPS gps;
    private GoogleMap googleMap;
    private Marker marker;
    private TextView textViewSubtitulo;
    private TextView textViewCoordenadas;
    private TextView textViewMorada;
    private ProgressBar progressBar;
    private SupportMapFragment supportMapFragment;

    /**
     * Number of valid fixes received since this object was built; at exactly the third one the
     * subtitle switches to a hint message.
     */
    private int total;

    public interface Listener {
        void onSet(Localizacao localizacao);
    }

    public GPSDialog(AppCompatActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;

        // Created once and reused by every show, so the last position and address carry over
        // between dialogs.
        localizacao = new Localizacao(activity, new Localizacao.Listener() {
            @Override
            public void onLocalizacao(Localizacao localizacao) {
                setMap(localizacao);

                // setMap runs for every update, valid or not, but only valid ones are counted.
                if (localizacao != null && localizacao.hasLocation()) {
                    total++;

                    if (total == 3) {
                        textViewSubtitulo.setText(R.string.toque_em_definir_quandoi_a_sua_localizacao_for_mais_precisa);
                    }
                }
            }

            @Override
            public void onMorada(Localizacao localizacao) {
                setMorada(localizacao);
            }
        });
    }

    public void show() {
        // Stops the GPS left by a previous show before a new one replaces it.
        if (gps != null) this.gps.stop();

        LayoutInflater layoutInflater = LayoutInflater.from(this.activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (gps != null) gps.stop();
                // The map fragment belongs to the activity's fragment manager, so it is removed on
                // every dismissal, whichever button caused it.
                activity.getSupportFragmentManager().beginTransaction().remove(supportMapFragment).commit();
            }
        });

        View viewItem = layoutInflater.inflate(R.layout.assinatura_gps, null);

        progressBar = viewItem.findViewById(R.id.progressbar);
        progressBar.setIndeterminate(true);

        textViewSubtitulo = viewItem.findViewById(R.id.subtitulo);
        textViewCoordenadas = viewItem.findViewById(R.id.coordenadas);
        textViewMorada = viewItem.findViewById(R.id.morada);

        // Looked up in the activity's fragment manager rather than in viewItem.
        supportMapFragment = (SupportMapFragment) this.activity.getSupportFragmentManager().findFragmentById(R.id.mapa);

        gps = new GPS(this.activity, new GPS.Listener() {
            @Override
            public void onError(Exception e) {
                // Registration failed: the Ok button closes this alert and the picker dialog as
                // well.
                AlertDialog.Builder builderMsgAlert = new AlertDialog.Builder(GPSDialog.this.activity);
                builderMsgAlert.setTitle("Erro");
                builderMsgAlert.setMessage("Ocorreu um erro ao tentar obter sinal gps!\nPor favor tente novamente.");
                builderMsgAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                });
                builderMsgAlert.show();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onChange(Location location) {
                // Each forwarded fix clears the old address, starts a new lookup and redraws via
                // setMap.
                localizacao.setLocation(location);
            }
        });
        // Started before the dialog is built; without permission it only requests it, so no fixes
        // arrive during this show.
        gps.start();

        builder.setView(viewItem);

        // No listener here: the real handler is attached in onShow, so a click without a position
        // shows a toast and keeps the dialog open instead of the default dismiss.
        builder.setPositiveButton("Definir", null);

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Without Google APIs the map view is hidden and googleMap stays null, so setMap
                // only updates the coordinates text.
                if (VersionInstall.googleApiAvailable(activity)) {
                    supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(@NonNull GoogleMap googleMap) {
                            GPSDialog.this.googleMap = googleMap;
                            // The map starts at the default position at zoom 5.
                            GPSDialog.this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(GPS.LISBOA, 5));
                            if (localizacao.hasLocation()) {
                                Location location = localizacao.getLocation();
                                // Setting the same position again re-triggers the Localizacao
                                // listener, so marker and camera are drawn now that the map
                                // exists; it also restarts the address lookup.
                                localizacao.setLocation(location);
                            }
                        }
                    });
                } else {
                    supportMapFragment.getView().setVisibility(View.GONE);
                }

                Button buttonLogin = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (localizacao != null && localizacao.hasLocation()) {
                            // Paused so the shown position cannot change while the user confirms;
                            // incoming fixes are still stored.
                            gps.pause();

                            // The message is the coordinates, then a blank line and the address
                            // when one is known.
                            String strMsg = "Tem certeza que pretende utilizar a seguinte localização?\n\n" + localizacao.getLocalizacao("\n");
                            String strMorada = localizacao.getMoradaCompleta("\n");
                            if (strMorada != null && !strMorada.isEmpty()) {
                                strMsg += "\n\n" + strMorada;
                            }

                            AlertDialog.Builder builderMsgAlert = new AlertDialog.Builder(GPSDialog.this.activity);

                            builderMsgAlert.setTitle("Localização");
                            builderMsgAlert.setMessage(strMsg);
                            builderMsgAlert.setPositiveButton("Utilizar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The listener receives the live Localizacao shared with this
                                    // dialog; dismissing afterwards stops GPS through the dismiss
                                    // listener.
                                    listener.onSet(localizacao);

                                    if (alertDialog != null && alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    }
                                }
                            });

                            builderMsgAlert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Resume also replays the last fix received while paused.
                                    gps.resume();
                                    dialogInterface.dismiss();
                                }
                            });

                            builderMsgAlert.show();

                        } else {
                            Toast.makeText(GPSDialog.this.activity, "A sua localização ainda não encontrada, aguarde", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * With a map and a valid position it adds the marker once and then moves it, zooms to 17 and
     * shows the coordinates; with no valid position it removes the marker, returns to the default
     * at zoom 5 and clears coordinates and address. Without a map only the coordinates text is
     * set.
     */
    private synchronized void setMap(Localizacao localizacao) {
        if (googleMap != null) {
            LatLng latLng;

            if (localizacao != null && localizacao.hasLocation()) {
                Location location = localizacao.getLocation();
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                latLng = new LatLng(latitude, longitude);

                if (marker == null) {
                    MarkerOptions markerOptions = new MarkerOptions().position(latLng);
                    this.marker = googleMap.addMarker(markerOptions);
                } else {
                    this.marker.setPosition(latLng);
                }
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));

                String strCoord = localizacao.getLocalizacao("\n");
                textViewCoordenadas.setText(strCoord);
            } else {
                if (marker != null) {
                    marker.remove();
                    marker = null;
                }

                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(GPS.LISBOA, 5));
                textViewCoordenadas.setText(null);
                setMorada(null);
            }
        } else {
            String strCoord = localizacao.getLocalizacao("\n");
            textViewCoordenadas.setText(strCoord);
        }
    }

    /**
     * Shows the full address; when none is known, the text shown depends on whether a network
     * connection is available.
     */
    private synchronized void setMorada(Localizacao localizacao) {
        String strMorada = null;

        if (localizacao != null) {
            strMorada = localizacao.getMoradaCompleta("\n");
        }

        if (strMorada != null && !strMorada.isEmpty()) {
            textViewMorada.setText(strMorada);
        } else {
            if (ConnectionDetector.instance(this.activity).isConnected()) {
                textViewMorada.setText("Morada desconhecida");
            } else {
                textViewMorada.setText("Sem ligação à internet para obter a morada da localização");
            }
        }
    }
}
