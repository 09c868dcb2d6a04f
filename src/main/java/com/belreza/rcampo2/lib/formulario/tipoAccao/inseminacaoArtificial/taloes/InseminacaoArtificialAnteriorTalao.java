/*
 * Builds a printable receipt for an earlier artificial insemination record that arrives as a JSON
 * object. The constructor stores the cow identifier and then calls fetch. fetch copies the JSON
 * fields and the user's entity details into fields, settles the bull's origin and breed, and
 * collects up to twenty service lines as InseminacaoArtificialServicoAnterior objects. prepare,
 * called through the PrinterJob base, checks valida and then writes the header, cow, bull, item
 * table and footer into the printer's TextDocument. The getters build short summary strings from
 * the same fields. setPossivelNovoCiclo clears the cow identifier, so valida and therefore prepare
 * fail after it is called.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes;

import android.app.Activity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontSize;
import com.belreza.rcampo2.hardware.printers.definitions.StyleFontWeight;
import com.belreza.rcampo2.hardware.printers.definitions.StyleUnderline;
import com.belreza.rcampo2.hardware.printers.models.TextDocument;
import com.belreza.rcampo2.hardware.printers.models.TextFormat;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.FormularioInseminacaoArtificial;
import com.belreza.rcampo2.lib.formulario.ui.PickResult;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeCustom;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InseminacaoArtificialAnteriorTalao extends PrinterJob {
    /**
     * Set only by setPossivelNovoCiclo, and nothing in this class sets it back to false.
     */
    private boolean novoCiclo;
    public Integer subcentro;
    public String subcentroNomeAbreviado;
    private String entidadeNome;
    private String entidadeNif;
    private String entidadeTelefone;
    private String entidadeEmail;
    private String agenteCodigo;
    private String agenteNome;
    private String exploracaoNif;
    private String exploracaoMarca;
    private String exploracaoNome;
    private String talaoCodigo;
    private DateTimeCustom dataHora;
    private Integer numeroIa;
    /**
     * Comes from the constructor argument, not from the JSON, and setPossivelNovoCiclo sets it to
     * null.
     */
    private String vacaSia;
    private String vacaNumeroCasa;
    private String vacaRaca;
    private String touroSia;
    private String touroNRaca;
    private String touroNome;
    private String touroNick;
    private String touroRacaNome;
    private int touroSexado;
    private String touroSexadoNome;
    /**
     * Read from "touroOrigem" but replaced in fetch by 1 or 2 when an inseminator or breeder
     * record is complete; touroOrigemNome and getOrigemData are derived from the final value.
     */
    private int touroOrigem;
    private String touroOrigemNome;
    private Float touroPrecoUnidade;
    private Float quantidade;
    private Float touroIva;
    private Float touroPrecoTotal;
    private Float precoTotal;
    private String dataPago;
    /**
     * Holds only services whose quantity is above zero, in srv1 to srv20 order, which is also the
     * order of the printed rows.
     */
    private final List<InseminacaoArtificialServicoAnterior> servicos = new ArrayList<>();
    private Integer dadoId;
    public String descricao;

    /**
     * Leaves every field unset, so valida returns false and prepare prints nothing until the
     * fields are filled.
     */
    public InseminacaoArtificialAnteriorTalao() {
        super(null);
    }

    /**
     * fetch never assigns vacaSia, so the cow identifier on the receipt is the caller's snirb
     * value and not a JSON field.
     */
    public InseminacaoArtificialAnteriorTalao(Activity activity, String snirb, JSONObject dados) {
        super(activity);

        this.vacaSia = snirb;

        fetch(dados);
    }

    /**
     * Clearing vacaSia makes valida fail from then on, so prepare returns false for a receipt
     * marked as a possible new cycle.
     */
    public void setPossivelNovoCiclo(String descricao) {
        this.novoCiclo = true;
        this.descricao = descricao;
        this.vacaSia = null;
    }

    public boolean isPossivelNovoCiclo() {
        return this.novoCiclo;
    }


    /**
     * Missing keys do not throw here: optString yields an empty string and optInt yields 0, so
     * absent text fields become empty rather than null. Any exception in the body is logged and
     * ends the method, keeping the fields assigned so far and a partly filled service list.
     */
    public void fetch(JSONObject dados) {

        if (dados == null) {
            return;
        }

        try {
            // The entity name, NIF, phone and e-mail come from the current user, not from the
            // record.
            User user = User.instance(activity);
            Database database = user.getDatabase();

            subcentro = dados.optInt("subcentro");
            subcentroNomeAbreviado = dados.optString("subcentroNomeAbreviado");
            entidadeNome = user.getEntidadeNome();
            entidadeNif = user.getEntidadeNIF();
            entidadeTelefone = user.getEntidadeTelefone();
            entidadeEmail = user.getEntidadeEmail();

            exploracaoNif = dados.optString("exploracaoNif");
            exploracaoMarca = dados.optString("exploracaoMarca");
            exploracaoNome = dados.optString("exploracaoNome");

            agenteCodigo = dados.optString("agenteCodigo");
            agenteNome = dados.optString("agenteNome");

            talaoCodigo = dados.optString("talao");
            dataHora = DateTimeCustom.instance(dados.optString("data"));
            numeroIa = dados.optInt("nIa");

            vacaNumeroCasa = dados.optString("vacaNumeroCasa");
            vacaRaca = dados.optString("vacaRaca");

            touroSia = dados.optString("touroSia");
            touroNick = dados.optString("touroNick");
            touroNome = dados.optString("touroNome");
            touroRacaNome = dados.optString("touroRacaNome");

            touroSexado = dados.optInt("touroSexado");
            touroSexadoNome = PickResult.getSexadoNome(activity, touroSexado);

            touroOrigem = dados.optInt("touroOrigem");
            dataPago = dados.optString("dataPago");

            // "_id" is read as text and converted, with null passed to TextUtil.toInteger as the
            // fallback value.
            dadoId = TextUtil.toInteger(dados.optString("_id"), null);
            // This first name uses the origin code exactly as read; it is recomputed after the
            // block below, which may replace touroOrigem.
            touroOrigemNome = FormularioInseminacaoArtificial.getOrigemNome(activity,touroOrigem);
            // A origem do touro é determinada pelos dados do inseminador ou, na falta destes, do criador
            if ((touroSia!=null && !touroSia.isEmpty())) {
                String[] stdaInseminador=null;
                // A record counts as complete when splitting on ";" gives at least eight parts.
                // The inseminator record wins and sets origin 1. The breeder record is tried only
                // when the inseminator record falls short, and sets origin 2. With neither
                // complete, the JSON origin stays.
                stdaInseminador = (dados.optString("touroInseminador")).split(";");
                if (stdaInseminador != null && stdaInseminador.length>=8) {
                    touroOrigem = 1;
                } else {
                    stdaInseminador = (dados.optString("touroCriador")).split(";");
                    if (stdaInseminador != null && stdaInseminador.length>=8) {
                        touroOrigem = 2;
                    }
                }
                // stdaInseminador now holds the accepted record, or the breeder split when both
                // fell short, so this test repeats the earlier one. The third field is the breed
                // code, e.g. "a;b;07;d;e;f;g;h" gives "07".
                if (stdaInseminador != null && stdaInseminador.length>=8) {
                    touroNRaca = stdaInseminador[2];
                    if (touroNRaca != null && !touroNRaca.isEmpty()) {
                        // Single quotes are doubled so the code stays inside the SQL string
                        // literal. Among racas rows with that code, the one with the latest data
                        // supplies the name, which replaces the touroRacaNome read from the JSON.
                        touroRacaNome = database.single("SELECT raca FROM racas WHERE n_raca = '" + touroNRaca.replace("'", "''") + "' ORDER BY data DESC LIMIT 1");
                    }
                }
            }
            // Recomputed so the printed and stored name matches the origin code chosen above.
            touroOrigemNome = FormularioInseminacaoArtificial.getOrigemNome(activity,touroOrigem);

            // Missing or unparseable amounts become 0, so these fields are non-null after a
            // successful fetch; valida then needs quantidade above 0 or at least one service.
            touroPrecoUnidade = TextUtil.toFloat(dados.optString("touroPrecoUnidade"), 0F);
            quantidade = TextUtil.toFloat(dados.optString("quantidade"), 0F);
            touroIva = TextUtil.toFloat(dados.optString("touroIva"), 0F);
            touroPrecoTotal = TextUtil.toFloat(dados.optString("touroPrecoTotal"), 0F);
            precoTotal = TextUtil.toFloat(dados.optString("precoTotal"), 0F);

            // Keys srv1 through srv20 are scanned and gaps are allowed, so an absent srv2 with a
            // present srv3 still yields one service, numbered 3.
            for (int i = 1; i <= 20; i++) {
                String str = dados.optString("srv" + i);
                if (str != null && !str.isEmpty()) {
                    InseminacaoArtificialServicoAnterior servico = new InseminacaoArtificialServicoAnterior(activity, i, str);
                    if (servico.valido()) {
                        servicos.add(servico);
                    }
                }
            }
        } catch (Exception e) {
            Logger.me(getClass(), "fetch", e);
        }
    }

    /**
     * Requires a non-empty farm NIF and cow identifier, plus something to bill: a positive bull
     * quantity or at least one kept service. For example, quantidade 0 with a valid srv1 passes.
     */
    public boolean valida() {
        return (exploracaoNif != null && !exploracaoNif.isEmpty()) &&
                (vacaSia != null && !vacaSia.isEmpty()) &&
                ((quantidade != null && quantidade.compareTo(0F) > 0) || servicos.size() > 0);
    }

    /**
     * Returns true when either date is missing or has no date-time, so undated records count as
     * earlier. Otherwise it returns true only when dataHora is strictly before ref, and false when
     * the two are equal.
     */
    public boolean anterior(DateTimeLocal ref) {
        return ((dataHora == null || !dataHora.hasDateTime() || ref == null || !ref.hasDateTime()) || dataHora.compareTo(ref) < 0);
    }

    /**
     * Prepara o talão para impressão.
     */
    @Override
    public boolean prepare() {

        // Returns false without writing when no printer is attached or valida fails; any exception
        // while building the document is logged and also gives false.
        if (printer != null && valida()) {
            try {
                User user = User.instance(activity);
                String label;

                TextDocument document = printer.createTextDocument();

                document.newLine();

                document.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                //Cabeçalho
                if (entidadeNome != null && !entidadeNome.isEmpty()) {
                    document.text(entidadeNome);
                } else {
                    // The placeholder keeps the header line printed when the entity has no name.
                    document.text("##########");
                }

                document.newLine();
                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);

                label = (activity.getString(R.string.nif_simples) + " ");
                document.text(label);
                if (entidadeNif != null && !entidadeNif.isEmpty()) {
                    document.text(entidadeNif);
                } else {
                    // Nine spaces stand in for a missing NIF so the line keeps its width up to the
                    // phone label; a missing phone is padded the same way.
                    document.text("         ");
                }

                label = (" " + activity.getString(R.string.tlf));
                document.text(label);
                if (entidadeTelefone != null && !entidadeTelefone.isEmpty()) {
                    document.text(entidadeTelefone);
                } else {
                    document.text("         ");
                }

                if (entidadeEmail != null && !entidadeEmail.isEmpty()) {
                    document.text(" " + entidadeEmail);
                }

                document.newLine();

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
                document.horizontalLine();

                document.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                document.text(activity.getString(R.string.inseminacao_artificial));

                document.newLine();

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.agente) + ":");

                document.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                if (agenteCodigo != null && !agenteCodigo.isEmpty()) {
                    document.text(" " + agenteCodigo);
                }
                if (agenteNome != null && !agenteNome.isEmpty()) {
                    document.text(" " + agenteNome);
                }

                document.newLine();

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.talonario) + ": ");
                if (talaoCodigo != null && !talaoCodigo.isEmpty()) {
                    document.text(talaoCodigo);
                }

                document.newLine();

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.exploracao) + ":");
                if (exploracaoNif != null && !exploracaoNif.isEmpty()) {
                    document.text(" " + exploracaoNif);
                }
                if (exploracaoMarca != null && !exploracaoMarca.isEmpty()) {
                    document.text(" " + exploracaoMarca);
                }
                document.newLine();
                if (exploracaoNome != null && !exploracaoNome.isEmpty()) {
                    document.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                    document.text(exploracaoNome);
                    document.newLine();
                }

                document.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.snirb) + ": ");
                if (vacaSia != null && !vacaSia.isEmpty()) {
                    document.text(vacaSia);
                }
                // The slash is written only when both values are present, so a lone value prints
                // without it; the bull and type/origin lines follow the same pattern.
                if (vacaNumeroCasa != null && !vacaNumeroCasa.isEmpty()) {
                    if (vacaSia != null && !vacaSia.isEmpty()) {
                        document.text("/");
                    }
                    document.text(vacaNumeroCasa);
                }

                document.newLine();

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.raca) + ": ");
                if (vacaRaca != null && !vacaRaca.isEmpty()) {
                    document.text(vacaRaca);
                }

                document.newLine();

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.data) + ": ");
                // When dataHora is null, the date label prints with no value after it.
                if (dataHora != null) {
                    document.text(dataHora.str().dateTimeShort());
                }

                document.newLine();

                document.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.n_ia) + ": ");
                if (numeroIa != null) {
                    document.text(numeroIa.toString());
                }

                document.newLine();
                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
                document.horizontalLine();

                document.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                document.text(activity.getString(R.string.touro_semen));
                document.newLine();

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.snirb) + ": ");
                if (touroSia != null && !touroSia.isEmpty()) {
                    document.text(touroSia);
                }
                if (touroNick != null && !touroNick.isEmpty()) {
                    if (touroSia != null && !touroSia.isEmpty()) {
                        document.text("/");
                    }
                    document.text(touroNick);
                }

                document.newLine();

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.raca) + ": ");
                if (touroRacaNome != null && !touroRacaNome.isEmpty()) {
                    document.text(touroRacaNome);
                }

                document.newLine();

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.tipo_origem) + ": ");
                if (touroSexadoNome != null && !touroSexadoNome.isEmpty()) {
                    document.text(touroSexadoNome);
                }
                if (touroOrigemNome != null && !touroOrigemNome.isEmpty()) {
                    if (touroSexadoNome != null && !touroSexadoNome.isEmpty()) {
                        document.text("/");
                    }
                    document.text(touroOrigemNome);
                }

                document.newLine();
                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
                document.horizontalLine();

                // The price heading, the price columns and the total each call user.mostraPrecos()
                // separately.
                if (user.mostraPrecos()) {
                    document.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                    document.text(activity.getString(R.string.valor_do_documento));
                    document.newLine();
                }

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
                // Column widths are fractions of document.length(), read while the underlined
                // style is active.
                final int documentLenght = document.length();
                // Colunas da tabela de artigos, com largura proporcional à linha
                TextFormat[] textFormat;
                // The seven fractions sum to 1.0, and so do the three used without prices. For a
                // length of 40, the article column gets 40 * 0.3 = 12.0 with prices or 40 * 0.4 =
                // 16.0 without.
                if (user.mostraPrecos()) {
                    textFormat = new TextFormat[7];
                    textFormat[0] = new TextFormat(activity.getString(R.string.artigo), documentLenght * 0.3);
                    textFormat[1] = new TextFormat(activity.getString(R.string.descricao), documentLenght * 0.26);
                    textFormat[2] = new TextFormat(activity.getString(R.string.qtd), documentLenght * 0.09);
                    textFormat[3] = new TextFormat(activity.getString(R.string.un), documentLenght * 0.05);
                    textFormat[4] = new TextFormat(activity.getString(R.string.pun), documentLenght * 0.1);
                    textFormat[5] = new TextFormat(activity.getString(R.string.iva), documentLenght * 0.1);
                    textFormat[6] = new TextFormat(activity.getString(R.string.total), documentLenght * 0.1);
                } else {
                    textFormat = new TextFormat[3];
                    textFormat[0] = new TextFormat(activity.getString(R.string.artigo), documentLenght * 0.4);
                    textFormat[1] = new TextFormat(activity.getString(R.string.descricao), documentLenght * 0.4);
                    textFormat[2] = new TextFormat(activity.getString(R.string.qtd), documentLenght * 0.2);
                }
                // The titles are written in the underlined style set above; the style returns to
                // plain before the data rows.
                for (int i = 0; i < textFormat.length; i++) {
                    document.text(textFormat[i].getTitle());
                }
                document.newLine();
                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                // The bull fills the first row: its SIA in the article column, its nick as the
                // description, and quantidade as Float text, so 1 prints as "1.0".
                document.text(textFormat[0].parse(touroSia));
                document.text(textFormat[1].parse(touroNick));
                document.text(textFormat[2].parse(quantidade != null ? quantidade.toString() : ""));

                // The array length tells whether prices are shown, since only the price branch
                // built seven columns.
                if (textFormat.length >= 7) {
                    document.text(textFormat[3].parse("UN"));
                    document.text(textFormat[4].parse(TextUtil.toEuro(touroPrecoUnidade)));
                    document.text(textFormat[5].parse(TextUtil.toPercentage(touroIva)));
                    document.text(textFormat[6].parse(TextUtil.toEuro(touroPrecoTotal)));
                }
                document.newLine();
                // Each kept service gets one row in the same columns; its unit comes from the
                // service object.
                for (int i = 0; i < servicos.size(); i++) {

                    InseminacaoArtificialServicoAnterior servico = servicos.get(i);
                    document.text(textFormat[0].parse(servico.getNome()));
                    document.text(textFormat[1].parse(servico.getDescricao()));
                    document.text(textFormat[2].parse(servico.getStrQuantidade()));
                    // Colunas de preços só quando estão presentes
                    if (textFormat.length >= 7) {
                        document.text(textFormat[3].parse(servico.getUnidade()));
                        document.text(textFormat[4].parse(servico.getStrPrecoUnidade()));
                        document.text(textFormat[5].parse(servico.getStrIva()));
                        document.text(textFormat[6].parse(servico.getStrPrecoTotal()));
                    }
                    document.newLine();
                }
                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
                document.horizontalLine();
                if (user.mostraPrecos()) {
                    document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                    document.text(activity.getString(R.string.valor_total) + ": ");
                    document.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                    document.text(TextUtil.toEuro(precoTotal));
                    // The paid date is printed as received, with no reformatting.
                    if (dataPago != null && !dataPago.isEmpty()) {
                        document.text(" (" + activity.getString(R.string.pago_em) + " " + dataPago + ")");
                    }
                    document.newLine();
                }

                document.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.este_documento_nao_serve_de_fatura));
                document.newLine();

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                document.text(activity.getString(R.string.artigos_colocados_em) + " ");
                if (dataHora != null) {
                    // Only the date part is printed here, while the earlier date line used the
                    // short date-time.
                    document.text(dataHora.str().date());
                }

                document.newLine();

                document.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                // The print timestamp is the current local time, not the record's date.
                document.text(activity.getString(R.string.impresso_pelo_rcampo) + " " + DateTimeLocal.instance().str().dateTimeShort());

                document.newLine();
                document.finish();

                return true;

            } catch (Exception e) {
                Logger.me(getClass(), "prepare", e);
            }
        }

        return false;
    }

    public DateTimeLocal getData() {
        DateTimeLocal data = DateTimeLocal.instance(dataHora);
        data.onlyDate_2();
        return data;
    }

    /**
     * Starts from the localized label and appends each present part after a space. Empty values
     * and the text "null" in any letter case are left out, so SIA "A1" with house number "45"
     * gives the label plus " A1 45".
     */
    public String getReceptora() {
        String receptora = activity.getString(R.string.recetora);
        if (vacaSia != null && !vacaSia.isEmpty() && !vacaSia.equalsIgnoreCase("null")) {
            receptora += " " + vacaSia;
        }
        if (vacaNumeroCasa != null && !vacaNumeroCasa.isEmpty() && !vacaNumeroCasa.equalsIgnoreCase("null")) {
            receptora += " " + vacaNumeroCasa;
        }
        return receptora;
    }

    /**
     * Uses the same skipping rule as getReceptora, and the sexed-type name is added after " / ".
     */
    public String getSemen() {
        String semen = activity.getString(R.string.semen);
        if (touroSia != null && !touroSia.isEmpty() && !touroSia.equalsIgnoreCase("null")) {
            semen += " " + touroSia;
        }
        if (touroNick != null && !touroNick.isEmpty() && !touroNick.equalsIgnoreCase("null")) {
            semen += " " + touroNick;
        }
        if (touroSexadoNome != null && !touroSexadoNome.isEmpty() && !touroSexadoNome.equalsIgnoreCase("null")) {
            semen += " " + "/" + " " + touroSexadoNome;
        }
        return semen;
    }

    /**
     * The origin name is computed again from touroOrigem after fetch's override, rather than read
     * from touroOrigemNome. The full date-time is appended only when dataHora has one.
     */
    public String getOrigemData() {
        String origemData;
        String origemNome = FormularioInseminacaoArtificial.getOrigemNome(activity,touroOrigem);
        origemData = activity.getString(R.string.origem) + " " + origemNome;
        if (dataHora != null && dataHora.hasDateTime()) {
            origemData += " / " + dataHora.str().dateTime();
        }
        return origemData;
    }

    /**
     * Returns "0" for a null, zero or negative quantity; otherwise it returns the Float text, such
     * as "2.5".
     */
    public String getQuantidade() {
        return (quantidade != null && quantidade.compareTo(0F) > 0) ? quantidade.toString() : "0";
    }

}
