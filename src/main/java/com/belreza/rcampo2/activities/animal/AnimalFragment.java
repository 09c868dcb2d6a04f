/*
 * Shows one animal's record: header texts, a main photo, grouped info lines in a RecyclerView,
 * buttons for gallery, edit and delete, and an options menu for starting a new action record. The
 * animal is an AnimalView built from a tp1000 id, either passed through set() before the view
 * exists or recovered from saved state or arguments in restoreInstanceState, which onViewCreated
 * calls first. onViewCreated then wires the buttons and calls fetch() to fill the views, and
 * refresh() rebuilds the AnimalView from the same id and repeats both steps. The host's Listener
 * hears about deletions and about taps on a parent, and the menu checks the action type's age
 * limits in months before opening the record form.
 */
package com.belreza.rcampo2.activities.animal;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.formularioCriarNovoAnimal.FormularioCriarNovoAnimal;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.animal.RequestAnimalFotografias;
import com.belreza.rcampo2.lib.animal.info.Atributo;
import com.belreza.rcampo2.lib.animal.info.Linha;
import com.belreza.rcampo2.lib.animal.info.Linhas;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogInterface;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogList;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.TiposAccaoManager;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.periodo.CalcularPeriodo;

import java.util.ArrayList;

import org.joda.time.Months;

public class AnimalFragment extends Fragment {


    /**
     * Key used both in saved state and in the fragment arguments for the flag that decides whether
     * the new-record menu is offered.
     */
    public static String PERMITIR_ABRIR_NOVOS_REGISTOS = "permitirNovosRegistos";

    // VIEWS:
    private TextView textViewDataSaida;
    /**
     * Shown only when the animal has a tp1000 id; it has no click handler of its own.
     */
    private ImageView imageViewGaleria;
    private ImageView imageViewFotografiaPrincipal;
    private FloatingActionButton floatingActionButtonEliminar;
    private FloatingActionButton floatingActionButtonEditar;
    private FloatingActionButton floatingActionButtonGaleria;
    private TextView textViewIdentificacao;
    private TextView textViewExploracao;
    private RecyclerView recyclerView;


    // DATA
    private AnimalView animal;
    /**
     * Host callback, may be null; when null the delete button stays hidden and taps on a navigable
     * parent do nothing.
     */
    private Listener listener;
    private User user;
    private AnimalFragmentAdapter adapter;
    /**
     * True when either the saved state or the arguments set it (see restoreInstanceState).
     */
    private boolean permitirAbrirNovosRegistos;
    /**
     * Filled in onCreateOptionsMenu only when the flag is on; the selection callback indexes it by
     * the dialog position, so it must hold the same records the dialog was fetched from.
     */
    private Records tiposAccao;
    private AlertsDialogList alertsDialogList;
    /**
     * Never null once restoreInstanceState has run; forwarded to both the edit form and the
     * new-record form.
     */
    private ArrayList<Integer> idEspecies;


    /**
     * Must be called before the view is created: restoreInstanceState only builds an animal from
     * an id when this field is still null, so an animal set here wins over saved state and
     * arguments.
     */
    public void set(Context context, long animal_id, Listener listener) {
        this.listener = listener;
        this.animal = new AnimalView(context, animal_id, null, null, null);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Writes 0 when there is no animal; restoreInstanceState treats any id at or below 0 as
        // absent and falls back to the arguments.
        outState.putLong("_id", animal != null ? animal.getTp1000Id() : 0);
        outState.putBoolean(PERMITIR_ABRIR_NOVOS_REGISTOS, permitirAbrirNovosRegistos);
        outState.putIntegerArrayList("especies", idEspecies);
        super.onSaveInstanceState(outState);
    }


