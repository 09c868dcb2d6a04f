/*
 * Builds a printable receipt for one artificial insemination record, for a printer reached through
 * PrinterJob. The constructor reads the record from dados joined with criadores and the animal's
 * plan row from planos. It copies what the receipt shows into package fields and assembles the
 * artigos list: a semen row when a bull SIA is known, then one row per charged service. prepare()
 * later reads only those fields to lay out a TextDocument, so it relies on the constructor having
 * run. The small query methods let callers check which sections apply before printing.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes;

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
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.FormularioInseminacaoArtificial;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.InseminacaoArtificialSemen;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

/**
 * Each instance is bound to one record id at construction, and its fields act as the snapshot that
 * prepare() prints.
 */
public class InseminacaoArtificialTalao extends PrinterJob {
    /**
     * Built from the same record as the other fields; its valido() result decides whether the
     * current insemination, the bull and the previous insemination sections appear at all.
     */
    private InseminacaoArtificialSemen semen;
    /**
     * Service rows produced by getServicos; they are also appended to artigos, so the printed
     * table reads them from there.
     */
    private Records servicos;

    /**
     * Item table rows in print order: the optional semen row first, then the service rows. It is
     * created in every constructor run, so it is never null once construction finishes.
     */
    Records artigos;

    String entidadeNome;
    String entidadeEmail;
    String entidadeNIF;
    String entidadeTelefone;

    String guiaTransporte;

    String agenteCodigo;
    String agenteNome;

    String talonarioCodigo;
    /**
     * One date serves three places on the receipt: the IA date line, the "paid on" note next to
     * the total, and the footer lines.
     */
    DateTimeLocal talonarioDateTimeLocal;

    String criador;
    String exploracao;
    String exploracaoNome;
    String exploracaoBovinfor;
    String sellaviaNConta;

    String vacaSia;
    String vacaNick;
    String vacaNumeroCasa;
    String vacaRaca;

    /**
     * Stays null when the semen is not valid, and the IA number is then left out of the receipt.
     */
    String iaNumero;

    // semen
    String touroSia;
    String touroNick;
    String touroRaca;
    String touroSexado;
    String touroOrigem;

    String touroAnteriorData;
    String touroAnteriorSia;
    String touroAnteriorNick;
    String touroAnteriorRaca;
    String touroAnteriorAgente;

    /**
     * Set only for records whose tipo is 730; for any other tipo it keeps the Java default of
     * false, so no payment note is printed.
     */
    boolean pago;
    /**
     * The three prices default to 0f when their columns are missing. precoTotal is printed as the
     * document total as read, and it is not summed from the rows.
     */
    float precoSemenUnidade;
    float precoSemenTotal;
    float precoTotal;
    String quantidadeAplicada;


    // RETORNA RECORDS DE TALAO
    private Records getServicos(Record ia) {
        // Left empty when Database.have rejects the record, so callers always get a list rather
        // than null.
        Records records = new Records();

        if (Database.have(ia)) {
            // Counts every slot, including skipped ones, so a row's name reflects its slot
            // position: if campo51 is 0 and campo52 is 2, the only row is named with index 2.
            int indiceServico = 1;
            // campo51..campo70: quantidades; campo71..campo90: "valor;iva;descricao;total"
            for (int i = 51, j = i + 20; i <= 70; i++, j++) {
                int quantidade = ia.getAsInt("campo" + i);
                String[] values = ia.getOpt("campo" + j).split(";");

                float valorUn = 0f;
                String descricao = "";
                float iva = 0;
                float total = 0;

                // A detail string with fewer than four parts leaves the zero and empty defaults in
                // place. For example "10;23;Desc;12.3" gives valorUn 10, iva 23, descricao "Desc",
                // total 12.3.
                if (values != null && values.length >= 4) {
                    // Each number is converted with 0f passed as the fallback, so one malformed
                    // part zeroes only that value.
                    valorUn = TextUtil.toFloat(values[0], 0f);
                    iva = TextUtil.toFloat(values[1], 0f);
                    descricao = values[2];
                    total = TextUtil.toFloat(values[3], 0f);
                }

                // Only slots with a positive quantity produce a row. Zero or negative quantities
                // are dropped, but the slot still consumes an index.
                if (quantidade > 0) {
                    Record artigo = new Record();

                    // The row name combines the localized service label and the slot index. The
                    // fixed "UN" unit and the three values fill the price columns in prepare().
                    artigo.add("nome", activity.getString(R.string.servico) + " " + indiceServico);
                    artigo.add("descricao", descricao);
                    artigo.add("quantidade", quantidade);
                    artigo.add("unidade", "UN");
                    artigo.add("valor_unidade", valorUn);
                    artigo.add("valor_iva", iva);
                    artigo.add("valor", total);

                    records.add(artigo);
                }

                indiceServico++;
            }
        }

        return records;
    }

