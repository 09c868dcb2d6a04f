/*
 * Extends the identification form with two calf entries, a sire or semen pick field, a
 * calving-date field and a flow for records still missing photographs. Changing the date field
 * (campo11) queries the mother's occurrences whose date sits 265 to 295 days before it and offers
 * them in a dialog. Picking one fills the sire field (campo12) with a semicolon-separated value
 * and the beneficiation field (campo16) with the occurrence code. Changes to either field re-run
 * the sire compatibility check. Photo state from both calves is written to campo98–campo100 by
 * validar and guardarFotografias. initialize must run first, because it resolves every field the
 * other methods use.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.identificacaoFrisia;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.pesquisa.Argumentos;
import com.belreza.rcampo2.lib.formulario.tipoAccao.identificacao.FormularioIdentificacao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.PickDistribuicaoEfetivo;
import com.belreza.rcampo2.lib.formulario.ui.PickResult;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogList;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogListAdapter;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.base.AbstractInterval;

/**
 * Most members dereference fields that are assigned only in initialize, so calling them before
 * initialize fails with a null dereference.
 */
public class FormularioIdentificacaoFrisia extends FormularioIdentificacao
{
    /**
     * Calf auricular fields (campo21 and campo31), read only by validarProgenitores to compare
     * each calf against both parents.
     */
    private FormularioCampo formularioCampoVitelo1;
    private FormularioCampo formularioCampoVitelo2;

    private FormularioCampo formularioCampoBeneficiacao;
    private FormularioCampo formularioCampoAuricularPai;
    private FormularioCampo formularioCampoDataParto;

    /**
     * Built on the calving-date field with the constant 21; validarSemenEscolhido uses it to
     * derive the parsed calving date and the minimum birth date a natural-service sire may have.
     */
    private PickDistribuicaoEfetivo pickSemenDistribuicaoEfetivo;

    /**
     * Kept as a field so that a second tap on the menu item dismisses the previous list before a
     * new one is built.
     */
    private AlertsDialogList dialogListIdentificacoesSemFotografias;

    /**
     * Photo helpers for each calf; load must be called before their photo counts or flags are
     * read, which is why validar, podeGravar and load all call it first.
     */
    private IdentificacaoVitelo vitelo1;
    private IdentificacaoVitelo vitelo2;
    /**
     * Shared between the menu listener that runs the query and the select listener, which indexes
     * into it by list position.
     */
    private Records registos;

    /**
     * Hold the "missing photographs" flag and the photo count of each calf, so the values are
     * saved with the form; guardarFotografias writes the same three columns straight to the dados
     * row.
     */
    private FormularioCampo formularioCampoViteloSemFotografias;
    private FormularioCampo formularioCampoViteloTotal1Fotografias;
    private FormularioCampo formularioCampoViteloTotal2Fotografias;

    /**
     * The open occurrence dialog, if any; it is dismissed and set to null each time the date
     * changes so no stale list stays on screen.
     */
    private AlertsDialogList escolherIABovinfor;

    public FormularioIdentificacaoFrisia(Formulario formulario)
    {
        super(formulario);
    }

    /**
     * String.valueOf turns any value, including null, into text, and sqlEscapeString wraps it in
     * single quotes and doubles embedded quotes, e.g. O'Neil becomes 'O''Neil'.
     */
    private static String sqlString(Object valor)
    {
        return DatabaseUtils.sqlEscapeString(String.valueOf(valor));
    }

    /**
     * Trims and upper-cases the raw value, e.g. " cn1 " becomes "CN1".
     */
    public String getBeneficiacao()
    {
        return formularioCampoBeneficiacao.optValue().trim().toUpperCase();
    }

