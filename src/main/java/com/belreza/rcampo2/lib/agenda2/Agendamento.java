/*
 * Builds, checks and saves a scheduling request for an exploração and action type. Setters turn
 * ids or objects into exploração, tipoAccao, dia and momento, reload the Calendario when
 * exploração or action type change, and notify an optional Listener. validar then derives the
 * contrast type, dates, momento sequence and conflicts from the Calendario day, returning warnings
 * as text, and gravar writes those derived values to the agendamento table and updates the
 * Controller's event lists. setController must run before the setters that use calendario or
 * controller.
 */
package com.belreza.rcampo2.lib.agenda2;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.agenda.agendar.ViewMomento;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.agenda.Controller;
import com.belreza.rcampo2.lib.agenda.Estado;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda.Eventos;
import com.belreza.rcampo2.lib.agenda.Exploracao;
import com.belreza.rcampo2.lib.agenda.MesAno;
import com.belreza.rcampo2.lib.agenda.Momento;
import com.belreza.rcampo2.lib.agenda.TipoAccao;
import com.belreza.rcampo2.lib.agenda3.Calendario;
import com.belreza.rcampo2.lib.agenda3.Contraste;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoRegistoAmostra;
import com.belreza.rcampo2.lib.util.TipoAccaoPermissao;
import com.belreza.rcampo2.lib.util.TipoAccaoPermissoes;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

/**
 * A request being edited in the scheduling form; the inherited Evento fields hold both the user's
 * choices and the values validar derives.
 */
public class Agendamento extends Evento {
    /**
     * Each callback fires after the matching setter has stored its new value.
     */
    public interface Listener {
        void onTipoEventoChange(Agendamento agendamento);
        void onTipoAccaoChange(Agendamento agendamento);
        void onExploracaoChange(Agendamento agendamento);
        void onDiaChange(Agendamento agendamento);
        void onMomentoChange(Agendamento agendamento);
    }

    private Listener listener;
    public Controller controller;
    private MesAno mesAno = new MesAno(null);
    /**
     * The existing event this request replaces; gravar removes it from the controller and deletes
     * its future events after saving.
     */
    private Evento editar;
    private Calendario calendario;
    /**
     * Events found to clash with this request, rebuilt on every validar call.
     */
    private Eventos conflitos;
    private User user;

    @Override
    public void edit(Evento evento) {
        // The Calendario is told here when it already exists, and setController passes editar when
        // it creates one, so edit and setController may run in either order.
        this.editar = evento;
        super.edit(evento);

        if (calendario != null) {
            calendario.editar(editar);
        }
    }

    public void setController(Controller controller) {
        this.controller = controller;
        user = User.instance(controller.getContext());
        // A new Calendario is created on each call, replacing any earlier one and its loaded data.
        calendario = new Calendario(user, controller);
        calendario.editar(editar);
    }

    public Evento getEditar() {
        return editar;
    }

    public Controller getController() {
        return controller;
    }

