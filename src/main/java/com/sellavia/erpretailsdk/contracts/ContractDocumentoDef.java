/*
 * Content URI that the controller inserts document JSON into.
 */
package com.sellavia.erpretailsdk.contracts;

import android.net.Uri;

public class ContractDocumentoDef {
    public final static Uri URI = Uri.parse("content://com.sellavia.erpretail.documentos.v1.provider/documento");
}
