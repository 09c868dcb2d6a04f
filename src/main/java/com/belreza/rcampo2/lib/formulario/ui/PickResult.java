/*
 * Holds the outcome of a picker selection and turns a semicolon-separated selection string into
 * display text and a value string. set clears every field, then branches on the first field. An
 * empty field leaves nothing set, "0" is the unknown choice, and a "planos" prefix loads a planos
 * row joined to its breeder. Anything else loads an ia_stock row by id or, if none is found, reads
 * the other fields from the string. setValue writes fields back in the order that fallback reads
 * them, and getValue and getText return them only when preenchido holds.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.FormatoIdentificacao;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

public class PickResult {
    protected int tipoAccaoId;
    protected Context context;
    protected User user;
    protected Database database;

    /**
     * Used by tp1000Identificacao; it stays null after the Context constructor until with is
     * called.
     */
    protected FormatoIdentificacao formatoIdentificacao;

    /**
     * Results of setValue and setText, filled by set; getValue and getText expose them only when
     * preenchido holds.
     */
    protected String value;
    protected String text;

    protected String nif;
    protected String marca;
    protected String exploracaoNome;
    protected String lg;

    /**
     * First field of the selection; it decides which branch set takes and is written back as the
     * first field of value.
     */
    protected String strId;
    protected int tp1000Id;
    protected String sia;
    protected String animalId;

    protected boolean mesmaExploracao;
    protected boolean distribuicaoSubCentro;

    /**
     * A positive iaStockId marks a stock selection, as a positive tp1000Id marks a plan one; clear
     * sets both to 0.
     */
    protected int iaStockId;
    protected String iaaTouroId;
    /**
     * -1 means no sexado value, which getSexadoNome maps to an empty label and setValue to an
     * empty field.
     */
    protected int sexadoId;
    protected float precoUnitario;
    protected float iva;
    protected String sexadoNome;
    protected String nick;
    protected String nome;
    protected String numeroCasa;

    protected FormularioCampo formularioCampo;
    /**
     * An Integer so that null can mean no breed row was found; it is set only when getRaca returns
     * a row.
     */
    protected Integer especieId;
    protected String especie;
    protected String raca;
    protected String nRaca;
    protected float quantidadeEmStock;

    /**
     * clear replaces both with empty Records, and set assigns them only non-null rows, so they are
     * never null.
     */
    protected Record tp1000;
    protected Record semen;

    protected String sellaViaNArtigo; // ID_Artigo sellaVia

    /**
     * Takes user, database, action type and identification format from the form, so that with can
     * later switch to a campo's own format.
     */
    public PickResult(Formulario context) {
        this.context = context;
        user = context.user;
        database = context.database;

        tipoAccaoId = context.tipo;
        formatoIdentificacao = context.formularioTp1000.formatoIdentificacao;

        clear();
    }

    /**
     * For use outside a form: user and database come from User.instance, tipoAccaoId stays 0, and
     * formatoIdentificacao stays null until with builds one.
     */
    public PickResult(Context context) {
        this.context = context;
        user = User.instance(context);
        database = user.getDatabase();

        clear();
    }

    public PickResult with(String campo) {
        return with(tipoAccaoId, campo);
    }

    /**
     * Inside a Formulario, the campo's FormularioCampo is kept for setOnFormularioCampo and its
     * format is used. Elsewhere, a new FormatoIdentificacao is set up for the action type and
     * campo name.
     */
    public PickResult with(int tipoAccao, String campo) {
        if(context!=null && context instanceof  Formulario) {
            formularioCampo = ((Formulario)context).formularioCampos.getCampo(campo);
            formatoIdentificacao = formularioCampo.getFormatoIdentificacao();
        } else {
            formatoIdentificacao = new FormatoIdentificacao(context);
            formatoIdentificacao.with(tipoAccao, campo);
        }
        return this;
    }

    /**
     * Resets to the empty selection; especieId goes to null and sexadoId to -1, which setValue
     * writes as empty fields.
     */
    public void clear() {
        value = "";
        text  = "";

        tp1000Id  = 0;
        iaStockId = 0;

        animalId  = "";
        nif       = "";
        exploracaoNome   = "";
        sia = "";

        especieId = null;
        especie  = "";
        nRaca    = "";
        raca     = "";

        iaaTouroId    = "";
        sexadoId      = -1;
        sexadoNome    = "";
        marca         = "";
        nick          = "";
        nome          = "";
        numeroCasa    = "";
        lg            = "";
        iva           = 0;

        tp1000 = new Record();
        semen  = new Record();

        mesmaExploracao = false;
        distribuicaoSubCentro = false;
        strId = "";
        quantidadeEmStock = 0;
        precoUnitario     = 0;

        sellaViaNArtigo = null;
    }

    /**
     * with runs first so that formatoIdentificacao is in place when set builds the text of a plan
     * selection.
     */
    public void set(String campo, String where) {
        with(campo);
        set(where);
    }

    protected Record getRaca(Integer id_especie, String nRaca) {
        // Returns null without querying when the species is null or not positive, or when the
        // breed code is null or empty.
        if (id_especie == null || id_especie.compareTo(0) <= 0 || nRaca == null || nRaca.isEmpty()) {
            return null;
        }

        // Single quotes in the breed code are doubled to stay inside the SQL literal.
        String sql = "SELECT * FROM racas WHERE id_especie = "+id_especie+" AND n_raca = '"+nRaca.replace("'", "''")+"' LIMIT 1";
        return database.simple(sql);
    }

    public void set(String selection) {
        // Clearing first keeps fields from a previous selection out of this one, because each
        // branch fills only some fields.
        clear();

        StringUtil.Splitter splitter = new StringUtil.Splitter(selection, ";");

        strId = splitter.opt(0);

        if (strId.isEmpty()) {
            return;
        }

        // "0" is the unknown choice: text becomes the desconhecido string and value becomes "0",
        // with no lookup.
        if (strId.equalsIgnoreCase("0")) {
            text  = setText();
            value = setValue();
            return;
        }

        if(strId.startsWith("planos")) {
            // The id follows the prefix; e.g. "planos42" queries tp1000._id = 42 through
            // TextUtil.toInt.
            String where = "tp1000._id = " + TextUtil.toInt(strId.replace("planos", ""));

            // Because of the INNER JOIN, a plan without a matching criadores row is not loaded.
            // tp1000Id then stays 0 and sia stays empty, so preenchido is false and getValue and
            // getText return empty strings.
            Record tp1000_ = database.simple("SELECT tp1000.*, c.nome AS expl_nome FROM planos AS tp1000" +
                    " INNER JOIN criadores AS c ON tp1000.criador = c.nif AND tp1000.expl = c.expl" +
                    " WHERE " + where + " LIMIT 1");
            if (tp1000_ != null) {
                tp1000 = tp1000_;
                tp1000Id = tp1000.getAsInt("_id");
                animalId = tp1000.getOpt("animal");
                nif = tp1000.getOpt("criador");
                marca = tp1000.getOpt("expl");
                exploracaoNome = tp1000.getOpt("expl_nome");
                sia = tp1000.getOpt("campo1");
                nick = tp1000.getOpt("campo20");
                nome = tp1000.getOpt("campo4");
                numeroCasa = tp1000.getOpt("campo13");
                lg = tp1000.getOpt("campo3");

                mesmaExploracao = false;
                // Computed only inside a Formulario, by matching the plan's criador and expl
                // against its exploracao; elsewhere it stays false.
                if (context != null && context instanceof Formulario) {
                    mesmaExploracao = ((Formulario)context).exploracao.is(nif, marca);
                }

                // The species comes from campo21 and the breed code from campo23; the four breed
                // fields are filled only when racas holds that pair.
                Integer id_especie = tp1000.getAsInteger("campo21");
                String nRacaPedigree = tp1000.getOpt("campo23");

                Record raca = getRaca(id_especie, nRacaPedigree);
                if (raca != null && raca.size() > 0) {
                    especieId = id_especie;
                    especie = raca.getOpt("especie");
                    nRaca  = nRacaPedigree;
                    this.raca = raca.getOpt("raca");
                }
            }

            this.text  = setText();
            this.value = setValue();

            return;
        }

        // Any other first field is taken as an ia_stock id and converted with TextUtil.toInt for
        // the query.
        if(!strId.isEmpty()){
            Record semen = database.simple("SELECT * FROM ia_stock WHERE _id = "+TextUtil.toInt(strId));
            if (semen != null && semen.size() > 0) {
                this.semen = semen;
                iaStockId = this.semen.getAsInt("_id");
                sia = this.semen.getOpt("sia");
                nRaca = this.semen.getOpt("n_raca");
                iaaTouroId = this.semen.getOpt("touro_id");

                sexadoId = this.semen.getAsInt("sexado", -1);
                sexadoNome = getSexadoNome(context, sexadoId);

                nick = this.semen.getOpt("nick");
                nome = this.semen.getOpt("nome");
                // Mirrors do_inseminador, so stock from PickGenPro gives true and market stock
                // gives false.
                distribuicaoSubCentro = this.semen.getAsBoolean("do_inseminador");

                // Missing quantidade, preco and iva values read as 0.
                quantidadeEmStock  = this.semen.getAsFloat("quantidade", 0f);
                precoUnitario      = this.semen.getAsFloat("preco", 0f);
                iva                = this.semen.getAsFloat("iva", 0f);
                sellaViaNArtigo = semen.getOpt("sellavia_nartigo");

                Integer id_especie = this.semen.getAsInteger("id_especie");
                String n_raca   = this.semen.getOpt("n_raca");

                Record raca = getRaca(id_especie, n_raca);

                if (raca != null && raca.size() > 0) {
                    especieId = id_especie;
                    especie   = raca.getOpt("especie");
                    // If racas has no row, especieId stays null while nRaca keeps the stock row's
                    // n_raca set above.
                    nRaca     = n_raca;
                    this.raca = raca.getOpt("raca");
                }
            } else {
                // With no stock row, fields are read in the order setValue writes them: 0 id, 1
                // sia, 2 breed, 3 touro, 4 sexado, 5 nick, 6 nome, 7 iva, 8 species. The local
                // nRaca shadows the field, so the breed code is kept only when racas has the pair.
                // Price and stock stay 0 on this path.
                iaStockId = splitter.optInt(0);
                sia = splitter.opt(1);
                String nRaca = splitter.opt(2);
                iaaTouroId = splitter.opt(3);

                sexadoId = splitter.optInt(4, -1);
                sexadoNome = getSexadoNome(context, sexadoId);

                nick = splitter.opt(5);
                nome = splitter.opt(6);
                iva  = splitter.optFloat(7);

                // A missing species field defaults to 1.
                Integer id_especie = splitter.optInteger(8, 1);
                Record raca = getRaca(id_especie, nRaca);
                if (raca != null && raca.size() > 0) {
                    especieId = id_especie;
                    especie   = raca.getOpt("especie");
                    this.nRaca  = nRaca;
                    this.raca = raca.getOpt("raca");
                }
            }

            this.text  = setText();
            this.value = setValue();
        }
    }

    /**
     * Does nothing unless with ran inside a Formulario; otherwise it writes the raw value, not
     * getValue, then moves focus to the next campo.
     */
    public void setOnFormularioCampo() {
        if (formularioCampo == null) {
            return;
        }
        formularioCampo.set(value);
        formularioCampo.formulario.formularioCampos.nextFocus(formularioCampo);
    }

    public String getValue() {
        // Returns an empty string unless preenchido holds, e.g. after a planos id that loaded
        // nothing.
        return preenchido() ? value : "";
    }

    protected String setValue() {
        if(strId==null || strId.isEmpty())
        {
            return "";
        }

        if(strId.equalsIgnoreCase("0")) return "0";
        if(strId.startsWith("planos")) {

        } else {
            if(strId.isEmpty()) return "";
        }

        // A negative sexadoId, a null or non-positive especieId and an iva of 0 each become an
        // empty field. Example: id 7, sia PT1, breed 05, no touro, sexado 0, nick Ab, nome Abel,
        // iva 0, species 1 gives "7;PT1;05;;0;Ab;Abel;;1;".
        String sexadoId_ = sexadoId >= 0 ? String.valueOf(sexadoId) : "";
        String especieId_ = especieId != null && especieId.compareTo(0) > 0 ? especieId.toString() : "";
        String iva_ = iva > 0 ? String.valueOf(iva) : "";
        return strId + ";" + sia + ";" + nRaca + ";" + iaaTouroId + ";" + sexadoId_
                 + ";" + nick + ";" + nome + ";" + iva_ + ";" + especieId_ + ";" + animalId;
    }

    public String getText() {
        return preenchido() ? text : "";
    }

    public String tp1000Identificacao() {
        // Returns null when no format is set, which setText handles like an empty identification.
        return formatoIdentificacao != null ? formatoIdentificacao.build(tp1000) : null;
    }

    protected String setText() {
        String t = "";
        if(strId==null || strId.isEmpty()) return t;

        if(strId.equalsIgnoreCase("0")) return context.getString(R.string.desconhecido);

        if(strId.startsWith("planos")) {
            // The configured identification comes first. When it yields nothing, a text is
            // composed from plan fields plus the breed, and an empty result falls back to
            // animalId.
            t = tp1000Identificacao();
            if(t==null || t.isEmpty()) {
                if (especieId != null && especieId.compareTo(1) > 0) {
                    // Espécie acima de 1: compõe com LG + número de casa
                    t = (lg + " " + numeroCasa).trim();
                } else {
                    // Restantes: compõe com nick + SIA
                    t = (nick + " " + sia).trim();
                }

                if (!raca.isEmpty())
                    t += " " + raca;
            }

            t = t.trim();
            return t.isEmpty() ? animalId : t;
        }

        if(!strId.isEmpty()) {
            // nome stands in for an empty nick. Example: empty nick, nome Abel, sia PT1, sexadoId
            // 0 and breed R give "Abel PT1", then the convencional label, then "R".
            t = (nick.isEmpty() ? nome : nick) + " "+sia;
            t = t.trim();

            // The sexado label is added only when a name or sia is already present.
            if (!t.isEmpty() && !sexadoNome.isEmpty()) {
                t += " " + sexadoNome;
            }

            if (!raca.isEmpty())
                t = t + " " + raca;

            return t.trim();
        }

        return "";
    }

    public boolean isTp1000() {
        return tp1000Id > 0;
    }

    public boolean isSemen() {
        return iaStockId > 0;
    }

    public boolean isDesconhecido() {
        return strId != null && strId.equalsIgnoreCase("0");
    }

    public boolean isDistribuicaoSubCentro() {
        return distribuicaoSubCentro;
    }

    /**
     * Plan, stock and unknown selections count as filled; otherwise a non-empty strId together
     * with a non-empty sia is needed.
     */
    public boolean preenchido() {
        if (isTp1000()) return true;
        if (isSemen())  return true;
        if (isDesconhecido()) return true;

        if (strId == null || strId.isEmpty() || sia == null || sia.isEmpty())
            return false;

        return true;
    }

    public Record getTp1000() {
        return tp1000;
    }

    /**
     * Negative codes give "", 0 gives the convencional string and 1 the sexado string. Larger
     * codes give the sexado string plus the number, e.g. 2 gives the sexado label followed by "
     * 2".
     */
    public static String getSexadoNome(Context context, int sexado) {
        if (sexado < 0) {
            return "";
        } else if (sexado == 0) {
            return context.getString(R.string.convencional);
        } else if (sexado == 1) {
            return context.getString(R.string.sexado);
        } else {
            return context.getString(R.string.sexado)+" "+sexado;
        }
    }

    public String getSexadoNome() {
        return sexadoNome;
    }

    public float getPrecoUnitario() {
        return precoUnitario;
    }

    public float getIva() {
        return iva;
    }

    public int getSexadoId() {
        return sexadoId;
    }

    public boolean isEquinos() {
        // True only when especieId equals 4; null gives false.
        return especieId != null && especieId.compareTo(4) == 0;
    }

    public String getSia() {
        return sia;
    }

    public String getAnimalId() {
        return animalId;
    }

    public String getNick() {
        return nick;
    }

    public String getNome() {
        return nome;
    }

    public String getEspecie() {
        return especie;
    }

    public String getRaca() {
        return raca;
    }

}
