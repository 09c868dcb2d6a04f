/*
 * Keeps a master list of Item entries and distributes them into Grupo instances for display.
 * gruposBase holds every registered group in display order. grupos holds the groups currently
 * shown and is rebuilt by refresh(). animais indexes items by animalId. The usual sequence is:
 * register groups and items with the adiciona methods, then call refresh() to refill each group
 * from itens, then read through the position, code and id lookups. Removing a group also unlinks
 * it from every item's user-group membership.
 */
package com.belreza.rcampo2.lib.formulario.grupo;

import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class Grupos {
    /**
     * gruposBase keeps every registered group, while grupos keeps only those shown after the last
     * refresh(). Position and code lookups use grupos.
     */
    private List<Grupo> gruposBase = new ArrayList<>();
    private List<Grupo> grupos  = new ArrayList<>();
    private List<Item> itens = new ArrayList<>();
    /**
     * Each list keeps insertion order without duplicates, and getItem(animalId, diaSequencia)
     * indexes into that order. A key is removed once its list becomes empty.
     */
    private HashMap<String, List<Item>> animais = new HashMap<>();

    /**
     * Inserts the group right before the first group whose position is not fixed, so fixed groups
     * stay on top. Example: [F1, F2, A, B] with F1 and F2 fixed puts the new group at index 2.
     * With no non-fixed group, or an empty list, it is appended. Each list is scanned on its own
     * because grupos can lack hidden groups.
     */
    public Grupo adicionaDepoisDosGruposFixos(Grupo grupo) {
        if (grupo != null) {
            if (!gruposBase.contains(grupo)) {
                boolean adicionadoBase = false;

                for (int index = 0; index < gruposBase.size(); index++) {
                    if (!gruposBase.get(index).isPosicaoFixa()) {
                        gruposBase.add(index, grupo);
                        adicionadoBase = true;
                        break;
                    }
                }

                if (!adicionadoBase) {
                    gruposBase.add(grupo);
                }
            }

            if (!grupos.contains(grupo)) {
                boolean adicionado = false;

                for (int index = 0; index < grupos.size(); index++) {
                    if (!grupos.get(index).isPosicaoFixa()) {
                        grupos.add(index, grupo);
                        adicionado = true;
                        break;
                    }
                }

                if (!adicionado) {
                    grupos.add(grupo);
                }
            }
        }

        return grupo;
    }

    /**
     * Appends to the end of both lists, skipping any list that already holds the group.
     */
    public Grupo adiciona(Grupo grupo) {
        if (grupo != null) {
            if (!gruposBase.contains(grupo)) {
                gruposBase.add(grupo);
            }

            if (!grupos.contains(grupo)) {
                grupos.add(grupo);
            }
        }

        return grupo;
    }

    /**
     * A non-temporary item with a dadoId is not stored when an item with the same dadoId
     * (case-sensitive) already exists; the existing item is returned instead. Callers should keep
     * the returned item. Temporary items, and items without a dadoId, are appended without any
     * check.
     */
    public Item adiciona(Item item) {
        if (item != null) {
            // verificar se ja nao existe
            if (!item.temporario && item.hasDadoId()) {
                for (Item itemAux : itens) {
                    if (itemAux.hasDadoId() && itemAux.dadoId.equals(item.dadoId)) {
                        return itemAux;
                    }
                }

                // Drops an equal entry first, so the append below leaves this item in the list
                // once.
                itens.remove(item);
            }

            // nao existe, adicionar
            itens.add(item);
            addItemAnimal(item);
        }

        return item;
    }

    /**
     * Items without an animalId are not indexed. The first item for an animal creates its list.
     */
    private void addItemAnimal(Item item) {
        if (item != null && item.animalId != null && !item.animalId.isEmpty()) {
            List<Item> itens = animais.get(item.animalId);

            if (itens == null) {
                itens = new ArrayList<>();
                itens.add(item);

                animais.put(item.animalId, itens);
            } else {
                if (!itens.contains(item)) {
                    itens.add(item);
                }
            }
        }
    }

    /**
     * Deletes the key once its last item is gone, so getItem(animalId, ...) returns null for that
     * animal.
     */
    private void removeItemAnimal(Item item) {
        if (item != null && item.animalId != null && !item.animalId.isEmpty()) {
            List<Item> itens = animais.get(item.animalId);

            if (itens != null) {
                itens.remove(item);

                if (itens.size() == 0) {
                    animais.remove(item.animalId);
                }
            }
        }
    }

    /**
     * Besides removing the group from both lists, tells every item to drop it from its user-group
     * membership.
     */
    public Grupos remove(Grupo grupo) {
        if (grupo != null) {
            gruposBase.remove(grupo);
            grupos.remove(grupo);

            for (Item item : itens) {
                item.removeGrupoDoUtilizador(grupo);
            }
        }

        return this;
    }

    /**
     * The item stays inside any Grupo it was added to until the next refresh(). The animal index
     * is cleaned up regardless of the first check.
     */
    public Grupos remove(Item item) {
        if (item != null && itens.size() > 0) {
            itens.remove(item);
        }

        removeItemAnimal(item);

        return this;
    }

    /**
     * Counts visible groups only, not gruposBase.
     */
    public int size() {
        return grupos.size();
    }

    public List<Item> getItens() {
        return itens;
    }

    public Grupos clear() {
        gruposBase.clear();
        grupos.clear();
        itens.clear();
        animais.clear();

        return this;
    }

    /**
     * For each group in gruposBase order: clear it, offer every item in itens order through
     * podeAdicionar and add, and drop empty user groups. Non-user groups are then sorted, an empty
     * group's click position is reset, and the group is listed in grupos if shouldShow allows.
     * User groups keep the sequence order set by add.
     */
    public Grupos refresh() {
        grupos.clear();

        if (!gruposBase.isEmpty()) {
            ListIterator<Grupo> iteratorGrupo = gruposBase.listIterator();
            ListIterator<Item> iteratorItem;
            Grupo grupo;
            Item grupoItem;

            while (iteratorGrupo.hasNext()) {
                grupo = iteratorGrupo.next();
                grupo.clear();

                // adicionar items ao grupo
                iteratorItem = itens.listIterator();

                while (iteratorItem.hasNext()) {
                    grupoItem = iteratorItem.next();

                    if (grupoItem != null && grupo.podeAdicionar(grupoItem)) {
                        grupo.add(grupoItem);
                    }
                }

                // Removes the empty user group from gruposBase and from each item. It can still
                // appear in grupos on this pass if shouldShow allows, but later refreshes no
                // longer rebuild it.
                if (grupo.isGrupoDoUtilizador() && grupo.size() == 0) {
                    iteratorGrupo.remove();

                    // remover o grupo do item
                    for (Item item : itens) {
                        item.removeGrupoDoUtilizador(grupo);
                    }
                }

                if (!grupo.isGrupoDoUtilizador()) {
                    grupo.sort();
                }

                if (grupo.size() == 0) {
                    grupo.clickOnPosition(-1);
                }

                if (grupo.shouldShow() && !grupos.contains(grupo)) {
                    grupos.add(grupo);
                }
            }
        }

        return this;
    }

    /**
     * Among all items of the same animal (animalId compared ignoring case), only this exact
     * instance gets dadoDiaUltimo true; the others are set to false. Nothing changes unless the
     * given item has both an animalId and a dadoId.
     */
    public Grupos definirItemDiaUltimo(Item item) {
        if (item != null && item.hasAnimalId() && getItens().size() > 0 && item.hasDadoId()) {
            for (Item item0 : itens) {
                if (item0 != null && item0.hasAnimalId() && item0.animalId.equalsIgnoreCase(item.animalId)) {
                    item0.dadoDiaUltimo = item0.hasDadoId() && item == item0;
                }
            }
        }

        return this;
    }

    /**
     * Position in the visible list; out-of-range positions return null.
     */
    public Grupo getGrupo(int position) {
        return grupos != null && grupos.size() > 0 && position >= 0 && position < grupos.size() ? grupos.get(position) : null;
    }

    /**
     * Searches visible groups only, so a hidden group with this code gives null.
     */
    public Grupo getGrupo(String codigo) {
        if (codigo != null && !codigo.isEmpty() && grupos.size() > 0) {
            for (int i = 0; i < grupos.size(); i++) {
                if (grupos.get(i).is(codigo)) {
                    return grupos.get(i);
                }
            }
        }

        return null;
    }

    /**
     * First visible group, in display order, that contains the item.
     */
    public Grupo getPrimeiroGrupo(Item item) {
        if (item != null) {
            if (grupos.size() > 0) {
                for (Grupo grupo : grupos) {
                    if (grupo.hasItem(item)) {
                        return grupo;
                    }
                }
            }
        }

        return null;
    }

    /**
     * True as soon as any visible group holds at least one item.
     */
    public boolean comItens() {
        if (grupos.size() > 0) {
            for (Grupo grupo : grupos) {
                if (grupo.size() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Ids of zero or below return null. For example, 42 is searched as "42".
     */
    public Item getItemDadoId(long dadoId) {
        return dadoId > 0 ? getItemDadoId(String.valueOf(dadoId)) : null;
    }
    /**
     * Skips temporary items and compares dadoId ignoring case. The first match in itens order
     * wins.
     */
    public Item getItemDadoId(String dadoId) {
        if (itens.size() > 0 & (dadoId != null && !dadoId.isEmpty())) {
            for (Item item : itens) {
                if (!item.temporario && item.dadoId != null && dadoId.equalsIgnoreCase(item.dadoId)) {
                    return item;
                }
            }
        }

        return null;
    }

    public Item getItemPlanoId(String planoId) {
        if (itens.size() > 0 && TextUtil.have(planoId)) {
            for (Item item : itens) {
                if (item.planoId != null && planoId.equalsIgnoreCase(item.planoId)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first item of this animal, ignoring case, whose dadoId is empty, meaning it is
     * not yet registered.
     */
    public Item getItemSemDadoId(String animalId) {
        if (itens.size() > 0 & TextUtil.have(animalId)) {
            for (Item item : itens) {
                if (item.animalId != null && animalId.equalsIgnoreCase(item.animalId) && TextUtil.isEmpty(item.dadoId)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Uses the item's position in the per-animal list, in insertion order, with an exact key match
     * on animalId. getItemAnimalId instead asks each item for its own day sequence.
     */
    public Item getItem(String animalId, int diaSequencia) {
        if (animalId != null && !animalId.isEmpty()) {
            List<Item> itens = animais.get(animalId);

            if (itens != null && itens.size() != 0 && itens.size() > diaSequencia) {
                return itens.get(diaSequencia);
            }
        }

        return null;
    }

    /**
     * @param animalId     id do animal
     * @param diaSequencia sequencia do dia
     * @return item do animal no dia
     */
    public Item getItemAnimalId(String animalId, int diaSequencia) {
        // Negative sequences return null. Matching is delegated to Item.isAnimalId and
        // Item.isDiaSequencia.
        if (animalId != null && !animalId.isEmpty() && diaSequencia >= 0 && itens.size() > 0) {
            for (Item item : itens) {
                if (item.isAnimalId(animalId) && item.isDiaSequencia(diaSequencia)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Returns a new list with every other item of the same animal, ignoring case. The given
     * instance is excluded by identity.
     */
    public List<Item> getOutrosItensDoAnimalId(Item item) {
        List<Item> itens = new ArrayList<>();

        if (item != null && item.hasAnimalId()) {
            for (Item item0 : this.itens) {
                if (item0 != null && item0 != item && item0.hasAnimalId() && item0.animalId.equalsIgnoreCase(item.animalId)) {
                    itens.add(item0);
                }
            }
        }

        return itens;
    }
}
