/*
 * Represents one farm record from the criadores table, identified either by its row id or by the
 * nif plus marca pair stored in the nif and expl columns. load and reload query the user's
 * database and pass the first row to fetch, which copies the columns into fields and keeps the
 * whole row for get and opt. insert, update, setGPS and setTotalAnimais write changes back and set
 * status_sync to 2 for rows created locally and still unsent, or 1 for other changes. A user must
 * be set before anything touches the database, and update, delete and setGPS act only once an id
 * above zero is known. Several helpers build display text from the identifiers.
 */
package com.belreza.rcampo2.lib.criadores;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.agenda2.UltimoContraste;
import com.belreza.rcampo2.lib.agenda3.Contraste;
import com.belreza.rcampo2.lib.criadores.agrupar.Coabitantes;
import com.belreza.rcampo2.lib.efetivo.Efetivo;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoRegistoAmostra;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoRegistoProducao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.UnidadeMedida;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class Exploracao implements Cloneable {
    /**
     * Mirrors status_sync. insert writes 2, novoPorSincronizar tests for 2, and delete only
     * removes rows in that state.
     */
    protected int registoPorEnviar;
    /**
     * Whole row from the last successful fetch. It stays null until then, and get falls back to
     * its default while it is null.
     */
    protected Record record;
    protected int id;
    protected int totalAnimais;
    protected User user;
    protected String sellaviaNConta;
    protected int condicaoComercialId;
    protected String condicaoComercialNome;
    /**
     * fetch reads this from momentos_recolha, but forces it to 1 for A4_TOTAL contrasts or
     * DIFERIDO production records.
     */
    protected int totalMomentosRecolha;

    protected String nif;
    protected String marca;
    protected String codigoExtra;
    protected String codigoBovinfor;
    protected String coabitanteNome;
    protected String socio;
    protected String autorizados;
    protected String nome;
    /**
     * Only setNome derives this, so it can go stale if nome is assigned directly.
     */
    protected String nomeNormalizado;
    protected String morada;
    protected String codigoPostal;
    protected String telefone;
    protected String email;
    protected String observacoes;
    protected Double latitude;
    protected Double longitude;
    /**
     * The String cast picks the String overload of instance, giving an empty date rather than null
     * before any fetch.
     */
    protected DateTimeLisbon dataEfetivo = DateTimeLisbon.instance((String) null);
    protected DateTimeLisbon dataEfetivoVerificado = DateTimeLisbon.instance((String) null);
    protected TipoContraste tipoContraste = TipoContraste.EMPTY;
    protected DateTimeLisbon dataContraste = DateTimeLisbon.instance((String) null);
    protected TipoRegistoProducao tipoRegistoProducao = TipoRegistoProducao.ORDENHA;
    protected int tipoRegistoProducaoMomento;
    protected TipoRegistoAmostra tipoRegistoAmostra = TipoRegistoAmostra.ROTATIVO;
    protected UnidadeMedida unidadeMedida = UnidadeMedida.KILOS;
    protected int iduserContrastador;   // Utilizador que esta a gerir o registo de contraste
    protected Efetivo efetivo = new Efetivo();
    protected UltimoContraste ultimoContraste;  // Incialiçizado por acção get
    private Contraste contraste; // Incialiçizado por acção get

    public Exploracao() {
    }
    public Exploracao(User user) {
        this.user = user;
    }
    public Exploracao(User user, String nif, String exploracao) {
        this.user = user;
        load(nif, exploracao);
    }
    public Exploracao(Context context, String nif, String exploracao) {
        this(User.instance(context), nif, exploracao);
    }

    // Escapa plicas para uso em literais SQL
    private static String sqlEscape(String value) {
        return (value == null ? "" : value.replace("'", "''"));
    }

    /**
     * Re-reads the row by id. If no row matches, every field keeps its current value.
     */
    public void reload() {
        if (user == null) return;
        Cursor cursor = user.getDatabase().cursor("SELECT * FROM criadores WHERE _id = " + id + " LIMIT 1");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                fetch(cursor);
            }
            cursor.close();
        }
    }

    /**
     * nif and marca are stored before the query, so a lookup that finds nothing still leaves the
     * searched key on the object while id stays unchanged.
     */
    public void load(String nif, String exploracao) {
        if (user == null) return;
        this.nif     = (nif == null ? "" : nif);
        this.marca   = (exploracao == null ? "" : exploracao);
        Cursor cursor = user.getDatabase().cursor("SELECT * FROM criadores WHERE nif = '" + sqlEscape(this.nif) + "' AND expl = '" + sqlEscape(this.marca) + "' LIMIT 1");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                fetch(cursor);
            }
            cursor.close();
        }
    }

    /**
     * Builds a WHERE fragment for tables whose key columns have other names. For example,
     * buildSql("criador", "expl") with nif 123 and marca A1 gives "criador = '123' AND expl = 'A1'
     * " with a trailing space for appending.
     */
    public String buildSql(String nifTag, String marcaTag) {
        return(nifTag + " = '" + sqlEscape(optNif()) + "' AND " + marcaTag + " = '" + sqlEscape(optMarca()) + "' ");
    }

    /**
     * Returns padrao when the tag is null or empty, when nothing has been fetched yet, or when the
     * row lacks that column.
     */
    public String get(String tag, String padrao) {
        return (tag == null || tag.isEmpty() || record == null || !record.containsKey(tag) ? padrao : record.get(tag, padrao));
    }
    public String opt(String tag) {
        return get(tag, "");
    }

    public boolean novoPorSincronizar() { return (registoPorEnviar == 2); }
    public int estado() { return registoPorEnviar; }

    /**
     * The cursor must already be positioned on a row, and every named column must exist in it,
     * because getColumnIndex results are used without checks.
     */
    public void fetch(Cursor cursor) {
        record = null;
        if ((cursor != null) && (cursor.getColumnCount() > 0)) {
            record = Database.toRecord(cursor);
            registoPorEnviar = cursor.getInt(cursor.getColumnIndex("status_sync"));
            id = cursor.getInt(cursor.getColumnIndex("_id"));
            nif = cursor.getString(cursor.getColumnIndex("nif"));
            marca = cursor.getString(cursor.getColumnIndex("expl"));
            socio = cursor.getString(cursor.getColumnIndex("socio"));
            autorizados = cursor.getString(cursor.getColumnIndex("autorizados"));
            coabitanteNome = cursor.getString(cursor.getColumnIndex("coabitante_nome"));
            setNome(cursor.getString(cursor.getColumnIndex("nome")));
            setMorada(cursor.getString(cursor.getColumnIndex("morada")));
            setCodigoPostal(cursor.getString(cursor.getColumnIndex("cod_postal")));
            setTelefone(cursor.getString(cursor.getColumnIndex("telm")));
            setEmail(cursor.getString(cursor.getColumnIndex("email")));
            setObservacoes(cursor.getString(cursor.getColumnIndex("obs")));
            // setLatitude and setLongitude discard 0.0, so a stored zero or SQL NULL that reads
            // back as 0 becomes no location.
            setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
            setLongitude(cursor.getDouble(cursor.getColumnIndex("long")));
            totalAnimais = cursor.getInt(cursor.getColumnIndex("total_animais"));
            String dataEfetivoStr = cursor.getString(cursor.getColumnIndex("efetivo_data"));
            String dataEfetivoVerificadoStr = cursor.getString(cursor.getColumnIndex("efetivo_data_verificado"));
            dataEfetivo = DateTimeLisbon.instance(dataEfetivoStr);
            dataEfetivoVerificado = DateTimeLisbon.instance(dataEfetivoVerificadoStr);
            dataContraste = DateTimeLisbon.instance(cursor.getString(cursor.getColumnIndex("data_contraste")));
            tipoContraste = TipoContraste.instance(cursor.getInt(cursor.getColumnIndex("tipo_contraste")));
            tipoRegistoProducao = TipoRegistoProducao.instance(cursor.getInt(cursor.getColumnIndex("tipo_registo_producao")));
            tipoRegistoProducaoMomento = cursor.getInt(cursor.getColumnIndex("tipo_registo_producao_momento"));
            tipoRegistoAmostra = TipoRegistoAmostra.instance(cursor.getInt(cursor.getColumnIndex("tipo_registo_amostra")));
            unidadeMedida = UnidadeMedida.instance(cursor.getInt(cursor.getColumnIndex("unidade_medida")));
            iduserContrastador = cursor.getInt(cursor.getColumnIndex("iduser_contrastador"));
            totalMomentosRecolha = cursor.getInt(cursor.getColumnIndex("momentos_recolha"));
            // Totals and deferred records have a single collection moment, whatever the column
            // holds.
            if ((tipoContraste == TipoContraste.A4_TOTAL) || (tipoRegistoProducao == TipoRegistoProducao.DIFERIDO)) {
                totalMomentosRecolha = 1;
            }
            codigoExtra = cursor.getString(cursor.getColumnIndex("ext_codigo"));
            codigoBovinfor = cursor.getString(cursor.getColumnIndex("cod_expl"));
            sellaviaNConta = cursor.getString(cursor.getColumnIndex("sellavia_nconta"));
            condicaoComercialId = cursor.getInt(cursor.getColumnIndex("sellavia_condicao_comercial"));
            // Cleared first so that a record without a commercial condition does not keep the name
            // from a previous fetch.
            condicaoComercialNome = null;
            if (condicaoComercialId > 0) {
                // The label comes from parametros_select under the lg-condicao-comercial field,
                // matched on the id as text.
                condicaoComercialNome = user.getDatabase().single("SELECT label FROM parametros_select WHERE tipo = 0 AND campo = 'lg-condicao-comercial' AND val = '" + condicaoComercialId + "' LIMIT 1");
            }
        }
    }

    public int getCondicaoComercialId() {
        return condicaoComercialId;
    }

    public String getCondicaoComercial(Context context) {
        return getCondicaoComercial(context, context.getString(R.string.sem_condicao_comerical_definida));
    }
    /**
     * Combines the id and the label. For example, id 7 with label Base gives "7 Base", id 7
     * without a label gives "7", and id 0 or less gives semCondicao.
     */
    public String getCondicaoComercial(Context context, String semCondicao) {
        if (condicaoComercialId <= 0) return semCondicao;
        String result = String.valueOf(condicaoComercialId);
        if ((condicaoComercialNome != null) && !condicaoComercialNome.isEmpty()) {
            result += " " + condicaoComercialNome;
        }
        return result;
    }

    public DateTimeLisbon getDataContraste() {
        return dataContraste;
    }

    public boolean comDataContraste() {
        return (dataContraste != null) && (dataContraste.hasDateTime());
    }

    /**
     * True only when the current user is the one recorded in iduser_contrastador.
     */
    public boolean isContrastador() {
        return ((user != null) && (user.getId() == iduserContrastador));
    }

    public int getTotalMomentosRecolha() {
        return totalMomentosRecolha;
    }

    /**
     * Compares ignoring case, with null arguments treated as "". If this object's own nif or marca
     * is null, the result is false.
     */
    public boolean is(String nif, String marca) {
        if (nif == null) nif = "";
        if (marca == null) marca = "";
        return ((nif.equalsIgnoreCase(this.nif)) && (marca.equalsIgnoreCase(this.marca)));
    }

    public boolean is(Exploracao exploracao) {
        return ((exploracao != null) && is(exploracao.getNif(), exploracao.getMarca()));
    }

    /**
     * Saves the editable contact and location fields by id. nif, marca and ext_codigo are not
     * written here, so the key cannot change through update.
     */
    public boolean update() {
        if ((user == null) || (!hasId())) return false;
        DateTimeLocal now = DateTimeLocal.instance();
        ContentValues cv = new ContentValues();
        cv.put("nome", nome);
        cv.put("nome_normalizado", nomeNormalizado);
        cv.put("morada", morada);
        cv.put("cod_postal", codigoPostal);
        cv.put("long", longitude);
        cv.put("lat", latitude);
        cv.put("telm", telefone);
        cv.put("email", email);
        cv.put("obs", observacoes);
        // A row still pending its first send stays at 2 so delete remains allowed. Any other row
        // is marked 1 as a pending change.
        cv.put("status_sync", (registoPorEnviar == 2 ? 2 : 1));
        cv.put("data", now.str().dateTime());
        cv.put("timezone", now.toString());
        if (user.getDatabase().update("criadores", "_id = " + id, cv) > 0) {
            // Reloading after a successful write refreshes the fields and record from what was
            // actually stored.
            reload();
            return true;
        }
        return false;
    }

    /**
     * Only for objects without an id. nif, marca and ext_codigo are part of the insert, unlike in
     * update.
     */
    public boolean insert() {
        if ((user == null) || (hasId())) return false;
        DateTimeLocal now = DateTimeLocal.instance();
        ContentValues cv = new ContentValues();
        cv.put("nif", nif);
        cv.put("expl", marca);
        cv.put("ext_codigo", codigoExtra);
        cv.put("nome", nome);
        cv.put("nome_normalizado", nomeNormalizado);
        cv.put("morada", morada);
        cv.put("cod_postal", codigoPostal);
        cv.put("long", longitude);
        cv.put("lat", latitude);
        cv.put("telm", telefone);
        cv.put("email", email);
        cv.put("obs", observacoes);
        // New rows start as never synced, which is the state delete checks for.
        cv.put("status_sync", 2);
        cv.put("data", now.str().dateTime());
        cv.put("timezone", now.toString());
        long result = user.getDatabase().insert("criadores", cv);
        if (result > 0) {
            // The row id returned by insert becomes the id, and reload then reads the stored row
            // back by it.
            id = (int) result;
            reload();
            return true;
        }
        return false;
    }

    public boolean delete() {
        if (!hasId()) return true;  // Ainda não existe, já está apagado
        if (hasId() && (!novoPorSincronizar())) return false; // já foi sincronizado, não é possivel apagar
        return (user.getDatabase().delete("criadores", "_id = " + id) > 0);
    }

    public boolean novoExiste() {
        if ((user == null) || (id > 0)) return true;    // Sem user ou já definido, considera-se existente
        String sql = "nif = '" + sqlEscape(optNif()) + "' AND expl = '" + sqlEscape(optMarca()) + "'";
        // In the genpro project, the extra code is part of the identity, so two rows with the same
        // nif and marca but different ext_codigo count as distinct.
        if (user.isProject("genpro")) sql += " AND ext_codigo = '" + sqlEscape(getCodigoExtra()) + "'";
        return (user.getDatabase().singleAsInt("SELECT COUNT(*) AS total FROM criadores WHERE " + sql) > 0);
    }

    public boolean updateTotalAnimais(DateTimeLisbon dataMin) {
        return updateTotalAnimais(dataMin, DateTimeLisbon.instance());
    }
    /**
     * Counts the live animals of this farm in planos rows of tipo 1000 and takes their latest
     * dates, then stores them through setTotalAnimais.
     */
    public boolean updateTotalAnimais(DateTimeLisbon dataMinEfetivo, DateTimeLisbon dataMinEfetivoVerificado) {
        if ((!hasId()) || (user == null)) return false;
        // Both bounds are passed through DateTimeLisbon.instance, and setGreatest then works on
        // those instances.
        dataMinEfetivo = DateTimeLisbon.instance(dataMinEfetivo);
        dataMinEfetivoVerificado = DateTimeLisbon.instance(dataMinEfetivoVerificado);
        // SUM(data_saida IS NULL) counts rows without an exit date. efetivo_data takes the latest
        // date among rows not created in the app, while efetivo_data_verificado takes the latest
        // date over all rows.
        Record rec = user.getDatabase().simple("SELECT SUM(data_saida IS NULL) AS total_animais, MAX(CASE WHEN created_on_app <> 1 THEN data ELSE NULL END) AS efetivo_data, MAX(data) AS efetivo_data_verificado FROM planos WHERE criador = '" + sqlEscape(optNif()) + "' AND expl = '" + sqlEscape(optMarca()) + "' AND tipo = 1000");
        int totalAnimaisInt = rec.getAsInt("total_animais");
        dataMinEfetivo.setGreatest(rec.getAsDateTimeLisbon("efetivo_data"));
        dataMinEfetivoVerificado.setGreatest(rec.getAsDateTimeLisbon("efetivo_data_verificado"));
        return setTotalAnimais(totalAnimaisInt, dataMinEfetivo, dataMinEfetivoVerificado);
    }

    /**
     * Rejects a negative total or null dates. Each date is combined through setGreatest with the
     * value already held before it is written.
     */
    private boolean setTotalAnimais(int totalAnimais, DateTimeLisbon dataEfetivo, DateTimeLisbon dataEfetivoVerificado) {
        if ((!hasId()) || (user == null) || (totalAnimais < 0) || (dataEfetivo == null) || (dataEfetivoVerificado == null)) return false;
        dataEfetivo.setGreatest(this.dataEfetivo);
        dataEfetivoVerificado.setGreatest(this.dataEfetivoVerificado);
        ContentValues cv = new ContentValues();
        cv.put("total_animais", totalAnimais);
        cv.put("efetivo_data", dataEfetivo.str().dateTime());
        cv.put("efetivo_data_verificado", dataEfetivoVerificado.str().dateTime());
        // Matches every criadores row with this nif and expl, not just this id.
        int result = user.getDatabase().update("criadores", "nif = '" + sqlEscape(optNif()) + "' AND expl = '" + sqlEscape(optMarca()) + "'", cv);
        // A result of zero matched rows still counts as success, and the fields are updated in
        // memory as well.
        if (result >= 0) {
            this.totalAnimais = totalAnimais;
            this.dataEfetivo = dataEfetivo;
            this.dataEfetivoVerificado = dataEfetivoVerificado;
        }
        return (result >= 0);
    }

    /**
     * Joins nif, marca and nome with single spaces and skips empty parts. For example, nif 123,
     * marca A1 and nome Joao give "123 A1 Joao". nome is left out when it equals the nif and marca
     * text ignoring case.
     */
    public String getNifMarcaNome() {
        String result = (nif != null && !nif.isEmpty() ? nif : "");
        if (marca != null && !marca.isEmpty()) {
            if (!result.isEmpty()) result += " ";
            result += marca;
        }
        if (nome != null && !nome.isEmpty() && !nome.equalsIgnoreCase(result)) {
            if (!result.isEmpty()) result += " ";
            result += nome;
        }
        return result.trim();
    }

    public boolean isCoabitante() {
        return (Coabitantes.is(nif, marca));
    }

    public String getNifMarcaExtras(Context context) {
        return getNifMarcaExtras(context, nif, marca, coabitanteNome, codigoBovinfor, codigoExtra);
    }

    /**
     * Strips a leading SNIF- or COA- from nif1 and a leading SEXPL- or COA- from marca1, and turns
     * "todas" into "". The hyphen is optional. For example, SNIF-123 with SEXPL-ABC gives "123
     * ABC", and 123 with 123 gives "123".
     */
    public static String getNifMarcaExtras(Context context, String nif1, String marca1, String... extras) {
        nif1    = (nif1 != null ? nif1.trim() : "");
        marca1  = (marca1 != null ? marca1.trim() : "");
        String result   = nif1.replaceAll("^\\bSNIF\\b-?|^\\bCOA\\b-?", "");
        if (result.equalsIgnoreCase("todas")) result = "";
        String result1  = marca1.replaceAll("^\\bSEXPL\\b-?|^\\bCOA\\b-?", "");
        if (result1.equalsIgnoreCase("todas")) result1 = "";
        // When Coabitantes.is reports the pair, the identifier part is dropped and only the extras
        // remain.
        if (Coabitantes.is(nif1, marca1)) {
            result = "";
        } else if (result.isEmpty() && result1.isEmpty()) {
            // When both parts strip to nothing, the untrimmed prefixed originals are used instead,
            // so a placeholder pair still shows some text.
            result = (nif1 + " " + marca1).trim();
        } else if (!result.isEmpty() && result1.isEmpty()) {
            // Mantém apenas o nif
        } else if (result.isEmpty() && !result1.isEmpty()) {
            result = result1;
        } else {
            if (result.equalsIgnoreCase(result1)) {
                result = result1;
            } else {
                result = (result + " " + result1).trim();
            }
        }
        // Non-empty extras are trimmed and appended in order, one space apart. A null extras array
        // or null entries are skipped.
        for (int i=0; (extras != null) && (i < extras.length); i++) {
            String extra = (extras[i] != null ? extras[i].trim() : "");
            if (!extra.isEmpty()) {
                if (!result.isEmpty()) result += " ";
                result += extra;
            }
        }
        return result;
    }

    /**
     * Created on first call with the current user and then cached, so later user changes do not
     * reach it.
     */
    public UltimoContraste getUltimoContraste() {
        if (ultimoContraste == null) ultimoContraste = new UltimoContraste(user, this);
        return ultimoContraste;
    }

    /**
     * Cached only after a successful read. With no id or no row found, a new empty Contraste is
     * returned each time and nothing is cached.
     */
    public Contraste getContraste() {
        if (contraste != null) return contraste;
        if (! hasId()) return new Contraste();
        Record rec = Database.instance(user).simple("SELECT * FROM criadores WHERE _id = " + getId());
        if ((rec == null) || (rec.size() <= 0)) return new Contraste();
        contraste = new Contraste();
        // Both the event date and the contrast date come from the data_contraste column. The two
        // moments start at 0.
        contraste.dataAcontecimento = rec.getAsDateTimeLocal("data_contraste");
        contraste.dataContraste = rec.getAsDateTimeLocal("data_contraste");
        contraste.momentoAmostra = 0;
        contraste.momentoProducao = 0;
        contraste.tipoContraste = rec.getTipoContraste("tipo_contraste");
        contraste.tipoContrasteData = rec.getAsDateTimeLocal("tipo_contraste_data");
        return contraste;
    }

    public TipoContraste getTipoContraste() {
        return tipoContraste;
    }

    public boolean comTipoContraste() {
        return (tipoContraste != null) && (!tipoContraste.isEmpty());
    }

    public TipoRegistoProducao getTipoRegistoProducao() {
        return tipoRegistoProducao;
    }

    public int getTipoRegistoProducaoMomento() {
        return tipoRegistoProducaoMomento;
    }

    public TipoRegistoAmostra getTipoRegistoAmostra() {
        return tipoRegistoAmostra;
    }

    public UnidadeMedida getUnidadeMedida() {
        return unidadeMedida;
    }

    public boolean hasTelefone() {
        return TextUtil.have(telefone);
    }

    public boolean hasEmail() {
        return TextUtil.have(email);
    }

    /**
     * Needs both coordinates. Zero, infinite or NaN values were already turned into null by the
     * setters.
     */
    public boolean hasLocalizacaoGPS() {
        return ((latitude != null) && (longitude != null));
    }

    public String getNif() {
        return nif;
    }

    public String optNif() {
        return (nif == null ? "" : nif);
    }

    public boolean hasNif() {
        return ((nif != null) && (!nif.isEmpty()));
    }

    public void setNif(String nif) {
        this.nif = (nif == null ? "" : nif);
    }

    public String getMarca() {
        return marca;
    }

    public String optMarca() {
        return (marca == null ? "" : marca);
    }

    public boolean hasMarca() {
        return ((marca != null) && (!marca.isEmpty()));
    }

    public void setExploracao(String exploracao) {
        this.marca = (exploracao == null ? "" : exploracao);
    }

    public void setCodigoExtra(String codigoExtra) {
        this.codigoExtra = (codigoExtra == null ? "" : codigoExtra);
    }

    public int getId() {
        return id;
    }

    public boolean hasId() {
        return (id > 0);
    }

    /**
     * Same test as hasId.
     */
    public boolean isDefined() {
        return id > 0;
    }

    public boolean hasNome() {
        return ((nome != null) && (!nome.isEmpty()));
    }

    /**
     * Trims the name, while hasNome tests the untrimmed value.
     */
    public String getNome() {
        return (nome == null ? "" : nome.trim());
    }

    public String getSocio() {
        return (socio == null ? "" : socio);
    }

    public String getAutorizados() {
        return (autorizados == null ? "" : autorizados);
    }

    public String getCodigoExtra() {
        return ((codigoExtra == null) || (codigoExtra.isEmpty()) ? "" : codigoExtra);
    }

    public String getSellaviaNConta() {
        return sellaviaNConta;
    }

    /**
     * Null becomes "", and the normalized form is recomputed at the same time so insert and update
     * store matching values.
     */
    public void setNome(String nome) {
        this.nome = (nome == null ? "" : nome);
        this.nomeNormalizado = TextUtil.normalize(this.nome);
    }

    public String getMorada() {
        return morada;
    }

    public void setMorada(String morada) {
        this.morada = morada;
    }

    public String getCodigoPostal() {
        return codigoPostal;
    }

    public void setCodigoPostal(String codigoPostal) {
        this.codigoPostal = codigoPostal;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getObservacoes() {
        return observacoes;
    }

    public void setObservacoes(String observacoes) {
        this.observacoes = observacoes;
    }

    public Double getLatitude() {
        return latitude;
    }

    public String strLatitude() {
        return (latitude != null ? latitude.toString() : "");
    }

    public String getDescricaoGPS(Context context) {
        return (hasLocalizacaoGPS() ? context.getString(R.string.lat_long, strLatitude(), strLongitude()) : null);
    }

    /**
     * 0.0, infinite and NaN values are stored as null, meaning no coordinate.
     */
    public void setLatitude(Double latitude) {
        if ((latitude == null) || (latitude.compareTo(0.0) == 0) || (latitude.isInfinite()) || (latitude.isNaN())) {
            this.latitude = null;
            return;
        }
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String strLongitude() {
        return (longitude != null ? longitude.toString() : "");
    }

    public void setLongitude(Double longitude) {
        if ((longitude == null) || (longitude.compareTo(0.0) == 0) || (longitude.isInfinite()) || (longitude.isNaN())) {
            this.longitude = null;
            return;
        }
        this.longitude = longitude;
    }

    /**
     * The coordinates go through the setters first, so the values written are the filtered ones.
     * The row is updated only when an id exists, and there is no reload afterwards.
     */
    public void setGPS(Double latitude, Double longitude) {
        setLatitude(latitude);
        setLongitude(longitude);
        if (id > 0) {
            DateTimeLocal now = DateTimeLocal.instance();
            ContentValues cv = new ContentValues();
            cv.put("long", this.longitude);
            cv.put("lat", this.latitude);
            // Same sync-state rule as update: unsent new rows stay at 2, and others become 1.
            cv.put("status_sync", (registoPorEnviar == 2 ? 2 : 1));
            cv.put("data", now.str().dateTime());
            cv.put("timezone", now.toString());
            user.getDatabase().update("criadores", "_id = " + id, cv);
        }
    }

    public int getTotalAnimais() {
        return totalAnimais;
    }

    public DateTimeLisbon getDataEfetivoVerificado() {
        return dataEfetivoVerificado;
    }

    public DateTimeLisbon getDataEfetivo() {
        return dataEfetivo;
    }

    @Override
    public String toString() {
        return getNifMarcaNome();
    }

    /**
     * Object.clone copies the fields, so the clone shares record, user, the date objects and
     * cached contrast objects with this instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
