/*
 * Represents one agenda event, built either empty or from a database Cursor row whose foreign keys
 * are resolved through the Controller's lookup maps and calendar. The event holds its approval
 * state, its planned and registered totals and its sync flags, and turns them into localized text
 * through Android string resources. The momentos list, parsed from a semicolon string, is laid out
 * over days by diaMomentos, text and aEditarText, which each treat a drop in momento order as the
 * move to a later day. conflito checks the event against another event's id, type, exploracao and
 * date windows, and compareTo orders events by day, momento and id.
 */
package com.belreza.rcampo2.lib.agenda;

import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * compareTo sorts by day, then momento, then id; clone goes through Object.clone, so the copy
 * shares every referenced object with the original.
 */
public class Evento implements Comparable<Evento>, Cloneable {

    /**
     * Declared defaults are non-null sentinels such as EMPTY and instance(null), so a
     * default-built event can still call str(), getDateTime() or hasDateTime() on them.
     */
    protected Momento momento = Momento.EMPTY;
    protected List<Momento> momentos = new ArrayList<>();
    protected DateTimeLisbon dataHoraInicio = DateTimeLisbon.instance(null);
    protected DateTimeLisbon dataHoraFim = DateTimeLisbon.instance(null);

    // extras
    protected Estado estado = Estado.SEM_ESTADO;
    protected TipoContraste tipoContraste = TipoContraste.EMPTY;
    protected DateTimeLisbon dataContraste = DateTimeLisbon.instance(null);
    protected Momento momentoAmostra = Momento.EMPTY;
    protected Momento momentoProducao = Momento.EMPTY;
    /**
     * Only 0, 1 and 2 are acted on here: 1 yields the marcacao_especial label and 2 the
     * nao_contraste label; setTipoEvento clamps negatives to 0.
     */
    protected int tipoEvento = 0;
    protected DateTimeLisbon dataPlaneado = DateTimeLisbon.instance(null);
    protected DateTimeLisbon dataRegistos = DateTimeLisbon.instance(null);

    /**
     * Stays null when the Cursor constructor's guard fails; conflito allows for a null id, and
     * setId never stores a negative value.
     */
    protected Integer id;
    /**
     * These three come from Controller lookups in the Cursor constructor, so conflito can compare
     * them by reference (==) against the controller's shared instances.
     */
    protected Exploracao exploracao;
    protected TipoAccao tipoAccao;
    protected Dia dia;

    /**
     * Unlike the other dates this starts as null, which hasEstadoDataHora checks before use.
     */
    protected DateTimeLisbon dataHoraEstado;
    protected String estadoUserNome;
    protected boolean foraDoIntervalo;
    protected String observacoes;
    protected Integer bovinforMotivo;
    protected String bovinforMotivoText;

    /**
     * totalPlaneado and dataPlaneado are kept or cleared as a pair, and the same holds for
     * totalRegistos and dataRegistos; hasPlaneado and hasRegistos need both.
     */
    protected Integer totalPlaneado;
    protected Integer totalRegistos;
    protected boolean sincronizado;
    protected Integer servidorId;
    protected Integer idConsequencia;

    /**
     * Sets id to 0 and fresh empty parts, so hasId is false and isDefined depends on what those
     * empty parts report.
     */
    public Evento() {
        id = 0;
        exploracao = new Exploracao();
        tipoAccao = new TipoAccao();
        dia = new Dia();
    }

