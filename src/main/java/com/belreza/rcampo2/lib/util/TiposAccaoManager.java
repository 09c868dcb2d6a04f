/*
 * Reads action types from the parametros table, leaving out _id 1000, and filters them for a form,
 * an animal or a list of species. Three of the queries join parametros_permissoes and drop types
 * whose iniciar_tarefa row has permitir other than 1. A missing row counts as allowed through
 * IFNULL. Species -1, 2 and 3 are treated as one group that matches a type listing 2 or 3. The
 * no-argument getTiposAccao() caches every type and fills ids and tiposAccaoPermiteIniciar. get,
 * isUnico, getUnicoTitulo, getUnicoId and have each call it first, so they always work on that
 * cache.
 */
package com.belreza.rcampo2.lib.util;

import android.content.Context;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.animal.Animal;

import java.util.ArrayList;
import java.util.List;

public class TiposAccaoManager {

    private final Database database;
    /**
     * Null until getTiposAccao() finds at least one type; once set it is never refreshed by this
     * class.
     */
    private Records tiposAccao;
    /**
     * Cached types whose iniciar_tarefa resolves to true; the "unico" methods read its size.
     */
    private final Records tiposAccaoPermiteIniciar = new Records();
    /**
     * _id of every cached type, including those that may not be started.
     */
    private final List<Integer> ids = new ArrayList<>();
    private int total;

    public TiposAccaoManager(Context c) {
        this.database = User.instance(c).getDatabase();
    }

    public TiposAccaoManager(User u) {
        this.database = u.getDatabase();
    }

    /**
     * Lists the types that can be started from this form, excluding the form's own type and type
     * 281. When the form is not a service form and has an identified animal (bOk), only
     * non-service types are offered, and they are filtered by the animal's sex and species.
     * Otherwise every listed species of the form must be covered. Returns null, not an empty list,
     * when the query yields nothing.
     */
    public Records getTiposAccao(Formulario formulario) {
        List<Integer> km = new ArrayList<>();
        km.add(formulario.tipo);
        km.add(281);

        final long tp1000Id = formulario.formularioTp1000.getTp1000Id();
        Animal animal = new Animal(formulario, tp1000Id);

        final boolean bIsServico = formulario.formularioServicos.isTipoServicos();
        final boolean bOk = !bIsServico && animal.hasTp1000Id();

        ArrayList<Integer> acceptableEspecies = new ArrayList<>(formulario.especies);
        Integer idEspecie = animal.idEspecie();
        // The animal's own species is added to the form's species when positive and not already
        // listed, so the non-animal check below can use one list.
        if (bOk && null != idEspecie && idEspecie.compareTo(0) > 0 && !acceptableEspecies.contains(idEspecie)) acceptableEspecies.add(idEspecie);

        Records records = database.query("" +
                "SELECT p.* FROM parametros AS p " +
                "LEFT JOIN parametros_permissoes AS pp ON pp.tipo = p._id AND pp.ref = 'iniciar_tarefa' " +
                "WHERE p._id <> 1000 AND IFNULL(pp.permitir, 1) = 1 " +
                "ORDER BY p.titulo ASC");
        if (null == records || records.size() == 0) return null;

        Records r = new Records();
        for(Record p : records) {
            final int tipo = p.getAsInt("_id");
            final String titulo = p.getOpt("titulo");

            final boolean isServico = p.getOpt("tipo").compareToIgnoreCase("SRV") == 0;
            final boolean acceptable = !isServico;

            ArrayList<Integer> especies = p.optArrayListOfIntegers("especies", ";");

            String sSexo = p.getOpt("animal_sexo").trim();
            if (tipo <= 0 || titulo.isEmpty() || km.contains(tipo)) continue;

            // Animal case: an empty species list on the type accepts any animal. Otherwise, for
            // animal species 3 and type species "2;5" the group rule matches through 2. For
            // species 5 the same type matches directly, but a type listing only "2" is rejected.
            if (bOk) {
                if (acceptable && acceptableEspecies.size() != 0 && (sSexo.isEmpty() || animal.isSexo(sSexo))) {
                    if (especies.size() == 0) {
                        r.add(p);
                    } else {
                        // species -1, 2 and 3 are matched as one group
                        boolean acceptableForAll = idEspecie.compareTo(-1) == 0 || idEspecie.compareTo(2) == 0 || idEspecie.compareTo(3) == 0;
                        if ((acceptableForAll && (especies.contains(2) || especies.contains(3)))
                                || (!acceptableForAll && especies.contains(idEspecie))) {
                            r.add(p);
                        }
                    }
                }
            } else {
                
                // In a service form only service types are kept; in a non-service form without an
                // animal both kinds pass.
                if (bIsServico && !isServico) continue;

                if (especies.size() == 0) {
                    r.add(p);
                } else {
                    
                    // Every accepted species must be covered. For [2,7] and type species "3;7", 2
                    // is covered through 3 and 7 directly, so the type is added. An empty list
                    // skips the loop and accepts the type.
                    boolean acceptableForAll = true;
                    for(Integer id : acceptableEspecies) {
                        final boolean isSaco = id.compareTo(-1) == 0 || id.compareTo(2) == 0 || id.compareTo(3) == 0;
                        if ((isSaco && !(especies.contains(2) || especies.contains(3)))
                                || (!isSaco && !especies.contains(id))) {
                            acceptableForAll = false;
                            break;
                        }
                    }
                    if (acceptableForAll) r.add(p);
                }
            }
        }
        return r;
    }

