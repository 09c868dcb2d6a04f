/*
 * Holds a coordinate pair, taken either from an Android Location or from a "lat;long" string, and
 * fills address fields by reverse geocoding. Both constructors set latitude and longitude first
 * and then call getLocationInformation, which reads them. getDescricao later combines the
 * coordinates with whatever address fields were found into multi-line display text.
 */
package com.belreza.rcampo2.lib.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.belreza.rcampo2.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Recebe uma string com a localização e pega latitude e longitude
 * Dados no formato da localização "lat;long"
 *
 */
public class LocationInformation
{

    private Context context;
    private Location location;
    private double latitude, longitude;
    /**
     * Address parts from the Geocoder; each stays null when geocoding was skipped, failed or
     * returned no value for it.
     */
    private String morada;
    private String codigoPostal;
    private String localidade;
    private String pais;

    public LocationInformation(Context context, Location location) {
        this.context = context;
        this.location = location;

        // Coordinates from a Location are rounded to six decimal places; a null Location leaves
        // both at 0.
        this.latitude = getLatitude(location);
        this.longitude = getLongitude(location);

        getLocationInformation();
    }

    public LocationInformation(Context context, String dados) {
        this.context = context;
        this.location = null;

        if(dados==null) return;

        String[] coordenadas = dados.split(";");
        // With fewer than two parts the coordinates stay 0 and no geocoding happens; parts after
        // the second are ignored.
        if(coordenadas.length<2) return;

        this.latitude  = TextUtil.toDouble(coordenadas[0]);
        this.longitude = TextUtil.toDouble(coordenadas[1]);

        getLocationInformation();
    }

    public boolean valid()
    {
        // True when either coordinate is non-zero, while getValue and geocoding need both:
        // latitude 0 with longitude 5 is valid but gives an empty value.
        return latitude!=0 || longitude!=0;
    }

    public String getValue() {
        String value = "";

        if(latitude==0 || longitude==0) return value;

        return latitude+";"+longitude;
    }

    public double getRawLatitude()
    {
        // Returns the unrounded value from the Location when there is one, else the stored field.
        if(location!=null) return location.getLatitude();
        else return
                latitude;
    }

    public double getRawLongitude()
    {
        if(location!=null) return location.getLongitude();
        else return
                longitude;
    }

    /**
     * Reads this.location, which is null for an instance built from a string, so there it returns
     * 0.0.
     */
    public double getLatitude()
    {
        return getLatitude(this.location);
    }

    public double getLatitude(Location location)
    {
        double l = 0.0d;
        if(location==null || location.getLatitude()==0) return l;
        BigDecimal lat_b = BigDecimal.valueOf(location.getLatitude());

        int scale = 6;
        // HALF_UP at six places turns 38.7223456 into 38.722346; an exact 0 returns 0.0 before
        // rounding.
        lat_b = lat_b.setScale(scale, RoundingMode.HALF_UP);

        l = lat_b.doubleValue();
        return l;
    }

    public double getLongitude()
    {
        return getLongitude(this.location);
    }

    public double getLongitude(Location location)
    {
        double l = 0.0d;
        if(location==null || location.getLongitude()==0) return l;

        BigDecimal lat_b = BigDecimal.valueOf(location.getLongitude());
        int scale = 6;
        lat_b = lat_b.setScale(scale, RoundingMode.HALF_UP);

        l = lat_b.doubleValue();
        return l;
    }

    private LocationInformation getLocationInformation()
    {
        if(latitude!=0 && longitude!=0 && Geocoder.isPresent()) {

            try {
                Geocoder geocoder = new Geocoder(context);
                // Asks for up to five addresses; any exception is swallowed and leaves the address
                // fields as they were.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 5);

                for (Address address : addresses) {
                    // Each field keeps the first non-null value met across the returned addresses.
                    if (address.getCountryName() != null)     if(this.pais==null || this.pais.isEmpty())               this.pais = address.getCountryName();
                    if (address.getLocality() != null)        if(this.localidade==null || this.localidade.isEmpty())   this.localidade = address.getLocality();
                    if (address.getThoroughfare() != null)    if(this.morada==null || this.morada.isEmpty())           this.morada = address.getThoroughfare();
                    if (address.getPostalCode() != null)      if(this.codigoPostal==null || this.codigoPostal.isEmpty()) this.codigoPostal = address.getPostalCode();

                    // Quebra o looping, já possui endereço para montar
                    if (this.localidade != null && !this.localidade.isEmpty()
                            && this.codigoPostal != null && !this.codigoPostal.isEmpty()) break;
                }
            } catch (Exception e) {}
        }

        return this;
    }

    public String getDescricao()
    {
        String descricao = "";

        if(this.morada!=null && !this.morada.isEmpty()) descricao = descricao + this.morada;

        if(this.localidade!=null && !this.localidade.isEmpty()) {
            if (!descricao.isEmpty()) descricao += "\n";
            descricao = descricao + this.localidade;
            if(this.codigoPostal!=null && !this.codigoPostal.isEmpty()) descricao = descricao+ " "+this.codigoPostal;
        }else {
            if (this.codigoPostal != null && !this.codigoPostal.isEmpty()) {
                if (!descricao.isEmpty()) descricao += "\n";
                descricao = descricao + this.codigoPostal;
            }
        }

        if(this.pais!=null && !this.pais.isEmpty()){
            if(!descricao.isEmpty()) descricao += "\n";
            descricao = descricao + this.pais ;
        }

        // Puts labeled latitude and longitude lines first and, when any address part exists, a
        // blank line before it: thoroughfare M, locality L, postal code P and country C give "M",
        // "L P" and "C" on separate lines.
        descricao = context.getString(R.string.latitude) +" "+ latitude +"\n"+ context.getString(R.string.longitude)+" "+ longitude + (descricao!=null && !descricao.isEmpty() ? "\n\n"+descricao : "");

        return descricao;
    }
}