    /**
     * Precedence for the id: an animal already set, then the saved "_id", then the argument "_id".
     * If both ids are 0 an AnimalView is still built with id 0. Species come from the saved list,
     * then from the arguments if that list is null or empty, else an empty list. Example: saved
     * list empty, arguments [1, 2] gives [1, 2].
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (animal == null) {
            long tp1000_id = 0;
            if (savedInstanceState != null) {
                tp1000_id = savedInstanceState.getLong("_id", 0);
            }
            if (tp1000_id <= 0 && args != null) {
                tp1000_id = args.getLong("_id", 0);
            }
            this.animal = new AnimalView(getContext(), tp1000_id, null, null, null);
        }
        // An OR of both sources, so a true value in the arguments cannot be turned off by a false
        // one in saved state.
        permitirAbrirNovosRegistos = (savedInstanceState != null && savedInstanceState.getBoolean(PERMITIR_ABRIR_NOVOS_REGISTOS, false)) ||
                (args != null && args.getBoolean(PERMITIR_ABRIR_NOVOS_REGISTOS, false));
        // ESPECIES
        if (savedInstanceState != null) {
            idEspecies = savedInstanceState.getIntegerArrayList("especies");
        }
        if ((idEspecies == null || idEspecies.size() == 0) && (args != null)) {
            idEspecies = args.getIntegerArrayList("especies");
        }
        if (idEspecies == null || idEspecies.size() == 0) {
            idEspecies = new ArrayList<>();
        }
    }

    /**
     * Runs before onViewCreated, so the animal may still be null while the adapter is built; the
     * adapter callbacks check it on every call.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.animal_info2, container, false);
        textViewDataSaida = (TextView)view.findViewById(R.id.data_saida);
        imageViewGaleria  = (ImageView)view.findViewById(R.id.galeria2);
        floatingActionButtonEliminar = (FloatingActionButton)view.findViewById(R.id.eliminar);
        floatingActionButtonEditar = (FloatingActionButton) view.findViewById(R.id.editar);
        floatingActionButtonGaleria = (FloatingActionButton) view.findViewById(R.id.galeria);
        imageViewFotografiaPrincipal = (ImageView) view.findViewById(R.id.fotograficaPrincipal);
        // Tapping the photo runs the gallery button's listener, set in onViewCreated; performClick
        // calls that listener even though fetch hides the button, so this tap is the way the
        // gallery is reached.
        imageViewFotografiaPrincipal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingActionButtonGaleria.performClick();
            }
        });
        textViewIdentificacao = (TextView)view.findViewById(R.id.identificacao);
        textViewIdentificacao.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });
        textViewExploracao = (TextView)view.findViewById(R.id.exploracao);
        textViewExploracao.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.informacoes);
        adapter = new AnimalFragmentAdapter(
                this,
                new AnimalFragmentAdapter.Listener() {
                    // Index of the first line of the parents group that onDecor styles; it stays
                    // -1 until then and is not reset afterwards. Within that line, attribute 0 is
                    // the mother and attribute 1 the father.
                    private int linhaProgenitores = -1;
                    @Override
                    public boolean isClickable(int grupo, int linhaIndex, Linha linha, int indice, Atributo atributo) {
                        if (animal == null) {
                            return false;
                        }
                        if (grupo == animal.grupoPais && indice == 0 && animal.podeMostrarMae()) {
                            return true;
                        } else if (grupo == animal.grupoPais && indice == 1 && animal.podeMostrarPai()) {
                            return true;
                        }
                        return false;
                    }
                    @Override
                    public void onDecor(int grupo, int linhaIndex, Linha linha, int indice, Atributo atributo, AnimalFragmentAdapter.ViewAtributos.ViewAtributo viewAtributo) {
                        if (animal == null) {
                            return;
                        }
                        // The first parents-group line bound becomes the progenitors line; other
                        // lines in that group keep the default styling.
                        if (grupo == animal.grupoPais && linhaProgenitores <= -1) {
                            linhaProgenitores = linhaIndex;
                        }
                        if (grupo == animal.grupoPais && linhaIndex == linhaProgenitores && indice == 0) {
                            // A parent that can be opened gets the label_calc colour, otherwise
                            // black; a parent with an exit date is struck through.
                            viewAtributo.tvValor.setTextColor(getContext().getResources().getColor(animal.podeMostrarMae() ? R.color.label_calc : R.color.black));
                            UIUtil.strikeThruText(animal.maeComDataSaida(), viewAtributo.tvValor);
                        } else if (grupo == animal.grupoPais && linhaIndex == linhaProgenitores && indice == 1) {
                            viewAtributo.tvValor.setTextColor(getContext().getResources().getColor(animal.podeMostrarPai() ? R.color.label_calc : R.color.black));
                            UIUtil.strikeThruText(animal.paiComDataSaida(), viewAtributo.tvValor);
                        }
                    }
                    @Override
                    public void onClick(int grupo, int linhaIndex, Linha linha, int indice, Atributo atributo) {
                        if (animal == null) {
                            return;
                        }
                        // Clicks on other lines of the parents group are ignored. A parent that
                        // can be shown sends its planos id to the host; one that cannot shows a
                        // toast. Clicks in other groups do nothing.
                        if (grupo == animal.grupoPais && linhaIndex != linhaProgenitores) {
                            return;
                        }
                        if (grupo == animal.grupoPais && indice == 0 && animal.podeMostrarMae()) {
                            if (listener != null) {
                                listener.showAnimalInfo(
                                        animal.getMaePlanosId()
                                );
                            }
                            return;
                        }
                        if (grupo == animal.grupoPais && indice == 0 && !animal.podeMostrarMae()) {
                            Toast.makeText(getContext(), R.string.animal_nao_presente_no_efetivo_rcampo, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (grupo == animal.grupoPais && indice == 1 && animal.podeMostrarPai()) {
                            if (listener != null) {
                                listener.showAnimalInfo(
                                        animal.getPaiPlanosId()
                                );
                            }
                            return;
                        }
                        if (grupo == animal.grupoPais && indice == 1 && !animal.podeMostrarPai()) {
                            Toast.makeText(getContext(), R.string.animal_nao_presente_no_efetivo_rcampo, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Order matters: restoreInstanceState must run first so that the animal, the flag and the
     * species exist. The user is loaded before fetch, because fetch and the gallery button both
     * read it. fetch runs last, after the listeners are in place.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {

        restoreInstanceState(savedInstanceState);
        user = User.instance(getActivity());

        requestFotografia();

        // Makes onCreateOptionsMenu run; that method relies on the flag restored above.
        setHasOptionsMenu(true);


        floatingActionButtonGaleria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gallery needs the breeder's NIF, the mark and the animal id. Importing
                // photos is allowed only for an animal with no exit date and a user permitted to
                // import. Request code 22 goes through the activity.
                if (animal == null || !animal.comNifMarcaAnimalId()) {
                    Toast.makeText(getActivity(), R.string.nao_e_possivel_abrir_a_galeria, Toast.LENGTH_SHORT).show();
                    return;
                }
                Galeria.open(
                        getActivity(),
                        22,
                        animal,
                        animal.semDataSaida() && user.isPermiteImportarFotografiaTp1000(),
                        animal.semDataSaida()
                );
            }
        });
        floatingActionButtonEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the form's static listener before each attempt, even when the edit is
                // then refused.
                FormularioCriarNovoAnimal.listener = null;
                if (animal == null || !animal.comNifMarcaAnimalId() || !animal.podeEditar()) {
                    Toast.makeText(getActivity(), R.string.nao_e_possivel_editar_este_animal, Toast.LENGTH_SHORT).show();
                    return;
                }
                Exploracao exploracao = animal.getExploracao();
                // The fragment's own arguments bundle is reused, so the keys written here stay in
                // getArguments(), and any other argument keys travel with the intent. Because the
                // activity starts it with code 21, the result returns to the activity, not to this
                // fragment.
                Bundle args = getArguments();
                if (args == null) {
                    args = new Bundle();
                }
                args.putString("criador", exploracao.getNif());
                args.putString("expl", exploracao.getMarca());
                args.putString("animal", animal.getAnimalId());
                args.putIntegerArrayList("especies", idEspecies);
                Intent intent = new Intent(getActivity(), FormularioCriarNovoAnimal.class);
                intent.putExtras(args);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivityForResult(intent, 21);
            }
        });
        floatingActionButtonEliminar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // A warning line is added before the confirmation text when the animal already has
                // data records.
                AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                ad.setTitle(R.string.eliminar);
                String message = "";
                Records dados = animal.getDados();
                if (dados != null && dados.size() > 0) {
                    message += getActivity().getString(R.string.existem_registos_sobre_este_animal) + "\n\n";
                }
                message += getActivity().getString(R.string.tem_certeza_que_pretende_eliminar_este_animal);
                ad.setMessage(message);
                ad.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // The host is told about the deletion only when eliminar() reports
                        // success; on failure a long toast is shown instead.
                        boolean success = animal.eliminar();
                        if (!success) {
                            Toast.makeText(getActivity(), R.string.nao_foi_possivel_eliminar, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (listener != null) {
                            listener.onDelete(animal);
                        }
                        dialog.dismiss();
                    }
                });
                ad.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad.show();
            }
        });
        fetch();
    }


    /**
     * The loader's callback ignores the ImageView it is handed and always loads into the main
     * photo view.
     */
    private void requestFotografia() {
        if (animal == null) {
            return;
        }
        RequestAnimalFotografias r =new RequestAnimalFotografias(getContext(), animal);
        r.with(new RequestAnimalFotografias.Listener() {
            @Override
            public void load(ImageView imageView, String fotografia) {
                RequestAnimalFotografias.load(imageViewFotografiaPrincipal, fotografia);
            }

            @Override
            public void onNotify(Records fotografias) {

            }
        });
        r.request();
    }

