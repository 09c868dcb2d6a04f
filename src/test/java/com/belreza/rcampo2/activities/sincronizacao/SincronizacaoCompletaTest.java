/*
 * Runs the manual sync end to end against the recording server stub and the device's database.
 * Each test seeds local rows or server rows, taps Iniciar, and answers the dialogs the sync raises
 * in their order: photos over mobile data, then plan replacement, contrast-date check or pregnancy
 * test. It then waits until the button reads the "concluído" text. The assertions match what the
 * stub received (paths, `tabela` and fields, plus its stored dados, photos, signatures and table
 * lines) against the flags left in local tables. `valores` and `ficheiro` build the seeded rows,
 * and `pedirPlano` is public so other tests can open a plan request.
 */
package com.belreza.rcampo2.activities.sincronizacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.formulario.FormSteps;
import com.belreza.rcampo2.activities.registos.Aparelho;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import stubs.host.Start;
import stubs.server.Received;

/**
 * The full manual sync (Index > Sincronização > Iniciar) — the checks before it starts, the
 * plan request, everything pending sent once, the SQL the server sends run on the device.
 */
public class SincronizacaoCompletaTest extends ComApp {

    /**
     * Seeds one pending item of each kind: a record, an appointment, a photo, a signature, a new
     * breeder, and a server SQL row for the user. A single sync must send each one exactly once,
     * mark it as sent, run the SQL, and answer the plan request. A second sync then sends none of
     * them again.
     */
    @Test
    public void aFullSyncSendsEachPendingKindOnceRunsTheServersSqlAndRequestsThePlan() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        Database db = User.instance(home).getDatabase();
        // Today's date, so the seeded items fall on the current day.
        String hoje = DateTimeLocal.instance().str().date();
        // The local id of the new dados row; at the end it must carry a `servidor_id` greater than
        // 0.
        long dado = Aparelho.registo(home, 500, "501234567", "PT11AA", "PT411000001", hoje, "campo1", "Vaca calma");
        // After the sync the server's `planos_agenda` must hold exactly one line with this
        // holding, tipo 730 and today's date.
        db.insert("agendamento", valores("iduser", 42, "criador", "501234567", "expl", "PT11AA", "tipo", 730, "data_acont", hoje,
                "data_hora_inicio", hoje + " 09:00:00", "data_hora_fim", hoje + " 10:00:00", "agenda_momento", 1, "agenda_momentos", "1"));
        // `is_online` 0 marks the photo as not yet uploaded; `ficheiro` gives it a real file to
        // send.
        db.insert("dados_fotografias", valores("criador", "501234567", "expl", "PT11AA", "tipo", 500, "data_acont", hoje,
                "animal", "PT411000001", "ref", "campo3", "fotografia", ficheiro(home, "vaca.jpg"), "is_online", 0));
        db.insert("dados_assinaturas", valores("criador", "501234567", "expl", "PT11AA", "tipos_accao", "500", "data_acont", hoje,
                "animal", "PT411000001", "campo", "campo4", "assinatura_local", ficheiro(home, "assinatura.png"), "nome_assin", "Rui Lopes"));
        // `status_sync` 1 marks a breeder the server has not seen; it must appear in the server's
        // `criadores_user`.
        db.insert("criadores", valores("nif", "507890123", "expl", "PT27NV", "nome", "Monte do Freixo", "status_sync", 1));
        // An SQL row queued for jsilva. The sync runs it on the device, which sets the breeder's
        // obs to 'revista', and sends back a line with `resultado` "1".
        server.adicionar("sql_query", Map.of("id", "2700", "sql", "UPDATE criadores SET obs = 'revista' WHERE expl = 'PT11AA'"), "jsilva");

        // The plan request asks for PT22BB's artificial insemination plan, which the device holds:
        // the user deletes it and asks for the new one.
        Sincronizacao sinc = FormSteps.next(home, R.id.syncBtn, Sincronizacao.class);
        ((TextView) sinc.findViewById(R.id.sinc_text1)).setText("502345678, PT22BB");
        ((TextView) sinc.findViewById(R.id.sinc_text2)).setText("2026-12-20");
        ((TextView) sinc.findViewById(R.id.sinc_text3)).setText("730");
        TextView iniciar = sinc.findViewById(R.id.init);
        iniciar.performClick();
        // The mobile-data photo question comes first. Accepting it lets the photo go, which is why
        // the server later holds one photo.
        fotografiasPorDadosMoveis(sinc);
        // The replacement question joins two strings with a blank line. The positive answer
        // deletes the 2025-02-12 plan locally and on the server, then imports the plan for
        // 2026-12-20.
        Aparelho.dialogoCom(sinc.getString(R.string.ja_existe_o_plano_na_exploracao_para_o_dia, "PT22BB", "2025-02-12") + "\n\n"
                + sinc.getString(R.string.pretende_eliminar_importar_novo_plano, "2026-12-20"));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        Aparelho.esperar(() -> iniciar.getText().toString().equals(sinc.getString(R.string.concluido)));

