/*
 * Loads one animal from a row of the planos table (rows with tipo = 1000) and keeps its
 * identifiers, species, sex, dates, weights, parent data and scores in fields, then formats them
 * for display, validates them and writes them back. The user's projecto string, fixed in the base
 * constructor together with user and database, decides for every attribute which campoN column of
 * the row holds it, so each load method is a switch on projecto. loadCursor runs the load methods
 * in a fixed order on the cursor's current row, and two of them run a second query to find the
 * mother's and father's own rows. The validity checks and exists compare identifiers against other
 * rows of the same exploracao. gravar updates the row when tp1000Id is positive and inserts a new
 * one otherwise; eliminar deletes it together with its dados rows.
 */
package com.belreza.rcampo2.lib.animal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.animal.info.Atributo;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.ValidarSia;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeCustom;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeStr;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.json.JSONArray;

public class Animal {

    /**
     * Column names of the four identifiers; gravar writes sia, chip, lg and numeroCasa to these
     * same columns, and getAnimalIdCalculado accepts each of them as animalIdCampo.
     */
    public static final String[] camposIdentificacao = {"campo1", "campo2", "campo3", "campo13"};

    protected Context context;
    /**
     * _id of this animal's planos row; zero or less means the animal is not stored yet, which
     * makes gravar insert instead of update, while exists and getPossiveisAnimaisCorrespondentes
     * exclude this _id from their matches.
     */
    protected long tp1000Id;
    /**
     * Value of the animal column; for an animal not yet stored, the lookup constructor generates
     * one with an "RC-" prefix, and podeEditar only allows editing of ids that start with "RC".
     */
    protected String animalId;
    /**
     * Column name that getAnimalIdCalculado uses to pick which identifier stands in for animalId;
     * null or empty keeps animalId itself.
     */
    protected String animalIdCampo;
    protected Exploracao exploracao;
    protected String sia;
    /**
     * Read from campo30 only in the eexpl project; every other project leaves it null, because in
     * ia and genpro campo30 holds the pelagem.
     */
    protected String sia4;
    protected String chip;
    protected String lg;
    protected String numeroCasa; // Número de casa do animal
    /**
     * statusLgN, statusLgA and the combined statusLg are always assigned together by setStatusLg.
     */
    protected String statusLgN;
    protected String statusLgA;
    protected String statusLg;
    protected String nome;
    protected String nick;
    protected String especieId;
    protected String especie;
    protected String racaId;
    protected String raca;
    protected String pelagemNome;
    /**
     * Starts out assigned rather than null; gravar calls dataNascimento.str() with no null check,
     * so the field relies on this initializer and on setDataNascimento.
     */
    protected DateTimeCustom dataNascimento = DateTimeCustom.instance(null);
    protected String sexo;
    /**
     * Set only through setSexo: 1 for "F", 2 for "M", 0 otherwise; isFemea tests for 1.
     */
    protected int sexoId;
    protected String sexoNome;
    /**
     * Has no initializer, so it stays null until loadDataEntradaExploracao runs;
     * getDataEntradaExploracaoDescricao checks for null before using it.
     */
    protected DateTimeCustom dataEntradaExploracao;
    protected String quedaBrincos;
    protected String grupo;
    protected String ultimoVitelo;
    protected String primeiroPeso;
    protected DateTimeCustom dataPrimeiroPeso = DateTimeCustom.instance(null);
    protected String ultimoPeso;
    protected DateTimeCustom dataUltimoPeso = DateTimeCustom.instance(null);
    protected DateTimeCustom dataUltimoParto = DateTimeCustom.instance(null);
    /**
     * -1 marks an unknown count; setTotalLactacoes falls back to -1 when parsing fails, and
     * strTotalLactacoes returns null for any negative value.
     */
    protected int totalLactacoes = -1;
    protected DateTimeCustom dataPrevistaParto = DateTimeCustom.instance(null);
    protected String observacoes;
    protected DateTimeCustom ultimoDiagnosticoGestacaoData = DateTimeCustom.instance(null);
    protected String ultimoDiagnosticoGestacaoResultadoDias;
    protected DateTimeCustom ultimaIAData = DateTimeCustom.instance(null);
    protected String ultimaIATouro;
    protected String ultimaIATouroNick;
    /**
     * Filled only by loadIACNs from the JSON array in campo47 (eexpl); the list is final, so each
     * load clears it instead of replacing it.
     */
    private final List<IACN> iacns = new ArrayList<>();

    protected String pontuacao;
    protected String pontuacaoFinal;
    protected String pontuacaoData;
    protected String classe;

    protected String certificacaoNivel;

    //
    // PAI / MAE
    //
    protected String maeAnimalId;
    protected String maeSia;
    protected String maeNome;
    protected String maeLg;
    protected String maeLGN;
    protected String maeLGA;
    protected String maeNumeroCasa;
    /**
     * _id of the mother's own planos row when loadMae finds it, otherwise 0; podeMostrarMae is
     * true only for positive values.
     */
    protected int maePlanosId;
    /**
     * Only assigned when loadMae finds the mother's row, so maeComDataSaida is false whenever that
     * lookup fails.
     */
    protected String maeDataSaida;

    protected String paiAnimalId;
    protected String paiSia;
    protected String paiNome;
    protected String paiLg;
    protected String paiNumeroCasa;
    protected String paiLGN;
    protected String paiLGA;
    /**
     * Same rule as maePlanosId, for the father row found by loadPai.
     */
    protected int paiPlanosId;
    protected String paiDataSaida;

    /**
     * Data de saída do animal
     */
    protected String dataSaida;

    /**
     * Estado de criação/edição do registo na app
     * 1 = Criado/editado na app, por enviar
     */
    protected int createdOnApp;

    //
    protected User user;
    /**
     * Fixed at construction from the user; every load method switches on it, so it must not be
     * null.
     */
    private final String projecto;
    protected Database database;

    // <editor-fold defaultstate="collapsed" desc="Construtores">
    public Animal(Context context) {
        // Every other constructor chains here first, so user, projecto and database are ready
        // before any cursor is read or any query runs.
        this.context = context;
        user = User.instance(context);
        projecto = user.getProjeto();
        database = user.getDatabase();
    }

    /**
     * Reads the cursor's current row; the caller must position the cursor before this call and
     * still owns it, since it is not closed here.
     */
    public Animal(Context context, Exploracao exploracao, Cursor c) {
        this(context);
        this.exploracao = exploracao;
        loadCursor(c);
    }

    public Animal(Context context, long tp1000Id) {
        // Passes no nif, marca or animal id, so when tp1000Id is not positive no query runs and
        // only the new-animal branch below applies.
        this(context, tp1000Id, null, null, null);
    }

    /**
     * Finds the row by _id when tp1000Id is positive, or by criador, expl and animal when all
     * three strings are given; with neither, the object describes a new animal of that exploracao.
     */
    public Animal(Context context, long tp1000Id, String nif, String prefixoExpl, String animalId) {
        this(context);
        String where = null;

        // An _id lookup also requires tipo = 1000, so an _id that belongs to another row type
        // loads nothing.
        if(tp1000Id > 0) {
            where = "_id = " + tp1000Id + " AND tipo = 1000";
        } else if(nif != null && prefixoExpl != null && animalId != null) {
            where = "criador = " + sqlStr(nif) + " AND expl = " + sqlStr(prefixoExpl) + " AND tipo = 1000 AND animal = " + sqlStr(animalId);
        }

        if(where != null) {
            // ORDER BY _id LIMIT 1 picks the lowest _id if several rows match the criador, expl
            // and animal criteria.
            Cursor c = database.cursor("SELECT * FROM planos WHERE " + where + " ORDER BY _id LIMIT 1");

            if (c != null && c.getCount() > 0) {
                c.moveToFirst();

                // The parameters are overwritten with the row's own criador and expl, so the
                // Exploracao built here and the check further down use the stored values rather
                // than the caller's.
                nif = c.getString(c.getColumnIndex("criador"));
                prefixoExpl = c.getString(c.getColumnIndex("expl"));

                exploracao = new Exploracao(user, nif, prefixoExpl);
                loadCursor(c);
            }

            // The cursor is closed both when a row was found and when the query returned none.
            if(c != null) {
                c.close();
            }
        }

        // this.tp1000Id is still its default 0 when no row was loaded, so this block prepares a
        // new animal that gravar will insert.
        if(this.tp1000Id <= 0) {
            // A exploração não foi definida, definir as nova
            if(exploracao == null || !exploracao.is(nif, prefixoExpl)) {
                // The exploracao is rebuilt from nif and prefixoExpl unless the current one
                // already matches them.
                exploracao = new Exploracao(user, nif, prefixoExpl);
            }

            if (exploracao.hasId()) {
                // New ids have the form "RC-" + user id + "-" + current milliseconds, e.g. user 7
                // gives "RC-7-123456…"; no id is generated when the exploracao has no id, and
                // without one gravar refuses to save unless animalIdCampo supplies an identifier.
                this.animalId = "RC-" + user.getId() + "-" + System.currentTimeMillis();
            }
        }
    }// FINAL: Animal

    /**
     * Asks EscolherEspecies.SiaNin for the label that goes with this animal's species id, as
     * returned by idEspecie.
     */
    public String getLabelSia() {
        return EscolherEspecies.SiaNin(context, idEspecie());
    }

