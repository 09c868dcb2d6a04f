package com.belreza.rcampo2.lib.acra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Process;

import com.belreza.rcampo2.ComApp;
import com.belreza.rcampo2.App;
import com.belreza.rcampo2.activities.IndexSteps;
import com.belreza.rcampo2.activities.login.Login;

import org.acra.sender.JobSenderService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.stream.Stream;

/**
 * Crash reporting: Splash sets up ACRA with the app's sender, which writes the report only to
 * the app's own log files.
 */
public class ACRAReportSenderFactoryTest extends ComApp {

    /** A crash is reported into the app's log, through ACRA's sender job, and the process ends. */
    @Test
    public void aCrashIsReportedToTheLocalLog() throws Exception {
        App.launch(Login.class);
        server.clearReceived();

        crashOnAThreadOfTheApp(new IllegalStateException("falha de teste B7"));

        // ACRA ends the crashed process, and leaves the sending to a job
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(JobSenderService.class.getName())).findFirst().orElse(null);
        assertNotNull("no sender job scheduled", job);

        // the system runs the job only in a service the app declares, guarded by BIND_JOB_SERVICE
        ServiceInfo declared = app.getPackageManager().getServiceInfo(job.getService(), 0);
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, declared.permission);
        JobSenderService service = Robolectric.setupService(JobSenderService.class);
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));

        IndexSteps.poll(() -> logged(app).contains("falha de teste B7"), 10000);
        String report = logged(app);
        assertTrue(report, report.contains("java.lang.IllegalStateException: falha de teste B7"));
        assertTrue(report, report.contains("\"PACKAGE_NAME\":\"com.belreza.rcampo2\""));
        // it stays on the device
        assertEquals(List.of(), server.received());
    }

    /**
     * Lets the exception go uncaught on a thread of the app, as a crash does. ACRA ends the process
     * with System.exit once it has stored the report; that exit is held back so the test goes on.
     */
    private static void crashOnAThreadOfTheApp(RuntimeException crash) throws Exception {
        Thread thread = new Thread(() -> {
            throw crash;
        }, "AsyncTask #1");
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                if (Thread.currentThread() == thread) throw new SecurityException("exit held back by the test");
            }
        });
        try {
            thread.start();
            thread.join(30000);
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** Everything the app wrote to its log files. */
    private static String logged(Application app) {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
            for (Path f : (Iterable<Path>) files::iterator)
                if (Files.isRegularFile(f) && f.getFileName().toString().endsWith(".log")) all.append(Files.readString(f));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return all.toString();
    }
}
