/*
 * One document line; when sent, nartigo must be non-empty and qtd1 positive.
 */
package com.sellavia.erpretailsdk.contracts;

public class DocumentoLinha {
    public String nartigo;
    public String nome;
    public double qtd1;
    public String textolivre;
}