    /**
     * Rebuilds the AnimalView from the current tp1000 id (0 when there is no animal) so its data
     * is read again, then reloads the photo and the views.
     */
    public void refresh() {
        long animalId = 0;
        if (this.animal != null) {
            animalId = this.animal.getTp1000Id();
        }
        this.animal = new AnimalView(getContext(), animalId, null, null, null);
        requestFotografia();
        fetch();
    }

    /**
     * Needs the animal, the user and every view to be non-null, so it only works after
     * onViewCreated has restored state and loaded the user.
     */
    private void fetch() {
        textViewDataSaida.setText(getString(R.string.data_de_saida) + "\n" + animal.getDataSaida());
        // The exit-date text is shown only when the animal has an exit date.
        textViewDataSaida.setVisibility(animal.comDataSaida() ? View.VISIBLE : View.GONE);

        textViewIdentificacao.setText(animal.getIdentificacao());
        // Some users see only the member (socio) label instead of the NIF, mark and extras.
        if (user.apenasMostrarSocio()) {
            textViewExploracao.setText(getString(R.string.socio) + " " + animal.getExploracao().getSocio());
        } else {
            textViewExploracao.setText(animal.getExploracao().getNifMarcaExtras(getContext()));
        }
        // Delete needs no exit date, a host listener and an animal still pending sending. Edit
        // needs no exit date and edit rights. The gallery button is always hidden here.
        floatingActionButtonEliminar.setVisibility((animal.semDataSaida() && listener != null && animal.estadoPorEnviar()) ? View.VISIBLE : View.GONE);
        floatingActionButtonEditar.setVisibility(animal.semDataSaida() && animal.podeEditar() ? View.VISIBLE : View.GONE);
        floatingActionButtonGaleria.setVisibility(View.GONE);
        imageViewGaleria.setVisibility(animal.hasTp1000Id() ? View.VISIBLE : View.GONE);
        Linhas linhas = animal.getLinhas();
        adapter.fetch(linhas);
    }


