/*
 * Builds a day-by-day scheduling calendar for one farm (Exploracao) and action type, keyed by
 * yyyy-MM-dd date strings. load compares the latest booking with the latest record to find the
 * last contraste. From it, load derives the next contraste's type, date and sample and production
 * moments. It then walks forward one day at a time, filling a Dia per date with sliding period
 * windows sized by the minimum, maximum and limit intervals read from permissions. Validation
 * failures end load early and leave messages in erros, so callers should check them before reading
 * the calendar.
 */
package com.belreza.rcampo2.lib.agenda3;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.agenda.Controller;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda.TipoAccao;
import com.belreza.rcampo2.lib.agenda2.Dia;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.util.TipoAccaoPermissoes;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Calendario {

    private final User user;
    private final Controller controller;

    /**
     * Remembered so that a later load with the same farm and action type is skipped.
     */
    private TipoAccao tipoAccao;
    private Exploracao exploracao;

    /**
     * Day counts read from permissions in load; intervaloLimite and intervaloForaLimite are
     * derived from the other two.
     */
    private int intervaloMinimo;
    private int intervaloMaximo;
    private int intervaloLimite;
    private int intervaloForaLimite;

    private Evento evento;
    private UltimoAgendamento ultimoAgendamento;
    private UltimoRegisto ultimoRegisto;
    private Contraste ultimoContraste;
    private final DateTimeLisbon ultimaDataContraste = DateTimeLisbon.instance(null);
    private Contraste proximoContraste;

    private final List<Object> periodos = new ArrayList<>();
    /**
     * Result of load, one Dia per date string; LinkedHashMap keeps the order in which the loop
     * adds days, which is chronological.
     */
    private final LinkedHashMap<String, Dia> calendario = new LinkedHashMap<>();
    private final List<String> erros = new ArrayList<>();

    /**
     * Date strings that fall inside a period window; the ferias list also takes days before
     * tomorrow, the other only days from tomorrow on.
     */
    private final List<String> periodosDiasFerias = new ArrayList<>();
    private final List<String> periodosDias = new ArrayList<>();

    /**
     * First selectable dates returned by getPrimeiraData for modes 0, 1 and 2; ultimaData is the
     * window end where the day loop stopped.
     */
    private DateTime primeiraData;
    private DateTime primeiraDataFora;
    private DateTime primeiraDataFerias;
    private DateTime ultimaData;


    public Calendario(User user, Controller controller) {
        this.user = user;
        this.controller = controller;
    }

    public int getIntervaloMaximo() {
        return intervaloMaximo;
    }

    public void editar(Evento evento) {
        // Only stored here; it is read by the next load that gets past the same-farm, same-type
        // check, so an edit made after a matching load has no effect.
        this.evento = evento;
    }

    public void load(Exploracao exploracao, TipoAccao tipoAccao) {

        // When both the farm and the action type match the previous call, everything computed
        // before is kept and nothing is reloaded.
        if(this.exploracao != null && this.exploracao.is(exploracao) && this.tipoAccao != null && this.tipoAccao.is(tipoAccao))
            return;

        this.exploracao = exploracao;
        this.tipoAccao = tipoAccao;

        // Derived state is reset first, so a failed validation leaves an empty calendar rather
        // than the previous one.
        periodos.clear();
        calendario.clear();
        erros.clear();

        ultimoAgendamento = null;
        proximoContraste = null;

        primeiraData = null;
        primeiraDataFora = null;
        primeiraDataFerias = null;
        ultimaData = null;

        TipoAccaoPermissoes permissions = new TipoAccaoPermissoes(user.getContext(), tipoAccao.getId()).initialize();

        // 26 and 33 are passed as fallbacks to getInteger. With those, intervaloLimite is 26 + 32
        // = 58 and intervaloForaLimite is (58 - 33) / 2 = 12, the integer division already
        // dropping the fraction.
        intervaloMinimo = permissions.get("agenda_intervalo_minimo").getInteger(26);
        intervaloMaximo = permissions.get("agenda_intervalo_maximo").getInteger(33);
        intervaloLimite = intervaloMinimo + Math.max(0, intervaloMaximo -1);
        intervaloForaLimite = (int) Math.floor((intervaloLimite - intervaloMaximo ) / 2);

        if(this.exploracao == null || !this.exploracao.hasId()) {
            erros.add(controller.getContext().getString(R.string.exploracao_desconhecida));
        }

        if(this.exploracao != null && !this.exploracao.comTipoContraste()) {
            erros.add(controller.getContext().getString(R.string.exploracao_sem_tipo_de_contraste));
        }

        // Both checks run before this return, so every message is collected at once.
        if(erros.size() > 0) return;

        this.ultimoAgendamento = new UltimoAgendamento(this.controller.getContext(), this.user, this.exploracao, this.tipoAccao, this.evento);
        this.ultimoRegisto = new UltimoRegisto(this.controller.getContext(), this.user, this.exploracao, this.tipoAccao, this.evento);

        this.proximoContraste = new Contraste();

        // Take whichever of the last booking and the last record has the later contraste date; on
        // a tie the record is used.
        if(this.ultimoRegisto.contraste.dataContraste.compareTo(this.ultimoAgendamento.contraste.dataContraste) < 0)
            ultimoContraste = this.ultimoAgendamento.contraste;
        else
            ultimoContraste = this.ultimoRegisto.contraste;

        // Four cases set the next contraste's reference tag, type and date. Each also sets
        // diaIncial to ten days after the contraste it is based on, or to today when there is
        // none.
        DateTime diaIncial;
        // No contraste is known at all: the next date stays empty, which sets semContraste below
        // and makes every day from tomorrow selectable.
        if(exploracao.getDataContraste().isEmpty() && ultimoContraste.dataContraste.isEmpty()) {
            proximoContraste.referencia = "primeiro-contraste";
            proximoContraste.tipoContraste = exploracao.getTipoContraste();
            proximoContraste.dataContraste = DateTimeLocal.instance(null); // ao ficar vazia significa que será agendado o proximo contraste
            diaIncial = DateTime.now().withTimeAtStartOfDay();
        } else if(ultimoContraste.dataContraste.hasDateTime() && ultimoContraste.dataContraste.compareTo(exploracao.getContraste().tipoContrasteData) < 0) {
            proximoContraste.referencia = "exploracao-tipo-contraste-data";
            proximoContraste.tipoContraste = exploracao.getContraste().tipoContraste;
            if(ultimoContraste.dataContraste.compareTo(exploracao.getContraste().dataContraste) < 0) {
                proximoContraste.dataContraste = exploracao.getContraste().dataContraste.newInstance();
                proximoContraste.dataContraste.plusDays(intervaloMinimo);
                diaIncial = exploracao.getContraste().dataContraste.getDateTime().plusDays(10).withTimeAtStartOfDay();
            } else {
                proximoContraste.dataContraste = DateTimeLocal.instance(ultimoContraste.dataContraste);
                proximoContraste.dataContraste.plusDays(intervaloMinimo);
                diaIncial = ultimoContraste.dataContraste.getDateTime().plusDays(10).withTimeAtStartOfDay();
            }
        } else if(!ultimoContraste.dataContraste.isEmpty() && ultimoContraste.dataContraste.compareTo(exploracao.getContraste().dataContraste) >= 0) {
            proximoContraste.referencia = "ultimo-contraste-agendamento";
            proximoContraste.tipoContraste = ultimoContraste.tipoContraste.seguinte();
            proximoContraste.dataContraste = ultimoContraste.dataContraste.newInstance();
            proximoContraste.dataContraste.plusDays(intervaloMinimo);
            diaIncial = ultimoContraste.dataContraste.getDateTime().plusDays(10).withTimeAtStartOfDay();
        } else {
            proximoContraste.referencia = "exploracao-contraste";
            proximoContraste.tipoContraste = exploracao.getContraste().tipoContraste;
            proximoContraste.dataContraste = exploracao.getContraste().dataContraste.newInstance();
            proximoContraste.dataContraste.plusDays(intervaloMinimo);
            diaIncial = exploracao.getContraste().dataContraste.getDateTime().plusDays(10).withTimeAtStartOfDay();
        }

        // The new moments follow from the last contraste's moments, stepped through the chosen
        // type and the farm's registration settings.
        proximoContraste.momentoAmostra = proximoContraste.tipoContraste.proximoMomentoAmostra(ultimoContraste.momentoAmostra, exploracao.getTipoRegistoAmostra());
        proximoContraste.momentoProducao = proximoContraste.tipoContraste.proximoMomentoProducao(ultimoContraste.momentoProducao, exploracao.getTipoRegistoProducaoMomento());

        if(proximoContraste.tipoContraste == null || proximoContraste.tipoContraste.isEmpty()) {
            erros.add(controller.getContext().getString(R.string.tipo_de_contraste_desconhecido));
        }
        if(erros.size() > 0) return;

        // An empty date means there is no anchor; each day then forms its own one-day period.
        boolean semContraste = proximoContraste.dataContraste.isEmpty();

        DateTime dataMinima;
        DateTime dataMaxima;
        DateTime dataLimite;
        DateTime contrasteDataMinima;
        DateTime contrasteDataMaxima;

        TipoContraste tipoContraste;
        ContrasteMomento momentoAmostra;
        ContrasteMomento momentoProducao;

        TipoContraste linhaInicialContrasteTipoContraste;
        ContrasteMomento linhaInicialContrasteMomentoAmostra;
        ContrasteMomento linhaInicialContrasteMomentoProducao;
        DateTime linhaInicialContrasteDataMinima;
        DateTime linhaInicialContrasteDataMaxima;

        DateTime hoje = DateTime.now().withTimeAtStartOfDay();
        DateTime amanha = DateTime.now().plusDays(1).withTimeAtStartOfDay();

        int ciclo;
        // With no anchor, windows count from today. With the defaults, dataMaxima is today + 7,
        // and dataLimite and contrasteDataMaxima are today + 32. diaIncial is tomorrow, so ciclo
        // starts at 1.
        if(semContraste) {
            diaIncial = amanha.withTimeAtStartOfDay();
            dataMinima = amanha.withTimeAtStartOfDay();
            dataMaxima = hoje.plusDays(intervaloMaximo - intervaloMinimo).withTimeAtStartOfDay();
            dataLimite = hoje.plusDays(intervaloLimite - intervaloMinimo).withTimeAtStartOfDay();
            contrasteDataMinima = hoje.withTimeAtStartOfDay();
            contrasteDataMaxima = hoje.plusDays(intervaloLimite - intervaloMinimo).withTimeAtStartOfDay();
            tipoContraste = proximoContraste.tipoContraste;
            proximoContraste.dataContraste.newInstance();
            momentoAmostra = ContrasteMomento.instance(proximoContraste.momentoAmostra);
            momentoProducao = ContrasteMomento.instance(proximoContraste.momentoProducao);
            linhaInicialContrasteTipoContraste = proximoContraste.tipoContraste;
            proximoContraste.dataContraste.newInstance();
            linhaInicialContrasteMomentoAmostra = ContrasteMomento.instance(proximoContraste.momentoAmostra);
            linhaInicialContrasteMomentoProducao = ContrasteMomento.instance(proximoContraste.momentoProducao);
            linhaInicialContrasteDataMinima = hoje.withTimeAtStartOfDay();
            linhaInicialContrasteDataMaxima = hoje.plusDays(intervaloMaximo - intervaloMinimo).withTimeAtStartOfDay();
            ciclo = amanha.compareTo(diaIncial) <= 0 ? 1 : 0;
            primeiraData = amanha.withTimeAtStartOfDay();
            primeiraDataFora = amanha.withTimeAtStartOfDay();
            primeiraDataFerias = amanha.withTimeAtStartOfDay();
        } else {
            // Windows are anchored at the next contraste date D: dataMinima is D, dataMaxima is D
            // + (max - min) and dataLimite is D + (limite - min). ciclo starts at 0 when diaIncial
            // is before tomorrow, which needs one more window shift counted from tomorrow before
            // the loop may stop.
            dataMinima = proximoContraste.dataContraste.dateTime.withTimeAtStartOfDay();
            dataMaxima = proximoContraste.dataContraste.dateTime.plusDays(intervaloMaximo - intervaloMinimo).withTimeAtStartOfDay();
            dataLimite = proximoContraste.dataContraste.dateTime.plusDays(intervaloLimite - intervaloMinimo).withTimeAtStartOfDay();
            contrasteDataMinima = proximoContraste.dataContraste.dateTime.withTimeAtStartOfDay();
            contrasteDataMaxima = proximoContraste.dataContraste.dateTime.plusDays(intervaloLimite - intervaloMinimo).withTimeAtStartOfDay();
            linhaInicialContrasteTipoContraste = proximoContraste.tipoContraste;
            proximoContraste.dataContraste.newInstance();
            linhaInicialContrasteMomentoAmostra = ContrasteMomento.instance(proximoContraste.momentoAmostra);
            linhaInicialContrasteMomentoProducao = ContrasteMomento.instance(proximoContraste.momentoProducao);
            linhaInicialContrasteDataMinima = proximoContraste.dataContraste.dateTime.withTimeAtStartOfDay();
            linhaInicialContrasteDataMaxima = proximoContraste.dataContraste.dateTime.plusDays(intervaloMaximo - intervaloMinimo).withTimeAtStartOfDay();
            ciclo = amanha.compareTo(diaIncial) <= 0 ? 1 : 0;
            // Left null so the loop can set it to the first in-window day that is tomorrow or
            // later.
            primeiraData = null;
            primeiraDataFora = ultimoContraste.dataContraste.getDateTime().plusDays(10);
            primeiraDataFerias = proximoContraste.dataContraste.dateTime.withTimeAtStartOfDay();
            tipoContraste = null;
            momentoAmostra = null;
            momentoProducao = null;
        }
        // A missing start, or one at or before the epoch, begins the walk tomorrow instead.
        DateTime dia = diaIncial == null || diaIncial.getMillis() <= 0 ? amanha.withTimeAtStartOfDay() : diaIncial;

        int indice = 1;
        // Days since the base contraste; it starts at 10 because diaIncial is ten days after that
        // contraste.
        int diasDesde = 10;

        ultimaData = null;

        // Each pass stores one day. ciclo counts window shifts that happen from tomorrow on, and
        // the loop only ends at the break below, once ciclo is 2 and the current dataMaxima has
        // been passed.
        while (ciclo <= 2) {
            String strDia = dia.toString("yyyy-MM-dd");
            // Past days point their contraste date at the window start instead of at themselves.
            DateTime diaComContraste = amanha.compareTo(dia) <= 0 ? dia : dataMinima;

            if(semContraste) {
                periodosDiasFerias.add(strDia);
                periodosDias.add(strDia);
            } else if(dataMinima.compareTo(dia) <= 0 && dia.compareTo(dataMaxima) <= 0) {
                periodosDiasFerias.add(strDia);
                if(amanha.compareTo(dia) <= 0) {
                    periodosDias.add(strDia);
                }
                if(primeiraData == null && amanha.compareTo(dia) <= 0) {
                    primeiraData = dia;
                }
            }

            Dia diaInfo = new Dia();
            diaInfo.data = dia;
            diaInfo.dias = diasDesde;
            // A day is outside the allowed gap when its count is below intervaloMinimo or above
            // intervaloMaximo.
            diaInfo.fora = diasDesde < intervaloMinimo || intervaloMaximo < diasDesde;
            diaInfo.periodo.numero = indice;
            diaInfo.eventos = this.controller.calendario.get(strDia).getEventos();

            if(semContraste) {
                // Without an anchor every window field collapses to the day itself, so any day can
                // be picked as the contraste.
                diaInfo.periodo.dataMinima = dia;
                diaInfo.periodo.dataMaxima = dia;
                diaInfo.periodo.dataLimite = dia;
                diaInfo.periodo.intervaloMinimo = intervaloMinimo;
                diaInfo.periodo.intervaloMaximo = intervaloMaximo;
                diaInfo.periodo.intervaloLimite = intervaloLimite;
                diaInfo.periodo.dataContraste = dia;
                diaInfo.periodo.tipoContraste = tipoContraste;
                diaInfo.periodo.momentoAmostra = momentoAmostra;
                diaInfo.periodo.momentoProducao = momentoProducao;
                diaInfo.periodo.contrasteDataMinima = dia;
                diaInfo.periodo.contrasteDataMaxima = dia;
            } else {
                diaInfo.periodo.dataMinima = dataMinima;
                diaInfo.periodo.dataMaxima = dataMaxima;
                diaInfo.periodo.dataLimite = dataLimite;
                diaInfo.periodo.intervaloMinimo = intervaloMinimo;
                diaInfo.periodo.intervaloMaximo = intervaloMaximo;
                diaInfo.periodo.intervaloLimite = intervaloLimite;
                diaInfo.periodo.tipoContraste = linhaInicialContrasteTipoContraste;
                diaInfo.periodo.dataContraste = diaComContraste;
                diaInfo.periodo.momentoAmostra = linhaInicialContrasteMomentoAmostra;
                diaInfo.periodo.momentoProducao = linhaInicialContrasteMomentoProducao;
                diaInfo.periodo.contrasteDataMinima = contrasteDataMinima;
                diaInfo.periodo.contrasteDataMaxima = contrasteDataMaxima;
            }

            calendario.put(strDia, diaInfo);

            // The day advances before the checks below, so they compare against the next day to be
            // stored.
            dia =  dia.plusDays(1).withTimeAtStartOfDay();

            // Example with no anchor and the defaults: the first shift comes at today + 33, ciclo
            // becomes 2 and the window becomes today + 33 to today + 40. The last day stored is
            // therefore today + 40, and ultimaData takes that value.
            if(ciclo >= 2 && dataMaxima.compareTo(dia) < 0) {
                ultimaData = dataMaxima;
                break;
            }

            // Once dataLimite is passed the window moves; dataLimite and dataMinima are computed
            // from the old dataMaxima before it is overwritten. For anchor D with the defaults,
            // the new window is D + 33 to D + 40 with limit D + 65.
            if(dataLimite.compareTo(dia) < 0) {
                dataLimite = dataMaxima.plusDays(intervaloLimite).withTimeAtStartOfDay();
                dataMinima = dataMaxima.plusDays(intervaloMinimo).withTimeAtStartOfDay();
                dataMaxima = dataMaxima.plusDays(intervaloMaximo).withTimeAtStartOfDay();

                indice++;

                // Shifts over past days do not count toward ending the loop.
                if(amanha.compareTo(dia) <= 0) {
                    ciclo++;
                }
            }
            // contrasteDataMaxima starts equal to dataLimite and is reset to the already moved
            // dataLimite here. This block therefore fires on the same day as the window shift and
            // steps to the next contraste type and moments.
            if(contrasteDataMaxima.compareTo(dia) < 0) {
                linhaInicialContrasteTipoContraste = linhaInicialContrasteTipoContraste.seguinte();
                linhaInicialContrasteMomentoAmostra = linhaInicialContrasteTipoContraste.proximoMomentoAmostra(linhaInicialContrasteMomentoAmostra, this.exploracao.getTipoRegistoAmostra());
                linhaInicialContrasteMomentoProducao = linhaInicialContrasteTipoContraste.proximoMomentoProducao(linhaInicialContrasteMomentoProducao, this.exploracao.getTipoRegistoProducaoMomento());
                contrasteDataMinima = contrasteDataMaxima.plusDays(1).withTimeAtStartOfDay();
                contrasteDataMaxima = dataLimite.withTimeAtStartOfDay();
                // Minima is derived from the old Maxima before Maxima is overwritten.
                linhaInicialContrasteDataMinima = linhaInicialContrasteDataMaxima.plusDays(intervaloMinimo).withTimeAtStartOfDay();
                linhaInicialContrasteDataMaxima = linhaInicialContrasteDataMaxima.plusDays(intervaloMaximo).withTimeAtStartOfDay();
            } else if(dia.compareTo(linhaInicialContrasteDataMinima) >= 0) {
                if(linhaInicialContrasteDataMaxima.compareTo(dia) >= 0) {

                }
            }

            diasDesde++;

            // With the defaults the counter climbs to 58, then restarts at 26.
            if(diasDesde > intervaloLimite) {
                diasDesde = intervaloMinimo;
            }
        }
    }

    public UltimoAgendamento getUltimoAgendamento() {
        return ultimoAgendamento;
    }

    public Contraste getUltimoContraste() {
        return ultimoContraste;
    }

    public DateTime getPrimeiraData(int fora) {
        // The fallback is tomorrow at UTC midnight.
        return getPrimeiraData(fora, new DateTime(DateTimeZone.UTC).plusDays(1).withTimeAtStartOfDay());
    }
    public DateTime getPrimeiraData(int fora, DateTime def) {
        // 1 selects primeiraDataFora, 2 selects primeiraDataFerias and any other value selects
        // primeiraData; a null date yields def.
        switch (fora) {
            case 1:
                return primeiraDataFora != null ? primeiraDataFora : def;
            case 2:
                return primeiraDataFerias != null ? primeiraDataFerias : def;
            default:
                return primeiraData != null ? primeiraData : def;
        }
    }

    public DateTime getUltimaData() {
        return ultimaData;
    }

    public LinkedHashMap<String, Dia> getCalendario() {
        return calendario;
    }

    public boolean has() {
        // True only after a load that reached the day loop and stored at least one day.
        return calendario.size() > 0;
    }

    public List<String> getErros() {
        return erros;
    }

    public Dia getDia(Object dia) {
        if(dia == null) return null;
        // Any value DateTimeLocal.instance accepts is reduced to a date string and looked up; an
        // unmatched or empty date gives null.
        String d = DateTimeLocal.instance(dia).str().date();
        if(d == null || d.isEmpty() || !calendario.containsKey(d))
            return null;
        else
            return calendario.get(d);
    }

    public Exploracao getExploracao() {
        return exploracao;
    }

}
