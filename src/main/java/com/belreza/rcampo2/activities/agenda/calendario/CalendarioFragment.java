/*
 * Shows a month or week calendar and, below it, the events of the selected day arranged in three
 * time-of-day slots. The Controller must be given through set before the view is created, because
 * onViewCreated calls controller.setContext. Selecting a day, resuming, or calling reload all end
 * in showEvents, which rebuilds the event column from controller.calendario. Each event row is a
 * CalendarioEvento bound to a ViewBinderHelper, and its taps are forwarded to the controller's
 * AgendaListener. The display mode is toggled by tapping the calendar title and is kept both in
 * the session manager and in the saved instance state.
 */
package com.belreza.rcampo2.activities.agenda.calendario;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.agenda.Agenda;
import com.belreza.rcampo2.lib.agenda.Controller;
import com.belreza.rcampo2.lib.agenda.Estado;
import com.belreza.rcampo2.lib.agenda.Evento;
import com.belreza.rcampo2.lib.agenda.Momento;
import com.belreza.rcampo2.activities.contrasteSalas.SelecionadoDecorator;
import com.belreza.rcampo2.lib.agenda.decorators.EstadoDecorator;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeCustom;
import com.belreza.rcampo2.lib.util.dateTime.DateUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CalendarioFragment extends Fragment
{

    private Context context;
    private Controller controller;

    private SessionManager sessionManager;
    /**
     * One key serves both the session manager and the instance-state bundle.
     */
    private final static String calendarioModoKey = "calendario_modo";

    private LayoutInflater layoutInflater;
    private MaterialCalendarView materialCalendarView;
    private TextView textViewTitulo;
    private LinearLayout linearLayoutMomentos;
    private LinearLayout linearLayoutEventos;
    private TextView textViewSemEventos;
    private TextView[] textViewMomentos;
    private DateTime dateTimeMin;
    private DateTime dateTimeMax;
    private int momentoDefaultHeight;
    /**
     * 6 selects month view. Any other value selects week view, and tapping the title switches
     * between 6 and 1.
     */
    private int calendarMode = 6;

    private ViewBinderHelper viewBinderHelper;

    /**
     * Must be called before the view is created. onViewCreated later replaces the stored context
     * with the fragment's own.
     */
    public void set(Controller controller)
    {
        this.controller = controller;
        this.context = controller.getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        // Replaces the process-wide default time zone with UTC before the layout is inflated. This
        // affects all later java.util date handling in the app.
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        TimeZone.setDefault(timeZone);
        return inflater.inflate(R.layout.agenda_calendario2, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        bundle.putInt(calendarioModoKey, calendarMode);
    }

    /**
     * Precedence: start from the session manager value (6 if absent), then override it with the
     * saved bundle or, failing that, the fragment arguments. For example, session 1, no saved
     * state and arguments holding 6 gives 6. Needs sessionManager, which onViewCreated assigns
     * just before calling this.
     */
    public void restoreInstanceState(Bundle bundle)
    {
        calendarMode = sessionManager.getInt(calendarioModoKey, 6);
        if(bundle == null)
            bundle = getArguments();
        if(bundle != null)
            calendarMode = bundle.getInt(calendarioModoKey, calendarMode);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        this.setHasOptionsMenu(true);

        this.context = this.getContext();
        controller.setContext(this.context);
        this.layoutInflater = LayoutInflater.from(this.context);
        User user = User.instance(context);
        sessionManager = user.getSessionManager();
        this.restoreInstanceState(savedInstanceState);
        materialCalendarView = view.findViewById(R.id.calendario);
        // First day of the current month at UTC midnight. For a day in month 5, the minimum
        // becomes the first day of month 3. The maximum becomes the last day of month 8, but only
        // the minimum is applied to the widget.
        DateTime dateTimeToday = new DateTime(DateTimeZone.UTC).withDayOfMonth(1).withTimeAtStartOfDay();
        this.dateTimeMin = dateTimeToday.minusMonths(2).withTimeAtStartOfDay();
        this.dateTimeMax = dateTimeToday.plusMonths(4).minusDays(1).withTimeAtStartOfDay();
        CalendarDay calendarDayMin = DateUtil.from(this.dateTimeMin);
        materialCalendarView.state()
                .edit()
                .setMinimumDate(calendarDayMin)
                .commit();

        materialCalendarView.setOnTitleClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setCalendarioModo(calendarMode == 6 ? 1 : 6);
            }
        });

        materialCalendarView.setOnDateChangedListener(new OnDateSelectedListener()
        {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget,
                    @NonNull CalendarDay date, boolean selected)
            {
                // Any date the user taps rebuilds the event list for that day.
                CalendarioFragment.this.showEvents(date);
            }
        });

        materialCalendarView.setOnMonthChangedListener(new OnMonthChangedListener()
        {
            @Override
            public void onMonthChanged(MaterialCalendarView widget, CalendarDay date)
            {

            }
        });

        // One decorator marks the selection. Three more colour days by event state: requested
        // (PEDIDO), approved (APROVADO) and refused (RECUSADO).
        materialCalendarView.addDecorator(new SelecionadoDecorator(context));
        materialCalendarView.addDecorator(new EstadoDecorator(context, controller, Estado.PEDIDO));
        materialCalendarView.addDecorator(new EstadoDecorator(context, controller, Estado.APROVADO));
        materialCalendarView.addDecorator(new EstadoDecorator(context, controller, Estado.RECUSADO));

        textViewTitulo = view.findViewById(R.id.titulo);
        textViewSemEventos = view.findViewById(R.id.noEvents);
        linearLayoutMomentos = view.findViewById(R.id.momentos);
        linearLayoutEventos = view.findViewById(R.id.eventos);
        // showEvents indexes this array by momento.ordinal()-1. Its order must therefore match
        // Momento constants with ordinals 1, 2 and 3, and a momento with ordinal 0 would index -1.
        textViewMomentos = new TextView[]{
            view.findViewById(R.id.manha),
            view.findViewById(R.id.intermedio),
            view.findViewById(R.id.tarde),
        };

        // Fixed 90 dp height for each slot label, converted to pixels once here.
        momentoDefaultHeight = UIUtil.convertDpToPixels(context, 90);

        // Applies the restored mode only after the calendar view has been found.
        setCalendarioModo(calendarMode);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // Expects the menu to already contain the changeView item. This fragment only swaps its
        // icon.
        menu.findItem(R.id.changeView).setIcon(R.drawable.icons8_checklist);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, so the decorators and the event list pick up changes made on
        // other screens.
        this.reload();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }

    public void reload()
    {
        // With no selection, the one-argument reload falls back to today.
        this.reload(this.materialCalendarView.getSelectedDate());
    }

    public void reload(CalendarDay calendarDay)
    {
        if(calendarDay == null)
            calendarDay = CalendarDay.today();

        // The selection and the visible page are moved only when the day differs from the current
        // selection. setCurrentDate scrolls the calendar to that day's month or week.
        CalendarDay current = this.materialCalendarView.getSelectedDate();
        // if the given day is already selected, the selection stays the same
        if(current == null || !current.equals(calendarDay))
        {
            this.materialCalendarView.setSelectedDate(calendarDay);
            materialCalendarView.setCurrentDate(calendarDay);
        }

        // Decorators are re-evaluated on every reload, so state colours follow the controller's
        // current data.
        materialCalendarView.invalidateDecorators();

        showEvents(calendarDay);
    }

    private void showEvents(CalendarDay calendarDay)
    {
        // The title shows the ISO date followed by the weekday name.
        DateTimeBase dia = DateTimeCustom.instance(calendarDay);
        String titulo = dia.str().toString("yyyy-MM-dd, EEEE", false);
        textViewTitulo.setText(titulo);

        // LinkedHashMap keeps the controller's insertion order. Rows are therefore stacked in that
        // order, one 0.33 weight slot per momento.
        LinkedHashMap<Momento, List<Evento>> momentosEventos = controller.calendario.get(dia).getMomentosEventos();

        linearLayoutEventos.removeAllViews();

        // A fresh helper per rebuild drops the bindings of the rows removed just above.
        viewBinderHelper = new ViewBinderHelper();

        Evento eventoPrevious = null;
        LinearLayout linearLayoutEvento = null;

        for(Momento momento : momentosEventos.keySet())
        {
            TextView textViewMomento = textViewMomentos[momento.ordinal()-1];
            textViewMomento.setHeight(momentoDefaultHeight);
            List<Evento> eventos = momentosEventos.get(momento);
            // An empty momento gets an invisible 0.33 weight placeholder so the later events stay
            // aligned with their slot labels. Resetting eventoPrevious stops an event from being
            // merged across the gap.
            if(eventos.isEmpty())
            {
                TextView noEvents = new TextView(context);
                noEvents.setVisibility(View.INVISIBLE);
                noEvents.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.33f));
                linearLayoutEventos.addView(noEvents);
                eventoPrevious = null;
            }
            else
            {
                for(Evento evento : eventos)
                {
                    // The same Evento instance in consecutive momentos reuses its container and
                    // widens it to 0.66 weight, instead of adding a second row.
                    if(eventoPrevious != null && eventoPrevious == evento)
                    {
                        // The previous row (event) actually covered 0,33 vertical space, and this new row (event)
                        // is another momento that is covered by evento, so we only add +0,33 vertical space.
                        linearLayoutEvento.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.66f));
                    }
                    else
                    {
                        // A new container with the state's colour as background takes one slot
                        // (0.33 weight) and holds the row's swipe layout.
                        linearLayoutEvento = new LinearLayout(context);
                        linearLayoutEvento.setOrientation(LinearLayout.VERTICAL);
                        linearLayoutEvento.setGravity(Gravity.CENTER);
                        linearLayoutEvento.setBackgroundColor(evento.getEstado().getColor2(context));
                        linearLayoutEvento.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.33f));
                        // Each callback first closes the tapped swipe row, then forwards to the
                        // controller's listener when one is set. A row tap sends onShow with the
                        // event's holding, cancel sends onDelete, and modify sends onEdit.
                        CalendarioEvento calendarioEvento = new CalendarioEvento(context, layoutInflater.inflate(R.layout.agenda_calendario_row2, linearLayoutEventos, false), evento, new CalendarioEvento.Listener()
                        {
                            @Override
                            public void onRowClick(Evento evento, String identifier)
                            {
                                viewBinderHelper.closeLayout(identifier);
                                Agenda.AgendaListener listener = controller.getListener();
                                if(listener != null)
                                    listener.onShow(evento, evento.getExploracao());
                            }

                            @Override
                            public void onCancel(Evento evento, String identifier)
                            {
                                viewBinderHelper.closeLayout(identifier);
                                Agenda.AgendaListener listener = controller.getListener();
                                if(listener != null)
                                    listener.onDelete(evento);
                            }

                            @Override
                            public void onEdit(Evento evento, String identifier)
                            {
                                viewBinderHelper.closeLayout(identifier);
                                Agenda.AgendaListener listener = controller.getListener();
                                if(listener != null)
                                    listener.onEdit(evento);
                            }
                        });
                        SwipeRevealLayout swipeRevealLayout = calendarioEvento.getSwipeRevealLayout();
                        // Binding works only after construction, because the CalendarioEvento
                        // constructor's fetch sets the identifier.
                        viewBinderHelper.bind(swipeRevealLayout, calendarioEvento.getIdentifier());
                        linearLayoutEvento.addView(swipeRevealLayout);
                        linearLayoutEventos.addView(linearLayoutEvento);
                    }
                    eventoPrevious = evento;
                }
            }
        }
    }

    /**
     * Stores the mode in the field and the session manager, then sets the calendar's display mode
     * and height. In month view the calendar takes the remaining space (height 0, weight 1). In
     * week view it wraps its content with a 5 px bottom margin.
     */
    private void setCalendarioModo(int calendarMode)
    {
        this.calendarMode = calendarMode;
        sessionManager.put(calendarioModoKey, calendarMode);
        materialCalendarView.state().edit().setCalendarDisplayMode(calendarMode == 6 ? CalendarMode.MONTHS : CalendarMode.WEEKS).commit();
        LinearLayout.LayoutParams layoutParams;
        if(calendarMode == 6)
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        else
        {
            layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            layoutParams.bottomMargin = 5;
        }
        materialCalendarView.setLayoutParams(layoutParams);
    }

}
