/*
 * Collects distinct nif and marca requests in the order they were first added.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RequestExploracoes {

    private LinkedHashMap<String, RequestExploracao> requestExploracoes = new LinkedHashMap<>();

    /**
     * The first request for a key is kept; a later duplicate, including null against empty, is
     * ignored.
     */
    public void put(String nif, String marca) {
        RequestExploracao requestExploracao = new RequestExploracao(nif, marca);
        String key = requestExploracao.getKey();
        if (!requestExploracoes.containsKey(key)) requestExploracoes.put(key, requestExploracao);
    }

    public int size() {
        return this.requestExploracoes.size();
    }

    /**
     * Returns a new list, so changes to it do not affect the stored requests.
     */
    public List<RequestExploracao> values() {
        return new ArrayList<>(this.requestExploracoes.values());
    }
}
