/*
 * Shows a list of arbitrary items in a dialog and reports the one the user taps. The constructor
 * hands the items to a DialogFilterAdapter together with a DialogListener. That listener names
 * each item by its type and, on a tap, dismisses the dialog and passes the item to setSelected,
 * which stores it and forwards it to the caller's DialogItemListener. show builds the dialog once
 * and scrolls to the stored selection.
 */
package com.belreza.rcampo2.lib.ui.dialogFilter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.agenda.Estado;
import com.belreza.rcampo2.lib.agenda.MesAno;
import com.belreza.rcampo2.lib.agenda.TipoAccao;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.LinkedList;

public class DialogFilter<T> {
    private T selected;
    private Context context;
    private RecyclerView recyclerView;
    private AlertDialog alertDialog;
    private DialogFilterAdapter dialogFilterAdapter;
    private DialogItemListener dialogItemListener;

    public DialogFilter(final Context context, LinkedList<?> items, DialogItemListener dialogItemListener) {
        this.context = context;
        this.dialogItemListener = dialogItemListener;

        this.dialogFilterAdapter = new DialogFilterAdapter(context, items, new DialogListener<T>(){

            @Override
            public void onSelect(T item) {
                UIUtil.dismiss(alertDialog);
                setSelected(item);
            }

            @Override
            public String getNome(T item) {
                // Estado needs the context to produce its name and TipoAccao supplies getNome.
                // MesAno and any other type are named by toString.
                if (item == null) return null;

                else if (item instanceof Estado) return ((Estado)item).getNome(context);
                else if (item instanceof MesAno) return ((MesAno) item).toString();
                else if (item instanceof TipoAccao) return ((TipoAccao) item).getNome();
                else return item.toString();

            }
        });
    }

   /**
    * A null selection is stored but never forwarded, so setSelected(null) clears the value
    * silently.
    */
   public void setSelected(T selected) {
       this.selected = selected;

       if ((dialogItemListener != null) && (selected != null))
           dialogItemListener. onSelect(selected);
   }

   public void show() {
       // The dialog and its RecyclerView are built on the first call only. Later calls reshow the
       // same dialog with the same adapter and items.
       if (alertDialog == null) {
           AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
           alertDialogBuilder.setTitle(null);
           recyclerView = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.recycler_view, null);
           recyclerView.setHasFixedSize(true);
           recyclerView.setLayoutManager(new LinearLayoutManager(context));
           recyclerView.setItemAnimator(new DefaultItemAnimator());
           recyclerView.setAdapter(dialogFilterAdapter);

           DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
           dividerItemDecoration.setDrawable(context.getResources().getDrawable(R.drawable.divider));
           recyclerView.addItemDecoration(dividerItemDecoration);
           alertDialogBuilder.setView(recyclerView);
           alertDialog = alertDialogBuilder.create();
       }

       alertDialog.show();

       // Scrolls only when the stored selection is in the list. contains returns false for null,
       // and getPosition would give -1 for an absent item.
       if (dialogFilterAdapter.contains(selected))
           recyclerView.smoothScrollToPosition(dialogFilterAdapter.getPosition(selected));
   }

    public interface DialogListener<T> {
        void onSelect(T t);
        String getNome(T t);
    }

    public interface DialogItemListener<T> {
        void onSelect(T t);
    }
}