    /**
     * Fills every field from the current cursor row. getColumnIndexOrThrow throws
     * IllegalArgumentException if any named column is missing. With a null or column-less cursor
     * or a null controller, all fields keep their declared defaults and id, exploracao, tipoAccao
     * and dia stay null.
     */
    public Evento(Cursor c, Controller controller) {

        if (c != null && c.getColumnCount() > 0 && controller != null) {

            id = c.getInt(c.getColumnIndexOrThrow("id"));
            exploracao = controller.exploracoes.get(c.getInt(c.getColumnIndexOrThrow("exploracaoId")));
            tipoAccao = controller.tiposAccao.get(c.getInt(c.getColumnIndexOrThrow("tipo")));
            // The day is looked up by the raw data_acont string in the controller's calendario.
            dia = controller.calendario.get(c.getString(c.getColumnIndexOrThrow("data_acont")));
            momento = Momento.instance(c.getInt(c.getColumnIndexOrThrow("agenda_momento")));
            setMomentos(c.getString(c.getColumnIndexOrThrow("agenda_momentos")));

            dataHoraInicio = DateTimeLisbon.instance(c.getString(c.getColumnIndexOrThrow("data_hora_inicio")));
            dataHoraFim = DateTimeLisbon.instance(c.getString(c.getColumnIndexOrThrow("data_hora_fim")));

            // extras
            estado = Estado.instance(c.getInt(c.getColumnIndexOrThrow("estado")));
            dataHoraEstado = DateTimeLisbon.instance(c.getString(c.getColumnIndexOrThrow("estado_data")));
            estadoUserNome = c.getString(c.getColumnIndexOrThrow("estado_user_nome"));
            // A null or blank user name becomes the localized desconhecido string; any other name
            // is stored trimmed.
            if (estadoUserNome == null || estadoUserNome.trim().isEmpty()) {
                estadoUserNome = controller.getContext().getString(R.string.desconhecido);
            } else {
                estadoUserNome = estadoUserNome.trim();
            }
            // Only exactly 1 counts as out of interval here, while sincronizado below accepts any
            // value of 1 or more.
            foraDoIntervalo = c.getInt(c.getColumnIndexOrThrow("fora_do_intervalo")) == 1;
            observacoes = c.getString(c.getColumnIndexOrThrow("observacoes"));

            tipoContraste = TipoContraste.instance(c.getInt(c.getColumnIndexOrThrow("tipo_contraste")));
            dataContraste = DateTimeLisbon.instance(c.getString(c.getColumnIndexOrThrow("data_contraste")));
            momentoAmostra = Momento.instance(c.getInt(c.getColumnIndexOrThrow("momento_amostra")));
            momentoProducao = Momento.instance(c.getInt(c.getColumnIndexOrThrow("momento_producao")));
            tipoEvento = c.getInt(c.getColumnIndexOrThrow("tipo_evento"));

            bovinforMotivo = c.getInt(c.getColumnIndexOrThrow("bovinfor_motivo"));
            bovinforMotivoText = c.getString(c.getColumnIndexOrThrow("bovinfor_motivo_text"));

            // planeado/registo
            totalPlaneado = c.getInt(c.getColumnIndexOrThrow("total_planeado"));
            dataPlaneado = DateTimeLisbon.instance(c.getString(c.getColumnIndexOrThrow("data_planeado")));
            // A total without a usable date is dropped, so hasPlaneado is false and the
            // description methods fall back to their no-plan messages.
            if (!dataPlaneado.hasDateTime()) {
                totalPlaneado = null;
                dataPlaneado = DateTimeLisbon.instance(null);
            }

            totalRegistos = c.getInt(c.getColumnIndexOrThrow("total_registos"));
            dataRegistos = DateTimeLisbon.instance(c.getString(c.getColumnIndexOrThrow("data_registos")));
            if (!dataRegistos.hasDateTime()) {
                totalRegistos = null;
                dataRegistos = DateTimeLisbon.instance(null);
            }

            sincronizado = c.getInt(c.getColumnIndexOrThrow("sincronizado")) >= 1;
            servidorId = c.getInt(c.getColumnIndexOrThrow("servidor_id"));
            // Zero or negative server ids become null; for example 0 becomes null and 57 stays 57.
            // idConsequencia follows the same rule below.
            if (servidorId.compareTo(0) <= 0)
                servidorId = null;

            idConsequencia = c.getInt(c.getColumnIndexOrThrow("id_conseq"));
            if (idConsequencia.compareTo(0) <= 0)
                idConsequencia = null;
        }
    }

