package com.belreza.rcampo2.activities.registos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Dispositivo;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.formulario.MontanheiraTest;
import com.belreza.rcampo2.activities.formulario.TaloesFormularioTest;
import com.belreza.rcampo2.lib.util.FileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import stubs.host.Start;
import stubs.server.Received;

/**
 * The report PDF of a synced montanheira group (Registos > relatorio_sintese), which the CERT
 * document service builds and the app opens in a PDF viewer. The service's fixed plain-HTTP
 * address is reached through the JVM's HTTP proxy pointed at the stand-in server.
 */
public class RelatorioSinteseTest extends ComApp {

    private String[] proxy;

    @Before
    public void certPeloServidor() {
        proxy = Start.proxyAt(server.proxyPort());
    }

    @After
    public void semProxy() {
        Start.restoreProxy(proxy);
    }

    /**
     * pnunes's capacity inspection (630), saved from the form and synced: its group's "AGC282"
     * downloads the PDF the service built for the record and opens it in the PDF viewer.
     */
    @Test
    public void aSyncedAforoGroupOpensItsReportPdfInTheViewer() throws Exception {
        Index index = App.loggedIn("pnunes", "montado12");
        Formulario aforo = MontanheiraTest.acta(index, "Aforo de montanheira");
        MontanheiraTest.inicio(aforo, "Início", 50);
        TaloesFormularioTest.separador(aforo, "Área");
        FormSteps.field(aforo, "Área aproveitada (ha)").setText("30");
        TaloesFormularioTest.separador(aforo, "Árvores");
        FormSteps.field(aforo, "Azinheiras").setText("120");
        gravar(aforo);
        FormSteps.sincronizar(index);
        Object servidorId = server.dados().stream().filter(d -> "630".equals(String.valueOf(d.get("tipo"))))
                .findFirst().orElseThrow().get("registo_id");
        ComponentName leitor = new ComponentName("org.exemplo.leitorpdf", "org.exemplo.leitorpdf.Ver");
        shadowOf(index.getPackageManager()).addActivityIfNotPresent(leitor);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pdfs.addDataType("application/pdf");
        shadowOf(index.getPackageManager()).addIntentFilterForActivity(leitor, pdfs);

        Registos registos = todos(index);
        Intent ver = relatorio(registos, "Aforo de montanheira", "AGC282");
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("application/pdf", ver.getType());
        assertEquals(FileManager.AUTHORITY, ver.getData().getAuthority());
        String pdf = conteudo(ver.getData());
        assertTrue(pdf.startsWith("%PDF-"));
        assertTrue(pdf, pdf.contains("(AGC282)") && pdf.contains("Registo " + servidorId) && pdf.contains("expl: NCI/0001"));

        // The request went to the fixed address, through the proxy: the stand-in got its absolute URI.
        Received pedido = certs().get(0);
        assertTrue(pedido.target(), pedido.target().startsWith("http://192.168.1.94/cert/webservice.php?"));
        assertEquals("documentos.php", pedido.fields().get("self"));
        assertEquals("build-inline", pedido.fields().get("func"));
        assertEquals("AGC282", pedido.fields().get("tipo"));
        assertEquals(String.valueOf(servidorId), pedido.fields().get("campo_dado_id"));
    }

    /**
     * A group with records not synced asks for a sync and requests nothing; once synced, without a
     * PDF viewer on the device, the report is offered for sharing (ACTION_SEND through a chooser).
     */
    @Test
    public void onlyASyncedGroupGetsItsReportWhichIsSharedWithoutAPdfViewer() throws Exception {
        Index index = App.loggedIn("pnunes", "montado12");
        Formulario visita = MontanheiraTest.acta(index, "Visita intermédia de montanheira");
        MontanheiraTest.inicio(visita, "Visita", 35);
        gravar(visita);
        Registos porSincronizar = FormSteps.next(index, R.id.pesquisaBtn, Registos.class);
        clicar(porSincronizar, "Visita intermédia de montanheira", "AGC287");
        Aparelho.dialogoCom(porSincronizar.getString(R.string.tem_de_sincronizar_o_registo));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        assertTrue(certs().isEmpty());

        FormSteps.sincronizar(index);
        Intent escolha = relatorio(todos(index), "Visita intermédia de montanheira", "AGC287");
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Intent enviar = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, enviar.getAction());
        assertEquals("application/pdf", enviar.getType());
        assertTrue(conteudo(enviar.getParcelableExtra(Intent.EXTRA_STREAM)).startsWith("%PDF-"));
        assertEquals(1, certs().size());
    }

    /** Ends the act now and saves it. */
    private static void gravar(Formulario form) {
        MontanheiraTest.fim(form);
        form.findViewById(R.id.gravar_registo).performClick();
        FormSteps.idle();
    }

    /** Index > Consultas, filtered (toolbar "Filtrar") to every record, synced or not. */
    private static Registos todos(Index index) throws Exception {
        Registos registos = FormSteps.next(index, R.id.pesquisaBtn, Registos.class);
        Dispositivo.tocar(registos, R.id.menuitem_filtrar);
        Aparelho.escolher(registos.getString(R.string.ver_todos_os_registos));
        return registos;
    }

    /** Taps the report action of the group's row, which shows the document's name. */
    private static void clicar(Registos registos, String grupo, String documento) throws InterruptedException {
        RecyclerView lista = registos.findViewById(R.id.nova_lista);
        Aparelho.esperar(() -> lista.getChildCount() > 0);
        TextView relatorio = Aparelho.filhoCom(lista, grupo).findViewById(R.id.relatorio_sintese);
        assertEquals(documento, relatorio.getText().toString());
        while (shadowOf(registos).getNextStartedActivity() != null) {
            // drops the record of the screens started on the way here
        }
        relatorio.performClick();
    }

    /** Taps the group's report and waits for the app to hand the downloaded PDF to another app. */
    private static Intent relatorio(Registos registos, String grupo, String documento) throws InterruptedException {
        clicar(registos, grupo, documento);
        Aparelho.esperar(() -> shadowOf(registos).peekNextStartedActivity() != null);
        return shadowOf(registos).getNextStartedActivity();
    }

    /** What the app shares at the URI, read as the receiving app would. */
    private static String conteudo(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** The requests the stand-in received for the CERT document service. */
    private List<Received> certs() {
        return server.received().stream().filter(r -> r.path().equals("/cert/webservice.php")).collect(Collectors.toList());
    }
}
