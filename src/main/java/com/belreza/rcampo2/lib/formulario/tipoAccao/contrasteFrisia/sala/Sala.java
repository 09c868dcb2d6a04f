/*
 * Loads and keeps in memory one milking-test session of a farm event, which is identified by
 * criador, expl, tipo and data_acont, and offers static checks on such events. The constructor
 * copies these keys from a Formulario and calls fetch. fetch reads the plan row from planos or
 * dados and the agenda row, then builds the ordered Momento list, finds which momento takes the
 * sample, loads each planned animal with its dados row into every Momento, and picks the initial
 * momento. The momentos list and the animais map are shared state that fetch rebuilds and refetch
 * refills. The two static groups, colocarOcorrenciaNaoContrastar and momentosFechados, work
 * straight on the database for events of tipo 710.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.contrasteFrisia.sala;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.FormularioSeparadorOrdenha;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoRegistoAmostra;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoRegistoProducao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.UnidadeMedida;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Sala {

    private Context context;
    private Database database;
    private Exploracao exploracao;
    /**
     * The nif, marca, tipo and dataAcontecimento values are copied once from the form and then
     * form the key of every SQL filter built by getSqlFilter.
     */
    private String nif;
    private String marca;
    private int tipo;
    private String dataAcontecimento;

    // dados
    private Integer idAgenda;
    /**
     * Starts as EMPTY so that invalida reports true until fetch finds a contrast type.
     */
    private TipoContraste tipoContraste = TipoContraste.EMPTY;
    private DateTimeLocal dataContraste = DateTimeLocal.instance(null);
    private boolean incluirTestePrenhez;
    /**
     * Ordered as fetchMomentos builds it: momentos valid in the agenda come first, then the
     * contrast type's remaining ids in wrap-around order. Lookups here return the first match in
     * this order.
     */
    private List<Momento> momentos = new ArrayList<>();
    /**
     * Keyed by animal id, in the order returned by getPlaneados, which sorts by animal.
     */
    private LinkedHashMap<String, Animal> animais = new LinkedHashMap<>();
    private DateTimeLocal dataContrasteAnterior = DateTimeLocal.instance(null);

    // amostras
    private ContrasteMomento contrasteMomentoAmostra = ContrasteMomento.EMPTY;
    private ContrasteMomento dadosContrasteMomentoAmostra = ContrasteMomento.EMPTY;
    private ContrasteMomento planoContrasteMomentoAmostra = ContrasteMomento.EMPTY;
    private ContrasteMomento agendaContrasteMomentoAmostra = ContrasteMomento.EMPTY;

    private TipoRegistoProducao tipoRegistoProducao;
    private TipoRegistoAmostra tipoRegistoAmostra;

    // fluxo de dados
    private ContrasteMomento contrasteMomentoInicial = ContrasteMomento.EMPTY;
    private ContrasteMomento contrasteMomentoAtual = ContrasteMomento.EMPTY;
    /**
     * Recomputed by resumoDados as ORDENHA mode OR any production already stored in dados.
     */
    private boolean registaProducao = true;
    private UnidadeMedida unidadeMedida = UnidadeMedida.KILOS;

    /**
     * Every field that fetch reads, including both registration modes taken from the Exploracao,
     * must be assigned before the final fetch call.
     */
    public Sala(Formulario form) {
        context = form;
        database = form.database;
        nif = form.exploracao.optNif();
        marca = form.exploracao.optMarca();
        tipo = form.tipo;
        dataAcontecimento = form.dataAcontecimento;

        exploracao = form.exploracao;
        tipoRegistoProducao = exploracao.getTipoRegistoProducao();
        tipoRegistoAmostra = exploracao.getTipoRegistoAmostra();

        fetch();
    }

    /**
     * True when fetch returned early because the type or date was missing, or when it built no
     * momentos.
     */
    public boolean invalida() {
        if (tipoContraste == null || tipoContraste == TipoContraste.EMPTY)
            return true;

        if (momentos == null || momentos.size() <= 0)
            return true;

        return false;
    }

    /**
     * Only tipo 24 can return true, and only while resumoDados found no sample value in dados.
     * Every other tipo always gets false.
     */
    public boolean recolheAmostraEmQualquerMomento() {
        if (tipo == 24)
            if (dadosContrasteMomentoAmostra == null || dadosContrasteMomentoAmostra == ContrasteMomento.EMPTY)
                return true;

        return false;
    }

    public TipoContraste getTipoContraste() {
        return tipoContraste;
    }

    public Exploracao getExploracao() {
        return exploracao;
    }

    /**
     * Matches by == identity against the momentos list. A null or EMPTY argument never matches.
     */
    public boolean hasContrasteMomentoOrdenha(ContrasteMomento contrasteMomento) {
        if (contrasteMomento == null || contrasteMomento == ContrasteMomento.EMPTY)
            return false;

        for (Momento momento: momentos) {
            if (momento.getContrasteMomento() == contrasteMomento)
                return true;
        }

        return false;
    }

    /**
     * Returns the first momento in list order whose fazer() is true. It returns null when the list
     * is empty or no momento is to be done.
     */
    public ContrasteMomento getPrimeiroContrasteMomento() {
        if (momentos == null || momentos.size() == 0)
            return null;

        for (Momento momento: momentos) {
            if (momento.fazer())
                return momento.getContrasteMomento();
        }

        return null;
    }

    public ContrasteMomento getContrasteMomentoInicial() {
        return contrasteMomentoInicial;
    }

    /**
     * Same lookup as getMomento, applied to the momento that fetch chose as initial.
     */
    public Momento getMomentoInicial() {
        if (contrasteMomentoInicial == null || contrasteMomentoInicial == ContrasteMomento.EMPTY)
            return null;

        for (Momento momento: momentos) {
            if (momento.getContrasteMomento() == contrasteMomentoInicial)
                return momento;
        }

        return null;
    }

    public Momento getMomento(ContrasteMomento contrasteMomento) {
        if (contrasteMomento == null || contrasteMomento == ContrasteMomento.EMPTY)
            return null;

        for (Momento momento: momentos) {
            if (momento.getContrasteMomento() == contrasteMomento)
                return momento;
        }

        return null;
    }

    /**
     * Compares by identity with the sample momento chosen by setMomentoAmostra. A null momento
     * gives false.
     */
    public boolean isMomentoAmostra(Momento momento) {
        if (momento == null)
            return false;

        if (contrasteMomentoAmostra == null)
            return false;

        return momento.getContrasteMomento() == contrasteMomentoAmostra;
    }

    /**
     * An argument that is null, EMPTY or absent from the momentos list is replaced by the first
     * momento to do, which can itself be null.
     */
    public void setContrasteMomentoAtual(ContrasteMomento contrasteMomento) {
        if (contrasteMomento == null || contrasteMomento == ContrasteMomento.EMPTY || !hasContrasteMomentoOrdenha(contrasteMomento))
            contrasteMomento = getPrimeiroContrasteMomento();

        contrasteMomentoAtual = contrasteMomento;
        // For tipo 24 with no sample in dados yet, the sample follows the current momento. This
        // matches recolheAmostraEmQualquerMomento.
        if (tipo == 24 && dadosContrasteMomentoAmostra == ContrasteMomento.EMPTY)
            contrasteMomentoAmostra = contrasteMomento;
    }

    public void setUnidadeMedida(UnidadeMedida unidadeMedida) {
        // Tipo 24 always stores KILOS, whatever is passed in.
        if (unidadeMedida == null || tipo == 24)
            unidadeMedida = UnidadeMedida.KILOS;

        this.unidadeMedida = unidadeMedida;
    }

    public UnidadeMedida getUnidadeMedida() {
        return unidadeMedida;
    }

    public ContrasteMomento getContrasteMomentoAtual() {
        return contrasteMomentoAtual;
    }

    public Momento getMomentoAtual() {
        return getMomento(contrasteMomentoAtual);
    }

    public ContrasteMomento getContrasteMomentoAmostra() {
        return contrasteMomentoAmostra;
    }

    public List<Momento> getMomentos() {
        return momentos;
    }

    public boolean registaProducao() {
        return registaProducao;
    }

    private String getSqlFilter() {
        return getSqlFilter("");
    }

    /**
     * Example: with alias "d" the result is "d.criador = '<nif>' AND d.expl = '<marca>' AND d.tipo
     * = 24 AND d.data_acont = '<date>'". A null or empty alias gives the same text without
     * prefixes.
     */
    private String getSqlFilter(String alias) {
        if (alias == null)
            alias = "";

        if (!alias.isEmpty())
            alias += ".";

        return alias + "criador = '" + nif + "' AND " + alias + "expl = '" + marca + "' AND " + alias + "tipo = " + tipo + " AND " + alias + "data_acont = '" + dataAcontecimento + "'";
    }

    /**
     * Each column is aggregated with MAX over every row of the event, so the result is a single
     * record. The first table that gives a non-empty record wins.
     */
    private Record getPlano() {
        String sqlFilter = getSqlFilter();

        // procura primeiro nos planos e depois nos dados
        String from[] = {"planos", "dados"};

        for (String tb : from) {
            Record plano = database.simple("SELECT MAX(idagenda) AS idagenda, MAX(campo9) AS campo9, MAX(campo99) AS campo99, MAX(campo10) AS campo10, MAX(campo98) AS campo98, MAX(campo95) AS campo95 FROM " + tb + " WHERE " + sqlFilter);
            if (plano != null && plano.size() > 0)
                return plano;
        }

        // Never returns null, so fetch can call the getAs methods on the result without checks.
        return new Record();
    }

    /**
     * Queries the agenda only when idAgenda is a positive number; otherwise it returns an empty
     * Record, never null.
     */
    private Record getAgenda() {
        if (idAgenda != null && idAgenda.compareTo(0) > 0) {
            Record agenda = database.simple("SELECT * FROM agendamento WHERE servidor_id = " + idAgenda + " LIMIT 1");
            if (agenda != null)
                return agenda;
        }

        return new Record();
    }

    /**
     * Rebuilds all session state from the database and can be called again.
     */
    public void fetch() {
        momentos.clear();
        animais.clear();

        // Only these sample sources are reset here. The plan source is reassigned below, and the
        // agenda source is reassigned in fetchMomentos.
        contrasteMomentoInicial = contrasteMomentoAmostra = dadosContrasteMomentoAmostra = ContrasteMomento.EMPTY;
        registaProducao = true;

        Record plano = getPlano();

        idAgenda = plano.getAsInteger("idagenda");
        tipoContraste = plano.getTipoContraste("campo9");
        dataContraste = plano.getAsDateTimeLocal("campo99");

        dataContrasteAnterior = plano.getAsDateTimeLocal("campo10");
        planoContrasteMomentoAmostra = plano.getContrasteMomento("campo98");
        incluirTestePrenhez = plano.getAsBoolean("campo95");

        // For tipo 24 a missing contrast type defaults to A4_2, and a missing contrast date
        // defaults to the event date.
        if (tipo == 24) {
            if (tipoContraste == null || tipoContraste == TipoContraste.EMPTY)
                tipoContraste = TipoContraste.A4_2;
        }

        if (tipo == 24) {
            if (dataContraste == null || dataContraste.isEmpty())
                dataContraste = DateTimeLocal.instance(dataAcontecimento);
        }

        // A missing type or date stops fetch here, leaving momentos empty, so invalida returns
        // true.
        if (tipoContraste == null || tipoContraste == TipoContraste.EMPTY)
            return;

        if (dataContraste == null || dataContraste.isEmpty())
            return;

        // The order of these steps matters. resumoDados needs the momentos to know which columns
        // to query. setMomentoAmostra gives priority to what resumoDados found in dados.
        // fetchAnimais fills the momentos. setMomentoInicial needs the completion state that
        // fetchAnimais produces.
        fetchMomentos();

        resumoDados();
        contrasteMomentoAmostra = setMomentoAmostra();

        fetchAnimais();

        contrasteMomentoInicial = setMomentoInicial();
    }

    /**
     * Builds one aggregate query over every momento's columns. comProducoes is the OR of MAX over
     * each production column, and one MAX alias is built for each sample column. Only dados rows
     * whose animal also has a planos row of tipo 1000 are counted.
     */
    public void resumoDados() {
        dadosContrasteMomentoAmostra = ContrasteMomento.EMPTY;
        registaProducao = (tipoRegistoProducao == TipoRegistoProducao.ORDENHA);

        String campos = "";
        String campoAmostra = "";

        for (Momento momento : momentos) {
            FormularioSeparadorOrdenha formularioSeparadorOrdenha = momento.getFormularioSeparadorOrdenha();

            for (String campoProducao : formularioSeparadorOrdenha.getCamposProducoes()) {
                if (!campos.isEmpty())
                    campos += " OR ";

                // Example: two momentos with production columns a, b and c give "MAX(d.a) OR
                // MAX(d.b) OR MAX(d.c) AS comProducoes".
                campos += "MAX(d." + campoProducao + ")";
            }

            if (!campoAmostra.isEmpty())
                campoAmostra += ", ";

            campoAmostra += "MAX(d." + formularioSeparadorOrdenha.campoAmostra + ") AS " + formularioSeparadorOrdenha.campoAmostra;
        }

        campos += " AS comProducoes";
        String sqlFilter = getSqlFilter("d");
        Record _dados = database.simple("SELECT " + campos + ", " + campoAmostra + " FROM dados AS d INNER JOIN planos AS a ON a.criador = d.criador AND a.expl = d.expl AND a.tipo = 1000 and a.animal = d.animal WHERE " + sqlFilter);
        // With no result, registaProducao keeps only the ORDENHA mode decision and no sample
        // momento is set from dados.
        if (_dados == null || _dados.size() == 0)
            return;

        // The first momento in list order that has a non-empty sample value becomes the dados
        // sample source.
        for (Momento momento : momentos) {
            String amostra = _dados.get(momento.getFormularioSeparadorOrdenha().campoAmostra);
            if (amostra != null && !amostra.isEmpty()) {
                dadosContrasteMomentoAmostra = momento.getContrasteMomento();
                break;
            }
        }

        registaProducao |= _dados.getAsBoolean("comProducoes");
    }

    /**
     * Reloads only the animals and their dados rows. It does not reread the plan or agenda, and it
     * does not recompute the sample or initial momento.
     */
    public void refetch() {
        for (Momento momento : momentos)
            momento.clear();

        fetchAnimais();
    }

    public String getTipoContrasteNome() {
        return tipoContraste.getNome();
    }

    public DateTimeLocal getDataContrasteAnterior() {
        return dataContrasteAnterior;
    }

    public DateTimeLocal getDataContraste() {
        return dataContraste;
    }

    /**
     * Momentos listed in the agenda and valid for the contrast type are created with true as the
     * third argument. The type's remaining ids are added afterwards. For these, the argument is
     * true only when the agenda gave no valid momento.
     */
    private void fetchMomentos() {
        momentos.clear();

        Record agenda = getAgenda();
        agendaContrasteMomentoAmostra = agenda.getContrasteMomento("momento_amostra");

        List<Integer> agendaMomentosIds = agenda.getContrasteMomentosId("agenda_momentos", "\\d+");
        List<Integer> contrasteMomentosIds = tipoContraste.getMomentosIds();

        if (agendaMomentosIds != null && agendaMomentosIds.size() > 0) {
            for (Integer id: agendaMomentosIds) {
                if (!tipoContraste.hasMomento(id))
                    continue;

                Momento momento = new Momento(this, id, true);
                momentos.add(momento);
            }
        }

        // The fill continues after the position of the agenda's last id and wraps to the start.
        // Example: type ids [1,2,3] and agenda [2] give order 2, 3, 1. An agenda id not in the
        // type has indexOf -1, so the fill starts at index 0.
        if (momentos.size() < contrasteMomentosIds.size()) {
            boolean primeiroMomentoLivre = momentos.size() == 0;
            int intervaloMomentoId = 0;
            if (agendaMomentosIds.size() > 0)
                intervaloMomentoId = contrasteMomentosIds.indexOf(agendaMomentosIds.get(agendaMomentosIds.size() - 1)) + 1;

            while (momentos.size() < contrasteMomentosIds.size()) {
                if (intervaloMomentoId < 0 || intervaloMomentoId >= contrasteMomentosIds.size())
                    intervaloMomentoId = 0;

                int id = contrasteMomentosIds.get(intervaloMomentoId++);
                if (!agendaMomentosIds.contains(id)) {
                    Momento momento = new Momento(this, id, primeiroMomentoLivre);
                    momentos.add(momento);

                    // Adding the id to the agenda list stops it from being created twice when the
                    // index wraps around.
                    agendaMomentosIds.add(id);
                }
            }
        }

        // The first momento takes the event date. Each later one takes the previous momento's
        // dates, unless the previous compares greater than it. In that case it is moved one day
        // after the previous start. In the order 2, 3, 1, momento 1 therefore lands on the next
        // day.
        Momento momentoAnterior = null;
        for (Momento momento : momentos) {
            if (momentoAnterior == null) {
                momento.setDataHoraInicio(dataAcontecimento);
                momento.setDataHoraFim(dataAcontecimento);
            }
            else {
                if (momentoAnterior.compareTo(momento) <= 0) {
                    momento.setDataHoraInicio(momentoAnterior.getDataHoraInicio());
                    momento.setDataHoraFim(momentoAnterior.getDataHoraFim());
                }
                else {
                    DateTimeBase dataHoraInicio = DateTimeLocal.instance(momentoAnterior.getDataHoraInicio());
                    dataHoraInicio.plusDays(1);
                    momento.setDataHoraInicio(dataHoraInicio);
                    momento.setDataHoraFim(dataHoraInicio);
                }
            }

            momentoAnterior = momento;
        }
    }

    /**
     * Every planned animal is created with its dados row and handed to each momento; the row is
     * null when the animal has nothing registered yet.
     */
    private void fetchAnimais() {
        animais.clear();

        Records planeados = getPlaneados();
        LinkedHashMap<String, Record> dados = getDados();
        for (Record planeado : planeados) {
            String idAnimal = planeado.getOpt("animal");
            Record _dados = dados.get(idAnimal);
            Animal animal = new Animal(idAnimal, _dados);

            for (Momento momento : momentos)
                momento.put(animal, _dados);

            animais.put(idAnimal, animal);
        }
    }

    /**
     * Priority order is sample already in dados, then the agenda, then the plan. After that come
     * the first momento to do for PRIMEIRA or ROTATIVO modes, and last the registration mode's own
     * momento.
     */
    private ContrasteMomento setMomentoAmostra() {
        if (dadosContrasteMomentoAmostra != null && dadosContrasteMomentoAmostra != ContrasteMomento.EMPTY)
            return dadosContrasteMomentoAmostra;

        if (agendaContrasteMomentoAmostra != null && agendaContrasteMomentoAmostra != ContrasteMomento.EMPTY)
            return agendaContrasteMomentoAmostra;

        if (planoContrasteMomentoAmostra != null && planoContrasteMomentoAmostra != ContrasteMomento.EMPTY)
            return planoContrasteMomentoAmostra;

        if (tipoRegistoAmostra == TipoRegistoAmostra.PRIMEIRA || tipoRegistoAmostra == TipoRegistoAmostra.ROTATIVO)
            return getPrimeiroContrasteMomento();

        return tipoRegistoAmostra.getContrasteMomento();
    }

    /**
     * Example: A (to do, complete), B (to do, incomplete) and C give B. If every to-do momento is
     * complete, the last one is returned. With none to do, the result is null.
     */
    private ContrasteMomento setMomentoInicial() {
        ContrasteMomento contrasteMomento = null;

        // o primeiro momento a fazer por completar, ou o último a fazer se todos estiverem completos
        for (Momento momento : momentos) {
            if (!momento.fazer())
                continue;

            contrasteMomento  = momento.getContrasteMomento();

            if (!momento.isCompleto())
                break;
        }


        return contrasteMomento;
    }

    /**
     * Lists, in list order, each momento that is both to do and complete.
     */
    public List<ContrasteMomento> contrasteMomentoCompletos() {
        List<ContrasteMomento> contrasteMomentos = new ArrayList<>();

        for (Momento momento : momentos) {
            if (momento.fazer() && momento.isCompleto())
                contrasteMomentos.add(momento.getContrasteMomento());
        }

        return contrasteMomentos;
    }

    /**
     * Keyed by animal. If two dados rows share an animal, the later row read replaces the earlier
     * one. Unlike getPlaneados, no tipo 1000 join restricts the rows.
     */
    public LinkedHashMap<String, Record> getDados() {
        LinkedHashMap<String, Record> _dados = new LinkedHashMap<>();

        String sqlFilter = getSqlFilter();
        Cursor cursor = database.cursor("SELECT * FROM dados WHERE " + sqlFilter);
        if (cursor != null) {
            // The cursor is read by absolute position and closed after the loop.
            for (int i = 0; i < cursor.getCount(); i++){
                cursor.moveToPosition(i);
                Record registo = Database.toRecord(cursor);
                _dados.put(registo.getOpt("animal"), registo);
            }
            cursor.close();
        }

        return _dados;
    }

    /**
     * Animals come from the plan first, and from dados only when the plan has none. Either way
     * they must have a planos row of tipo 1000, are distinct and sorted by animal, and the result
     * is never null.
     */
    public Records getPlaneados() {

        String sqlFilter = getSqlFilter("p");
        Records planeados = database.query("SELECT DISTINCT p.animal FROM planos AS p INNER JOIN planos AS a ON a.criador = p.criador AND a.expl = p.expl AND a.tipo = 1000 AND a.animal = p.animal WHERE " + sqlFilter + " ORDER BY p.animal");
        if (planeados != null && planeados.size() > 0)
            return planeados;

        sqlFilter = getSqlFilter("d");
        planeados = database.query("SELECT DISTINCT d.animal FROM dados AS d INNER JOIN planos AS a ON a.criador = d.criador AND a.expl = d.expl AND a.tipo = 1000 AND a.animal = d.animal WHERE " + sqlFilter + " ORDER BY d.animal");
        if (planeados != null && planeados.size() > 0)
            return planeados;

        return new Records();
    }

    /**
     * Applies only to tipo 710 with all arguments present; any other input returns 0. The result
     * counts rows updated plus rows inserted.
     */
    public static int colocarOcorrenciaNaoContrastar(Context context, String nif, String exploracao, int tipoAcontecimento, String dataAcontecimento) {
        int countOk = 0;

        if (context == null || nif == null || exploracao == null || tipoAcontecimento <= 0 || tipoAcontecimento == 1000 || dataAcontecimento == null)
            return countOk;

        if (tipoAcontecimento != 710)
            return countOk;

        Database database = Database.instance(context);

        // todos os animais ficam como não contrastar
        DateTimeLocal dataAgora = DateTimeLocal.instance();
        ContentValues newValues;
        // Existing dados rows are updated only when campo74 and all four summary columns are still
        // '0'. Rows already marked are left untouched.
        ContentValues values = new ContentValues();
        values.put("campo50", 1);
        values.put("campo74", 1);
        values.put(FormularioSeparadorOrdenha.MANHA.campoSumario, 0);
        values.put(FormularioSeparadorOrdenha.INTERMEDIO.campoSumario, 0);
        values.put(FormularioSeparadorOrdenha.TARDE.campoSumario, 0);
        values.put(FormularioSeparadorOrdenha.DIA.campoSumario, 0);
        values.put("status_sync", 1);
        values.put("data", dataAgora.str().dateTime());
        values.put("timezone", dataAgora.toString());
        // momentosFechados counts campo74 = '1' as não contrastar. This step sets that flag and
        // zeroes the four summaries on the matching rows.
        int updateCount = database.update("dados", "criador = '" + nif + "' AND expl = '" + exploracao + "' AND tipo = " + tipoAcontecimento + " AND data_acont = '" + dataAcontecimento + "' AND campo74 = '0' AND " + FormularioSeparadorOrdenha.MANHA.campoSumario + " = '0' AND " + FormularioSeparadorOrdenha.INTERMEDIO.campoSumario + " = '0' AND " + FormularioSeparadorOrdenha.TARDE.campoSumario + " = '0' AND " + FormularioSeparadorOrdenha.DIA.campoSumario + " = '0'", values);
        Logger.me(Sala.class, "colocarOcorrenciaNaoContrastar", nif + " " + exploracao + " " + tipoAcontecimento + " " + dataAcontecimento + " update " + updateCount + " registos");

        // The LEFT JOIN with d._id IS NULL selects planned animals that have no dados row for this
        // event. These are the rows that get inserted below.
        Records records = database.query("SELECT p.* FROM planos AS p LEFT JOIN dados AS d ON p.criador = d.criador and p.expl = d.expl AND p.tipo = d.tipo AND p.data_acont = d.data_acont AND p.animal = d.animal WHERE p.criador = '" + nif + "' AND p.expl = '" + exploracao + "' AND p.tipo = " + tipoAcontecimento + " AND p.data_acont = '" + dataAcontecimento + "' AND d._id IS NULL");
        if (records == null || records.size() == 0) {
            Logger.me(Sala.class, "colocarOcorrenciaNaoContrastar", nif + " " + exploracao + " " + tipoAcontecimento + " " + dataAcontecimento + " não existem planeados sem registo");
            // With nothing to insert, the result is just the number of rows updated.
            return updateCount;
        }

        for (Record record : records) {
            String animal = record.getOpt("animal");

            // insere registo se o registo não existe
            newValues = new ContentValues();
            // Copies campo1 through FORMULARIO_MAXIMO_CAMPOS from the plan row first. The puts
            // that follow run later, so campo50, campo74 and the summaries override the copied
            // plan values.
            for (int i = 1; i <= Formulario.FORMULARIO_MAXIMO_CAMPOS; i++) {
                String key = "campo" + i;
                newValues.put(key, record.getOpt(key));
            }
            newValues.put("agenda_propria", record.getAsBoolean("agenda_propria", true));
            newValues.put("idagenda", record.getAsInteger("idagenda"));
            newValues.put("criador", nif);
            newValues.put("expl", exploracao);
            newValues.put("tipo", tipoAcontecimento);
            newValues.put("data_acont", dataAcontecimento);
            newValues.put("data_acont_registo", dataAgora.str().date());
            newValues.put("animal", animal);
            newValues.put("campo50", 1);
            newValues.put("campo74", 1);
            newValues.put(FormularioSeparadorOrdenha.MANHA.campoSumario, 0);
            newValues.put(FormularioSeparadorOrdenha.INTERMEDIO.campoSumario, 0);
            newValues.put(FormularioSeparadorOrdenha.TARDE.campoSumario, 0);
            newValues.put(FormularioSeparadorOrdenha.DIA.campoSumario, 0);
            newValues.put("dia_sequencia", 0);
            newValues.put("dia_ultimo", 1);
            newValues.put("status_sync", 1);
            newValues.put("data", dataAgora.str().dateTime());
            newValues.put("timezone", dataAgora.toString());
            long id = database.insert("dados", newValues);
            Logger.me(Sala.class, "colocarOcorrenciaNaoContrastar", nif + " " + exploracao + " " + tipoAcontecimento + " " + dataAcontecimento + " " + animal + " insert " + id);
            // Only inserts that return a positive row id add to the count.
            if (id > 0)
                updateCount += 1;
        }

        return updateCount;

    }

    /**
     * A null object or an empty record counts as closed. Otherwise the key columns are read from
     * the record and passed to the full check.
     */
    public static boolean momentosFechados(Object object, Record record) {
        if (object == null || record == null || record.size() == 0)
            return true;

        return momentosFechados(
                object,
                record.getOpt("criador"),
                record.getOpt("expl"),
                record.getAsInt("tipo"),
                record.get("data_acont")
                );
    }

    /**
     * Returns true, meaning closed, for missing arguments, for any tipo other than 710, and when
     * there is no usable type, date or momento list. Otherwise it checks rules in order, and the
     * first rule that applies decides the result.
     */
    public static boolean momentosFechados(Object object, String nif, String exploracao, int tipoAcontecimento, String dataAcontecimento) {
        Database database = Database.instance(object);

        if (database == null || nif == null || exploracao == null || tipoAcontecimento != 710 || dataAcontecimento == null)
            return true;

        String campoManha = FormularioSeparadorOrdenha.MANHA.campoSumario;
        String aliasManha = FormularioSeparadorOrdenha.MANHA.campoSumario;
        String campoIntermedio = FormularioSeparadorOrdenha.INTERMEDIO.campoSumario;
        String aliasIntermedio = FormularioSeparadorOrdenha.INTERMEDIO.campoSumario;
        String campoTarde = FormularioSeparadorOrdenha.TARDE.campoSumario;
        String aliasTarde = FormularioSeparadorOrdenha.TARDE.campoSumario;

        // One aggregate row covers the event's planned animals, restricted to those with a tipo
        // 1000 plan. totalPlaneado counts plan rows, totalRegistado counts those with a dados row,
        // and each SUM counts rows whose flag equals '1'.
        String campos = "COUNT(p._id) AS totalPlaneado, SUM(d._id IS NOT NULL) AS totalRegistado, SUM(d.campo74 = '1') AS campo74, SUM(d." + campoManha + " = '1') AS " + aliasManha + ", SUM(d." + campoIntermedio + " = '1') AS " + aliasIntermedio + ", SUM(d." + campoTarde + " = '1') AS " + aliasTarde + ", SUM(d." + FormularioSeparadorOrdenha.DIA.campoSumario + " = '1') AS " + FormularioSeparadorOrdenha.DIA.campoSumario;
        campos += ",MAX(d.rever_campos) AS rever_campos, MAX(pa.agenda_momentos) AS agenda_momentos, MAX(p.campo99) AS campo99, MAX(p.campo9) AS campo9, MAX(p.agenda_propria) AS agenda_propria, MAX(pa.user_plano_parcial) AS user_plano_parcial";

        String table = "planos AS p INNER JOIN planos AS a ON a.criador = p.criador AND a.expl = p.expl AND a.tipo = 1000 AND a.animal = p.animal LEFT JOIN dados AS d ON p.criador = d.criador and p.expl = d.expl AND p.tipo = d.tipo AND p.data_acont = d.data_acont AND p.animal = d.animal LEFT JOIN agendamento AS pa ON pa.servidor_id = p.idagenda";
        String filter = "p.criador = '" + nif + "' AND p.expl = '" + exploracao + "' AND p.tipo = " + tipoAcontecimento + " AND p.data_acont = '" + dataAcontecimento + "'";

        Record record = database.simple("SELECT " + campos + " FROM " + table + " WHERE " + filter);
        if (record == null || record.size() <= 0)
            return true;

        int totalPlaneado = record.getAsInt("totalPlaneado");
        int totalRegistado = record.getAsInt("totalRegistado");
        int totalNC = record.getAsInt("campo74");
        int totalManha = record.getAsInt(FormularioSeparadorOrdenha.MANHA.campoSumario);
        int totalIntermedio = record.getAsInt(FormularioSeparadorOrdenha.INTERMEDIO.campoSumario);
        int totalTarde = record.getAsInt(FormularioSeparadorOrdenha.TARDE.campoSumario);
        int totalDia = record.getAsInt(FormularioSeparadorOrdenha.DIA.campoSumario);

        String submissao = record.getOpt("rever_campos");
        List<Integer> agendaMomentosIds = record.getContrasteMomentosId("agenda_momentos", "\\d+");
        TipoContraste tipoContraste = record.getTipoContraste("campo9");
        DateTimeBase dataContraste = record.getAsDateTimeLocal("campo99").onlyDate_2();
        record.getAsBoolean("agenda_propria", true);
        boolean parcial = record.getAsBoolean("user_plano_parcial", false);

        if (tipoContraste == null || tipoContraste == TipoContraste.EMPTY || dataContraste == null || dataContraste.isEmpty())
            return true;

        // apenas os momentos que constam a partir da agenda (filtrados, válidos para o tipo de contraste)
        List<Integer> momentosIds = new ArrayList<>();
        for (Integer id: agendaMomentosIds) {
            if (!tipoContraste.hasMomento(id))
                continue;

            momentosIds.add(id);
        }

        // se a agenda não contem os momentos usa-se a lista de momentos do tipo de contraste
        if (momentosIds.size() == 0)
            momentosIds = tipoContraste.getMomentosIds();

        // sem momentos de ordenha
        if (momentosIds.size() == 0)
            return true;

        boolean closed = true;

        DateTimeLocal dataHoje = DateTimeLocal.instance();
        dataHoje.onlyDate_2();

        // Whole days from the contrast date to today: positive when the date is past and negative
        // when it is ahead. Example: 40 days ago gives 40, which closes at the next check; 5 days
        // ahead gives -5.
        long dias = dataContraste.compareTo(dataHoje) <= 0 ? dataContraste.getInterval(dataHoje).toDuration().getStandardDays() : dataHoje.getInterval(dataContraste).toDuration().getStandardDays() * -1L;

        // passaram 33 dias ou mais desde a data do contraste
        if (dias >= 33L)
            return true;

        // existem planeados ou registos, mas nenhum registado
        int totalRegistar = Math.max(totalPlaneado, totalRegistado);

        // Animals exist to register, but none is registered, so the event counts as closed.
        if (totalRegistar > 0 && totalRegistado == 0)
            return true;

        // existem campos por rever
        if (submissao != null && !submissao.isEmpty())
            return false;

        // plano parcial do utilizador
        if (parcial)
            return true;

        // ainda há planeados sem registo
        if (totalRegistado < totalRegistar)
            return false;

        // cada momento: sem sumários, ou sumários mais não contrastar igual ao total a registar
        closed &= !momentosIds.contains(FormularioSeparadorOrdenha.MANHA.ordinal()) || totalManha == 0 || totalManha + totalNC == totalRegistar;
        closed &= !momentosIds.contains(FormularioSeparadorOrdenha.INTERMEDIO.ordinal()) || totalIntermedio == 0 || totalIntermedio + totalNC == totalRegistar;
        closed &= !momentosIds.contains(FormularioSeparadorOrdenha.TARDE.ordinal()) || totalTarde == 0 || totalTarde + totalNC == totalRegistar;
        closed &= !momentosIds.contains(FormularioSeparadorOrdenha.DIA.ordinal()) || totalDia == 0 || totalDia + totalNC == totalRegistar;

        // ou todos não contrastar
        closed |= totalNC == totalRegistar;

        return closed;
    }
}
