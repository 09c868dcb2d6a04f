/*
 * Exercises Manutenção's two clean-up options against data seeded on the stub server and written
 * locally. The temporary-data tests check the zipped backup the server received, the deleted
 * temporary folder, and which records, photos and plans survive, depending on their age, on
 * whether they were synced, and on whether the user is in project ia. The plan tests check which
 * plan groups, with their records, are deleted, and, at one entity, the holding that is marked as
 * removed. Dates are computed from now, so the age limit holds whenever the tests run.
 */
package com.belreza.rcampo2.activities.manutencao;

import static com.belreza.rcampo2.activities.formulario.FormSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.DialogInterface;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.devicesManager.DevicesManagerTest;
import com.belreza.rcampo2.activities.registos.Aparelho;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Manutenção's clean-ups. "Limpar dados temporários" uploads the logs and the database to
 * WS/backups, deletes the temporary folders and, outside project ia, the synced records, online
 * photos and plans older than two months; "Limpar planos concluídos" deletes each plan group whose
 * animals all have a synced record, with its records.
 */
public class LimparDadosTest extends ComApp {

    @Test
    public void temporaryDataIsUploadedThenOldSyncedDataRemoved() throws Exception {
        // Three months back falls past the two-month limit, while today's date stays inside it.
        String antiga = DateTime.now().minusMonths(3).toString("yyyy-MM-dd");
        String recente = DateTime.now().toString("yyyy-MM-dd");
        // An old plan, added for the user logged in next, who is outside project ia.
        server.adicionar("planos_user", Map.of("criador", "501234567", "expl", "PT11AA", "tipo", 700,
                "animal", "PT411000001", "data_acont", antiga), "rcosta");
        Index index = App.loggedIn("rcosta", "bezerro27");
        // status_sync "0" makes the record synced; this old synced record must be removed.
        Aparelho.registo(index, 700, "501234567", "PT11AA", "PT411000001", antiga, "status_sync", "0");
        // Old but not synced, so it is kept.
        Aparelho.registo(index, 700, "501234567", "PT11AA", "PT411000002", antiga);
        // Synced but recent, so it is kept.
        Aparelho.registo(index, 700, "501234567", "PT11AA", "PT411000003", recente, "status_sync", "0");
        ContentValues foto = new ContentValues();
        foto.put("tipo", 700);
        foto.put("data_acont", antiga);
        foto.put("is_online", 1);
        // An old photo already online, which the clean-up deletes.
        User.instance(index).getDatabase().insert("dados_fotografias", foto);
        File temp = new File(User.instance(index).getFileSystemUtil().getPublicDir(), "temp/x.txt");
        temp.getParentFile().mkdirs();
        // A file in the public temp folder shows whether the temporary folders are deleted.
        Files.write(temp.toPath(), new byte[]{1});

        Manutencao manutencao = DevicesManagerTest.manutencao(index);
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_limpar_cache));
        // The clean-up ends with this toast, so the test waits for it before checking.
        Aparelho.esperar(() -> manutencao.getString(R.string.concluido).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(1, server.backups().size());
        Map<String, Object> backup = server.backups().get(0);
        // "0" marks a backup sent without an erase.
        assertEquals("0", backup.get("apagou_bd"));
        // The name of the file part sent with the backup request, used to find the stored upload.
        String parte = server.received().stream().filter(r -> r.path().endsWith("/backups")).findFirst().get().files().values().iterator().next();
        byte[] zip = server.ficheiro("backups/" + backup.get("registo_id") + "/" + parte);
        // "PK" is the opening signature of a ZIP file.
        assertEquals("PK", new String(zip, 0, 2));
        assertFalse(temp.getParentFile().exists());
        assertEquals(List.of(Map.of("animal", "PT411000002"), Map.of("animal", "PT411000003")),
                rows(index, "SELECT animal FROM dados ORDER BY animal"));
        assertTrue(rows(index, "SELECT * FROM dados_fotografias").isEmpty());
        // The old plan is removed, while other plans of the same type, which are not old, remain.
        assertTrue(rows(index, "SELECT * FROM planos WHERE data_acont = ?", antiga).isEmpty());
        assertFalse(rows(index, "SELECT * FROM planos WHERE tipo = 700").isEmpty());
    }

    /** Project ia keeps its old records: only the temporary files go. */
    @Test
    public void projectIaKeepsItsOldRecords() throws Exception {
        String antiga = DateTime.now().minusMonths(3).toString("yyyy-MM-dd");
        Index index = App.loggedIn("jsilva", "campo123");
        Aparelho.registo(index, 700, "501234567", "PT11AA", "PT411000001", antiga, "status_sync", "0");
        Manutencao manutencao = DevicesManagerTest.manutencao(index);
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_limpar_cache));
        Aparelho.esperar(() -> manutencao.getString(R.string.concluido).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.backups().size());
        // The old synced record survives in project ia, though the backup was still sent.
        assertEquals(1, rows(index, "SELECT * FROM dados").size());
    }

    @Test
    public void aPlanGroupWhoseAnimalsAllHaveSyncedRecordsIsDeleted() throws Exception {
        // Each of the two animals gets a plan on each of two dates, which forms two plan groups.
        for (String animal : new String[]{"PT411000001", "PT411000002"}) {
            server.adicionar("planos_user", Map.of("criador", "501234567", "expl", "PT11AA", "tipo", 700,
                    "animal", animal, "data_acont", "2025-05-05"), "jsilva");
            server.adicionar("planos_user", Map.of("criador", "501234567", "expl", "PT11AA", "tipo", 700,
                    "animal", animal, "data_acont", "2025-06-06"), "jsilva");
        }
        Index index = App.loggedIn("jsilva", "campo123");
        Aparelho.registo(index, 700, "501234567", "PT11AA", "PT411000001", "2025-05-05", "status_sync", "0");
        // Both animals of the earlier group have synced records, which completes that group.
        Aparelho.registo(index, 700, "501234567", "PT11AA", "PT411000002", "2025-05-05", "status_sync", "0");
        // an animal outside the plan, recorded the same day and not yet sent, is kept
        Aparelho.registo(index, 700, "501234567", "PT11AA", "PT411000003", "2025-05-05");
        // the June group has one animal without a record: it stays, with its record
        Aparelho.registo(index, 700, "501234567", "PT11AA", "PT411000001", "2025-06-06", "status_sync", "0");

        Manutencao manutencao = DevicesManagerTest.manutencao(index);
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_limpar_planos_concluidos));
        Aparelho.dialogoCom(manutencao.getString(R.string.delete_regs2) + "\n" + manutencao.getString(R.string.deseja_continuar));
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);

        // One plan group and two records were deleted, and the toast ends with a newline.
        assertEquals(manutencao.getString(R.string.foram_eliminados_total_plano_e_um_total_de_registos, 1, 2) + "\n",
                ShadowToast.getTextOfLatestToast());
        // Only the unsent record outside the plan and the later group's record remain, ordered by
        // date.
        assertEquals(List.of(Map.of("animal", "PT411000003", "data_acont", "2025-05-05"), Map.of("animal", "PT411000001", "data_acont", "2025-06-06")),
                rows(index, "SELECT animal, data_acont FROM dados ORDER BY data_acont"));
        // The incomplete group keeps both of its plan rows.
        assertEquals(2, rows(index, "SELECT * FROM planos WHERE tipo = 700 AND data_acont = '2025-06-06'").size());
        // The completed group's plans are gone.
        assertTrue(rows(index, "SELECT * FROM planos WHERE data_acont = '2025-05-05'").isEmpty());
    }

    /** At entity APCRF, a holding whose herd has neither plans nor records is then marked as removed. */
    @Test
    public void atApcrfAHerdWithoutPlansOrRecordsIsMarkedRemoved() throws Exception {
        server.adicionar("criadores_user", Map.of("nif", "501234567", "expl", "PT11AA", "nome", "Herdade do Monte Novo"), "lpires");
        // The holding's only plan, at an old date, which the clean-up can remove.
        server.adicionar("planos_user", Map.of("criador", "501234567", "expl", "PT11AA", "tipo", 1000,
                "animal", "PT411000001", "data_acont", "2019-03-02"), "lpires");
        Index index = App.loggedInWithHerds("lpires", "cortica32");
        Manutencao manutencao = DevicesManagerTest.manutencao(index);
        ManutencaoTest.tocarPreferencia(manutencao, manutencao.getString(R.string.manutencao_limpar_planos_concluidos));
        // Confirms the deletion; the holding is then left with neither plans nor records.
        Aparelho.premir(DialogInterface.BUTTON_POSITIVE);
        // Only the holding's criador and expl are recorded in efetivos_eliminados.
        assertEquals(List.of(Map.of("criador", "501234567", "expl", "PT11AA")), rows(index, "SELECT criador, expl FROM efetivos_eliminados"));
    }
}