    /**
     * The menu is cleared on each call. The action item is inflated only when the flag is on and
     * the animal has at least one action type.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if (permitirAbrirNovosRegistos) {
            tiposAccao = new TiposAccaoManager(getContext()).getTiposAccao(animal);
        }
        if (permitirAbrirNovosRegistos && tiposAccao != null && tiposAccao.size() > 0) {
            inflater.inflate(R.menu.animal_fragment, menu);
            menu.findItem(R.id.novoRegisto).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // A new list dialog is created on each tap, with the item id taken from
                    // "{_id}" and the text from "{titulo}" of each action-type record.
                    alertsDialogList = new AlertsDialogList(getContext(), getContext().getResources().getString(R.string.tipo_de_acao));
                    alertsDialogList.addIdFormat("{_id}");
                    alertsDialogList.addTextFormat("{titulo}");
                    alertsDialogList.fetch(tiposAccao);
                    alertsDialogList.setMessage(getContext().getResources().getString(R.string.escolha_qual_o_tipo_de_acao_que_pretende_registar_neste_animal));
                    alertsDialogList.setOnSelectListener(new AlertsDialogInterface.OnSelectListener() {
                        @Override public void onSelect(String lblId, String lblText, Record record, int position) {
                            alertsDialogList.dismiss();
                            // A non-numeric or non-positive id, or an animal without an animal id,
                            // stops here with a toast.
                            int tipoid = TextUtil.toInt(lblId);
                            Record tipoAccao = tiposAccao.get(position);
                            String tituloAlerta = TextUtil.trim(lblText);
                            if (tipoid <= 0 || animal == null || !animal.hasAnimalId()) {
                                Toast.makeText(getActivity(), R.string.nao_foi_possivel_abrir_o_tipo_de_acao_neste_animal, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Age is counted in whole months from the birth date to today; it
                            // stays null when there is no birth date, and then both limit checks
                            // are skipped. Example: an animal 5 months and 20 days old counts as 5
                            // months.
                            DateTimeBase animal_date = DateTimeLocal.instance(animal.getDataNascimento().str().date());
                            DateTimeBase data_atual  = DateTimeLocal.instance();
                            Integer animal_idade = null;
                            if (animal_date.hasDateTime()) {
                                animal_idade = Months.monthsBetween(animal_date.getDateTime().toLocalDate(), data_atual.getDateTime().toLocalDate()).getMonths();
                            }
                            // A null or zero limit turns that check off. The minimum is tested
                            // before the maximum and only one message is built. Example: idade_min
                            // 6 and an age of 5 fails, because 5 is less than 6.
                            Integer idade_minima = tipoAccao.getAsInteger("idade_min");
                            Integer idade_maxima = tipoAccao.getAsInteger("idade_max");
                            String messageErro = null;
                            // Age limits (in months) of the action type
                            if (idade_minima != null && idade_minima.compareTo(0) > 0 && animal_idade != null && animal_idade.compareTo(idade_minima) < 0) {
                                // Builds readable periods for the animal's actual age and for the
                                // span the limit represents, found by subtracting the limit in
                                // months from today.
                                String idade_d = new CalcularPeriodo(getActivity(), animal_date.str().date(), data_atual.str().date(), "AMD").optPeriodo();
                                DateTimeBase data_min = DateTimeLocal.instance(data_atual.str().date());
                                data_min.minusMonths(idade_minima);
                                String idade_minima_d = new CalcularPeriodo(getActivity(), data_min.str().date(), data_atual.str().date(), "AMD").optPeriodo();
                                messageErro = (getActivity().getString(R.string.este_animal_tem_idade_ate_a_data, animal_idade, idade_d, animal_date.str().date(), "data atual", data_atual.str().date())) + "\n\n" +
                                             (getActivity().getString(R.string.so_pode_registar_dados_em_animais_com_idade_minima, idade_minima, idade_minima_d));

                            } else if (idade_maxima != null  && idade_maxima.compareTo(0) > 0 && animal_idade != null && animal_idade.compareTo(idade_maxima) > 0) {
                                // Same text as the minimum case, built from the maximum limit
                                // instead.
                                String idade_d = new CalcularPeriodo(getActivity(), animal_date.str().date(), data_atual.str().date(), "AMD").optPeriodo();
                                DateTimeBase data_min = DateTimeLocal.instance(data_atual.str().date());
                                data_min.minusMonths(idade_maxima);
                                String idade_minima_d = new CalcularPeriodo(getActivity(), data_min.str().date(), data_atual.str().date(), "AMD").optPeriodo();
                                messageErro = (getActivity().getString(R.string.este_animal_tem_idade_ate_a_data, animal_idade, idade_d, animal_date.str().date(), "data atual", data_atual.str().date())) + "\n\n" +
                                        (getActivity().getString(R.string.so_pode_registar_dados_em_animais_com_idade_maxima, idade_maxima, idade_minima_d));

                            }
                            // With no age error, opens the record form with the breeder's NIF, the
                            // mark, the type, today's date, both animal ids and the species list,
                            // then finishes the host activity.
                            if (messageErro == null || messageErro.isEmpty()) {
                                Intent mIntent = new Intent(getActivity(), Formulario.class);
                                mIntent.putExtra("criador", animal.getExploracao().getNif());
                                mIntent.putExtra("expl", animal.getExploracao().getMarca());
                                mIntent.putExtra("tipo", tipoid);
                                mIntent.putExtra("data_acont", DateTimeLocal.instance().str().date());
                                mIntent.putExtra("animal", animal.getAnimalId());
                                mIntent.putExtra("tp1000_id", animal.getTp1000Id());
                                mIntent.putExtra("via_tarefa_manual", true);
                                mIntent.putIntegerArrayListExtra("especies", idEspecies);
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().startActivity(mIntent);
                                getActivity().finish();
                                return;
                            }
                            // When the chosen item's text is blank, the alert uses the
                            // age-restriction title.
                            if (tituloAlerta.isEmpty()) {
                                tituloAlerta = getActivity().getString(R.string.restricao_da_idade);
                            }
                            AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                            // Cannot be cancelled; OK only closes the alert, so the user must open
                            // the menu again to pick another type.
                            ad.setCancelable(false);
                            ad.setTitle(tituloAlerta);
                            ad.setMessage(messageErro);
                            ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int arg1) {

                                    dialog.dismiss();


                                }
                            });
                            ad.show();

                        }
                    });
                    alertsDialogList.addNegativeButton(getContext().getResources().getString(R.string.cancelar), new AlertsDialogInterface.OnClickListener() {
                        @Override public boolean onClick(View view, int which) {
                            UIUtil.dismiss(alertsDialogList);
                            return false;
                        }
                    });
                    alertsDialogList.show();
                    // Returning false does not consume the click, so the normal options-item
                    // handling still runs.
                    return false;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * onDelete receives the deleted animal after a successful eliminar(); showAnimalInfo receives
     * the planos id of the parent that was tapped.
     */
    public interface Listener {
        public void onDelete(Animal animal);
        public void showAnimalInfo(int planos_id);
    }

}
