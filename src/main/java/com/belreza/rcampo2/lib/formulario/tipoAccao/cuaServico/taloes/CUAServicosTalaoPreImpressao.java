package com.belreza.rcampo2.lib.formulario.tipoAccao.cuaServico.taloes;

import static com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes.InseminacaoArtificialTalaoPreImpressao.juntar;
import static com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes.InseminacaoArtificialTalaoPreImpressao.linha;
import static com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes.InseminacaoArtificialTalaoPreImpressao.mostrar;
import static com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes.InseminacaoArtificialTalaoPreImpressao.titulo;

import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.TextUtil;

/**
 * Preview of the receipt (talão) of one saved CUA services record: holding, talão code and date,
 * the selected services and, when the user sees prices, the total. "Imprimir" hands the talão to
 * PrinterJob, which asks for the number of copies (or first for Bluetooth / a printer) and prints.
 */
public class CUAServicosTalaoPreImpressao {

    /**
     * A record that is missing or has no selected service has nothing to print: only a toast is
     * shown.
     */
    public static void show(Formulario formulario, long dadoId) {
        final CUAServicosTalao talao = new CUAServicosTalao(formulario, dadoId);

        if (!talao.hasServicos()) {
            formulario.toast(R.string.nao_existem_dados_para_mostrar, Toast.LENGTH_SHORT);
            return;
        }

        mostrar(formulario, talao, talao.talonarioCodigo, buildPreview(formulario, talao));
    }

    private static CharSequence buildPreview(Formulario formulario, CUAServicosTalao talao) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        if (talao.hasExploracaoNome()) {
            titulo(sb, talao.exploracaoNome);
        }
        linha(sb, formulario.getString(R.string.exploracao), juntar(" ", talao.criador, talao.exploracao, talao.exploracaoBovinfor));
        linha(sb, formulario.getString(R.string.data), talao.talonarioDateTimeLocal != null ? talao.talonarioDateTimeLocal.str().dateTimeShort() : null);

        boolean mostraPrecos = formulario.user.mostraPrecos();

        titulo(sb, formulario.getString(mostraPrecos ? R.string.valor_do_documento : R.string.cua_pre_impressao_servicos));
        for (Record servico : talao.getServicos()) {
            sb.append(juntar(" ", servico.getOpt(CUAServicosTalao.ARTIGO_NOME), servico.getOpt(CUAServicosTalao.ARTIGO_DESCRICAO)))
                    .append(": ").append(servico.getOpt(CUAServicosTalao.ARTIGO_QUANTIDADE))
                    .append(" ").append(servico.getOpt(CUAServicosTalao.ARTIGO_UNIDADE));
            if (mostraPrecos) {
                sb.append(" × ").append(servico.getAsEuro(CUAServicosTalao.ARTIGO_VALOR_UNIDADE))
                        .append(" (").append(formulario.getString(R.string.iva)).append(" ").append(servico.getAsPercentage(CUAServicosTalao.ARTIGO_VALOR_IVA)).append(")")
                        .append(" = ").append(servico.getAsEuro(CUAServicosTalao.ARTIGO_VALOR));
            }
            sb.append("\n");
        }

        // As on the printed talão, the total is the saved campo79, not a sum of the lines.
        if (mostraPrecos) {
            linha(sb, formulario.getString(R.string.valor_total), TextUtil.toEuro(talao.precoTotal));
        }

        return sb;
    }
}
