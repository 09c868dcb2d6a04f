/*
 * A form field that captures the device location, stores it as the field's text value and shows it
 * on a map. A button click goes to showLocation when a valid location is stored. Otherwise it goes
 * to startGPS, then the permission check, then internalStartGPS (which shows a one-time
 * explanation dialog), then requestLocation. That last dialog shows live readings from
 * locationService, and its Gravar button commits the latest valid reading through set.
 * locationInformation holds the committed value and locationInformationRequest holds the reading
 * in progress. Both dialogs share alertDialog, the map fragment, googleMap and marker, which
 * googleMapStop resets before each dialog opens and when it is dismissed.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.activities.assinatura.GPS;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.util.LocationInformation;
import com.belreza.rcampo2.lib.util.LocationService;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.version.VersionInstall;

import java.util.List;

public class InputGPS extends FormularioCampoParametro {
    /**
     * True until the user taps Começar in the explanation dialog. After that, requestLocation runs
     * directly for as long as this instance lives.
     */
    private boolean mostrarRecomendacao = true;
    private SupportMapFragment supportMapFragment;
    private GoogleMap googleMap;
    private TextView textViewDescricao;
    /**
     * The committed location, mirrored in the field's value. The button label and the click
     * routing both test it with valid().
     */
    private LocationInformation locationInformation;
    /**
     * Latest reading taken while the request dialog is open. It is null until the first reading
     * arrives and is reset on start, timeout, error and cancel, so Gravar cannot commit a leftover
     * reading.
     */
    private LocationInformation locationInformationRequest;
    /**
     * Created on the first position and moved on later ones. googleMapStop nulls it so the next
     * map gets its own marker.
     */
    private Marker marker;
    /**
     * The dialog currently open, either the request dialog or the display dialog. The timeout and
     * error callbacks dismiss it.
     */
    private AlertDialog alertDialog;

    /**
     * onChanged and onTick do the same work: they replace the reading and refresh the text and the
     * map. Timeout and error discard the reading, show a toast and close the dialog.
     */
    private LocationService locationService = new LocationService(formulario, new LocationService.Listener() {
        @Override
        public void onStart() {
            locationInformationRequest = null;
        }

        @Override
        public void onChanged(Location location) {
            locationInformationRequest = new LocationInformation(formulario, location);
            setDescricao(locationInformationRequest);
            googleMapSetLocation(locationInformationRequest);
        }

        @Override
        public void onTick(Location location) {
            locationInformationRequest = new LocationInformation(formulario, location);
            setDescricao(locationInformationRequest);
            googleMapSetLocation(locationInformationRequest);
        }

        @Override
        public void onTimeout(Location location) {
            formulario.toastLong(R.string.gps_timeout);
            locationInformationRequest = null;
            UIUtil.dismiss(alertDialog);
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onError(String mensagem) {
            formulario.toastLong(mensagem);
            locationInformationRequest = null;
            UIUtil.dismiss(alertDialog);
        }
    });

    private void setDescricao(LocationInformation locationInformation) {
        // Invalid or missing readings are ignored, so the text keeps its previous content, such as
        // the "locating" message.
        if (textViewDescricao != null && locationInformation != null && locationInformation.valid()) {
            String descricao = locationInformation.getDescricao();
            textViewDescricao.setText(descricao);
        }
    }

    private void googleMapSetLocation(LocationInformation locationInformation) {
        if (googleMap != null && locationInformation != null && locationInformation.valid()) {
            LatLng latLng = new LatLng(locationInformation.getRawLatitude(), locationInformation.getRawLongitude());
            // The first valid position adds a marker and later ones only move it, so the map never
            // shows more than one point.
            if (marker == null) {
                MarkerOptions markerOpt = new MarkerOptions().position(latLng);
                marker = googleMap.addMarker(markerOpt);
            } else {
                marker.setPosition(latLng);
            }
            // Zoom 15 is applied on every update, so the camera follows the latest reading.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        }
    }

    /**
     * Removes every SupportMapFragment held by the activity's fragment manager. commitNow makes
     * the removal synchronous, so no earlier map is still attached when the next dialog layout is
     * inflated and looked up. It then drops the map, fragment and marker references.
     */
    private void googleMapStop() {
        FragmentManager fragmentManager = formulario.getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            int total = fragments.size();
            if (total > 0) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof SupportMapFragment) {
                        fragmentManager.beginTransaction().remove(fragment).commitNow();
                    }
                }
            }
        }
        supportMapFragment = null;
        googleMap = null;
        marker = null;
    }

    /**
     * Looks up the map fragment by id after the dialog layout has been inflated. An id of 0 or a
     * missing fragment leaves no map, and the location callbacks then skip the map. When the
     * Google API is unavailable, the map view is hidden. Otherwise the map loads asynchronously.
     */
    private void googleMapInit(@IdRes int fragmentId, final LocationInformation locationInformation) {
        if (fragmentId != 0) {
            supportMapFragment = (SupportMapFragment) formulario.getSupportFragmentManager().findFragmentById(fragmentId);
        } else {
            supportMapFragment = null;
        }
        if (supportMapFragment == null) {
            googleMap = null;
            marker = null;
        } else if (!VersionInstall.googleApiAvailable(formulario)) {
            supportMapFragment.getView().setVisibility(View.GONE);
        } else {
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;
                    // Both dialogs pass the stored location. In the request dialog, an existing
                    // point is therefore shown until the first new reading moves it.
                    if (locationInformation != null && locationInformation.valid()) {
                        googleMapSetLocation(locationInformation);
                    }
                    else {
                        // With no valid location, the camera falls back to GPS.LISBOA at zoom 5.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(GPS.LISBOA, 5));
                    }
                }
            });
        }
    }

    public InputGPS(FormularioCampo formularioCampo, String tabela, Record argumentos, Record dados) {
        super(formularioCampo, tabela, argumentos, dados);
    }

    /**
     * Only the button is used. Clicks are ignored while the separator or button is locked. With a
     * valid stored location the click shows it; otherwise it opens the request dialog after the
     * permission check and any explanation dialog.
     */
    @Override
    public void onInitialize() {
        // Only the button is shown. Its label and icon carry the field's state.
        formularioCampo.setCampoVisible(false);
        formularioCampo.setCheckBoxVisible(false);
        formularioCampo.setButtonMinusVisible(false);
        formularioCampo.setButtonPlusVisible(false);
        updateButton();
        formularioCampo.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!formularioCampo.isSeparadorLock() && !formularioCampo.isButtonLock()) {
                    if (locationInformation != null && locationInformation.valid()) {
                        showLocation();
                    }
                    else {
                        startGPS();
                    }
                }
            }
        });
    }

    /**
     * The button is made visible before the null check, so a missing button only skips the label
     * and icon. A valid location gives the "defined" text and the marker icon; anything else gives
     * the "get GPS" text and the marker-off icon.
     */
    private void updateButton() {
        formularioCampo.setButtonVisible(true);
        Button button = formularioCampo.getButton();
        if (button == null) {
            return;
        }
        Drawable drawable;
        if (locationInformation != null && locationInformation.valid()) {
            button.setText(R.string.gps_definido);
            drawable = formulario.getResources().getDrawable(R.drawable.icons8_marker_24);
        }
        else {
            button.setText(R.string.obter_gps);
            drawable = formulario.getResources().getDrawable(R.drawable.icons8_marker_off_24);
        }
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }

    @Override
    public void onClear() {
        // Both the committed value and the pending reading are dropped, and the map is torn down,
        // before the button is refreshed.
        super.onClear();
        locationInformation = null;
        locationInformationRequest = null;
        googleMapStop();
        updateButton();
    }

    @Override
    public void onLoad() {
        // Parses the stored text. A non-empty value that does not parse is removed from the field
        // as well. A null or empty value keeps the parsed object and leaves the "unset" decision
        // to the valid() checks.
        String location = formularioCampo.optValue();
        locationInformation = new LocationInformation(formulario, location);
        locationInformationRequest = null;
        if (location != null && !location.isEmpty()) {
            if (!locationInformation.valid()) {
                locationInformation = null;
                formularioCampo.set("");
            }
        }
        updateButton();
    }

    /**
     * Tries a view intent built from AccountGeneral.GOOGLE_PLACES_URL followed by "lat,lng". If
     * starting it throws, for example because no app handles it, it retries with a geo: URI. If
     * both fail, or the location is invalid, it shows an unavailability message.
     */
    private void openLocationOnMap(LocationInformation location) {
        if (location != null && location.valid()) {
            try {
                Intent navigation = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the map app start as its own task.
                navigation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                navigation.setData(Uri.parse(AccountGeneral.GOOGLE_PLACES_URL + location.getLatitude() + "," + location.getLongitude()));
                formulario.startActivity(navigation);
                return;
            }
            catch (Exception e) {
                try {
                    String s = "geo:" + location.getLatitude() + "," + location.getLongitude();
                    Intent navigation = new Intent(Intent.ACTION_VIEW);
                    navigation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    navigation.setData(Uri.parse(s));
                    formulario.startActivity(navigation);
                    return;
                }
                catch (Exception e1) {
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
        builder.setMessage(R.string.gps_indisponibilidade);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Commits a location. A valid one is stored and its getValue() text is written to the field.
     * Anything else, including null, clears both to "". The button is refreshed in either case.
     */
    private void set(LocationInformation location) {
        if (location != null && location.valid()) {
            locationInformation = location;
            String value = location.getValue();
            formularioCampo.set(value);
        }
        else {
            locationInformation = null;
            formularioCampo.set("");
        }
        updateButton();
    }

    private void startGPS() {
        // Asks for coarse, fine and extra-command location permissions. Denial or cancel does
        // nothing, so the click then has no visible effect.
        formulario.permissions.check(new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
        }, new Permissions.Listener() {
            @Override
            public boolean shouldRecheck(String permission) {
                return true;
            }

            @Override
            public void onGranted() {
                internalStartGPS();
            }

            @Override
            public void onDenied() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    private void internalStartGPS() {
        // The explanation dialog shows only until its Começar button is tapped once.
        if (!mostrarRecomendacao) {
            requestLocation();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
            builder.setTitle(R.string.gps_informacao_titulo);
            builder.setMessage(R.string.gps_informacao);
            builder.setPositiveButton(R.string.comecar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mostrarRecomendacao = false;
                    requestLocation();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    private void requestLocation() {
        //atualiza o valor do request.
        locationInformationRequest = null;
        //valide se o serviço gps se encontra ligado.
        if (!locationService.isGpsProviderEnable()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(formulario);
            alert.setTitle(R.string.gps_settings);
            alert.setMessage(R.string.gps_desativado);
            alert.setPositiveButton(R.string.definicoes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    formulario.startActivity(intent);
                }
            });
            alert.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Canceling the dialog
                    dialog.dismiss();
                }
            });
            alert.show();
        }
        else {
            // Clears any map fragment left by an earlier dialog before the new layout is inflated
            // and the map is looked up by R.id.request_mapa.
            googleMapStop();
            View view = LayoutInflater.from(formulario).inflate(R.layout.gps_location_request, null);
            textViewDescricao = view.findViewById(R.id.request_descricao);
            textViewDescricao.setText(R.string.gps_a_localizar);

            googleMapInit(R.id.request_mapa, locationInformation);
            AlertDialog.Builder alert = new AlertDialog.Builder(formulario);
            alert.setCancelable(true);
            alert.setTitle(R.string.localizacao);
            alert.setView(view);
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Every way of closing, including back, outside touch, Gravar, timeout and
                    // error, stops the service and frees the map.
                    locationService.stop();
                    googleMapStop();
                }
            });
            // The listener is attached in onShow instead of here. A button listener set through
            // the builder would close the dialog even when no reading exists yet.
            alert.setPositiveButton(R.string.gravar, null);
            alert.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    locationService.stop();
                    locationInformationRequest = null;
                }
            });
            alertDialog = alert.create();
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a valid reading, a toast is shown and the dialog stays open
                            // for more readings.
                            if (locationInformationRequest == null || !locationInformationRequest.valid()) {
                                formulario.toastLong(R.string.ainda_sem_localizacao);
                            }
                            else {
                                // The service is stopped first so no later tick replaces the
                                // reading that is being committed.
                                locationService.stop();
                                set(locationInformationRequest);
                                UIUtil.dismiss(alertDialog);
                            }
                        }
                    });
                    // The service starts only once the dialog is shown, so the first callbacks
                    // find the description view and map lookup already in place.
                    locationService.start();
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Expects a valid locationInformation, which the click handler checks. Redefinir restarts the
     * request flow, Apagar clears the value through set(null), and Fechar only closes.
     */
    private void showLocation() {
        googleMapStop();
        View view = LayoutInflater.from(formulario).inflate(R.layout.gps_location_dialog, null);
        TextView descricao = view.findViewById(R.id.descricao);
        descricao.setText(locationInformation.getDescricao());
        googleMapInit(R.id.mapa, locationInformation);

        TextView link = view.findViewById(R.id.link);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocationOnMap(locationInformation);
            }
        });
        AlertDialog.Builder alert = new AlertDialog.Builder(formulario);
        alert.setTitle(R.string.localizacao);
        alert.setView(view);
        alert.setPositiveButton(R.string.redefinir, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startGPS();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(R.string.apagar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Setting the field to null first makes set take its clearing branch, writing ""
                // to the field and switching the button back.
                locationInformation = null;
                locationInformationRequest = null;
                set(locationInformation);
                formulario.toastLong(R.string.localizacao_gps_eliminada);
                dialog.dismiss();
            }
        });
        alert.setNeutralButton(R.string.fechar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                googleMapStop();
            }
        });
        // show() returns the dialog, which is kept in the shared field.
        alertDialog = alert.show();
    }
}
