/*
 * Stand-in for Android's print service (the print spooler and its print dialog): under
 * Robolectric, PrintManager has no service behind it and drops what it is given. This shadow keeps
 * each print job the app hands to PrintManager.print (its name, document adapter and attributes),
 * so a test can drive the adapter as the print service would. Registered in robolectric.properties.
 */
package stubs.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowPrintManagerDoSistema {

    /** A print job as the app handed it over. */
    public record Trabalho(String nome, PrintDocumentAdapter documento, PrintAttributes atributos) {
    }

    private final List<Trabalho> trabalhos = new ArrayList<>();

    /** Keeps the job; the print dialog is not shown, so there is no PrintJob to return. */
    @Implementation
    protected PrintJob print(String nome, PrintDocumentAdapter documento, PrintAttributes atributos) {
        trabalhos.add(new Trabalho(nome, documento, atributos));
        return null;
    }

    /** The jobs handed to this PrintManager, oldest first. */
    public List<Trabalho> trabalhos() {
        return trabalhos;
    }
}
