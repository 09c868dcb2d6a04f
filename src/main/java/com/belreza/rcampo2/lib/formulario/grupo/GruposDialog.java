/*
 * Shows a dialog whose RecyclerView lists either the items of one group or, when no group is
 * given, the groups of a collection, and picks its buttons from the group's state. Callers call
 * set first, which stores the data and builds the adapter and title, then show, which casts the
 * stored context to an Activity to reach its fragment manager. onCreateDialog builds the cancel,
 * delete, neutral and list views. onStart, once the AlertDialog exists, reconfigures the positive
 * button either for confirming identified temporary items or for the group's own action. User
 * actions go to the GruposDialogListener, whose verOutrosGrupos switches between groups and items.
 */
package com.belreza.rcampo2.lib.formulario.grupo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;

public class GruposDialog extends DialogFragment {

    /**
     * Set by set and then replaced by the hosting Activity in onCreateDialog; show casts it to
     * Activity.
     */
    private Context context;
    /**
     * Built in set from the same data; onStart's confirmation handler reads its listener and group
     * rather than the dialog's own fields.
     */
    public GruposDialogAdapter adapter;
    private String title;
    /**
     * Kept after creation so onStart and the temporary-confirmation callback can reach the
     * positive button.
     */
    private AlertDialog alertDialog;
    private RecyclerView recyclerView;
    private Grupos grupos;
    /**
     * Null means the dialog lists the groups of grupos; otherwise it lists this group's items.
     */
    private Grupo grupo;
    private GruposDialogListener gruposDialogListener;

