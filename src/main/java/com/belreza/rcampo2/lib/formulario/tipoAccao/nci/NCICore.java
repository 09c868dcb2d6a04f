/*
 * Controls when a form record may be saved and whether it is flagged as sendable, based on its
 * start and end time fields and an optional minimum duration. Before validation, three checks run
 * in order: the start time must be set, the user is asked about closing the act if there is no end
 * time, and the elapsed minutes are compared with a minimum taken from the time scale. A check
 * that opens a dialog stops the save, and confirming the dialog sets a flag and calls save again
 * so the same check passes the second time. Editing either time field, loading or clearing resets
 * these flags.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.nci;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ParametroEscala;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioAlert;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.joda.time.Duration;

public class NCICore extends FormularioTipoAccao {

    /**
     * Source of the minimum duration. When null or without data, the timing check passes without
     * comparing anything.
     */
    public ParametroEscala tempos;

    public boolean podeEnviarRegisto = true;

    /**
     * Positions of the start and end separators. At -1 they never match, because separator changes
     * are only compared when the previous position is zero or more.
     */
    public int separadorInicio = -1;
    public int separadorFinal = -1;

    public FormularioCampo formularioCampoHoraInicio;
    public FormularioCampo formularioCampoHoraFinal;

    /**
     * Flags that let a repeated save skip a dialog the user has already answered. temposOk also
     * decides whether the saved record can be sent.
     */
    public boolean finalizarActaChecked;
    public boolean temposChecked;
    public boolean temposOk;


    public NCICore(Formulario formulario) {
        super(formulario);
    }

    @Override
    public ContentValues buildDado() {
        ContentValues dado = super.buildDado();

        // The record is sendable only if both flags are true. A short visit or a missing time
        // still saves, but with pode_enviar false.
        dado.put("pode_enviar", podeEnviarRegisto && temposOk);

        return dado;
    }

    public DateTimeLocal getHoraInicio() {
        return formularioCampoHoraInicio.getDateTimeLocal();
    }

    public DateTimeLocal getHoraFinal() {
        return formularioCampoHoraFinal.getDateTimeLocal();
    }

    @Override
    public void onSeparadorChanged(int posicaoAnterior, int posicaoNova) {
        // Only leaving a separator triggers the warning, so the user is reminded on moving past
        // the start or end section without setting its time.
        if (posicaoAnterior>=0 && posicaoAnterior==separadorInicio) {
            DateTimeBase dt = getHoraInicio();
            if (dt==null || !dt.hasDateTime()) {
                formulario.toast(R.string.tem_de_indicar_hora_gps_inicio, Toast.LENGTH_LONG, true);
            }
        } else if (posicaoAnterior>=0 && posicaoAnterior==separadorFinal) {
            DateTimeBase dt = getHoraFinal();
            if (dt==null || !dt.hasDateTime()) {
                formulario.toast(R.string.para_finalizar_a_acta_hora_gps, Toast.LENGTH_LONG, true);
            }
        }
    }

    @Override
    public void load() {
        super.load();

        // Each record starts over, so dialogs are shown again and timings are checked again.
        podeEnviarRegisto = true;
        temposChecked = false;
        temposOk = false;
        finalizarActaChecked = false;
    }

    @Override
    public void clear() {
        super.clear();

        podeEnviarRegisto = true;
        temposChecked = false;
        temposOk = false;
        finalizarActaChecked = false;
    }

    @Override
    public void onCampoChanged(FormularioCampo formularioCampo, String val, String oldVal, String newVal) {
        // A changed start or end time makes earlier answers and duration results out of date, so
        // all three flags are cleared.
        if ((formularioCampo!= null && formularioCampoHoraInicio!= null && formularioCampo==formularioCampoHoraInicio) ||
            (formularioCampo!= null && formularioCampoHoraFinal!= null && formularioCampo==formularioCampoHoraFinal)) {
            finalizarActaChecked = false;
            temposChecked = false;
            temposOk = false;
        }
    }

    @Override
    public boolean beforeValidar() { // return true on error
        // verificar se indicou hora/gps de início de visita
        if (verificarHoraInicio()) return true;

        // verificar se quer finalizar a acta
        if (verificarFinalizarActa()) return true;

        // verificar tempos de realização
        if (verificarTempos()) return true;

        // After a full pass, the flags are cleared so the next save asks again. temposOk is kept
        // for buildDado.
        finalizarActaChecked = false;
        temposChecked = false;

        return false;
    }

    public boolean verificarHoraInicio() {
        DateTimeBase dt = getHoraInicio();
        if (dt==null || !dt.hasDateTime()) {
            FormularioAlert.Ok(formulario, formulario.getString(R.string.obrigatorio), formulario.getString(R.string.tem_de_indicar_hora_gps_inicio));
            return true;
        }
        return false;
    }

    private boolean verificarFinalizarActa() {
        boolean error = false;

        DateTimeBase dt = getHoraFinal();
        if (dt==null || !dt.hasDateTime()) {
            // Returns true and shows a dialog. Answering "no" marks this step done and saves
            // again. The positive button only explains how to close the act and leaves the save
            // stopped.
            if (!finalizarActaChecked) {
                error = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
                builder.setTitle(formulario.getTipoAccaoTitulo());
                builder.setCancelable(true);
                builder.setMessage(R.string.pretende_finalizar_a_acta_neste_operador);
                builder.setPositiveButton(R.string.finalizar_acta, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FormularioAlert.Ok(formulario, formulario.getTipoAccaoTitulo(), formulario.getString(R.string.para_finalizar_a_acta_hora_gps));
                    }
                });
                builder.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finalizarActaChecked = true;
                        formulario.formularioRegisto.gravar();
                    }
                });
                builder.show();
            }
        }else {
            finalizarActaChecked = true;
        }

        return error;
    }

    public boolean verificarTempos() {
        return verificarTempos(null);
    }

    public boolean verificarTempos(Float cultura_cod) {
        // Already checked or accepted by the user, so it is not repeated.
        if (temposChecked) return false;

        boolean error = false;

        DateTimeBase dtInicio = getHoraInicio();
        DateTimeBase dtFinal = getHoraFinal();

        // A missing time is not an error here, but temposOk is false, so the record is saved as
        // not sendable.
        if (dtInicio==null || !dtInicio.hasDateTime() || dtFinal==null || !dtFinal.hasDateTime()) {
            temposChecked = true;
            temposOk = false;
            return false;
        }

        if (tempos==null || !tempos.has()) {
            temposChecked = true;
            temposOk = true;
            return false;
        }

        Record rTempos = tempos.calcular(cultura_cod);

        int tempoMinimo = 0;
        if (rTempos!=null) {
            // Defaults to 0 if no row or value comes back, so any non-negative duration passes.
            tempoMinimo = rTempos.getAsInt("resultado1", 0);
        }

        // Whole minutes from start to end. For example, 09:00 to 09:45 gives 45; if the end is
        // before the start, the value is negative and fails even a minimum of 0.
        long duracao = new Duration(dtFinal.getDateTime().getMillis() - dtInicio.getDateTime().getMillis()).getStandardMinutes();
        int d = Long.valueOf(duracao).intValue();

        // Example: 45 minutes against a minimum of 60 gives false, which shows the alert and stops
        // this save.
        temposOk = d>=tempoMinimo;
        if (!temposOk) {
            error = true;

            FormularioAlert.Ok(formulario,
                    formulario.getString(R.string.tempos_minimos_inspecao),
                    formulario.getString(R.string.inicio_ate_com_duracao, dtInicio.str().dateTimeShort(false), dtFinal.str().dateTimeShort(false), d) + "\n\n" +
                            formulario.getString(R.string.esta_inspecao_deve_ter_uma_duracao_minima, tempoMinimo) + "\n\n" +
                            formulario.getString(R.string.o_registo_sera_provisorio),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming the alert accepts the short duration and saves again.
                            // temposOk stays false, so the record is marked not sendable.
                            temposChecked = true;
                            formulario.formularioRegisto.gravar();
                        }
                    });
        } else {
            temposChecked = true;
        }

        return error;
    }
}
