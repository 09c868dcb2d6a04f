/*
 * Handles the rules of one form action type, in which a start time, an end time, an area and up to
 * five tree or zone fields are recorded. Before validation it runs three checks in a fixed order:
 * start time, end time and minimum duration. Any check may show a dialog and stop the save. The
 * dialog callbacks set a checked flag and call gravar() again, so the repeated pass skips the
 * check the user already answered. The flags are reset on load, on clear, when either time field
 * changes and after all checks pass.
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
import com.belreza.rcampo2.lib.formulario.ParametroTempos;
import com.belreza.rcampo2.lib.formulario.eventos.Escala;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioAlert;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;

/*
Ordem
AGC282 — Aforamentos Montanheira
 */
public class AforoMontanheira extends FormularioTipoAccao {

    public FormularioCampo formularioCampoHoraInicio;
    public FormularioCampo formularioCampoHoraFinal;

    public FormularioCampo formularioCampoArea;
    public FormularioCampo formularioCampoAreaAproveitado;

    /**
     * Holds campo91 to campo95 in that order; a field that was not found is stored as null and is
     * skipped when counting.
     */
    private List<FormularioCampo> arvores;

    /**
     * Set only by showConfirmMessage, and combined with temposOk when the pode_enviar value is
     * built.
     */
    private boolean podeEnviarRegisto;

    private ParametroEscala tempos;
    /**
     * The checked flags let a re-entered beforeValidar skip a prompt the user already answered;
     * temposOk records whether the duration met the minimum.
     */
    private boolean temposChecked, temposOk, finalizarActaChecked;

    public AforoMontanheira(Formulario _formulario) {
        super(_formulario);
        arvores = new ArrayList<>();
    }

    @Override
    public void initialize() {
        super.initialize();

        formularioCampoHoraInicio = formulario.formularioCampos.getCampo("campo3");
        formularioCampoHoraFinal = formulario.formularioCampos.getCampo("campo41");
        formularioCampoArea = formulario.formularioCampos.getCampo("campo21");
        formularioCampoAreaAproveitado = formulario.formularioCampos.getCampo("campo22");

        arvores.add(formulario.formularioCampos.getCampo("campo91"));
        arvores.add(formulario.formularioCampos.getCampo("campo92"));
        arvores.add(formulario.formularioCampos.getCampo("campo93"));
        arvores.add(formulario.formularioCampos.getCampo("campo94"));
        arvores.add(formulario.formularioCampos.getCampo("campo95"));

        // Looks up the minimum duration by area, using the parameter key agc282-tempos.
        tempos = new ParametroTempos(formulario, "agc282-tempos");
    }

    /**
     * Counts the non-null, non-empty tree fields, so the result lies between 0 and 5.
     */
    public int getTotalParcelas() {
        int total = 0;
        for(FormularioCampo parcela : arvores) {
            if(parcela!=null && !parcela.isEmpty()) {
                total++;
            }
        }
        return total;
    }

    //campo3 — hora início
    private boolean verificarHoraInicio() {
        // Returning true stops beforeValidar; a missing start time always blocks the save and is
        // never bypassed.
        DateTimeBase horaInicio = formularioCampoHoraInicio.getDateTimeLocal();
        if(horaInicio==null || !horaInicio.hasDateTime()) {
            FormularioAlert.Ok(formulario, formulario.getString(R.string.obrigatorio), formulario.getString(R.string.tem_de_indicar_hora_gps_inicio));
            return true;
        }

        return false;
    }

