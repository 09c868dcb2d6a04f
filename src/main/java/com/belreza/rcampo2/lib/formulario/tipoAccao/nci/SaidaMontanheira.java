/*
 * Drives one inspection form type whose records belong to a shared act. load() gathers the act's
 * other records, finds the earliest start time and latest end time among them, shows the
 * first-record-only separators, and refreshes derived fields. Field changes recompute present and
 * conforming animals, mean weight, scale compliance and reserved area, and lock the weights
 * subform until the scale deviation is set and compliant. beforeValidar() runs start-time,
 * finish-act, weights and times checks in that order; any of them can show a dialog and stop the
 * save. After insert or update, the shared pode_enviar column is rewritten from temposOk and
 * pesosOk. initialize() must run before load(), since load() uses the fields and scales it
 * creates.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.nci;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.ParametroEscala;
import com.belreza.rcampo2.lib.formulario.eventos.subformulario.ParametroSubFormulario;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioAlert;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;

public class SaidaMontanheira extends FormularioTipoAccao {

    // Campos
    private FormularioCampo formularioCampoHoraInicio;
    private FormularioCampo formularioCampoHoraFinal;
    private FormularioCampo formularioCampoPesos;
    private FormularioCampo formularioCampoBasculaDesvio;
    private FormularioCampo formularioCampoBasculaCumpre;
    private FormularioCampo formularioCampoVisitaAnterior;
    private FormularioCampo formularioCampoBaixas;
    private FormularioCampo formularioCampoPresentes;
    private FormularioCampo formularioCampoNumeroAnimaisNaoConforme;
    private FormularioCampo formularioCampoNumeroAnimaisConforme;
    private FormularioCampo formularioCampoPesoMedio;
    private FormularioCampo formularioCampoPesosCumpre;
    private FormularioCampo formularioCampoPesoMedioEntrada;
    private FormularioCampo formularioCampoAreaAtual;
    private FormularioCampo formularioCampoAreaAproveitada;
    private FormularioCampo formularioCampoAreaReservada;

    // Parametros
    private ParametroEscala tempos;
    private ParametroEscala pesosCumpre;
    private ParametroEscala pesosMinimo;
    private ParametroEscala basculaCumpre;
    private ParametroSubFormulario parametroSubFormularioPesos;

    // AGC
    private Record lote;
    private Record area;

    // Atributos
    private Records registos;
    private Record primeiro;
    private Record ultimo;
    /**
     * Minimum weighings required, from the pesosMinimo scale for the conforming-animal count;
     * setNumeroMinimoPesos() never lets it drop below 1.
     */
    private int numeroMinimoPesos;
    private boolean isPrimeiroRegisto;
    /**
     * Each *Checked flag lets a re-entered save skip a check already passed or acknowledged in a
     * dialog. temposOk and pesosOk hold the outcome that finalizarActa() writes.
     */
    private boolean temposChecked;
    private boolean temposOk;
    private boolean pesosOk;
    private boolean pesosChecked;
    private boolean finalizarActaChecked;

    public SaidaMontanheira(Formulario formulario) {
        super(formulario);
    }

    @Override
    public void load() {
        super.load();

        // registos
        registos = formulario.formularioRegisto.getRegistos();

        // primeiro
        primeiro = null;
        ultimo = null;

        // Only the act's other records are scanned. The earliest campo3 and latest campo71 found
        // here are later merged with the live field values by getHoraInicio() and getHoraFinal().
        for(Record dado : registos) {

            // não considerar horas do registo em edição, pois podem ser alteradas
            if(dado.getAsInt("_id") == formulario.formularioRegisto.getIntId()) continue;

            // primeiro
            DateTimeBase horaInicio = dado.getAsDateTimeLocal("campo3");
            if(horaInicio.hasDateTime()) {

                if (primeiro == null ||
                        horaInicio.compareDateTime(primeiro.getAsDateTimeLocal("campo3")) < 0) {

                    primeiro = dado;
                }
            }

            // ultimo
            DateTimeBase horaFinal = dado.getAsDateTimeLocal("campo71");
            if(horaFinal.hasDateTime()) {

                if (ultimo == null ||
                        horaFinal.compareDateTime(ultimo.getAsDateTimeLocal("campo71")) > 0) {

                    ultimo = dado;
                }
            }
        }

        // isPrimeiroRegisto
        isPrimeiroRegisto = registos.size() == 0 ||
                registos.get(0).getAsInt("_id") == formulario.formularioRegisto.getIntId();

        // campos
        formulario.formularioSeparadores.visibility(0, isPrimeiroRegisto);
        formulario.formularioSeparadores.visibility(1, isPrimeiroRegisto);
        formulario.formularioSeparadores.visibility(4, isPrimeiroRegisto);
        formulario.formularioSeparadores.visibility(5, isPrimeiroRegisto);
        formulario.formularioSeparadores.visibility(6, isPrimeiroRegisto);

        // Flags from an earlier record must not carry over, so every check runs again for the one
        // now loaded.
        finalizarActaChecked = false;
        temposChecked = false;
        temposOk = false;
        pesosChecked = false;
        pesosOk = false;

        // area atual
        area = getArea();
        // With no matching area row, the current area shows 0.
        float areaTotal = area != null ? area.getAsFloat("area", 0f) : 0f;
        formularioCampoAreaAtual.set(areaTotal, true);

        // bascula cumpre?
        onBasculaChange();

        // numero minimo pesos
        setNumeroMinimoPesos();
    }

    /**
     * Returns the first nci_areas row that matches the condition exploracao.buildSql builds over
     * the criador and expl columns.
     */
    public Record getArea() {
        return database.simple("SELECT * FROM nci_areas " +
                "WHERE " + formulario.exploracao.buildSql("criador", "expl") +
                " LIMIT 1");
    }

    @Override
    public void initialize() {
        super.initialize();

        // Campos
        formularioCampoHoraInicio = formulario.formularioCampos.getCampo("campo3");
        formularioCampoHoraFinal = formulario.formularioCampos.getCampo("campo71");
        formularioCampoPesos = formulario.formularioCampos.getCampo("campo91");
        formularioCampoBasculaDesvio = formulario.formularioCampos.getCampo("campo34");
        formularioCampoBasculaCumpre = formulario.formularioCampos.getCampo("campo35");
        formularioCampoVisitaAnterior = formulario.formularioCampos.getCampo("campo22");
        formularioCampoBaixas = formulario.formularioCampos.getCampo("campo23");
        formularioCampoPresentes = formulario.formularioCampos.getCampo("campo24");
        formularioCampoNumeroAnimaisNaoConforme = formulario.formularioCampos.getCampo("campo27");
        formularioCampoNumeroAnimaisConforme = formulario.formularioCampos.getCampo("campo29");
        formularioCampoPesoMedio = formulario.formularioCampos.getCampo("campo37");
        formularioCampoPesosCumpre = formulario.formularioCampos.getCampo("campo38");
        formularioCampoPesoMedioEntrada = formulario.formularioCampos.getCampo("campo36");
        formularioCampoAreaAtual = formulario.formularioCampos.getCampo("campo52");
        formularioCampoAreaAproveitada = formulario.formularioCampos.getCampo("campo53");
        formularioCampoAreaReservada = formulario.formularioCampos.getCampo("campo54");

        // Parametros
        tempos = new ParametroEscala(formulario, "agc288-tempos");
        pesosCumpre = new ParametroEscala(formulario, "agc288-pesos-cumpre");
        pesosMinimo = new ParametroEscala(formulario, "agc288-min-amostra");
        basculaCumpre = new ParametroEscala(formulario, "agc288-bascula-cumpre");
    }

    /**
     * Returns the earlier of the form's own start time and the earliest start time among the act's
     * other records. For example, a field value of 09:00 with another record started at 08:30
     * gives 08:30, so the whole act is timed from its first record.
     */
    private DateTimeLocal getHoraInicio() {
        DateTimeLocal horaInicio = formularioCampoHoraInicio.getDateTimeLocal();

        // comparação
        if(primeiro != null && primeiro.getAsDateTimeLocal("campo3").hasDateTime()) {
            if(primeiro.getAsDateTimeLocal("campo3").compareDateTime(horaInicio) < 0) {
                // é menor!
                horaInicio = primeiro.getAsDateTimeLocal("campo3");
            }
        }

        return horaInicio;
    }

    /**
     * Returns the later of the form's end time and the latest end time among the other records,
     * mirroring getHoraInicio().
     */
    private DateTimeLocal getHoraFinal() {
        DateTimeLocal horaFinal = formularioCampoHoraFinal.getDateTimeLocal();

        // comparação
        if(ultimo != null && ultimo.getAsDateTimeLocal("campo71").hasDateTime()) {
            if(ultimo.getAsDateTimeLocal("campo71").compareDateTime(horaFinal) > 0) {
                // é maior!
                horaFinal = ultimo.getAsDateTimeLocal("campo71");
            }
        }

        return horaFinal;
    }

    /**
     * Recomputes the chain of derived counts. Example: 120 animals at the previous visit minus 5
     * losses gives 115 present; with 10 non-conforming, 105 conform. Each result is clamped at 0.
     */
    private void onAnimaisChange() {

        // animais presentes
        int animaisVisita = formularioCampoVisitaAnterior.getAsInt();
        int baixas = formularioCampoBaixas.getAsInt();
        int presentes = Math.max(0, animaisVisita-baixas);
        formularioCampoPresentes.set(presentes);

        // peso médio atual
        Float[] valoresPesos = calcularPesoMedio();
        float totalAnimaisPesados = valoresPesos != null ? valoresPesos[0] : 0f;
        float pesoMedio = valoresPesos != null ? valoresPesos[2] : 0f;
        // With no weighings, calcularPesoMedio() returns null and the mean shows 0.
        formularioCampoPesoMedio.set(pesoMedio, true);

        // cumpre?
        float pesoMedioEntrada = lote != null ? lote.getAsFloat("peso_entrada", 0f) : 0f;
        // Compliance needs a mean at least 46 above the lot's entry weight. Entry 300 and mean 350
        // give 346 <= 350, so it complies. A mean of 0 never complies.
        boolean pesosCumpre = pesoMedio > 0 && (pesoMedioEntrada+46f) <= pesoMedio;
        formularioCampoPesosCumpre.set(pesosCumpre ? 1 : 0);

        // animais conformes
        int numeroAnimaisNaoConforme = formularioCampoNumeroAnimaisNaoConforme.getAsInt();
        int numeroAnimaisConforme  = Math.max(0, presentes-numeroAnimaisNaoConforme);
        formularioCampoNumeroAnimaisConforme.set(numeroAnimaisConforme);

        // numero minimo de pesos
        setNumeroMinimoPesos();
    }

    /**
     * Looks up the minimum sample size for the conforming-animal count and pushes it into the
     * weights subform. The subform event is looked up on campo91 once and cached.
     */
    private void setNumeroMinimoPesos() {

        // numero de animais
        float animaisConformes = formularioCampoNumeroAnimaisConforme.getAsFloat(0f);

        // numero minimo de pesos
        Record pesosMinimoGuia = pesosMinimo.calcular(animaisConformes);
        // A missing scale row or missing resultado1 gives 0, which the next line raises to 1.
        numeroMinimoPesos = pesosMinimoGuia != null ? pesosMinimoGuia.getAsInt("resultado1", 0) : 0;
        numeroMinimoPesos = Math.max(numeroMinimoPesos, 1);

        // alterar subformulario
        if(parametroSubFormularioPesos == null) {

            FormularioCampoParametro evento = formularioCampoPesos.getEvent("subformulario");
            if (evento != null && evento instanceof ParametroSubFormulario) {
                parametroSubFormularioPesos = (ParametroSubFormulario) evento;
            }
        }

        // atualizar numero minimo de pesos
        if(parametroSubFormularioPesos != null) {
            parametroSubFormularioPesos.minimo = numeroMinimoPesos;
            // Sets the subform's minimum entry count and its expandir flag.
            parametroSubFormularioPesos.expandir = true;
        }
    }

    @Override
    public void clear() {
        super.clear();

        finalizarActaChecked = false;
        temposChecked = false;
        temposOk = false;
        pesosChecked = false;
        pesosOk = false;

        // ultimos campos
        registos = null;
        primeiro = null;
        ultimo = null;
    }

    /**
     * Writes pode_enviar = 1 only when both the times check and the weights check passed;
     * otherwise it writes 0. It updates whatever dados rows formularioRegisto.buildSql() selects.
     */
    private void finalizarActa() {

        int podeEnviar = temposOk && pesosOk ? 1 : 0;
        database.query("UPDATE dados SET pode_enviar = " + podeEnviar + " WHERE " +
                formulario.formularioRegisto.buildSql());
    }

    @Override
    public void afterInsert(long dadoId, ContentValues dadoValores, long campanhaId) {
        super.afterInsert(dadoId, dadoValores, campanhaId);

        // buildDado() always saved pode_enviar as 0, so this is where a record that passed both
        // checks gets 1.
        finalizarActa();
    }

    @Override
    public void afterUpdate(long dadoId, ContentValues dadoValores) {
        super.afterUpdate(dadoId, dadoValores);

        finalizarActa();
    }

    /**
     * Here the parameter formulario is a long, so the form is reached through this.formulario.
     */
    @Override
    public void afterDelete(long formulario, long dadoId) {
        super.afterDelete(formulario, dadoId);

        Record dado = this.formulario.formularioRegisto.getDado();

        // atualizar registos da acta
        if(dado.getAsDateTimeLocal("campo3").hasDateTime() ||
                dado.getAsDateTimeLocal("campo71").hasDateTime()) {

            temposChecked = false;
            temposOk = false;
            pesosChecked = false;
            pesosOk = false;

            finalizarActa();
        }
    }

    /**
     * Returns true to stop the save. Only the first record is checked. It cannot be saved while
     * neither it nor any other record has a start time, and no flag lets the user bypass this
     * alert.
     */
    private boolean verificarHoraInicio() {
        if(!isPrimeiroRegisto) return false;

        // hora inicio
        DateTimeBase horaInicio = getHoraInicio();
        if(horaInicio != null && horaInicio.hasDateTime()) {
            return false;
        }

        // mensagem tem de indicar a hora de inicio
        FormularioAlert.Ok(formulario, formulario.getString(R.string.obrigatorio),
                formulario.getString(R.string.tem_de_indicar_hora_gps_inicio));
        return true;
    }

    /**
     * An existing end time passes at once. Without one, a dialog stops the save. Confirming only
     * tells the user to enter the GPS end time. Answering no marks the check done and re-runs
     * gravar(), which re-enters beforeValidar and skips this step.
     */
    private boolean verificarFinalizarActa() {

        // hora fim
        DateTimeBase horaFinal = getHoraFinal();
        if(horaFinal != null && horaFinal.hasDateTime()) {
            finalizarActaChecked = true;
            return false;
        }

        // Set by an earlier "no" answer in the dialog, so the question is not asked again in the
        // same save cycle.
        if(finalizarActaChecked) {
            return false;
        }

        // mensagem pretende guardar provisorio
        AlertDialog.Builder dialogProvisorio = new AlertDialog.Builder(formulario);
        dialogProvisorio.setTitle(formulario.getTipoAccaoTitulo());
        dialogProvisorio.setCancelable(true);
        dialogProvisorio.setMessage(R.string.pretende_finalizar_a_acta_neste_operador);

        dialogProvisorio.setPositiveButton(R.string.finalizar_acta,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        FormularioAlert.Ok(formulario, formulario.getTipoAccaoTitulo(),
                                formulario.getString(R.string.para_finalizar_a_acta_hora_gps));
                    }
                });
        dialogProvisorio.setNegativeButton(R.string.nao,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finalizarActaChecked = true;
                        formulario.formularioRegisto.gravar();
                    }
                });
        dialogProvisorio.show();

        // interromper gravação atual
        return true;
    }

    /**
     * Compares the act's elapsed minutes with the minimum the tempos scale gives for all
     * conforming animals in the act. If either time is missing, the check passes without a dialog
     * but temposOk stays false, so the act cannot be sent.
     */
    private boolean verificarTempos() {
        if(temposChecked) return false;

        // hora inicio e final
        DateTimeBase horaInicio = getHoraInicio();
        DateTimeBase horaFinal = getHoraFinal();

        if(horaInicio != null && horaInicio.hasDateTime() &&
                horaFinal != null && horaFinal.hasDateTime()) {

            // tempo minimo guia base 288
            int animaisAnalisadosAtualizado=formularioCampoNumeroAnimaisConforme.getAsInt();
            for(Record dado : registos) {

                // no registo em edição usar o valor atual do campo
                if(dado.getAsInt("_id") == formulario.formularioRegisto.getIntId()) {
                    continue;
                }
                else {
                    animaisAnalisadosAtualizado+=dado.getAsInt("campo29");
                }
            }
            // tempos minimos
            Record temposMinimoGuia = tempos.calcular(animaisAnalisadosAtualizado);
            int tempoMinimo = temposMinimoGuia != null ? temposMinimoGuia.getAsInt("resultado1"): 0;
            // Joda Duration truncates to whole minutes. Start 08:00 and end 09:25 give 85. Against
            // a minimum of 90, that fails and shows the alert.
            int tempoDecorrido = Long.valueOf(new Duration(
                    horaFinal.getDateTime().getMillis()-
                            horaInicio.getDateTime().getMillis()).getStandardMinutes()).intValue();

            if(tempoDecorrido >= tempoMinimo) {
                temposChecked = true;
                temposOk = true;
                return false;
            }
            else {
                // Acknowledging the alert only sets temposChecked and saves again. temposOk stays
                // false, so the saved record is provisional.
                temposChecked = false;
                temposOk = false;

                // mensagem tempo minimo de inspeção não cumprido
                FormularioAlert.Ok(formulario, formulario.getString(R.string.tempos_minimos_inspecao),
                        formulario.getString(R.string.inicio_ate_com_duracao,
                                horaInicio.str().dateTimeShort(false),
                                horaFinal.str().dateTimeShort(false),
                                tempoDecorrido) + "\n\n" +
                        formulario.getString(R.string.esta_inspecao_deve_ter_uma_duracao_minima,
                                tempoMinimo) + "\n\n" +
                        formulario.getString(R.string.o_registo_sera_provisorio),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                temposChecked = true;
                                formulario.formularioRegisto.gravar();
                            }
                        });
                return true;
            }
        }
        else {
            temposChecked = true;
            temposOk = false;
            return false;
        }
    }

    /**
     * Returning true stops the current save. A check that shows a dialog returns true, and its
     * callback later calls gravar(), which runs this chain again with that check's flag now set.
     */
    @Override
    public boolean beforeValidar() {

        // verificar hora inicio
        if(verificarHoraInicio()) return true;

        // finalizar acta?
        if(verificarFinalizarActa()) return true;

        // pesos guia base
        if(verificarPesos()) return true;

        // tempos guia base
        if(verificarTempos()) return true;
        else {

            // reiniciar verificações
            finalizarActaChecked = false;
            temposChecked = false;
            pesosChecked = false;

            return false;
        }
    }

    @Override
    public ContentValues buildDado() {
        ContentValues dado = super.buildDado();

        // Every save starts as not sendable. finalizarActa() may raise it to 1 after the insert or
        // update.
        dado.put("pode_enviar", 0);

        return dado;
    }

    /**
     * Counts the entries in the weights subform. Zero weighings pass silently with pesosOk false.
     * Because the minimum is at least 1, zero is never enough. With a minimum of 5, three entries
     * show the alert and six pass.
     */
    public boolean verificarPesos() {

        if(pesosChecked) return false;

        JSONArray jsonArray = formularioCampoPesos.optJSONArray();

        // numero de animais pesados
        int animaisPesados = jsonArray != null ? jsonArray.length() : 0;

        // numero minimo de pesos
        if(animaisPesados == 0 || animaisPesados >= numeroMinimoPesos) {
            pesosChecked = true;
            pesosOk = animaisPesados >= numeroMinimoPesos;
            return false;
        }
        else {
            // As with times, acknowledging the alert sets only pesosChecked, so pesosOk stays
            // false and the record is saved as provisional.
            pesosOk = false;

            FormularioAlert.Ok(formulario,
                    formularioCampoPesos.getLabelText(),
                    formulario.getString(R.string.deve_registar_no_minimo, numeroMinimoPesos,
                            formularioCampoPesos.getLabelText().toLowerCase()) + "\n\n" +
                            formulario.getString(R.string.o_registo_sera_provisorio),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pesosChecked = true;
                            formulario.formularioRegisto.gravar();
                        }
                    }
            );

            return true;
        }
    }

    /**
     * Returns the weighed count, the total weight and the mean, in that order, or null when there
     * are no entries. Example: weights 300, 320 and 340 give {3, 960, 320}.
     */
    private Float[] calcularPesoMedio() {
        JSONArray jsonArray = formularioCampoPesos.optJSONArray();

        // numero de animais pesados
        float animaisPesados = jsonArray != null ? jsonArray.length() : 0;

        // sem animais pesados não há peso médio
        if(animaisPesados <= 0) return null;

        float totalPesos = 0f;
        for(int i=0; i<jsonArray.length(); i++) {
            try {
                // Every entry counts in the divisor, whether or not its campo81 converts to a
                // positive number. An entry that fails to parse as a JSON object is skipped in the
                // total but still counted.
                totalPesos += TextUtil.toFloat(jsonArray.getJSONObject(i).optString("campo81") , 0f);
            } catch (JSONException e) { e.printStackTrace(); }
        }

        // calcular peso medio
        float pesoMedio = totalPesos > 0 && animaisPesados > 0 ? totalPesos / animaisPesados : 0f;

        return new Float[] {animaisPesados, totalPesos, pesoMedio};
    }

    @Override
    public void onSeparadorChanged(int currentSep, int oldSep) {

        // Only separator 0 and separator 7 react. Each shows a long toast when the start time or
        // the end time, merged across the act, is still missing.
        switch (currentSep)
        {
            case 0: // Acta

                // hora de inicio so avisar no primeiro registo feito
                if(isPrimeiroRegisto) {
                    DateTimeBase horaInicio = getHoraInicio();
                    if(horaInicio == null || !horaInicio.hasDateTime()) {
                        formulario.toast(R.string.tem_de_indicar_hora_gps_inicio, Toast.LENGTH_LONG, true);
                    }
                }
                break;

            case 7: // Final

                // hora de final
                DateTimeBase horaFinal = getHoraFinal();
                if(horaFinal == null || !horaFinal.hasDateTime()) {
                    formulario.toast(R.string.para_finalizar_a_acta_hora_gps, Toast.LENGTH_LONG, true);
                }
                break;
        }
    }

    /**
     * Fetches the nci_animais row with the given id. Its total_animais and peso_entrada fill the
     * previous-visit and entry-weight fields.
     */
    public Record getLote(int id) {
        return database.simple("SELECT * FROM " +
                "nci_animais WHERE id = " + id + " LIMIT 1");
    }

    @Override
    public void onCampoChanged(FormularioCampo campo, String campoId, String campoName, String value) {
        super.onCampoChanged(campo, campoId, campoName, value);

        // Valores dos campos
        switch (campo.getCampoName())
        {
            // Picking a lot reloads its row and refreshes the counts derived from it. With no row
            // found, previous visit is cleared and entry weight is 0.
            case "campo21":

                // Update dados lote nci
                lote = getLote(campo.getAsInt());

                // Animais visita anterior
                formularioCampoVisitaAnterior.set(lote != null ? lote.getOpt("total_animais") : "");

                // Peso médio entrada
                formularioCampoPesoMedioEntrada.set(
                        lote != null ? lote.getAsFloat("peso_entrada", 0f) : 0f, true);

                // animais conformes
                onAnimaisChange();

                break;

            // A changed start or end time invalidates the time and finish checks, so the next save
            // runs them again.
            case "campo3":
            case "campo71":

                // temos de validar novamente o campo quando ja foi validado antes e ja guardou
                finalizarActaChecked = false;
                temposChecked = false;
                temposOk = false;
                break;

            // There is deliberately no break here. A change to the weights list also recomputes
            // the mean weight and counts below, after clearing the weights check.
            case "campo91": // json pesos
                pesosChecked = false;

            case "campo23": // nº animais com patologia ou dano
            case "campo27":

                onAnimaisChange();
                break;

            case "campo29": // nº animais conformes

                // numero minimo de pesos (contar ja com a que foi adicionada)
                pesosChecked = false;
                setNumeroMinimoPesos();
                break;

            // Looks up compliance for the typed deviation on the basculaCumpre scale and writes
            // resultado1 into campo35. A missing row clears it.
            case "campo34": // desvio bascula

                Float desvioBascula = campo.getAsFloat();
                Record basculaCumpreGuia = basculaCumpre.calcular(desvioBascula);
                formularioCampoBasculaCumpre.set(basculaCumpreGuia != null ? basculaCumpreGuia.get("resultado1"): "");
                break;

            case "campo35":

                onBasculaChange();
                break;

            // The reserved area is the total minus the area used. Example: 10 total with 3.5 used
            // gives 6.5. With no area row, the total is 0 and the result can be negative.
            case "campo53": // area aproveitada

                float areaTotal = area != null ? area.getAsFloat("area", 0f) : 0f;
                float areaLivre = areaTotal - campo.getAsFloat(0f);
                formularioCampoAreaReservada.set(areaLivre, true);
                break;
        }
    }

    /**
     * The weights subform stays locked until a scale deviation is entered and the scale is marked
     * compliant. Each of the two lock reasons passes its own message and code.
     */
    private void onBasculaChange() {

        Float desvioBascula = formularioCampoBasculaDesvio.getAsFloat();
        boolean basculaCumpre =formularioCampoBasculaCumpre.getAsBoolean();

        // desvio bascula definido
        if(desvioBascula == null) {
            formularioCampoPesos.setLock(true,formulario.getString(R.string.introduzir_desvio_da_bascula),0);
        }
        else if(!basculaCumpre){
            formularioCampoPesos.setLock(true,formulario.getString(R.string.o_desvio_da_bascula_nao_cumpre),1);
        }
        else {
            formularioCampoPesos.setLock(false, null);
        }
    }

    /**
     * Holds a weight's text from when campo81 gained focus, so onLoseFocus() can tell whether it
     * was edited.
     */
    private String oldPeso;

    @Override
    public void onFocus(FormularioCampo campo) {
        super.onFocus(campo);

        switch (campo.getCampoName())
        {
            case "campo81":

                oldPeso = campo.getValue();
                break;

            default:
                oldPeso = null;
                break;
        }
    }

    @Override
    public void onLoseFocus(FormularioCampo campo) {
        super.onLoseFocus(campo);

        switch (campo.getCampoName())
        {
            case "campo81":
                String actual = campo.getValue();
                Float peso = campo.getAsFloat();
                Float desvioBascula = formularioCampoBasculaDesvio.getAsFloat();
                boolean basculaCumpre = formularioCampoBasculaCumpre.getAsBoolean();

                // The deviation is subtracted only when the value changed during this focus, or
                // when no earlier value was recorded. Refocusing and leaving without typing does
                // not subtract it twice. Example: 350 changed to 352 with a deviation of 2 saves
                // 350.
                if((oldPeso == null || (actual != null && oldPeso.compareToIgnoreCase(actual) != 0))) {
                    if (peso != null && desvioBascula != null &&
                            desvioBascula.compareTo(0f) != 0 && basculaCumpre) {
                        campo.set(peso - desvioBascula, true);
                        formulario.toast(R.string.foi_subtraido_o_desvio_da_bascula, Toast.LENGTH_LONG);
                    }
                }
                break;
        }
        // Cleared on every focus loss, so a stale value never applies to the next field.
        oldPeso = null;
    }
}
