/*
 * Outgoing document, whose public fields Gson serializes by name as JSON keys.
 */
package com.sellavia.erpretailsdk.contracts;

import java.util.ArrayList;

public class Documento {
    public int ndocfa;
    public String nconta;
    public ArrayList<DocumentoLinha> linhas;
    public String ndocOrigem;
}
