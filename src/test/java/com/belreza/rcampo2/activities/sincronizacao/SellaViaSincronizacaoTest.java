package com.belreza.rcampo2.activities.sincronizacao;

import static com.belreza.rcampo2.activities.formulario.FormSteps.row;
import static com.belreza.rcampo2.activities.formulario.FormSteps.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Start;
import stubs.sellavia.ERPSyncHandler;

/**
 * For a user with a SellaVia warehouse, the manual sync ends by asking the SellaVia app on
 * the device to sync (lib/sincronizacao/models/SellaVia) and goes on when it answers.
 */
public class SellaViaSincronizacaoTest extends ComApp {

    @Test
    public void theSyncEndsOnSellaViasAnswer() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");
        // The seed's SellaVia set-up came with the first sync: the warehouse and the client account.
        assertTrue(User.instance(index).comSellaVia());
        assertEquals("C0042", row(index, "SELECT sellavia_nconta FROM criadores WHERE expl = 'PT11AA'").get("sellavia_nconta"));

        long inicio = System.currentTimeMillis();
        Sincronizacao sinc = sincronizar(index);
        assertTrue("ended on the watchdog", System.currentTimeMillis() - inicio < 20000);
        assertNull(showing(sinc.getString(R.string.nao_foi_possivel_concluir_a_sincronizacao_sellavia)));
        assertNull(showing(sinc.getString(R.string.a_aplicacao_sellavia_mobile_nao_esta_disponivel)));
        assertTrue(server.received().stream().anyMatch(r -> "callback".equals(r.tabela())));
    }

    @Test
    public void withoutTheAppOrOnItsErrorTheSyncReportsItAndStillEnds() throws Exception {
        Index index = App.loggedIn("jsilva", "campo123");

        // The SellaVia sync fails: its error is shown, and the sync ends.
        ERPSyncHandler.erro = "ERP sem ligação";
        Sincronizacao sinc = sincronizar(index);
        assertNotNull(showing(sinc.getString(R.string.nao_foi_possivel_concluir_a_sincronizacao_sellavia)));

        // Without the app on the device, the sync says so and ends.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(Start.SELLAVIA);
        sinc = sincronizar(index);
        assertNotNull(showing(sinc.getString(R.string.a_aplicacao_sellavia_mobile_nao_esta_disponivel)));
    }

    /** Index > Sincronização > Iniciar, until done; returns the sync's screen. */
    private static Sincronizacao sincronizar(Index index) throws Exception {
        Sincronizacao sinc = FormSteps.next(index, R.id.syncBtn, Sincronizacao.class);
        TextView iniciar = sinc.findViewById(R.id.init);
        iniciar.performClick();
        Aparelho.esperar(() -> iniciar.getText().toString().equals(sinc.getString(R.string.concluido)));
        return sinc;
    }
}
