/*
 * Stand-in for the material-calendarview 2.x library (com.prolificinteractive.materialcalendarview):
 * the registry serves only 1.4.3, whose API differs. Written for this app from its callers.
 */
package com.prolificinteractive.materialcalendarview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDate;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

/**
 * A month or week calendar, weeks starting on Monday: a title (the month and year, which can be
 * clicked) between previous and next buttons, the weekday names, and the days. A tap selects a day
 * and tells the date listener; a long press tells the long-click listener. Days outside the
 * minimum and maximum dates, or disabled by a decorator, cannot be chosen.
 */
public class MaterialCalendarView extends LinearLayout {

    private static final int ROWS = 6;

    private final TextView title;
    private final Button previous, next;
    private final List<DayView> days = new ArrayList<>();
    private final List<LinearLayout> weeks = new ArrayList<>();
    private final List<DayViewDecorator> decorators = new ArrayList<>();
    private CalendarMode mode = CalendarMode.MONTHS;
    private CalendarDay minimum, maximum, selected;
    private LocalDate page = LocalDate.now().withDayOfMonth(1);
    private OnDateSelectedListener onDateSelected;
    private OnDateLongClickListener onDateLongClick;
    private OnMonthChangedListener onMonthChanged;

    public MaterialCalendarView(Context context) {
        this(context, null);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float dp = context.getResources().getDisplayMetrics().density;

        LinearLayout bar = new LinearLayout(context);
        previous = new Button(context);
        previous.setText("<");
        // Pages change only through these two buttons. The library also moves between pages by
        // swiping.
        previous.setOnClickListener(v -> move(-1));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        next = new Button(context);
        next.setText(">");
        next.setOnClickListener(v -> move(1));
        bar.addView(previous, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        bar.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        bar.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout names = new LinearLayout(context);
        String[] shortWeekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            // Weekday names are always put in Monday-first order, to match the grid built in
            // show().
            name.setText(shortWeekdays[i == 6 ? 1 : i + 2]);
            names.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(names, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int r = 0; r < ROWS; r++) {
            LinearLayout week = new LinearLayout(context);
            for (int c = 0; c < 7; c++) {
                DayView day = new DayView(context);
                // Each day cell is fixed at 44 dp high. The library lets the tile size be set.
                week.addView(day, new LayoutParams(0, (int) (44 * dp), 1));
                days.add(day);
            }
            weeks.add(week);
            addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        show();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        onDateSelected = listener;
    }

    public void setOnDateLongClickListener(OnDateLongClickListener listener) {
        onDateLongClick = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        onMonthChanged = listener;
    }

    public void setOnTitleClickListener(View.OnClickListener listener) {
        title.setOnClickListener(listener);
    }

    public CalendarDay getSelectedDate() {
        return selected;
    }

    /** Selects the day without telling the date listener. */
    public void setSelectedDate(CalendarDay day) {
        selected = day;
        show();
    }

    public void clearSelection() {
        setSelectedDate(null);
    }

    /** Shows the page that holds the day. */
    public void setCurrentDate(CalendarDay day) {
        if (day != null) setPage(pageOf(day.getDate()));
    }

    public void addDecorator(DayViewDecorator decorator) {
        decorators.add(decorator);
        show();
    }

    public void removeDecorators() {
        decorators.clear();
        show();
    }

    /** Asks every decorator again, after the data they read has changed. */
    public void invalidateDecorators() {
        show();
    }

    public State state() {
        return new State(mode, minimum, maximum);
    }

    /** The calendar's mode and date limits; edit() changes them. */
    public class State {
        final CalendarMode mode;
        final CalendarDay minimum, maximum;

        State(CalendarMode mode, CalendarDay minimum, CalendarDay maximum) {
            this.mode = mode;
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public StateBuilder edit() {
            return new StateBuilder(this);
        }
    }

    /** Collects changes to the state; commit() applies them. */
    public class StateBuilder {
        private CalendarMode mode;
        private CalendarDay minimum, maximum;

        StateBuilder(State state) {
            mode = state.mode;
            minimum = state.minimum;
            maximum = state.maximum;
        }

        public StateBuilder setMinimumDate(CalendarDay day) {
            minimum = day;
            return this;
        }

        public StateBuilder setMaximumDate(CalendarDay day) {
            maximum = day;
            return this;
        }

        public StateBuilder setCalendarDisplayMode(CalendarMode calendarMode) {
            mode = calendarMode;
            return this;
        }

        public void commit() {
            MaterialCalendarView.this.mode = mode;
            MaterialCalendarView.this.minimum = minimum;
            MaterialCalendarView.this.maximum = maximum;
            page = pageOf(selected != null ? selected.getDate() : page);
            show();
        }
    }

    private LocalDate pageOf(LocalDate date) {
        if (mode == CalendarMode.MONTHS) return date.withDayOfMonth(1);
        return date.minusDays(date.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue());
    }

    private LocalDate pageEnd(LocalDate start) {
        return mode == CalendarMode.MONTHS ? start.plusMonths(1).minusDays(1) : start.plusDays(6);
    }

    private boolean allowed(LocalDate start) {
        return (minimum == null || !pageEnd(start).isBefore(minimum.getDate()))
                && (maximum == null || !start.isAfter(maximum.getDate()));
    }

    private void move(int step) {
        LocalDate to = mode == CalendarMode.MONTHS ? page.plusMonths(step) : page.plusWeeks(step);
        if (allowed(to)) setPage(to);
    }

    private void setPage(LocalDate start) {
        boolean changed = !start.equals(page);
        page = start;
        show();
        if (changed && onMonthChanged != null) onMonthChanged.onMonthChanged(this, CalendarDay.from(page));
    }

    private boolean inRange(LocalDate date) {
        return (minimum == null || !date.isBefore(minimum.getDate()))
                && (maximum == null || !date.isAfter(maximum.getDate()));
    }

    /** Lays the page's days out and decorates them. */
    private void show() {
        String[] months = DateFormatSymbols.getInstance().getMonths();
        title.setText(months[page.getMonthValue() - 1] + " " + page.getYear());
        previous.setEnabled(allowed(mode == CalendarMode.MONTHS ? page.minusMonths(1) : page.minusWeeks(1)));
        next.setEnabled(allowed(mode == CalendarMode.MONTHS ? page.plusMonths(1) : page.plusWeeks(1)));
        // Weeks always start on Monday here. The library lets the first day of the week be chosen
        // through state().edit().setFirstDayOfWeek().
        LocalDate first = page.minusDays(page.getDayOfWeek().getValue() - DayOfWeek.MONDAY.getValue());
        for (int r = 0; r < ROWS; r++) {
            weeks.get(r).setVisibility(mode == CalendarMode.WEEKS && r > 0 ? GONE : VISIBLE);
        }
        for (int i = 0; i < days.size(); i++) {
            LocalDate date = first.plusDays(i);
            boolean onPage = mode == CalendarMode.WEEKS || date.getMonthValue() == page.getMonthValue();
            days.get(i).bind(CalendarDay.from(date), onPage);
        }
    }

    /** One day of the grid. */
    private class DayView extends CheckedTextView {
        private CalendarDay day;
        private boolean choosable;

        DayView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setOnClickListener(v -> {
                if (!choosable) return;
                // Only one date can be selected, and the listener is always told it became
                // selected. The library also offers multiple and range selection through
                // setSelectionMode.
                selected = day;
                show();
                if (onDateSelected != null) onDateSelected.onDateSelected(MaterialCalendarView.this, day, true);
            });
            setOnLongClickListener(v -> {
                if (!choosable || onDateLongClick == null) return false;
                onDateLongClick.onDateLongClick(MaterialCalendarView.this, day);
                return true;
            });
        }

        void bind(CalendarDay day, boolean onPage) {
            this.day = day;
            setVisibility(onPage ? VISIBLE : INVISIBLE);
            DayViewFacade facade = new DayViewFacade();
            for (DayViewDecorator decorator : decorators) {
                if (decorator.shouldDecorate(day)) decorator.decorate(facade);
            }
            SpannableString label = new SpannableString(String.valueOf(day.getDay()));
            for (Object span : facade.spans) {
                label.setSpan(span, 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            setText(label);
            choosable = onPage && inRange(day.getDate()) && !Boolean.TRUE.equals(facade.disabled);
            setEnabled(choosable);
            setTextColor(choosable ? Color.BLACK : Color.LTGRAY);
            boolean isSelected = day.equals(selected);
            setChecked(isSelected);
            setBackground(isSelected && facade.selection != null ? facade.selection : facade.background);
            // With no selection drawable from a decorator, the selected day is marked only by red
            // text. The library draws its own selection circle by default.
            if (isSelected && facade.selection == null) setTextColor(Color.RED);
        }
    }
}
