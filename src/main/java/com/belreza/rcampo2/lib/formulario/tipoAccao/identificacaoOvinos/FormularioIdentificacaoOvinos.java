/*
 * Adapts the inherited identification form to births keyed on a mother picked in campo5, with a
 * collar value in campo1 and the mother's chosen text kept in campo100. initialize() must run
 * before the other methods, because it resolves these fields. validar() checks the collar, the
 * birth date and the mother's dates against earlier births. buildDado and buildPlano then attach
 * the saved rows to the mother's animal when her tp1000 record is known. The item hooks set
 * tp1000Id, and onCreateGrupos uses it to split the saved list into births with and without an
 * identified mother.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.identificacaoOvinos;

import android.content.ContentValues;
import android.view.MenuItem;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.grupo.Grupo;
import com.belreza.rcampo2.lib.formulario.grupo.Grupos;
import com.belreza.rcampo2.lib.formulario.grupo.Item;
import com.belreza.rcampo2.lib.formulario.tipoAccao.identificacao.FormularioIdentificacao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.PickResult;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class FormularioIdentificacaoOvinos extends FormularioIdentificacao {

    private FormularioCampo formularioCampoColeira;
    private FormularioCampo formularioCampoMae;
    private FormularioCampo formularioCampoMaeEscolhida;

    public FormularioIdentificacaoOvinos(Formulario formulario) {
        super(formulario);
    }

    @Override
    public void initialize() {
        super.initialize();
        formularioCampoColeira       = formulario.formularioCampos.getCampo("campo1");
        formularioCampoMae           = formulario.formularioCampos.getCampo("campo5");
        formularioCampoMaeEscolhida  = formulario.formularioCampos.getCampo("campo100");

        // Requests an index over the dados columns that the previous-birth lookup in validar
        // filters on.
        formulario.database.runIndex("dados", "criador", "expl", "tipo", "campo5");
    }

    @Override
    public ContentValues buildDado() {
        ContentValues values = super.buildDado();

        String data  = formularioCampoDataParto.getDateTimeLocal().str().date();
        String coleira = formularioCampoColeira.optValue();
        Record tp1000 = formularioCampoMae.getPickResult().getTp1000();

        // By default the row cannot be sent and is identified by "date collar". Both defaults are
        // replaced below once the mother's tp1000 record is known.
        values.put("pode_enviar", false);
        values.put("identificacao", data + " " + coleira);

        if (tp1000 != null && tp1000.size() > 0) {
            String maeAnimalId  = tp1000.getOpt("animal");
            String maeIdentificacao   = tp1000.getOpt("campo3");

            // Takes the next dia_sequencia for the same tipo, date and mother within this
            // exploracao. For example, existing values 1 and 2 give 3, and no earlier row gives 1.
            Integer diaSequencia = database.singleAsInteger(
                    "SELECT MAX(dia_sequencia) AS dia_sequencia FROM dados WHERE  1 = 1 "
                            + formulario.buildSqlExploracao()
                            + "AND tipo = " + values.getAsInteger("tipo") + " "
                            + "AND data_acont = '" + values.getAsString("data_acont") + "' "
                            + "AND animal = '" + maeAnimalId + "'"
            );

            values.put("animal", maeAnimalId);
            values.put("pode_enviar", true);
            values.put("identificacao", maeIdentificacao + " " + data + " " + coleira);
            values.put("dia_sequencia", (diaSequencia != null) ? diaSequencia + 1 : 1);
        }
        return values;
    }

    @Override
    public void setMenuItem(MenuItem menuItem) {
        // Acts only on the search menu item. A click clears the form and unlocks the animal, and
        // returning false leaves the click unconsumed so normal menu handling still runs.
        if (menuItem != null && menuItem.getItemId() == R.id.formularioMenuItemPesquisar) {
            menuItem.setVisible(true);
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    formulario.clear();
                    formulario.formularioAnimal.unlock();
                    return false;
                }
            });
        }
    }

    @Override
    public ContentValues buildPlano() {
        ContentValues values = super.buildPlano();

        // With no mother record, the plan keeps whatever animal the inherited buildPlano set.
        Record tp1000 = formularioCampoMae.getPickResult().getTp1000();
        if (tp1000 != null && tp1000.size() > 0) {
            String maeAnimalId  = tp1000.getOpt("animal");
            values.put("animal", maeAnimalId);
        }

        return values;
    }

    @Override
    public void onCampoChanged(FormularioCampo formularioCampo,
                            String newValue,
                            String newLabel,
                            String oldValue
    ) {

        String nomeCampo = formularioCampo.getCampoName();

        // Errors on the date and mother fields are cleared on every change, even when the changed
        // field is unrelated, before the filter below.
        if (formularioCampoDataParto != null) formularioCampoDataParto.clearError();

        formularioCampoMae.clearError();

        if (nomeCampo != null && !nomeCampo.isEmpty()) {

            // Only changes to campo5 or to the birth-date field trigger the date check.
            if (!nomeCampo.equalsIgnoreCase("campo5") && !(dataPartoCampo != null && nomeCampo.equalsIgnoreCase(dataPartoCampo))){
                return;
            }

            // The check uses the mother's birth date and the current birth date even when the date
            // field is the one that changed. It only warns; it does not block.
            if (newValue != null && !newValue.isEmpty() && formularioCampoMae.getPickResult().isTp1000()) {

                String erro = validarDataNascimentoDataParto(
                        formularioCampoMae.getPickResult().getTp1000().getDataNascimento(),
                        getFormularioCampoDataParto().getDateTimeLocal());

                if (erro != null && !erro.isEmpty()) {
                    mostrarMensagemAtencao(erro);
                    formularioCampoMae.setError(R.string.verifique);
                }
            }
        }
    }

    @Override
    public boolean validar() {
        // Cleared first so that campo100 holds the mother's text only after she passes the
        // known-record check below.
        formularioCampoMaeEscolhida.clear();

        if (formularioCampoDataParto == null) {
            setErrorMessage(R.string.campo_da_data_de_nascimento_nao_encontrado);
            return false;
        }

        if (formularioCampoColeira.isEmpty()) {
            formularioCampoColeira.setError(R.string.obrigatorio);
            return false;
        }

        if (!formularioCampoDataParto.getDateTimeLocal().hasDateTime()) {
            formularioCampoDataParto.setError(R.string.obrigatorio);
            setErrorMessage(formulario.getString(R.string.indique) + " " + formularioCampoDataParto.getLabelText());
            return false;
        }

        String maeValor      = formularioCampoMae.getValue();
        PickResult maeResult = formularioCampoMae.getPickResult();

        // Text typed without a matching tp1000 record is rejected, but an empty mother is allowed.
        if (maeValor != null && !maeValor.isEmpty() && !maeResult.isTp1000()) {
            setErrorMessage(formularioCampoMae.getLabelText() + ' ' + formulario.getString(R.string.selecionada_nao_e_conhecida));
            return false;
        }

        if (maeValor != null && !maeValor.isEmpty() && maeResult.isTp1000()) {

            String maeIdentificacao = maeResult.getText();

            formularioCampoMaeEscolhida.set(maeIdentificacao);

            Record tp1000Mae = maeResult.getTp1000();

            DateTimeLocal maeDataNascimento    = tp1000Mae.getDataNascimento();
            DateTimeLocal maeDataUltimoParto   = tp1000Mae.getDataUltimoParto();
            DateTimeLocal dataPartoCorrente      = formularioCampoDataParto.getDateTimeLocal();

            String erro = validarDataNascimentoDataParto(maeDataNascimento, dataPartoCorrente);
            if (erro != null && !erro.isEmpty()) {
                setErrorMessage(erro);
                return false;
            }

            String maeAnimalId = maeResult.getAnimalId();
            // Finds this mother's latest stored birth date. campo5 is either the bare animal id or
            // a semicolon list with the id as its tenth item, at the end or followed by more
            // items. The nine ";" in each LIKE pattern place the id at index 9.
            String sql = "SELECT " + formularioCampoDataParto.campoNome +" FROM dados "
                    + "WHERE criador = '" + formulario.exploracao.getNif() + "' "
                    + "AND " + "expl = '" + formulario.exploracao.getMarca() + "' "
                    + "AND " + "tipo = " + formulario.tipo + " "
                    + "AND (" + formularioCampoMae.campoNome + " = '" + maeAnimalId + "' "
                    + "OR " + formularioCampoMae.campoNome + " LIKE '%;%;%;%;%;%;%;%;%;" + maeAnimalId  + "' "
                    + "OR " + formularioCampoMae.campoNome + " LIKE '%;%;%;%;%;%;%;%;%;" + maeAnimalId  + ";%' ) "
                    + "ORDER BY " + formularioCampoDataParto.campoNome + " DESC LIMIT 1"
            ;

            DateTimeLocal maeUltimoParto = DateTimeLocal.instance(formulario.database.single(sql));

            // Keeps the later of the tp1000 last-birth date and the stored one; on a tie, the
            // tp1000 value is used.
            if (maeDataUltimoParto.compareTo(maeUltimoParto) >= 0) {
                maeUltimoParto = maeDataUltimoParto;
            }

            erro = validarIntervaloEntrePartos(maeDataNascimento, maeUltimoParto, dataPartoCorrente);
            if (erro != null && !erro.isEmpty()) {
                setErrorMessage(erro);
                return false;
            }
        }

        return true;
    }

    @Override
    public Item onItemUpdate(Item item, long id, Record After) {
        String identificacao = After.getOpt(dataPartoCampo);
        String coleira = After.getOpt("campo1");

        String maeIdentificacao = null;
        String maeAnimalId      = null;
        // A known mother record sets tp1000Id, which puts the item in the identified group.
        // Otherwise tp1000Id is null and the item lands in the group without a mother.
        Record tp1000Mae = formularioCampoMae.getPickResult().getTp1000();
        if (tp1000Mae != null && tp1000Mae.size() > 0) {
            maeIdentificacao    = tp1000Mae.getOpt("campo3");
            item.tp1000Id = tp1000Mae.getOpt("_id");
            item.animalId = tp1000Mae.getOpt("animal");
            item.text   = maeIdentificacao + " " + identificacao + " " + coleira;
        }
        else {
            maeAnimalId = After.getOpt("animal");
            item.tp1000Id = null;
            item.animalId = maeAnimalId;
            item.text = identificacao + " " + coleira;
        }

        return item;
    }

    @Override
    public Item onCreateItem(Record After, Record before, Record prev) {
        Item item = super.onCreateItem(After, before, prev);
        /*
            Conserva a o texto e keys para agupamento inicial da lista
         */
        if (before != null && before.size() > 0) {
            // Needs at least 10 parts. For example, "planos42;…;A7" gives tp1000Id "42" and
            // animalId "A7".
            String value = before.getOpt("campo5");
            StringUtil.Splitter splitter = new StringUtil.Splitter(value, ";");
            if (splitter.size() >= 10) {
                item.tp1000Id  = splitter.opt(0).replace("planos", "");
                item.animalId  = splitter.opt(9);
            }
            item.text = before.getOpt("identificacao");

        }

        return item;
    }

    @Override
    public Item onItemInsert(Item item, long id, Record After) {
        // Inserts are handled exactly like updates, so new items get the same text and keys.
        return onItemUpdate(item, id, After);
    }


    @Override
    public String onLoadAnimalIdentificacao() {
        Record dado = formulario.formularioRegisto.getDado();
        // Uses the saved dado's identificacao when one exists, else the service id.
        return (dado != null && dado.size() > 0) ? dado.getOpt("identificacao") : formulario.formularioServicos.getServicoId();
    }

    @Override
    public Grupos onCreateGrupos(Grupos grupos) {
        // Partos sem mae identificada
        Grupo grupoInactivos = new Grupo("partos-por-identificar", "Partos sem mãe") {
            // The two groups test complementary conditions on tp1000Id, so each item fits exactly
            // one of them.
            public boolean podeAdicionar(Item item) {
                return item.tp1000Id == null || item.tp1000Id.isEmpty();
            }
        };
        // Keeps a fixed position and stays visible even when it has no items.
        grupoInactivos.setPosicaoFixa(true);
        grupoInactivos.setHideOnEmpty(false);
        grupos.adiciona(grupoInactivos);

        // Partos com mae identificada
        Grupo grupoMortos = new Grupo("partos-identificados", "Partos identificados") {
            public boolean podeAdicionar(Item item) {
                return item.tp1000Id != null && !item.tp1000Id.isEmpty();
            }
        };
        // Same fixed, always-visible setting as the first group, so both headers always show.
        grupoMortos.setPosicaoFixa(true);
        grupoMortos.setHideOnEmpty(false);
        grupos.adiciona(grupoMortos);

        return grupos;
    }
}
