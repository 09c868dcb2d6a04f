/*
 * Drives the date picker on the appointment screen, together with the event-type and motive
 * spinners. The motive list comes from a database query, and the event-type list is built in code,
 * with one option present only for some users. Choosing a date writes the matching Dia into the
 * shared Agendamento. Choosing it again, or long-pressing any date, lists that day's requested and
 * approved events. load sets the event type back to id 0, applies the date range, selects the
 * first valid date and rebuilds all decorators. The constructor then restores the month on display
 * and the saved day on top of that.
 */
package com.belreza.rcampo2.activities.agenda.agendar;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateLongClickListener;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.agenda.Dia;
import com.belreza.rcampo2.lib.agenda.Estado;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda.Eventos;
import com.belreza.rcampo2.lib.agenda.MesAno;
import com.belreza.rcampo2.activities.contrasteSalas.SelecionadoDecorator;
import com.belreza.rcampo2.lib.agenda.decorators.DiaDecorator;
import com.belreza.rcampo2.lib.agenda.decorators.OnExtraPeriodoDecorator;
import com.belreza.rcampo2.lib.agenda.decorators.OnNormalPeriodoDecorator;
import com.belreza.rcampo2.lib.agenda2.Agendamento;
import com.belreza.rcampo2.lib.agenda3.Calendario;
import com.belreza.rcampo2.lib.util.dateTime.DateUtil;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ViewCalendario {
    private Context context;
    private User user;

    private Records tiposEventos = new Records();
    private Records bovinforMotivos = new Records();

    private MaterialCalendarView materialCalendarView;
    private Agendamento agendamento;
    private Spinner spinnerTipoEvento, spinnerBovinforMotivo;
    private View viewBovinforMotivo;
    private OnNormalPeriodoDecorator onNormalPeriodoDecorator;
    private OnExtraPeriodoDecorator onExtraPeriodoDecorator;

    public ViewCalendario(View view, Agendamento agendamento) {
        context = view.getContext();
        user = User.instance(context);
        this.agendamento = agendamento;

        // datepicker
        materialCalendarView = view.findViewById(R.id.calendario);
        materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // The day stored before this selection is captured first, so a tap on the day that
                // was already chosen also shows its info.
                CalendarDay controllerDia = agendamento.getDia().toCalendarDay();
                Dia dia = agendamento.getController().calendario.get(date);
                agendamento.setDia(dia);
                if (controllerDia != null && controllerDia.equals(date))
                    showInfo(date);
            }
        });

        materialCalendarView.setOnDateLongClickListener(new OnDateLongClickListener() {
            @Override
            public void onDateLongClick(MaterialCalendarView widget, CalendarDay date) {
                showInfo(date);
            }
        });

        viewBovinforMotivo = view.findViewById(R.id.bovinfor_motivo);
        spinnerBovinforMotivo = view.findViewById(R.id.bovinfor_motivo_id);
        spinnerBovinforMotivo.setAdapter(null);
        String sql = "SELECT * FROM bovinfor_motivos ORDER BY text";
        // The adapter below is built from these same records in the same order, so a spinner
        // position is also an index into bovinforMotivos.
        bovinforMotivos = user.getDatabase().query(sql);
        ArrayList<String> aux = bovinforMotivos.toArrayList("text");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, aux);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBovinforMotivo.setAdapter(adapter);
        spinnerBovinforMotivo.invalidate();
        spinnerBovinforMotivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Record record = bovinforMotivos.get(position);
                agendamento.setBovinforMotivo(record.getAsInt("id"),record.getOpt("text"));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // tipos de evento
        spinnerTipoEvento = view.findViewById(R.id.tipoEvento);
        spinnerTipoEvento.setAdapter(null);
        // Event type ids are 0, optionally 1, and 2. Without the special-marking option, position
        // 1 holds id 2, so lookups always go by id and never assume position equals id.
        Record record = new Record();
        record.add("id", 0);
        record.add("text", context.getString(R.string.marcar_no_intervalo_valido));
        tiposEventos.add(record);
        if(user.isContrasteMarcacaoEspecial()) {
            record = new Record();
            record.add("id", 1);
            record.add("text", context.getString(R.string.marcacao_especial));
            tiposEventos.add(record);
        }
        record = new Record();
        record.add("id", 2);
        record.add("text", context.getString(R.string.marcar_nao_contraste));
        tiposEventos.add(record);
        ArrayList<String> aux2 = tiposEventos.toArrayList("text");
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, aux2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTipoEvento.setAdapter(adapter2);
        spinnerTipoEvento.invalidate();
        spinnerTipoEvento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int tipoEvento = getTipoEventoId(position);
                // The motive row is shown only for event type id 2.
                viewBovinforMotivo.setVisibility(tipoEvento == 2 ? View.VISIBLE : View.GONE);
                agendamento.setTipoEvento(tipoEvento);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // load must come first, because it resets the event type and the selected date that the
        // steps below then override.
        this.load();

        final MesAno showMonth = this.agendamento.getShowMonth();
        if(showMonth.isDefined())
            materialCalendarView.setCurrentDate(showMonth.getCalendarDay());
        Dia dia = agendamento.getDia();
        // Preselects the motive whose id is 1.
        spinnerBovinforMotivo.setSelection(getBovinforMotivoPosition(1));

        if(dia != null && dia.isDefined()) {
            DateTime data = agendamento.getDia().getDateTime();
            Calendario calendarioLib = agendamento.getCalendario();
            com.belreza.rcampo2.lib.agenda2.Dia ndia = calendarioLib.getDia(data);
            // The saved day is not selected when the calendar has no entry for it.
            if(ndia == null) return;
            // A day outside the valid interval switches the event type to id 1.
            if(ndia.fora || agendamento.isForaDoIntervalo())
                spinnerTipoEvento.setSelection(getTipoEventoPosition(1));
            select(data);
        }
    }

    private int getTipoEventoId(int position) {
        // Any position outside the list maps to id 0.
        if (position < 0 || tiposEventos == null || tiposEventos.size() == 0 || position >= tiposEventos.size())
            return 0;
        else
            return tiposEventos.get(position).getAsInt("id");
    }

    private int getTipoEventoPosition(int id) {
        // Returns -1 when the id is not in the list.
        if (id < 0 || tiposEventos == null || tiposEventos.size() == 0) return -1;
        for(int i = 0; i < tiposEventos.size(); ++i)
            if(tiposEventos.get(i).getAsInt("id") == id)
                return i;
        return -1;
    }

    private int getBovinforMotivoPosition(int id) {
        if (id < 0 || bovinforMotivos == null || bovinforMotivos.size() == 0) return -1;
        for(int i = 0; i < bovinforMotivos.size(); ++i)
            if(bovinforMotivos.get(i).getAsInt("id") == id)
                return i;
        return -1;
    }

    private void showInfo(CalendarDay date) {
        Dia dia = agendamento.getController().calendario.get(date);
        Eventos eventos = dia.getEventos();
        if(eventos != null && eventos.size() > 0) {
            String texto = "";
            for(int i=0; i<eventos.size(); ++i) {
                Evento evento = eventos.getPosition(i);
                // Only events in the PEDIDO or APROVADO state are listed, each followed by a blank
                // line; the dialog appears only if at least one matches.
                if(evento.is(Estado.PEDIDO) || evento.is(Estado.APROVADO)) {
                    texto += evento + "\n\n";
                }
            }
            if(!texto.isEmpty()) {
                Shared.with(context).getAlerts().showDialog(
                    dia.getDateTime().toString("d 'de' MMMM"),
                    texto);
            }
        }
    }

    public void refreshDecorators() {
        // The extra-period decorator is null until load has got past its early return, so there is
        // nothing to refresh before then.
        if(onExtraPeriodoDecorator == null)
            return;
        boolean enableExtra = agendamento.shouldEnableExtra();
        onExtraPeriodoDecorator.setEnableExtra(enableExtra);
        materialCalendarView.invalidateDecorators();
    }

    public void select(DateTime dateTime) {
        CalendarDay day = DateUtil.from(dateTime);
        materialCalendarView.setSelectedDate(day);
        materialCalendarView.setCurrentDate(day);
    }

    public DateTime selected() {
        CalendarDay selectedDate = materialCalendarView.getSelectedDate();
        if(selectedDate != null)
            return DateUtil.from(selectedDate);
        else
            return new DateTime(DateTimeZone.UTC).plusDays(1).withTimeAtStartOfDay();
    }

    public void loadDataMinimaMaxima(int tipoEvento) {
        Calendario calendarioLib = agendamento.getCalendario();

        // Only the first date depends on the event type; the last date is the same for every type.
        DateTime primeiraData = calendarioLib.getPrimeiraData(tipoEvento);
        DateTime ultimaData = calendarioLib.getUltimaData();
        CalendarDay dataMinima = DateUtil.from(primeiraData);
        CalendarDay dataMaxima = DateUtil.from(ultimaData);

        materialCalendarView.state().edit()
                .setMinimumDate(dataMinima)
                .setMaximumDate(dataMaxima)
                .commit();
    }

    public void load() {
        // Removing all decorators first stops them from stacking up, since load runs again on
        // every farm or action change.
        materialCalendarView.removeDecorators();

        int position = getTipoEventoPosition(0);
        spinnerTipoEvento.setSelection(position);
        this.loadDataMinimaMaxima(0);

        Calendario calendarioLib = agendamento.getCalendario();
        DateTime data = calendarioLib.getPrimeiraData(0);
        this.select(data);
        // The selection decorator is added even when there is no calendar data, before the early
        // return.
        materialCalendarView.addDecorator(new SelecionadoDecorator(context));

        if(!calendarioLib.has()) return;

        // One decorator is added for each day the calendar library holds.
        for(com.belreza.rcampo2.lib.agenda2.Dia ndia : calendarioLib.getCalendario().values()) {
            DiaDecorator diaDecorator = new DiaDecorator(ndia);
            materialCalendarView.addDecorator(diaDecorator);
        }

        onNormalPeriodoDecorator = new OnNormalPeriodoDecorator(context, calendarioLib);
        materialCalendarView.addDecorator(onNormalPeriodoDecorator);

        // Its extra-period state starts from shouldEnableExtra and is later switched by
        // refreshDecorators.
        onExtraPeriodoDecorator = new OnExtraPeriodoDecorator(context, calendarioLib, agendamento.shouldEnableExtra());
        materialCalendarView.addDecorator(onExtraPeriodoDecorator);
    }
}
