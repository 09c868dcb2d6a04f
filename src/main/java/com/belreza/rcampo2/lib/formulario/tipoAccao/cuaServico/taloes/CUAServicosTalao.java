/*
 * Builds a printed receipt for one saved services record. The constructor reads that record from
 * the dados table, joined to the criadores row with the same breeder and holding. It turns each
 * selected service slot into an article Record and copies the entity and agent details from the
 * current User. prepare() then reads those fields and lays out a TextDocument on the printer. The
 * constructor must therefore run first. When no service is selected, the header fields stay null
 * and precoTotal stays 0, and prepare() prints placeholders or skips those parts.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.cuaServico.taloes;

import android.app.Activity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontSize;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontWeight;
import com.belreza.rcampo2.hardware.printers.definitions.StyleUnderline;
import com.belreza.rcampo2.hardware.printers.models.TextDocument;
import com.belreza.rcampo2.hardware.printers.models.TextFormat;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

/***************************************************************************************************
 *
 * Gerador de Ticket para CUA Serviços.
 *
 **************************************************************************************************/

public class CUAServicosTalao extends PrinterJob {

    /**
     * Keys of each article Record; getServicos writes them and prepare reads them back, so both
     * sides must use these same constants.
     */
    public static String ARTIGO_NOME = "nome";
    public static String ARTIGO_DESCRICAO = "descricao";
    public static String ARTIGO_QUANTIDADE = "quantidade";
    public static String ARTIGO_UNIDADE = "unidade";
    public static String ARTIGO_VALOR_UNIDADE = "valor_unidade";
    public static String ARTIGO_VALOR_IVA = "valor_iva";
    public static String ARTIGO_VALOR = "valor";

    //region Propriedades

    public String entidadeNome;
    public String entidadeEmail;
    public String entidadeNIF;
    public String entidadeTelefone;
    public String agenteCodigo;
    public String agenteNome;

    /**
     * talonarioCodigo comes from campo80 and talonarioDateTimeLocal from the record's timezone
     * column, converted to local time.
     */
    public String talonarioCodigo;
    public DateTimeLocal talonarioDateTimeLocal;

    public String criador;
    public String exploracao;
    public String exploracaoNome;
    public String exploracaoBovinfor;
    /**
     * Taken as stored in campo79 and printed as the total; it is not recomputed from the article
     * lines.
     */
    public float precoTotal;

    // Listagem de artigos
    private Records servicos;

    //endregion Propriedades

    //region Construtor

    public CUAServicosTalao(Activity activity, String id) {
        // The text id is converted with TextUtil.toLong, and the Long constructor then deals with
        // a null or non-positive result.
        this(activity, TextUtil.toLong(id));
    }

    public CUAServicosTalao(Activity activity, Long id) {

        super(activity);

        // A null, zero or negative id becomes -1, so the WHERE clause always gets a number; for
        // example id 0 or null produces "d._id = -1".
        String idRegistroServicos = "-1";
        if (id != null && id.compareTo(0L) > 0) {
            idRegistroServicos = String.valueOf(id);
        }

        // Utilizador
        User user = User.instance(activity);

        // SQL, onde campo80 é o código de talão.
        String sql = "SELECT d.*, c.nome AS criador_nome, c.cod_expl FROM dados AS d INNER JOIN criadores AS c ON d.criador = c.nif AND d.expl = c.expl WHERE d._id = " + idRegistroServicos + " LIMIT 1";
        // The join matches on both criador = nif and expl = expl, so criador_nome and cod_expl
        // come from the breeder row of that exact holding. LIMIT 1 keeps the result to a single
        // record.
        Record rServicos = user.getDatabase().simple(sql);

        // Descobre os artigos associados ao talão
        servicos = getServicos(rServicos);

        // Se encontram resultados
        if (Database.have(servicos)) {

            // Informações de interesse para o talão
            entidadeNome = user.getEntidadeNome();
            entidadeEmail = user.getEntidadeEmail();
            entidadeNIF = user.getEntidadeNIF();
            entidadeTelefone = user.getEntidadeTelefone();
            agenteCodigo = user.getCodigoAgente();
            agenteNome = user.getFirstAndLastName();

            // Talão
            talonarioCodigo = rServicos.getOpt("campo80");
            // Parsed from the timezone column and converted to local time; prepare prints it in
            // the footer.
            talonarioDateTimeLocal = rServicos.getAsDateTimeCustom("timezone").toLocal();

            // Exploração
            criador = rServicos.getOpt("criador");
            exploracao = rServicos.getOpt("expl");
            exploracaoNome = rServicos.getOpt("criador_nome");
            exploracaoBovinfor = rServicos.getOpt("cod_expl");

            // Preço Total
            precoTotal = rServicos.getAsFloat("campo79");

        }
    }

