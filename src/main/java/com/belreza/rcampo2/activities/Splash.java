/*
 * Entry screen that waits for the minimal permissions, then starts a 15-minute periodic version
 * check and runs a background task that finds the signed-in user. The background task and the main
 * thread talk only through the handler, using the "action" codes in each message. When the task
 * ends, the handler opens Index for an authenticated user and Login for anyone else. The intent
 * extras held in the bundle field are read for login data and passed on to whichever activity
 * opens next. The initialized flag makes sure the startup work runs only once per instance,
 * however often the screen resumes.
 */
package com.belreza.rcampo2.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.multidex.MultiDex;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.database.DatabaseDailyBackup;
import com.belreza.rcampo2.lib.acra.ACRAReportSenderFactory;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.util.GlideMe;
import com.belreza.rcampo2.lib.util.log.Logger;
import com.belreza.rcampo2.lib.version.VersionManager;
import com.belreza.rcampo2.lib.version.VersionWorker;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;

public class Splash extends AppCompatActivity {

    /**
     * Bound to this activity. onResume uses it to ask for the minimal permission set each time the
     * screen comes back.
     */
    private Permissions permissions = Permissions.Instance(this);

    private ImageView ivLogotipo;
    private TextView tvMessage;
    private ConstraintLayout llBackground;

    /**
     * Starts empty and is replaced in onCreate by the launching intent's extras. The background
     * task reads username and token from it, and the handler forwards it as extras to Index or
     * Login.
     */
    private Bundle bundle = new Bundle();

    /**
     * Set true on the first grant. A later onResume, such as after a permission dialog closes,
     * then does not start the version schedule and background task a second time.
     */
    private boolean initialized = false;