    public InseminacaoArtificialTalao(Activity activity, String id) {
        // Converts the text id with TextUtil.toLong and delegates, so both constructors share one
        // path.
        this(activity, TextUtil.toLong(id));
    }

    public InseminacaoArtificialTalao(Activity activity, Long id) {
        super(activity);

        // A null, zero or negative id becomes "-1". For example id 0 gives "-1", so the WHERE
        // clause always receives a numeric literal.
        String id_dados = id != null && id.compareTo(0L) > 0 ? String.valueOf(id) : "-1";
        User user = User.instance(activity);
        Database database = user.getDatabase();

        guiaTransporte = user.getGuiaTransporte();

        // The record is matched to its breeder on both NIF and exploitation, which supplies
        // criador_nome, cod_expl and sellavia_nconta for the header.
        Record ia = database.simple("SELECT d.*, c.nome AS criador_nome, c.cod_expl, c.sellavia_nconta FROM dados AS d INNER JOIN criadores AS c ON d.criador = c.nif AND d.expl = c.expl WHERE d._id = " + id_dados + " LIMIT 1");
        // Fetches the animal's plan row of tipo 1000 for the same animal and exploitation. Single
        // quotes are doubled so each value stays inside its SQL string literal.
        Record plano = database.simple("SELECT a.*, r.especie, r.raca FROM planos AS a LEFT JOIN racas AS r ON a.campo21 = r.id_especie AND a.campo23 = r.n_raca WHERE a.tipo = 1000 AND a.animal = '" + ia.getOpt("animal").replace("'", "''") + "' AND a.expl = '" + ia.getOpt("expl").replace("'", "''") + "' LIMIT 1");

        semen = new InseminacaoArtificialSemen(activity, ia);

        // Services are read before the check below because the receipt is built when there is
        // valid semen or at least one service.
        servicos = getServicos(ia);

        // Created before the check so hasArtigos() and prepare() have a list to read even when the
        // condition fails.
        artigos = new Records();

        // When neither semen nor services exist, every text field stays null. prepare() still
        // runs, printing placeholders, blanks and an empty item table.
        if (semen.valido() || (servicos != null && servicos.size() > 0)) {
            entidadeNome = user.getEntidadeNome();
            entidadeEmail = user.getEntidadeEmail();
            entidadeNIF = user.getEntidadeNIF();
            entidadeTelefone = user.getEntidadeTelefone();

            agenteCodigo = user.getCodigoAgente();
            agenteNome = user.getFirstAndLastName();

            talonarioCodigo = ia.getOpt("campo100");
            talonarioDateTimeLocal = FormularioInseminacaoArtificial.getDataIa(ia);

            criador = ia.getOpt("criador");
            exploracao = ia.getOpt("expl");
            exploracaoNome = ia.getOpt("criador_nome");
            exploracaoBovinfor = ia.getOpt("cod_expl");
            sellaviaNConta = ia.get("sellavia_nconta");

            // The plan's own SIA wins. When the plan has no campo1, the animal identifier stored
            // on the insemination record is used instead.
            vacaSia = plano.hasValue("campo1") ? plano.getOpt("campo1") : ia.getOpt("animal");
            vacaNick = plano.getOpt("campo20");
            vacaNumeroCasa = plano.getOpt("campo13");
            vacaRaca = plano.getOpt("raca");

            // Bull fields are filled only for valid semen. Otherwise touroSia stays null, which
            // also stops the semen row from being added below.
            if (semen.valido()) {
                // The stored count is incremented by one, e.g. campo21 = 2 prints "3".
                iaNumero = String.valueOf(ia.getAsInt("campo21") + 1);

                touroSia = semen.getSia();
                touroNick = semen.getNick();
                touroRaca = semen.getRaca();
                touroSexado = semen.getSexadoNome();
                touroOrigem = FormularioInseminacaoArtificial.getOrigemNome(activity, ia.getAsInt("campo33"));
            }

            // Previous insemination data is read even without valid semen, but prepare() prints it
            // only inside the bull section.
            touroAnteriorData = ia.get("campo22");
            touroAnteriorSia = ia.get("campo23");
            touroAnteriorNick = ia.get("campo24");
            touroAnteriorRaca = ia.get("campo25");
            touroAnteriorAgente = ia.get("campo26");

            if (ia.getAsInt("tipo") == 730) {
                pago = ia.getAsBoolean("campo39");
            }
            precoSemenUnidade = ia.getAsFloat("campo97", 0f);
            precoSemenTotal = ia.getAsFloat("campo98", 0f);
            precoTotal = ia.getAsFloat("campo99", 0f);
            // Defaults to "0" when campo36 is empty. It is stored on the semen row as text, while
            // service rows store an int, and both print through getOpt.
            quantidadeAplicada = ia.get("campo36", "0");

            // The semen row exists only when a bull SIA was set above, which in turn needs valid
            // semen.
            if (TextUtil.have(touroSia)) {
                Record artigoSemen = new Record();
                artigoSemen.add("nome", touroSia);
                artigoSemen.add("descricao", touroNick);
                artigoSemen.add("quantidade", quantidadeAplicada);
                artigoSemen.add("unidade", "UN");
                artigoSemen.add("valor_unidade", precoSemenUnidade);
                // The semen row's VAT comes from the semen object rather than from the record's
                // price columns.
                artigoSemen.add("valor_iva", semen.getIva());
                artigoSemen.add("valor", precoSemenTotal);

                artigos.add(artigoSemen);
            }

            // Appending after the semen row keeps it first in the printed table.
            artigos.add(servicos);
        }
    }