    /**
     * Must run before show, since onCreateDialog reads the title, adapter, group and listener
     * stored here.
     */
    public void set(final Context context, Grupos grupos, Grupo grupo, GruposDialogListener gruposDialogListener) {
        this.context = context;

        // se não exite grupo é porque vão utilizar o dialog para mostrar uma lista de grupo de itens
        this.grupos = grupos;

        this.grupo = grupo;
        this.gruposDialogListener = gruposDialogListener;
        this.adapter = new GruposDialogAdapter(context, this.grupos, this.grupo, this.gruposDialogListener);

        // With no group the title is the generic listings string; otherwise it is the group's
        // toString.
        if (this.grupo == null)
            this.title = context.getString(R.string.listagens);
        else
            this.title = this.grupo.toString();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the Activity rather than the context from set to build the dialog.
        this.context = getActivity();

        //Instantiate builder variable
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(this.title);
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // se tiver grupo não é para apresentar a listar dos grupos do catálogo
        if (this.grupo != null && this.grupo.isGrupoDoUtilizador() && this.gruposDialogListener != null) {
            builder.setPositiveButton(R.string.eliminar_grupo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    final AlertDialog.Builder builderEliminar = new AlertDialog.Builder(GruposDialog.this.context);
                    builderEliminar.setTitle(R.string.eliminar_grupo);
                    // The message names the code of the adapter's group, which set made the same
                    // group as this.grupo.
                    builderEliminar.setMessage(context.getString(R.string.tem_certeza_que_pretende_eliminar_o_grupo, GruposDialog.this.adapter.grupo.getCodigo()));
                    builderEliminar.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the group through the listener, closes both dialogs, then
                            // asks the listener to show the other groups.
                            if (GruposDialog.this.grupo != null && GruposDialog.this.gruposDialogListener != null)
                                GruposDialog.this.gruposDialogListener.removeGrupoDoUtilizador(GruposDialog.this.grupo);
                            dialog.dismiss();
                            GruposDialog.this.dismiss();
                            GruposDialog.this.gruposDialogListener.verOutrosGrupos();
                        }
                    });
                    builderEliminar.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // An AlertDialog closes itself when its positive button is tapped, so
                            // cancelling the confirmation reopens the group dialog through show.
                            GruposDialog.this.show();
                        }
                    });
                    builderEliminar.show();
                }
            });
        } else if (this.grupo != null && this.grupo.hasActionListener()) {
            builder.setPositiveButton(this.grupo.getActionListener().getText(this.grupo), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }

        // Any dialog showing a group with a listener gets a neutral button leading back to the
        // other groups.
        if (this.grupo != null && this.gruposDialogListener != null)
            builder.setNeutralButton(R.string.ver_outros_grupos, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface param1DialogInterface, int param1Int) {
                    GruposDialog.this.gruposDialogListener.verOutrosGrupos();
                }
            });
        // Inflated without a parent because the AlertDialog hosts the view through setView.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View viewRecycler = inflater.inflate(R.layout.formulario_lista_grupos_dialog, null, false);

        this.recyclerView = (RecyclerView) viewRecycler.findViewById(R.id.lista);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(this.adapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.context, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(this.context.getResources().getDrawable(R.drawable.divider));
        this.recyclerView.addItemDecoration(dividerItemDecoration);

        // vai colocar o scroll na posição do item preenchido pelo utilizador anteriormente
        if (this.grupo != null) {
            // The stored position is clamped to the last item, for example position 7 in a group
            // of 5 becomes 4. An empty group yields -1, so no scroll happens.
            int selectedPosition = this.grupo.getClickPosition();
            if (selectedPosition >= this.grupo.size())
                selectedPosition = this.grupo.size() - 1;
            // só faz scroll se existir uma posição válida
            if (selectedPosition >= 0)
                this.recyclerView.scrollToPosition(selectedPosition);
        }

        builder.setView(viewRecycler);

        // The instance is kept so onStart can fetch its buttons.
        this.alertDialog = builder.create();


        return this.alertDialog;
    }


    /**
     * Existem situações especiais, como a confirmação dos temporários,
     * que usam o botão positivo.
     * Só quando a janela esta aberta é que é possivel definir isso e tratalos.
     */
    @Override
    public void onStart() {
        super.onStart();

        // hasButton sets only the visibility; the button is reconfigured only when both a text and
        // a click handler were chosen below.
        boolean hasButton = false;

        String buttonText = null;
        View.OnClickListener buttonOnClick = null;

        // vai analisar as opções sobre a confirmação dos temporários identificados
        if (this.grupo != null &&
                !this.grupo.isGrupoDoUtilizador() &&
                gruposDialogListener != null &&
                this.grupo.isTemporario() &&
                this.grupo.comIdentificados()) {
            // For a non-user temporary group with identified items the confirmation button is
            // always visible.
            hasButton = true;

            buttonText = this.context.getString(R.string.confirmar_identificados);
            buttonOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without an adapter or listener the tap does nothing.
                    if (GruposDialog.this.adapter == null)
                        return;
                    GruposDialogListener gruposDialogListener = GruposDialog.this.adapter.gruposDialogListener;
                    if (gruposDialogListener == null)
                        return;

                    // Once the listener reports completion through after, the positive button is
                    // hidden so the confirmation cannot be repeated.
                    GruposDialog.this.adapter.gruposDialogListener.confirmarTemporariosIdentificados(GruposDialog.this.adapter.grupo, new TemporariosListener() {
                        @Override
                        public void after() {
                            if (GruposDialog.this.alertDialog != null)
                                GruposDialog.this.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                        }
                    });
                }
            };
        } else if (this.grupo != null && this.grupo.hasActionListener()) {
            Grupo.ActionListener actionListener = this.grupo.getActionListener();
            // The action decides visibility, but its text and click handler are installed even
            // when it is hidden.
            hasButton = actionListener.shouldShow(this.grupo);

            buttonText = actionListener.getText(this.grupo);
            buttonOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Grupo.ActionListener actionListener = GruposDialog.this.grupo.getActionListener();
                    // A missing action or a true result from onClick closes the dialog; false
                    // keeps it open. Replacing the button's listener stops the AlertDialog from
                    // closing itself on this button.
                    boolean dismiss = actionListener == null || actionListener.onClick(GruposDialog.this.grupo);
                    if (dismiss)
                        GruposDialog.this.dismiss();
                }
            };
        }

        // When neither branch applied, the positive button stays as onCreateDialog built it.
        if (buttonText != null && buttonOnClick != null) {
            Button positivo = this.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positivo.setVisibility(hasButton ? View.VISIBLE : View.GONE);
            positivo.setText(buttonText);
            positivo.setOnClickListener(buttonOnClick);
        }
    }

    /**
     * Needs context to be an Activity; it returns this so calls can be chained.
     */
    public GruposDialog show() {
        show(((Activity) this.context).getFragmentManager(), "gruposDialog");
        return this;
    }

    /**
     * Passed to confirmarTemporariosIdentificados so the dialog learns when confirmation finishes.
     */
    public interface TemporariosListener {
        void after();
    }
}
