/*
 * Binds the exploracao autocomplete field to an Agendamento, reading its current exploracao into
 * the field and writing back each pick or clear. Suggestions come from an adapter whose filter
 * searches the controller's Exploracoes with the agendamento's action type and the typed text. The
 * isDisable flag is set once at the end of the constructor, and the touch handler and setLock both
 * read it. If the agendamento already holds a defined exploracao, the field is disabled for this
 * screen; otherwise a picked item only locks focus and the clear icon can unlock it.
 */
package com.belreza.rcampo2.activities.agenda.agendar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.agenda.Exploracoes;
import com.belreza.rcampo2.lib.agenda2.Agendamento;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.ui.AutoCompleteTextView;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;

public class ViewExploracao {

    private Context context;
    private Agendamento agendamento;

    private AutoCompleteTextView autoCompleteTextView;
    private ImageView imageViewListarTodasAsExploracoes;
    /**
     * True when the agendamento started with a defined exploracao; only setDisable writes it, and
     * it is called only from the constructor.
     */
    private boolean isDisable;

    public ViewExploracao(View view, Agendamento agendamento) {
        this.context = view.getContext();
        this.agendamento = agendamento;

        this.autoCompleteTextView = view.findViewById(R.id.exploracao);
        this.autoCompleteTextView.setText(this.agendamento.getExploracao().toString());
        this.autoCompleteTextView.setHorizontallyScrolling(true);
        this.autoCompleteTextView.setDropDownVerticalOffset(autoCompleteTextView.getBottom() + 1);

        this.autoCompleteTextView.setAdapter(new ArrayAdapter(context, R.layout.support_simple_spinner_dropdown_item) {

            // Full list searched on every filter pass; filter holds the latest search result and
            // starts empty, so the dropdown has no rows until the first filtering.
            private com.belreza.rcampo2.lib.agenda.Exploracoes exploracoes = agendamento.getController().exploracoes;
            private com.belreza.rcampo2.lib.agenda.Exploracoes filter = new com.belreza.rcampo2.lib.agenda.Exploracoes();

            @Override
            public int getCount() {
                return filter.size();
            }

            @Override
            public Object getItem(int position) {
                // Rows come from the filter result, not from ArrayAdapter's own list, which is
                // never filled.
                return filter.getPosition(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Exploracao exploracao = (com.belreza.rcampo2.lib.agenda.Exploracao)getItem(position);
                // super supplies the inflated or recycled TextView for the dropdown item layout;
                // its text is then set from the filtered exploracao.
                TextView textView = (TextView)super.getView(position, convertView, parent);
                textView.setText(exploracao.toString());
                return textView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                Exploracao exploracao = (com.belreza.rcampo2.lib.agenda.Exploracao)getItem(position);
                TextView textView = (TextView)super.getDropDownView(position, convertView, parent);
                textView.setText(exploracao.toString());
                return textView;
            }

            @Override
            public long getItemId(int position) {
                return filter.getPosition(position).getId();
            }

            @Override
            public Filter getFilter() {
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence charSequence) {
                        FilterResults filterResults = new FilterResults();
                        Exploracoes values = exploracoes.search(agendamento.getTipoAccao(), charSequence == null ? "" : charSequence.toString());
                        filterResults.values = values;
                        filterResults.count = values.size();
                        return filterResults;
                    }

                    @Override
                    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                        Exploracoes values = (Exploracoes)filterResults.values;
                        filter = values;
                        if (filterResults.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                };
            }
        });

        this.autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                com.belreza.rcampo2.lib.agenda.Exploracao exploracao = null;
                // Any failure while reading the item leaves exploracao null, so an empty
                // Exploracao is stored instead; moving the selection to 0 shows the start of a
                // long name in the horizontally scrolling field.
                try {
                    exploracao = (com.belreza.rcampo2.lib.agenda.Exploracao)adapterView.getAdapter().getItem(i);
                    Keyboard.hide(autoCompleteTextView);
                    autoCompleteTextView.setSelection(0);
                } catch (Exception e) {
                }
                if (exploracao == null) {
                    exploracao = new com.belreza.rcampo2.lib.agenda.Exploracao();
                }
                // A defined pick turns off focus and cursor so the text can't be typed over; the
                // clear icon re-enables them.
                setLock(exploracao.isDefined());
                agendamento.setExploracao(exploracao);
            }
        });

        this.autoCompleteTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener always returns false, so normal touch handling (focus, cursor)
                // still runs after it.
                if (
                        ViewExploracao.this.isDisable
                        || event.getAction() != MotionEvent.ACTION_DOWN
                        || v == null
                        || !(v instanceof TextView)
                        ) {
                    return false;
                }
                if (!v.isEnabled()) {
                    Keyboard.hide(v);
                    return false;
                }
                final TextView editText = (TextView) v;
                // Index 2 is the right-hand compound drawable, the clear icon that setDisable adds
                // while the field is editable.
                final Drawable drawableRight = editText.getCompoundDrawables()[2];
                if (drawableRight == null) {
                    return false;
                }
                // toque no ícone de limpar à direita
                int x = editText.getWidth() - drawableRight.getBounds().width();
                // Hit area is the icon's width measured from the right edge, padding ignored: with
                // width 400 and a 48-wide icon, touches at x >= 352 clear the field.
                if (event.getX() >= x) {
                    editText.setText(null);
                    // Undoes any focus and cursor lock left by setLock after an earlier pick.
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    editText.setCursorVisible(true);
                    // limpa a exploração
                    agendamento.setExploracao(new com.belreza.rcampo2.lib.agenda.Exploracao());
                    editText.requestFocus();
                }
                return false;
            }
        });

        this.imageViewListarTodasAsExploracoes = (ImageView) view.findViewById(R.id.listarTodasAsExploracoes);
        imageViewListarTodasAsExploracoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Keyboard.hide(view);
                autoCompleteTextView.showAll();
            }
        });

        // Must run after the list-all image is found, since setDisable changes its visibility.
        Exploracao exploracao = agendamento.getExploracao();
        setDisable(exploracao != null && exploracao.isDefined());
    }

    /**
     * Full lock: disables the field, drops the clear icon and hides the list-all button, so the
     * exploracao cannot be changed from this view.
     */
    private void setDisable(boolean disable) {
        isDisable = disable;
        autoCompleteTextView.setEnabled(!disable);
        autoCompleteTextView.setFocusable(!isDisable);
        autoCompleteTextView.setFocusableInTouchMode(!isDisable);
        autoCompleteTextView.setCursorVisible(!isDisable);
        autoCompleteTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, isDisable ? 0 : R.drawable.places_ic_clear, 0);
        this.imageViewListarTodasAsExploracoes.setVisibility(isDisable ? View.GONE : View.VISIBLE);
    }

    /**
     * Soft lock that keeps the field enabled and the clear icon shown; it has no effect once
     * setDisable has disabled the field.
     */
    private void setLock(boolean lock) {
        if (!isDisable) {
            autoCompleteTextView.setFocusable(!lock);
            autoCompleteTextView.setFocusableInTouchMode(!lock);
            autoCompleteTextView.setCursorVisible(!lock);
        }
    }

}
