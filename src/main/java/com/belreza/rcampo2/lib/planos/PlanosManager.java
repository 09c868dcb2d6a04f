package com.belreza.rcampo2.lib.planos;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioSeparadorOrdenha;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala.Sala;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * The purpose of this class is to manage user's plans
 */
public class PlanosManager {
    private Context context;
    private User user;
    private Database database;
    private ArrayList<Integer> tipoAccaoPermiteEliminarPlano = null;

    public PlanosManager(Context context){
        this.context = context;
        this.user = User.instance(context);
        this.database = user.getDatabase();
    }

    /**
     * Wraps the value as a quoted SQL string literal. A null value becomes the text 'null', not
     * SQL NULL.
     */
    private static String quote(Object value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Altera a data do acontecimento dos planos que ainda não têm registos,
     * caso ainda não existam planos na nova data.
     * @param criadorNif
     * @param explNome
     * @param tipoAccaoId
     * @param acont
     * @param novaDataAcont
     * @return boolean
     */
    public boolean mudarDataAcontecimento(
            String criadorNif, String explNome, int tipoAccaoId, String acont, String novaDataAcont){
        boolean sucesso = false;
        // The move is refused when any plan already exists on the new date for the same criador,
        // expl and tipo. Type 1000 is never moved.
        if (TextUtil.have(criadorNif) &&
            TextUtil.have(explNome) &&
            tipoAccaoId > 0 &&
            tipoAccaoId != 1000 &&
            TextUtil.have(acont) &&
            TextUtil.have(novaDataAcont) &&
            !database.singleAsBoolean(
                    "SELECT COUNT(*) AS total " +
                    "FROM planos " +
                    "WHERE criador = " + quote(criadorNif) + " AND " +
                    "expl = " + quote(explNome) + " AND " +
                    "tipo = " + tipoAccaoId + " AND " +
                    "data_acont = " + quote(novaDataAcont))){
            // apenas os planos que ainda não têm registos em dados
            Records records = database.query(
                    "SELECT p._id " +
                    "FROM planos AS p " +
                    "LEFT JOIN dados AS d ON p.criador = d.criador AND " +
                    "p.expl = d.expl AND p.tipo = d.tipo AND " +
                    "p.data_acont = d.data_acont AND p.animal = d.animal " +
                    "WHERE p.criador = " + quote(criadorNif) + " AND " +
                    "p.expl = " + quote(explNome) + " AND " +
                    "p.tipo = " + tipoAccaoId + " AND " +
                    "p.data_acont = " + quote(acont) + " AND " +
                    "d._id IS NULL");
            // Only plans with no matching dados row for their animal are moved. If every plan
            // already has records, the result is false and nothing changes.
            if (Database.have(records)){
                sucesso = true;
                ContentValues cvs = new ContentValues();
                cvs.put("data_acont", novaDataAcont);
                for (Record record : records) {
                    int planoId = record.getAsInt("_id");
                    int modificados = database.update("planos", "_id = " + planoId, cvs);
                    // One failed update makes the result false, but updates already done stay in
                    // place.
                    sucesso &= modificados > 0;
                }
            }
        }
        return sucesso;
    }

    /**
     * O objetivo deste método é eliminar acções planeadas quando o animal não está na exploração.
     * @param caller
     * @return total de planos eliminados
     */
    public static int eliminarAnimaisPlaneadosNaoPresentes(Object caller){
        if (caller == null) return 0;
        Database database = null;
        String modifiers = "";
        // A Formulario narrows the scope to its exploração, type and event date. A Context covers
        // everything. Any other caller type returns 0.
        if (caller instanceof Formulario){
            Formulario formulario = (Formulario) caller;
            database = formulario.database;
            // Starts with AND because it is appended after the last WHERE condition. For a Context
            // caller it stays empty and the whole table is scanned.
            modifiers = "AND p.criador = " + quote(formulario.exploracao.getNif()) + " AND " +
                        "p.expl = " + quote(formulario.exploracao.getMarca()) + " AND " +
                        "p.tipo = " + formulario.tipo + " AND " +
                        "p.data_acont = " + quote(formulario.dataAcontecimento);
        } else
        if (caller instanceof Context){
            User user = User.instance((Context) caller);
            database = user.getDatabase();
        }
        if (database==null) return 0;
        // Keeps plans with no dados row for that animal and no type-1000 plan for the same animal
        // in the same exploração. Types 24, 710, 1000 and parametros of tipo 'SRV' are never
        // removed here.
        Records registos = database.query(
                "SELECT p.* " +
                "FROM planos AS p " +
                "INNER JOIN parametros AS pa ON p.tipo = pa._id " +
                "LEFT JOIN dados AS d ON p.criador = d.criador AND " +
                                        "p.expl = d.expl AND " +
                                        "p.tipo = d.tipo AND " +
                                        "p.data_acont = d.data_acont AND " +
                                        "p.animal = d.animal " +
                "LEFT JOIN planos AS a ON a.criador = p.criador AND " +
                                        "a.expl = p.expl AND " +
                                        "a.tipo = 1000 AND " +
                                        "a.animal = p.animal " +
                "WHERE p.tipo NOT IN (24, 710, 1000) AND " +
                                        "pa.tipo <> 'SRV' AND " +
                                        "d._id IS NULL AND " +
                                        "a._id IS NULL " + modifiers);
        if (registos == null) return 0;
        int total = 0;
        for (Record registo : registos) {
            int planoId = registo.getAsInt("_id");
            int deleted = database.delete("planos", "_id = " + planoId);
            if (deleted>=0) {
                total++;
                String criador = registo.getOpt("criador");
                String expl = registo.getOpt("expl");
                int tipoAccaoId = registo.getAsInt("tipo");
                String acont = registo.getOpt("data_acont");
                String animal = registo.getOpt("animal");
                // Each removed plan is logged with its key fields and animal.
                Logger.me(PlanosManager.class, "eliminarAnimaisPlaneadosNaoPresentes",
                        criador + " " + expl + " " + tipoAccaoId + " " + acont + " " + animal + " planoId " + planoId);
            }
        }
        return total;
    }

    /**
     * Pode Mostrar o Botão Planos?
     * Requisitos:
     * - estar autenticado
     * Mostra sempre para o projeto ia/LUSOGENES e para o projeto cert.
     * Nos restantes casos, mostra se:
     * - existirem tipos de acção CP (exceto 1000), ou
     * - existirem planos em SQLite que não sejam do tipo 1000
     * @param user instanciação da classe User
     * @return true ou false
     */
    public static boolean podeMostrarBotaoPlanos(User user) {
        if (user==null || !user.isAuthenticated()) return false;
        // Authentication is checked first. These projects always see the button, whatever the
        // database holds.
        if (user.isProjetoEntidade("ia", "LUSOGENES") || user.isProject("cert")) return true;
        Database database = user.getDatabase();
        // Any parametros tipo containing "CP" (except id 1000) is enough. Otherwise any non-1000
        // plan is needed.
        int totalCPs = database.singleAsInt(
                "SELECT COUNT(*) AS total FROM parametros " +
                "WHERE _id <> 1000 AND tipo LIKE '%CP%'");
        if (totalCPs>0) return true;
        String sql = "SELECT COUNT(*) AS total FROM planos WHERE tipo <> 1000";
        int total = database.singleAsInt(sql);
        return total>0;

    }

    /**
     * Este método permite determinar se é possível iniciar um novo conjunto de registos de uma exploração
     * @param context instanciação da classe android.content.Context
     * @param criadorNif nif do criador
     * @param explNome match de uma exploração
     * @param tipoAccaoId id do tipo de acção
     * @param acont data do acontecimento
     * @return null caso possa iniciar, ou um texto com o erro
     */
    public static String podeIniciarRegistos(Context context, String criadorNif, String explNome, int tipoAccaoId, String acont){
        Database database = Database.instance(context);
        // obter o registo
        Record registo = database.simple(
                "SELECT criador, expl, tipo, data_acont, " +
                        "MAX(CASE WHEN tipo IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.CONTRASTES_LEITEIROS) + ") THEN campo9 ELSE 0 END) AS tipo_contraste " +
                        "FROM dados " +
                        "WHERE criador = " + quote(criadorNif) + " AND " +
                        "expl = " + quote(explNome) + " AND " +
                        "tipo = " + tipoAccaoId + " AND " +
                        "data_acont = " + quote(acont) +
                        "GROUP BY criador, expl, tipo, data_acont");
        return podeIniciarPlano(context, registo);
    }

    /**
     * Este método permite determinar se é possível iniciar um novo plano de uma exploração
     * @param context instanciação da classe android.content.Context
     * @param criadorNif nif do criador
     * @param explNome match de uma exploração
     * @param tipoAccaoId id do tipo de acção
     * @param acont data do acontecimento
     * @return null caso possa iniciar, ou um texto com o erro
     */
    public static String podeIniciarPlano(Context context, String criadorNif, String explNome, int tipoAccaoId, String acont){
        Database database = Database.instance(context);
        // obter o registo
        Record registo = database.simple(
                "SELECT criador, expl, tipo, data_acont, " +
                        "MAX(CASE WHEN tipo IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.CONTRASTES_LEITEIROS) + ") THEN campo9 ELSE 0 END) AS tipo_contraste " +
                        "FROM planos " +
                        "WHERE criador = " + quote(criadorNif) + " AND " +
                        "expl = " + quote(explNome) + " AND " +
                        "tipo = " + tipoAccaoId + " AND " +
                        "data_acont = " + quote(acont) +
                        "GROUP BY criador, expl, tipo, data_acont");
        return podeIniciarPlano(context, registo);
    }

    /**
     * Pode iniciar um plano?
     * @param context instanciação da classe android.content.Context
     * @param registo registo devolvido pela base de dados
     * @return null caso possa iniciar, ou um texto com o erro
     */
    public static String podeIniciarPlano(Context context, Record registo){
        // A null or empty record yields the generic error text rather than null, so callers treat
        // it as "cannot start".
        if (context == null || registo == null || registo.size() == 0) return context.getString(R.string.ocorreu_um_erro);
        Database database = Database.instance(context);
        String criadorNif = registo.getOpt("criador");
        String explNome = registo.getOpt("expl");
        int tipoAccaoId = registo.getAsInt("tipo");
        String acont = registo.getOpt("data_acont");
        TipoContraste tipoContrasteViaFormulario = registo.getTipoContraste("tipo_contraste");
        if (tipoAccaoId<=0 || tipoAccaoId==1000) return context.getString(R.string.ocorreu_um_erro);
        // existem planos por realizar para a data seleccionada?
        Record planos = database.simple(
                "SELECT COUNT(*) AS total, MAX(idagenda) AS idagenda " +
                "FROM planos " +
                "WHERE criador = " + quote(criadorNif) + " AND " +
                "expl = " + quote(explNome) + " AND " +
                "tipo = " + tipoAccaoId + " AND " +
                "data_acont = " + quote(acont));
        int totalPlanos = planos != null ? planos.getAsInt("total") : 0;
        Integer idAgenda = planos != null ? planos.getAsInt("idagenda") : 0;
        boolean isCartasPlanosSQL = false;
        Record tipoAccao = database.simple("SELECT * FROM parametros WHERE _id = " + tipoAccaoId);
        // A type whose parametros tipo contains "CP" goes through the date check even when no
        // plans exist.
        if (tipoAccao!=null && tipoAccao.getOpt("tipo").contains("CP")) isCartasPlanosSQL = true;
        // caso não existam registos
        if (totalPlanos<=0 && !isCartasPlanosSQL){
            return null;
        }
        Record sincronizacoes = null;
        // Intervals from the agenda row take precedence over every default. The row is found by
        // servidor_id equal to the highest idagenda of the plans.
        if (idAgenda>0){
            sincronizacoes = database.simple("SELECT * FROM agendamento WHERE servidor_id = " + idAgenda + " LIMIT 1");
        }
        Integer intervaloDiasAntes=null, intervaloDiasDepois=null;
        // a query anterior devolveu agendamentos?
        if (sincronizacoes != null && sincronizacoes.size()>0){
            intervaloDiasAntes = sincronizacoes.getIntervaloDias("intervalo_antes");
            intervaloDiasDepois = sincronizacoes.getIntervaloDias("intervalo_depois");
        }
        // No contraste leiteiro (710) sem agendamento: 1 dia antes e 1 dia depois,
        // ou 4 dias depois no contraste A4 total
        if (intervaloDiasAntes == null && intervaloDiasDepois == null && tipoAccaoId == 710){
            intervaloDiasAntes =  1;
            intervaloDiasDepois = 1;
            if (tipoContrasteViaFormulario == TipoContraste.A4_TOTAL){
                intervaloDiasDepois = 4;
            }
        }
        // sem intervalos definidos, usar os do tipo de acção
        if (intervaloDiasAntes == null && intervaloDiasDepois == null &&
            tipoAccaoId != 710 && tipoAccao != null){
            intervaloDiasAntes  = tipoAccao.getIntervaloDias("intervalo_dias_antes");
            intervaloDiasDepois = tipoAccao.getIntervaloDias("intervalo_dias_depois");
        }
        // With no bound on either side there is no window to enforce, so starting is allowed.
        if (intervaloDiasAntes == null && intervaloDiasDepois == null) return null;
        // Obter agora
        DateTime agora = DateTime.now().withTime(0,0,0,0);
        // data do acontecimento
        DateTime dateTimeAcont = DateTime.parse(acont).withTime(0,0,0,0);
        DateTime antes = null;
        // Either side may stay null, which leaves that side of the window open.
        if (intervaloDiasAntes != null) antes = dateTimeAcont.minusDays(intervaloDiasAntes);
        DateTime depois = null;
        if (intervaloDiasDepois != null) depois = dateTimeAcont.plusDays(intervaloDiasDepois);
        // caso não possa iniciar o plano nesta data, mostrar o intervalo de datas disponíveis para iniciar
        if ((antes!=null && agora.compareTo(antes)<0) ||
            (depois!=null && agora.compareTo(depois)>0)) {
            // Type 700 gets no range in the message and is told to create a new plan instead.
            if (tipoAccaoId==700){
                return context.getString(R.string.nao_pode_iniciar_o_plano_de_data, dateTimeAcont.toString("d/MMM")) + "\n" +
                       context.getString(R.string.caso_pretenda_crie_um_novo_plano);
            } else {
                // A missing bound is replaced by the event date for the message only. The range is
                // shown only when antes is strictly before depois. For example, event 10/Mar with
                // antes 2 and no depois gives "8/Mar até 10/Mar". With both bounds at 0, both
                // dates equal the event date and only the short message is returned.
                if (antes==null) antes = dateTimeAcont;
                if (depois==null) depois = dateTimeAcont;
                if (antes.compareTo(depois)<0){
                    String dataAntesDepois = antes.toString("d/MMM") + " " +
                        context.getString(R.string.ate) + " " +
                        (depois != null ? depois.toString("d/MMM") : dateTimeAcont.toString("d/MMM"));
                    return context.getString(R.string.nao_pode_iniciar_o_plano_de_data, dateTimeAcont.toString("d/MMM")) + "\n" +
                           context.getString(R.string.intervalo_permitido, dataAntesDepois);
                }
                return context.getString(R.string.nao_pode_iniciar_o_plano_de_data, dateTimeAcont.toString("d/MMM"));
            }
        }
        return null;
    }

    /**
     * Este método devolve uma string (sql) que pode ser usada em queries sql nas tabelas dados e/ou planos
     * para verificar se determinada acção possui registos.
     * @param tabela nome da tabela para coluna tipo existir e para não ocorrer ambiguidade
     * @return sqlCase - texto
     */
    public static String getSQLTipoAccaoRegistoFeito(String tabela){
        // Null or empty tabela leaves the columns unqualified. Pass the alias when the query joins
        // dados and planos, so that "tipo" is not ambiguous.
        String prefixo = TextUtil.have(tabela) ? tabela + "." : "";
        // For 710 a row counts as done if campo74 = '1' or the summary field of the milking moment
        // in campo100 is '1'; an unknown moment gives 0. For 24 it is campo74 = '1' or both
        // morning and afternoon kilo fields truthy. Any other type always counts as done.
        String sqlCase =
            "CASE " + prefixo + "tipo " +
                "WHEN 710 THEN " +
                    prefixo + "campo74 = '1' OR " +
                    "CASE " + prefixo + "campo100 " +
                        "WHEN " + ContrasteMomento.MANHA.getId() + " THEN " +
                            prefixo + FormularioSeparadorOrdenha.MANHA.campoSumario + " = '1' " +
                        "WHEN " + ContrasteMomento.INTERMEDIO.getId() + " THEN " +
                            prefixo + FormularioSeparadorOrdenha.INTERMEDIO.campoSumario + " = '1' " +
                        "WHEN " + ContrasteMomento.TARDE.getId() + " THEN " +
                            prefixo + FormularioSeparadorOrdenha.TARDE.campoSumario + " = '1' " +
                        "WHEN " + ContrasteMomento.DIA.getId() + " THEN " +
                            prefixo + FormularioSeparadorOrdenha.DIA.campoSumario + " = '1' " +
                    "ELSE 0 END " +
                "WHEN 24 THEN " +
                    prefixo + "campo74 = '1' OR " +
                    prefixo + FormularioSeparadorOrdenha.MANHA.campoProducaoKilos +
                    " AND " + prefixo + FormularioSeparadorOrdenha.TARDE.campoProducaoKilos +
                " ELSE 1 END ";
        return sqlCase;
    }

    /**
     * Este método é um booleano que permite identificar se é possível eliminar um plano da respetiva exploração de um criador
     * @param tipoAccaoId id do tipo de acção
     * @return true ou false
     */
    public boolean tipoAccaoPermiteEliminarPlano(int tipoAccaoId){
        // Loaded once per instance and kept. Later changes to parametros are not seen by this
        // PlanosManager. Ids ≤ 0, 1000 and duplicates are left out.
        if (tipoAccaoPermiteEliminarPlano==null){
            tipoAccaoPermiteEliminarPlano = new ArrayList<>();
            Records registos = database.query("SELECT _id, pode_eliminar FROM parametros WHERE pode_eliminar = 1");
            for (Record record : registos) {
                int idTipoAccao = record.getAsInt("_id");
                boolean podeEliminar = record.getAsBoolean("pode_eliminar");
                if (idTipoAccao > 0
                    && idTipoAccao != 1000
                    && podeEliminar
                    && !tipoAccaoPermiteEliminarPlano.contains(idTipoAccao))
                        tipoAccaoPermiteEliminarPlano.add(idTipoAccao);
            }
        }
        return tipoAccaoPermiteEliminarPlano!=null && !tipoAccaoPermiteEliminarPlano.isEmpty() &&
                tipoAccaoPermiteEliminarPlano.contains(tipoAccaoId);
    }

    /**
     * Este método obtém registos sincronizados
     * @return retorna um conjunto de resultados
     */
    public Records getRegistosSincronizados(){
        // SUM(status_sync) is taken as the count of pending rows, so HAVING total = sincronizado
        // keeps only groups with nothing pending. Identification types are excluded.
        return database.query(
                "SELECT d.criador, d.expl, d.tipo, d.data_acont, p.titulo AS tipo_accao_titulo, " +
                    "c.nome as criador_nome, " +
                    "COUNT(d._id) AS total, " +
                    "COUNT(d._id) - SUM(d.status_sync) AS sincronizado " +
                    "FROM dados AS d " +
                    "LEFT JOIN criadores AS c ON d.criador = c.nif AND d.expl = c.expl " +
                    "LEFT JOIN parametros AS p ON d.tipo = p._id " +
                    "WHERE d.tipo NOT IN (" + ListUtil.implode(",", Const.TIPOS_ACCAO.IDENTIFICACOES) + ") " +
                    "GROUP BY d.criador, d.expl, d.tipo, d.data_acont, c.nome " +
                    "HAVING total = sincronizado " +
                    "ORDER BY d.criador, d.expl, d.tipo, data_acont");
    }

    /**
     * Este método permite obter o total de registos por sincronizar
     * @return total de registos por sincronizar
     */
    public int getTotalRegistosPorSincronizar(){
        Record registo = database.simple(
                "SELECT SUM(d.status_sync) AS total " +
                "FROM dados AS d " +
                "LEFT JOIN criadores AS c ON d.criador = c.nif AND d.expl = c.expl " +
                "LEFT JOIN parametros AS p ON d.tipo = p._id");
        return registo != null ? registo.getAsInt("total") : 0;
    }

    /**
     * Pode eliminar planos?
     * @param tipoAccaoId id do tipo de acção - opcional
     * @return true ou false
     */
    public boolean podeEliminarPlanos(int tipoAccaoId){
        // MIN over the joined rows is false as soon as any record's type disallows deletion.
        // tipoAccaoId ≤ 0 checks every type that has records.
        String sql = tipoAccaoId > 0
                ? "SELECT MIN(p.pode_eliminar) AS pode_eliminar " +
                "FROM dados AS d " +
                "INNER JOIN parametros AS p ON d.tipo = p._id " +
                "WHERE d.tipo = " + tipoAccaoId
                : "SELECT MIN(p.pode_eliminar) AS pode_eliminar " +
                "FROM dados AS d " +
                "INNER JOIN parametros AS p ON d.tipo = p._id";
        Record registo = database.simple(sql);
        return registo.getAsBoolean("pode_eliminar");
    }

    /**
     * Este método permite eliminar planos da respetiva exploração de um criador
     * @param criadorNif chave primária do criador
     * @param explNome match da exploração
     * @param tipoAccaoId id do tipo de acção
     * @param acont data do acontecimento
     * @return true ou false
     */
    public boolean eliminarPlano(String criadorNif, String explNome, int tipoAccaoId, String acont){
        if (criadorNif==null || explNome==null || tipoAccaoId<=0 || tipoAccaoId==1000 || acont==null) return false;
        // caso a acção não esteja configurada da BD para permitir ser eliminada
        if (!tipoAccaoPermiteEliminarPlano(tipoAccaoId)) return false;
        // só elimina se os momentos da sala estiverem fechados
        if (!Sala.momentosFechados(database, criadorNif, explNome, tipoAccaoId, acont)) return false;
        String modifier = "criador = " + quote(criadorNif) + " AND " +
                          "expl = " + quote(explNome) + " AND " +
                          "tipo = " + tipoAccaoId + " AND " +
                          "data_acont = " + quote(acont);
        // The latest plan date is read before deletion so it can be stored in planos_eliminados.
        String sql = "SELECT MAX(data) FROM planos WHERE " + modifier;
        String dataPlano = database.single(sql);
        // Removes every plan of this key, for all animals.
        int deleted = database.delete("planos", modifier);
        Logger.me(getClass(), "eliminarPlano", modifier + " dataPlano " + (dataPlano!=null ? dataPlano : "") + " DELETED " + deleted);
        // Only a negative result stops here. Zero rows deleted still writes the planos_eliminados
        // entry.
        if (deleted<0){
            return false;
        }
        DateTimeLocal agora = DateTimeLocal.instance();
        ContentValues values = new ContentValues();
        values.put("criador", criadorNif);
        values.put("expl", explNome);
        values.put("tipo", tipoAccaoId);
        values.put("data_acont", acont);
        values.put("data_plano", dataPlano);
        values.put("data", agora.str().dateTime());
        values.put("timezone", agora.toString());
        long inserted = database.insert("planos_eliminados", values);
        Logger.me(getClass(), "eliminarPlano", values.toString() + " inserted " + inserted );
        // The result also depends on eliminarEfetivo, which returns true without acting for
        // non-APCRF users.
        return inserted > 0 && eliminarEfetivo(criadorNif, explNome);
    }

    /**
     * Este método permite eliminar planos de um tipo de acção
     * @param explNome match da exploração
     * @param tipoAccaoId id do tipo de acção
     * @return true ou false
     */
    public boolean eliminarPlano(String explNome, String tipoAccaoId){
        boolean sucesso = true;
        // Missing arguments count as success with nothing deleted.
        if (explNome==null || explNome.isEmpty() || tipoAccaoId==null || tipoAccaoId.isEmpty()) return sucesso;
        // The criador is taken as the first nif found for this exploração.
        String criadorNif = database.single("SELECT nif FROM criadores WHERE expl = " + quote(explNome) + " LIMIT 1");
        int tipoAccao = TextUtil.toInt(tipoAccaoId);
        if (criadorNif==null || criadorNif.isEmpty() || tipoAccao<=0) return sucesso;
        Records registos = database.query("SELECT DISTINCT data_acont FROM planos " +
                "WHERE criador = " + quote(criadorNif) + " AND " +
                "expl = " + quote(explNome) + " AND " +
                "tipo = " + tipoAccao);
        if (registos==null) return sucesso;
        // Every event date is attempted even after a failure. The result is false if any one of
        // them failed.
        for (Record registo : registos) {
            String acont = registo.get("data_acont");
            sucesso &= eliminarPlano(criadorNif, explNome, tipoAccao, acont);
        }
        return sucesso;
    }

    /**
     * Este método permite eliminar o efetivo da respetiva exploração de um criador
     * @param criadorNif chave primária do criador
     * @param explNome match da exploração
     */
    public boolean eliminarEfetivo(String criadorNif, String explNome){
        // Non-APCRF users or null arguments: nothing is recorded and true is returned.
        if (!user.isEntidade("APCRF") || criadorNif==null || explNome==null) return true;
        int totalPlanos = database.singleAsInt(
                "SELECT COUNT(*) AS total FROM planos " +
                        "WHERE criador = " + quote(criadorNif) + " AND " +
                        "expl = " + quote(explNome) + " AND " +
                        "tipo <> 1000");
        int totalRegistos = database.singleAsInt(
                "SELECT COUNT(*) AS total FROM dados " +
                        "WHERE criador = " + quote(criadorNif) + " AND " +
                        "expl = " + quote(explNome));
        // exploração sem planos (exceto 1000) nem registos?
        if (totalPlanos==0 && totalRegistos==0){
            ContentValues dados = new ContentValues();
            dados.put("criador", criadorNif);
            dados.put("expl", explNome);
            if (database.insert("efetivos_eliminados", dados)<=0) return false;
        }
        return true;
    }

    /**
     * Este método elimina todos os efetivos sem registos e sem planos.
     * Aplica-se apenas à entidade APCRF.
     * @return true ou false
     */
    public boolean eliminarEfetivosSemRegistosEPlanos(){
        boolean sucesso = true;
        if (!user.isEntidade("APCRF")) return true;
        // Finds each criador/expl pair once where some type-1000 animal has no other plan and no
        // dados. eliminarEfetivo then rechecks at the level of the whole exploração.
        Records registos = database
                .query("SELECT tp1000.criador, tp1000.expl " +
                        "FROM planos AS tp1000 " +
                        "LEFT JOIN planos AS p ON tp1000.criador = p.criador AND tp1000.expl = p.expl AND tp1000.animal = p.animal AND p.tipo <> 1000 " +
                        "LEFT JOIN dados AS d ON tp1000.criador = d.criador AND tp1000.expl = d.expl AND tp1000.animal = d.animal " +
                        "WHERE tp1000.tipo = 1000 AND p._id IS NULL AND d._id IS NULL " +
                        "GROUP BY tp1000.criador, tp1000.expl");
        if (registos.have()){
            for (Record registo : registos) {
                String criadorNif = registo.get("criador");
                String explNome = registo.get("expl");
                sucesso &= eliminarEfetivo(criadorNif, explNome);
            }
        }
        return sucesso;
    }
}