    /**
     * Uses the previous bull's SIA as the sole sign that an earlier insemination exists. prepare()
     * relies on it to choose between the detail block and the "none" message.
     */
    public boolean temInseminacaoAnterior() {
        return TextUtil.have(touroAnteriorSia);
    }

    /**
     * True when Database.have accepts the artigos list built by the constructor.
     */
    public boolean hasArtigos() {
        return Database.have(artigos);
    }

    /**
     * Returns the same heading that prepare() prints above the animal block, so on-screen titles
     * match the receipt.
     */
    public String getVacaTitulo() {
        if (semen != null && semen.valido()) {
            return activity.getString(R.string.inseminacao_artificial_atual);
        } else {
            return activity.getString(R.string.animal);
        }
    }

    /**
     * Returns null when there is no valid semen, matching the receipt, which then omits the bull
     * section entirely.
     */
    public String getTouroTitulo() {
        if (semen != null && semen.valido()) {
            return activity.getString(R.string.touro_semen);
        } else {
            return null;
        }
    }

    public boolean temInseminacao() {
        return semen != null && semen.valido();
    }

    /**
     * Renders the fields captured by the constructor in a fixed order: entity header, agent and
     * booklet lines, exploitation, animal, bull and previous IA, item table, total and footer.
     * Returns true only after doc.finish() completes.
     */
    @Override
    public boolean prepare() {
        // With no printer assigned there is nothing to build a document on, so the job reports
        // failure without logging.
        if (printer == null) {
            return false;
        }

        try {
            User user = User.instance(activity);

            TextDocument doc = printer.createTextDocument();

            doc.newLine();
            doc.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
            if (entidadeNome != null && !entidadeNome.isEmpty()) {
                doc.text(entidadeNome);
            } else {
                // A run of hashes keeps the bold title line visible when no entity name is
                // configured.
                doc.text("##########");
            }
            doc.newLine();

            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);

            doc.text(activity.getString(R.string.nif_simples) + " ");
            if (entidadeNIF != null && !entidadeNIF.isEmpty()) {
                doc.text(entidadeNIF);
            } else {
                // Blank padding keeps the phone label in roughly the same position when the NIF is
                // missing.
                doc.text("         ");
            }

            doc.text(" " + activity.getString(R.string.tlf));
            if (entidadeTelefone != null && !entidadeTelefone.isEmpty()) {
                doc.text(" " + entidadeTelefone);
            } else {
                // Same padding for a missing phone. The e-mail, by contrast, is printed only when
                // present.
                doc.text("         ");
            }
            if (entidadeEmail != null && !entidadeEmail.isEmpty()) {
                doc.text(" " + entidadeEmail);
            }
            doc.newLine();

            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            doc.text(activity.getString(R.string.agente) +":");
            doc.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            if (agenteCodigo != null && !agenteCodigo.isEmpty()) {
                doc.text(" "  + agenteCodigo);
            }
            if (agenteNome != null && !agenteNome.isEmpty()) {
                doc.text(" " + agenteNome);
            }
            doc.newLine();

            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            doc.text(activity.getString(R.string.talonario) + ": ");
            if (talonarioCodigo != null && !talonarioCodigo.isEmpty()) {
                // The code switches to FONT_A only when a code exists. Without one, the line stays
                // in FONT_B with just the label.
                doc.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                doc.text(talonarioCodigo);
            }
            doc.newLine();

            // The transport guide line is omitted entirely when the user has none, unlike the
            // agent and booklet lines, which always print their labels.
            if (guiaTransporte != null && !guiaTransporte.isEmpty()) {
                doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                doc.text(activity.getString(R.string.guia_transporte) + ": ");
                doc.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                doc.text(guiaTransporte);
                doc.newLine();
            }

            if (exploracaoNome != null && !exploracaoNome.isEmpty()) {
                doc.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                doc.text(exploracaoNome);
                doc.newLine();
            }

            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            doc.text(activity.getString(R.string.exploracao) +":");
            if (criador != null && !criador.isEmpty()) {
                doc.text(" " + criador);
            }
            if (exploracao != null && !exploracao.isEmpty()) {
                doc.text(" " + exploracao);
            }
            if (exploracaoBovinfor != null && !exploracaoBovinfor.isEmpty()) {
                doc.text(" " + exploracaoBovinfor);
            }
            doc.newLine();

            // Each separator is drawn with UNDERLINE_2 applied, and the next block resets the
            // style before writing text.
            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
            doc.horizontalLine();

            doc.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
            if (semen != null && semen.valido()) {
                doc.text(activity.getString(R.string.inseminacao_artificial_atual));
            } else {
                doc.text(activity.getString(R.string.animal));
            }
            doc.newLine();

            doc.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            doc.text(activity.getString(R.string.snirb) +": ");
            if (vacaSia != null && !vacaSia.isEmpty()) {
                doc.text(vacaSia);
            }
            if (vacaNick != null && !vacaNick.isEmpty()) {
                // A slash is inserted only between parts that are present. SIA "PT1" with house
                // number "12" and no nick prints "PT1/12", while house number alone prints "12".
                if (vacaSia != null && !vacaSia.isEmpty()) {
                    doc.text("/");
                }
                doc.text(vacaNick);
            }
            if (vacaNumeroCasa != null && !vacaNumeroCasa.isEmpty()) {
                if (vacaSia != null && !vacaSia.isEmpty()) {
                    doc.text("/");
                } else if (vacaNick != null && !vacaNick.isEmpty()) {
                    doc.text("/");
                }
                doc.text(vacaNumeroCasa);
            }
            doc.newLine();

            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            doc.text(activity.getString(R.string.raca) +": ");
            if (vacaRaca != null && !vacaRaca.isEmpty()) {
                doc.text(vacaRaca);
            }

            doc.newLine();

            // The date and IA number line belongs only to a current insemination, so a
            // services-only receipt skips it.
            if (semen != null && semen.valido()) {
                doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                doc.text(activity.getString(R.string.data) + ": " );
                if (talonarioDateTimeLocal != null) {
                    doc.text(talonarioDateTimeLocal.str().dateTimeShort());
                }
                doc.text(" " + activity.getString(R.string.n_ia) +": ");
                if (iaNumero != null && !iaNumero.isEmpty()) {
                    doc.text(iaNumero);
                }
                doc.newLine();
            }

            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
            doc.horizontalLine();

            // The bull block and the previous insemination block print together, and only for
            // valid semen.
            if (semen != null && semen.valido()) {
                doc.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                doc.text(activity.getString(R.string.touro_semen));
                doc.newLine();

                doc.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                doc.text(activity.getString(R.string.snirb) +": ");
                if (touroSia != null && !touroSia.isEmpty()) {
                    doc.text(touroSia);
                }
                doc.text(" " + activity.getString(R.string.nick) +": ");
                if (touroNick != null && !touroNick.isEmpty()) {
                    doc.text(touroNick);
                }
                doc.newLine();

                doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                doc.text(activity.getString(R.string.raca) + ": ");
                if (touroRaca != null && !touroRaca.isEmpty()) {
                    doc.text(touroRaca);
                }
                doc.newLine();

                doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                doc.text(activity.getString(R.string.tipo_origem) + ": ");
                if (touroSexado != null && !touroSexado.isEmpty()) {
                    doc.text(touroSexado);
                }
                // The slash is printed even if both sides are empty, so this line always shows the
                // separator.
                doc.text("/");
                if (touroOrigem != null && !touroOrigem.isEmpty()) {
                    doc.text(touroOrigem);
                }
                doc.newLine();

                doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
                doc.horizontalLine();

                doc.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                doc.text(activity.getString(R.string.inseminacao_artificial_anterior));
                doc.newLine();

                // Without a previous bull SIA, a single message replaces the date, agent, SIA,
                // nick and breed lines.
                if (temInseminacaoAnterior()) {
                    doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                    doc.text(activity.getString(R.string.data) + ": ");
                    if (touroAnteriorData != null && !touroAnteriorData.isEmpty()) {
                        doc.text(touroAnteriorData);
                    }
                    doc.text(" " + activity.getString(R.string.agente) + ": ");
                    if (touroAnteriorAgente != null && !touroAnteriorAgente.isEmpty()) {
                        doc.text(touroAnteriorAgente);
                    }
                    doc.newLine();

                    doc.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                    doc.text(activity.getString(R.string.snirb) + ": ");
                    if (touroAnteriorSia != null && !touroAnteriorSia.isEmpty()) {
                        doc.text(touroAnteriorSia);
                    }
                    doc.text(" " + activity.getString(R.string.nick) + ": ");
                    if (touroAnteriorNick != null && !touroAnteriorNick.isEmpty()) {
                        doc.text(touroAnteriorNick);
                    }
                    doc.newLine();

                    doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                    doc.text(activity.getString(R.string.raca) + ": ");
                    if (touroAnteriorRaca != null && !touroAnteriorRaca.isEmpty()) {
                        doc.text(touroAnteriorRaca);
                    }
                    doc.newLine();
                } else {
                    doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                    doc.text(activity.getString(R.string.nao_houve_nenhuma_inseminacao_anterior));
                    doc.newLine();
                }

                doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
                doc.horizontalLine();
            }

            // The user's price setting controls both this heading and the seven-column layout and
            // total below.
            if (user.mostraPrecos()) {
                doc.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                doc.text(activity.getString(R.string.valor_do_documento));
                doc.newLine();
            }

            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
            // Width is measured after FONT_B is set, so the columns are sized for the font the
            // table uses. Both layouts' fractions add up to the full width:
            // .30+.26+.09+.05+.10+.10+.10 and .40+.40+.20.
            int width = doc.length();
            TextFormat[] tfs;
            if (user.mostraPrecos()) {
                tfs = new TextFormat[7];
                tfs[0] = new TextFormat(activity.getString(R.string.artigo), width * .30);
                tfs[1] = new TextFormat(activity.getString(R.string.descricao), width * .26);
                tfs[2] = new TextFormat(activity.getString(R.string.qtd), width * .09);
                tfs[3] = new TextFormat(activity.getString(R.string.un), width * .05);
                tfs[4] = new TextFormat(activity.getString(R.string.pun), width * .10);
                tfs[5] = new TextFormat(activity.getString(R.string.iva), width * .10);
                tfs[6] = new TextFormat(activity.getString(R.string.total), width * .10);
            } else {
                tfs = new TextFormat[3];
                tfs[0] = new TextFormat(activity.getString(R.string.artigo), width * .40);
                tfs[1] = new TextFormat(activity.getString(R.string.descricao), width * .40);
                tfs[2] = new TextFormat(activity.getString(R.string.qt), width * .20);
            }

            // Header titles print in column order on one line, with TextFormat handling each
            // column's width.
            for (int i = 0; i < tfs.length; i++) {
                doc.text(tfs[i].getTitle());
            }
            doc.newLine();

            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            // Each article prints as one line. The index walks the columns in the same order as
            // tfs, so the row parts stay aligned with the headers.
            for (int i = 0; i < artigos.size(); i++) {
                Record artigo = artigos.get(i);
                int index = 0;
                doc.text(tfs[index++].parse(artigo.getOpt("nome")));
                doc.text(tfs[index++].parse(artigo.getOpt("descricao")));
                doc.text(tfs[index++].parse(artigo.getOpt("quantidade")));
                // The unit, unit price, VAT and total columns exist only in the seven-column
                // layout. The three-column layout stops after the quantity.
                if (tfs.length >= 7) {
                    doc.text(tfs[index++].parse(artigo.getOpt("unidade")));
                    // Prices are formatted as euro amounts and VAT as a percentage by the record
                    // getters before being fitted to their columns.
                    doc.text(tfs[index++].parse(artigo.getAsEuro("valor_unidade")));
                    doc.text(tfs[index++].parse(artigo.getAsPercentage("valor_iva")));
                    doc.text(tfs[index++].parse(artigo.getAsEuro("valor")));
                }
                doc.newLine();
            }
            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.UNDERLINE_2);
            doc.horizontalLine();