    /**
     * True only when getServicos built a collection that Database.have accepts, that is, when at
     * least one slot was selected.
     */
    public boolean hasServicos() {
        return Database.have(servicos);
    }

    public Records getServicos() {
        return servicos;
    }

    /**
     * Obtém os serviços associados ao talão.
     *
     * @param registoServicos: Registo contendo os dados do serviço
     * @return coleção de artigos
     */
    private Records getServicos(Record registoServicos) {

        // Stays null when the record was not found; otherwise a collection is created, which can
        // be empty when no slot is selected.
        Records records = null;

        if (Database.have(registoServicos)) {

            // Passo e número de campos de seleção; índice do primeiro campo de dados
            int numCamposCompostos = 1;
            // Selection fields campo1 to campo60 are walked one at a time, and index advances once
            // per slot. Selection campoN therefore pairs with data field campo(N+80): campo1 with
            // campo81, campo20 with campo100.
            int numCamposPrecos = 60;
            int index = 81;

            // Cria uma nova coleção
            records = new Records();

            // Índice de linha
            int numSubRegistro = 1;

            // Para cada campo de seleção
            for(int i = 1; i <= numCamposPrecos; i+=numCamposCompostos) {

                // Seleção para faturar
                boolean faturar = TextUtil.toBoolean(registoServicos.get("campo" + i));

                // The data field name is built on every pass, even for unselected slots, because
                // index must stay aligned with i.
                String campo = "campo" + index;

                // Artigo para faturação
                if (faturar) {

                    // Dados do serviço, separados por ponto e vírgula (;)
                    // preço; iva; descrição; valor total do serviço
                    String dados = registoServicos.getOpt(campo);
                    // The form stores "preco;iva;descricao;total;referencia". Only the first four
                    // parts are used: "10.0;23.0;Visita;24.6;R1" gives preco 10, iva 23, descricao
                    // Visita and pvp 24.6, the form's total for quantity 2, since 20 + 23% of 20 =
                    // 24.6.
                    String[] linhaServico = dados.split(";");

                    // Nome do artigo

                    String nome = "Serviço " + numSubRegistro;
                    // The same campoN that was read as a selection flag above is read here as the
                    // quantity.
                    int quantidade = registoServicos.getAsInt("campo" + i);
                    float preco = 0;
                    float iva = 0;
                    String descricao = "";
                    float pvp = 0;

                    // With fewer than four parts, the line keeps zero prices and an empty
                    // description. A part that does not parse falls back to 0 through the default
                    // argument.
                    if (linhaServico != null && linhaServico.length >= 4) {
                        preco = TextUtil.toFloat(linhaServico[0], 0f);
                        iva = TextUtil.toFloat(linhaServico[1], 0f);
                        descricao = linhaServico[2];
                        pvp = TextUtil.toFloat(linhaServico[3], 0f);
                    }

                    // One Record per selected slot, with the unit fixed to "UN". The name uses the
                    // slot number, not a running count, so selecting slots 1 and 3 prints "Serviço
                    // 1" and "Serviço 3".
                    Record registo = new Record();
                    registo.add(ARTIGO_NOME, nome);
                    registo.add(ARTIGO_DESCRICAO, descricao);
                    registo.add(ARTIGO_QUANTIDADE, quantidade);
                    registo.add(ARTIGO_UNIDADE, "UN");             // Fixo
                    registo.add(ARTIGO_VALOR_UNIDADE, preco);
                    registo.add(ARTIGO_VALOR_IVA, iva);
                    registo.add(ARTIGO_VALOR, pvp);
                    records.add(registo);
                }

                index++;
                // Both counters advance for every slot, selected or not, so names and data fields
                // stay tied to slot positions.
                numSubRegistro++;
            }
        }

        return records;
    }