        assertTrue(server.received().stream().anyMatch(r -> r.path().endsWith("/webservice/status2")));
        assertEquals(1, server.dados().stream().filter(d -> "Vaca calma".equals(d.get("campo1"))).count());
        assertEquals(0, db.getInt("SELECT COUNT(*) FROM dados WHERE status_sync = 1"));
        // `String.valueOf` makes the check hold whether tipo comes back as a number or as text.
        assertEquals(1, server.linhas("planos_agenda").stream().filter(a -> "PT11AA".equals(a.get("expl")) && "730".equals(String.valueOf(a.get("tipo"))) && hoje.equals(a.get("data_acont"))).count());
        assertEquals(0, db.getInt("SELECT COUNT(*) FROM agendamento WHERE sincronizado = 0"));
        assertEquals(1, server.fotos().size());
        assertEquals(0, db.getInt("SELECT COUNT(*) FROM dados_fotografias WHERE is_online = 0"));
        assertEquals(1, server.assinaturas().size());
        assertEquals(0, db.getInt("SELECT COUNT(*) FROM dados_assinaturas WHERE upload = 1"));
        assertTrue(server.linhas("criadores_user").stream().anyMatch(c -> "PT27NV".equals(c.get("expl"))));
        assertEquals(0, db.getInt("SELECT COUNT(*) FROM criadores WHERE status_sync IN (1, 2)"));
        // A deleted line may stay on the server only if it carries `data_delete`.
        assertTrue("the deleted plan is deleted on the server too",
                server.linhas("planos_user").stream().noneMatch(p -> "PT22BB".equals(p.get("expl")) && "2025-02-12".equals(p.get("data_acont")) && !p.containsKey("data_delete")));
        Map<String, Object> pedido = server.pedidosPlano().get(0);
        assertEquals("PT22BB", pedido.get("sinc_exploracao"));
        assertEquals("730", pedido.get("sinc_tipo"));
        assertEquals("the requested plan of the holding's cows arrives in the same sync", 2,
                db.getInt("SELECT COUNT(*) FROM planos WHERE expl = 'PT22BB' AND tipo = 730 AND data_acont = '2026-12-20'"));
        assertEquals(0, db.getInt("SELECT COUNT(*) FROM planos WHERE expl = 'PT22BB' AND tipo = 730 AND data_acont = '2025-02-12'"));
        assertEquals("revista", db.single("SELECT obs FROM criadores WHERE expl = 'PT11AA'"));
        assertTrue(server.linhas("sql_query").stream().anyMatch(q -> "1".equals(q.get("resultado"))));