            // The total shown is precoTotal read from campo99, independent of the row values
            // printed above.
            if (user.mostraPrecos()) {
                doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
                doc.text(activity.getString(R.string.valor_total) + ": ");
                doc.style(StyleFontSize.FONT_A, StyleFontWeight.BOLD, StyleUnderline.NONE);
                doc.text(TextUtil.toEuro(precoTotal));
                // The paid note needs both the paid flag and a known date. For example a tipo 730
                // record with campo39 set and a date prints "(... <date>)" after the total.
                if (pago && talonarioDateTimeLocal != null) {
                    doc.text(" (" + activity.getString(R.string.pago_em) + " " + talonarioDateTimeLocal.str().date() + ")");
                }
                doc.newLine();
            }

            doc.style(StyleFontSize.FONT_A, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            doc.text(activity.getString(R.string.este_documento_nao_serve_de_fatura));
            doc.newLine();

            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            doc.text(activity.getString(R.string.artigos_colocados_em) + " ");
            // The placement and processing footers reuse the receipt date. Without a date, only
            // their labels print.
            if (talonarioDateTimeLocal != null) {
                doc.text(talonarioDateTimeLocal.str().date());
            }
            doc.newLine();

            doc.style(StyleFontSize.FONT_B, StyleFontWeight.NORMAL, StyleUnderline.NONE);
            doc.text(activity.getString(R.string.processado_por_rcampo) + " ");
            if (talonarioDateTimeLocal != null) {
                doc.text(talonarioDateTimeLocal.str().dateTimeShort());
            }
            doc.newLine();

            // The document is finished only after every section is written. An exception before
            // this point skips it.
            doc.finish();

            return true;
        } catch (Exception ex) {
            Logger.me(getClass(), "prepare", ex);
        }

        return false;
    }
}