    /**
     * Copies field references from a defined event and does nothing for a null or undefined one.
     * Nothing is deep-copied: the momentos list and the date objects become shared, so changes
     * made through getMomentos show in both events.
     */
    public void edit(Evento evento) {
        if (evento != null && evento.isDefined()) {
            id = evento.id;
            exploracao = evento.exploracao;
            tipoAccao = evento.tipoAccao;
            dia = evento.dia;
            momento = evento.momento;
            momentos = evento.momentos;

            dataHoraInicio = evento.dataHoraInicio;
            dataHoraFim = evento.dataHoraFim;

            // extras
            estado = evento.estado;
            dataHoraEstado = evento.dataHoraEstado;
            estadoUserNome = evento.estadoUserNome;
            foraDoIntervalo = evento.foraDoIntervalo;
            observacoes = evento.observacoes;

            tipoContraste = evento.tipoContraste;
            dataContraste = evento.dataContraste;
            momentoAmostra = evento.momentoAmostra;
            momentoProducao = evento.momentoProducao;
            tipoEvento = evento.tipoEvento;

            bovinforMotivo = evento.bovinforMotivo;
            bovinforMotivoText = evento.bovinforMotivoText;

            // planeado/registo
            totalPlaneado = evento.totalPlaneado;
            dataPlaneado = evento.dataPlaneado;
            totalRegistos = evento.totalRegistos;
            dataRegistos = evento.dataRegistos;

            // flags sistema
            sincronizado = evento.sincronizado;
            servidorId = evento.servidorId;
            idConsequencia = evento.idConsequencia;
        }
    }

    /**
     * Returns null for any state other than RECUSADO, PEDIDO and APROVADO. RECUSADO and PEDIDO
     * give the state name with the state date as "d MMM" and the time as "HH:mm".
     */
    public String getEstadoDescricao2(Context context) {
        DateTimeBase dt = getDataHoraEstado();
        String text = null;
        switch (estado) {
            default:
                break;

            case RECUSADO:
            case PEDIDO:
                text = context.getString(R.string.estado_em_data_as_hora,
                        estado.getNome(context),
                        dt.toString("d MMM"),
                        dt.toString("HH:mm"));
                break;

            // For APROVADO, registos take priority over the plan, and the plan over the tipoEvento
            // 2 label. The helpers return "" when the event is not sincronizado, so an approved,
            // unsynced event with registos still ends up with the waiting-for-plan text.
            case APROVADO:
                if (hasRegistos()) {
                    text = getDescricaoRegistos(context);
                } else if (hasPlaneado()) {
                    text = getDescricaoPlaneados(context);
                } else if (tipoEvento == 2) {
                    text = context.getString(R.string.nao_contraste);
                    if (bovinforMotivoText != null && !bovinforMotivoText.isEmpty()) {
                        text += " " + bovinforMotivoText;
                    }
                }

                // aguarda
                if (text == null || text.isEmpty()) {
                    text = context.getResources().getString(R.string.agenda_a_aguardar_pelo_plano);
                }
                break;
        }
        return  text;
    }

    /**
     * Returns null for a null or EMPTY momentoAmostra and for any momento other than DIA, MANHA,
     * TARDE and INTERMEDIO.
     */
    public String strMomentoAmostra(Context context) {
        String str = null;
        if (momentoAmostra != null && momentoAmostra != Momento.EMPTY) {
            switch (momentoAmostra) {
                default:
                    break;

                case DIA:
                    str = context.getString(R.string.recolha_de_amostra_no_dia);
                    break;

                case MANHA:
                    str = context.getString(R.string.recolha_de_amostra_na_manha);
                    break;

                case TARDE:
                    str = context.getString(R.string.recolha_de_amostra_na_tarde);
                    break;

                case INTERMEDIO:
                    str = context.getString(R.string.recolha_de_amostra_no_intermedio);
                    break;

            }
        }
        return str;
    }

    /**
     * Returns the waiting-for-decision text for PEDIDO, and the sample-moment text for APROVADO
     * only when a plan exists (that text may still be null). Every other state gives null.
     */
    public String getEstadoSubDescricao2(Context context) {
        String text = null;
        switch (estado) {
            default:
                break;

            case PEDIDO:
                text = context.getResources().getString(R.string.agenda_a_aguardar_decisao);
                break;

            case APROVADO:
                if (hasPlaneado()) {
                    text = strMomentoAmostra(context);
                }
                break;
        }
        return text;
    }

    /**
     * Returns "" unless the event is synced and tipoEvento is not 2. It then gives the registos
     * count with its date and time, or, for APROVADO without registos, the no-registos-yet
     * message.
     */
    public String getDescricaoRegistos(Context context) {
        String text = "";
        if (sincronizado && tipoEvento != 2) {
            if (hasRegistos()) {
                DateTimeBase dt = getDataRegistos();
                text = context.getString(R.string.total_registos_em_data_hora2,
                        totalRegistos,
                        dt.toString("d MMM"),
                        dt.toString("HH:mm"));
            } else if (estado == Estado.APROVADO) {
                text = context.getResources().getString(R.string.ainda_nao_existem_registos_comunicados);
            }
        }
        return text;
    }