    public Calendario getCalendario() {
        return calendario;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setShowMonth(String strMesAno) {
        // Null or empty text gives an undefined MesAno, so hasMesAno reports false.
        if (strMesAno == null || strMesAno.isEmpty())
            mesAno = new MesAno(null);
        else
            mesAno = new MesAno(strMesAno);
    }

    public MesAno getShowMonth() {
        return mesAno;
    }

    public boolean hasMesAno() {
        return mesAno != null && mesAno.isDefined();
    }

    public void setExploracao(Exploracao exploracao) {
        setExploracao((Object) exploracao);
    }

    /**
     * An Integer is looked up in controller.exploracoes, only when a controller is set; an
     * Exploracao is used as is; anything else, or a failed lookup, leaves an empty Exploracao, so
     * the field is never null afterwards.
     */
    public void setExploracao(Object exploracao) {
        this.exploracao = new Exploracao();

        if (exploracao != null) {
            if (exploracao instanceof Integer && controller != null) {
                this.exploracao = controller.exploracoes.get((Integer) exploracao);
            } else if (exploracao instanceof Exploracao) {
                this.exploracao = (Exploracao) exploracao;
            }
        }

        if (this.exploracao == null)
            this.exploracao = new Exploracao();

        // Reloads the calendar for the new exploração with the current action type, which throws
        // if setController has not run yet.
        calendario.load(this.exploracao, tipoAccao);
        if (listener != null)
            listener.onExploracaoChange(this);
    }

    public void setTipoAccao(TipoAccao tipoAccao) {
        setTipoAccao((Object) tipoAccao);
    }

    /**
     * Resolves like setExploracao, then, when the controller lists any schedulable types, replaces
     * an undefined type or one not in that list with the first listed type.
     */
    public void setTipoAccao(Object tipoAccao) {
        this.tipoAccao = new TipoAccao();

        if (tipoAccao != null) {
            if (tipoAccao instanceof Integer && controller != null) {
                this.tipoAccao = controller.tiposAccao.get((Integer) tipoAccao);
            } else if (tipoAccao instanceof TipoAccao) {
                this.tipoAccao = (TipoAccao) tipoAccao;
            }
        }

        if (controller != null) {
            LinkedList<TipoAccao> tiposAccao = controller.tiposAccao.getTiposAccaoAgendaveis();

            if (tiposAccao.size() >= 1) {
                if (!this.tipoAccao.isDefined() || !tiposAccao.contains(this.tipoAccao)) {
                    this.tipoAccao = tiposAccao.getFirst();
                }
            }
        }

        calendario.load(exploracao, this.tipoAccao);
        if (listener != null)
            listener.onTipoAccaoChange(this);
    }

    @Override
    public void setDia(com.belreza.rcampo2.lib.agenda.Dia dia) {
        setDia((Object) dia);
    }

    public void setDia(Object object) {
        // The argument is resolved through controller.calendario, so a controller is required
        // here.
        super.setDia(controller.calendario.get(object));
        if (listener != null)
            listener.onDiaChange(this);
    }

    @Override
    public void setTipoEvento(int tipo) {
        super.setTipoEvento(tipo);
        if (listener != null)
            listener.onTipoEventoChange(this);
    }

    public void setMomento(Momento momento) {
        setMomento((Object) momento);
    }

    /**
     * An Integer goes through Momento.instance; any other type, or null, leaves Momento.EMPTY.
     */
    public void setMomento(Object momento) {
        this.momento = Momento.EMPTY;

        if (momento != null) {
            if (momento instanceof Integer) {
                this.momento = Momento.instance((Integer) momento);
            } else if (momento instanceof Momento) {
                this.momento = (Momento) momento;
            }
        }

        if (listener != null)
            listener.onMomentoChange(this);
    }

    /**
     * Lists the momentos to cover, starting at momentoInicial in the contrast type's order and
     * wrapping around once; momentosMaximos is clamped to 0..3, and 0 means no limit. With order
     * [A, B, C] and start B, a limit of 0 gives B, C, A and a limit of 2 gives B, C. The list is
     * empty when the start is not in that order.
     */
    public static List<Momento> calcularMomentos(TipoContraste tipoContraste, Momento momentoInicial, int momentosMaximos) {
        List<Momento> momentos = new ArrayList<>();
        boolean entrou = false;
        momentosMaximos = Math.min(3, Math.max(0, momentosMaximos));

        if (tipoContraste != null && !tipoContraste.isEmpty() && momentoInicial != null && momentoInicial.isDefined()) {
            ViewMomento viewMomento = momentoInicial.viewMomento();
            ViewMomento[] viewMomentos = tipoContraste.viewMomentos();
            int offset = ArrayUtils.indexOf(viewMomentos, viewMomento);

            if (offset >= 0) {
                for (int i = offset; i < viewMomentos.length; i++) {
                    // After wrapping, reaching the starting index again ends the walk, so no
                    // momento is listed twice.
                    if (i == offset && entrou)
                        break;

                    if (momentosMaximos > 0 && momentosMaximos == momentos.size())
                        break;

                    momentos.add(viewMomentos[i].momento());

                    if (!entrou) {
                        if (i == viewMomentos.length - 1) {
                            // Set to −1 so the loop's increment restarts at index 0; entrou allows
                            // this wrap only once.
                            i = -1;
                            entrou = true;
                        }
                    }
                }
            }
        }

        return momentos;
    }

    /**
     * Returns a warning text when the gap from the last contrast to this date exceeds the
     * configured interval, otherwise null. The interval comes from the action type permission
     * "agenda_intervalo_aviso", defaulting to 0, and 0 or less turns the check off.
     */
    public String deveAvisarIntervalo(Context context) {
        TipoAccaoPermissao permissao = TipoAccaoPermissoes.Instance(context, tipoAccao.getId()).get("agenda_intervalo_aviso");
        Integer intervalo = permissao.getInteger(0);

        if (intervalo.compareTo(0) <= 0)
            return null;

        Contraste ultimoContraste = calendario.getUltimoContraste();
        DateTime dataUltimo = ultimoContraste != null ? ultimoContraste.dataContraste.dateTime : null;
        DateTime dataAgendamento = dia.dateTime;
        int intervaloMaximo = calendario.getIntervaloMaximo();

        if (dataUltimo != null && dataAgendamento != null) {
            // Counts whole calendar days; with an interval of 30, a last contrast on the 1st of
            // one month and a date 35 days later, the warning is built.
            int dias = Days.daysBetween(dataUltimo.toLocalDate(), dataAgendamento.toLocalDate()).getDays();
            String aviso;

            if (dias > 0 && intervalo.compareTo(dias) < 0) {
                aviso = "";

                // An extra first line is added when the gap is still within the calendar's maximum
                // interval.
                if (dias <= intervaloMaximo)
                    aviso += context.getString(R.string.data_proxima_do_limite) + "\n";

                aviso += context.getString(R.string.o_contraste_deve_ser_feito_em_intervalos_dias, intervalo) + "\n";
                aviso += context.getString(R.string.do_dia_ate_decorrem_dias, dataUltimo.toString("d 'de' MMM"), dataAgendamento.toString("d 'de' MMM"), dias);

                return aviso;
            }
        }

        return null;
    }

    /**
     * Returns an empty string when the request is valid, otherwise newline-separated messages,
     * followed by a list of conflicting events if any.
     */
    public String validar(Context context) {
        String aviso = "";

        String conflitos = "";

        if (exploracao == null || !exploracao.isDefined())
            aviso += context.getString(R.string.indique_uma_exploracao) + "\n";

        if (tipoAccao == null || !tipoAccao.isDefined())
            aviso += context.getString(R.string.indique_um_tipo_de_acao) + "\n";

        if (dia == null || !dia.isDefined())
            aviso += context.getString(R.string.indique_uma_data) + "\n";

        if (momento == null || !momento.isDefined())
            aviso += context.getString(R.string.indique_um_momento_inicial) + "\n";

        // Derived fields are reset before the early return, so a failed check leaves no values
        // from an earlier successful run.
        momentos = new ArrayList<>();
        dataHoraInicio = DateTimeLisbon.instance(null);
        dataHoraFim = DateTimeLisbon.instance(null);

        tipoContraste = TipoContraste.EMPTY;
        dataContraste = DateTimeLisbon.instance(null);
        momentoAmostra = Momento.EMPTY;
        momentoProducao = Momento.EMPTY;
        // Preset from the chosen event type; it is overwritten below with the calendar day's own
        // flag once that day is found.
        foraDoIntervalo = tipoEvento == 1;
        estado = Estado.PEDIDO;
        estadoUserNome = user.getNome();
        dataHoraEstado = DateTimeLisbon.instance();
        totalPlaneado = null;
        dataPlaneado = DateTimeLisbon.instance(null);
        totalRegistos = null;
        dataRegistos = DateTimeLisbon.instance(null);
        this.conflitos = new Eventos();

        if (!aviso.isEmpty()) {
            return aviso;
        }

        DateTime dateTime = dia.getDateTime();
        // The day is looked up again in this request's Calendario, which carries the period data
        // used below.
        Dia dia2 = calendario.getDia(dateTime);

        if (dia2 == null)
            return context.getString(R.string.nao_foi_possivel_calcular_o_tipo_e_data);

        tipoContraste = dia2.periodo.tipoContraste;
        dataContraste = DateTimeLisbon.instance(dia2.periodo.dataContraste);
        momentoProducao = dia2.periodo.momentoProducao.momento();
        // The start of tomorrow in UTC; earlier dates are refused unless tipoEvento is 2.
        DateTime contrasteMinimo = DateTime.now(DateTimeZone.UTC).plusDays(1).withTimeAtStartOfDay();

        // The chosen momento is the sampling momento only for non-A4_TOTAL contrasts on
        // explorações that sample at the first momento; otherwise the period's momento applies.
        if (tipoContraste != TipoContraste.A4_TOTAL && exploracao.getTipoRegistoAmostra() == TipoRegistoAmostra.PRIMEIRA) {
            momentoAmostra = momento;
        } else {
            momentoAmostra = dia2.periodo.momentoAmostra.momento();
        }

        // Uses the exploração's number of collection momentos as the limit passed to
        // calcularMomentos.
        momentos = calcularMomentos(tipoContraste, momento, exploracao.getTotalMomentosRecolha());

        if (tipoContraste != TipoContraste.A4_TOTAL && !momentos.contains(momentoAmostra))
            aviso += context.getString(R.string.o_momento_da_recolha_das_amostras_nao_esta_incluido) + "\n";

        // Tipo 1 becomes 0 for days inside the period.
        if (!dia2.fora) {
            if (tipoEvento == 1)
                tipoEvento = 0;
        }

        // Read as (outside the period and tipo 0) or (tipo not 2 and before tomorrow).
        if (dia2.fora && tipoEvento == 0 || (tipoEvento != 2 && dia2.data.compareTo(contrasteMinimo) < 0)) {
            aviso += context.getString(R.string.escolha_um_dia_no_intervalo) + "\n";
        }

        foraDoIntervalo = dia2.fora;

        if (momentos != null && momentos.size() > 0) {
            // Start time comes from the first momento in the sequence and end time from the last.
            Momento inicio = momentos.get(0);
            Momento fim = momentos.get(momentos.size() - 1);
            dataHoraInicio = inicio.dataHoraInicio(dateTime);
            dataHoraFim = fim.dataHoraFim(dateTime);

            if (inicio.getId() > fim.getId())
                dataHoraFim.plusDays(1);

            int agendamentoId = getId();
            TipoAccao tipoAccao = getTipoAccao();
            Exploracao exploracao = getExploracao();
            DateTime contrasteDataMinima = dia2.periodo.contrasteDataMinima;
            DateTime contrasteDataMaxima = dia2.periodo.contrasteDataMaxima;
            DateTime dataInicio = dataHoraInicio.getDateTime();
            DateTime dataFim = dataHoraFim.getDateTime();

            // Every controller event is checked against this request's id, type, exploração,
            // contrast window and start–end times.
            for (int i = 0; i < controller.eventos.size(); i++) {
                Evento agendamentoConflito = controller.eventos.getPosition(i);

                if (agendamentoConflito.conflito(agendamentoId, tipoAccao, exploracao, contrasteDataMinima, contrasteDataMaxima, dataInicio, dataFim)) {
                    this.conflitos.add(agendamentoConflito);

                    // The local text conflitos, not the field, gets its heading only before the
                    // first clash.
                    if (conflitos.isEmpty())
                        conflitos += context.getString(R.string.existem_conflitos) + "\n\n";

                    conflitos += agendamentoConflito + "\n\n";
                }
            }
        } else {
            return aviso + context.getString(R.string.nao_foi_possivel_calcular_os_momentos);
        }

        return aviso + conflitos;
    }

    /**
     * Saves the values validar last computed and returns 0 when nothing was saved, otherwise 1
     * plus the count returned by controller.deleteFuturos. Each save resets the request to PEDIDO,
     * clears the server id and consequence id, and stores it as unsynchronised.
     */
    public int gravar() {
        int result = 0;

        if (!isDefined())
            return result;

        estado = Estado.PEDIDO;
        estadoUserNome = user.getNome();
        dataHoraEstado = DateTimeLisbon.instance();
        totalPlaneado = null;
        dataPlaneado = DateTimeLisbon.instance(null);
        totalRegistos = null;
        dataRegistos = DateTimeLisbon.instance(null);

        servidorId = null;
        idConsequencia = null;

        // Momento ids are joined with semicolons; ids 2, 3 and 1 give "2;3;1".
        String momentoRotina = "";

        for (Momento momento : momentos) {
            if (!momentoRotina.isEmpty())
                momentoRotina += ";";

            momentoRotina += momento.getId();
        }

        DateTimeLocal agora = DateTimeLocal.instance();
        ContentValues values = new ContentValues();

        values.put("iduser", user.getId());
        values.put("criador", exploracao.getNif());
        values.put("expl", exploracao.getMarca());
        values.put("tipo", tipoAccao.getId());
        values.put("data_acont", dia.strData());
        values.put("data_hora_inicio", dataHoraInicio.str().dateTime());
        values.put("data_hora_fim", dataHoraFim.str().dateTime());
        values.put("agenda_momento", momento.getId());
        values.put("agenda_momentos", momentoRotina);
        values.put("observacoes", observacoes);
        values.put("estado", estado.id);
        values.put("estado_data", dataHoraEstado.str().dateTime());
        values.put("estado_user_nome", estadoUserNome);
        values.put("sincronizado", false);
        values.put("fora_do_intervalo", foraDoIntervalo);
        values.put("servidor_id", servidorId);
        values.put("id_conseq", idConsequencia);
        values.put("total_planeado", totalPlaneado);
        values.put("data_planeado", dataPlaneado.str().dateTime());
        values.put("tipo_contraste", tipoContraste.getId());
        values.put("data_contraste", dataContraste.str().date());
        values.put("momento_amostra", momentoAmostra.getId());
        values.put("momento_producao", momentoProducao.getId());
        values.put("tipo_evento", tipoEvento);
        values.put("total_registos", totalRegistos);
        values.put("data_registos", dataRegistos.str().dateTime());
        values.put("user_nome_pedido", user.getNome());
        values.put("data", agora.str().dateTime());
        values.put("timezone", agora.toString());
        values.put("bovinfor_motivo", bovinforMotivo);

        Database database = user.getDatabase();

        // An existing id updates that row; otherwise the row is inserted and its new id stored on
        // this object.
        if (hasId()) {
            if (database.update("agendamento", "id = " + id, values) > 0) {
                result = 1;
            }
        } else {
            long newId = database.insert("agendamento", values);

            if (newId > 0) {
                setId(newId);
                result = 1;
            }
        }

        if (result >= 1) {
            // Only after a successful write is the edited event swapped for this one in the
            // controller.
            controller.remove(editar);

            result += controller.deleteFuturos(editar);

            estado.setUltimoEvento(this);
            controller.add(this);

            exploracao.setEventoExibido(this);
            // Both lists are re-sorted so this event appears in date order.
            exploracao.getEventos().sortAscendent();
            dia.getEventos().sortAscendent();
        }

        return result;
    }
}