    /**
     * prepare uses this to decide whether the breeder name gets its own larger line above the
     * holding codes.
     */
    public boolean hasExploracaoNome() {
        return TextUtil.have(exploracaoNome);
    }

    //endregion Construtor

    /**
     * Montar talão de serviços
     */
    @Override
    public boolean prepare() {

        // Without a printer no document is built and the job reports failure.
        if (printer == null) {
            return false;
        }

        // Any exception during layout is logged under "print" and false is returned. d.finish() is
        // reached only when every step before it succeeded.
        try {

            User user = User.instance(activity);
            TextDocument d = printer.createTextDocument();
            d.newLine();

            d.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
            if (entidadeNome != null && !entidadeNome.isEmpty()) {
                d.text(entidadeNome);
            }
            else {
                // A placeholder is printed when the entity name is missing, which is the case
                // whenever the constructor found no selected service.
                d.text("##########");
            }

            d.newLine();

            d.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);

            d.text(activity.getString(R.string.nif_simples) + " ");
            if (entidadeNIF!= null && !entidadeNIF.isEmpty()) {
                d.text(entidadeNIF);
            }
            else {
                // Blank padding stands in for a missing NIF or phone, so the rest of the line
                // keeps its position.
                d.text("         ");
            }

            d.text(" " + activity.getString(R.string.tlf) + ".:");
            if (entidadeTelefone!= null && !entidadeTelefone.isEmpty()) {
                d.text(" " + entidadeTelefone);
            }
            else {
                d.text("         ");
            }

            if (entidadeEmail != null && !entidadeEmail.isEmpty()) {
                d.text(" " + entidadeEmail);
            }

            d.newLine();

            // Agente
            d.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            d.text(activity.getString(R.string.agente) + ":");
            if (agenteCodigo != null && !agenteCodigo.isEmpty()) {
                d.text(" " + agenteCodigo);
            }
            if (agenteNome != null && !agenteNome.isEmpty()) {
                d.text(" " + agenteNome);
            }
            d.newLine();

            // Talão
            d.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            d.text(activity.getString(R.string.talonario) + ": ");
            if (talonarioCodigo != null && !talonarioCodigo.isEmpty()) {
                d.text(talonarioCodigo);
            }

            d.newLine();

            // Exploração
            if (hasExploracaoNome()) {
                d.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                d.text(exploracaoNome);
                d.newLine();
            }

            d.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            d.text(activity.getString(R.string.exploracao) + ":");
            if (criador != null && !criador.isEmpty()) {
                d.text(" " + criador);
            }
            if (exploracao != null && !exploracao.isEmpty()) {
                d.text(" " + exploracao);
            }
            if (exploracaoBovinfor != null && !exploracaoBovinfor.isEmpty()) {
                d.text(" " + exploracaoBovinfor);
            }
            d.newLine();

            d.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);

            // Linha decorativa
            d.horizontalLine();

            // user.mostraPrecos() is checked three separate times: for this heading, for the
            // column set and for the total line. A change to price display must keep all three in
            // agreement.
            if (user.mostraPrecos()) {
                // Título CABEÇALHO opcional
                d.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                d.text(activity.getString(R.string.valor_do_documento));
                d.newLine();
            }

