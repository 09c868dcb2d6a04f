/*
 * Drives record-by-record navigation inside a form, plus its save and delete buttons. The
 * constructor wires first, previous, next and last buttons to navegarParaRegisto. That method
 * finds the current group (the group loader's group first, otherwise the fixed group), checks the
 * index, may ask the user to confirm leaving an open animal or service record, and then searches
 * for the chosen item. load() works out the counter and which action buttons to show from the
 * current item, and clear() hides both buttons. position and total are shared state and are set
 * only through setText.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.formulario.grupo.Grupo;
import com.belreza.rcampo2.lib.formulario.grupo.Item;
import com.belreza.rcampo2.lib.formulario.pesquisa.Argumentos;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;

public class FormularioNavegacao {
    private final Formulario formulario;
    private Button btAnterior;
    private Button btApagar;
    private Button btGravar;
    private Button btPrimeiro;
    private Button btSeguinte;
    private Button btUltimo;
    /**
     * Index of the current record within the group, or null when no record is selected. While it
     * is null the counter shows only the total, and Previous and Next jump to the last record.
     */
    private Integer position;
    private int total;
    private Grupo grupo;
    private TextView tvContador;
    /**
     * Target index kept while the leave-record dialog is open, because its callback runs later. -1
     * means nothing is pending; the negative button and pesquarPeloRegisto both reset it.
     */
    private int irParaPosicao = -1;

    /**
     * These checkboxes are reassigned from a freshly inflated view on each apagar() call, and the
     * Eliminar listener reads their state when it is clicked.
     */
    private CheckBox checkBoxConfirmarEliminacao;
    private CheckBox checkBoxEliminarDoPlano;
    private CheckBox checkBoxConfirmarEliminacaoTemp;
    /**
     * Kept in a field so the Eliminar button listener can dismiss the dialog that created it.
     */
    private AlertDialog alertDialog;

    /**
     * Every view is looked up in the form's layout, so this must run after the activity's content
     * view exists. If a button id is missing, findViewById returns null and setOnClickListener
     * throws.
     */
    public FormularioNavegacao(Formulario formulario) {
        this.formulario = formulario;

        btPrimeiro = formulario.findViewById(R.id.inicialBtn);
        btPrimeiro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navegarParaRegisto(0);
            }
        });
        tvContador = formulario.findViewById(R.id.pagN);
        btAnterior = formulario.findViewById(R.id.prevBtn);
        btAnterior.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no current record, Previous goes to the last index (total 5 → index 4)
                // instead of position - 1.
                if (position == null) {
                    navegarParaRegisto(total - 1);
                } else {
                    navegarParaRegisto(position - 1);
                }
            }
        });

        btApagar = formulario.findViewById(R.id.delete_registo);
        btApagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apagar();
            }
        });

        btGravar = formulario.findViewById(R.id.gravar_registo);
        btGravar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gravar();
            }
        });
        btSeguinte = formulario.findViewById(R.id.nextBtn);
        btSeguinte.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Next from no selection also jumps to the last record. From the last record,
                // position + 1 equals the group size and navegarParaRegisto ignores it: position 4
                // of 5 gives 5, which is rejected.
                if (position == null) {
                    navegarParaRegisto(total - 1);
                } else {
                    navegarParaRegisto(position + 1);
                }
            }
        });
        btUltimo = formulario.findViewById(R.id.finalBtn);
        btUltimo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navegarParaRegisto(total - 1);
            }
        });
    }

    /**
     * The total is read from the database only when there is no grouping field and the form is
     * either without a plan or opened via a task. Otherwise it stays 0 until load() or clear()
     * sets it from the group.
     */
    public void initialize() {
        total = 0;
        if (!formulario.formularioGrupos.hasCampoAgrupar()){
            if (formulario.semPlano || formulario.viaTarefa) {
                // Counts dados rows of this form's tipo, filtered by the exploration SQL and by
                // the action type's join for the initial event date.
                total = formulario.database.singleAsInt("SELECT COUNT(*) AS total FROM dados WHERE  1 = 1 " + formulario.buildSqlExploracao() + "AND tipo = " + formulario.tipo + " " + formulario.formularioTipoAccao.getSQLJoinDados(formulario.dataAcontecimentoInicial, null));
            }
        }
    }

    public void populate() {
        // Shows the total without a position, so the counter reads just the number.
        setText(null, total);
    }

    public FormularioNavegacao setGrupoFixo(Grupo grupo) {
        this.grupo = grupo;
        return this;
    }

    public boolean haveGrupoFixo() {
        return grupo != null;
    }

    public Grupo getGrupoFixo() {
        return grupo;
    }

    /**
     * The group from the group loader wins; the fixed group is used only when the loader has none.
     */
    public Grupo getCurrentGrupo() {
        Grupo grupo = formulario.formularioGrupos.getGrupo();
        if (grupo == null) {
            return this.grupo;
        }
        return grupo;
    }

    /**
     * Looks only in the fixed group, not the current one. A dadoId is tried before an animalId.
     * Returns null when there is no fixed group or neither id has text.
     */
    public Item getItem(String dadoId, String animalId) {
        if (grupo != null) {
            if (TextUtil.have(dadoId)) return grupo.getItem(dadoId);
            if (TextUtil.have(animalId)) return grupo.getItemAnimalId(animalId);
        }
        return null;
    }

    /**
     * position is set only when the form's current item belongs to the group. With 10 items and
     * the item at index 3, the counter reads "4 / 10". Otherwise it shows just the group size.
     */
    public void load() {
        Grupo grupo = getCurrentGrupo();
        Item item = formulario.formularioGrupos.getItem();

        int total = 0;
        Integer position = null;
        if (grupo != null && grupo.size() > 0) {
            total = grupo.size();
            if (item != null && grupo.getItems().contains(item)) {
                position = grupo.getItems().indexOf(item);
            }
        }
        setText(position, total);

        boolean isTemporario = formulario.formularioRegistoTemporario.isTemporario();
        boolean temTempId = formulario.formularioRegistoTemporario.hasDadoTempId();
        boolean temId = formulario.formularioRegisto.hasId();
        boolean temAnimalId = formulario.formularioTp1000.hasAnimalId();
        boolean temServicoId = formulario.formularioServicos.hasServicoId();
        boolean adicionadoPeloUtilizador = formulario.formularioPlano.isAdicionadoPeloUtilizador();

        // Save needs some record identity: a temporary record, a temp id, a stored id, an animal
        // or a service. Delete needs a temp id, a stored id, or an entry the user added to the
        // plan.
        boolean mostrarGravar = isTemporario || temTempId || temId || temAnimalId || temServicoId;
        boolean mostrarApagar = temTempId || temId || adicionadoPeloUtilizador;

        mostrarBotaoGravar(mostrarGravar);
        mostrarBotaoApagar(mostrarApagar);
    }

    public FormularioNavegacao navegarParaRegisto(int posicao) {
        // Groups not loaded yet: the target position goes into a bundle (operacao 7) that the
        // loader runs after loading, and an operacao 2 message is posted to the form's handler. No
        // range check is done on this path.
        if (!formulario.formularioGrupos.gruposCarregados()) {
            // Navega para a posição depois de carregar os grupos
            Bundle depoisDeCarregarGrupos = new Bundle();
            depoisDeCarregarGrupos.putInt("operacao", 7);
            depoisDeCarregarGrupos.putInt("operacaoNavegarParaPosicao", posicao);

            formulario.formularioGrupos.depoisDeCarregar(depoisDeCarregarGrupos);

            Bundle message = new Bundle();
            message.putInt("operacao", 2);
            Message msg = formulario.handler.obtainMessage();
            msg.setData(message);
            formulario.handler.sendMessage(msg);

        } else {

            Grupo grupo = getCurrentGrupo();
            if (grupo == null || grupo.size() <= 0)
                return this;

            // An out-of-range index returns silently, which is how Previous at index 0 and Next at
            // the last record become no-ops.
            if (posicao < 0 || posicao >= grupo.size())
                return this;


            // Leaving an open animal or service record while its fields are visible needs
            // confirmation. The target index is kept in irParaPosicao because the dialog answers
            // asynchronously.
            if (formulario.formularioCampos.isVisible() &&
                    (formulario.formularioTp1000.hasAnimalId() ||
                            formulario.formularioServicos.hasServicoId())) {
                irParaPosicao = posicao;
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(formulario);
                confirmDialog.setCancelable(false);
                confirmDialog.setTitle(R.string.registo);
                confirmDialog.setMessage(R.string.formulario_navegacao_sair_do_registo);

                confirmDialog.setPositiveButton(R.string.formulario_navegacao_sair_do_registo_sim, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The form is cleared before the new search, so the fields of the record
                        // being left do not carry over.
                        formulario.clear();
                        pesquisarPeloRegisto(irParaPosicao);
                        dialog.dismiss();
                    }
                });

                confirmDialog.setNegativeButton(R.string.formulario_navegacao_sair_do_registo_nao, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        irParaPosicao = -1;
                        dialog.dismiss();
                    }
                });
                confirmDialog.show();
            } else {
                pesquisarPeloRegisto(posicao);
            }
        }
        return this;
    }

    /**
     * Builds search arguments from the exploration's NIF and mark, the form's tipo, the initial
     * event date, and the item's animal id and dado id. The dado id string is converted with 0 as
     * the fallback. irParaPosicao is reset even when no search runs.
     */
    private FormularioNavegacao pesquisarPeloRegisto(int posicao) {
        Grupo grupo = getCurrentGrupo();
        if (grupo != null && grupo.size() > 0 && posicao >= 0 && posicao < grupo.size()) {
            Item item = grupo.getItem(posicao);
            if (item != null) {
                Argumentos argumentos = new Argumentos(formulario);
                argumentos.nif = formulario.exploracao.getNif();
                argumentos.marca = formulario.exploracao.getMarca();
                argumentos.tipoAccaoId = formulario.tipo;
                argumentos.dataAcontecimento = formulario.dataAcontecimentoInicial;
                argumentos.animalId = item.animalId;
                argumentos.dadoId = TextUtil.toLong(item.dadoId, 0L);
                formulario.formularioPesquisa.pesquisar(argumentos);
            }
        }
        irParaPosicao = -1;
        return this;
    }

    public FormularioNavegacao clear() {
        // Both action buttons are hidden, and the counter goes back to the group size with no
        // position.
        mostrarBotaoApagar(false);
        mostrarBotaoGravar(false);

        Grupo grupo = getCurrentGrupo();
        int total = 0;
        if (grupo != null) {
            total = grupo.size();
        }
        setText(null, total);
        return this;
    }

    public FormularioNavegacao mostrarBotaoGravar(boolean mostrar) {
        btGravar.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        return this;
    }

    public FormularioNavegacao mostrarBotaoApagar(boolean mostrar) {
        btApagar.setVisibility(mostrar ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * The total is clamped to at least 0. A position outside [0, total) becomes null. The counter
     * shows positions one-based: position 2 with total 7 reads "3 / 7".
     */
    private FormularioNavegacao setText(Integer position, int total) {
        this.total = 0;
        if (total >= 0) this.total = total;

        if (position != null) {
            if (position.compareTo(0) < 0 || position.compareTo(total) >= 0)
                position = null;
        }
        this.position = position;

        if (position == null)
            tvContador.setText(String.valueOf(this.total));
        else
            tvContador.setText(this.position + 1 + " / " + this.total);

        return this;
    }

    public void gravar() {
        // Earlier confirm and error messages are cleared so only messages from this attempt can
        // stop the save.
        formulario.formularioTipoAccao.clearConfirmMessages();
        formulario.formularioTipoAccao.clearErrorMessage();

        formulario.clearFocus();
        formulario.keyboard.hideAll();

        // Se existir uma mensagem temos que mostra-la ao utilizador
        if (formulario.formularioTipoAccao.showConfirmMessage()) return;

        formulario.formularioRegisto.gravar();
    }


    /**
     * The dialog text follows the first match among: temp id, stored id, user-added plan entry. If
     * none matches, a toast is shown and no dialog opens. podeApagar() can stop everything before
     * that.
     */
    public void apagar() {
        formulario.formularioTipoAccao.setErrorMessage(null);

        formulario.clearFocus();
        formulario.keyboard.hideAll();

        if (!formulario.formularioTipoAccao.podeApagar()) return;

        boolean temTempId = formulario.formularioRegistoTemporario.hasDadoTempId();
        boolean temAnimalId = formulario.formularioRegistoTemporario.hasDadoAnimalId();
        boolean temDadoId = formulario.formularioRegistoTemporario.hasDadoId();
        boolean temId = formulario.formularioRegisto.hasId();
        boolean adicionadoPeloUtilizador = formulario.formularioPlano.isAdicionadoPeloUtilizador();

        View dialogView = LayoutInflater.from(formulario).inflate(R.layout.formulario_navegacao_eliminar, null);


        TextView textView = (TextView) dialogView.findViewById(R.id.message);

        checkBoxConfirmarEliminacao = (CheckBox) dialogView.findViewById(R.id.confirmar);
        LinearLayout rowConfirmar = dialogView.findViewById(R.id.rowConfirmar);
        // Tapping the whole row toggles its checkbox through performClick, giving the same effect
        // as tapping the box.
        rowConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBoxConfirmarEliminacao.performClick();
            }
        });

        checkBoxEliminarDoPlano = (CheckBox) dialogView.findViewById(R.id.eliminarDoPlano);
        LinearLayout rowEliminarDoPlano = dialogView.findViewById(R.id.rowEliminarDoPlano);
        rowEliminarDoPlano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBoxEliminarDoPlano.performClick();
            }
        });

        checkBoxConfirmarEliminacaoTemp = (CheckBox) dialogView.findViewById(R.id.tempConfirmar);
        LinearLayout rowTempConfirmar = dialogView.findViewById(R.id.rowTempConfirmar);
        rowTempConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkBoxConfirmarEliminacaoTemp.performClick();
            }
        });


        // The "remove from plan" option is offered only for entries the user added.
        if (adicionadoPeloUtilizador) {
            rowEliminarDoPlano.setVisibility(View.VISIBLE);
        }

        if (temTempId) {
            // Registo temporário
            String identificacao = formulario.formularioRegistoTemporario.getIdentificacao();
            if (temAnimalId) {
                textView.setText(formulario.getString(R.string.pretende_eliminar_o_registo_do_animal, identificacao));
            } else {
                textView.setText(formulario.getString(R.string.pretende_eliminar_o_registo_temporario, identificacao));
            }
            // If a temp record also has a dado id, the user must tick the temp confirmation.
            // Otherwise the box is pre-checked so eliminarTmp arrives as true.
            if (temDadoId) {
                rowTempConfirmar.setVisibility(View.VISIBLE);
            } else {
                checkBoxConfirmarEliminacaoTemp.setChecked(true);
            }
        } else if (temId) {
            if (formulario.formularioServicos.isTipoServicos()) {
                String servicoId = formulario.formularioServicos.getServicoId();
                textView.setText(formulario.getString(R.string.pretende_eliminar_o_registo, servicoId));
            } else {
                String identificacao = formulario.formularioTp1000.getIdentificacao();
                textView.setText(formulario.getString(R.string.pretende_eliminar_o_registo_do_animal, identificacao));
            }
        } else if (adicionadoPeloUtilizador) {
            String identificacao = formulario.formularioPlano.getIdentificacao();
            textView.setText(formulario.getString(R.string.pretende_eliminar_o_animal_do_plano, identificacao));
        } else {
            formulario.toast(R.string.nao_existe_nada_para_eliminar, 0);
            return;
        }


        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(formulario);
        confirmDialog.setCancelable(false);
        confirmDialog.setTitle(R.string.apagar_registo);

        confirmDialog.setView(dialogView);

        confirmDialog.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // The dialog must be created and shown before getButton can return the positive button. No
        // positive button was set on the builder, so it is made visible and labelled by hand.
        alertDialog = confirmDialog.create();
        alertDialog.show();

        Button btEliminar = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        btEliminar.setVisibility(View.VISIBLE);
        btEliminar.setText(R.string.eliminar);

        // The listener is set on the button view rather than through the builder, so the dialog
        // stays open when confirmation is missing.
        btEliminar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean eliminarConfirmado = (checkBoxConfirmarEliminacao != null && checkBoxConfirmarEliminacao.isChecked());
                boolean eliminarDoPlano = (checkBoxEliminarDoPlano != null && checkBoxEliminarDoPlano.isChecked());
                boolean eliminarTmp = (checkBoxConfirmarEliminacaoTemp != null && checkBoxConfirmarEliminacaoTemp.isChecked());

                // Nothing is deleted until the main confirmation box is ticked. The other two
                // boxes only choose what else apagar removes.
                if (eliminarConfirmado) {
                    formulario.formularioRegisto.apagar(eliminarDoPlano, eliminarTmp);
                    UIUtil.dismiss(alertDialog);
                } else {
                    formulario.toast(R.string.tem_de_confirmar_para_eliminar, 0);
                }
            }
        });

    }


}
