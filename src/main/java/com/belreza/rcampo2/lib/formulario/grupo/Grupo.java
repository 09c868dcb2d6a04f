/*
 * Holds an ordered list of Item entries shown under one name and code, with the rules for ordering
 * them and the text shown for the group and its items. add() rejects duplicates; in a user group
 * it places items by their sequence in that group, otherwise it appends. It also raises the
 * tracked latest registration date. sort() reorders items by temporary sequence or registration
 * date. The flags temporario, posicaoFixa, grupoDoUtilizador and hideOnEmpty steer how Grupos
 * positions, fills and shows the group. podeAdicionar and the title methods are public, non-final
 * hooks.
 */
package com.belreza.rcampo2.lib.formulario.grupo;

import android.content.Context;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.ContrasteMomento;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Grupo {
    /**
     * hideOnEmpty drives shouldShow(). posicaoFixa is read by Grupos when placing groups.
     * isGrupoDoUtilizador switches add() to sequence ordering. temporario switches the counting
     * and subtitle rules.
     */
    private boolean temporario, posicaoFixa, isGrupoDoUtilizador, hideOnEmpty;

    public interface ActionListener {
        boolean shouldShow(Grupo grupo);
        String getText(Grupo grupo);
        boolean onClick(Grupo grupo);
    }
    private ActionListener actionListener;

    protected String nome;
    private String codigo;

    private List<Item> items = new ArrayList<>();

    /**
     * Starts with no date and is raised by add() through setGreatest. clear() resets it.
     * getSubtitulo() reads it only for non-temporary groups.
     */
    private DateTimeLocal dateTimeLocalUltimoRegisto = DateTimeLocal.instance(null);
    /**
     * -1 means no selected position; Grupos.refresh() puts it back to -1 whenever the group ends
     * up empty.
     */
    private int clickPosition = -1;

    private ContrasteMomento contrasteMomento;

    public Grupo(String codigo, String nome) {
        this.codigo = codigo;
        this.nome = nome;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public boolean hasActionListener() {
        return actionListener != null;
    }

    public ActionListener getActionListener() {
        return actionListener;
    }

    public Grupo setTemporario(boolean temporario) {
        this.temporario = temporario;
        return this;
    }

    public boolean isTemporario() {
        return temporario;
    }

    /**
     * Only temporary groups can answer true: at least one item must carry both a temporary id and
     * a real dadoId.
     */
    public boolean comIdentificados() {
        if (temporario && items.size() > 0) {
            for (Item item : items) {
                if (item.hasDadoTempId() && item.hasDadoId()) {
                    return true;
                }
            }
        }

        return false;
    }

    public Grupo setHideOnEmpty(boolean hideOnEmpty) {
        this.hideOnEmpty = hideOnEmpty;
        return this;
    }

    /**
     * Always shown unless hideOnEmpty is set, in which case at least one item is needed.
     */
    public boolean shouldShow() {
        return !hideOnEmpty || (items != null && items.size() > 0);
    }

    public void clickOnPosition(int position) {
        clickPosition = position;
    }

    public int getClickPosition() {
        return clickPosition;
    }

    /**
     * Returns -1 for a null item or an empty list; otherwise returns the result of indexOf, which
     * is also -1 when the item is absent.
     */
    public int index(Item item) { return item != null && items != null && items.size() > 0 ? items.indexOf(item) : -1; }

    public Grupo setContrasteMomento(ContrasteMomento contrasteMomento) {
        this.contrasteMomento = contrasteMomento;
        return this;
    }

    /**
     * @param dadoId   id do dado (nao dadoTempId)
     * @return item
     */
    public Item getItem(String dadoId) {
        // Case-sensitive match on dadoId, and items without a dadoId are skipped.
        // Grupos.getItemDadoId matches ignoring case.
        if (size() > 0 && TextUtil.have(dadoId)) {
            for (Item item : items) {
                if (item.hasDadoId() && item.dadoId.equals(dadoId)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Matches animalId ignoring case and returns the first hit in list order.
     */
    public Item getItemAnimalId(String animaId) {
        if (size() > 0 && TextUtil.have(animaId)) {
            for (Item item : items) {
                if (item.animalId != null && item.animalId.equalsIgnoreCase(animaId)) {
                    return item;
                }
            }
        }

        return null;
    }

    public Grupo remove(Item item) {
        if (item != null && size() > 0) {
            items.remove(item);
        }

        return this;
    }

    public Grupo setPosicaoFixa(boolean posicaoFixa) {
        this.posicaoFixa = posicaoFixa;
        return this;
    }

    public boolean isPosicaoFixa() {
        return posicaoFixa;
    }

    public Grupo setGrupoDoUtilizador(boolean grupoDoUtilizador) {
        isGrupoDoUtilizador = grupoDoUtilizador;
        return this;
    }
    public boolean isGrupoDoUtilizador() {
        return isGrupoDoUtilizador;
    }

    /**
     * Also forgets the latest registration date, so Grupos.refresh() rebuilds it from the items it
     * adds back.
     */
    public Grupo clear() {
        items.clear();
        dateTimeLocalUltimoRegisto = DateTimeLocal.instance(null);
        return this;
    }

    /**
     * Items already in the list, by equals, are ignored. In a user group the new item goes before
     * the first existing item whose sequence is greater or equal. With existing sequences [1,3,5]
     * and a new item of sequence 3, it lands at index 1, ahead of the old 3. Existing items with a
     * null sequence are skipped during the scan.
     */
    public Grupo add(Item item) {
        if (item != null && !items.contains(item)) {
            boolean adicionado = false;

            // se for grupo do utilizador adicionar de acordo com a sequencia do item
            if (isGrupoDoUtilizador()) {
                Integer sequenciaItem = item.getSequenciaNoGrupoDoUtilizador(this);

                if (sequenciaItem != null) {
                    Integer sequencia;
                    for (int index = 0; index < items.size(); index++) {
                        sequencia = items.get(index).getSequenciaNoGrupoDoUtilizador(this);

                        if (sequencia != null && sequenciaItem.compareTo(sequencia) <= 0) {
                            items.add(index, item);
                            adicionado = true;
                            break;
                        }
                    }
                }
            }

            // Reached when the group is not a user group, when the item has no sequence, or when
            // no existing sequence is greater or equal. In all these cases the item is appended.
            if (!adicionado) {
                items.add(item);
            }

            // Keeps whichever is later, the current latest date or this item's registration date.
            dateTimeLocalUltimoRegisto.setGreatest(item.getDataRegisto());
        }

        return this;
    }

    /**
     * Sorts in place. Items are compared by temporarioSequencia when both are temporary; otherwise
     * by registration date, including pairs that mix temporary and non-temporary items.
     */
    public void sort() {
        if (items.size() > 0) {
            // ordenar items
            Collections.sort(items, new Comparator<Item>() {
                @Override
                public int compare(Item item0, Item item1) {
                    if (item0.temporario && item1.temporario) {
                        // Ascending sequence: 2 against 5 gives -1, and equal sequences give 0.
                        return item0.temporarioSequencia > item1.temporarioSequencia ? 1 : (item0.temporarioSequencia == item1.temporarioSequencia ? 0 : -1);
                    } else {
                        DateTimeBase dataRegisto0 = item0.getDataRegisto();
                        DateTimeLocal dataRegisto1 = item1.getDataRegisto();

                        // Items without a registration date sort before dated ones; two undated
                        // items count as equal.
                        if (dataRegisto0 != null && dataRegisto1 == null) {
                            return 1;
                        } else if (dataRegisto0 == null && dataRegisto1 != null) {
                            return -1;
                        } else if (dataRegisto0 == null) {
                            return 0;
                        } else {
                            return dataRegisto0.compareTo(dataRegisto1);
                        }
                    }
                }
            });
        }
    }

    public int size() { return items != null ? items.size() : 0; }
    /**
     * Counts only in temporary groups; a non-temporary group always gets 0 here.
     */
    public int totalItemsComDadoTempId() {
        int total = 0;

        if (temporario && items != null && items.size() > 0) {
            for (Item item : items) {
                if (item != null && item.hasDadoTempId()) {
                    total++;
                }
            }
        }

        return total;
    }
    /**
     * A temporary group with 5 items, 2 of which have a temporary id, reports 2. toString() then
     * shows "nome (2 de 5)".
     */
    public int totalItems() { return temporario ? totalItemsComDadoTempId() : size(); }

    /**
     * Returns null instead of throwing for an index that is out of range.
     */
    public Item getItem(int position) {
        return position >= 0 && size() > 0 && position < size() ? items.get(position) : null;
    }

    public boolean is(String codigo) {
        return this.codigo != null && codigo != null && this.codigo.equals(codigo);
    }

    public List<Item> getItems() {
        return items;
    }
    public String getNome() { return nome; }
    public String getCodigo() {
        return codigo;
    }

    public boolean hasItem(Item item) { return item != null && items.contains(item); }

    /**
     * Falls back to the desconhecido string resource when the item is null or its text is null or
     * empty.
     */
    public String getItemTitle(Context context, Item item) {
        return item != null && item.text != null && !item.text.isEmpty() ? item.text : context.getString(R.string.desconhecido);
    }
    /**
     * Default hooks: no second title, and black text. Either can be overridden per group.
     */
    public String getItemTitle2(Context context, Item item) {
        return null;
    }

    public int getItemTitleColor(Item item) {
        return R.color.black;
    }

    public String getItemSubtitle(Context context, Item item) {
        // Needs item.dadoDataRegisto to be non-null for any non-null item, because hasDateTime()
        // is called on it directly.
        return item != null && item.dadoDataRegisto.hasDateTime() ? (context.getString(R.string.registado) + " " + item.dadoDataRegisto.str().moment(context)) : context.getString(R.string.ainda_sem_registo).toLowerCase();
    }

    /**
     * Grupos.refresh() calls this to decide which items the group takes. By default it refuses
     * only items already in the group.
     */
    public boolean podeAdicionar(Item item) {
        return !hasItem(item);
    }

    public String getTitulo(Context context) {
        return getNome();
    }
    /**
     * Temporary groups recompute the latest date from each item's dadoTempDataRegisto. Other
     * groups reuse the date that add() kept.
     */
    public String getSubtitulo(Context context) {
        DateTimeBase dateTimeUltimoRegisto = DateTimeLocal.instance(null);

        if (temporario) {
            if (items != null) {
                for (Item item : items) {
                    if (item != null && item.dadoTempDataRegisto != null) {
                        dateTimeUltimoRegisto.setGreatest(item.dadoTempDataRegisto);
                    }
                }
            }
        } else {
            dateTimeUltimoRegisto = this.dateTimeLocalUltimoRegisto;
        }

        return dateTimeUltimoRegisto.hasDateTime() ? (context.getString(R.string.ultimo_registo) + " " + dateTimeUltimoRegisto.str().moment(context)) : context.getString(R.string.ainda_sem_registo).toLowerCase();
    }

    @Override
    public String toString() {
        // An unnamed group shows "Sem nome" even when it is temporary, so no counts appear.
        if (this.nome == null || this.nome.isEmpty()) {
            return "Sem nome";
        }
        int t = size();
        return temporario ? (this.nome + " (" + totalItemsComDadoTempId() + " de " + t + ")") : this.nome;
    }
}