            // 2. Registo de serviços para faturar
            d.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);

            // Column widths below are fractions of this length and add up to 1.0 in both layouts.
            // For a length of 64, the article column gets 19.2 with prices and 25.6 without.
            int linha = d.length();

            // Título das colunas
            TextFormat[] formatos;
            if (user.mostraPrecos()) {

                // Cria formatações e respetivos títulos, incluindo preços
                formatos = new TextFormat[7];
                formatos[0] = new TextFormat(activity.getString(R.string.artigo), linha*0.30);
                formatos[1] = new TextFormat(activity.getString(R.string.descricao), linha*0.26);
                formatos[2] = new TextFormat(activity.getString(R.string.qtd), linha*0.09);
                formatos[3] = new TextFormat(activity.getString(R.string.un), linha*0.05);
                formatos[4] = new TextFormat(activity.getString(R.string.pun), linha*0.1);
                formatos[5] = new TextFormat(activity.getString(R.string.iva), linha*0.1);
                formatos[6] = new TextFormat(activity.getString(R.string.total), linha*0.1);
            }
            else {

                // Sem preços, apenas artigo, descrição e quantidade
                formatos = new TextFormat[3];
                formatos[0] = new TextFormat(activity.getString(R.string.artigo), linha*0.4);
                formatos[1] = new TextFormat(activity.getString(R.string.descricao), linha*0.4);
                formatos[2] = new TextFormat(activity.getString(R.string.qtd), linha*0.2);
            }

            // Títulos
            for(int i = 0; i < formatos.length; i++) {
                // Titles are printed in array order, which is the same order the body writes each
                // article's values.
                d.text(formatos[i].getTitle());
            }
            d.newLine();

            // Corpo dos artigos
            d.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);

            // Vários artigos
            if (servicos != null && servicos.size() > 0) {

                for(int i = 0; i < servicos.size(); ++i) {

                    // Linha a linha
                    Record registo = servicos.get(i);

                    // Nome do artigo
                    d.text(formatos[0].parse(registo.getOpt(ARTIGO_NOME)));

                    //  Descrição
                    d.text(formatos[1].parse(registo.getOpt(ARTIGO_DESCRICAO)));

                    //  Quantidade
                    d.text(formatos[2].parse(registo.getOpt(ARTIGO_QUANTIDADE)));

                    // The unit, unit price, VAT and total columns exist only in the seven-column
                    // layout, that is, when prices are shown.
                    if (formatos.length >= 7) {

                        //  Unidade
                        d.text(formatos[3].parse(registo.getOpt(ARTIGO_UNIDADE)));

                        //  PVP Unitário
                        d.text(formatos[4].parse(registo.getAsEuro(ARTIGO_VALOR_UNIDADE)));

                        //  Percentagem IVA
                        d.text(formatos[5].parse(registo.getAsPercentage(ARTIGO_VALOR_IVA)));

                        //  Valor Total
                        d.text(formatos[6].parse(registo.getAsEuro(ARTIGO_VALOR)));
                    }

                    // Nova linha
                    d.newLine();
                }
            }

            d.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
            d.horizontalLine();

            if (user.mostraPrecos()) {

                // Padrão
                d.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);

                d.text(activity.getString(R.string.valor_total) + ": ");

                d.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                // Prints the stored precoTotal from campo79, not a sum of the printed line totals.
                d.text(TextUtil.toEuro(precoTotal));
                d.newLine();
            }

            // Este documento não serve de Fatura
            d.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            d.text(activity.getString(R.string.este_documento_nao_serve_de_fatura));
            d.newLine();

            // Rodapé
            d.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            d.text(activity.getString(R.string.processado_por_rcampo) + " ");

            // Data do Talão
            if (talonarioDateTimeLocal != null) {
                // The date is printed only when the constructor loaded it, which happens only when
                // services were found.
                d.text(talonarioDateTimeLocal.str().dateTimeShort());
            }

            d.newLine();
            // Closes the document once the footer is written; only then does prepare report
            // success.
            d.finish();

            return true;
        }
        catch (Exception e) {
            Logger.me(this.getClass(), "print", e);
        }

        return false;
    }

}