    @Override
    public String validarProgenitores()
    {
        String sia_mae = formulario.formularioTp1000.get("campo1", "");
        String sia_pai = formularioCampoAuricularPai.getPickResult().getSia();

        FormularioCampo[] campos_vitelos = new FormularioCampo[]
        {
            formularioCampoVitelo1, formularioCampoVitelo2
        };

        for (FormularioCampo campo_vitelo : campos_vitelos)
        {
            if (campo_vitelo == null)
                continue;

            String sia_cria = campo_vitelo.optValue();

            // An empty calf field has nothing to compare, so it never produces an error.
            if (sia_cria.isEmpty()) continue;

            if (sia_mae != null && !sia_mae.isEmpty() && sia_mae.equalsIgnoreCase(sia_cria))
            {
                campo_vitelo.setError(R.string.invalido);
                return formulario.getString(R.string.auricular_igual_ao_da_mae);
            }

            if (sia_pai != null && !sia_pai.isEmpty() && sia_pai.equalsIgnoreCase(sia_cria))
            {
                campo_vitelo.setError(R.string.invalido);
                return formulario.getString(R.string.auricular_igual_ao_do_pai);
            }
        }

        return null;
    }

    @Override
    public void initialize()
    {
        // The base identification setup runs before this subclass resolves its own fields.
        super.initialize();

        // Each calf gets its own field triple; campo26 and campo36 from these triples are the ones
        // load unlocks per calf on synchronised records.
        vitelo1 = new IdentificacaoVitelo(formulario, "campo21", "campo27", "campo26");
        vitelo2 = new IdentificacaoVitelo(formulario, "campo31", "campo37", "campo36");

        formularioCampoBeneficiacao = formulario.formularioCampos.getCampo("campo16");
        formularioCampoAuricularPai = formulario.formularioCampos.getCampo("campo12");

        formularioCampoDataParto = formulario.formularioCampos.getCampo("campo11");
        pickSemenDistribuicaoEfetivo = new PickDistribuicaoEfetivo(formularioCampoDataParto, 21);

        formularioCampoViteloSemFotografias = formulario.formularioCampos.getCampo("campo98");
        formularioCampoViteloTotal1Fotografias = formulario.formularioCampos.getCampo("campo99");
        formularioCampoViteloTotal2Fotografias = formulario.formularioCampos.getCampo("campo100");

        formularioCampoVitelo1 = formulario.formularioCampos.getCampo("campo21");
        formularioCampoVitelo2 = formulario.formularioCampos.getCampo("campo31");
    }

    @Override
    public void setMenuItem(MenuItem menuItem)
    {
        if (menuItem == null)
            return;

        // Only the "without photographs" item is configured, and it is hidden while the form is in
        // services mode.
        if (menuItem.getItemId() == R.id.formularioMenuItemIdentificacaoSemFotografias)
        {
            menuItem.setVisible(!formulario.formularioServicos.isTipoServicos());
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Any list left open by an earlier tap is closed before the query replaces
                    // registos.
                    UIUtil.dismiss(dialogListIdentificacoesSemFotografias);

                    // Joins each data row with its tp1000 plan for the same breeder, holding and
                    // animal, and with the breeder table. It keeps rows of the current holding
                    // whose action type is an identification and whose campo98 flag is 1, which
                    // guardarFotografias sets when a calf lacks photos. Rows are newest first. The
                    // NIF is concatenated as is, while the holding mark goes through sqlString.
                    registos = formulario.database.query(
                        "SELECT tp.*, " +
                            "       d.data AS dados_data, " +
                            "       d._id AS dados_id " +
                            "FROM dados AS d " +
                            "INNER JOIN planos AS tp ON d.criador = tp.criador AND d.expl = tp.expl AND tp.tipo = 1000 AND d.animal = tp.animal " +
                            "INNER JOIN criadores AS c ON c.nif = d.criador AND c.expl = d.expl " +
                            "WHERE d.criador = " + formulario.exploracao.getNif() +
                            " AND d.expl = " + sqlString(formulario.exploracao.getMarca()) + " " +
                            " AND d.tipo IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.IDENTIFICACOES) + ") " +
                            " AND d.campo98 = 1 " +
                            " AND d.data >= datetime(d.data, '-48 hours') ORDER BY d.data DESC");

                    // With nothing to list, an information dialog replaces the selection list.
                    if (registos == null || registos.size() == 0)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
                        builder.setTitle(R.string.ident_sem_fotografias);
                        builder.setMessage(R.string.nao_existem_identificacoes_com_fotografias);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                        // Returning false tells Android the click was not consumed, so normal menu
                        // processing still runs.
                        return false;
                    }

