package com.belreza.rcampo2.lib.formulario.tipoAccao.cuaServico;

import android.content.ContentValues;
import android.view.MenuItem;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.FormularioRegisto;
import com.belreza.rcampo2.lib.formulario.servico.Servico;
import com.belreza.rcampo2.lib.formulario.servico.Servicos;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.cuaServico.taloes.CUAServicosTalaoPreImpressao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.TalaoCodigo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;

/***************************************************************************************************
 *
 * Atribuições personalizadas para o Formulário CUA Serviços.
 *
 **************************************************************************************************/

public class FormularioCUAServicos extends FormularioTipoAccao {

    //region Propriedades

    private Servicos servicos;
    private FormularioRegisto formularioRegisto;

    private FormularioCampo formularioCampoTalaoCodigo;
    private FormularioCampo formularioCampoPrecoTotal;

    private TalaoCodigo talaoCodigo = new TalaoCodigo();

    private MenuItem menuItemImprimirTalao;

    //endregion Propriedades

    //region Construtor

    public FormularioCUAServicos(Formulario formulario) {
        super(formulario);
    }

    @Override
    public void initialize() {

        super.initialize();

        // 1. Carregar a lista de serviços
        servicos = formulario.formularioServicos.getServicos();

        // 2. Registo
        formularioRegisto = formulario.formularioRegisto;

        // 3. Código de Talão
        formularioCampoTalaoCodigo = formulario.formularioCampos.getCampo("campo80");

        formularioCampoPrecoTotal = formulario.formularioCampos.getCampo("campo79");
    }

    //endregion Construtor

    @Override
    public void setMenuItem(MenuItem menuItem) {
        if (menuItem == null) {
            return;
        }
        // Only the print item gets a listener; any other item is ignored.
        switch(menuItem.getItemId()) {
            case R.id.formularioMenuItemIAImprimirTalao: {
                menuItemImprimirTalao =  menuItem;
                menuItemImprimirTalao.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The id is read at click time, so it belongs to the record loaded at that
                        // moment.
                        long idRegisto = formularioRegisto.getId();
                        CUAServicosTalaoPreImpressao.show(formulario, idRegisto);
                        return true;
                    }
                });
                break;
            }
        }
    }

    /**
     * Carregar o código de talão e a visibilidade da impressão
     */
    @Override
    public void load() {

        // Mostra um código de Talão, se estiver vazio
        if (formularioCampoTalaoCodigo.isEmpty()) {
            // A new code is taken from the user's talão sequence only when the field is empty. An
            // existing record keeps the code it was saved with, and talaoCodigo mirrors that code.
            talaoCodigo = formulario.user.getTalaoCodigo().novo();
            String codigo = talaoCodigo.codigo();
            formularioCampoTalaoCodigo.set(codigo);
        }
        else {
            String codigo = formularioCampoTalaoCodigo.getValue();
            talaoCodigo.setCodigo(codigo);
        }

        if (menuItemImprimirTalao != null) {
            // Printing needs a saved record id, so the item stays hidden for a record that has
            // none.
            boolean val = formularioRegisto.hasId();
            menuItemImprimirTalao.setVisible(val);
        }
    }

    /**
     * Validar os campos a serem gravados.
     *
     * No caso dos serviços, ao menos um dos valores deve ser superior a zero para ser válido.
     */
    @Override
    public boolean validar() {

        // Teste 1 - Ao menos um campo tem valor.
        boolean valida = false;

        // Preço Total
        float precoTotal = 0;

        // Para cada serviço
        for(int i = 1, iDados = 81; i <= 20; i++, iDados++) {

            // Localizar o campo da quantidade
            String labelQuantidade = "campo" + i;
            // Quantity field campo i pairs with data field campo(80 + i), so campo1 goes with
            // campo81 and campo20 with campo100. The talão reads the data fields back with the
            // same offset, so both numberings must change together.
            FormularioCampo formularioCampoQuantidade = formulario.formularioCampos.getCampo(labelQuantidade);

            // Localizar o campo dados
            String labelDados = "campo" + iDados;
            FormularioCampo formularioCampoDados = formulario.formularioCampos.getCampo(labelDados);

            // A pair with either field absent is skipped, and nothing is written for it.
            if (formularioCampoQuantidade != null && formularioCampoDados != null) {

                // Quantidade
                int quantidade = formularioCampoQuantidade.getAsInt();

                // Preço
                float preco = servicos.getPreco(labelQuantidade);

                // IVA
                float iva = servicos.getIva(labelQuantidade);

                // Descrição
                Servico servico = servicos.getServico(labelQuantidade);
                String descricao = "";
                if (servico != null) {
                    descricao = servico.getDescricao();
                }

                // Referência
                String referencia = "";
                if (servico != null) {
                    referencia = servico.getReferencia();
                }

                // Total
                float total = 0;
                // Only a positive quantity counts as a selection and makes the form valid. Zero or
                // negative quantities add nothing to the total.
                if (quantidade > 0) {
                    valida = true;
                    total = preco * (float)quantidade;
                    if (iva > 0) {
                        // IVA is added on top of the net line value. For example, 3 units at 10.0
                        // with IVA 23 give 30.0 + 6.9 = 36.9. An IVA of zero or below leaves the
                        // net value unchanged.
                        total += (iva / 100) * total;
                    }
                    precoTotal += total;
                }

                // Atualiza os dados do serviço
                String valorDados = preco + ";" + iva + ";" + descricao + ";" + total + ";" + referencia;

                // Grava o valor
                formularioCampoDados.set(valorDados);
            }
        }

        // Atualiza o preço total
        formularioCampoPrecoTotal.set(precoTotal);

        // False when no service has a positive quantity.
        return valida;
    }

    /**
     * Imprimir ticket
     * Gravou o Talão, agora irá imprimir...
     */
    @Override
    public void afterUpdate( long id, ContentValues registo ) {
        super.afterUpdate(id, registo);

        // Poderá definir em User o próximo talão...
        // Coloca a informação no utilizador para dar continuidade ao número de talão
        formulario.user.setTalaoCodigo(talaoCodigo);

        // A borracha irá permitir gravar, mas não imprimir...
        if (!formulario.formularioRegistoTemporario.isTemporario()) {
            CUAServicosTalaoPreImpressao.show(formulario, id);
        }
    }

    /**
     * Imprimir ticket
     * Gravou o Talão, agora irá imprimir...
     */
    @Override
    public void afterInsert(long id, ContentValues registo, long idTemporario) {
        super.afterInsert(id, registo, idTemporario);

        // Poderá definir em User o próximo talão...
        // Coloca a informação no utilizador para dar continuidade ao número de talão
        formulario.user.setTalaoCodigo(talaoCodigo);

        // A borracha irá permitir gravar, mas não imprimir...
        if (!formulario.formularioRegistoTemporario.isTemporario()) {
            CUAServicosTalaoPreImpressao.show(formulario, id);
        }
    }

    @Override
    public void clear() {
        // Após limpar o formulário, não permite imprimir o talão, pois não existe registo em questão
        if (menuItemImprimirTalao != null) {
            menuItemImprimirTalao.setVisible(false);
        }
    }
}
