/*
 * Shows a list of Records inside the AlertsDialog content area, with an optional message and a
 * search box for long lists. Records given to fetch are kept as original and, unless an item
 * listener is set, transformed once through the collected formats into the cached current set.
 * show hands that set to the adapter and then passes the inflated layout to the parent's
 * show(View). Typing in the search box filters current on a background AsyncTask and sends the
 * matches and the query to the adapter. fetch and the format methods dismiss any open dialog and
 * clear the cache, so they belong before show.
 */
package com.belreza.rcampo2.lib.ui.alertsdialog;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class AlertsDialogList extends AlertsDialog implements AlertsDialogInterface.OnSelectListener {

    /**
     * Optional text above the list; show reveals the message view only when this is non-empty.
     */
    private String message;
    private RecyclerView recyclerView;
    private TextBox textBox;
    private TextView tvMessage;
    /**
     * Format strings by position: index 0 for the id, 1 for the text, 2 onward for subtexts;
     * positions never set hold null.
     */
    private final List<String> formats = new ArrayList<>();
    /**
     * original is the set passed to fetch; current caches what getCurrent derived from it, and
     * search results never replace it, so every search starts from the full derived set.
     */
    private Records original, current;
    private View content;
    /**
     * The latest search task, cancelled when the next keystroke starts a new one.
     */
    private AsyncTask<Records, Void, Records> asyncTask;
    private final Object objectLoading = new Object();
    private AppCompatActivity appCompatActivity;
    private final AlertsDialogListAdapter alertsDialogListAdapter;

    /* -------------- CONSTRUCTOR CONSTRUCTOR CONSTRUCTOR --------------*/

    // Construtor - # título da popup
    public AlertsDialogList(Context context, Object reference) {
        super(context, reference);
        // The adapter receives this instance at construction; the highlight, listener and item
        // methods below forward to it.
        alertsDialogListAdapter = new AlertsDialogListAdapter(this);
    }

    // Construtor - # título da popup
    public AlertsDialogList(AppCompatActivity context, int resource) {
        // The title resource is resolved here and passed on as a String reference.
        this(context, context.getString(resource));
        appCompatActivity = context;

    }

    /* -------------- SETUPS SETUPS SETUPS SETUPS SETUPS ---------------*/
    // Configura a mensagem
    public AlertsDialogList setMessage(@StringRes int resource) {
        this.message = context.getString(resource);
        return this;
    }

    // Configura a mensagem
    public AlertsDialogList setMessage(@NonNull String message) {
        this.message = message;
        return this;
    }

    // Configura o texto que deve estar em destaque
    public AlertsDialogList highlight(@Nullable String message) {
        alertsDialogListAdapter.highlight(message);
        return this;
    }

    public AlertsDialogList highlight(String[] highlights) {
        alertsDialogListAdapter.highlight(highlights);
        return this;
    }

    public AlertsDialogList setOnSelectListener(AlertsDialogInterface.OnSelectListener listener) {
        alertsDialogListAdapter.setOnSelectListener(listener);
        return this;
    }

    // Configura como será a exibição para o id de cada item
    public AlertsDialogList addIdFormat(String format) {
        return addFormat(0, format);
    }

    // Configura como será a exibição para o texto de cada item
    public AlertsDialogList addTextFormat(String format) {
        return addFormat(1, format);
    }

    // Configura como será a exibição para o subtexto de cada item
    public AlertsDialogList addSubTextFormat(String format) {
        // Subtext formats start at index 2 and then append: on an empty list the first call uses
        // max(2, 0) = 2, giving [null, null, s]; a second call uses max(2, 3) = 3.
        return addFormat(Math.max(2, formats.size()), format);
    }

    // Adiciona um listener nos itens
    public AlertsDialogList addItemListener(AlertsDialogListAdapter.ItemListener listener) {
        alertsDialogListAdapter.itemListener = listener;
        return this;
    }

    /**
     * Pads the list with nulls up to index and then inserts there, shifting any entry already at
     * or past it; for example addTextFormat on an empty list gives [null, t]. The dialog is
     * dismissed and current cleared so the next show transforms again with the new formats.
     */
    private AlertsDialogList addFormat(int index, String value) {
        // Fecha o AlertDialog se estiver abeto
        dismiss();
        this.current = null;

        int last = formats.size();
        while (formats.size() < index) formats.add(last++, null);
        formats.add(index, value);
        return this;
    }

    public AlertsDialogList fetch(Records records) {

        // Check - mesmos registros já carregados
        if (records != null && this.original != null) {
            // Passing the same instance again keeps the dialog open and the cached set; any other
            // value, including null, replaces original.
            if (records == this.original) return this;
        }

        // Fecha o AlertDialog se estiver abeto
        dismiss();
        this.current = null;
        this.original = records;

        return this;

    }

    /**
     * With an item listener the raw records are used, since the listener derives id, text and
     * subtext itself; otherwise original is transformed through formats on first use. The result
     * stays cached until fetch or addFormat clears it, and is null while nothing has been fetched.
     */
    private Records getCurrent() {
        // Check - Realiza a transformação dos dados dependendo
        // da implementação de algum dos itemListeners
        if (current == null && alertsDialogListAdapter.itemListener != null) {
            return current = original;
        } else if (current == null) {
            return current = original != null ? original.transform(formats) : null;
        } else {
            return current;
        }
    }


    /* -------------- SHOW SHOW SHOW SHOW BUILD BUILD BUILD ------------*/
    public AlertsDialogList show() {

        // Check - CTX nulo e/ou já sendo exibido não deve continuar
        if (context == null || isShowing()) return this;

        // Any failure while inflating or wiring the views is logged and show returns without
        // displaying anything.
        try {
            // Builda o LayoutList
            content = LayoutInflater.from(context).inflate(R.layout.alert_dialog_list, null);

            tvMessage = content.findViewById(R.id.message);

            // Configura pesquisa
            textBox = (TextBox) content.findViewById(R.id.pesquisa);
            textBox.enableClearOption(true);

            textBox.setListener(new TextBox.Listener() {

                // Query of the latest keystroke, trimmed and lower-cased; both the background
                // filter and the highlight read this field.
                private String pesquisa;

                // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so cancelling
                // the previous task on each change keeps its results out of the adapter.
                @Override
                public void onTextChange(String value) {

                    // Cancela a pesquisa assíncrona anterior, se houver
                    if (asyncTask != null) asyncTask.cancel(true);

                    // Pega a pesquisa
                    pesquisa = value != null ? value.trim().toLowerCase() : "";

                    // Executa pesquisa
                    asyncTask = new AsyncTask<Records, Void, Records>() {
                        @Override
                        protected Records doInBackground(Records... varargs) {

                            // Checa se há registros para filtrar
                            if (varargs != null && varargs.length > 0 && varargs[0] != null && varargs[0].size() > 0) {
                                // An empty query returns the input set itself, unfiltered.
                                if (pesquisa == null || pesquisa.isEmpty()) {
                                    return varargs[0];
                                } else {

                                    Records result = new Records();
                                    for (Record record : varargs[0]) {

                                        String id, descricao, subDescricao;
                                        // Values come from the item listener when one is set;
                                        // otherwise from keys "0", "1" and "2" when either of the
                                        // first two exists, else from "id", "text" and "subtext".
                                        if (alertsDialogListAdapter.itemListener != null) {
                                            id = alertsDialogListAdapter.itemListener.onId(record);
                                            descricao = alertsDialogListAdapter.itemListener.onText(record);
                                            subDescricao = alertsDialogListAdapter.itemListener.onSubText(record);
                                        } else if (record.hasKey(String.valueOf(0)) || record.hasKey(String.valueOf(1))) {
                                            id = record.get(String.valueOf(0));
                                            descricao = record.get(String.valueOf(1));
                                            subDescricao = record.get(String.valueOf(2));
                                        } else {
                                            id = record.get("id");
                                            descricao = record.get("text");
                                            subDescricao = record.get("subtext");
                                        }

                                        // A record matches when the query is a case-insensitive
                                        // substring of any of the three values; for example query
                                        // "ab" matches a text of "Slab".
                                        if (
                                                (id != null && id.toLowerCase().contains(pesquisa)) ||
                                                        (descricao != null && descricao.toLowerCase().contains(pesquisa)) ||
                                                        (subDescricao != null && subDescricao.toLowerCase().contains(pesquisa))
                                        ) {
                                            result.add(record);
                                        }
                                    }
                                    return result;

                                }
                            } else {
                                // No records to search yields an empty set, not null.
                                return new Records();
                            }
                        }

                        @Override
                        protected void onPostExecute(Records records) {
                            synchronized (objectLoading) {
                                // The adapter gets the query for highlighting along with the
                                // matches; the filtered set is displayed but never stored in
                                // current.
                                alertsDialogListAdapter.highlight(pesquisa);
                                alertsDialogListAdapter.fetch(records);
                            }
                        }
                    };
                    // Filters the cached current set, so when formats are used the search sees the
                    // transformed records.
                    asyncTask.execute(current);
                }

                @Override
                public boolean onTouch(TextBox input, MotionEvent me) {
                    return false;
                }

                @Override
                public void onFocus(TextBox input, boolean focus) {
                }
            });

            // Configura a ListView
            recyclerView = (RecyclerView) content.findViewById(R.id.list);

            // use a linear layout manager
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(alertsDialogListAdapter);

            // Hides the keyboard as soon as the list is pressed or scrolled; returning false lets
            // the RecyclerView still handle the event.
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                        Keyboard.hide(textBox);
                    }

                    return false;
                }
            });

            // Draws the R.drawable.divider drawable between the vertical rows.
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                    context,
                    LinearLayoutManager.VERTICAL
            );
            dividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.divider));
            recyclerView.addItemDecoration(dividerItemDecoration);

        } catch (Exception e) {
            Logger.me(getClass(), "createViews", e);
            return this;
        }

        // Checa se tem uma menagem
        if (tvMessage != null && message != null && !message.isEmpty()) {
            tvMessage.setText(message);
            tvMessage.setVisibility(View.VISIBLE);
        }

        // Checa se exibe ou não a busca
        current = getCurrent();
        // The search box appears only for more than 25 records: 25 keep it hidden, 26 show it. A
        // null current set, when nothing was fetched, also hides it.
        if (current != null && current.size() > 25) {
            textBox.setVisibility(View.VISIBLE);
        } else {
            textBox.setVisibility(View.GONE);
        }

        // Carrega os registros no adapter
        alertsDialogListAdapter.fetch(current);

        // Exibe o builder na tela
        super.show(this.content);

        return this;
    }

    /**
     * Selecting an item hides the keyboard and removes focus from the search box.
     */
    @Override
    public void onSelect(String id, String text, Record data, int position) {
        Keyboard.hide(textBox);
        textBox.clearFocus();
    }
}
