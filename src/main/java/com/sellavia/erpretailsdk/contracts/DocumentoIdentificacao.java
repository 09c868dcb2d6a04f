/*
 * Identification of a stored document, parsed by Gson from the insert URI.
 */
package com.sellavia.erpretailsdk.contracts;

public class DocumentoIdentificacao {
    public int ndocumento;
    public int ndocfa;
    public int nnumer;
    public String mbfaccbid;
}