    /**
     * Mirrors getDescricaoRegistos for the plan, except that the no-plan message is shown for both
     * PEDIDO and APROVADO.
     */
    public String getDescricaoPlaneados(Context context) {
        String text = "";
        if (sincronizado && tipoEvento != 2) {
            if (hasPlaneado()) {
                DateTimeBase dt = getDataPlaneado();
                text = context.getString(R.string.total_planeados_em_data_hora2,
                        totalPlaneado,
                        dt.toString("d MMM"),
                        dt.toString("HH:mm"));
            } else if (estado == Estado.PEDIDO || estado == Estado.APROVADO) {
                text = context.getResources().getString(R.string.ainda_nao_foi_criado_o_plano);
            }
        }
        return text;
    }

    public boolean hasRegistos() {
        return (totalRegistos != null && dataRegistos != null && dataRegistos.hasDateTime());
    }

    public DateTimeLisbon getDataRegistos() {
        return dataRegistos;
    }

    public boolean hasPlaneado() {
        return (totalPlaneado != null && dataPlaneado != null && dataPlaneado.hasDateTime());
    }

    public DateTimeLisbon getDataPlaneado() {
        return dataPlaneado;
    }

    public TipoContraste getTipoContraste() {
        return tipoContraste;
    }

    /**
     * Only an unsynced PEDIDO event can be modified.
     */
    public boolean podeModificar() {
        return  (estado != null && estado.is(Estado.PEDIDO) && !sincronizado);
    }

    public boolean isSincronizado() {
        return sincronizado;
    }

    /**
     * The cast keeps the low 32 bits, so a long above Integer.MAX_VALUE can wrap negative and then
     * be clamped to 0, for example 3000000000L becomes -1294967296 and then 0.
     */
    public void setId(long id) {
        setId((int)id);
    }
    public void setId(int id) {
        // Negative ids are stored as 0, which hasId reports as having no id.
        this.id = Math.max(id, 0);
    }

    public int getId() {
        return this.id;
    }

    public boolean hasId() {
        return this.id > 0;
    }

    public Exploracao getExploracao() {
        return exploracao;
    }

    public TipoAccao getTipoAccao() {
        return tipoAccao;
    }

    /**
     * A null argument is replaced by an empty Dia. An existing day is only replaced when the is
     * check says the two differ.
     */
    public void setDia(Dia dia) {
        if (dia == null) {
            dia = new Dia();
        }
        if (this.dia == null || !this.dia.is(dia)) {
            this.dia = dia;
        }
    }

    public Dia getDia() {
        return dia;
    }

    /**
     * Always starts a new list, so a null or empty string leaves no momentos. The string is split
     * on ";": "2;;3" gives an empty middle token that fails parseInt, is logged and skipped, and
     * "2;3;" gives two tokens because split drops trailing empty strings. Ids that map to EMPTY
     * are left out.
     */
    public void setMomentos(String strMomentos) {
        momentos = new ArrayList<>();
        if (strMomentos != null && !strMomentos.isEmpty()) {
            String[] tokens = strMomentos.split(";");
            Momento m;
            for (int i = 0; i < tokens.length; i++) {
                try {
                    m = Momento.instance(Integer.parseInt(tokens[i]));
                    if (m != Momento.EMPTY) {
                        momentos.add(m);
                    }
                } catch (Exception e) {
                    Logger.me(getClass(), "setMomentos", e);
                }
            }
        }
    }