                    String formato = formulario.formularioTp1000.formatoIdentificacao.getFormato();

                    dialogListIdentificacoesSemFotografias = new AlertsDialogList(formulario, R.string.sem_fotografias);
                    dialogListIdentificacoesSemFotografias.setMessage(R.string.escolha_o_registo_de_identificacao_sem_foto);
                    // Placeholders are filled from record columns, so {dados_data} depends on the
                    // alias given in the query above.
                    dialogListIdentificacoesSemFotografias.addIdFormat("{animal}");
                    dialogListIdentificacoesSemFotografias.addTextFormat(formato);
                    dialogListIdentificacoesSemFotografias.addSubTextFormat("{dados_data}");
                    dialogListIdentificacoesSemFotografias.fetch(registos);

                    dialogListIdentificacoesSemFotografias.setOnSelectListener(new AlertsDialogInterface.OnSelectListener()
                    {
                        @Override
                        public void onSelect(String dialogInterface, String text, Record record, int position)
                        {
                            UIUtil.dismiss(dialogListIdentificacoesSemFotografias);

                            // The list is fetched from this same registos, so the selected
                            // position maps to the same row, and dados_id opens that specific data
                            // record in the search.
                            Record registo = registos.get(position);
                            Argumentos argumentos = new Argumentos(formulario);
                            argumentos.nif = formulario.exploracao.getNif();
                            argumentos.marca = formulario.exploracao.getMarca();
                            argumentos.tipoAccaoId = formulario.tipo;
                            argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                            argumentos.animalId = registo.getOpt("animal");
                            argumentos.dadoId = registo.getAsLong("dados_id");

                            formulario.formularioPesquisa.pesquisar(argumentos);
                        }
                    });

                    dialogListIdentificacoesSemFotografias.addNeutralButton(R.string.cancelar,
                        new AlertsDialogInterface.OnClickListener()
                        {
                            @Override
                            public boolean onClick(View view, int position)
                            {
                                UIUtil.dismiss(dialogListIdentificacoesSemFotografias);
                                return false;
                            }
                        });

