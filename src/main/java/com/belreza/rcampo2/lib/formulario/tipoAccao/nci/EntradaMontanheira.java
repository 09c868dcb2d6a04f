/*
 * Handles the form logic for one entry of an inspection made of several entry records. On load it
 * scans the sibling records for the earliest campo3 and latest campo86 times, and
 * getHoraInicio/getHoraFinal use those to widen the current record's time span. Field-change
 * events recompute animal totals, sample weight averages, scale compliance and the minimum number
 * of weight rows on the campo93 subform. Before a save, four checks run in a fixed order and any
 * of them may open a dialog and stop the save; its checked flag lets the next gravar call pass.
 * buildDado first stores pode_enviar as 0, then after insert, update or delete finalizarActa
 * rewrites it from temposOk and pesosOk.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.nci;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.ParametroEscala;
import com.belreza.rcampo2.lib.formulario.ParametroTempos;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.ParametroSubFormulario;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioAlert;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntradaMontanheira extends FormularioTipoAccao
{
    /**
     * True when there are no sibling records or the record at index 0 of getRegistos is the
     * current one; it drives the visibility of separators 0, 1 and 7 and the start-time check.
     */
    private boolean isPrimeiraEntrada;
    private FormularioCampo formularioCampoBasculaCumpre;
    private FormularioCampo formularioCampoDesvioBascula;
    private FormularioCampo formularioCampoHoraFinal;
    private FormularioCampo formularioCampoHoraInicio;
    private FormularioCampo formularioCampoREBaixas;
    private FormularioCampo formularioCampoRELotes;
    private FormularioCampo formularioCampoRETotalAA;
    private FormularioCampo formularioCampoRETotalAnimais;
    private FormularioCampo formularioCampoTotalAnimaisAmostra;
    private FormularioCampo formularioCampoPesos;
    private FormularioCampo formularioCampoTotalAnimaisNC;
    private FormularioCampo formularioCampoTotalAnimaisConforme;
    private FormularioCampo formularioCampoPesosTotalAnimais;
    private FormularioCampo formularioCampoPesosMedia;
    private FormularioCampo formularioCampoPesosCumpre;
    /**
     * Scale parameters looked up by key; calcular returns a Record whose resultado1 holds the
     * value for the given input, or null/empty when nothing matches.
     */
    private ParametroEscala basculaCumpre;
    private ParametroEscala pesosCumpre;
    private ParametroEscala pesosMin;
    private ParametroEscala tempos,
        temposAdicionais;
    /**
     * Minimum weight rows for the current animal total, never below 1, mirrored into the weight
     * subform's minimo.
     */
    private int numeroMinimoPesos;
    /**
     * Each *Checked flag means that check was passed or acknowledged in the current save attempt;
     * temposOk and pesosOk outlive the attempt and decide pode_enviar.
     */
    private boolean finalizarActaChecked,
        temposChecked,
        temposOk,
        pesosChecked,
        pesosOk;
    /**
     * Resolved lazily from the campo93 field's "subformulario" event the first time
     * setNumeroMinimoPesos finds it.
     */
    private ParametroSubFormulario parametroSubFormularioPesos = null;
    private Records entradas;
    private Record entradaInicial;
    private Record entradaFinal;
    private Record aforo;
    /**
     * campo63 value captured on focus, so onLoseFocus can tell whether the weight was edited.
     */
    private String oldValue;

    public EntradaMontanheira(Formulario f) {
        super(f);
    }

    @Override
    public void load() {
        super.load();
        entradas = this.formulario.formularioRegisto.getRegistos();
        entradaInicial = null;
        entradaFinal = null;
        for ( Record r : entradas ) {
            // The current record is skipped because its times are read live from the form fields
            // instead.
            if ( r.getAsInt("_id") == this.formulario.formularioRegisto.getIntId() ) continue;
            DateTimeBase hora = r.getAsDateTimeLocal("campo3");
            if ( hora.hasDateTime() ) {
                // Keeps the sibling with the earliest campo3, e.g. 09:30 wins over 10:15.
                if (entradaInicial == null || hora.compareDateTime(entradaInicial.getAsDateTimeLocal("campo3")) < 0)
                entradaInicial = r;
            }
            hora = r.getAsDateTimeLocal("campo86");
            if ( hora.hasDateTime() ) {
                // Keeps the sibling with the latest campo86.
                if ( entradaFinal == null || hora.compareDateTime(entradaFinal.getAsDateTimeLocal("campo86")) > 0)
                    entradaFinal = r;
            }
        }
        // Relies on the order getRegistos returns; a new record not yet in the list is therefore
        // not the first unless the list is empty.
        isPrimeiraEntrada = entradas.size() == 0 || entradas.get(0).getAsInt("_id") == this.formulario.formularioRegisto.getIntId();
        this.formulario.formularioSeparadores.visibility(0, isPrimeiraEntrada);
        this.formulario.formularioSeparadores.visibility(1, isPrimeiraEntrada);
        this.formulario.formularioSeparadores.visibility(7, isPrimeiraEntrada);
        finalizarActaChecked = false;
        temposChecked = false;
        temposOk = false;
        pesosChecked = false;
        pesosOk = false;
        // Applies the weight lock for the stored deviation and compliance before the user edits
        // anything.
        onBasculaChange();
        setNumeroMinimoPesos();
    }

    @Override
    public void clear() {
        super.clear();
        finalizarActaChecked = false;
        temposChecked = false;
        temposOk = false;
        pesosChecked = false;
        pesosOk = false;
        entradas = null;
    }

    @Override
    public void initialize() {
        super.initialize();
        formularioCampoHoraFinal = this.formulario.formularioCampos.getCampo("campo86");
        formularioCampoHoraInicio = this.formulario.formularioCampos.getCampo("campo3");
        formularioCampoRELotes = this.formulario.formularioCampos.getCampo("campo92");
        formularioCampoREBaixas = this.formulario.formularioCampos.getCampo("campo40");
        formularioCampoRETotalAnimais = this.formulario.formularioCampos.getCampo("campo41");
        formularioCampoRETotalAA = this.formulario.formularioCampos.getCampo("campo42");
        formularioCampoTotalAnimaisAmostra = this.formulario.formularioCampos.getCampo("campo24");
        formularioCampoPesos = this.formulario.formularioCampos.getCampo("campo93");
        formularioCampoTotalAnimaisNC = this.formulario.formularioCampos.getCampo("campo27");
        formularioCampoTotalAnimaisConforme = this.formulario.formularioCampos.getCampo("campo29");
        formularioCampoPesosTotalAnimais = this.formulario.formularioCampos.getCampo("campo59");
        formularioCampoPesosMedia = this.formulario.formularioCampos.getCampo("campo65");
        formularioCampoDesvioBascula = this.formulario.formularioCampos.getCampo("campo62");
        formularioCampoBasculaCumpre = this.formulario.formularioCampos.getCampo("campo67");
        formularioCampoPesosCumpre = this.formulario.formularioCampos.getCampo("campo66");
        basculaCumpre = new ParametroEscala(this.formulario,"agc286-bascula-cumpre");
        pesosCumpre = new ParametroEscala(this.formulario,"agc286-pesos-cumpre");
        pesosMin = new ParametroEscala(this.formulario,"agc286-min-amostra");
        // Takes the lowest-_id record that matches the buildSql(630, ...) condition for the event
        // date; its presence chooses the base time table below.
        aforo = database.simple("SELECT * FROM dados WHERE "+this.formulario.formularioRegisto.buildSql(630, this.formulario.optDataAcontecimento()) + " ORDER BY _id ASC LIMIT 1");
        // minimum times depend on whether a related aforo record exists
        tempos = new ParametroTempos(this.formulario, aforo != null && aforo.size() > 0 ? "agc286-tempos-com-aforo": "agc286-tempos-sem-aforo");
        temposAdicionais = new ParametroTempos(this.formulario, "agc286-tempos-adicionais");
    }

    private DateTimeLocal getHoraInicio() {
        // Returns the form's start time unless a sibling has a strictly earlier one, e.g. form
        // 10:00 and sibling 09:30 gives 09:30, while sibling 10:30 gives 10:00.
        DateTimeLocal hora = formularioCampoHoraInicio.getDateTimeLocal();
        return entradaInicial == null || !entradaInicial.getAsDateTimeLocal("campo3").hasDateTime() || entradaInicial.getAsDateTimeLocal("campo3").compareDateTime(hora) >= 0 ? hora : entradaInicial.getAsDateTimeLocal("campo3");
    }

    private DateTimeLocal getHoraFinal() {
        // Mirror of getHoraInicio: the form's end time unless a sibling has a strictly later
        // campo86.
        DateTimeLocal hora = formularioCampoHoraFinal.getDateTimeLocal();
        return entradaFinal == null || !entradaFinal.getAsDateTimeLocal("campo86").hasDateTime() || entradaFinal.getAsDateTimeLocal("campo86").compareDateTime(hora) <= 0 ? hora : entradaFinal.getAsDateTimeLocal("campo86");
    }

    private void onAnimaisChange() {
        // Recomputes the derived counts: total from the lot rows, total minus losses, sample
        // figures and the conforming count. For lots of 120 and 80 with 5 losses and 10
        // non-conforming, campo41 is 200, campo42 195 and campo29 185.
        int totalAnimais = 0,
            baixas,
            totalAA,
            totalAnimaisNC,
            totalConforme;
        float totalAnimaisAmostra, totalAmostra, mediaPesos;
        JSONArray jAnimais = formularioCampoRELotes.optJSONArray();

        for (int i = 0; i < jAnimais.length(); ++i) {
            try {
                totalAnimais += TextUtil.toInt(jAnimais.getJSONObject(i).optString("campo52"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        baixas = formularioCampoREBaixas.getAsInt();
        totalAA = totalAnimais - baixas;
        // Clamped so more losses than animals writes 0 instead of a negative count.
        totalAA = Math.max(0, totalAA);
        formularioCampoRETotalAnimais.set(totalAnimais);
        formularioCampoRETotalAA.set(totalAA);
        Float[] amostra = calcularPesos();
        // With no weight rows calcularPesos gives null, and count, sum and mean are all written as
        // 0.
        totalAnimaisAmostra = amostra != null ? amostra[0] : 0;
        totalAmostra = amostra != null ? amostra[1] : 0;
        mediaPesos = amostra != null ? amostra[2] : 0;
        formularioCampoTotalAnimaisAmostra.set(totalAnimaisAmostra, true);
        formularioCampoPesosTotalAnimais.set(totalAnimaisAmostra, true);
        formularioCampoPesosMedia.set(mediaPesos, true);
        Record r = pesosCumpre.calcular(mediaPesos);
        // An empty string is written when no compliance band matches the mean.
        formularioCampoPesosCumpre.set(r != null && r.size() > 0 ? r.get("resultado1") : "");
        totalAnimaisNC = formularioCampoTotalAnimaisNC.getAsInt();
        totalConforme = totalAnimais - baixas - totalAnimaisNC;
        totalConforme = Math.max(0, totalConforme);
        formularioCampoTotalAnimaisConforme.set(totalConforme);

        // campo41 was just rewritten, so the minimum weight count must follow it.
        setNumeroMinimoPesos();
    }

    private void setNumeroMinimoPesos() {
        // Missing totals count as 0 animals, and the lookup can then still return a minimum for
        // zero.
        Float totalAnimais = formularioCampoRETotalAnimais.getAsFloat(0.f);
        Record r = pesosMin.calcular(totalAnimais);
        numeroMinimoPesos = r != null ? r.getAsInt("resultado1", 0) : 0;
        // Floor of 1, so at least one weight is always required even when no band matches.
        numeroMinimoPesos = Math.max(numeroMinimoPesos, 1);
        if ( parametroSubFormularioPesos == null ) {
            FormularioCampoParametro evento = formularioCampoPesos.getEvent("subformulario");
            if ( evento != null && evento instanceof ParametroSubFormulario ) parametroSubFormularioPesos = (ParametroSubFormulario)evento;
        }
        if ( parametroSubFormularioPesos != null ) {
            // Pushes the minimum into the subform and asks for it to be shown expanded.
            parametroSubFormularioPesos.minimo = numeroMinimoPesos;
            parametroSubFormularioPesos.expandir = true;
        }
    }

    private void finalizarActa() {
        // Writes pode_enviar on the stored record: 1 only when both the duration and the weight
        // checks passed, otherwise 0.
        boolean val = temposOk && pesosOk;
        String sql = "UPDATE dados SET "+
                        "pode_enviar = "+(val ? 1 : 0) +
                        " WHERE "+formulario.formularioRegisto.buildSql();
        database.query(sql);
    }

    @Override
    public void afterInsert(long insertId, ContentValues cv, long rowId) {
        super.afterInsert(insertId, cv, rowId);
        // Needed after every save because buildDado stored 0 in the saved row.
        finalizarActa();
    }

    @Override
    public void afterUpdate(long rowId, ContentValues cv) {
        super.afterUpdate(rowId, cv);
        finalizarActa();
    }

    @Override
    public void afterDelete(long rowId, long regId) {
        super.afterDelete(rowId, regId);
        // Only when the current record carries a start or end time are the flags cleared, which
        // makes finalizarActa write 0.
        if ( formulario.formularioRegisto.getDado().getAsDateTimeLocal("campo3").hasDateTime()
                || formulario.formularioRegisto.getDado().getAsDateTimeLocal("campo86").hasDateTime() ) {
            temposChecked = false;
            temposOk = false;
            pesosChecked = false;
            pesosOk = false;
            finalizarActa();
        }
    }

    private boolean verificarHoraInicio() {
        // Only the first entry needs a start time; returns true, blocking the save, when neither
        // the form nor an earlier sibling supplies one.
        if ( !isPrimeiraEntrada ) return false;
        DateTimeBase hora = getHoraInicio();
        if ( hora != null && hora.hasDateTime() ) return false;
        FormularioAlert.Ok(formulario, formulario.getString(R.string.obrigatorio), formulario.getString(R.string.tem_de_indicar_hora_gps_inicio));
        return true;
    }

    public boolean verificarPesos() {
        // With minimum 5, three rows show the alert and block; OK marks the check done and saves
        // again, which now passes with pesosOk false. Zero rows pass silently yet also leave
        // pesosOk false, because the minimum is at least 1.
        if ( pesosChecked ) return false;
        JSONArray jPesos = formularioCampoPesos.optJSONArray();
        int pesos = jPesos != null ? jPesos.length() : 0;

        if ( pesos > 0 && pesos < numeroMinimoPesos ) {
            pesosOk = false;
            FormularioAlert.Ok(formulario, formularioCampoPesos.getLabelText(), formulario.getString(R.string.deve_registar_no_minimo, numeroMinimoPesos, formularioCampoPesos.getLabelText().toLowerCase()) + "\n\n" + formulario.getString(R.string.o_registo_sera_provisorio), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pesosChecked = true;
                    // gravar re-enters beforeValidar, where pesosChecked now skips this check.
                    formulario.formularioRegisto.gravar();
                }
            });
            return true;
        }
        pesosChecked = true;
        pesosOk = pesos >= numeroMinimoPesos;
        return false;
    }

    private boolean verificarFinalizarActa() {
        // An end time, on the form or from a sibling, passes at once; otherwise the question is
        // asked once per save attempt.
        DateTimeBase hora = getHoraFinal();
        if ( hora != null && hora.hasDateTime() ) {
            finalizarActaChecked = true;
            return false;
        }
        if ( finalizarActaChecked ) return false;
        AlertDialog.Builder builder = new AlertDialog.Builder(formulario);

        builder.setTitle(formulario.getTipoAccaoTitulo());
        builder.setCancelable(true);
        builder.setMessage(R.string.pretende_finalizar_a_acta_neste_operador);
        builder.setPositiveButton(R.string.finalizar_acta, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only explains how to set the end time; the flag stays false, so the next save
                // asks again.
                FormularioAlert.Ok(formulario, formulario.getTipoAccaoTitulo(), formulario.getString(R.string.para_finalizar_a_acta_hora_gps));
            }
        });
        builder.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining to finish marks the question answered and saves again; a cancelled
                // dialog leaves the record unsaved.
                finalizarActaChecked = true;
                formulario.formularioRegisto.gravar();
            }
        });
        builder.show();
        return true;
    }

    /**
     * Pairs an entry's animal total with the time table that applies to it; getMinMinutes gives
     * that table's resultado1, or 0 when no table or band applies.
     */
    class Entrada {
        int totalAnimais;
        ParametroEscala tempos;
        public Entrada(int totalAnimais, ParametroEscala tempos) {
            this.totalAnimais = totalAnimais;
            this.tempos = tempos;
        }
        public int getMinMinutes() {
            if ( tempos == null ) return 0;
            Record r = this.tempos.calcular(this.totalAnimais);
            return r != null ? r.getAsInt("resultado1") : 0;
        }
    }

    private boolean verificarTempos() {
        // Without both times the check passes but temposOk is set false. Otherwise the required
        // minutes are summed over every entry and compared with the whole span.
        if ( temposChecked ) return false;
        DateTimeBase horaInicio = getHoraInicio();
        DateTimeBase horaFinal = getHoraFinal();
        if ( horaInicio == null || !horaInicio.hasDateTime() || horaFinal == null || !horaFinal.hasDateTime() ) {
            temposChecked = true;
            temposOk = false;
            return false;
        }
        // the first entry uses the base times, every further entry adds its additional times
        List<Entrada> entradasLista = new ArrayList<>();
        // When the current record is first, its live campo41 is used instead of the stored value
        // of the record at index 0.
        boolean actualIncluida = entradas == null || entradas.size() == 0 || entradas.get(0).getAsInt("_id") == this.formulario.formularioRegisto.getIntId();
        if ( actualIncluida ) {
            entradasLista.add(new Entrada(formularioCampoRETotalAnimais.getAsInt(), tempos));
        } else {
            Record e = entradas.get(0);
            entradasLista.add(new Entrada(e.getAsInt("campo41"), tempos));
        }
        // Later entries use the additional table; the current one again takes the live form total.
        for ( int i=1; entradas != null && i<entradas.size(); i++ ) {
            Record e = entradas.get(i);
            if ( e.getAsInt("_id") == this.formulario.formularioRegisto.getIntId() ) {
                actualIncluida = true;
                entradasLista.add(new Entrada(formularioCampoRETotalAnimais.getAsInt(), temposAdicionais));
            } else {
                entradasLista.add(new Entrada(e.getAsInt("campo41"), temposAdicionais));
            }
        }
        // A record not yet in the list, such as a new insert, is counted as one more additional
        // entry.
        if ( !actualIncluida ) {
            entradasLista.add(new Entrada(formularioCampoRETotalAnimais.getAsInt(), temposAdicionais));
        }
        // E.g. a base of 30 minutes plus 10 for each of two further entries gives 50; a span from
        // 09:00 to 09:45 is 45, so the alert is shown.
        int min = 0;
        for ( Entrada e : entradasLista ) {
            min += e.getMinMinutes();
        }
        long duracao = horaFinal.getDateTime().getMillis() - horaInicio.getDateTime().getMillis();
        // Standard minutes truncate, so 44 minutes 59 seconds counts as 44.
        int minutos = Long.valueOf(new Duration(duracao).getStandardMinutes()).intValue();
        temposOk = minutos >= min;
        if ( temposOk ) {
            temposChecked = true;
            return false;
        }
        FormularioAlert.Ok(formulario, formulario.getString(R.string.tempos_minimos_inspecao), formulario.getString(R.string.inicio_ate_com_duracao, horaInicio.str().dateTimeShort(false), horaFinal.str().dateTimeShort(false), minutos) + "\n\n" + formulario.getString(R.string.esta_inspecao_deve_ter_uma_duracao_minima, min) + "\n\n" + formulario.getString(R.string.o_registo_sera_provisorio), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting the short duration saves the record as provisional, with temposOk
                // still false.
                temposChecked = true;
                formulario.formularioRegisto.gravar();
            }
        });
        return true;
    }

    @Override
    public boolean beforeValidar() {
        // Short-circuit order means only the first failing check opens a dialog; returning true
        // holds back the save.
        if ( verificarHoraInicio() || verificarPesos() || verificarFinalizarActa() || verificarTempos() ) {
            return true;
        }
        // Once every check passes, the checked flags are cleared so the next save checks again;
        // temposOk and pesosOk are kept for finalizarActa.
        finalizarActaChecked = false;
        temposChecked = false;
        pesosChecked = false;
        return false;
    }

    @Override
    public ContentValues buildDado() {
        ContentValues cv = super.buildDado();
        // Every save stores 0, and the after-save hooks then write the real value.
        cv.put("pode_enviar", 0);
        return cv;
    }

    private Float[] calcularPesos() {
        // Returns count, sum and mean of the campo63 weights, or null when there are no rows. Rows
        // of 250, 260 and one that reads as 0 give 3, 510 and 170, since every row counts in the
        // divisor.
        JSONArray jPesos = formularioCampoPesos.optJSONArray();
        float totalAnimaisAmostra, totalAmostra, mediaPesos;
        totalAnimaisAmostra = (float)jPesos.length();
        totalAmostra = 0.f;
        if ( totalAnimaisAmostra <= 0 ) return null;
        for ( int i=0; i<jPesos.length(); i++ ) {
            try {
                JSONObject j = jPesos.getJSONObject(i);
                totalAmostra += TextUtil.toFloat(j.optString("campo63"), 0f);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mediaPesos = totalAmostra > 0 && totalAnimaisAmostra > 0 ? totalAmostra / totalAnimaisAmostra : 0;
        return new Float[]{ totalAnimaisAmostra, totalAmostra, mediaPesos };
    }

    @Override
    public void onSeparadorChanged(int separadorAntigo, int separadorNovo) {
        switch ( separadorAntigo ) {
            case 0:
                if ( isPrimeiraEntrada ) {
                    DateTimeBase hora = getHoraInicio();
                    if ( hora == null || !hora.hasDateTime() ) formulario.toast(R.string.tem_de_indicar_hora_gps_inicio, Toast.LENGTH_LONG, true);
                }
                break;
            case 9:
                DateTimeBase hora = getHoraFinal();
                if ( hora == null || !hora.hasDateTime() ) formulario.toast(R.string.para_finalizar_a_acta_hora_gps, Toast.LENGTH_LONG, true);
                break;
        }
    }

    @Override
    public void onCampoChanged(FormularioCampo campo, String oldValue, String oldKey, String oldJSon) {
        super.onCampoChanged(campo, oldValue, oldKey, oldJSon);
        switch (campo.getCampoName()) {
            case "campo41":
                // The animal total changed, so the weight minimum is recomputed and the weight
                // check must run again.
                pesosChecked = false;
                setNumeroMinimoPesos();
                break;
            case "campo3":
            case "campo86":
                // A changed time reopens both the finish question and the duration check.
                finalizarActaChecked = false;
                temposChecked = false;
                break;
            case "campo40":
            case "campo92":
            case "campo93":
            case "campo27":
                // Losses, lots, weights or non-conforming count changed, so every derived total
                // and the weight check are redone.
                pesosChecked = false;
                onAnimaisChange();
                break;
            case "campo62":
                Float val = campo.getAsFloat();
                // The deviation is mapped to a compliance value written into campo67; no matching
                // band writes an empty string.
                Record r = basculaCumpre.calcular(val);
                formularioCampoBasculaCumpre.set(r != null ? r.get("resultado1") : "");
                break;
            case "campo67":
                onBasculaChange();
                break;
        }
    }

    private void onBasculaChange() {
        // Weights stay locked (code 0) until a deviation is entered and (code 1) while the scale
        // does not comply.
        Float desvio = formularioCampoDesvioBascula.getAsFloat();
        Boolean cumpre = formularioCampoBasculaCumpre.getAsBoolean();
        if ( desvio == null ) {
            formularioCampoPesos.setLock(true, formulario.getString(R.string.introduzir_desvio_da_bascula), 0);
        } else if ( !cumpre ) {
            formularioCampoPesos.setLock(true, formulario.getString(R.string.o_desvio_da_bascula_nao_cumpre), 1);
        } else {
            formularioCampoPesos.setLock(false, null);
        }
    }

    @Override
    public void onFocus(FormularioCampo campo) {
        super.onFocus(campo);
        switch ( campo.getCampoName() ) {
            // Only the weight field keeps its previous value; focus on any other field clears it.
            case "campo63":
                oldValue = campo.getValue();
                break;
            default:
                oldValue = null;
                break;
        }
    }

    @Override
    public void onLoseFocus(FormularioCampo campo) {
        super.onLoseFocus(campo);
        // On leaving a weight field, the scale deviation is subtracted once from a newly typed
        // weight, e.g. 252 with deviation 2 becomes 250.
        switch ( campo.getCampoName() ) {
            case "campo63":
                String v = campo.getValue();
                Float peso = campo.getAsFloat();
                Float desvio = formularioCampoDesvioBascula.getAsFloat();
                Boolean cumpre = formularioCampoBasculaCumpre.getAsBoolean();

                // subtract the scale deviation only from a changed weight
                if ( (oldValue != null && (v == null || oldValue.compareToIgnoreCase(v) == 0)) ||
                        peso == null ||
                        desvio == null ||
                        desvio.compareTo(0.f) == 0 ||
                        !cumpre ) {
                    break;
                }
                campo.set(peso - desvio, true);
                formulario.toast(R.string.foi_subtraido_o_desvio_da_bascula, Toast.LENGTH_LONG);
                break;
        }
        // Cleared so a later blur without a fresh focus capture cannot compare against a stale
        // value.
        oldValue = null;
    }
}