    /**
     * Returns null for a null animal or one without a tp1000 id, and also when the query is empty.
     * Only non-service types pass, with the same sex and species-group rules as the animal case
     * above.
     */
    public Records getTiposAccao(Animal animal) {
        if (null == animal || animal.getTp1000Id() <= 0) return null;
        Records records = database.query("" +
                "SELECT p.* FROM parametros AS p " +
                "LEFT JOIN parametros_permissoes AS pp ON pp.tipo = p._id AND pp.ref = 'iniciar_tarefa' " +
                "WHERE p._id <> 1000 AND IFNULL(pp.permitir, 1) = 1 " +
                "ORDER BY p.titulo ASC");
        if (null == records || records.size() == 0) return null;
        Records r = new Records();
        for(Record p : records) {
            final int tipo = p.getAsInt("_id");
            final String titulo = p.getOpt("titulo");

            final boolean isServico = p.getOpt("tipo").compareToIgnoreCase("SRV") == 0;
            final boolean acceptable = !isServico;

            if (tipo <= 0 || titulo.isEmpty() || !acceptable) continue;

            String sSexo = p.getOpt("animal_sexo").trim();
            if (!sSexo.isEmpty() && !animal.isSexo(sSexo)) continue;
            Integer idEspecie = animal.idEspecie();

            ArrayList<Integer> especies = p.optArrayListOfIntegers("especies", ";");

            if (especies.size() == 0) {
                r.add(p);
            } else {

                boolean acceptableForAll = idEspecie.compareTo(-1) == 0 || idEspecie.compareTo(2) == 0 || idEspecie.compareTo(3) == 0;
                if ((acceptableForAll && (especies.contains(2) || especies.contains(3)))
                        || (!acceptableForAll && especies.contains(idEspecie))) {
                    r.add(p);
                }

            }
        }
        return r;
    }

    /**
     * Null is treated as an empty list. Service types always pass, while non-service types need at
     * least one species and must match all of them. Unlike the other overloads, this one returns
     * an empty Records, never null.
     */
    public Records getTiposAccao(ArrayList<Integer> acceptableEspecies) {
        if (null == acceptableEspecies) acceptableEspecies = new ArrayList<>();
        Records r = new Records();
        Records records = database.query("" +
                "SELECT p.* FROM parametros AS p " +
                "LEFT JOIN parametros_permissoes AS pp ON pp.tipo = p._id AND pp.ref = 'iniciar_tarefa' " +
                "WHERE p._id <> 1000 AND IFNULL(pp.permitir, 1) = 1 " +
                "ORDER BY p.titulo ASC");
        if (null != records && records.size() > 0) {
            for (Record p : records) {
                final int tipo = p.getAsInt("_id");
                final String titulo = p.getOpt("titulo");

                final boolean isServico = p.getOpt("tipo").equalsIgnoreCase("SRV");
                final boolean acceptable = isServico || acceptableEspecies.size() != 0;

                ArrayList<Integer> especies = p.optArrayListOfIntegers("especies", ";");

                if (tipo <= 0 || titulo.isEmpty() || !acceptable) continue;
                if (especies.size() == 0) {
                    r.add(p);
                } else {
                    boolean compatible = true;
                    for(Integer idEspecie : acceptableEspecies) {
                        final boolean isSaco = idEspecie.compareTo(-1) == 0 || idEspecie.compareTo(2) == 0 || idEspecie.compareTo(3) == 0;
                        if ((isSaco && !(especies.contains(2) || especies.contains(3)))
                                || (!isSaco && !especies.contains(idEspecie))) {
                            compatible = false;
                            break;
                        }
                    }
                    if (compatible) r.add(p);
                }
            }
        }
        return r;
    }

