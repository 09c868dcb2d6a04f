/*
 * Graph node whose only state is its list of successor nodes.
 */
package com.belreza.rcampo2.lib.formulario;

import java.util.ArrayList;
import java.util.List;

public class Node {
    List<Node> next;

    public Node() {
        next = new ArrayList<Node>();
    }
}