    /**
     * Groups momentos by date in insertion order, starting under the start date. The first time a
     * momento's ordinal is lower than the previous one's, the key moves to the end date and stays
     * there. For example, ordinals 2, 3, 0, 1 put 2 and 3 under the start date and 0 and 1 under
     * the end date.
     */
    public LinkedHashMap<String, List<Momento>> diaMomentos() {
        LinkedHashMap<String, List<Momento>> diaMomentos = new LinkedHashMap<>();
        String date = dataHoraInicio.str().date();
        Momento m0 = null;

        String dateFim =  dataHoraFim.str().date();
        for(Momento m1 : momentos) {
            if (m0 == null) {
                m0 = m1;
            }

            // se o momento anterior for maior que o atual, os momentos seguintes
            // pertencem ao dia de fim
            if (m0.ordinal() > m1.ordinal()) {
                date = dateFim;
            }

            if (diaMomentos.containsKey(date)) {
                diaMomentos.get(date).add(m1);

            } else {
                List<Momento> momentos = new ArrayList<>();
                momentos.add(m1);
                diaMomentos.put(date, momentos);
            }
            m0 = m1;
        }
        return diaMomentos;
    }

    public List<Momento> getMomentos() {
        return momentos;
    }

    public Momento getMomento() {
        return momento;
    }

    public Estado getEstado() {
        return estado;
    }

    public void setObservacoes(String observacoes) {
        this.observacoes = observacoes;
    }

    public String getObservacoes() {
        // Never returns null; an unset value reads as "".
        return observacoes == null ? "" : observacoes;
    }

    public boolean isForaDoIntervalo() {
        return foraDoIntervalo;
    }

    /**
     * Extras apply only to event types 1 and 2.
     */
    public boolean shouldEnableExtra() {
        return (tipoEvento == 1 || tipoEvento == 2);
    }

    public int getTipoEvento() {
        return tipoEvento;
    }

    /**
     * Joins the contraste name and the type label with a space, so type 0 ends with a trailing
     * space. The motive text is added only for type 2.
     */
    public String getTipoEventoDescricao2(Context context) {
        String texto = getTipoContraste().getNome();
        texto += " " + getTipoEventoDescricao(context);
        if (tipoEvento == 2) {
            if (bovinforMotivoText != null && !bovinforMotivoText.isEmpty()) {
                texto += " " + bovinforMotivoText;
            }
        }
        return texto;
    }

    /**
     * A null context, or any type other than 1 and 2, gives "".
     */
    public String getTipoEventoDescricao(Context context) {
        String descricao = "";
        if (context != null) {
            switch (tipoEvento) {
                default:
                    break;

                case 1:
                    descricao = context.getString(R.string.marcacao_especial);
                    break;

                case 2:
                    descricao = context.getString(R.string.nao_contraste);
                    break;
            }
        }
        return  descricao;
    }

    /**
     * foraDoIntervalo is derived here and overwrites any value read from the cursor: it is true
     * only for type 1.
     */
    public void setTipoEvento(int tipoEvento) {
        this.tipoEvento = Math.max(0, tipoEvento);
        this.foraDoIntervalo = (this.tipoEvento == 1);
    }

    public void setBovinforMotivo(Integer bovinforMotivo, String bovinforMotivoText) {
        this.bovinforMotivo = bovinforMotivo;
        this.bovinforMotivoText = bovinforMotivoText;
    }

    /**
     * All four parts must be defined; edit, text and aEditarText do nothing useful otherwise.
     */
    public boolean isDefined() {
        return exploracao.isDefined() && tipoAccao.isDefined() && dia.isDefined()  && momento.isDefined();
    }

    public DateTimeLisbon getDataHoraInicio() {
        return dataHoraInicio;
    }

    public DateTimeLisbon getDataHoraFim() {
        return dataHoraFim;
    }

    public boolean hasEstadoDataHora() {
        return (dataHoraEstado != null && dataHoraEstado.hasDateTime());
    }

    public DateTimeLisbon getDataHoraEstado() {
        return dataHoraEstado;
    }

    public boolean is(MesAno mesAno) {
        return getDia().is(mesAno);
    }

    public boolean is(Estado estado) {
        return (this.estado != null && this.estado.is(estado));
    }

    public boolean is(TipoAccao tipoAccao) {
        return getTipoAccao().is(tipoAccao);
    }

