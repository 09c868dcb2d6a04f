/*
 * Ordered collection of lines that keeps a count per runtime class, keyed by class name, so
 * Documento can ask how many Artigo lines it holds without scanning. Duplicates are detected with
 * List.contains, and Linha does not override equals, so two distinct objects with equal fields are
 * both kept.
 */
package com.belreza.rcampo2.lib.faturacao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Linhas {

    private List<Linha> list;
    private HashMap<String, Integer> totais;

    public Linhas(){
        list = new ArrayList<>();
        totais = new HashMap<>();
    }

    /**
     * Returns false for null or a line already present. Otherwise it appends the line and
     * increments that class's count.
     */
    public boolean add(Linha linha){

        if(linha == null || list.contains(linha))
            return false;

        boolean posicionado = list.add(linha);

        if(posicionado){
            String classe = linha.getClass().getName();
            int total = totais.containsKey(classe) ? totais.get(classe) : 0;
            totais.put(classe, total + 1);
        }

        return true;
    }

    /**
     * Returns true for any non-null line, even one that is absent. The count drops only after an
     * actual removal and never goes below 0.
     */
    public boolean remove(Linha linha){

        if(linha == null)
            return false;

        boolean removido = list.remove(linha);

        if(removido){
            String classe = linha.getClass().getName();
            int total = totais.containsKey(classe) ? totais.get(classe) : 0;
            totais.put(classe, Math.max(0, total - 1));
        }

        return true;
    }

    /**
     * Needs the exact class name, such as Artigo.class.getName(), and gives 0 for an unknown or
     * blank name.
     */
    public int total(String classe){
        return (classe != null && !classe.isEmpty() && totais.containsKey(classe)) ? totais.get(classe) : 0;
    }

    public float getPrecoTotalComIva(){
        float v = 0;
        for (Linha linha : list) {
            v += linha.getPrecoTotalComIva();
        }
        return v;
    }

    public Linha get(int index){
        return list.get(index);
    }

    /**
     * Returns the internal list, so changes made through it bypass the totais counts.
     */
    public List<Linha> getList(){
        return list;
    }

    public void clear(){
        list.clear();
        totais.clear();
    }
}
