package com.belreza.rcampo2.lib.animal.info;

import java.util.ArrayList;
import java.util.List;

public class Linhas {
    private List<Linha> linhas = new ArrayList<>();
    private Linha linha;
    private int grupo = 0;

    /**
     * Cria uma nova linha apenas com um titulo. O grupo é alterado para seguinte.
     */
    public void titulo(String... titulo) {
        if (titulo == null || titulo.length == 0) return;
        // The first title starts group 1. novoGrupo also closes the current line, so the next
        // linha call starts a fresh row in the new group.
        novoGrupo();
        Linha linha = new Linha(titulo);
        linha.setGrupo(grupo);
        linhas.add(linha);
    }

    /**
     * Cria uma nova linha por defeito de um par de atributo e valor. As linhas seguintes adicionam atributo e valor na mesma linha.
     */
    public void linha(String... atributo) {
        // At least a title and a value are required, and shorter calls are ignored. Pairs
        // accumulate on the same line until novaLinha or novoGrupo.
        if (atributo == null || atributo.length < 2) return;
        if (linha == null) {
            linha = new Linha();
            linha.setGrupo(grupo);
            linhas.add(linha);
        }
        linha.add(atributo);
    }

    public int getGrupo() {
        return grupo;
    }

    public void novaLinha() {
        linha = null;
    }

    public int size() {
        return linhas.size();
    }

    public void novoGrupo() {
        grupo++;
        linha = null;
    }

    public Linha get(int index) {
        return index >= 0 && index < linhas.size() ? linhas.get(index) : null;
    }
}