    /**
     * String.valueOf turns null into the text "null", and DatabaseUtils.sqlEscapeString wraps the
     * result in single quotes and doubles any quote inside it, so sqlStr(null) yields 'null' and
     * not SQL NULL.
     */
    private static String sqlStr(Object valor) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(valor));
    }

    /**
     * Joins escaped values with ", " for use inside IN (...), e.g. PT1 and OC-PT1 give 'PT1',
     * 'OC-PT1'; an empty iterable yields '' so that "IN ('')" still parses.
     */
    private static String sqlLista(Iterable<?> valores) {
        StringBuilder sb = new StringBuilder();
        for (Object valor : valores) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(sqlStr(valor));
        }
        return sb.length() > 0 ? sb.toString() : "''";
    }

    /**
     * True only when created_on_app was 1 on the loaded row.
     */
    public boolean estadoPorEnviar() {
        return createdOnApp == 1;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Carregar dados">
    private void loadSia(Cursor c) {
        // Every listed project maps to campo1, the same as the default, so any projecto reads sia
        // from campo1.
        String siaCampo = "campo1";

        switch (projecto) {
            case "ia":
                siaCampo = "campo1";
                break;
            case "apcrf":
                siaCampo = "campo1";
                break;
            case "eexpl":
                siaCampo = "campo1";
                break;
            case "genpro":
                siaCampo = "campo1";
                break;
            case "contrastes":
                siaCampo = "campo1";
                break;
        }

        sia = c.getString(c.getColumnIndex(siaCampo));
    }// FIM: loadSia

    private void loadSia4(Cursor c) {
        // Only eexpl reads campo30; each other project, and any unknown one, sets sia4 to null.
        int pos = -1;
        switch (projecto) {
            case "eexpl":
                pos = 0;
                break;
            case "apcrf":
                pos = 1;
                break;
            case "contrastes":
                pos = 2;
                break;
            case "genpro":
                pos = 3;
                break;
            case "ia":
                pos = 4;
                break;
        }

        switch (pos) {
            case 0:
                sia4 = c.getString(c.getColumnIndex("campo30"));
                break;

            default:
                sia4 = null;
        }
    }// FIM: loadSia4

    private void loadChip(Cursor c) {
        // Each case keeps the default campo2, so chip comes from campo2 for any projecto.
        String chipCampo = "campo2";

        switch (projecto) {
            case "ia":
                chipCampo = "campo2";
                break;
            case "apcrf":
                chipCampo = "campo2";
                break;
            case "eexpl":
                chipCampo = "campo2";
                break;
            case "genpro":
                chipCampo = "campo2";
                break;
            case "contrastes":
                chipCampo = "campo2";
                break;
        }

        chip = c.getString(c.getColumnIndex(chipCampo));
    }// FIM: loadChip

    private void loadLG(Cursor c) {
        // Each case keeps the default campo3, so lg comes from campo3 for any projecto.
        String lgCampo = "campo3";

        switch (projecto) {
            case "ia":
                lgCampo = "campo3";
                break;
            case "apcrf":
                lgCampo = "campo3";
                break;
            case "eexpl":
                lgCampo = "campo3";
                break;
            case "genpro":
                lgCampo = "campo3";
                break;
            case "contrastes":
                lgCampo = "campo3";
                break;
        }

        lg = c.getString(c.getColumnIndex(lgCampo));
    }// FIM: loadLG

    private void loadNumeroCasa(Cursor c) {
        // Each case keeps the default campo13, matching the column gravar and exists use for
        // numeroCasa.
        String numeroCasaCampo = "campo13";

        switch (projecto) {
            case "ia":
                numeroCasaCampo = "campo13";
                break;
            case "apcrf":
                numeroCasaCampo = "campo13";
                break;
            case "eexpl":
                numeroCasaCampo = "campo13";
                break;
            case "genpro":
                numeroCasaCampo = "campo13";
                break;
            case "contrastes":
                numeroCasaCampo = "campo13";
                break;
        }

        numeroCasa = c.getString(c.getColumnIndex(numeroCasaCampo));
    }// FIM: loadNumeroCasa

    /**
     * Works in two steps: it copies the mother's columns from this row according to projecto, then
     * looks up the mother's own planos row and, if one is found, replaces the identifiers with
     * that row's values.
     */
    private void loadMae(Cursor c) {
        int pos = -1;

        // Reset first so that podeMostrarMae stays false unless the lookup at the end succeeds.
        maePlanosId = 0;

        switch (projecto) {
            case "ia":
                pos = 1;
                break;
            case "apcrf":
                pos = 2;
                break;
            case "eexpl":
                pos = 3;
                break;
            case "contrastes":
                pos = 4;
                break;
            case "genpro":
                pos = 0;
                break;
            case "segalab":
                pos = 5;
                break;
        }

        switch (pos) {
            // genpro keeps the mother's animal id in campo8, separate from her sia in campo63, and
            // is the only project with LGN and LGA columns (campo95, campo78).
            case 0: // genpro
                maeAnimalId = c.getString(c.getColumnIndex("campo8"));
                maeSia = c.getString(c.getColumnIndex("campo63"));
                maeNome = c.getString(c.getColumnIndex("campo25"));
                maeNumeroCasa = null;
                maeLg = c.getString(c.getColumnIndex("campo16"));
                maeLGN = c.getString(c.getColumnIndex("campo95"));
                maeLGA = c.getString(c.getColumnIndex("campo78"));
                break;

            // ia and apcrf use campo63 both as the animal id and as the sia, and have no lg or
            // number columns.
            case 1: // ia
            case 2: // apcrf
                maeAnimalId = c.getString(c.getColumnIndex("campo63"));
                maeSia = c.getString(c.getColumnIndex("campo63"));
                maeNome = c.getString(c.getColumnIndex("campo25"));
                maeNumeroCasa = null;
                maeLg = null;
                maeLGN = null;
                maeLGA = null;
                break;

            // segalab, contrastes and eexpl also read the mother's house number from campo92 and
            // her lg from campo16.
            case 5: // segalab
            case 4: // contrastes
            case 3: // eexpl
            {
                maeAnimalId = c.getString(c.getColumnIndex("campo63"));
                maeSia = c.getString(c.getColumnIndex("campo63"));
                maeNome = c.getString(c.getColumnIndex("campo25"));

                maeNumeroCasa = c.getString(c.getColumnIndex("campo92"));
                maeLg = c.getString(c.getColumnIndex("campo16"));
                maeLGN = null;
                maeLGA = null;
                break;
            }

            // Any projecto not listed above reads only the id, sia and name and clears the rest.
            default:
                maeAnimalId = c.getString(c.getColumnIndex("campo8"));
                maeSia = c.getString(c.getColumnIndex("campo63"));
                maeNome = c.getString(c.getColumnIndex("campo25"));
                maeNumeroCasa = null;
                maeLg = null;
                maeLGN = null;
                maeLGA = null;
                break;
        }

        // The lookup only runs with a non-empty id; otherwise maePlanosId stays 0 and the values
        // read from this row are kept.
        if(maeAnimalId != null && !maeAnimalId.isEmpty()) {
            // Candidate ids come from getAnimalIds, which uses this animal's species, so
            // loadEspecieRaca must have run before loadMae.
            List<String> idsMae = getAnimalIds(maeAnimalId);
            // "animal = id" evaluates to 1 for an exact match, so ordering by it DESC ranks the
            // exact id ahead of prefixed variants: for id PT123 of a sheep in eexpl, a row
            // "OC-PT123" is taken only if no row "PT123" exists. The query is not limited to this
            // exploracao.
            Record maePlanos = database.simple("SELECT  _id, animal, campo1, campo13, campo3, data_saida FROM planos WHERE tipo = 1000 AND animal IN ("+ sqlLista(idsMae) +") ORDER BY animal = "+sqlStr(maeAnimalId)+" DESC LIMIT 1");

            // A found row replaces the id, sia, house number, lg and exit date; maeNome, maeLGN
            // and maeLGA keep the values read from this row.
            if(maePlanos != null && maePlanos.size() != 0) {
                maePlanosId = maePlanos.getAsInt("_id");
                maeAnimalId = maePlanos.get("animal");
                maeSia = maePlanos.get("campo1");
                maeNumeroCasa = maePlanos.get("campo13");
                maeLg = maePlanos.get("campo3");
                maeDataSaida = maePlanos.get("data_saida");
            }
        }
    }// FINAL: loadMae

    /**
     * Returns the id plus any project-specific prefixed variants; for eexpl, species 2 and 3 add
     * "OC-" + id and species 4 adds "EQ-" + id, while a null or empty id gives an empty list.
     */
    private List<String> getAnimalIds(String animalId) {
        List<String> ids = new ArrayList<>();

        if(animalId == null || animalId.isEmpty()) {
            return ids;
        }

        ids.add(animalId);

        switch(projecto) {
            case "eexpl":
                switch (idEspecie()) {
                    case 2: // ÓVINOS
                    case 3: // CAPRINOS
                        ids.add("OC-" + animalId);
                        break;
                    case 4: // EQUINOS
                        ids.add("EQ-" + animalId);
                        break;
                }
                break;
        }

        return ids;
    }// FINAL: getAnimalIds

    /**
     * Mirrors loadMae for the father: genpro reads campo9, campo64, campo26, campo17, campo94 and
     * campo72; ia and apcrf use campo64 for both id and sia; segalab, contrastes and eexpl add
     * campo93 and campo17.
     */
    private void loadPai(Cursor c) {
        int pos = -1;

        paiPlanosId = 0;

        switch (projecto) {
            case "ia":
                pos = 1;
                break;
            case "apcrf":
                pos = 2;
                break;
            case "eexpl":
                pos = 3;
                break;
            case "contrastes":
                pos = 4;
                break;
            case "genpro":
                pos = 0;
                break;
            case "segalab":
                pos = 5;
                break;
        }

        switch (pos) {
            case 0: // genpro
                paiAnimalId = c.getString(c.getColumnIndex("campo9"));
                paiSia = c.getString(c.getColumnIndex("campo64"));
                paiNome = c.getString(c.getColumnIndex("campo26"));
                paiNumeroCasa = null;
                paiLg = c.getString(c.getColumnIndex("campo17"));
                paiLGN = c.getString(c.getColumnIndex("campo94"));
                paiLGA = c.getString(c.getColumnIndex("campo72"));
                break;

            case 1: // ia
            case 2: // apcrf
                paiAnimalId = c.getString(c.getColumnIndex("campo64"));
                paiSia = c.getString(c.getColumnIndex("campo64"));
                paiNome = c.getString(c.getColumnIndex("campo26"));
                paiNumeroCasa = null;
                paiLg = null;
                paiLGN = null;
                paiLGA = null;
                break;

            case 5: // segalab
            case 4: // contrastes
            case 3: // eexpl
            {
                paiAnimalId = c.getString(c.getColumnIndex("campo64"));
                paiSia = c.getString(c.getColumnIndex("campo64"));
                paiNome = c.getString(c.getColumnIndex("campo26"));

                paiNumeroCasa = c.getString(c.getColumnIndex("campo93"));
                paiLg = c.getString(c.getColumnIndex("campo17"));
                paiLGN = null;
                paiLGA = null;
                break;
            }

            default:
                paiAnimalId = c.getString(c.getColumnIndex("campo9"));
                paiSia = c.getString(c.getColumnIndex("campo64"));
                paiNome = c.getString(c.getColumnIndex("campo26"));
                paiNumeroCasa = null;
                paiLg = null;
                paiLGN = null;
                paiLGA = null;
                break;
        }

        // Same exact-match-first lookup as for the mother; on success paiPlanosId becomes positive
        // and podeMostrarPai turns true.
        if(paiAnimalId != null && !paiAnimalId.isEmpty()) {
            List<String> idsPai = getAnimalIds(paiAnimalId);
            Record paiPlanos = database.simple("SELECT  _id, animal, campo1, campo13, campo3, data_saida FROM planos WHERE tipo = 1000 AND animal IN ("+ sqlLista(idsPai) +") ORDER BY animal = "+sqlStr(paiAnimalId)+" DESC LIMIT 1");

            if(paiPlanos != null && paiPlanos.size() != 0) {
                paiPlanosId = paiPlanos.getAsInt("_id");
                paiAnimalId = paiPlanos.get("animal");
                paiSia = paiPlanos.get("campo1");
                paiNumeroCasa = paiPlanos.get("campo13");
                paiLg = paiPlanos.get("campo3");
                paiDataSaida = paiPlanos.get("data_saida");
            }
        }

    }// FINAL: loadPai

    /**
     * First tries to resolve the species and race ids through the user's species catalogue; only
     * when that fails to give both names are the raw column values copied.
     */
    private void loadEspecieRaca(Cursor c) {
        int pos = -1;

        switch (projecto) {
            case "ia":
                pos = 4;
                break;
            case "apcrf":
                pos = 1;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "contrastes":
                pos = 2;
                break;
            case "genpro":
                pos = 3;
                break;
        }

        // Read up front for every project, so all four columns must exist in the cursor even when
        // the catalogue lookup succeeds.
        String especieId = c.getString(c.getColumnIndex("campo21"));
        String especie = c.getString(c.getColumnIndex("campo22"));
        String racaId = c.getString(c.getColumnIndex("campo23"));
        String raca = c.getString(c.getColumnIndex("campo6"));

        // setEspecieRaca clears the four fields before looking them up and returns true only when
        // both names are found, in which case the raw names are ignored.
        if(setEspecieRaca(especieId, racaId)) {
            return;
        }

        // Every case assigns the same four raw values, so after a failed lookup the result does
        // not depend on projecto; a species found with an unknown race still gets its name
        // replaced by campo22.
        switch (pos) {
            case 0:
                this.especieId = especieId;
                this.especie = especie;
                this.racaId = racaId;
                this.raca = raca;
                break;
            case 4:
                this.especieId = especieId;
                this.especie = especie;
                this.racaId = racaId;
                this.raca = raca;
                break;

            case 1:
                this.especieId = especieId;
                this.especie = especie;
                this.racaId = racaId;
                this.raca = raca;
                break;

            case 2:
                this.especieId = especieId;
                this.especie = especie;
                this.racaId = racaId;
                this.raca = raca;
                break;
            case 3:
            default:
                this.especieId = especieId;
                this.especie = especie;
                this.racaId = racaId;
                this.raca = raca;

                break;
        }

    }// FIM: loadEspecieRaca

    /**
     * Each case keeps the default campo7, and setSexo turns the raw value into sexo, sexoId and
     * sexoNome.
     */
    private void loadSexo(Cursor c) {
        String campo = "campo7";

        switch (projecto) {
            case "ia":
                campo = "campo7";
                break;
            case "apcrf":
                campo = "campo7";
                break;
            case "eexpl":
                campo = "campo7";
                break;
            case "genpro":
                campo = "campo7";
                break;
            case "contrastes":
                campo = "campo7";
                break;
        }

        String sexo = c.getString(c.getColumnIndex(campo));
        setSexo(sexo);
    }// FIM: loadSexo

    /**
     * Carrega a informação referente ao estado do sistema LG, LGN e LGA
     * @param c
     */
    private void loadStatusLGALGN(Cursor c) {
        // Only genpro reads statuses (LGA from campo15, LGN from campo14); the other projects pass
        // two nulls, which makes setStatusLg set statusLg to null.
        int pos = -1;
        String statusLgN = null;
        String statusLgA = null;

        switch (projecto) {
            case "ia":
                pos = 1;
                break;
            case "apcrf":
                pos = 2;
                break;
            case "eexpl":
                pos = 3;
                break;
            case "genpro":
                pos = 0;
                break;
            case "contrastes":
                pos = 4;
                break;
        }

        switch (pos) {
            case 0: // genpro
                statusLgA = c.getString(c.getColumnIndex("campo15"));
                statusLgN = c.getString(c.getColumnIndex("campo14"));
                break;

            case 1: // ia
            case 2: // apcrf
            case 3: // eexpl
            case 4: // contrastes
                break;
        }

        setStatusLg(statusLgN, statusLgA);
    }

    /**
     * campo5 for any projecto; setDataNascimento keeps only its first ten characters.
     */
    private void loadDataNascimento(Cursor c) {
        String campo = "campo5";

        switch (projecto) {
            case "ia":
                campo = "campo5";
                break;
            case "apcrf":
                campo = "campo5";
                break;
            case "eexpl":
                campo = "campo5";
                break;
            case "genpro":
                campo = "campo5";
                break;
            case "contrastes":
                campo = "campo5";
                break;
        }

        setDataNascimento(c.getString(c.getColumnIndex(campo)));
    }// FIM: loadDataNascimento

    /**
     * apcrf, contrastes and ia read nick from campo20; eexpl, genpro and unknown projects set it
     * to null.
     */
    private void loadNick(Cursor c) {
        int pos = -1;

        switch (projecto) {
            case "ia":
                pos = 2;
                break;
            case "apcrf":
                pos = 0;
                break;
            case "eexpl":
                pos = 3;
                break;
            case "genpro":
                pos = 4;
                break;
            case "contrastes":
                pos = 1;
                break;
        }

        switch (pos) {
            case 1:
            case 0:
            case 2:
                nick = c.getString(c.getColumnIndex("campo20"));
                break;

            default:
                nick = null;
        }
    }// FIM: loadNick

    /**
     * Unlike loadSia, an unknown projecto leaves campo as null here and the name is cleared
     * instead of read.
     */
    private void loadNome(Cursor c) {
        String campo = null;

        switch (projecto) {
            case "ia":
                campo = "campo4";
                break;
            case "apcrf":
                campo = "campo4";
                break;
            case "eexpl":
                campo = "campo4";
                break;
            case "genpro":
                campo = "campo4";
                break;
            case "contrastes":
                campo = "campo4";
                break;
        }

        if(campo != null) {
            nome = c.getString(c.getColumnIndex(campo));
        } else {
            nome = null;
        }
    }// FIM: loadNome

    /**
     * Only eexpl has an entry date (campo27); every other project gets an empty DateTimeCustom
     * instead of null.
     */
    private void loadDataEntradaExploracao(Cursor c) {
        String campo = null;
        int pos = -1;

        switch (projecto) {
            case "ia":
                pos = 1;
                break;
            case "apcrf":
                pos = 2;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "genpro":
                pos = 3;
                break;
            case "contrastes":
                pos = 4;
                break;
        }

        switch (pos) {
            case 0:
                campo = "campo27";
                break;
        }

        if(pos != 0) {
            dataEntradaExploracao = DateTimeCustom.instance(null);
            return;
        }

        dataEntradaExploracao = DateTimeCustom.instance(c.getString(c.getColumnIndex(campo)));
    }// FIM: loadDataEntradaExploracao

    /**
     * Only eexpl reads campo48; other projects set quedaBrincos to null.
     */
    private void loadQuedaBrincos(Cursor c) {
        String campo = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 3;
                break;
            case "ia":
                pos = 4;
                break;
            case "apcrf":
                pos = 1;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "contrastes":
                pos = 2;
                break;
        }

        switch(pos) {
            case 0:
                campo = "campo48";
                break;
        }

        if(campo == null) {
            quedaBrincos = null;
            return;
        }

        quedaBrincos = c.getString(c.getColumnIndex(campo));

    }// FIM: loadQuedaBrincos


    /**
     * Only eexpl reads campo49; other projects return without assigning, so grupo keeps its
     * previous value, null on a new object.
     */
    private void loadGrupo(Cursor c) {
        String campo = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 3;
                break;
            case "ia":
                pos = 4;
                break;
            case "apcrf":
                pos = 1;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "contrastes":
                pos = 2;
                break;
        }

        switch(pos) {
            case 0:
                campo = "campo49";
                break;
        }

        if(campo == null) {
            return;
        }

        grupo = c.getString(c.getColumnIndex(campo));

    }// FIM: loadGrupo

    /**
     * eexpl and genpro read campo50; other projects return without assigning.
     */
    private void loadUltimoVitelo(Cursor c) {
        String campo = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 1;
                break;
            case "ia":
                pos = 4;
                break;
            case "apcrf":
                pos = 2;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "contrastes":
                pos = 3;
                break;
        }

        switch(pos) {
            case 0:
            case 1:
                campo = "campo50";
                break;
        }

        if(campo == null) {
            return;
        }

        ultimoVitelo = c.getString(c.getColumnIndex(campo));

    }// FIM: loadUltimoVitelo

    /**
     * eexpl and genpro read the weight from campo28 and its date from campo29; other projects
     * clear both.
     */
    private void loadPrimeiroPeso(Cursor c) {
        String campo = null;
        String pesoData = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 1;
                break;
            case "ia":
                pos = 4;
                break;
            case "apcrf":
                pos = 2;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "contrastes":
                pos = 3;
                break;
        }

        switch(pos) {
            case 0:
            case 1:
                campo = "campo28";
                pesoData = "campo29";
                break;
        }

        if(campo == null) {
            primeiroPeso = null;
            dataPrimeiroPeso = DateTimeCustom.instance(null);
            return;
        }

        primeiroPeso = c.getString(c.getColumnIndex(campo));
        dataPrimeiroPeso = DateTimeCustom.instance(c.getString(c.getColumnIndex(pesoData)));

    }// FIM: loadPrimeiroPeso

    /**
     * eexpl and genpro read the last weight from campo12 and its date from campo11; other projects
     * clear both.
     */
    private void loadUltimoPeso(Cursor c) {
        String campo = null;
        String pesoData = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 1;
                break;
            case "ia":
                pos = 4;
                break;
            case "apcrf":
                pos = 2;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "contrastes":
                pos = 3;
                break;
        }

        switch(pos) {
            case 0:
            case 1:
                campo = "campo12";
                pesoData = "campo11";
                break;
        }

        if(campo == null) {
            ultimoPeso = null;
            dataUltimoPeso = DateTimeCustom.instance(null);
            return;
        }

        ultimoPeso = c.getString(c.getColumnIndex(campo));
        dataUltimoPeso = DateTimeCustom.instance(c.getString(c.getColumnIndex(pesoData)));

    }// FIM: loadUltimoPeso

    /**
     * Each of the five listed projects reads campo10; only an unknown projecto gets an empty date.
     */
    private void loadDataUltimoParto(Cursor c) {
        String campo = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 0;
                break;
            case "ia":
                pos = 1;
                break;
            case "apcrf":
                pos = 2;
                break;
            case "eexpl":
                pos = 3;
                break;
            case "contrastes":
                pos = 4;
                break;
        }

        switch(pos) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                campo = "campo10";
                break;
        }

        if(campo == null) {
            dataUltimoParto = DateTimeCustom.instance(null);
            return;
        }

        dataUltimoParto = DateTimeCustom.instance(c.getString(c.getColumnIndex(campo)));

    }// FIM: loadDataUltimoParto

    /**
     * apcrf, contrastes and eexpl read campo24; genpro, ia and unknown projects pass null, leaving
     * the fallback to setTotalLactacoes.
     */
    private void loadTotalLactacoes(Cursor c) {
        String campo = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 3;
                break;
            case "ia":
                pos = 4;
                break;
            case "apcrf":
                pos = 0;
                break;
            case "eexpl":
                pos = 2;
                break;
            case "contrastes":
                pos = 1;
                break;
        }

        switch(pos) {
            case 0:
            case 1:
            case 2:
                campo = "campo24";
                break;
        }

        if(campo == null) {
            setTotalLactacoes(null);
            return;
        }

        setTotalLactacoes(c.getString(c.getColumnIndex(campo)));

    }// FIM: loadTotalLactacoes

    /**
     * Only eexpl reads the expected birth date from campo59.
     */
    private void loadDataPrevistaParto(Cursor c) {
        String campo = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 3;
                break;
            case "ia":
                pos = 4;
                break;
            case "apcrf":
                pos = 1;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "contrastes":
                pos = 2;
                break;
        }

        switch(pos) {
            case 0:
                campo = "campo59";
                break;
        }

        if(pos != 0) {
            dataPrevistaParto = DateTimeCustom.instance(null);
            return;
        }

        dataPrevistaParto = DateTimeCustom.instance(c.getString(c.getColumnIndex(campo)));

    }// FIM: loadDataPrevistaParto

    /**
     * genpro reads campo74 and eexpl campo71; the remaining projects leave observacoes untouched.
     */
    private void loadObservacoes(Cursor c) {
        switch (projecto) {
            case "genpro":
                observacoes = c.getString(c.getColumnIndex("campo74"));
                break;
            case "ia":
                break;
            case "apcrf":
                break;
            case "eexpl":
                observacoes = c.getString(c.getColumnIndex("campo71"));
                break;
            case "contrastes":
                break;
        }
    }// FIM: loadObservacoes

    /**
     * Only eexpl reads the date from campo89 and the result from campo90; the others get the
     * no-argument DateTimeCustom.instance() and a null result.
     */
    private void loadUltimoDiagnosticoGestacao(Cursor c) {
        String campo1 = null;
        String campo2 = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 3;
                break;
            case "ia":
                pos = 4;
                break;
            case "apcrf":
                pos = 1;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "contrastes":
                pos = 2;
                break;
        }

        switch(pos) {
            case 0:
                campo1 = "campo89";
                campo2 = "campo90";
                break;
        }

        if(pos != 0) {
            ultimoDiagnosticoGestacaoData = DateTimeCustom.instance();
            ultimoDiagnosticoGestacaoResultadoDias = null;
            return;
        }

        ultimoDiagnosticoGestacaoData = DateTimeCustom.instance(c.getString(c.getColumnIndex(campo1)));
        ultimoDiagnosticoGestacaoResultadoDias = c.getString(c.getColumnIndex(campo2));
    }// FIM: loadUltimoDiagnosticoGestacao

    /**
     * eexpl and ia read the date, the bull and the bull's nick from campo42, campo43 and campo44;
     * other projects clear all three.
     */
    private void loadUltimaIA(Cursor c) {
        String campo1 = null;
        String campo2 = null;
        String campo3 = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 4;
                break;
            case "ia":
                pos = 1;
                break;
            case "apcrf":
                pos = 2;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "contrastes":
                pos = 3;
                break;
        }

        switch(pos) {
            case 0:
            case 1:
                campo1 = "campo42";
                campo2 = "campo43";
                campo3 = "campo44";
                break;
        }

        if(pos != 0 && pos != 1) {
            ultimaIAData = DateTimeCustom.instance(null);
            ultimaIATouro = null;
            ultimaIATouroNick = null;
            return;
        }

        ultimaIAData = DateTimeCustom.instance(c.getString(c.getColumnIndex(campo1)));
        ultimaIATouro = c.getString(c.getColumnIndex(campo2));
        ultimaIATouroNick = c.getString(c.getColumnIndex(campo3));
    }// FIM: loadUltimaIA

    /**
     * eexpl and genpro keep the raw score text from campo70, which the getPontuacao methods parse;
     * apcrf instead reads separate columns, so its pontuacao stays null.
     */
    private void loadPontuacao(Cursor c) {
        String pontuacao = null;
        String pontuacaoFinal = null;
        String pontuacaoData = null;
        String classe = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 1;
                break;
            case "ia":
                pos = 4;
                break;
            case "apcrf":
                pos = 2;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "contrastes":
                pos = 3;
                break;
        }

        switch(pos) {
            case 0:
                pontuacao = c.getString(c.getColumnIndex("campo70"));
                break;
            case 1:
                pontuacao = c.getString(c.getColumnIndex("campo70"));
                break;
            case 2:
                pontuacaoFinal = c.getString(c.getColumnIndex("campo16"));
                pontuacaoData = c.getString(c.getColumnIndex("campo17"));
                classe = c.getString(c.getColumnIndex("campo18"));
                break;
        }

        // Projects with no score columns clear all four fields.
        if(pos != 0 && pos != 1 && pos != 2) {
            this.pontuacao = null;
            this.pontuacaoFinal = null;
            this.pontuacaoData = null;
            this.classe = null;
            return;
        }

        this.pontuacao = pontuacao;
        this.pontuacaoFinal = pontuacaoFinal;
        this.pontuacaoData = pontuacaoData;
        this.classe = classe;
    }// FIM: loadPontuacao

    /**
     * Only eexpl parses campo47, a JSON array whose elements are each read as a string and
     * converted to an IACN with Gson, in array order.
     */
    private void loadIACNs(Cursor c) {
        String campo = null;
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 3;
                break;
            case "ia":
                pos = 4;
                break;
            case "apcrf":
                pos = 1;
                break;
            case "eexpl":
                pos = 0;
                break;
            case "contrastes":
                pos = 2;
                break;
        }

        switch(pos) {
            case 0:
                campo = "campo47";
                break;
        }

        if(pos != 0) {
            iacns.clear();
            return;
        }

        // Cleared before parsing, so after a parse error the list holds only the elements
        // converted before the failing one.
        iacns.clear();
        String jsonIAS = c.getString(c.getColumnIndex(campo));

        try {
            JSONArray jsonArray = new JSONArray(jsonIAS);
            Gson gson = new Gson();

            for (int i = 0; i < jsonArray.length(); i++) {
                IACN ia = gson.fromJson(jsonArray.getString(i), IACN.class);
                iacns.add(ia);
            }

        } catch (Exception e) {
            // JSON inválido: mantém os IACNs lidos até ao erro
        }

    }// FIM: loadIACNs

    /**
     * True when ultimaIATouro contains "IA" as a whole word; e.g. "IA 123" matches, but "IAB" does
     * not because of the \b boundaries.
     */
    public boolean ultimaIACNisIA() {
        if(StringUtil.regex(ultimaIATouro, "\\bIA\\b") != null && StringUtil.regex(ultimaIATouro, "\\bIA\\b").equalsIgnoreCase("IA")) {
            return true;
        }

        return false;
    }// ultimaIACNIsIA

    /**
     * Returns the element at index 1 only when the list holds exactly two entries; in every other
     * case it returns a new empty IACN, so callers never get null.
     */
    public IACN getPenultimaIACN() {
        if(iacns.size() != 2) {
            return new IACN();
        }

        return iacns.get(1);
    }// FIM: getPenultimaIACN

    /**
     * ia and genpro read pelagemNome from campo30, while apcrf, eexpl and contrastes use campo99;
     * an unknown projecto gets null.
     */
    private void loadPelagem(Cursor c) {
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 0;
                break;
            case "ia":
                pos = 0;
                break;
            case "apcrf":
                pos = 1;
                break;
            case "eexpl":
                pos = 1;
                break;
            case "contrastes":
                pos = 1;
                break;
        }

        switch (pos) {
            case 0: // ia, genpro
                pelagemNome = c.getString(c.getColumnIndex("campo30"));
                break;

            case 1: // apcrf, eexpl, contrastes
                pelagemNome = c.getString(c.getColumnIndex("campo99"));
                break;

            default:
                pelagemNome = null;
                break;
        }
    }// FIM: loadPelagem

    /**
     * Only genpro reads campo97; the other four listed projects set null, and an unknown projecto
     * leaves the field as it was.
     */
    private void loadCertificacaoNivel(Cursor c) {
        int pos = -1;

        switch (projecto) {
            case "genpro":
                pos = 0;
                break;
            case "ia":
                pos = 1;
                break;
            case "apcrf":
                pos = 1;
                break;
            case "eexpl":
                pos = 1;
                break;
            case "contrastes":
                pos = 1;
                break;
        }

        switch (pos) {
            case 0: // genpro
                certificacaoNivel = c.getString(c.getColumnIndex("campo97"));
                break;

            case 1: // ia, apcrf, eexpl, contrastes
                certificacaoNivel = null;
                break;
        }
    }// FIM: loadCertificacaoNivel

    /**
     * Processar a informação e atribuir os valores aos campos
     * @param c Cursor
     */
    private void loadCursor(Cursor c) {
        // A null or closed cursor leaves every field at its current value, so the object keeps the
        // defaults set at construction.
        if(c == null || c.isClosed()) {
            return;
        }

        // These three columns are read the same way for every project, before the project-specific
        // loads.
        createdOnApp = c.getInt(c.getColumnIndex("created_on_app"));
        tp1000Id = c.getLong(c.getColumnIndex("_id"));
        animalId = c.getString(c.getColumnIndex("animal"));

        // Especie e Raça
        loadEspecieRaca(c);

        // SIA
        loadSia(c);

        // SIA4
        loadSia4(c);

        // CHIP
        loadChip(c);

        // LG
        loadLG(c);

        // Número casa
        loadNumeroCasa(c);

        // Mãe
        loadMae(c);

        // Pai
        loadPai(c);

        // Sexo
        loadSexo(c);

        // Status LG, LGN, LGA
        loadStatusLGALGN(c);

        // Data de nascimento
        loadDataNascimento(c);

        // Nick
        loadNick(c);

        // Nome
        loadNome(c);

        // Data de entrada
        loadDataEntradaExploracao(c);

        // Queda do brinco
        loadQuedaBrincos(c);

        // Grupo
        loadGrupo(c);

        // Último vitelo
        loadUltimoVitelo(c);

        // Primeiro peso
        loadPrimeiroPeso(c);

        // Último peso
        loadUltimoPeso(c);

        // Data último parto
        loadDataUltimoParto(c);

        // Total lactações
        loadTotalLactacoes(c);

        // Data prevista do parto
        loadDataPrevistaParto(c);

        // Observações
        loadObservacoes(c);

        // Último diagnóstico de gestação
        loadUltimoDiagnosticoGestacao(c);

        // Última IA
        loadUltimaIA(c);

        // Pontuação
        loadPontuacao(c);

        // IACNs
        loadIACNs(c);

        // Nível de certificação
        loadCertificacaoNivel(c);

        // Pelagem / Padrão
        loadPelagem(c);

        // Data de saída
        loadDataSaida(c);
    }// FIM: loadCursor

    /**
     * Reads data_saida, the raw exit date string used by comDataSaida and semDataSaida.
     */
    public void loadDataSaida(Cursor c) {
        dataSaida = c.getString(c.getColumnIndex("data_saida"));
    }// FINAL: loadDataSaida

    public boolean comDataSaida() {
        return dataSaida != null && !dataSaida.isEmpty();
    }

    /**
     * Only a successful parent lookup in loadMae sets maeDataSaida, so this is false when the
     * mother's row was not found.
     */
    public boolean maeComDataSaida() {
        return maeDataSaida != null && !maeDataSaida.isEmpty();
    }

    public boolean paiComDataSaida() {
        return paiDataSaida != null && !paiDataSaida.isEmpty();
    }

    public boolean semDataSaida() {
        return dataSaida == null || dataSaida.isEmpty();
    }

    public String getDataSaida() {
        return dataSaida;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Info">
    public String getPontuacao() {
        // Returns the first number in the score text, trying a decimal before an integer, e.g.
        // "85.5 aprov" gives "85.5"; null when the text has no digits.
        String valor = StringUtil.regex(pontuacao, "\\d+\\.\\d+|\\d+");

        if(valor == null || valor.isEmpty()) {
            return null;
        }

        return valor;
    }// FINAL: getPontuacao

    /**
     * Builds a status from words in the score text: "aprov" gives aprovado, otherwise "reprov"
     * gives reprovado, and "reinsp" appends reinspecionado; e.g. "82 aprov reinsp" yields both
     * strings joined by a space.
     */
    public String getPontuacaoEstado() {
        String estado = "";
        String aprovado = StringUtil.regex(pontuacao, "\\baprov");
        String reprovado = null;
        String reinspecionado = null;
        String outro = null;

        if(aprovado == null || aprovado.isEmpty()) {
            reprovado = StringUtil.regex(pontuacao, "\\breprov");
        }

        if(aprovado != null && !aprovado.isEmpty()) {
            estado = context.getString(R.string.aprovado);
        } else if(reprovado != null && !reprovado.isEmpty()) {
            estado = context.getString(R.string.reprovado);
        }

        // aprovado e reinspecionado
        reinspecionado = StringUtil.regex(pontuacao, "\\breinsp");

        if(reinspecionado != null && !reinspecionado.isEmpty()) {
            estado += " " + context.getString(R.string.reinspecionado);

            // trim removes the leading space left when reinsp is found with neither aprov nor
            // reprov.
            estado = estado.trim();
        }

        if(estado.isEmpty()) {
            // With no known word, falls back to the first run of lowercase letters, dots and
            // spaces, e.g. "80 em espera" gives "em espera".
            outro = StringUtil.regex(pontuacao, "[a-z][a-z\\.\\s+]+");

            if(outro != null && !outro.isEmpty()) {
                estado = outro;
            }
        }

        if(!estado.isEmpty()) {
            return estado;
        }

        return null;
    }// FINAL: getPontuacaoEstado

    public String getPontuacaoData() {
        // Returns the first digits-dash-digits-dash-digits sequence in the score text, or null
        // when there is none.
        String valor = StringUtil.regex(pontuacao, "\\d+-\\d+-\\d+");

        if(valor == null || valor.isEmpty()) {
            return null;
        }

        return valor;
    }// FINAL: getPontuacaoData
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Pai/Mae">
    public boolean podeMostrarPai() {
        return paiPlanosId > 0;
    }

    public int getPaiPlanosId() {
        return paiPlanosId;
    }

    public boolean podeMostrarMae() {
        return maePlanosId > 0;
    }

    public int getMaePlanosId() {
        return maePlanosId;
    }

    public String getMaeLgNumeroCasa() {
        return getMaeLgNumeroCasa(null, null);
    }// FINAL: getMaeLgNumeroCasa

    /**
     * Returns null when both lg and house number are empty; otherwise a missing part is replaced
     * by simbolo (default Atributo.HINT) and the parts are joined by separador (default " / "),
     * e.g. lg "AB" with no number gives "AB / " + HINT.
     */
    public String getMaeLgNumeroCasa(String separador, String simbolo) {
        if((maeLg == null || maeLg.isEmpty()) && (maeNumeroCasa == null || maeNumeroCasa.isEmpty())) {
            return null;
        }

        if(simbolo == null) {
            simbolo = Atributo.HINT;
        }

        if(separador == null) {
            separador = " / ";
        }

        // This local shadows the field; from here on this.maeLg is the stored value and maeLg is
        // the text being built.
        String maeLg = simbolo + separador;
        if(this.maeLg != null && !this.maeLg.isEmpty()) {
            maeLg = this.maeLg + separador;
        }

        if(maeNumeroCasa == null || maeNumeroCasa.isEmpty()) {
            return maeLg + simbolo;
        }

        return maeLg + this.maeNumeroCasa;
    }

    public String getPaiLgNumeroCasa() {
        return getPaiLgNumeroCasa(null, null);
    }// FINAL: getPaiLgNumeroCasa

    /**
     * Same rules as getMaeLgNumeroCasa for the father; e.g. an empty lg with number "17" gives
     * HINT + " / 17".
     */
    public String getPaiLgNumeroCasa(String separador, String simbolo) {
        if((paiLg == null || paiLg.isEmpty()) && (paiNumeroCasa == null || paiNumeroCasa.isEmpty())) {
            return null;
        }

        if(simbolo == null) {
            simbolo = Atributo.HINT;
        }

        if(separador == null) {
            separador = " / ";
        }

        String paiLg = simbolo + separador;
        if(this.paiLg != null && !this.paiLg.isEmpty()) {
            paiLg = this.paiLg + separador;
        }

        if(paiNumeroCasa == null || paiNumeroCasa.isEmpty()) {
            return paiLg + simbolo;
        }

        return paiLg + this.paiNumeroCasa;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Gets / Sets">
    /**
     * Definir o campo de onde é retirado o animalId do animal
     * @param animalIdCampo
     */
    public void setAnimalIdCampo(String animalIdCampo) {
        this.animalIdCampo = animalIdCampo;
    }// FINAL: setAnimalIdCampo

    /**
     * Obter o campo de onde é retirado o animalId do animal
     * @return String
     */
    public String getAnimalIdCampo() {
        return animalIdCampo;
    }// FINAL: getAnimalIdCampo

    public boolean comNifMarcaAnimalId() {
        return exploracao != null && exploracao.hasId() &&
                animalId != null && !animalId.isEmpty();
    }// FINAL: comNifMarcaAnimalId

    /**
     * comNifMarcaAnimalId runs first and already confirms animalId is non-null, so startsWith
     * cannot be reached with a null id.
     */
    public boolean podeEditar() {
        return comNifMarcaAnimalId() && createdOnApp == 1 && animalId.startsWith("RC");
    }// FINAL: podeEditar

    /**
     * Devolve a identificação do animal, com prioridade:
     * SIA, Letra, Número de casa, e Nick
     * @return
     */
    public String getIdentificacao() {
        // The nick is added only when sia and house number are both present: sia "PT1", number
        // "12", nick "Bela" gives "PT1 12 Bela", while lg "X" with number "12" gives "X 12"; with
        // no identifiers the result is "".
        String identificacao = "";

        if(hasSia()) {
            identificacao = sia;
        } else if(hasLg()) {
            identificacao = lg;
        }

        if(hasNumeroCasa()) {
            if(!identificacao.isEmpty()) {
                identificacao += " ";
            }

            identificacao += numeroCasa;
        }

        if(hasNick() && hasSia() && hasNumeroCasa()) {
            if(!identificacao.isEmpty()) {
                identificacao += " ";
            }

            identificacao += nick;
        }

        return identificacao;
    }// FINAL: getIdentificacao

    /**
     * Unlike getUltimoPesoKg, the value is not trimmed before " Kg" is appended.
     */
    public String getPrimeiroPesoKg() {
        if(primeiroPeso == null || primeiroPeso.isEmpty()) {
            return null;
        }

        return primeiroPeso + " Kg";
    }// FINAL: getPrimeiroPesoKg

    public String getUltimoPesoKg() {
        if(ultimoPeso == null || ultimoPeso.isEmpty()) {
            return null;
        }

        return ultimoPeso.trim() + " Kg";
    }// FINAL: getUltimoPesoKg

    /**
     * Counts whole days from the last calving date to today; the result is null without a date or
     * when the date is today or later, and 1 gives the singular dia resource, e.g. a calving ten
     * days ago gives "10 " + dias.
     */
    public String getNumeroDiasUltimoParto() {
        if(dataUltimoParto == null || !dataUltimoParto.hasDateTime()) {
            return null;
        }

        LocalDate dataParto = dataUltimoParto.dateTime.toLocalDate();
        LocalDate today = LocalDate.now();

        // Data do parto menor do que a data de hoje
        if(dataParto.compareTo(today) >= 0) {
            return null;
        }

        Days days = Days.daysBetween(dataParto, today);
        int numeroDias = days.getDays();

        if(numeroDias < 1) {
            return null;
        } else if(numeroDias == 1) {
            return numeroDias + " " + context.getResources().getString(R.string.dia);
        } else if(numeroDias >= 2) {
            return numeroDias + " " + context.getResources().getString(R.string.dias);
        }

        return null;
    }// FINAL: getNumeroDiasUltimoParto

    /**
     * Needs both a calving date and a non-negative count: a count of 3 with no calving date still
     * returns null.
     */
    public String strTotalLactacoes() {
        if(dataUltimoParto == null || !dataUltimoParto.hasDateTime() || totalLactacoes < 0) {
            return null;
        }

        return String.valueOf(totalLactacoes);
    }// FINAL: strTotalLactacoes

    /**
     * TextUtil.toInt is given -1 as its fallback value.
     */
    public void setTotalLactacoes(String totalLactacoes) {
        this.totalLactacoes = TextUtil.toInt(totalLactacoes, -1);
    }// FINAL: setTotalLactacoes

    public String getMaeLgNLgA() {
        // null when both are empty; otherwise a missing side is shown as "-", e.g. LGN "A" alone
        // gives "A / -".
        if((maeLGN == null || maeLGN.isEmpty()) && (maeLGA == null || maeLGA.isEmpty()))
        {
            return null;
        } else {
            String LGN = "-";
            String LGA = "-";

            // LGN
            if (maeLGN != null && !maeLGN.isEmpty()) {
                LGN = maeLGN;
            }

            // LGA
            if (maeLGA != null && !maeLGA.isEmpty()) {
                LGA = maeLGA;
            }

            return LGN + " / " + LGA;
        }
    }// FINAL: getMaeLgNLgA

    public String getPaiLgNLgA() {
        // Same formatting as getMaeLgNLgA, applied to the father's values.
        if((paiLGN == null || paiLGN.isEmpty()) && (paiLGA == null || paiLGA.isEmpty()))
        {
            return null;
        } else {
            String LGN = "-";
            String LGA = "-";

            // LGN
            if (paiLGN != null && !paiLGN.isEmpty()) {
                LGN = paiLGN;
            }

            // LGA
            if (paiLGA != null && !paiLGA.isEmpty()) {
                LGA = paiLGA;
            }

            return LGN + " / " + LGA;
        }
    }// FINAL: getPaiLgNLgA

    /**
     * Stores the raw inputs unchanged and builds statusLg the same way as getMaeLgNLgA, so two
     * empty inputs give a null statusLg.
     */
    public void setStatusLg(String statusLgN, String statusLgA) {
        String statusLg = null;
        String LGN = "-";
        String LGA = "-";

        if((statusLgN == null || statusLgN.isEmpty()) && (statusLgA == null || statusLgA.isEmpty()))
        {
            statusLg = null;
        } else {
            // LGN
            if (statusLgN != null && !statusLgN.isEmpty()) {
                LGN = statusLgN;
            }

            // LGA
            if (statusLgA != null && !statusLgA.isEmpty()) {
                LGA = statusLgA;
            }

            statusLg = LGN + " / " + LGA;
        }

        // Guardar a informação nas variáveis
        this.statusLgN = statusLgN;
        this.statusLgA = statusLgA;
        this.statusLg = statusLg;
    }// FINAL: setStatusLg

    public long getTp1000Id() {
        return tp1000Id;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Exists / Has">
    public boolean hasTp1000Id() {
        return tp1000Id > 0;
    }// FINAL: hasTp1000Id
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Gets">
    public Exploracao getExploracao() {
        return exploracao;
    }// FINAL: getExploracao

    /**
     * Obter todos os dados do animal
     *
     * @return Records
     */
    public Records getDados() {
        // Returns every dados row for this criador, expl and animal, or null when there is no
        // exploracao with an id.
        if(exploracao != null && exploracao.hasId()) {
            return database.query("SELECT * FROM dados WHERE criador = "+sqlStr(exploracao.getNif())+" AND expl = "+sqlStr(exploracao.getMarca())+" AND animal = "+sqlStr(animalId));
        }

        return null;
    }

    /**
     * Eliminar/ignorar animal
     *
     * @return boolean Se foi tudo bem sucedido
     */
    public boolean eliminar() {
        // Exploração verificada
        if(exploracao != null && exploracao.hasId() && animalId != null && !animalId.isEmpty()) {
            // Rows are removed by animal id within this exploração. Only a negative count from the
            // planos delete counts as failure; the dados delete result is not checked.
            int tp1000 = database.delete("planos", "criador = "+sqlStr(exploracao.getNif())+" AND expl = "+sqlStr(exploracao.getMarca())+" AND tipo = 1000 AND animal = "+sqlStr(animalId));

            if(tp1000 < 0) {
                return false;
            }

            database.delete("dados", "criador = "+sqlStr(exploracao.getNif())+" AND expl = "+sqlStr(exploracao.getMarca())+" AND animal = "+sqlStr(animalId));
            // Once the planos delete has succeeded, the exploracao's animal total is recalculated.
            exploracao.updateTotalAnimais(null, null);

            return true;
        }

        return false;
    }// FINAL: eliminar

    public boolean hasExploracao() {
        return exploracao != null && exploracao.hasId();
    }// FINAL: hasExploracao

    public String getAnimalId() {
        return animalId;
    }// FINAL: getAnimalId

    public boolean hasAnimalId() {
        // Tests the id from getAnimalIdCalculado, so an animal with no stored id still counts as
        // having one when animalIdCampo points at a filled identifier.
        String animalId = getAnimalIdCalculado();

        return animalId != null && !animalId.isEmpty();
    }// FINAL: hasAnimalId

    /**
     * With animalIdCampo set to campo1, campo13, campo2 or campo3 (compared ignoring case) and
     * that identifier filled, its value is returned; e.g. "campo13" with house number "45" gives
     * "45". Otherwise the stored animalId is returned.
     */
    public String getAnimalIdCalculado() {
        if(animalIdCampo == null || animalIdCampo.isEmpty()) {
            return animalId;
        }

        if(animalIdCampo.equalsIgnoreCase("campo1")) {
            if(hasSia()) {
                // Only the campo1 branch also stores the result in animalId, so calling this
                // changes the field when the sia is chosen.
                animalId = getSia();
                return animalId;
            }
        } else if(animalIdCampo.equalsIgnoreCase("campo13")) {
            if(hasNumeroCasa()) {
                return getNumeroCasa();
            }
        } else if(animalIdCampo.equalsIgnoreCase("campo2")) {
            if(hasChip()) {
                return getChip();
            }
        } else if(animalIdCampo.equalsIgnoreCase("campo3")) {
            if(hasLg()) {
                return getLg();
            }
        }


        return animalId;
    }// FINAL: getAnimalIdCalculado

    public String getSia4() {
        return sia4;
    }// FINAL: getSia4

    public boolean hasSia4() {
        return sia4 != null && !sia4.isEmpty();
    }// FINAL: hasSia4

    public void setSia4(String sia4) {
        // Trims the value but keeps null as null; setSia, setChip, setLg and setNumeroCasa follow
        // the same rule.
        this.sia4 = sia4 == null ? sia4 : sia4.trim();
    }

    /**
     * Verificar SIA4
     * Retorna:
     * - 0 (zero) : SIA4 válido
     * - 1 (um) : Número de dígitos SIA4 inválido
     * - 2 (dois) : SIA4 já está associado a outro animal
     * - 3 (três) : SIA4 vazio
     *
     * @return int
     */
    public int isSia4Valid() {
        // Checks run in order and the first failure decides: empty gives 3, fewer than 4
        // characters gives 1 (e.g. "123"), and a duplicate in campo30 within this exploracao gives
        // 2.
        if(sia4 == null || sia4.isEmpty()) {
            return 3;
        } else if(sia4.length() < 4) {
            return 1;
        } else if(exists("campo30", sia4)) {
            return 2;
        }

        return 0;
    }// FINAL: isSia4Valid

    public String getSia() {
        return sia;
    }// FINAL: getSia

    public boolean hasSia() {
        return sia != null && !sia.isEmpty();
    }// FINAL: hasSia

    public void setSia(String sia) {
        this.sia = sia == null ? sia : sia.trim();
    }

    /**
     * Verificar SIA
     * Retorna:
     * - 0 (zero) : SIA válido
     * - 1 (um) : SIA inválido
     * - 2 (dois) : SIA já está associado a outro animal
     * - 3 (três) : SIA vazio
     *
     * @return int
     */
    public int isSiaValid() {
        if(sia == null || sia.isEmpty()) {
            return 3;
        } else {
            // SIA com varios tipos ignora
            int idEspecie = idEspecie();

            // Species ids 4 and 6 skip the ValidarSia format check, but all species still go
            // through the duplicate check below.
            if(idEspecie != 4 && idEspecie != 6) {
                ValidarSia siaValidar = ValidarSia.Instance(user, sia);

                if (siaValidar.invalido()) {
                    return 1;
                }
            }

            // exists compares campo1 upper-cased against the variants from user.toSIAs, so a
            // duplicate is found in any of those forms.
            if(exists("campo1", sia)) {
                return 2;
            }
        }

        return 0;
    }// FINAL: isSiaValid

    public String getChip() {
        return chip;
    }// FINAL: getChip

    public void setChip(String chip) {
        this.chip = chip == null ? chip : chip.trim();
    }

    public boolean hasChip() {
        return chip != null && !chip.isEmpty();
    }// FINAL: hasChip

    /**
     * Verificar chip
     * Retorna:
     * - 0 (zero) : Chip válido
     * - 1 (um) : Número de dígitos de Chip inválido
     * - 2 (dois) : Chip já está associado a outro animal
     * - 3 (três) : Chip vazio
     *
     * @return int
     */
    public int isChipValid() {
        if(chip == null || chip.isEmpty()) {
            return 3;
        } else {
            // Fewer than 15 characters gives 1; the duplicate check in exists compares only the
            // last 15 characters of stored chips.
            if(chip.length() < 15) {
                return 1;
            } else if(exists("campo2", chip)) {
                return 2;
            }
        }

        return 0;
    }// FINAL: isChipValid

    public String getLg() {
        return lg;
    }// getLg

    public boolean hasLg() {
        return lg != null && !lg.isEmpty();
    }// FINAL: hasLg

    public void setLg(String lg) {
        this.lg = lg == null ? lg : lg.trim();
    }

    /**
     * Verificar se a letra é válida
     * Retorna:
     * - 0 (zero) : Letra válida
     * - 2 (dois) : Letra já está associada a outro animal
     * - 3 (três) : Letra vazia
     *
     * @return int
     */
    public int isLgValid() {
        // lg has no format rule: only empty (3) or duplicate (2) are reported.
        if(lg == null || lg.isEmpty()) {
            return 3;
        } else {
            if(exists("campo3", lg)) {
                return 2;
            }
        }

        return 0;
    }// FINAL: isLgValid

    public String getNumeroCasa() {
        return numeroCasa;
    }// FINAL: getNumeroCasa

    public boolean hasNumeroCasa() {
        return numeroCasa != null && !numeroCasa.isEmpty();
    }// FINAL: hasNumeroCasa

    public void setNumeroCasa(String numeroCasa) {
        this.numeroCasa = numeroCasa == null ? numeroCasa : numeroCasa.trim();
    }

    /**
     * Verificar se o Número de casa é válido
     * Retorna:
     * - 0 (zero) : Número de casa válido
     * - 1 (um) : Esta identificação (Chip/SIA/LG) deve ser inserida para utilizar o número de casa
     * - 3 (três) : Número de casa vazio
     *
     * @return int
     */
    public int isNumeroCasaValid() {
        // In eexpl a house number alone is rejected (1) unless sia4, sia, chip or lg is also
        // filled; other projects accept any non-empty number.
        if(numeroCasa == null || numeroCasa.isEmpty()) {
            return 3;
        } else {
            if(User.instance(context).isProject("eexpl")) {
                if(TextUtil.isEmpty(sia4) && TextUtil.isEmpty(sia) && TextUtil.isEmpty(chip) && TextUtil.isEmpty(lg)) {
                    return 1;
                }
            }
        }

        return 0;
    }// FINAL: isNumeroCasaValid

    public String getNome() {
        return nome;
    }// FINAL: getNome

    public void setNome(String nome) {
        this.nome = nome;
    }

    public boolean hasNick() {
        return nick != null && !nick.isEmpty();
    }// FINAL: hasNick


    public String getNick() {
        return nick;
    }// FINAL: getNick


    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getEspecieId() {
        return especieId;
    }// FINAL: getEspecieId


    /**
     * Parses especieId with 0 as the fallback, and getAnimalIds, isSiaValid and getLabelSia use
     * this value.
     */
    public int idEspecie() {
        return TextUtil.toInt(especieId, 0);
    }// FINAL: idEspecie

    public String getRacaId() {
        return racaId;
    }// FINAL: getRacaId

    public String getRaca() {
        return raca;
    }// FINAL: getRaca

    /**
     * Clears all four fields, then looks the species up in the user's catalogue and the race only
     * within that species; returns true only when both names are non-empty, e.g. a known species
     * with an unknown race id keeps the species and returns false.
     */
    public boolean setEspecieRaca(String especieId, String racaId) {
        this.especieId = null;
        this.especie = null;
        this.racaId = null;
        this.raca = null;

        Especie especie = user.getEspecies().get(especieId);
        if(especie != null) {
            this.especieId = especieId;
            this.especie = especie.getNome();

            Raca raca = especie.getRacas().get(racaId);
            if(raca != null) {
                this.racaId = racaId;
                this.raca = raca.getNome();
            }
        }

        if(this.especie == null || this.especie.isEmpty() || this.raca == null || this.raca.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }// FINAL: setEspecieRaca

    /**
     * Returns "species / race" only when both are set; otherwise it returns the race alone, which
     * may be null.
     */
    public String getEspecieRaca() {
        if(!TextUtils.isEmpty(especie) && !TextUtils.isEmpty(raca)) {
            return especie + " / " + raca;
        }

        return raca;
    }// FINAL: getEspecieRaca

    /**
     * Tests the ids, not the names, so it can be true even when setEspecieRaca found no names.
     */
    public boolean hasEspecieRaca() {
        return especieId != null && !especieId.isEmpty() && racaId != null && !racaId.isEmpty();
    }// FINAL: hasEspecieRaca

    public DateTimeCustom getDataNascimento() {
        return dataNascimento;
    }// FINAL: getDataNascimento

    public void setDataNascimento(String date) {
        // StringUtil.left keeps the first ten characters, the date part of a "yyyy-MM-dd HH:mm:ss"
        // value, before DateTimeCustom parses it.
        dataNascimento = DateTimeCustom.instance(StringUtil.left(date, 10));
    }

    /**
     * Returns "" rather than null when there is no birth date; with a date it is the formatted
     * date, followed by " / " and the age from getIdade("2AMD") when that age is not empty.
     */
    public String getDataNascimentoIdade() {
        String info = "";
        String idade = "";

        if(dataNascimento == null || !dataNascimento.hasDateTime()) {
            return info;
        }

        info = dataNascimento.str().date();

        idade = getIdade("2AMD");

        if(idade != null && !idade.isEmpty()) {
            info += " / " + idade;
        }

        return info;
    }// FINAL: getDataNascimentoIdade

    public String getIdade(String formato) {
        if(context == null || dataNascimento == null || !dataNascimento.hasDateTime()) {
            return null;
        }

        if(formato == null || formato.isEmpty()) {
            // An empty or null format falls back to "2A1MD", which is handed to CalcularPeriodo as
            // is.
            formato = "2A1MD";
        }

        CalcularPeriodo calcularPeriodo = new CalcularPeriodo(context, dataNascimento.str().date(), formato);

        return calcularPeriodo.optPeriodo("").toUpperCase();
    }// FINAL: getIdade

    public String getIdade() {
        // The no-argument version uses the resource-based calculation below with a limit of 2.
        return getIdade(2);
    }

    /**
     * Builds "years / months / days" from the period between birth and today, dropping zero parts;
     * once years reach anoMesLimite only the years are kept, e.g. 2 years 3 months with limit 2
     * gives "2 " + anos.
     */
    private String getIdade(int anoMesLimite) {
        if(context == null || dataNascimento == null || !dataNascimento.hasDateTime()) {
            return null;
        }

        LocalDate today = LocalDate.now();
        LocalDate nascimento = dataNascimento.dateTime.toLocalDate();

        // A birth date in the future gives null rather than a negative age.
        if(nascimento.compareTo(today) > 0) {
            return null;
        }

        Period age = new Period(nascimento, today);

        int years = age.getYears();
        int months = age.getMonths();
        // Dias restantes, incluindo as semanas do período
        int numeroDias = age.getDays() + age.getWeeks() * 7;

        StringBuilder strbldIdade = new StringBuilder();

        // ANOS
        if(years > 0) {
            strbldIdade.append("")
                    .append(years)
                    .append(" ")
                    .append(context.getResources().getString(years == 1 ? R.string.ano : R.string.anos));
        }

        // Below the limit, months and days are added, e.g. 1 year 0 months 10 days gives "1 ano /
        // 10 dias" in the resource texts.
        if(years >= anoMesLimite) {
            return strbldIdade.toString();
        }

        // MESES
        if(months > 0) {
            if(strbldIdade.length() > 0) {
                strbldIdade.append(" / ");
            }

            strbldIdade.append(months)
                    .append(" ")
                    .append(context.getResources().getString(months == 1 ? R.string.mes : R.string.meses));
        }

        // DIAS
        if(numeroDias > 0) {
            if(strbldIdade.length() > 0) {
                strbldIdade.append(" / ");
            }

            strbldIdade.append(numeroDias)
                    .append(" ")
                    .append(context.getResources().getString(numeroDias == 1 ? R.string.dia : R.string.dias));
        }

        // Se ano, mes e dia 0
        if(strbldIdade.length() == 0 && months == 0 && numeroDias == 0) {
            // Reached for a birth date equal to today, which gives "0 " + dias instead of an empty
            // string.
            return strbldIdade.append("0 ").append(context.getResources().getString(R.string.dias)).toString();
        }

        return strbldIdade.toString();
    }// FINAL: getIdade

    public boolean isFemea() {
        return sexoId == 1;
    }

    /**
     * TextUtil.parseSexo normalises the input first; only "M" and "F" set a letter, an id and a
     * localised name, and anything else clears all three. The context must be set to read the
     * names.
     */
    public void setSexo(String sexo) {
        sexo = TextUtil.parseSexo(sexo);

        switch (sexo) {
            case "M":
                this.sexo = "M";
                sexoId = 2;
                sexoNome = context.getResources().getString(R.string.macho);
                break;

            case "F":
                this.sexo = "F";
                sexoId = 1;
                sexoNome = context.getResources().getString(R.string.femea);
                break;

            default:
                this.sexo = "";
                sexoId = 0;
                sexoNome = "";
                break;
        }
    }// FINAL: setSexo

    /**
     * Filtrar da query SQL de acordo com o sexo
     * Exemplo: AND planos.campo7 = 'M'
     * @param sexo
     * @return String
     */
    public static String sqlFilterSexo(String tabela, String campoSexo, String sexo) {
        // Static, so it can be used without an Animal; returns "" when the column or the parsed
        // sex is empty, and adds "." to a table name that has none, e.g. ("planos", "campo7", "F")
        // gives " AND planos.campo7 = 'F' ".
        tabela = TextUtil.trim(tabela);
        campoSexo = TextUtil.trim(campoSexo);
        sexo = TextUtil.parseSexo(sexo);

        if(campoSexo.isEmpty() || sexo.isEmpty()) {
            return "";
        }

        if(!tabela.isEmpty() && !tabela.contains(".")) {
            tabela += ".";
        }

        return " AND " + tabela + campoSexo + " = '" + sexo + "' ";
    }// FINAL: sqlFilterSexo

    /**
     * Compares only the first character after trimming, ignoring case, so "Macho" and "m" both
     * match an animal whose sexo is "M".
     */
    public boolean isSexo(String sexo) {
        boolean eSexo = false;

        if(sexo == null || sexo.isEmpty()) {
            return eSexo;
        }

        sexo = sexo.trim();

        sexo = sexo.substring(0, 1);

        if(this.sexo != null && !this.sexo.isEmpty() && this.sexo.equalsIgnoreCase(sexo)) {
            eSexo = true;
        }

        return eSexo;
    }// FINAL: isSexo

    public int getSexoId() {
        return sexoId;
    }// FINAL: getSexoId

    /**
     * Routes through setSexo so that sexo, sexoId and sexoNome stay consistent; ids other than 1
     * and 2 clear the sex.
     */
    public void setSexoId(int sexoId) {
        switch (sexoId) {
            case 2:
                setSexo("M");
                break;
            case 1:
                setSexo("F");
                break;
            default:
                setSexo("");
                break;
        }
    }

    /**
     * Formats the entry date followed by " / " and the period up to today from CalcularPeriodo
     * with format "AMD"; if the period is empty, only the date is returned.
     */
    public String getDataEntradaExploracaoDescricao() {
        if(dataEntradaExploracao == null || !dataEntradaExploracao.hasDateTime()) {
            return null;
        }

        String data = dataEntradaExploracao.str().date();

        CalcularPeriodo calcularPeriodo = new CalcularPeriodo(context, data, "AMD");
        String periodo = calcularPeriodo.optPeriodo("").toUpperCase();

        if(periodo != null && !periodo.isEmpty()) {
            return data + " / " + periodo;
        }

        return data;
    }// FINAL: getDataEntradaExploracaoDescricao

    /**
     * Builds two DateTimeCustom instances from the last insemination date, shifts one by 21 days
     * and the other by 42, and joins the two dates with " / ".
     */
    public String getDataRetorno2142() {
        if(ultimaIAData == null || ultimaIAData.isEmpty()) {
            return null;
        }

        DateTimeBase data21 = DateTimeCustom.instance(ultimaIAData);
        data21.plusDays(21);

        String dataRetorno2142 = data21.str().date()+" / ";

        DateTimeBase data42 = DateTimeCustom.instance(ultimaIAData);
        data42.plusDays(42);

        dataRetorno2142 += data42.str().date();

        return dataRetorno2142;
    }// FINAL: getDataRetorno2142

    /**
     * A due date equal to today or already past gets the hoje or passado text; a future date gets
     * the period from today to the due date.
     */
    public String getDataPrevistaPartoDescricao() {
        if(dataPrevistaParto == null || !dataPrevistaParto.hasDateTime()) {
            return null;
        }

        LocalDate today = LocalDate.now();
        String todayStr = today.toString("yyyy-MM-dd");

        LocalDate parto = dataPrevistaParto.dateTime.toLocalDate();
        String partoStr = parto.toString("yyyy-MM-dd");

        // Igual
        if(today.compareTo(parto) == 0) {
            return dataPrevistaParto.str().date() + " / " + context.getResources().getString(R.string.hoje);
        }

        // Passado
        if(today.compareTo(parto) > 0) {
            return dataPrevistaParto.str().date() + " / " + context.getResources().getString(R.string.passado);
        }

        // Futuro
        CalcularPeriodo calcularPeriodo = new CalcularPeriodo(context, todayStr, partoStr, "AMD");
        String info = calcularPeriodo.optPeriodo("").toUpperCase();

        // The future case starts with the ISO yyyy-MM-dd string, not with
        // dataPrevistaParto.str().date() as the other two cases do.
        return info != null && !info.isEmpty() ? partoStr + " / " + info : partoStr;
    }// FINAL: getDataPrevistaPartoDescricao
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Validar / Operações na base de dados">

    public boolean valido() {
        // Needs an exploracao with an id and a non-empty calculated id; then eexpl requires sia4,
        // sia or chip, while the other projects accept sia, chip, lg or house number.
        boolean podeGravar = false;
        boolean hasExploracao = hasExploracao();
        // hasAnimalId is only evaluated when there is an exploracao, and it may copy the sia into
        // animalId through getAnimalIdCalculado.
        boolean hasAnimalId = hasExploracao && hasAnimalId();

        if(!hasExploracao || !hasAnimalId) {
            return podeGravar;
        }

        podeGravar = true;

        if(User.instance(context).isProject("eexpl")) {
            // Verificar se pelo menos um identificador é definido
            if(hasSia4() || hasSia() || hasChip()) {
                podeGravar = true;
            } else {
                podeGravar = false;
            }
        } else {
            // Verificar se pelo menos um identificador é definido
            if(hasSia() || hasChip() || hasLg() || hasNumeroCasa()) {
                podeGravar = true;
            } else {
                podeGravar = false;
            }
        }

        return podeGravar;
    }// FINAL: valido

    /**
     * Grava o animal, com informação actualizada
     * @return boolean Se foi gravado
     */
    public boolean gravar() {
        boolean retorno = false;
        // Calculated first, because a new row stores this value in its animal column.
        String animalIdCalculado = getAnimalIdCalculado();

        // Exploração verificada
        if(exploracao == null || !exploracao.hasId() || (animalIdCalculado == null || animalIdCalculado.isEmpty())) {
            return retorno;
        }

        // Accepts any of the five identifiers, a wider rule than valido applies to eexpl.
        if(!hasSia4() && !hasSia() && !hasChip() && !hasLg() && !hasNumeroCasa()) {
            return retorno;
        }

        ContentValues cv = new ContentValues();

        // SIA
        cv.put("campo1", sia);

        // SIA4 (in ia and genpro campo30 holds the pelagem)
        if(!user.isProject("ia") && !user.isProject("genpro")) {
            cv.put("campo30", sia4);
        }

        // CHIP
        cv.put("campo2", chip);

        // Letra
        cv.put("campo3", lg);

        // Número de casa
        cv.put("campo13", numeroCasa);

        // Sexo
        cv.put("campo7", sexo);

        // The species id is stored twice, as an int in id_especie and as text in campo21, e.g. "3"
        // becomes 3 and "3"; a non-numeric id is stored as 0.
        int idEspecie = TextUtil.toInt(especieId, 0);

        // ID Especie
        cv.put("id_especie", idEspecie);

        cv.put("campo21", String.valueOf(idEspecie));

        // Espécie
        cv.put("campo22", especie);

        // ID Raça
        cv.put("campo23", racaId);

        // Raça
        cv.put("campo6", raca);

        // Data nascimento
        cv.put("campo5", dataNascimento.str().date());

        // Nome
        cv.put("campo4", nome);

        // Nick
        if(user.isProject("ia")) {
            // In ia an empty nick is replaced by the name, so campo20 is never written empty there
            // while a name exists.
            if(this.nick == null || this.nick.isEmpty()) {
                cv.put("campo20", nome);
            } else {
                cv.put("campo20", this.nick);
            }
        } else {
            cv.put("campo20", this.nick);
        }

        // Informação de registo
        DateTimeStr dateTimeStr = DateTimeLocal.instance().str();
        // Each save stamps the current user and the local date and time, for updates as well as
        // inserts.
        cv.put("iduser", user.getId());
        cv.put("user", user.getUsername());
        cv.put("data", dateTimeStr.dateTime());
        cv.put("timezone", dateTimeStr.toString());

        // Marcar o registo como adicionado pelo utilizador
        cv.put("adicionado_pelo_utilizador", 1);

        // Já gravado na base de dados
        if(tp1000Id > 0) {
            // An update changes only the columns above, not animal, criador or expl, and returns
            // true only when at least one row changed; the exploracao total is not recalculated on
            // this path.
            int updates = database.update("planos", "_id = "+tp1000Id, cv);

            if(updates > 0) {
                retorno = true;
            }

            return retorno;
        }

        // Novo registo
        cv.put("criador", exploracao.getNif());
        cv.put("expl", exploracao.getMarca());
        cv.put("tipo", 1000);
        cv.put("data_acont", dateTimeStr.date());
        cv.put("animal", animalIdCalculado);
        cv.put("created_on_app", 1);

        // The returned id is kept in tp1000Id, so a second gravar on this object updates the new
        // row instead of inserting another.
        tp1000Id = database.insert("planos", cv);

        if(tp1000Id > 0) {
            // Actualizar total de animais da exploração
            exploracao.updateTotalAnimais(null, null);
        }

        if(tp1000Id > 0) {
            retorno = true;
        }

        return retorno;
    }// FINAL: gravar

    /**
     * Obter os possíveis animais correspondentes da base de dados. Preferencialmente
     * animais difentes do actual carregado na classe, na mesma exploração.
     * @param todasExploracoes
     */
    public Records getPossiveisAnimaisCorrespondentes(boolean todasExploracoes) {
        // Collects one condition per identifier in a LinkedHashMap, so they keep their insertion
        // order, then ORs them; the house-number condition is ANDed with every other condition
        // except the animal id, so a shared house number only matches together with another
        // identifier. Rows that have an exit date, or this animal's own _id, are excluded.
        LinkedHashMap<String, String> possiveis = new LinkedHashMap<>();

        // Animal ID
        String animalIdCalculado = getAnimalIdCalculado();

        if(animalIdCalculado == null || animalIdCalculado.isEmpty()) {
            return null;
        }

        // 1. Correspondência o animal id
        if(animalIdCalculado.startsWith("RC-")) {
            // Efectuar a correspondência apenas ao campo animal, não ao campo1, 2, 3 etc
            possiveis.put("animal", "a.animal = " + sqlStr(animalIdCalculado));
        } else {
            // Ids that do not start with "RC-" are matched against every variant returned by
            // user.toSIAs.
            possiveis.put("animal", "a.animal IN (" + sqlLista(user.toSIAs(animalIdCalculado)) + ")");
        }

        // 2. Correspondência ao campo30, 1
        if(hasSia4()) {
            // Matches sia4 as a suffix of campo30 or campo1, e.g. sia4 "1234" matches a campo1
            // ending in "1234".
            possiveis.put("campo30", "(a.campo30 LIKE " + sqlStr("%" + sia4) + " OR a.campo1 LIKE " + sqlStr("%" + sia4) + ")");
        }

        // 3. Correspondência ao campo1
        if(hasSia()) {
            possiveis.put("campo1", "UPPER(a.campo1) IN (" + sqlLista(user.toSIAs(sia)) + ")");
        }

        // 4. Correspondência ao campo2
        if(hasChip()) {
            // Both sides are reduced to their last 15 characters, so chips stored with extra
            // leading characters still match.
            possiveis.put("campo2", "SUBSTR(a.campo2, -15) LIKE " + sqlStr("%" + TextUtil.right(chip, 15)));
        }

        // 5. Correspondência ao campo3
        if(hasLg()) {
            // lg is matched anywhere in campo3, not only as a whole value.
            possiveis.put("campo3", "a.campo3 LIKE "+sqlStr("%"+lg+"%"));
        }

        // 6. Correspondência ao campo13, combinada com os outros campos
        if(hasNumeroCasa()) {
            // Se o mesmo número de casa aparece noutra exploração, ve se há relação/correspondência com outra informação
            String condicao = "(a.campo13 = "+sqlStr(numeroCasa)+" OR CAST(a.campo13 AS INTEGER) = "+sqlStr(numeroCasa)+")";

            for(String key : possiveis.keySet()) {
                if(key == "animal") {
                    // Ignorar a correspondência do animal id com o campo13
                    continue;
                }

                condicao += " AND " + possiveis.get(key);
            }

            possiveis.put("campo13", condicao);
        }

        String condicoes = "";

        for(String condicao : possiveis.values()) {
            if(!condicoes.isEmpty()) {
                condicoes += " OR ";
            }

            condicoes += "(" + condicao + ")";
        }

        // Na mesma exploração
        String whereExplLocal = "";

        // The exploracao filter is added only when todasExploracoes is false, and the exploracao
        // must be set in that case.
        if(!todasExploracoes) {
            whereExplLocal = "AND a.criador = " + sqlStr(exploracao.getNif()) + " AND a.expl = " + sqlStr(exploracao.getMarca());
        }

        // Variações do animal ID ou dos identificadores
        return database.query("SELECT a._id, a.criador, a.expl, c.nome AS criador_nome, a.animal, a.campo1, SUBSTR(a.campo2, -15) AS campo2, a.campo3, a.campo4, a.campo5, a.campo13, a.campo20, a.campo30, a.data FROM planos AS a INNER JOIN criadores AS c ON a.criador = c.nif AND a.expl = c.expl WHERE a.tipo = 1000 AND a.data_saida IS NULL AND a._id <> " + tp1000Id + " AND ("+condicoes+") " + whereExplLocal);
    }// FINAL: getPossiveisAnimaisCorrespondentes

    /**
     * Verificar se o campo com valor repetirá em outro registo,
     * para saber se já existe para outro animal
     * @param campoNome
     * @param valor
     * @return
     */
    public boolean exists(String campoNome, String valor) {
        // Returns false for an empty column name or value. The animal column is checked across all
        // explorações and includes this row; any other column is checked only within this
        // exploracao and excludes this row's _id.
        boolean existe = false;

        if(campoNome == null || campoNome.isEmpty() || valor == null || valor.isEmpty()) {
            return existe;
        }

        // Nunca repita
        switch (campoNome) {
            case "animal":
                int x = database.singleAsInt("SELECT COUNT(*) AS total FROM planos WHERE tipo = 1000 AND animal = "+sqlStr(valor));

                if(x > 0) {
                    existe = true;
                }

                return existe;
        }

        String condicao = campoNome + " = " + sqlStr(valor);

        // Números de casa não podem repetir na mesma exploração
        switch (campoNome) {
            case "campo13":
            case "campo3":
                if(campoNome.equalsIgnoreCase("campo13")) {
                    // campo13 matches either its text or its value cast to INTEGER, and campo13
                    // and campo3 only count rows whose created_on_app is 1, 2 or 3.
                    condicao = "(" + campoNome + " = " + sqlStr(valor) + " OR CAST(" + campoNome + " AS INTEGER) = " + sqlStr(valor) + ") ";
                } else {
                    condicao = campoNome + " = " + sqlStr(valor) + " ";
                }

                condicao += " AND created_on_app IN (1, 2, 3)";

                break;

            case "campo1":
                // campo1 is compared upper-cased against every variant from user.toSIAs, the same
                // rule getPossiveisAnimaisCorrespondentes uses.
                condicao = "UPPER("+campoNome+") IN (" + sqlLista(user.toSIAs(valor)) + ")";
                break;

            case "campo2":
                // Compara apenas os últimos 15 caracteres
                condicao = "SUBSTR(" + campoNome + ", -15) = " + sqlStr(TextUtil.right(valor, 15));
                break;
        }

        // Any column without a case above, such as campo30, uses plain equality; the exploracao is
        // read through optNif and optMarca.
        int x = database.singleAsInt("SELECT COUNT(*) AS total FROM planos WHERE criador = "+sqlStr(exploracao.optNif())+" AND expl = "+sqlStr(exploracao.optMarca())+" AND tipo = 1000 AND _id <> " + tp1000Id + " AND " + condicao);

        if(x > 0) {
            existe = true;
        }

        return existe;
    }// FINAL: exists

    // </editor-fold>
}