    //campo41 — hora fim
    private boolean verificarFinalizarActa() {
        DateTimeBase horaFim = formularioCampoHoraFinal.getDateTimeLocal();
        if(horaFim==null || !horaFim.hasDateTime()) {

            // Once the user has chosen to save without an end time, the question is not asked
            // again until the flag is reset.
            if(finalizarActaChecked) {return false;}

            //perguntar se pretende finalizar a acta sem hora de fim indicada
            AlertDialog.Builder fim = new AlertDialog.Builder(formulario);
            fim.setTitle(formulario.getTipoAccaoTitulo());
            fim.setCancelable(true);
            fim.setMessage(R.string.pretende_finalizar_a_acta_neste_operador);
            // Finishing the record only shows a reminder about the end time and leaves the flag
            // unset, so the next save asks again.
            fim.setPositiveButton(R.string.finalizar_acta, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FormularioAlert.Ok(formulario, formulario.getTipoAccaoTitulo(), formulario.getString(R.string.para_finalizar_a_acta_hora_gps));
                }
            });
            // Declining sets the flag before gravar(), so the re-entered validation passes this
            // check.
            fim.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finalizarActaChecked = true;
                    formulario.formularioRegisto.gravar();
                }
            });
            fim.show();

            return true;
        }
        else {
            // An end time is present, so the next validation pass can skip this check.
            finalizarActaChecked = true;
        }

        return false;
    }

    //confirmar duração da acta
    private boolean verificarTempos() {

        // Skipped once the user has acknowledged a short duration, so the warning is not repeated
        // on the re-entered save.
        if(temposChecked) {return false;}

        //tempos da acta de aforo
        DateTimeBase horaInicio = formularioCampoHoraInicio.getDateTimeLocal();
        DateTimeBase horaFim = formularioCampoHoraFinal.getDateTimeLocal();
        if(horaInicio!=null && horaInicio.hasDateTime() && horaFim!=null && horaFim.hasDateTime()) {

            // An empty area becomes 0. If the scale finds no row, the minimum stays 0 and any
            // duration passes.
            Float area = formularioCampoAreaAproveitado.getAsFloat(0f);
            Record escala = tempos.calcular(area);

            int minimo = 0;
            if(escala != null) {
                minimo = escala.getAsInt("resultado1", 0);
            }

            // Whole minutes from start to end, with the remainder truncated. For example, 09:00 to
            // 10:25 gives 85; against a minimum of 120, temposOk becomes false.
            int duracao = Long.valueOf(new Duration(horaFim.getDateTime().getMillis() - horaInicio.getDateTime().getMillis()).getStandardMinutes()).intValue();
            temposOk = duracao >= minimo;

            if(!temposOk) {

                //mostrar alerta se tiver de confirmar
                FormularioAlert.Ok(
                        formulario,
                        formulario.getString(R.string.tempos_minimos_inspecao),
                        formulario.getString(R.string.inicio_ate_com_duracao,
                                horaInicio.str().dateTimeShort(false),  //inicio
                                horaFim.str().dateTimeShort(false),     //fim
                                duracao                                 //duracao
                        ) + "\n\n" +
                                formulario.getString(R.string.esta_inspecao_deve_ter_uma_duracao_minima, minimo) + "\n\n" +
                                formulario.getString(R.string.o_registo_sera_provisorio),
                        new DialogInterface.OnClickListener() {
                            // Acknowledging marks the check done but leaves temposOk false, so the
                            // record is saved with pode_enviar false.
                            public void onClick(DialogInterface dialog, int id) {
                                temposChecked = true;
                                formulario.formularioRegisto.gravar();
                            }
                        });

                return true;
            }
            else {
                temposChecked = true;
                return false;
            }
        }
        else {
            // If either time is missing, the duration cannot be confirmed, so the record is not
            // sendable, but saving is not blocked.
            temposChecked = true;
            temposOk = false;
            return false;
        }

    }

    @Override
    public boolean beforeValidar() {

        if(verificarHoraInicio()) {return true;}
        if(verificarFinalizarActa()) {return true;}
        if(verificarTempos()) {return true;}
        // All checks passed; the flags are cleared so that the next save runs every check again.
        finalizarActaChecked = false;
        temposChecked = false;
        return false;
    }

    @Override
    public void onSeparadorChanged(int separadorDestino, int separadorAtual) {

        // The destination tab index is zero-based: 0 is the first tab and 8 is the ninth.
        switch(separadorDestino) {

            case 0: //separador 1

                DateTimeBase horaInicio = formularioCampoHoraInicio.getDateTimeLocal();
                if(horaInicio==null || !horaInicio.hasDateTime()) {
                    formulario.toast(R.string.tem_de_indicar_hora_gps_inicio, Toast.LENGTH_LONG, true);
                }

                break;

            case 8: //separador 9

                DateTimeBase horaFim = formularioCampoHoraFinal.getDateTimeLocal();
                if(horaFim==null || !horaFim.hasDateTime()) {
                    formulario.toast(R.string.para_finalizar_a_acta_hora_gps, Toast.LENGTH_LONG, true);
                }

                break;

        }
    }

    @Override
    public void onCampoChanged(FormularioCampo formularioCampo, String campoNameAnterior, String valorAnterior, String valorNovo) {
        switch(formularioCampo.getCampoName()) {
            // Changing either time invalidates both the end-time answer and the duration result.
            case "campo3": //hora inicio
            case "campo41": //hora fim
                finalizarActaChecked = false;
                temposChecked = false;
                temposOk = false;
                break;
        }
    }

    @Override
    public void load() {
        super.load();

        // A loaded record starts with no checks answered, so its first save runs every check.
        temposChecked = false;
        temposOk = false;
        finalizarActaChecked = false;
    }

    @Override
    public ContentValues buildDado() {
        ContentValues dados = super.buildDado();
        // The record is sendable only when enough zones are filled in and the duration met the
        // minimum.
        dados.put("pode_enviar", podeEnviarRegisto && temposOk);
        return dados;
    }

    @Override
    public void clear() {
        super.clear();

        podeEnviarRegisto = false;
        temposChecked = false;
        temposOk = false;
        finalizarActaChecked = false;
    }

    @Override
    public boolean showConfirmMessage() {

        // The minimum number of trees comes from resultado1 of the scale row attached to the
        // usable-area field; without a row it is 0.
        Escala escala = ((Escala)formularioCampoAreaAproveitado.getEvent("escala"));
        Record area = (escala!=null ? escala.getEscala() : null);
        int minarvores = area != null ? area.getAsInt("resultado1") : 0;

        int parcelas = getTotalParcelas();

        // With no zones filled in, the record is not sendable and no extra message is set.
        if(parcelas <= 0) {
            podeEnviarRegisto = false;
        }
        else if(parcelas < minarvores) {
            podeEnviarRegisto = false;
            setConfirmMessage(escala.execute() + "\n" + formulario.getString(R.string.min_zonas_registadas, parcelas));
        }
        else {
            podeEnviarRegisto = true;
        }

        // The parent class decides whether the confirmation is shown, using any message set above.
        return super.showConfirmMessage();
    }

}