    /**
     * Runs on the main thread, so the background task posts UI changes here by the "action" int in
     * the message data. 0 and 3 show progress text, 1 opens Index, 4 opens Login, 5 shows the
     * "msg" text, and 6 shows the "logotipo_path" logo. Any other value is ignored.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(@NonNull Message msg) {
            if (msg != null && msg.getData() != null) {
                Bundle data = msg.getData();
                int action = data.getInt("action", -1);
                switch (action) {
                    case 0:
                        tvMessage.setText(getString(R.string.a_atualizar_base_de_dados) + "\n" + getString(R.string.este_processo_podera_ser_demorado));
                        break;
                    case 1:
                        tvMessage.setText(R.string.a_abrir);
                        Intent intent = new Intent(Splash.this, Index.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                        break;
                    case 3:
                        tvMessage.setText(getString(R.string.a_verificar_backups) + "\n" + getString(R.string.este_processo_podera_ser_demorado));
                        break;
                    case 4:
                        tvMessage.setText(R.string.sera_necessario_autenticar);
                        Intent intent1 = new Intent(Splash.this, Login.class);
                        intent1.putExtras(bundle);
                        startActivity(intent1);
                        finish();
                        break;
                    case 5:
                        String message = data.getString("msg", "");
                        if (message != null && !message.isEmpty()) {
                            tvMessage.setText(message);
                        }
                        break;
                    case 6:
                        setLogotipo(data.getString("logotipo_path"));
                        break;
                }
            }
        }
    };

    /**
     * Changes the view only when both views exist and the path names an existing regular file, so
     * a missing or empty path leaves the current image as it is. Before Glide loads the file, it
     * clears the resource image, sets the background to main_background and makes the logo
     * visible.
     */
    private void setLogotipo(String logotipo_path) {
        if (ivLogotipo != null && llBackground != null && logotipo_path != null && !logotipo_path.isEmpty()) {
            File file = new File(logotipo_path);
            if (file.isFile() && file.exists()) {
                ivLogotipo.setImageResource(0);
                llBackground.setBackgroundColor(getResources().getColor(R.color.main_background));
                ivLogotipo.setVisibility(View.VISIBLE);
                GlideMe.with(this, file, 0, ivLogotipo, true);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Multidex is installed before the base context is attached, so classes outside the
        // primary dex can load from the very start.
        MultiDex.install(this);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        android.util.Log.v("Splash", "onCreate");
        // Crash reporting must be set up before anything else runs
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
        // Reports are sent even from debug builds and go through the app's own sender factory
        // instead of a default sender.
        builder.setSendReportsInDevMode(true);
        builder.setEnabled(true);
        builder.setReportSenderFactoryClasses(ACRAReportSenderFactory.class);
        ACRA.init(getApplication(), builder);
        super.onCreate(savedInstanceState);
        Logger.me(this, "initialize", "version 6.32 2023/04/06 db 162");
        // Portrait is forced only below Android O. On O and later this code requests no
        // orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.splash);
        llBackground = findViewById(R.id.background);
        ivLogotipo = findViewById(R.id.logotipo);
        tvMessage = findViewById(R.id.message);
        // The extras replace the empty default only when present, so bundle is never null after
        // this point.
        if (getIntent() != null && getIntent().getExtras() != null) {
            bundle = getIntent().getExtras();
        }
        if (tvMessage != null) tvMessage.setText(R.string.a_verificar_permissoes);
        // A caller can pass "logo_enti" so a logo shows at once, before the background task sends
        // its own logo message.
        if (bundle != null && bundle.containsKey("logo_enti")) {
            setLogotipo(bundle.getString("logo_enti"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on every resume. Denial or cancel closes the splash, and shouldRecheck
        // returning false stops it from asking again for a refused permission.
        permissions.check(Const.REQUEST_PERMISSIONS.MINIMAL, new Permissions.Listener() {
            @Override
            public void onGranted() {
                // permission granted
                if (!initialized) {
                    initialized = true;
                    initialize();
                }
            }

            @Override
            public void onDenied() {
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public boolean shouldRecheck(@NonNull String permission) {
                return false;
            }

        });
    }

    /**
     * KEEP leaves an existing schedule named VersionManager.NAME in place, so each launch does not
     * restart the 15-minute period. After that, user lookup, upgrade check and backup run off the
     * main thread.
     */
    private void initialize() {

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(VersionWorker.class, 15, TimeUnit.MINUTES)
                .build();

        WorkManager workManager = WorkManager.getInstance(this);
        workManager.enqueueUniquePeriodicWork(VersionManager.NAME, ExistingPeriodicWorkPolicy.KEEP, request);

        // The login extras are tried first. The stored instance is used when they are incomplete
        // or do not authenticate. Only an authenticated user gets the upgrade check, logo, backup
        // and User.put, and the result decides the next screen in onPostExecute.
        @SuppressLint("StaticFieldLeak") final AsyncTask<String, String, User> task = new AsyncTask<String, String, User>() {
            @Override
            protected User doInBackground(String... params) {
                // The return value is not used. The call only comes before the first progress
                // message.
                AccountGeneral.getUniqueId(Splash.this);
                Message msg = handler.obtainMessage();
                msg.getData().putInt("action", 0);
                handler.sendMessage(msg);
                String username = null;
                String token = null;
                if (bundle != null) {
                    // The empty-string defaults mean a missing key reads as "", not null, so the
                    // emptiness check below covers both cases.
                    username = bundle.getString("username", "");
                    token = bundle.getString("token", "");
                }
                User user = null;
                // Both values must be non-empty. For example, username "ana" with token "" skips
                // the extras and falls back to User.instance.
                if (username != null && !username.isEmpty() && token != null && !token.isEmpty()) {
                    user = new User(Splash.this, username, token);
                }
                if (user == null || !user.isAuthenticated()) {
                    user = User.instance(Splash.this);
                }

                if (user != null && user.isAuthenticated()) {
                    // The logo message is sent before the backup message so the entity logo shows
                    // while the backup text is displayed.
                    VersionManager.checkUpgrade(Splash.this);

                    String entidadeLogotipo = user.getEntidadeLogotipo();
                    Message msg12 = handler.obtainMessage();
                    msg12.getData().putInt("action", 6);
                    msg12.getData().putString("logotipo_path", entidadeLogotipo);
                    handler.sendMessage(msg12);

                    Message msg2 = handler.obtainMessage();
                    msg2.getData().putInt("action", 3);
                    handler.sendMessage(msg2);

                    DatabaseDailyBackup databaseDailyBackup = new DatabaseDailyBackup(user);
                    // execute() is called on this worker thread. The user is stored with User.put
                    // only after that call returns.
                    databaseDailyBackup.execute();

                    User.put(user);
                }

                return user;
            }

            @Override
            protected void onPostExecute(User user) {
                if (user != null && user.isAuthenticated()) {
                    Message msg = handler.obtainMessage();
                    msg.getData().putInt("action", 1);
                    handler.sendMessage(msg);
                } else {
                    String username = null;
                    if (user != null) username = user.getUsername();
                    Message msg = handler.obtainMessage();
                    msg.getData().putInt("action", 4);
                    if (username != null && !username.isEmpty()) {
                        msg.getData().putString("username", username);
                        msg.getData().putInt("tipo_pedido", 2);
                    } else
                        msg.getData().putInt("tipo_pedido", 0);
                    handler.sendMessage(msg);
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
