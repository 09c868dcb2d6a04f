package com.belreza.rcampo2.activities.stockSemen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.manutencao.Manutencao;
import com.belreza.rcampo2.activities.manutencao.ManutencaoTest;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.activities.registos.TaloesTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.devices.ImpressoraBluetooth;
import stubs.host.Start;

/**
 * The inseminator's semen stock (Manutenção > Stock de sémen, project ia only), listed
 * and searched, and its ticket (lib.semen.StockTalao) printed in the number of copies chosen
 * (PrinterJob.requestNumberOfCopies), each copy after the first asked for.
 */
public class StockSemenTest extends ComApp {

    private static final String TALAO = "Stock de sémen em ";

    @Test
    public void theStockIsListedSearchedAndPrintedAsShown() throws Exception {
        ImpressoraBluetooth impressora = new ImpressoraBluetooth("00:11:22:33:44:55", "RPP02N").emparelhar();
        StockSemen stock = abrir("jsilva", "campo123");
        RecyclerView lista = stock.findViewById(R.id.listagem);
        assertEquals("Total de resultados: 3", ((TextView) stock.findViewById(R.id.resultados)).getText().toString());
        assertTrue(Aparelho.textos(lista.getChildAt(0)).startsWith("BRAVO PT 201000103\nConvencional\n"));

        // The first print asks for the printer, then for the copies (one after the choice).
        assertEquals(1, imprimirCopias(stock, 0));
        String impresso = impresso(impressora, 1);
        for (String parte : new String[]{"Associação de Criadores do Alentejo", "PT 201000103", "BRAVO", "ORION", "TITAN"}) {
            assertTrue(parte + " in " + impresso, impresso.contains(parte));
        }

        // A search that finds nothing, then one by nick: the ticket prints what is shown.
        TextView pesquisa = stock.findViewById(R.id.pesquisa);
        pesquisa.setText("xyz");
        Aparelho.esperar(() -> ((TextView) stock.findViewById(R.id.semStock)).getText().toString().equals("Não foram encontrados resultados"));
        pesquisa.setText("tit");
        Aparelho.esperar(() -> lista.getVisibility() == View.VISIBLE && lista.getAdapter().getItemCount() == 1);
        assertTrue(Aparelho.textos(lista.getChildAt(0)).startsWith("TITAN PT 201000101\n"));
        imprimirCopias(stock, 1);
        String segundo = impresso(impressora, 2).substring(impresso.length());
        assertTrue(segundo, segundo.contains("PT 201000101") && segundo.contains("TITAN"));
        assertFalse(segundo, segundo.contains("ORION") || segundo.contains("BRAVO"));
    }

    @Test
    public void furtherCopiesAreAskedForOneByOne() throws Exception {
        ImpressoraBluetooth impressora = new ImpressoraBluetooth("00:11:22:33:44:55", "RPP02N").emparelhar();
        StockSemen stock = abrir("jsilva", "campo123");

        // Three copies: the first prints, the second is printed when asked, the third skipped.
        imprimirCopias(stock, 3);
        Aparelho.dialogoCom("Imprimir próximo talão (cópia 2 de 3)");
        assertEquals(1, copias(impressora));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        Aparelho.dialogoCom("Imprimir próximo talão (cópia 3 de 3)");
        String duas = impressora.texto(TaloesTest.CP1252);
        assertEquals(2, copias(impressora));
        assertEquals("the same ticket twice", duas.substring(0, duas.length() / 2), duas.substring(duas.length() / 2));
        Aparelho.premir(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The entity's default is two copies; cancelling the second prints nothing more.
        assertEquals(2, imprimirCopias(stock, 0));
        Aparelho.dialogoCom("Imprimir próximo talão (cópia 2 de 2)");
        Aparelho.premir(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(3, copias(impressora));
    }

    @Test
    public void aUserWithoutStockHasNothingToPrint() throws Exception {
        StockSemen stock = abrir("amartins", "ovelha45");
        assertEquals("Sem stock de sémen", ((TextView) stock.findViewById(R.id.semStock)).getText().toString());
        Dispositivo.tocar(stock, R.id.imprimir);
        assertEquals("Sem stock de sémen", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(stock).getNextStartedActivityForResult());
    }

    @Test
    public void theSemenLocationsKeepTheDateTheSyncReceived() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        assertEquals("2025-01-10 09:00:00", User.instance(home).getDatabase().single("SELECT data FROM ia_stock_localizacao WHERE stock_id = 1"));
    }

    /** Logs in, opens Manutenção > Stock de sémen; the user allowed the Bluetooth permissions before. */
    private static StockSemen abrir(String utilizador, String palavraPasse) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Index home = App.loggedIn(utilizador, palavraPasse);
        home.findViewById(R.id.optionsBtn).performClick();
        Manutencao manutencao = (Manutencao) Start.run(Start.waitForNextActivity(home, 10000), Manutencao.class);
        ManutencaoTest.tocarPreferencia(manutencao, "Stock de sémen");
        StockSemen stock = (StockSemen) Start.run(Start.waitForNextActivity(manutencao, 10000), StockSemen.class);
        while (shadowOf(stock).getNextStartedActivityForResult() != null) {
            // drops the record of the screens started on the way here
        }
        return stock;
    }

    /**
     * Menu "Imprimir": the printer is chosen first when none is set up yet; then the number of
     * copies is picked (0 keeps the one offered) and printed. Returns the number offered.
     */
    private static int imprimirCopias(StockSemen stock, int copias) throws Exception {
        Dispositivo.tocar(stock, R.id.imprimir);
        if (shadowOf(stock).peekNextStartedActivityForResult() != null) TaloesTest.escolherImpressora(stock);
        Aparelho.esperar(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.numero_copias) != null);
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.numero_copias);
        int oferecidas = picker.getValue();
        if (copias > 0) picker.setValue(copias);
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        return oferecidas;
    }

    /** Waits until the printer has received the tickets and the job is over; all it received. */
    private static String impresso(ImpressoraBluetooth impressora, int copias) throws InterruptedException {
        Aparelho.esperar(() -> copias(impressora) == copias && !ShadowDialog.getLatestDialog().isShowing());
        return impressora.texto(TaloesTest.CP1252);
    }

    /** How many stock tickets the printer received. */
    private static int copias(ImpressoraBluetooth impressora) {
        return impressora.texto(TaloesTest.CP1252).split(TALAO, -1).length - 1;
    }
}
