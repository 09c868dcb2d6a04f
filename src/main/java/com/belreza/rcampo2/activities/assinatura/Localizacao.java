/*
 * Holds a position plus a reverse-geocoded address (street, postal code, locality, country) and
 * formats them for display. setLocation replaces the position, clears the address and, for a valid
 * position, starts a background geocoder lookup whose result is copied back only if it still
 * matches the current position. The Listener hears onLocalizacao when a valid position is set and
 * onMorada when the address changes or the position is rejected. hasLocation and the getters built
 * on it treat a latitude or longitude of exactly zero as no position.
 */
package com.belreza.rcampo2.activities.assinatura;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.belreza.rcampo2.R;

import java.util.List;

public class Localizacao {

    private Context context;

    public interface Listener {
        void onLocalizacao(Localizacao localizacao);

        void onMorada(Localizacao localizacao);
    }

    @Nullable
    private Listener listener;

    private Location location;
    private String morada;
    private String codigoPostal;
    private String localidade;
    private String pais;

    /**
     * The running lookup, kept so a newer setLocation can cancel it.
     */
    private AsyncTask<Location, Object, Localizacao> asyncTaskPesquisarMorada;

    public Localizacao(Context context) {
        this.context = context;
    }

    public Localizacao(Context context, Listener listener) {
        this(context);
        this.listener = listener;
    }

    /**
     * Position and address fields are stored only when both coordinates are present and non-zero;
     * otherwise the object has no position and no address.
     */
    public Localizacao(Context context, @Nullable Double latitude, @Nullable Double longitude, @Nullable String morada, @Nullable String codigoPostal, @Nullable String localidade, @Nullable String pais) {
        this(context);
        if (latitude != null && latitude.compareTo(0.0) != 0 && longitude != null && longitude.compareTo(0.0) != 0) {
            this.location = new Location("");
            this.location.setLatitude(latitude);
            this.location.setLongitude(longitude);

            this.morada = morada;
            this.codigoPostal = codigoPostal;
            this.localidade = localidade;
            this.pais = pais;
        }
    }