    /**
     * Fills the cache once, without the iniciar_tarefa filter and without ordering, exposing the
     * resolved flag as column iniciar_tarefa. The lists are cleared first so a retry after an
     * empty result does not duplicate entries. An empty result leaves tiposAccao null and returns
     * null, so the next call queries again.
     */
    public Records getTiposAccao() {
        if (null != tiposAccao) return tiposAccao;
        tiposAccaoPermiteIniciar.clear();
        ids.clear();
        total = 0;
        Records r = database.query("" +
            "SELECT p.*, IFNULL(pp.permitir, 1) AS iniciar_tarefa FROM parametros AS p " +
            "LEFT JOIN parametros_permissoes AS pp ON pp.tipo = p._id AND pp.ref = 'iniciar_tarefa' " +
            "WHERE p._id <> 1000");
        if (null != r && r.size() > 0) {
            tiposAccao = r;
            total = tiposAccao.size();
            for(Record p : tiposAccao) {
                boolean b = p.getAsBoolean("iniciar_tarefa");
                int id = p.getAsInt("_id");
                if (b) tiposAccaoPermiteIniciar.add(p);
                ids.add(id);
            }
            return r;
        } else {
            return tiposAccao;
        }
    }

    /**
     * Never returns null: an invalid id, 1000, an empty cache or an id not found all give an empty
     * Record.
     */
    public Record get(int id) {
        tiposAccao = getTiposAccao();
        if (null == tiposAccao || tiposAccao.size() <= 0 || id <= 0 || id == 1000) return new Record();
        for(Record k : tiposAccao) {
            if (k.getAsInt("_id") == id) return k;
        }
        return new Record();
    }

    /**
     * Rows of parametros_val for this type that mark an input as hidden; their campo column holds
     * names such as "tcampo3".
     */
    public Records getHiddenHeaders(int id) {
        return database.query("SELECT * FROM parametros_val WHERE id_param = " + id + " AND tipo_val = 'input' AND val = 'hidden'");
    }

    /**
     * For campo1 up to FORMULARIO_MAXIMO_CAMPOS, copies the type's reference into r when r has no
     * such key and no hidden row names "t" plus the field. For example, campo3 = "peso" with no
     * "tcampo3" hidden row adds campo3 to r and to hiddenCampos. Keys already in r are kept as
     * they are.
     */
    public void getTitulosEReferencias(int id_tipo_acao, Record r, List<String> hiddenCampos) {
        if (id_tipo_acao <= 0) return;
        Record mT = get(id_tipo_acao);
        if (null == mT || mT.size() <= 0) return;

        Records hiddenHeaders = getHiddenHeaders(id_tipo_acao);

        for(int i = 1; i <= Formulario.FORMULARIO_MAXIMO_CAMPOS; i++) {
            String campo = "campo" + i;
            final String t0 = "t" + campo;

            String ref = mT.getOpt(campo);
            if (null != ref && !ref.isEmpty() && !r.containsKey(campo) && hiddenHeaders.filter("campo", t0).size() <= 0) {
                r.add(campo, ref);
                hiddenCampos.add(campo);
            }
        }
    }

    /**
     * True only when exactly one cached type may be started.
     */
    public boolean isUnico() {
        getTiposAccao();
        return null != tiposAccaoPermiteIniciar && tiposAccaoPermiteIniciar.size() == 1;
    }

    /**
     * Falls back to defaultTitle when the number of startable types is not exactly one, or when
     * that type's title is blank.
     */
    public String getUnicoTitulo(final String defaultTitle) {
        getTiposAccao();
        String titulo = (null != tiposAccaoPermiteIniciar && tiposAccaoPermiteIniciar.size() == 1) ? tiposAccaoPermiteIniciar.getFirst().get("titulo", defaultTitle) : null;
        return (null == titulo || titulo.isEmpty()) ? defaultTitle : titulo;
    }

    /**
     * Returns -1 unless exactly one type may be started.
     */
    public int getUnicoId() {
        getTiposAccao();
        return (null != tiposAccaoPermiteIniciar && tiposAccaoPermiteIniciar.size() == 1) ? tiposAccaoPermiteIniciar.getFirst().getAsInt("_id") : -1;
    }

    /**
     * True when any given id is positive, not 1000, and among the cached ids; a type that may not
     * be started still counts.
     */
    public boolean have(int... _id) {
        getTiposAccao();
        if (null != _id && _id.length > 0) {
            for(int id : _id) {
                if (id > 0 && id != 1000 && ids.contains(id)) return true;
            }
        }
        return false;
    }
}