    /**
     * Reports a conflict only for a different event (a null id never matches) with the very same
     * tipoAccao instance, and only while this event is PEDIDO or APROVADO. There are two tests,
     * each with inclusive bounds. The first applies only within the same exploracao: dataContraste
     * between dataMin and dupLimitDate. The second applies to any exploracao: the start or the end
     * falls between dataCMin and dataCMax. A date that is null is skipped.
     */
    public boolean conflito(int id, TipoAccao tipoAccao, Exploracao exploracao,
                            DateTime dataMin, DateTime dupLimitDate, DateTime dataCMin,
                            DateTime dataCMax) {
        boolean conflito = false;

        // ignora se for o mesmo evento
        // ou tipoAccao está incluido no conflito
        if ((this.id == null || this.id.compareTo(id) != 0) &&
                this.tipoAccao == tipoAccao) {

            // apenas eventos pedidos ou aprovados são considerados
            if (estado.is(Estado.PEDIDO) || estado.is(Estado.APROVADO)) {

                DateTime dateTime = dataContraste.getDateTime();

                // contraste na mesma exploracao e dentro dos limites
                if (this.exploracao == exploracao && dateTime != null &&
                        dateTime.compareTo(dataMin) >= 0 && dateTime.compareTo(dupLimitDate) <= 0) {
                    conflito = true;
                } else {
                    // dentro dos limites entre eventos
                    dateTime = dataHoraInicio.getDateTime();
                    if (dateTime != null &&
                            dateTime.compareTo(dataCMin) >= 0 && dateTime.compareTo(dataCMax) <= 0) {
                        conflito = true;
                    } else {
                        // dentro dos limites entre eventos
                        dateTime = dataHoraFim.getDateTime();
                        if (dateTime != null &&
                                dateTime.compareTo(dataCMin) >= 0 && dateTime.compareTo(dataCMax) <= 0) {
                            conflito = true;
                        }
                    }
                }
            }
        }

        return conflito;
    }

    /**
     * Builds a multi-line summary: the nif/marca line, the name, one line per momento, the
     * contraste and type label, an optional motive and an optional state line. The day advances by
     * one each time a momento id is lower than the previous one, so ids 3, 1, 2 give the start
     * day, then the next day twice.
     */
    public String text(Context context, boolean addEstado) {
        String txt = "";
        if (this.isDefined()) {
            txt = exploracao.getNifMarcaExtras(context) + "\n" + exploracao.getNome();

            DateTime dia0 = dataHoraInicio.getDateTime();
            Momento m0 = Momento.EMPTY;
            for (Momento m1 : momentos) {
                if (m0.getId() > m1.getId()) {
                    dia0 = dia0.plusDays(1);
                }
                txt += "\n" + dia0.toString("yyyy-MM-dd") + " " + m1.getNome(context);
                m0 = m1;
            }

            txt += "\n" + tipoContraste.getNome();
            switch (tipoEvento) {
                default:
                    break;

                case 1:
                    txt += " " + context.getString(R.string.marcacao_especial);
                    break;

                case 2:
                    txt += " " + context.getString(R.string.marcar_nao_contraste);
                    if (bovinforMotivoText != null && !bovinforMotivoText.isEmpty()) {
                        txt += "\n" + context.getString(R.string.motivo) + ": " + bovinforMotivoText;
                    }
                    break;
            }

            // The state line uses dataHoraEstado directly, which is null on a default-built event.
            if (addEstado) {
                txt += "\n" + context.getString(R.string.estado_em_data_hora_por_utilizador,
                        estado.getNome(context),
                        dataHoraEstado.str().dateTime(),
                        estadoUserNome);
            }
        }
        return txt;
    }

    /**
     * Uses the same day-advance rule as text, ending each momento line with a newline, then adds
     * the contraste name and contraste date.
     */
    public String aEditarText(Context context) {
        String txt = "";
        if (this.isDefined()) {
            DateTime dia0 = dataHoraInicio.getDateTime();
            Momento m0 = Momento.EMPTY;
            for (Momento m1 : momentos) {
                if (m0.getId() > m1.getId()) {
                    dia0 = dia0.plusDays(1);
                }
                txt += dia0.toString("yyyy-MM-dd") + " " + m1.getNome(context) + "\n";
                m0 = m1;
            }
            txt += tipoContraste.getNome() + " " + dataContraste.str().date();
        }
        return txt;
    }

    /**
     * Ordering is by the day's date, then by momento (enum order), then by id, so events on the
     * same day and momento are sorted by id.
     */
    @Override
    public int compareTo(Evento evento) {
        int compare = dia.compareDate(evento.dia);
        if (compare == 0) {
            compare = momento.compareTo(evento.getMomento());
            if (compare == 0) {
                compare = id.compareTo(evento.id);
            }
        }
        return compare;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