        // A second sync sends nothing twice.
        server.clearReceived();
        // Once the sync is done, the init button leads back to Index, and from there a second sync
        // runs.
        FormSteps.sincronizar(FormSteps.next(sinc, R.id.init, Index.class));
        List<Received> segunda = server.received();
        assertTrue(segunda.stream().anyMatch(r -> "callback".equals(r.tabela())));
        // Neither records ("post" actions), photos nor signatures go out a second time.
        assertFalse(segunda.stream().anyMatch(r -> "post".equals(r.fields().get("action")) || r.path().endsWith("/fotos") || r.path().endsWith("/assinatura")));
        assertEquals(1, server.dados().size());
        assertEquals(1, db.getInt("SELECT COUNT(*) FROM dados WHERE _id = " + dado + " AND servidor_id > 0"));
    }

    /**
     * For lsousa, a contrast plan request is checked with the server's bovinfor
     * `check_if_data_contraste_is_valid`. From 2026-11-02 to 2026-11-20 is 18 days, so the request
     * is refused, and the sync still completes without asking for a plan. At 2026-12-10, 38 days
     * on, the plan is requested with tipo 710, though `pedirPlano` types no tipo. The existing
     * plan for 2030-03-05 is replaced first.
     */
    @Test
    public void aContrastPlanRequestIsCheckedAgainstTheLastContrastOnTheServer() throws Exception {
        Index home = App.loggedIn("lsousa", "leite33");

        // 18 days after the holding's last contrast (2026-11-02): refused, and the sync runs without it.
        Sincronizacao sinc = pedirPlano(home, "2026-11-20");
        Aparelho.dialogoCom(sinc.getString(R.string.a_ultima_data_de_contraste_na_exploracao, "PT27LS", "2026-11-02") + "\n\n"
                + sinc.getString(R.string.ate_a_data_introduzida_decorreram_dias, "2026-11-20", 18));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        TextView iniciar = sinc.findViewById(R.id.init);
        Aparelho.esperar(() -> iniciar.getText().toString().equals(sinc.getString(R.string.concluido)));
        assertTrue(server.received().stream().anyMatch(r -> r.path().contains("/webservice/bovinfor")
                && "check_if_data_contraste_is_valid".equals(r.fields().get("function"))));
        assertTrue(server.pedidosPlano().isEmpty());

        // 38 days after: the plan is requested as a contrast (tipo 710), replacing the holding's seed plan.
        Sincronizacao outra = pedirPlano(FormSteps.next(sinc, R.id.init, Index.class), "2026-12-10");
        Aparelho.dialogoCom(outra.getString(R.string.ja_existe_o_plano_na_exploracao_para_o_dia, "PT27LS", "2030-03-05") + "\n\n"
                + outra.getString(R.string.pretende_eliminar_importar_novo_plano, "2026-12-10"));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        TextView botao = outra.findViewById(R.id.init);
        Aparelho.esperar(() -> botao.getText().toString().equals(outra.getString(R.string.concluido)));
        Map<String, Object> pedido = server.pedidosPlano().get(0);
        assertEquals("507270270", pedido.get("sinc_criador"));
        assertEquals("2026-12-10", pedido.get("sinc_data_acont"));
        assertEquals("710", pedido.get("sinc_tipo"));
    }

    /**
     * A contrast plan line whose `campo95` is 1, plus a record for the same animal and day. The
     * sync stops on a question before anything reaches `/status2`. Answering yes leaves no such
     * plan line and sends the record once.
     */
    @Test
    public void aContrastWhosePlanAsksForAPregnancyTestIsHeldUntilTheUserDecides() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        Database db = User.instance(home).getDatabase();
        db.insert("planos", valores("criador", "501234567", "expl", "PT11AA", "tipo", 710, "data_acont", "2026-01-05",
                "animal", "PT411000001", "campo95", 1));
        Aparelho.registo(home, 710, "501234567", "PT11AA", "PT411000001", "2026-01-05");

        Sincronizacao sinc = FormSteps.next(home, R.id.syncBtn, Sincronizacao.class);
        server.clearReceived();
        sinc.findViewById(R.id.init).performClick();
        // There may be no dialog yet, or one without a message view, so both are checked for null.
        // The message is matched by its start because more text follows the question.
        Aparelho.esperar(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView mensagem = d == null ? null : d.findViewById(R.id.message);
            return d != null && d.isShowing() && mensagem != null && mensagem.getText().toString().startsWith(sinc.getString(R.string.continua_a_pretender_registar_pedido_de_teste));
        });
        assertFalse("nothing reaches the server before the answer", server.received().stream().anyMatch(r -> r.path().endsWith("/status2")));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        TextView iniciar = sinc.findViewById(R.id.init);
        Aparelho.esperar(() -> iniciar.getText().toString().equals(sinc.getString(R.string.concluido)));
        assertEquals(0, db.getInt("SELECT COUNT(*) FROM planos WHERE tipo = 710 AND data_acont = '2026-01-05' AND campo95 = 1"));
        assertEquals(1, server.dados().stream().filter(d -> "710".equals(String.valueOf(d.get("tipo")))).count());
    }

    /**
     * The `auto_sync` extra starts the sync without a tap: `callstart` is sent and the pre-sync
     * `/status2` check is skipped.
     */
    @Test
    public void theAutoSyncExtraStartsTheSyncAtOnce() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        server.clearReceived();
        Intent intent = new Intent(home, Sincronizacao.class).putExtra("auto_sync", true);
        Sincronizacao sinc = (Sincronizacao) Start.run(intent, Sincronizacao.class);
        TextView iniciar = sinc.findViewById(R.id.init);
        Aparelho.esperar(() -> iniciar.getText().toString().equals(sinc.getString(R.string.concluido)));
        assertTrue(server.received().stream().anyMatch(r -> "callstart".equals(r.tabela())));
        assertFalse("it skips the checks before the sync", server.received().stream().anyMatch(r -> r.path().endsWith("/status2")));
    }

    /**
     * Checks paging and unsent items together. The 620 added `racas` rows must all arrive, fetched
     * in two requests at offsets 0 and 500. A record marked `pode_enviar` "0" and a record the
     * failing dados endpoint refuses both keep `status_sync` 1. The photo whose upload fails stays
     * `is_online` 0, and the server stores neither records nor photos.
     */
    @Test
    public void pagesFollowTheCountAndWhatIsRefusedOrFailsStaysUnsent() throws Exception {
        Index home = App.loggedIn("jsilva", "campo123");
        Database db = User.instance(home).getDatabase();
        int racas = db.getInt("SELECT COUNT(*) FROM racas");
        for (int i = 0; i < 620; i++) server.adicionar("racas", Map.of("id", 2000 + i, "id_especie", 1, "especie", "Bovinos", "n_raca", "R" + i, "raca", "Raça " + i));
        String hoje = DateTimeLocal.instance().str().date();
        long incompleto = Aparelho.registo(home, 500, "501234567", "PT11AA", "PT411000002", hoje, "pode_enviar", "0");
        long falhado = Aparelho.registo(home, 500, "501234567", "PT11AA", "PT411000003", hoje, "campo1", "Vaca nova");
        // From here the stub fails every request for these two tables.
        server.falhar("dados");
        server.falhar("fotos");
        db.insert("dados_fotografias", valores("criador", "501234567", "expl", "PT11AA", "tipo", 1000, "animal", "PT411000003",
                "ref", "animal", "fotografia", ficheiro(home, "perfil.jpg"), "is_online", 0));

        Sincronizacao sinc = FormSteps.next(home, R.id.syncBtn, Sincronizacao.class);
        TextView iniciar = sinc.findViewById(R.id.init);
        server.clearReceived();
        iniciar.performClick();
        fotografiasPorDadosMoveis(sinc);
        Aparelho.esperar(() -> iniciar.getText().toString().equals(sinc.getString(R.string.concluido)));

        assertEquals(racas + 620, db.getInt("SELECT COUNT(*) FROM racas"));
        assertEquals(List.of("0", "500"), server.received().stream().filter(r -> "racas".equals(r.tabela()))
                .map(r -> r.fields().get("offset")).toList());
        assertEquals(1, db.getInt("SELECT status_sync FROM dados WHERE _id = " + incompleto));
        assertEquals(1, db.getInt("SELECT status_sync FROM dados WHERE _id = " + falhado));
        assertTrue(server.dados().isEmpty());
        assertEquals(1, db.getInt("SELECT COUNT(*) FROM dados_fotografias WHERE is_online = 0"));
        assertTrue(server.fotos().isEmpty());
    }

    /** Index > Sincronização with the contrast holding and date typed in the plan request. */
    public static Sincronizacao pedirPlano(Index home, String data) throws Exception {
        // Types "nif, holding" and the date into the request fields and taps Iniciar. It returns
        // at once, so the caller answers the dialogs and waits for the end.
        Sincronizacao sinc = FormSteps.next(home, R.id.syncBtn, Sincronizacao.class);
        ((TextView) sinc.findViewById(R.id.sinc_text0)).setText("507270270, PT27LS");
        ((TextView) sinc.findViewById(R.id.sinc_text1)).setText(data);
        sinc.findViewById(R.id.init).performClick();
        return sinc;
    }

    /** On mobile data (the device's connection here), the photos may go too. */
    private static void fotografiasPorDadosMoveis(Sincronizacao sinc) throws InterruptedException {
        // Waits for the mobile-data photo question and allows the upload.
        Aparelho.dialogoCom(sinc.getString(R.string.permite_que_as_fotografias_sejam_enviadas_por_dados_moveis));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Arguments alternate key, value; each value is stored through `String.valueOf`, so numbers
     * and booleans go in as text. An odd count fails on the missing value, and a key that is not a
     * String fails the cast.
     */
    private static ContentValues valores(Object... pares) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pares.length; i += 2) v.put((String) pares[i], String.valueOf(pares[i + 1]));
        return v;
    }

    /** A small file in the app's files folder, as the camera or signature pad leaves it. */
    private static String ficheiro(Index home, String nome) throws Exception {
        // Four bytes under the app's files folder; the row stores the absolute path, so the upload
        // finds a real file.
        File f = new File(home.getFilesDir(), nome);
        Files.write(f.toPath(), new byte[]{1, 2, 3, 4});
        return f.getAbsolutePath();
    }
}
