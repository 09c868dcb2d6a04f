/*
 * Manages the temporary copy of a form entry, kept in dados_temp, alongside its definitive row in
 * dados and the animal's plan, all reached through the owning form. The load methods fill the
 * dado*, dadoTemp* and plano fields, and gravar writes the current form fields back into
 * dados_temp. onInsert, onUpdate and onDelete then sync the matching item in the temporary group
 * and carry out any queued dados deletions. The animal-changing methods queue the previous
 * definitive row, and eliminarDadoIds removes it after the save. Static helpers delete dados_temp
 * rows by key and drop dados rows whose animal no longer has an open plan.
 */
package com.belreza.rcampo2.lib.formulario;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.grupo.Grupo;
import com.belreza.rcampo2.lib.formulario.grupo.GruposDialog;
import com.belreza.rcampo2.lib.formulario.grupo.Item;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.planos.PlanosManager;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class FormularioRegistoTemporario {
    /**
     * Group code used to find the temporary items in formularioGrupos; the item at index n is
     * matched to temporary sequence n + 1.
     */
    public static String GRUPO_TEMPORARIO_CODIGO = "temporarios";

    /**
     * Owning form; database access, strings, toasts and every sibling helper are reached through
     * it.
     */
    private final Formulario formulario;

    /**
     * Set only by load(Item); clear() resets it.
     */
    private Item item;

    /**
     * Definitive record from dados; its id, animal, day sequence and linked temp id are cached
     * below, with zero or null when no record is loaded.
     */
    private Record dado;
    private int dadoId;
    private String dadoAnimalId;
    private int dadoDiaSequencia;

    /**
     * Temporary record from dados_temp; dadoTempData is read from its timezone column, the same
     * column gravar writes.
     */
    private Record dadoTemp;
    private int dadoTempId;
    private DateTimeLocal dadoTempData;
    private int dadoTempSequencia;

    /**
     * Plan record for the current animal, kept with its _id; null and 0 when there is none.
     */
    private Record plano;
    private int planoId;

    /**
     * Set true by load(Item) or by loading a temp row with a positive sequence; only clear() sets
     * it false. It gates gravar, onInsert, onUpdate and onDelete.
     */
    private boolean isTemp;

    /**
     * dados ids to delete after the next insert or update; it holds only positive ids, with no
     * duplicates.
     */
    private final List<Integer> eliminarDadoIds = new ArrayList<>();

    private final List<Animal> animais = new ArrayList<>();
    /**
     * Kept so the confirm button of the conversion dialog can call after() once conversion
     * succeeds.
     */
    private GruposDialog.TemporariosListener temporariosListener;


    /**
     * Animal last chosen through criarNovoRegisto, substituirAnimalRegisto or setAnimal.
     */
    private Animal animal;

    public FormularioRegistoTemporario(Formulario formulario) {
        this.formulario = formulario;
    }

    /**
     * Deletes dados_temp rows for a producer, holding and action type, and returns the number
     * removed. It returns 0 without touching the table when any key is null, tipo is not positive
     * or tipo is 1000.
     */
    public static int apagar(Object context, String criador, String expl, int tipo, String dataAcont) {
        Database database = Database.instance(context);
        if (dataAcont == null || criador == null || expl == null || tipo <= 0 || tipo == 1000) return 0;
        // String keys go through sqlEscapeString; tipo is an int, so it is appended as is.
        String where = "criador = " + DatabaseUtils.sqlEscapeString(criador) + " AND expl = " + DatabaseUtils.sqlEscapeString(expl) + " AND tipo = " + tipo;
        // The date filter is skipped for grouping types and for an empty or all-zero date. In
        // those cases every date of that producer, holding and type is deleted.
        if (!ListUtil.in(tipo, Const.TIPOS_ACCAO.AGRUPAR) && !dataAcont.isEmpty() && !dataAcont.equalsIgnoreCase("0000-00-00")) {
            where += " AND data_acont = " + DatabaseUtils.sqlEscapeString(dataAcont);
        }
        return database.delete("dados_temp", where);
    }

    /**
     * Accepts a Long, an Integer or a numeric String. Any other type leaves the id at 0, so it is
     * ignored. Example: "42" queues 42, and a second call with 42L is ignored as a duplicate.
     */
    public void adicionarDadoIdParaEliminar(Object object) {
        if (object == null) return ;

        int dadoId = 0;

        if (object instanceof Long) dadoId = ((Long) object).intValue();
        else if (object instanceof Integer) dadoId = (Integer) object;
        else if (object instanceof String) dadoId = TextUtil.toInt((String) object);

        // Zero or negative ids are never queued.
        if (dadoId <= 0) return ;

        // já foi adicionado?
        if (eliminarDadoIds.contains(dadoId)) return ;
        eliminarDadoIds.add(dadoId);
    }

    public void limparEliminarDadoIds() {
        eliminarDadoIds.clear();
    }


    public boolean hasDadoTempId() {
        return dadoTempId > 0;
    }

    public int getDadoId() {
        return dadoId;
    }

    public boolean hasDadoId() {
        return dadoId > 0;
    }

    public boolean hasDadoAnimalId() {
        return dadoAnimalId != null && !dadoAnimalId.isEmpty();
    }

    public String getDadoAnimalId() {
        return dadoAnimalId;
    }

    public int getDadoDiaSequencia() {
        return dadoDiaSequencia;
    }

    /**
     * Prefers the identification of the definitive record's animal. Without an animal it falls
     * back to the "animal N" label from the temp sequence, and it returns null when neither is
     * known.
     */
    public String getIdentificacao() {
        if (dadoAnimalId != null && !dadoAnimalId.isEmpty()) return formulario.formularioTp1000.getIdentificacao(dadoAnimalId);
        else if (dadoTempSequencia > 0) return getAnimalSequencia();

        return null;
    }

    public String getAnimalSequencia() {
        // Example: sequence 3 gives the localized animal string followed by " 3".
        if (dadoTempSequencia > 0) return formulario.getString(R.string.animal) + " " + dadoTempSequencia;
        return null;
    }

    /**
     * Must run before registarAntesDeIdentificar() is read; until then the flag keeps its default,
     * false.
     */
    public void initialize() {
        registarAntesDeIdentificar = formulario.tipoAccaoPermissoes.get("registar_antes_de_identificar").permite();
    }


    /**
     * A non-positive id skips the query, and the Record overload then resets every temp field.
     */
    private Record loadDadoTemp(int id) {
        Record record = null;

        if (id > 0) record = formulario.database.simple("SELECT * FROM dados_temp WHERE _id = " + id);

        loadDadoTemp(record);
        return dadoTemp;
    }

    /**
     * A record with no columns is treated like null. isTemp is only ever raised here, never
     * lowered, so loading a row without a sequence keeps the earlier flag.
     */
    private Record loadDadoTemp(Record record) {
        if (record != null && record.size() > 0) {
            dadoTemp = record;
            dadoTempId = dadoTemp.getAsInt("_id");
            dadoTempData = dadoTemp.getAsDateTimeLocal("timezone");
            dadoTempSequencia = dadoTemp.getAsInt("sequencia", 0);
            if (dadoTempSequencia > 0) isTemp = true;
        } else {
            dadoTemp = null;
            dadoTempId = 0;
            dadoTempData = null;
            dadoTempSequencia = 0;
        }

        return dadoTemp;
    }

    /**
     * Same pattern as loadDadoTemp: a non-positive id or a missing row resets the dado fields.
     */
    private Record loadDado(int id) {
        Record record = null;
        if (id > 0) record = formulario.database.simple("SELECT * FROM dados WHERE _id = " + id);

        loadDado(record);
        return dado;
    }

    private Record loadDado(Record record) {
        if (record != null && record.size() > 0) {
            dado = record;
            dadoId = dado.getAsInt("_id");
            dadoAnimalId = dado.get("animal");
            dadoDiaSequencia = dado.getAsInt("dia_sequencia");
            // Overwrites dadoTempId with the link stored on the definitive row, so a later
            // loadDadoTemp(dadoTempId) follows that link.
            dadoTempId = dado.getAsInt("dado_temp_id");
        } else {
            dado = null;
            dadoId = 0;
            dadoAnimalId = null;
            dadoDiaSequencia = 0;
            dadoTempId = 0;
        }

        return dado;
    }

    /**
     * Caches the plan record and its _id; null or empty resets both.
     */
    private Record loadPlano(Record record) {
        if (record != null && record.size() > 0) {
            plano = record;
            planoId = plano.getAsInt("_id");
        } else {
            plano = null;
            planoId = 0;
        }

        return plano;
    }

    /**
     * Order matters: loadDado sets dadoTempId from the dado row, and loadDadoTemp then reads the
     * temp row it points to.
     */
    public void load(Record dado, Record plano) {
        loadDado(dado);
        loadDadoTemp(dadoTempId);
        loadPlano(plano);
    }

    /**
     * Only temporary items are loaded; others return at once, leaving the state untouched. After
     * loading both records it refreshes the other form helpers in a fixed order so they see the
     * new animal and record.
     */
    public void load(Item item) {
        if (item == null) return ;
        if (!item.temporario) return ;

        this.item = item;
        loadDado(this.item.getDadoIdAsInt());
        // Runs after loadDado, so the item's own temp id replaces the one read from the dado row.
        loadDadoTemp(this.item.dadoTempId);

        isTemp = true;

        // Sequence fallback: the temp row first, then the item's own sequence, then its position
        // in the group. Example: no sequence anywhere and the item sits at index 2, so the
        // sequence becomes 3.
        if (dadoTempSequencia <= 0 && item.temporarioSequencia > 0) dadoTempSequencia = item.temporarioSequencia;
        else if (dadoTempSequencia <= 0) {
            // não foi encontrado na database, usar o indice do item para procurar a sequencia
            int pos = formulario.formularioGrupos.getItemIndex(GRUPO_TEMPORARIO_CODIGO, this.item);
            if (pos >= 0) dadoTempSequencia = pos + 1;
        }


        // The animal-dependent helpers are loaded before the plan is read back and before the form
        // record, so each sees the chosen animal.
        formulario.formularioTp1000.load(dadoAnimalId);
        formulario.formularioPlano.load(dadoAnimalId);
        formulario.formularioAnimal.load();
        loadPlano(formulario.formularioPlano.getPlano());

        // The definitive record wins over the temp record, and the temp record wins over an empty
        // form.
        if (dado != null && dado.size() > 0) formulario.formularioRegisto.load(dado);
        else if (dadoTemp != null && dadoTemp.size() > 0) {
            formulario.formularioRegisto.fetchTemp(dadoTemp);
            formulario.formularioRegisto.load();
        } else {
            formulario.formularioRegisto.clear();
            formulario.formularioRegisto.load();
        }
        formulario.formularioCampos.load();
        formulario.formularioTipoAccao.load();
        formulario.formularioGrupos.load();
        formulario.formularioSeparadores.load();
        formulario.formularioNavegacao.load();
    }

    /**
     * True only for a temporary entry with a temp id when at least one row was deleted. The cached
     * fields are not reset.
     */
    public boolean delete() {
        return isTemp && dadoTempId > 0 && formulario.database.delete("dados_temp", "_id = " + dadoTempId) > 0;
    }

    /**
     * Insert and update share gravar, which chooses between them by whether dadoTempId is set.
     */
    public boolean insert() {
        return gravar();
    }

    public boolean update() {
        return gravar();
    }


    /**
     * Asks for confirmation before converting identified temporary entries into definitive ones.
     * The listener's after() runs only when at least one temp row was removed; cancel just
     * dismisses the dialog.
     */
    public void confirmarTemporariosIdentificados(GruposDialog.TemporariosListener temporariosListener) {
        this.temporariosListener = temporariosListener;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(formulario);
        alertBuilder.setTitle(R.string.temporarios_identificados);
        alertBuilder.setMessage(R.string.pretende_converter_os_registos_temporarios_com_animais_definitivos);



        alertBuilder.setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {


                if (internalConfirmarTemporariosIdentificados()) {
                    formulario.toast(R.string.registos_convertidos_em_definitivos, Toast.LENGTH_SHORT);
                    if (FormularioRegistoTemporario.this.temporariosListener != null) FormularioRegistoTemporario.this.temporariosListener.after();
                }
                else formulario.toast(R.string.nao_foi_possivel_converter, Toast.LENGTH_SHORT);
            }
        });

        alertBuilder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        alertBuilder.show();
    }

    /**
     * For each temporary item linked to both a temp row and a dados row, it unlinks the dados row,
     * deletes the temp row, moves photos to the definitive keys and refreshes that list row. It
     * returns false for a missing or empty group or when no temp delete succeeded.
     */
    private boolean internalConfirmarTemporariosIdentificados() {
        boolean retorno = false;

        Grupo grupo = formulario.formularioGrupos.getGrupo(GRUPO_TEMPORARIO_CODIGO);
        if (grupo == null || grupo.size() <= 0) return retorno;

        Item i;
        Record dado;

        int id;
        String animal;
        int diaSequencia;
        String whereStr;
        ContentValues values = null;

        int dadoTempId;

        String criador = formulario.exploracao.getNif();
        String expl = formulario.exploracao.getMarca();
        int tipo;
        String dataAcont;

        int sequencia;

        tipo = formulario.tipo;
        dataAcont = formulario.dataAcontecimento;

        for (int position=0; position<grupo.size(); position++) {
            i = grupo.getItem(position);
            // Only items that already have both links are converted; the rest stay as they are.
            if (i == null || !i.hasDadoTempId() || !i.hasDadoId()) continue ;

            dado = formulario.database.simple("SELECT * FROM dados WHERE _id = " + i.getDadoIdAsInt());


            id = dado.getAsInt("_id");
            animal = dado.get("animal");
            diaSequencia = dado.getAsInt("dia_sequencia");

            // Taken from the item here, before the item is changed below, because the photo step
            // needs them.
            dadoTempId = i.dadoTempId;
            sequencia = i.temporarioSequencia;

            // remover o dado_temp_id do registo definitivo
            values = new ContentValues();
            values.put("dado_temp_id", (Integer)null);
            // A negative update result skips this item entirely, so its temp row and photos stay
            // as they are.
            if (formulario.database.update("dados", "_id = " + id, values) < 0) continue;

            // Intermediate label, replaced by "por registar" below when the temp row delete
            // succeeds.
            i.text = formulario.getString(R.string.por_identificar);
            i.clearDado();

            // apagar da tabela dados_temp
            whereStr = "_id = " + dadoTempId;
            // Any non-negative result counts as success, including zero rows deleted.
            if (formulario.database.delete("dados_temp", whereStr) >= 0) {
                i.text = formulario.getString(R.string.por_registar);
                i.clearDadoTemp();

                retorno = true;
            }

            // confirmar dados_fotografias
            confirmarDadosFotografias(criador, expl, tipo, dataAcont, animal, diaSequencia, id, dadoTempId, sequencia);

            // atualizar o grupo
            GruposDialog dialog = formulario.formularioGrupos.gruposDialog;
            // The list refresh is skipped when the groups dialog or its adapter is not present.
            if (dialog == null || dialog.adapter == null) continue ;

            dialog.adapter.notifyItemChanged(position);
        }

        return retorno;
    }

    /**
     * Moves photo rows of this producer, holding and type onto the definitive record and clears
     * their temp links. A row matches by dado_id, by date with animal and day sequence, by
     * dado_temp_id, or by date with temp sequence. It returns false when any required key is
     * missing, or when tipo is 1000 or not positive.
     */
    private boolean confirmarDadosFotografias(String criador, String expl, int tipo, String dataAcont, String animal, int diaSequencia, int id, int dadoTempId, int sequencia) {
        if (criador == null || criador.isEmpty() || expl == null || expl.isEmpty() || tipo <= 0 || tipo == 1000 || dataAcont == null || dataAcont.isEmpty() || animal == null || animal.isEmpty() || diaSequencia <= 0 || id <= 0) return false;

        String whereStr = "";
        // Example with id 7, animal A, day 2, temp 5 and sequence 3: (dado_id = 7 OR data_acont =
        // d AND animal = 'A' AND dia_sequencia = 2 OR dado_temp_id = 5 OR data_acont = d AND
        // sequencia = 3). AND binds tighter than OR, so each alternative stays intact.
        if (id > 0) whereStr += "dado_id = " + id;



        String sub = "data_acont = " + DatabaseUtils.sqlEscapeString(dataAcont) + " AND animal = " + DatabaseUtils.sqlEscapeString(animal) + " AND dia_sequencia = " + diaSequencia;
        if (!whereStr.isEmpty()) whereStr += " OR " + sub;
        else whereStr = sub;



        if (dadoTempId > 0) {
            sub = "dado_temp_id = " + dadoTempId;
            if (!whereStr.isEmpty()) whereStr += " OR " + sub;
            else whereStr = sub;
        }

        if (sequencia > 0) {
            sub = "data_acont = " + DatabaseUtils.sqlEscapeString(dataAcont) + " AND sequencia = " + sequencia;
            if (!whereStr.isEmpty()) whereStr += " OR " + sub;
            else whereStr = sub;
        }

        if (whereStr.isEmpty()) return false;

        sub = "criador = " + DatabaseUtils.sqlEscapeString(criador) + " AND expl = " + DatabaseUtils.sqlEscapeString(expl) + " AND tipo = " + tipo;
        // The outer parentheses make the owner filter apply to every OR alternative, not just the
        // first.
        whereStr = sub + " AND (" + whereStr + ")";

        ContentValues values = new ContentValues();
        values.put("dado_temp_id", (String)null);
        values.put("sequencia", (String)null);
        values.put("dado_id", id);
        values.put("animal", animal);
        values.put("dia_sequencia", diaSequencia);
        values.put("data_acont", dataAcont);

        // Matching zero photo rows still returns true; only a negative result is a failure.
        return formulario.database.update("dados_fotografias", whereStr, values) >= 0;
    }

    /**
     * Saves the form into dados_temp only for a temporary entry and returns false otherwise. Every
     * save stamps the current time into both data and timezone.
     */
    public boolean gravar() {
        if (!isTemp) return false;

        dadoTempData = DateTimeLocal.instance();


        ContentValues values = new ContentValues();
        values.put("criador", formulario.exploracao.getNif());
        values.put("expl", formulario.exploracao.getMarca());
        values.put("tipo", formulario.tipo);
        values.put("data_acont", formulario.dataAcontecimento);
        values.put("sequencia", dadoTempSequencia);

        // Each non-null field is stored under its own column name, so the temp table's columns
        // must match the field names.
        FormularioCampo[] campos = formulario.formularioCampos.getCampos();
        String reverCampos = "";

        for (FormularioCampo campo : campos) {
            if (campo == null) continue ;

            String key = campo.getCampoName();
            values.put(key, campo.getValue());

            // Fields flagged for review are joined with ';'. Example: fields a and c flagged gives
            // "a;c".
            if (campo.rever()) {
                if (!reverCampos.isEmpty()) reverCampos += ";";
                reverCampos += key;
            }
        }

        values.put("idagenda", formulario.idAgenda);
        values.put("rever_campos", reverCampos);
        values.put("data", dadoTempData.str().dateTime());
        values.put("timezone", dadoTempData.toString());


        // The first save inserts and keeps the new row id, so later saves update that same row.
        if (dadoTempId <= 0) {
            dadoTempId = (int) formulario.database.insert("dados_temp", values);
            return true;
        } else {
            String where = "_id = " + dadoTempId;
            // The update succeeds only when at least one row changed.
            return formulario.database.update("dados_temp", where, values) > 0;
        }
    }

    /**
     * Resets every loaded record field, isTemp and the pending deletions. The permission flag, the
     * listener and the chosen animal are left as they are.
     */
    public void clear() {
        item = null;
        dado = null;
        dadoId = 0;
        dadoAnimalId = null;
        dadoDiaSequencia = 0;

        dadoTemp = null;
        dadoTempId = 0;
        dadoTempData = null;
        dadoTempSequencia = 0;

        plano = null;
        planoId = 0;


        isTemp = false;
        eliminarDadoIds.clear();
    }

    /**
     * Sets up a new definitive record for the chosen animal. It loads the animal's tp1000 record
     * and plan, copies the action-type mapping into matching fields, shows the animal-info and
     * photo buttons and points the form record at a new row. Example: last day sequence 4 gives 5.
     */
    public void criarNovoRegisto(Animal animal) {
        this.animal = animal;

        Record record = animal.getTp1000();
        formulario.formularioTp1000.load(record);

        String animalId = formulario.getAnimalId();
        formulario.formularioPlano.load(animalId);

        record = formulario.formularioTp1000.getTipoAccaoMapeamentoAnimal();

        if (record != null && record.size() > 0) {
            // When a mapping exists, every field gets onLoad, but only fields named in the mapping
            // receive a value.
            for (FormularioCampo campo : formulario.formularioCampos.getCampos()) {
                String campoName = campo.getCampoName();
                if (record.hasKey(campoName)) campo.set(record.getOpt(campoName));
                campo.onLoad();
            }
        }

        formulario.formularioAnimal.load();
        formulario.formularioCampos.setButtonAnimalInfoVisible(true);
        formulario.formularioCampos.setButtonFotografar(true);

        int ultimoDiaSequencia = this.animal.getUltimoDiaSequencia();

        formulario.formularioRegisto.id = 0;                            // novo dado na bd
        formulario.formularioRegisto.animalId = this.animal.getAnimalId();  // id do animal
        formulario.formularioRegisto.diaSequencia = ultimoDiaSequencia + 1;

        limparEliminarDadoIds();
        // The old definitive row is queued so it is deleted once the new one is saved.
        if (dadoId > 0) adicionarDadoIdParaEliminar(dadoId);
    }

    /**
     * Same setup as criarNovoRegisto, but the form record reuses the existing dados row with this
     * id, taking its id, animal and day sequence.
     */
    public void substituirAnimalRegisto(Animal animal, int id) {
        this.animal = animal;

        Record record = animal.getTp1000();
        formulario.formularioTp1000.load(record);

        String animalId = formulario.getAnimalId();
        formulario.formularioPlano.load(animalId);

        record = formulario.formularioTp1000.getTipoAccaoMapeamentoAnimal();

        if (record != null && record.size() > 0) {
            for (FormularioCampo campo : formulario.formularioCampos.getCampos()) {
                String campoName = campo.getCampoName();
                if (record.hasKey(campoName)) campo.set(record.getOpt(campoName));
                campo.onLoad();
            }
        }

        formulario.formularioAnimal.load();
        formulario.formularioCampos.setButtonAnimalInfoVisible(true);
        formulario.formularioCampos.setButtonFotografar(true);

        record = formulario.database.simple("SELECT * FROM dados WHERE _id = " + id);

        formulario.formularioRegisto.id = record.getAsLong("_id");
        formulario.formularioRegisto.animalId = record.get("animal");  // id do animal
        formulario.formularioRegisto.diaSequencia = record.getAsInt("dia_sequencia");

        limparEliminarDadoIds();
        // The old row is queued only when it differs from the row being reused. Example: dadoId 10
        // and target 10 queues nothing; target 12 queues 10.
        if (dadoId > 0) if (dadoId != formulario.formularioRegisto.id) adicionarDadoIdParaEliminar(dadoId);
    }

    /**
     * Like criarNovoRegisto, but the day sequence is always 1 instead of one past the animal's
     * last.
     */
    public void setAnimal(Animal animal) {
        this.animal = animal;

        Record record = animal.getTp1000();
        formulario.formularioTp1000.load(record);

        String animalId = formulario.getAnimalId();
        formulario.formularioPlano.load(animalId);

        record = formulario.formularioTp1000.getTipoAccaoMapeamentoAnimal();
        if (record != null && record.size() > 0) {
            for (FormularioCampo campo : formulario.formularioCampos.getCampos()) {
                String campoName = campo.getCampoName();
                if (record.hasKey(campoName)) campo.set(record.getOpt(campoName));
                campo.onLoad();
            }
        }

        formulario.formularioAnimal.load();
        formulario.formularioCampos.setButtonAnimalInfoVisible(true);
        formulario.formularioCampos.setButtonFotografar(true);

        formulario.formularioRegisto.id = 0;                            // novo dado na bd
        formulario.formularioRegisto.animalId = this.animal.getAnimalId();  // id do animal
        formulario.formularioRegisto.diaSequencia = 1;

        limparEliminarDadoIds();
        if (dadoId > 0) adicionarDadoIdParaEliminar(dadoId);
    }

    /**
     * Detaches the animal: it clears the tp1000 record and plan, blanks the mapped fields, hides
     * the animal buttons and resets the form record to no id and no animal. The previous
     * definitive row is queued for deletion.
     */
    public void limparAnimal() {
        formulario.formularioTp1000.clear();
        formulario.formularioPlano.clear();

        // limpar os campos do mapeamento da ação
        Record record = formulario.formularioTp1000.getTipoAccaoMapeamentoAnimal();
        if (record != null && record.size() > 0) {
            for (FormularioCampo campo : formulario.formularioCampos.getCampos()) {
                if (record.hasKey(campo.getCampoName())) campo.clear();
                campo.onLoad();
            }
        }

        formulario.formularioAnimal.load();
        formulario.formularioCampos.setButtonAnimalInfoVisible(false);
        formulario.formularioCampos.setButtonFotografar(false);

        formulario.formularioRegisto.id = 0;
        formulario.formularioRegisto.animalId = null;
        formulario.formularioRegisto.diaSequencia = 0;

        limparEliminarDadoIds();
        if (dadoId > 0) adicionarDadoIdParaEliminar(dadoId);
    }

    public boolean isTemporario() {
        return isTemp;
    }

    /**
     * Returns null rather than 0 when no temp row exists.
     */
    public Integer getId() {
        if (dadoTempId > 0) return dadoTempId;
        return null;
    }

    public int getDadoTempSequencia() {
        return dadoTempSequencia;
    }

    /**
     * Filled only by initialize().
     */
    private boolean registarAntesDeIdentificar;
    public boolean registarAntesDeIdentificar() {
        return registarAntesDeIdentificar;
    }

    /**
     * Opens an AnimaisFragment bound to this form through the form's fragment manager.
     */
    public void mostrarPossiveisAnimais() {
        AnimaisFragment animaisFragment = new AnimaisFragment();
        animaisFragment.set(formulario);

        formulario.fragmentsManager.show(animaisFragment);
    }

    /**
     * Runs after a save of a temporary entry. The group item at index sequence - 1 takes the temp
     * id and date, plus the definitive record data when an animal is identified, or is marked as
     * not identified otherwise. Example: sequence 3 updates index 2. Queued dados rows are deleted
     * last.
     */
    public void onInsert(Item item) {
        if (!isTemp) return ;

        // tratar do temporário
        Item temp = formulario.formularioGrupos.getItem(GRUPO_TEMPORARIO_CODIGO, dadoTempSequencia-1);
        if (temp != null) {
            temp.dadoTempId = dadoTempId;
            temp.dadoTempDataRegisto = dadoTempData;

            if (formulario.formularioTp1000.hasAnimalId()) {
                temp.text = formulario.formularioTp1000.getIdentificacao();
                temp.setDado(
                        formulario.formularioRegisto.getStrId(),
                        formulario.formularioRegisto.getDiaSequencia(),
                        formulario.formularioRegisto.getDiaUltimo(),
                        formulario.formularioRegisto.getData(),
                        formulario.formularioRegisto.getDado()
                );
            } else {
                temp.text = formulario.getString(R.string.por_identificar);
                temp.clearDado();
            }
        }

        if (item != null) {
            item.dadoTempId = dadoTempId;
            item.dadoTempDataRegisto = dadoTempData;
        }

        eliminarDadoIds();
    }

    /**
     * Deletes each queued id from dados and from the groups. The queue is not emptied here;
     * limparEliminarDadoIds or clear does that.
     */
    public void eliminarDadoIds() {
        if (eliminarDadoIds != null && eliminarDadoIds.size() > 0) {
            for (Integer id : eliminarDadoIds) {
                if (id != null && id.compareTo(0) > 0) {
                    // eliminar da tabela dados
                    formulario.database.delete("dados", "_id = " + id);

                    // eliminar do grupo
                    formulario.formularioGrupos.delete(id);
                }
            }

        }
    }

    /**
     * Same as onInsert, but it also queues the loaded definitive row when the animal or day
     * sequence changed, or when no animal is identified any more.
     */
    public void onUpdate(Item item) {
        if (!isTemp) return ;

        // tratar do temporário
        Item temp = formulario.formularioGrupos.getItem(GRUPO_TEMPORARIO_CODIGO, dadoTempSequencia-1);
        if (temp != null) {
            temp.dadoTempId = dadoTempId;
            temp.dadoTempDataRegisto = dadoTempData;

            if (formulario.formularioTp1000.hasAnimalId()) {
                temp.text = formulario.formularioTp1000.getIdentificacao();
                temp.setDado(
                        formulario.formularioRegisto.getStrId(),
                        formulario.formularioRegisto.getDiaSequencia(),
                        formulario.formularioRegisto.getDiaUltimo(),
                        formulario.formularioRegisto.getData(),
                        formulario.formularioRegisto.getDado()
                );
                // Example: dado was animal A on day 2 and the form now holds A on day 3, so the
                // old row is queued and deleted below.
                if (!mesmoAnimalIdDiaSequencia()) adicionarDadoIdParaEliminar(dadoId);
            } else {
                temp.text = formulario.getString(R.string.por_identificar);
                temp.clearDado();
                adicionarDadoIdParaEliminar(dadoId);
            }
        }

        if (item != null) {
            item.dadoTempId = dadoTempId;
            item.dadoTempDataRegisto = dadoTempData;
        }

        eliminarDadoIds();
    }

    /**
     * Compares the form's animal and day sequence with the loaded definitive record, ignoring the
     * case of the animal. It is false when either side lacks an animal or has a non-positive
     * sequence.
     */
    public boolean mesmoAnimalIdDiaSequencia() {
        boolean retorno = false;

        String animal = formulario.getAnimalId();
        int diaSequencia = formulario.formularioRegisto.getDiaSequencia();

        if (animal == null || animal.isEmpty() || diaSequencia <= 0) return retorno;


        if (dadoAnimalId == null || dadoAnimalId.isEmpty() || dadoDiaSequencia <= 0) return retorno;

        if (animal.equalsIgnoreCase(dadoAnimalId) && diaSequencia == dadoDiaSequencia) retorno = true;

        return retorno;
    }

    /**
     * When a dados row was deleted or no temp row exists, the item drops both links and shows "por
     * registar". Otherwise the temp row survives: the item goes back to "por identificar".
     */
    public void onDelete(boolean hasDado) {
        if (!isTemp) return ;

        Item temp = formulario.formularioGrupos.getItem(GRUPO_TEMPORARIO_CODIGO, dadoTempSequencia-1);

        if (hasDado || dadoTempId == 0) {
            if (temp != null) {
                temp.text = formulario.getString(R.string.por_registar);
                temp.clearDado();
                temp.clearDadoTemp();
            }
        } else if (dadoTempId > 0) {
            if (temp != null) {
                temp.text = formulario.getString(R.string.por_identificar);
                temp.clearDado();
            }

            // limpar no registo temporário os campos do mapeamento do animal
            ContentValues values = new ContentValues();
            Record record = formulario.formularioTp1000.getTipoAccaoMapeamentoAnimal();
            if (record != null && record.size() > 0) {
                for (String s : record.getColumns()) {
                    if (s == null || !s.startsWith("campo")) continue ;
                    values.put(s, "");
                }
            }

            // The update runs only when there is at least one column to blank.
            if (values.size() > 0) formulario.database.update("dados_temp", "_id = " + dadoTempId, values);
        }
    }


    /**
     * Accepts a Formulario or an Android Context; any other object returns without work. It
     * deletes each dados row linked to a temp record whose animal has no open plan of type 1000,
     * unlinks that temp row and logs the removal.
     */
    public static void eliminarDadosAnimaisNaoPresentes(Object object) {
        if (object == null) return ;

        Database database = null;

        if (object instanceof Formulario) database = ((Formulario) object).database;
        else if (object instanceof Context) database = User.instance((Context) object).getDatabase();
        if (database == null) return ;

        // The LEFT JOIN with a._id IS NULL keeps only dados rows with no plan of that producer,
        // holding and animal that lacks an exit date.
        Records records = database.query("SELECT d.* FROM dados AS d LEFT JOIN planos AS a ON a.criador = d.criador AND a.expl = d.expl AND a.tipo = 1000 AND a.animal = d.animal AND a.data_saida IS NULL WHERE a._id IS NULL AND IFNULL(d.dado_temp_id, 0) > 0");
        if (records == null) return ;

        int dadoId, dadoTempId;
        ContentValues values;
        int retorno;

        String criador, expl, animal, dataAcont;
        int tipo;

        for (Record record : records) {
            dadoId      = record.getAsInt("_id");
            dadoTempId  = record.getAsInt("dado_temp_id");

            retorno = database.delete("dados", "_id = " + dadoId);
            // A failed delete skips the unlink and the log for that row.
            if (retorno < 0) continue ;

            values = new ContentValues();
            values.put("dado_id", (Integer)null);

            database.update("dados_temp", "_id = " + dadoTempId, values);

            criador     = record.getOpt("criador");
            expl        = record.getOpt("expl");
            tipo        = record.getAsInt("tipo");
            dataAcont   = record.getOpt("data_acont");
            animal      = record.getOpt("animal");

            // Logged under the PlanosManager class tag with the row's keys.
            Logger.me(PlanosManager.class, "eliminarDadosAnimaisNaoPresentes", criador + " " + expl + " " + tipo + " " + dataAcont + " " + animal + " dadoId " + dadoId);
        }
    }
}