    /**
     * A zero latitude or a zero longitude counts as no position, e.g. (0.0, -9.1) returns false.
     */
    public boolean hasLocation() {
        return (this.location != null && this.location.getLatitude() != 0 && this.location.getLongitude() != 0);
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Clears the address before notifying, so onLocalizacao sees coordinates with no address until
     * the lookup finishes; an invalid position is set to null and only onMorada fires.
     */
    public void setLocation(Location location) {
        this.location = location;
        this.morada = null;
        this.codigoPostal = null;
        this.localidade = null;
        this.pais = null;

        if (hasLocation()) {
            requestMorada();
            if (this.listener != null) this.listener.onLocalizacao(this);
        } else {
            this.location = null;
            if (this.listener != null) this.listener.onMorada(this);
        }
    }

    /**
     * Cancels the previous lookup, then geocodes in the background on a separate Localizacao with
     * no listener, so nothing is notified until onPostExecute hands the result to setMorada on
     * this object.
     */
    private void requestMorada() {
        if (asyncTaskPesquisarMorada != null) {
            asyncTaskPesquisarMorada.cancel(true);
        }

        asyncTaskPesquisarMorada = new AsyncTask<Location, Object, Localizacao>() {
            @Override
            protected Localizacao doInBackground(Location... locations) {
                Location location = null;

                if (locations != null && locations.length > 0 && locations[0] != null) {
                    location = locations[0];
                }

                Localizacao localizacao = new Localizacao(context);
                localizacao.location = location;

                Geocoder geocoder = new Geocoder(context);

                // Without a usable position or a platform geocoder the result has no address
                // fields, so setMorada leaves the address empty.
                if (localizacao.hasLocation() && Geocoder.isPresent()) {
                    try {
                        // Only the first match is used; if the lookup throws, the result keeps no
                        // address.
                        List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses != null && addresses.size() > 0) {
                            Address address = addresses.get(0);
                            String street = address.getThoroughfare();
                            String number = address.getSubThoroughfare();
                            String postalCode = address.getPostalCode();
                            String locality = address.getLocality();
                            String country = address.getCountryName();

                            // The house number is appended only after a street, e.g. street S and
                            // number 5 give S 5; a number without a street is dropped.
                            if (street != null && !street.isEmpty()) {
                                localizacao.morada = street;
                                if (number != null && !number.isEmpty()) {
                                    localizacao.morada += " " + number;
                                }
                            }

                            if (postalCode != null && !postalCode.isEmpty()) {
                                localizacao.codigoPostal = postalCode;
                            }

                            if (locality != null && !locality.isEmpty()) {
                                localizacao.localidade = locality;
                            }

                            if (country != null && !country.isEmpty()) {
                                localizacao.pais = country;
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                return localizacao;
            }

            @Override
            protected void onPostExecute(Localizacao localizacao) {
                setMorada(localizacao);
            }
        }.execute(location);
    }

    /**
     * True when both positions are null, are the same object, or have exactly equal latitude and
     * longitude; false for a null argument.
     */
    public boolean sameLocation(Localizacao localizacao) {
        boolean same = false;

        if (localizacao != null) {
            if (localizacao.location == null && this.location == null) {
                same = true;
            } else if (localizacao.location != null && this.location != null && localizacao.location == this.location) {
                same = true;
            } else if (localizacao.location != null && this.location != null) {
                if (localizacao.location.getLatitude() == this.location.getLatitude() && localizacao.location.getLongitude() == this.location.getLongitude()) {
                    same = true;
                }
            }
        }

        return same;
    }

    private synchronized void setMorada(Localizacao localizacao) {
        // A result whose position differs from the current one clears the address instead of being
        // copied; the listener hears onMorada either way.
        if (localizacao == null || localizacao.location == null || !sameLocation(localizacao)) {
            this.morada = null;
            this.codigoPostal = null;
            this.localidade = null;
            this.pais = null;
        } else {
            this.morada = localizacao.morada;
            this.codigoPostal = localizacao.codigoPostal;
            this.localidade = localizacao.localidade;
            this.pais = localizacao.pais;
        }
        if (this.listener != null) this.listener.onMorada(this);
    }

    public @Nullable
    String getMorada() {
        return morada;
    }

    public @Nullable
    String getCodigoPostal() {
        return codigoPostal;
    }

    public @Nullable
    String getLocalidade() {
        return localidade;
    }

    public @Nullable
    String getPais() {
        return pais;
    }

    /**
     * Puts postal code and locality on one part separated by a space, then joins street, that part
     * and country with separator; e.g. S 5, P, L, C with a newline give S 5, P L and C on three
     * lines. Returns null without a position and an empty string when no part is known.
     */
    @Nullable
    public String getMoradaCompleta(@Nullable String separator) {
        String moradaCompleta = null;
        if (!hasLocation()) { //não tem localização
            return moradaCompleta;
        }
        if (separator == null) {
            separator = " ";
        }

        String morada = "";
        if (this.morada != null && !this.morada.isEmpty()) {
            morada += this.morada;
        }
        String localidade = "";
        if (this.codigoPostal != null && !this.codigoPostal.isEmpty()) {
            localidade += codigoPostal;
        }
        if (this.localidade != null && !this.localidade.isEmpty()) {
            if (!localidade.isEmpty()) localidade += " ";
            localidade += this.localidade;
        }
        if (!localidade.isEmpty()) {
            if (!morada.isEmpty()) morada += separator;
            morada += localidade;
        }
        if (this.pais != null && !this.pais.isEmpty()) {
            if (!morada.isEmpty()) morada += separator;
            morada += this.pais;
        }
        moradaCompleta = morada;
        return moradaCompleta;
    }

    /**
     * Formats each coordinate in decimal degrees via Location.convert, fills the lat_ and long_
     * string resources and joins them with separator or a space; null without a position.
     */
    public @Nullable
    String getLocalizacao(@Nullable String separator) {
        String localizacao = null;

        if (hasLocation()) {
            String str = "";
            String lat = Location.convert(this.location.getLatitude(), Location.FORMAT_DEGREES);
            String lng = Location.convert(this.location.getLongitude(), Location.FORMAT_DEGREES);

            str = this.context.getString(R.string.lat_, lat);
            str += separator != null ? separator : " ";
            str += this.context.getString(R.string.long_, lng);

            localizacao = str;
        }

        return localizacao;
    }

    public @Nullable
    Double getLatitude() {
        if (hasLocation()) {
            return this.location.getLatitude();
        } else {
            return null;
        }
    }

    public @Nullable
    Double getLongitude() {
        if (hasLocation()) {
            return this.location.getLongitude();
        } else {
            return null;
        }
    }

    /**
     * Coordinates followed by the address on one line, or null without a position.
     */
    @Override
    public String toString() {
        String strRet = getLocalizacao(" ");
        if (strRet != null) {
            String strMorada = getMoradaCompleta(" ");
            if (strMorada != null && !strMorada.isEmpty()) {
                strRet += " " + strMorada;
            }
        }
        return strRet;
    }
}