                    dialogListIdentificacoesSemFotografias.show();
                    return false;
                }
            });
        }
    }

    private void verificarInseminacoesBovinfor()
    {
        // Skipped while fields are still being filled, so loading a saved record does not pop the
        // occurrence dialog.
        if (formulario.formularioCampos.isLoading() || formularioCampoDataParto.isOnLoading())
            return;

        // Resets the hint and removes any earlier dialog before deciding whether a new list
        // applies.
        formularioCampoAuricularPai.setCampoHint(R.string.toque_para_escolher);
        UIUtil.dismiss(escolherIABovinfor);
        escolherIABovinfor = null;

        DateTimeLocal data_parto = formularioCampoDataParto.getDateTimeLocal();
        List<String> sias = formulario.formularioTp1000.getSias();

        // Both a parsed calving date and at least one mother SIA are needed to build the query.
        if (!data_parto.hasDateTime() || sias == null || sias.isEmpty())
            return;

        List<String> siasSql = new ArrayList<>();
        for (String s : sias)
            siasSql.add(sqlString(s));

        // Selects occurrences for any of the mother's SIAs where the calving date lies between the
        // occurrence date plus 265 and plus 295 days. A date 280 days after an insemination
        // matches, and one 300 days after does not. The breed join adds the bull's breed columns.
        // The parameter join maps the occurrence code to its label for this action type, and MAX
        // with GROUP BY o.id keeps one label per occurrence. Rows are newest first.
        Records registos = database.query("" +
            "SELECT o.*, r.raca AS touro_raca, r.n_raca AS touro_n_raca, r.id_especie AS touro_id_especie, MAX(ps.label) AS campo16 " +
            "FROM ocorrencias AS o " +
            "LEFT JOIN racas AS r ON r.id = o.touro_id_raca " +
            "LEFT JOIN parametros_select AS ps ON ps.tipo = " + formulario.tipo + " AND ps.campo = 'tcampo16' AND ps.val = o.codigo_ocorrencia " +
            "WHERE o.vaca IN (" + ListUtil.implode(", ", siasSql) + ") AND " + sqlString(data_parto.str().date()) + " BETWEEN DATE(o.data_ocorrencia, '+265 day') AND DATE(o.data_ocorrencia, '+295 day') " +
            "GROUP BY o.id " +
            "ORDER BY o.data_ocorrencia DESC");

        // No compatible occurrence is reported both in the sire field hint and as a long toast.
        if (registos == null || registos.size() <= 0)
        {
            formularioCampoAuricularPai.setCampoHint(R.string.sem_ia_cn_compativel);
            formulario.toastLong(R.string.sem_ia_cn_compativel);
            return;
        }

        escolherIABovinfor = new AlertsDialogList(formulario, R.string.escolhar_uma_ocorrencia);
        escolherIABovinfor.fetch(registos);

        escolherIABovinfor.addItemListener(new AlertsDialogListAdapter.ItemListener()
        {
            private List<AlertsDialogListAdapter.ItemSubTextListener> listeners;

            @Override
            public String onId(Record record)
            {
                return record.getOpt("id");
            }

            @Override
            public String onText(Record record)
            {
                // Strips a midnight time made only of zeros, such as " 00:00" or " 0:00:00", so
                // those occurrences show the date alone; a time like " 08:30" is kept.
                String texto = record.getAsDateTimeLocal("data_ocorrencia")
                    .str().dateTimeShort().replaceAll("\\s+0{1,2}:0{1,2}:*0{0,2}", "");

                String touro = record.getOpt("campo16");

                // campo16 here is the parameter label from the query, not the form field; an empty
                // label shows the "unknown" text.
                return (touro.isEmpty() ? (texto + " " + formulario.getString(R.string.desconhecida)) : texto + " " + touro).trim();
            }

            @Override
            public String onSubText(Record record)
            {
                // Code "ia" (any case) shows the semen text, codes starting with CN show the male
                // text, and any other code shows nothing before the bull's SIA and nickname.
                String texto = record.getOpt("codigo_ocorrencia").equalsIgnoreCase("ia") ?
                    formulario.getString(R.string.semen) :
                    (record.getOpt("codigo_ocorrencia").toUpperCase().startsWith("CN") ?
                        formulario.getString(R.string.macho) :
                        "");

                String touro = record.getOpt("touro");

                if (touro.isEmpty())
                    return (texto + " " + formulario.getString(R.string.desconhecido)).trim();

                texto += " " + touro;

                String touro_nick = record.getOpt("touro_nick");
                return (!touro_nick.isEmpty() ? (texto + " " + touro_nick) : texto).trim();
            }

            @Override
            public List<AlertsDialogListAdapter.ItemSubTextListener> getSubTexts()
            {
                // The two sub-text listeners are built once and the same list is returned on later
                // calls.
                if (listeners != null)
                    return listeners;

                listeners = new ArrayList<>();

                listeners.add(new AlertsDialogListAdapter.ItemSubTextListener()
                {
                    @Override
                    public String onSubText(Record record)
                    {
                        return record.getOpt("touro_nome");
                    }

                    @Override
                    public boolean shoulShow(Record record, String s)
                    {
                        // The name line is hidden when the record has no bull name.
                        return !record.getOpt("touro_nome").isEmpty();
                    }
                });

                listeners.add(new AlertsDialogListAdapter.ItemSubTextListener()
                {
                    @Override
                    public String onSubText(Record record)
                    {
                        // An empty breed is replaced by the breed label followed by the "unknown"
                        // text.
                        String raca = record.getOpt("touro_raca");

                        if (raca.isEmpty())
                            raca = formulario.getString(R.string.raca) + " " + formulario.getString(R.string.desconhecida);

                        DateTimeLocal data_ocorrencia = record.getAsDateTimeLocal("data_ocorrencia");
                        // data_parto is the calving date captured from the enclosing method.
                        // getStandardDays counts whole 24-hour days, so an occurrence 280 days
                        // before the calving date shows "| interval 280 days" after the breed.
                        AbstractInterval intervalo = data_ocorrencia.getInterval(data_parto);

                        if (intervalo != null && intervalo.toDuration() != null)
                        {
                            long dias = intervalo.toDuration().getStandardDays();
                            raca += " | " + formulario.getString(R.string.intervalo) + " " + dias + " " + formulario.getString(R.string.dias);
                        }

                        return raca;
                    }

                    @Override
                    public boolean shoulShow(Record record, String s)
                    {
                        return true;
                    }
                });

                return listeners;
            }

            @Override
            public boolean shouldShowSubText(Record record)
            {
                return true;
            }
        });

        escolherIABovinfor.setOnSelectListener(new AlertsDialogInterface.OnSelectListener()
        {
            @Override
            public void onSelect(String text, String subText, Record item, int position)
            {
                String tpId = "";

                // Spaces are removed to match the REPLACE on the stored values, so "PT 123" and
                // "PT123" find the same row.
                String sia = item.getOpt("touro").replaceAll("\\s+", "");
                // A label starting with "CN" (case-sensitive) looks the sire up among tp1000
                // plans. The ORDER BY on the boolean match puts a plan of the current breeder and
                // holding first, and any other plan is used only when none matches.
                if (item.getOpt("campo16").startsWith("CN"))
                {
                    Record tp = database.simple(
                        "SELECT _id " +
                            "FROM planos " +
                            "WHERE tipo = 1000 AND REPLACE(campo1, ' ', '') = " + sqlString(sia) + " " +
                            "ORDER BY criador = " + sqlString(formulario.exploracao.optNif()) + " AND expl = " + sqlString(formulario.exploracao.optMarca()) + " " +
                            "DESC LIMIT 1");
                    int tpId_x = tp != null ? tp.getAsInt("_id") : -1;
                    // Only positive ids are used. A plan id is prefixed with "planos", while a
                    // stock id is left bare.
                    if (tpId_x > 0)
                        tpId = "planos" + tpId_x;
                }
                else
                {
                    // Other codes look the bull up in ia_stock rows whose do_inseminador is 0,
                    // taking the first match.
                    Record semenId = database.simple(
                        "SELECT _id " +
                            "FROM ia_stock " +
                            "WHERE do_inseminador = 0 AND REPLACE(sia, ' ', '') = " + sqlString(sia) + " " +
                            "LIMIT 1");
                    int tpId_x = semenId != null ? semenId.getAsInt("_id") : -1;
                    if (tpId_x > 0)
                        tpId = String.valueOf(tpId_x);

                }

                // Builds nine semicolon-separated fields: resolved id or -1, bull SIA, breed
                // number, two empty fields, nickname, name, an empty field and the species id,
                // which defaults to 1. With nothing resolved and all columns empty the value is
                // "-1;;;;;;;;1".
                String valor = (tpId.isEmpty() ? "-1" : tpId) + ";";
                valor += item.getOpt("touro") + ";";
                valor += item.getOpt("touro_n_raca") + ";";
                valor += ";";
                valor += ";";
                valor += item.getOpt("touro_nick") + ";";
                valor += item.getOpt("touro_nome") + ";";
                valor += ";";
                valor += item.getAsInt("touro_id_especie", 1);

                formularioCampoAuricularPai.set(valor);
                // Beneficiation receives the raw occurrence code, not the label used for the CN
                // test above.
                formularioCampoBeneficiacao.set(item.getOpt("codigo_ocorrencia"));

                UIUtil.dismiss(escolherIABovinfor);
            }
        });

        escolherIABovinfor.addNegativeButton(R.string.cancelar, new AlertsDialogInterface.OnClickListener()
        {
            @Override
            public boolean onClick(View view, int position)
            {
                UIUtil.dismiss(escolherIABovinfor);
                return false;
            }
        });

        escolherIABovinfor.show();
    }

    @Override
    public void onCampoChanged(FormularioCampo campo, String oldValue, String currentValue, String displayValue)
    {
        // Base handling runs first. Changing the date reloads the occurrence choices, and changing
        // the sire or beneficiation re-checks compatibility as a toast, but only while the record
        // is not synchronised.
        super.onCampoChanged(campo, oldValue, currentValue, displayValue);

        switch (campo.getCampoName())
        {
            case "campo11":
                verificarInseminacoesBovinfor();
                break;

            case "campo12":
            case "campo16":
                if (!formulario.formularioRegisto.isSincronizado())
                {
                    String erro = validarSemenEscolhido();
                    if (erro != null && !erro.isEmpty())
                        formulario.toast(erro, Toast.LENGTH_LONG);
                }
                break;
        }
    }

    /**
     * Clears the sire and date errors, then checks the pick against the beneficiation. For a CN
     * beneficiation, a tp1000 sire born after the derived minimum birth date is rejected, and so
     * is a semen pick. For any other beneficiation, a tp1000 pick is rejected. It returns null
     * when there is no filled pick or no parsed date, and when the pick passes.
     */
    private String validarSemenEscolhido()
    {
        formularioCampoAuricularPai.clearError();
        formularioCampoDataParto.clearError();

        String data_parto = formularioCampoDataParto.optValue();
        String beneficiacao = formularioCampoBeneficiacao.optValue().toUpperCase();
        PickResult pickResult = formularioCampoAuricularPai.getPickResult();

        // The date must be set on the helper before its parsed calving date and minimum birth date
        // are read, since both derive from it.
        pickSemenDistribuicaoEfetivo.setDataParto(data_parto);
        DateTimeBase dataParto = pickSemenDistribuicaoEfetivo.getDataParto();
        DateTimeLocal dataNascimentoMinima = pickSemenDistribuicaoEfetivo.getDataNascimentoMinima();

        if (pickResult == null || !pickResult.preenchido() || dataParto == null || !dataParto.hasDateTime())
            return null;

        if (beneficiacao.startsWith("CN"))
        {
            if (pickResult.isTp1000())
            {
                DateTimeBase dataNascimento = pickResult.getTp1000().getDataNascimento();
                if (dataNascimento == null || !dataNascimento.hasDateTime())
                    return null;

                // Only a birth date strictly later than the minimum fails; an equal date passes.
                // The message receives the birth date, the same 21 and the calving date.
                if (dataNascimento.compareTo(dataNascimentoMinima) > 0)
                {
                    formularioCampoAuricularPai.setError(R.string.invalido);
                    return formulario.getString(R.string.data_de_nascimento_inferior_a_do_parto,
                        dataNascimento.str().date(),
                        String.valueOf(21),
                        dataParto.str().date());
                }
            }
            else if (pickResult.isSemen())
            {
                formularioCampoAuricularPai.setError(R.string.invalido);
                return formulario.getString(R.string.tem_de_escolher_um_progenitor) +
                    "\n\n" +
                    formulario.getString(R.string.escolha_outro, formularioCampoAuricularPai.getLabelText().toLowerCase());
            }

            return null;
        }

        if (pickResult.isTp1000())
        {
            formularioCampoAuricularPai.setError(R.string.invalido);
            return formulario.getString(R.string.escolher_um_progenitor_da_lista_semens) +
                "\n\n" +
                formulario.getString(R.string.escolha_outro, formularioCampoAuricularPai.getLabelText().toLowerCase());
        }

        return null;
    }

    @Override
    public boolean podeGravar()
    {
        // Loads both calves so pending photos are known. A saved, synchronised record may be saved
        // again only if the permiteAlterarSincronizado flag from the parent allows it or a calf
        // has photos waiting to be sent.
        vitelo1.load();
        vitelo2.load();

        boolean jaSincronizouEste = formulario.formularioRegisto.hasId() && formulario.formularioRegisto.isSincronizado();
        boolean pediuCamara = vitelo1.comFotografiasPorEnviar() || vitelo2.comFotografiasPorEnviar();

        if (jaSincronizouEste && !permiteAlterarSincronizado && !pediuCamara)
        {
            formulario.toast(R.string.parametro_nao_permite_alterar_registo_sincronizado, Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    @Override
    public boolean validar()
    {
        // Field checks run only on records not yet synchronised; synchronised records go straight
        // to the photo bookkeeping.
        if (!formulario.formularioRegisto.isSincronizado())
        {
            if (!super.validar())
                return false;

            // Data Parto
            if (!formularioCampoDataParto.getDateTimeLocal().hasDateTime())
            {
                formularioCampoDataParto.setError(R.string.indique_uma_data);
                setErrorMessage(formulario.getString(R.string.indique_a) + " " + formularioCampoDataParto.getLabelText().toLowerCase());
                return false;
            }

            // Verificar se o progenitor escolhido é compatível com a beneficiação
            String erro = validarSemenEscolhido();
            if (erro != null && !erro.isEmpty())
            {
                setErrorMessage(erro);
                return false;
            }
        }

        vitelo1.load();
        vitelo2.load();

        // The photo warning is only informative: validar still returns true, and 48 fills the
        // deadline placeholder in the message.
        boolean semFotografias = vitelo1.semFotografias() || vitelo2.semFotografias();
        boolean exigeFotografias = fotografiasObrigatorias(formulario.user);

        if (semFotografias && exigeFotografias)
        {
            String mensagem = formulario.getString(R.string.devera_tirar_as_fotos_num_prazo, 48) +
                "\n\n" +
                formulario.getString(R.string.pode_utilizar_o_filtro_idt_sem_fotos);

            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
            builder.setTitle(R.string.fotografias_das_crias);
            builder.setMessage(mensagem);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        // Photo flag and counts are copied into their fields on every successful validation,
        // including synchronised records.
        formularioCampoViteloSemFotografias.set(semFotografias);
        formularioCampoViteloTotal1Fotografias.set(vitelo1.getTotalFotografias());
        formularioCampoViteloTotal2Fotografias.set(vitelo2.getTotalFotografias());

        return true;
    }

    @Override
    public void clear()
    {
        // Resets both calves' photo state and restores the default sire hint.
        vitelo1.clear();
        vitelo2.clear();

        formularioCampoAuricularPai.setCampoHint(R.string.toque_para_escolher);

    }

    @Override
    public void load()
    {
        // On a synchronised record every field is locked except three. campo26 and campo36 follow
        // their calf's shouldLock, and campo20 locks only when both calves should lock. For
        // example, if calf 1 should lock and calf 2 should not, campo26 is locked while campo36
        // and campo20 stay editable.
        super.load();

        vitelo1.load();
        vitelo2.load();

        if (!formulario.formularioRegisto.isSincronizado())
            return;

        boolean dirty_vitelo1 = vitelo1.shouldLock();
        boolean dirty_vitelo2 = vitelo2.shouldLock();

        for (FormularioCampo formularioCampo : formulario.formularioCampos.getCampos())
        {
            if (formularioCampo == null)
                continue;

            switch (formularioCampo.getCampoName())
            {
                case "campo20":
                    formularioCampo.setLock(dirty_vitelo1 && dirty_vitelo2);
                    break;

                case "campo26":
                    formularioCampo.setLock(dirty_vitelo1);
                    break;

                case "campo36":
                    formularioCampo.setLock(dirty_vitelo2);
                    break;

                default:
                    formularioCampo.setLock(true);
                    break;
            }
        }
    }

    @Override
    public void guardarFotografias()
    {
        // Without a saved id there is no dados row to update.
        if (!formulario.formularioRegisto.hasId())
            return;

        // The calf helpers are null-checked, so a missing helper writes a count of 0 and does not
        // set the flag.
        boolean semFotografias = (vitelo1 != null && vitelo1.semFotografias()) || (vitelo2 != null && vitelo2.semFotografias());

        ContentValues contentValues = new ContentValues();
        contentValues.put("campo98", semFotografias);
        contentValues.put("campo99", vitelo1 != null ? vitelo1.getTotalFotografias() : 0);
        contentValues.put("campo100", vitelo2 != null ? vitelo2.getTotalFotografias() : 0);

        long id = formulario.formularioRegisto.getId();
        // Writes the three photo columns straight to the stored row by _id, which keeps the
        // "without photographs" menu query in step with the calves.
        formulario.database.update("dados", "_id = " + id, contentValues);
    }
}
