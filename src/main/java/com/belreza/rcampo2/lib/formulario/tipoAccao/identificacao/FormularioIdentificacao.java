/*
 * Sets up and enforces the birth-date rules of identification forms. initialize() picks, per form
 * type, the field holding the birth date and the birth-type field, and sets the minimum age and
 * the minimum gap between births from permissions, falling back to defaults. initialize() must run
 * before the other methods, which read these intervals without a null check. load() warns when the
 * last birth is still inside the gap, field edits show non-blocking warnings, and validar() chains
 * the checks and stops at the first error. A static helper lists recent identifications whose
 * calves lack photos.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.identificacao;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioAlert;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.util.Intervalo;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

public class FormularioIdentificacao extends FormularioTipoAccao {

    /**
     * Name of the birth-date field, taken from the permission or from the per-type default; it is
     * also pasted into SQL as a column name.
     */
    protected String dataPartoCampo;

    /**
     * Both intervals may come back empty from permissions; initialize() replaces empty ones with
     * defaults, so after it runs has() is true for both.
     */
    protected Intervalo idadeMinimaParaParto;
    protected Intervalo intervaloEntrePartos;

    /**
     * Null for type 416 and for any type not listed in the switch, which disables the birth-type 5
     * shortcut in validarIntervaloEntrePartos.
     */
    protected FormularioCampo formularioCampoTipoParto;
    protected FormularioCampo formularioCampoDataParto;

    public FormularioIdentificacao(Formulario formulario) {
        super(formulario);
    }

    @Override
    public void initialize() {
        super.initialize();

        idadeMinimaParaParto = formulario.tipoAccaoPermissoes.get("minimo_dias_idade_para_partos").intervalo("D");
        intervaloEntrePartos = formulario.tipoAccaoPermissoes.get("intervalo_entre_partos").intervalo("D");
        dataPartoCampo = formulario.tipoAccaoPermissoes.get("data_parto_campo").getString();

        // Each case fills in a default field name only when the permission left it null or empty,
        // so a configured name always wins.
        switch (formulario.tipo) {
            case 401:
                formularioCampoTipoParto = formulario.formularioCampos.getCampo("campo16");
                if (dataPartoCampo == null || dataPartoCampo.isEmpty())
                    dataPartoCampo = "campo11";
                break;
            case 416:
                formularioCampoTipoParto = null;
                if (dataPartoCampo == null || dataPartoCampo.isEmpty())
                    dataPartoCampo = "campo4";
                break;
            case 417:
                formularioCampoTipoParto = formulario.formularioCampos.getCampo("campo6");
                if (dataPartoCampo == null || dataPartoCampo.isEmpty())
                    dataPartoCampo = "campo2";
                break;
            case 508:
            case 516:
                formularioCampoTipoParto = formulario.formularioCampos.getCampo("campo7");
                if (dataPartoCampo == null || dataPartoCampo.isEmpty())
                    dataPartoCampo = "campo1";
                break;
            case 511:
                formularioCampoTipoParto = formulario.formularioCampos.getCampo("campo14");
                if (dataPartoCampo == null || dataPartoCampo.isEmpty())
                    dataPartoCampo = "campo11";
                break;
            case 513:
                formularioCampoTipoParto = formulario.formularioCampos.getCampo("campo6");
                if (dataPartoCampo == null || dataPartoCampo.isEmpty())
                    dataPartoCampo = "campo5";
                // Type 513 sets its own defaults here, before the generic ones below, so its empty
                // permissions end up as 9M and 1D rather than 600D and 270D.
                if (!idadeMinimaParaParto.has())
                    idadeMinimaParaParto = new Intervalo("9M");
                if (!intervaloEntrePartos.has())
                    intervaloEntrePartos = new Intervalo("1D");
                break;
            case 712:
            case 714:
                formularioCampoTipoParto = formulario.formularioCampos.getCampo("campo14");
                if (dataPartoCampo == null || dataPartoCampo.isEmpty())
                    dataPartoCampo = "campo11";
                break;
        }

        // For an unlisted type with no configured name this looks up a null name.
        formularioCampoDataParto = formulario.formularioCampos.getCampo(dataPartoCampo);

        if (!idadeMinimaParaParto.has())
            idadeMinimaParaParto = new Intervalo("600D"); //minimo 600 dias de idade da mãe para ter vitelos

        if (!intervaloEntrePartos.has())
            intervaloEntrePartos = new Intervalo("270D"); //minimo 270 dias entre partos

        // Index over the lookup columns plus the date column, the column that the condition from
        // getSQLJoinDados filters on.
        if (dataPartoCampo != null && !dataPartoCampo.isEmpty())
            formulario.database.runIndex("dados", "tipo", "criador", "expl", dataPartoCampo);
    }

    public FormularioCampo getFormularioCampoDataParto() {
        return formularioCampoDataParto;
    }

    public Intervalo getIdadeMinimaParaParto() {
        return idadeMinimaParaParto;
    }

    /**
     * Builds an extra condition keeping only joined rows whose birth date is later than today
     * minus the gap. The prefix is trimmed and gets a trailing dot, so "d" becomes "d." and an
     * empty prefix leaves the bare column name.
     */
    @Override
    public String getSQLJoinDados(String on, String prefix) {
        if (formulario == null)
            return "";

        if (prefix == null)
            prefix = "";

        prefix = prefix.trim();
        if (!prefix.isEmpty() && !prefix.endsWith("."))
            prefix += ".";

        // The cutoff date is inserted as a quoted literal from str().date(); with no field name or
        // no gap, no condition is added.
        if (dataPartoCampo != null && !dataPartoCampo.isEmpty() && intervaloEntrePartos.has())
            return " AND '" + DateTimeLocal.instance().minus(intervaloEntrePartos).str().date()
                    + "' < " + prefix + dataPartoCampo
                    + " ";

        return "";
    }

    /**
     * Returns a message, or null when either date is missing or both checks pass. A birth on or
     * before the animal's own birth also flags the field; a birth before birth date plus minimum
     * age only returns text. With 600D, a birth 500 days after the animal's birth gives 500 < 600
     * and a message with the elapsed period.
     */
    protected String validarDataNascimentoDataParto(DateTimeLocal dataNascimento, DateTimeLocal dataParto) {
        if (dataNascimento != null && dataNascimento.hasDateTime()
                && dataParto != null && dataParto.hasDateTime()) {

            if (dataParto.compareTo(dataNascimento) <= 0) {
                if (formularioCampoDataParto != null)
                    formularioCampoDataParto.setError(formulario.getString(R.string.data_invalida));

                return formulario.getString(R.string.data_de_parto_inferiro_a_data_de_nascimento, dataNascimento.str().date());
            }

            if (dataParto.compareTo(dataNascimento.plus(idadeMinimaParaParto)) < 0) {

                String difDatas = new CalcularPeriodo(formulario, dataNascimento, dataParto, "AMD").toString();
                return formulario.getString(R.string.data_de_parto_o_animal_tinha_apenas_idade, difDatas, dataNascimento.str().date());
            }
        }

        return null;
    }

    @Override
    public void load() {
        super.load();

        alertarDataUltimoParto();
    }

    public void alertarDataUltimoParto() {
        // Runs only for new records, with no id yet. The alert fires when today minus the gap
        // falls on or before the last birth date, that is when the last birth is within the gap.
        if (!formulario.formularioRegisto.hasId() && intervaloEntrePartos != null && intervaloEntrePartos.has()) {

            DateTimeBase dataUltimoParto = formulario.formularioTp1000.getDataUltimoParto();
            DateTimeBase dataAntesIntervaloEntrePartosAteHoje = DateTimeLocal.instance().minus(intervaloEntrePartos);

            if (dataUltimoParto.hasDateTime() && dataAntesIntervaloEntrePartosAteHoje.hasDateTime()
                    && dataAntesIntervaloEntrePartosAteHoje.compareDate(dataUltimoParto) <= 0) {

                FormularioAlert.Ok(formulario,
                        formulario.getString(R.string.ultimo_parto),
                        formulario.getString(R.string.data_do_ultimo_parto_foi_em_data, dataUltimoParto.str().date()));
            }
        }
    }

    @Override
    public void onCampoChanged(FormularioCampo campo, String campoNome, String valorAntigo, String valorNovo) {

        // Only changes to the birth-date field are checked, and the result is shown as a warning
        // dialog that does not stop saving.
        if (campo != null && campo.isCampoNome(dataPartoCampo) && campoNome != null && !campoNome.isEmpty()) {

            DateTimeLocal dataNascimento = formulario.formularioTp1000.getDataNascimento();
            DateTimeLocal dataParto = DateTimeLocal.instance(campoNome);

            String mensagem = validarDataNascimentoDataParto(dataNascimento, dataParto);
            if (mensagem != null && !mensagem.isEmpty())
                mostrarMensagemAtencao(mensagem);
        }
    }

    /**
     * A dialog with one OK button that only dismisses it; empty messages are ignored.
     */
    protected void mostrarMensagemAtencao(String mensagem) {
        if (mensagem == null || mensagem.isEmpty())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
        builder.setTitle(R.string.atencao);
        builder.setMessage(mensagem);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Checks run in a fixed order: field present, progenitors, date against birth, then gap. The
     * first non-empty message is stored with setErrorMessage and false is returned.
     */
    @Override
    public boolean validar() {
        if (formularioCampoDataParto == null) {
            setErrorMessage(R.string.campo_da_data_nascimento_nao_encontrado);
            return false;
        }

        String error = validarProgenitores();
        if (error != null && !error.isEmpty()) {
            setErrorMessage(error);
            return false;
        }

        DateTimeLocal dataNascimento = formulario.formularioTp1000.getDataNascimento();
        DateTimeLocal dataUltimoParto = formulario.formularioTp1000.getDataUltimoParto();
        DateTimeLocal dataParto = DateTimeLocal.instance(formularioCampoDataParto != null ? formularioCampoDataParto.getValue() : null);

        error = validarDataNascimentoDataParto(dataNascimento, dataParto);
        if (error != null && !error.isEmpty()) {
            setErrorMessage(error);
            return false;
        }

        error = validarIntervaloEntrePartos(dataNascimento, dataUltimoParto, dataParto);
        if (error != null && !error.isEmpty()) {
            setErrorMessage(error);
            return false;
        }

        return true;
    }

    /**
     * Returns null here, so this check always passes; it is public and non-final, so a subclass
     * can override it.
     */
    public String validarProgenitores() {
        return null;
    }

    /**
     * Returns null when valid, otherwise a message, and flags the date field on most failures.
     * Missing dates or a birth not after the mother's birth fail. With no previous birth there is
     * nothing more to check.
     */
    public String validarIntervaloEntrePartos(DateTimeLocal dataNascimentoMae, DateTimeLocal dataUltimoParto, DateTimeLocal dataParto) {
        if (dataParto == null || !dataParto.hasDateTime()) {
            if (formularioCampoDataParto != null)
                formularioCampoDataParto.setError(R.string.deve_indicar_uma_data);

            return formulario.getString(R.string.deve_indicar_uma_data_de_parto_valida);
        }

        if (dataNascimentoMae != null && dataNascimentoMae.hasDateTime()
                && dataParto.compareTo(dataNascimentoMae) <= 0) {

            if (formularioCampoDataParto != null)
                formularioCampoDataParto.setError(R.string.data_invalida);

            return formulario.getString(R.string.a_data_de_parto_nao_pode_ser_inferior_a_data_de_nascimento, dataNascimentoMae.str().date());
        }

        if (dataUltimoParto == null || !dataUltimoParto.hasDateTime())
            return null;

        // A new birth strictly before the previous one is rejected outright.
        if (dataParto.compareTo(dataUltimoParto) < 0) {
            if (formularioCampoDataParto != null)
                formularioCampoDataParto.setError(R.string.data_invalida);

            return formulario.getResources().getString(R.string.data_novo_parto_tem_de_ser_posterior)
                    + " (" + dataUltimoParto.str().date() + ")";
        }

        // A birth on exactly the previous birth date is accepted before the gap is applied.
        if (dataUltimoParto.compareTo(dataParto) == 0) // mesma data
            return null;

        // tipo de parto 5 reduz o intervalo minimo a 1 dia
        Intervalo intervalo = intervaloEntrePartos;
        // Birth type 5 replaces the configured gap with one day.
        if (formularioCampoTipoParto != null && formularioCampoTipoParto.getAsInt() == 5)
            intervalo = new Intervalo("1D");

        if (intervalo == null || !intervalo.has())
            return null;

        // Example: previous birth on day 0, gap 270D gives a cutoff of day 270; a new birth on day
        // 200 is earlier, so the message shows the new date, the cutoff with the gap description
        // and the previous date with the elapsed period.
        DateTimeBase dataEntrePartos = dataUltimoParto.plus(intervalo);

        if (dataParto.compareTo(dataEntrePartos) < 0) {
            if (formularioCampoDataParto != null)
                formularioCampoDataParto.setError(R.string.data_invalida);

            String difDatas = new CalcularPeriodo(formulario, dataUltimoParto, dataParto, "AMD").toString();

            return formulario.getString(R.string.data_do_novo_parto_inferior_a,
                    dataParto.str().date(),
                    dataEntrePartos.str().date() + " (" + intervalo.descricao(formulario) + ")",
                    dataUltimoParto.str().date() + " " + difDatas
            );
        }

        return null;
    }

    /**
     * Photos are required for a null user and for any user who is not in entity "CAVCC".
     */
    static public boolean fotografiasObrigatorias(User user) {
        return user == null || !user.isEntidade("CAVCC", false);
    }

    /**
     * Returns null when photos are not required or the query finds no rows. It returns an empty
     * string when rows exist but none lack photos, and otherwise one block per matching record,
     * each starting with a blank line.
     */
    static public String getIdentificacoesSemFotografiasMensagem(User user) {
        String message = null;

        if (user != null && fotografiasObrigatorias(user)) {
            Context context = user.getContext();

            // Identification records from the last 48 hours with campo98 set to 1, joined to the
            // same animal's type 1000 plan row so that its campo1 can serve as the display name.
            Records records = user.getDatabase().query("" +
                    "SELECT d.*, tp.campo1 AS tpcampo1 FROM dados AS d " +
                    "INNER JOIN planos AS tp ON d.criador = tp.criador AND d.expl = tp.expl AND tp.tipo = 1000" +
                    " AND d.animal = tp.animal " +
                    "WHERE d.tipo IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.IDENTIFICACOES) + ")" +
                    " AND d.campo98 = 1" +
                    " AND d.data >= datetime(DATETIME(), '-48 hours')" +
                    "");

            if (Database.have(records)) {
                message = "";

                for (Record record : records) {
                    String campo1Tp = record.get("tpcampo1");
                    // Falls back to the record's own animal value when the plan's campo1 is empty.
                    String animal = !TextUtil.isEmpty(campo1Tp) ? campo1Tp : record.get("animal");
                    String date = record.get("campo11");
                    String campo21 = record.get("campo21");
                    String campo31 = record.get("campo31");
                    boolean campo27 = record.getAsBoolean("campo27");
                    boolean campo37 = record.getAsBoolean("campo37");
                    boolean campo99 = record.getAsBoolean("campo99");
                    boolean campo100 = record.getAsBoolean("campo100");

                    // A calf counts as lacking a photo when its campo21 (or campo31) has text and
                    // both of its flags, campo27 and campo99 (or campo37 and campo100), are false.
                    boolean viteloSemFoto1 = TextUtil.have(campo21) && !campo27 && !campo99;
                    boolean viteloSemFoto2 = TextUtil.have(campo31) && !campo37 && !campo100;

                    if (viteloSemFoto1 || viteloSemFoto2) {
                        message += "\n\n" + context.getString(R.string.vaca) + " " + animal
                                + "\n" + context.getString(R.string.data_de_parto) + " " + date;

                        if (viteloSemFoto1)
                            message += "\n" + context.getString(R.string.vitelo) + " " + campo21;

                        if (viteloSemFoto2)
                            message += "\n" + context.getString(R.string.vitelo) + " " + campo31;
                    }
                }
            }
        }

        return message;
    }
}
