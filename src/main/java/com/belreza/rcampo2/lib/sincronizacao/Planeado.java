/*
 * Loads and caches plans from the planos table, one per nif, marca, tipo and event date, each
 * holding its animals with the latest matching dates from the dados table. get builds the key,
 * returns the last plan it returned or a cached one, and otherwise queries the database and caches
 * the result, even when it is empty. all returns the cache sorted by tipo, nif, marca and event
 * date. Each Plano also records in memory which animal ids were inserted, updated or deleted, and
 * keeps the greatest DateTimeLisbon passed with those calls.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.database.Cursor;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Planeado {

    private User user;
    private Database database;
    private HashMap<String, Plano> planos = new HashMap<>();
    /**
     * Most recently returned plan, always also a value in planos; checked first so repeated calls
     * for the same key skip the map lookup.
     */
    private Plano plano;

    public Planeado(User user) {
        this.user = user;
        database = user.getDatabase();
    }

    public int size() {
        return planos.size();
    }

    /**
     * Builds a new LinkedHashMap in sorted order and leaves planos untouched; tipo compares as a
     * number, so 5 comes before 10, while nif, marca and event date compare as strings ignoring
     * case.
     */
    public Map<String, Plano> all() {
        // ordenar hashmap por tipo, nif, marca e data do acontecimento
        List<Map.Entry<String, Plano>> list = new LinkedList<>(planos.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Plano>>() {
            @Override
            public int compare(Map.Entry<String, Plano> o1, Map.Entry<String, Plano> o2) {
                Plano p1 = o1.getValue();
                Plano p2 = o2.getValue();
                int ordenacao = Integer.valueOf(p1.tipo).compareTo(p2.tipo);
                if (ordenacao != 0) return ordenacao;
                ordenacao = p1.nif.compareToIgnoreCase(p2.nif);
                if (ordenacao != 0) return ordenacao;
                ordenacao = p1.marca.compareToIgnoreCase(p2.marca);
                if (ordenacao != 0) return ordenacao;
                // Event dates are compared as text, so their order follows the string format, not
                // a parsed date.
                return p1.dataAcontecimento.compareToIgnoreCase(p2.dataAcontecimento);
            }
        });
        Map<String, Plano> sortHashMap = new LinkedHashMap<>();
        for (Map.Entry<String, Plano> p : list) sortHashMap.put(p.getKey(), p.getValue());
        return sortHashMap;
    }

    public Plano get(String nif, String marca, int tipo, String dataAcontecimento) {
        // criar a chave
        if (nif == null) nif = "";
        if (marca == null) marca = "";
        // Negative tipo becomes 0, so tipo -3 and tipo 0 share one key and one cached plan.
        tipo = Math.max(0, tipo);
        if (dataAcontecimento == null) dataAcontecimento = "";
        // For example nif "123", marca "AB", tipo 5 and a null date give the key "123-AB-5-".
        String key = nif + "-" + marca + "-" + tipo + "-" + dataAcontecimento;
        // Se o plano lido anteriormente é o mesmo devolve-o
        if (plano != null && plano.key.compareTo(key) == 0) {
            return plano;
        }
        // se o plano já foi lido em memória recupera esse resultado
        if (planos.containsKey(key)) {
            plano = planos.get(key);
            return plano;
        }
        // se o plano ainda não existe em memória lê-o da base de dados
        Plano p = new Plano();
        p.key = key;
        p.nif = nif;
        p.marca = marca;
        p.tipo = tipo;
        p.dataAcontecimento = dataAcontecimento;
        // For tipo 1000 the dados join ignores type and event date and the WHERE clause ignores
        // p.data_acont, so the event date only changes the cache key.
        boolean add_online = tipo != 1000;
        boolean add_data_acontecimento = tipo != 1000;
        // One row per animal, added flag and plan date; data_registo is the latest matching dados
        // date, and the second join reads only tipo 710 rows of the same animal for the contraste
        // values. Text values have single quotes doubled before they are placed in quotes.
        String sql = "SELECT " +
                "p.animal, " +
                "p.adicionado_pelo_utilizador, " +
                "p.data, " +
                "MAX(d.data) AS data_registo," +
                "MAX(c.data) AS contraste_data_registo, " +
                "MAX(c.campo99) AS campo99 " +
                "FROM planos AS p " +
                "LEFT JOIN dados AS d ON d.criador = p.criador AND d.expl = p.expl AND d.animal = p.animal" + (add_online ? " AND d.tipo = p.tipo" : "") + (add_data_acontecimento ? " AND d.data_acont = p.data_acont" : "") + " " +
                "LEFT JOIN dados AS c ON c.criador = p.criador AND c.expl = p.expl " +
                    "AND c.tipo = 710 AND c.animal = p.animal " +
                "WHERE p.criador = '" + nif.replace("'", "''") + "' " +
                "AND p.expl = '" + marca.replace("'", "''") + "' " +
                "AND p.tipo = " + tipo + " " +
                (add_data_acontecimento ? " AND p.data_acont = '" + dataAcontecimento.replace("'", "''") + "' " : "") +
                "GROUP BY p.animal, p.adicionado_pelo_utilizador, p.data";
        Cursor cursor = database.cursor(sql);
        // With a null cursor the plan stays empty but is still cached below, so later calls for
        // this key do not query again.
        if (cursor != null) {
            // The GROUP BY can give one animal several rows; each later row replaces the earlier
            // element under the same id.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Record record = Database.toRecord(cursor);
                Elemento elemento = new Elemento(
                        record.getOpt("animal"),
                        record.getAsBoolean("adicionado_pelo_utilizador"),
                        record.getAsDateTimeLocal("data")
                );
                // These replace the null-based defaults set by the Elemento constructor.
                elemento.dataRegisto = record.getAsDateTimeLocal("data_registo");
                elemento.contrasteData = record.getAsDateTimeLocal("campo99");
                elemento.contrasteDataRegisto = record.getAsDateTimeLocal("contraste_data_registo");
                p.animais.put(elemento.animalId, elemento);
            }
            cursor.close();
        }
        // Cached before returning, so the next get with this key returns this same object and its
        // pending changes.
        planos.put(key, p);
        plano = p;
        return p;
    }

    /**
     * One plan's animals plus the ids changed in memory; nothing here writes the changes to the
     * database.
     */
    public class Plano {
        private String key;
        private String nif;
        private String marca;
        private int tipo;
        private String dataAcontecimento;
        /**
         * Greatest timestamp passed to inserted, updated or deleted; stays null until one of them
         * receives a date.
         */
        private DateTimeLisbon dateTimeLisbon;
        private LinkedHashMap<String, Elemento> animais = new LinkedHashMap<>();
        // alterações por gravar na base de dados
        private List<String> inserted = new ArrayList<>();
        private List<String> updated = new ArrayList<>();
        private List<String> deleted = new ArrayList<>();
        /**
         * The lists never hold duplicates, so these counts are distinct animal ids.
         */
        public int totalNovos() {
            return inserted.size();
        }

        public int totalAlterados() {
            return updated.size();
        }

        /**
         * Deletions count here even though no total is exposed for them.
         */
        public boolean comAlterados() {
            return inserted.size() > 0 || updated.size() > 0 || deleted.size() > 0;
        }
        public String getNif() {
            return this.nif;
        }

        public String getMarca() {
            return this.marca;
        }

        public int getTipo() {
            return this.tipo;
        }

        public String getDataAcontecimento() {
            return this.dataAcontecimento;
        }

        public DateTimeLisbon getDateTimeLisbon() {
            return this.dateTimeLisbon;
        }

        /**
         * An id marked deleted stays in animais but reports false here.
         */
        public boolean exists(String animalId) {
            return animalId != null && !animalId.isEmpty() && animais.containsKey(animalId) && !deleted.contains(animalId);
        }

        /**
         * Unlike exists, this still returns an element that was marked deleted.
         */
        public Elemento get(String animalId) {
            if (animalId != null && !animalId.isEmpty() && animais.containsKey(animalId)) {
                return animais.get(animalId);
            }
            return null;
        }

        /**
         * An existing element is returned unchanged, its dates ignored; a new one takes the
         * greatest of the given dates and is not flagged as user-added.
         */
        private Elemento create(String animalId, DateTimeLisbon... dateTimeLisbons) {
            if (animalId == null || animalId.isEmpty()) return null;
            Elemento elemento = get(animalId);
            if (elemento != null) return elemento;
            elemento = new Elemento(animalId, dateTimeLisbons);
            animais.put(animalId, elemento);
            return elemento;
        }

        /**
         * An id may sit in several lists at once; inserting and then deleting it leaves it in
         * both.
         */
        public void deleted(String animalId, DateTimeLisbon... dateTimeLisbons) {
            if (animalId == null || animalId.isEmpty()) return;
            create(animalId, dateTimeLisbons);
            if (!deleted.contains(animalId)) deleted.add(animalId);
            setGreatest(dateTimeLisbons);
        }

        public void inserted(String animalId, DateTimeLisbon... dateTimeLisbons) {
            if (animalId == null || animalId.isEmpty()) return;
            create(animalId, dateTimeLisbons);
            if (!inserted.contains(animalId)) inserted.add(animalId);
            setGreatest(dateTimeLisbons);
        }

        public void updated(String animalId, DateTimeLisbon... dateTimeLisbons) {
            if (animalId == null || animalId.isEmpty()) return;
            create(animalId, dateTimeLisbons);
            if (!updated.contains(animalId)) updated.add(animalId);
            setGreatest(dateTimeLisbons);
        }

        /**
         * The first non-null date seen is stored as that object itself; later dates are merged
         * into it through its setGreatest.
         */
        private void setGreatest(DateTimeLisbon... dateTimeLisbons) {
            if (dateTimeLisbons == null || dateTimeLisbons.length == 0) return;
            for (DateTimeLisbon dateTimeLisbon : dateTimeLisbons) {
                if (this.dateTimeLisbon == null) this.dateTimeLisbon = dateTimeLisbon;
                else this.dateTimeLisbon.setGreatest(dateTimeLisbon);
            }
        }
    }

    public class Elemento {
        public String animalId;
        public boolean adicionadoPeloUtilizador;
        public DateTimeLocal dateTimeLocal;
        public DateTimeLocal dataRegisto;
        public DateTimeLocal contrasteDataRegisto;
        public DateTimeLocal contrasteData;

        /**
         * All four date fields start from DateTimeLocal.instance(null); only dateTimeLocal then
         * takes the greatest of the given dates.
         */
        public Elemento(String animalId, boolean adicionadoPeloUtilizador, DateTimeBase... dateTimeBases) {
            this.dateTimeLocal = DateTimeLocal.instance(null);
            this.dataRegisto = DateTimeLocal.instance(null);
            this.contrasteData = DateTimeLocal.instance(null);
            this.contrasteDataRegisto = DateTimeLocal.instance(null);
            this.animalId = animalId;
            this.adicionadoPeloUtilizador = adicionadoPeloUtilizador;
            this.dateTimeLocal.setGreatest(dateTimeBases);
        }

        public Elemento(String animalId, DateTimeBase... dateTimeBases) {
            this(animalId, false, dateTimeBases);
        }
    }
}
