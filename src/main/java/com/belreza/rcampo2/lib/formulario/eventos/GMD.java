/*
 * Computes an average daily weight gain for a field from the current weight, a previous weight and
 * that weight's date. The arguments name the current-weight field and, optionally, the previous
 * weight and previous date fields; when those do not resolve, the previous values come from the
 * form's Tp1000 record. onTouchDown, onPreValidation and onCallback each recompute through
 * getResult and write the value into the field. onTouchDown and onCallback also show a toast when
 * there is no value. Execute does the arithmetic and formatting and returns null on any failure.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.dateTime.DatetimeUtil;
import com.belreza.rcampo2.lib.util.log.Logger;
import com.belreza.rcampo2.lib.util.periodo.Periodo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.joda.time.DateTime;

public class GMD extends FormularioCampoParametro {

    private String campoPeso;
    private String campoUltimoPeso;
    private String campoUltimoPesoData;

    public GMD(FormularioCampo formularioCampo, String args, Record tipoRecord, Record campoRecord) {
        super(formularioCampo, args, tipoRecord, campoRecord);
    }

    @Override
    public void onInitialize() {
        if(argumentos.size() == 0) {
            return;
        }
        // Argument 0 is not read here; index 1 is the current weight field, and 2 and 3 are
        // optional.
        campoPeso = argumentos.get(1);
        campoUltimoPeso = argumentos.getOpt(2);
        campoUltimoPesoData = argumentos.getOpt(3);
    }

    @Override
    public boolean onTouchDown() {
        FormularioCampo peso = formularioCampo.getCampo(campoPeso);
        if(argumentos.size() == 0 || peso == null) {
            return false;
        }
        String valor = getResult();
        formularioCampo.set(valor);
        // showToast comes from the base class; the toast reports an invalid gain.
        if(valor == null && showToast) {
            formulario.toastLong(R.string.gmds_invalido);
        }
        // Returns false in every case, including after a recalculation.
        return false;
    }

    @Override
    public void onPreValidation() {
        FormularioCampo peso = formularioCampo.getCampo(campoPeso);
        if(argumentos.size() == 0 || peso == null) {
            return;
        }
        String valor = getResult();
        formularioCampo.set(valor);
    }

    @Override
    public void onCallback(boolean lostFocus) {
        FormularioCampo peso = formularioCampo.getCampo(campoPeso);
        if(argumentos.size() == 0 || peso == null) {
            return ;
        }
        String valor = getResult();
        formularioCampo.set(valor);
        // Warns only when lostFocus is true.
        if(valor == null && lostFocus) {
            formulario.toastLong(R.string.gmds_invalido);
        }
    }

    @Override
    public String getResult() {
        FormularioCampo peso = formularioCampo.getCampo(campoPeso);
        if(argumentos.size() == 0 || peso == null) {
            return null;
        }
        Float pesoValor = peso.getAsFloat();
        // The current local date-time is the end of the interval, so the gain is measured up to
        // now.
        String agora = DateTimeLocal.instance().str().dateTime();
        Float pesoAntigoValor;
        String pesoAntigoData;
        FormularioCampo ultimoPeso = formularioCampo.getCampo(campoUltimoPeso);
        FormularioCampo ultimoPesoData = formularioCampo.getCampo(campoUltimoPesoData);
        // Both the previous-weight and the previous-date fields must resolve; otherwise the Tp1000
        // record is used, and without one no result is possible.
        if(ultimoPeso != null && ultimoPesoData != null) {
            pesoAntigoValor = ultimoPeso.getAsFloat();
            pesoAntigoData = ultimoPesoData.optValue();
        }
        else {
            if(formulario.formularioTp1000.hasTp1000()) {
                pesoAntigoValor = formulario.formularioTp1000.getTp1000().getAsFloat("campo12");
                pesoAntigoData = formulario.formularioTp1000.getTp1000().getOpt("campo11");
            }
            else {
                return null;
            }
        }
        return Execute(pesoValor, agora, pesoAntigoValor, pesoAntigoData);

    }

    /**
     * Divides the weight difference by the whole days between the previous date and now. For
     * example, 320 now and 300 thirty days ago gives 20/30, formatted as 0.667. Zero days gives an
     * infinite or NaN quotient, which is skipped, so null is returned. Parse failures or null
     * weights throw, are logged and also return null.
     */
    public static String Execute(Float pesoValor, String agora, Float pesoAntigoValor, String pesoAntigoData){
        float resultado;
        String strResultado = null;
        try {

            DateTime pesoAntigoDT = DatetimeUtil.parseDateTime(pesoAntigoData);
            DateTime agoraDT = DatetimeUtil.parseDateTime(agora);
            Periodo periodo = new Periodo("D", pesoAntigoDT, agoraDT);
            int diasDiferenca = periodo.getDays();
            resultado = (pesoValor - pesoAntigoValor) / diasDiferenca;
            if (!(Float.isNaN(resultado) || Float.isInfinite(resultado))) {

                // formatar a parte decimal com 3 casas
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
                otherSymbols.setDecimalSeparator('.');
                otherSymbols.setGroupingSeparator(',');
                // The pattern "##0.000" always prints at least one integer digit and exactly three
                // decimals; the explicit symbols keep the output independent of the device locale.
                DecimalFormat decimalFormat = new DecimalFormat("##0.000", otherSymbols);
                strResultado = decimalFormat.format(resultado);
            }
        }
        catch(Exception e) {
            Logger.me(FormularioFunctionsUtil.class, "gmds", e);
        }
        return strResultado;
    }
}
