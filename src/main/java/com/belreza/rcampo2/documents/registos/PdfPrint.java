/*
 * Drives a PdfAdapter through the print framework's layout-then-write sequence without a print
 * dialog and relays the outcome to a PdfPrintCallback. The constructor builds both result
 * callbacks as runtime proxies, and build then starts the adapter and lays it out. On layout
 * success the layout proxy asks the adapter to write all pages to its file descriptor, and the
 * write proxy reports the adapter's file. Failure or cancellation at either stage goes to onFailed
 * or onCancelled.
 */
package com.belreza.rcampo2.documents.registos;

import android.annotation.TargetApi;
import android.os.CancellationSignal;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.android.dx.stock.ProxyBuilder;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

@TargetApi(19)
public class PdfPrint {
    /**
     * Created once in the constructor and handed to onWrite when layout finishes.
     */
    public PrintDocumentAdapter.WriteResultCallback writeResultCallback;
    public PrintDocumentAdapter.LayoutResultCallback layoutResultCallback;
    private PdfAdapter pdfAdapter;
    /**
     * Set by build; both proxies ignore every event while it is null.
     */
    private PdfPrintCallback pdfPrintCallback;

    public PdfPrint(PdfAdapter pdfAdapter) {
        this.pdfAdapter = pdfAdapter;
        this.writeResultCallback = getWriteResultCallback();
        this.layoutResultCallback = getLayoutResultCallback();
    }

    /**
     * The callback is stored before onLayout is called because both proxies check it before
     * acting.
     */
    public void build(PdfPrintCallback pdfPrintCallback) {
        this.pdfPrintCallback = pdfPrintCallback;

        PrintAttributes printAttributes = PdfAdapter.PrintAttributes(null, true);

        pdfAdapter.onStart();
        // The old attributes, cancellation signal and extras are passed as null; only the
        // attributes from PdfAdapter and the layout proxy are supplied.
        pdfAdapter.onLayout(null, printAttributes, null, layoutResultCallback, null);
    }

    public PrintDocumentAdapter.LayoutResultCallback getLayoutResultCallback() {
        try {
            // ProxyBuilder generates a runtime subclass of the callback class, and onlyMethods
            // limits the handler to the three listed result methods.
            return ProxyBuilder.forClass(PrintDocumentAdapter.LayoutResultCallback.class)
                    .markTrusted()
                    .onlyMethods(
                            new Method[]{
                                    PrintDocumentAdapter.LayoutResultCallback.class.getMethod("onLayoutFinished", PrintDocumentInfo.class, boolean.class)
                                    , PrintDocumentAdapter.LayoutResultCallback.class.getMethod("onLayoutFailed", CharSequence.class)
                                    , PrintDocumentAdapter.LayoutResultCallback.class.getMethod("onLayoutCancelled")
                            }
                    )
                    .handler(new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String name = "";

                            if (method != null && method.getName() != null)
                                name = method.getName().trim();

                            // The branch is chosen by method name alone, matched
                            // case-insensitively; other calls, and calls made before build, do
                            // nothing.
                            if (pdfPrintCallback != null && name != null && !name.isEmpty() && pdfAdapter != null) {
                                if (name.equalsIgnoreCase("onLayoutFinished")) {
                                    // Layout success chains straight into writing every page to
                                    // the adapter's own descriptor, with a fresh cancellation
                                    // signal that nothing here cancels.
                                    pdfAdapter.onWrite(
                                            new PageRange[]{PageRange.ALL_PAGES}
                                            , pdfAdapter.getParcelFileDescriptor()
                                            , new CancellationSignal()
                                            , writeResultCallback
                                    );
                                } else if (name.equalsIgnoreCase("onLayoutFailed")) {
                                    pdfPrintCallback.onFailed();
                                } else if (name.equalsIgnoreCase("onLayoutCancelled")) {
                                    pdfPrintCallback.onCancelled();
                                }
                            }

                            // Every intercepted method returns void, so null is the only result
                            // needed.
                            return null;
                        }
                    })
                    .build();
        } catch (Exception e) {
            // If building the proxy throws, the error is logged and null is returned.
            Logger.me(pdfAdapter.getContext(), "getLayoutResultCallback", e);
            return null;
        }
    }

    /**
     * Mirrors the layout proxy for the write stage, which ends the chain.
     */
    public PrintDocumentAdapter.WriteResultCallback getWriteResultCallback() {
        try {
            return ProxyBuilder.forClass(PrintDocumentAdapter.WriteResultCallback.class)
                    .markTrusted()
                    .onlyMethods(
                            new Method[]{
                                    PrintDocumentAdapter.WriteResultCallback.class.getMethod("onWriteFinished", PageRange[].class)
                                    , PrintDocumentAdapter.WriteResultCallback.class.getMethod("onWriteFailed", CharSequence.class)
                                    , PrintDocumentAdapter.WriteResultCallback.class.getMethod("onWriteCancelled")
                            }
                    )
                    .handler(new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String name = "";

                            if (method != null && method.getName() != null)
                                name = method.getName().trim();

                            if (pdfPrintCallback != null && name != null && !name.isEmpty() && pdfAdapter != null) {
                                if (name.equalsIgnoreCase("onWriteFinished")) {
                                    // The finished file comes from the adapter; the callback's
                                    // page-range arguments are ignored.
                                    pdfPrintCallback.onFinish(pdfAdapter.getFile());
                                } else if (name.equalsIgnoreCase("onWriteFailed")) {
                                    pdfPrintCallback.onFailed();
                                } else if (name.equalsIgnoreCase("onWriteCancelled")) {
                                    pdfPrintCallback.onCancelled();
                                }
                            }

                            return null;
                        }
                    })
                    .build();
        } catch (Exception e) {
            Logger.me(pdfAdapter.getContext(), "getWriteResultCallback", e);
            return null;
        }
    }

}
