/*
 * Shows the accounts stored on the device in a searchable list and lets the user open one or
 * delete it. Each resume records the active user's id and runs an unfiltered search. Every search,
 * and every change of the search text, goes through pesquisar. pesquisar fetches the full list on
 * a background task and hands the filtered result to UsersActivityAdapter. The adapter's rows call
 * back into the Listener built in onCreate. Deleting sends a backup first, then removes the
 * Android account, the local record and the row, and records the id in deletedUsers. onBackPressed
 * checks deletedUsers to decide where to go next.
 */
package com.belreza.rcampo2.activities.users;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.SessionManager;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.Splash;
import com.belreza.rcampo2.activities.login.Login;
import com.belreza.rcampo2.lib.manutencao.Backup;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.belreza.rcampo2.lib.users.Users;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class UsersActivity extends AppCompatActivity
{
    /**
     * Callbacks the adapter's rows call with the row's user. The only implementation is the
     * anonymous one passed to the adapter in onCreate.
     */
    public interface Listener
    {
        void onDelete(com.belreza.rcampo2.lib.users.User user);

        void onSelect(com.belreza.rcampo2.lib.users.User user);
    }

    private ProgressDialog progressDialog;
    /**
     * Read on every resume. onBackPressed compares it with deletedUsers to see whether the active
     * user was removed on this screen.
     */
    private int currentUserId;
    /**
     * Ids of accounts whose removal succeeded while this activity lived. Entries are added only
     * after both the account and the local record are removed.
     */
    List<Integer> deletedUsers = new ArrayList<>();

    private TextView textViewTotais;
    private TextView textViewResultados;
    private RecyclerView recyclerView;

    UsersActivityAdapter usersActivityAdapter;

    /**
     * Lock held while onPostExecute updates the counters, the adapter and the dialog together.
     */
    private Object objectLoading = new Object();
    /**
     * The latest search task, kept so that a newer search can cancel it before starting.
     */
    private AsyncTask<String, String, Users> asyncTask;
    /**
     * Full unfiltered list from the most recent fetch. It is written on the background thread and
     * read in onPostExecute for the total.
     */
    private Users users;

    /**
     * True only until the first search has shown the progress dialog.
     */
    private boolean showProgressDialog;

    private TextBox textBoxPesquisa;

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle bundle)
    {
        // The theme is set before super.onCreate and setContentView so the inflated layout uses
        // it.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(bundle);

        setContentView(R.layout.users);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        showProgressDialog = true;

        textBoxPesquisa = findViewById(R.id.pesquisa);
        // Each text change starts a fresh search. The previous one is cancelled, so only the
        // newest text drives the list. onTouch returns false so touches are not consumed.
        textBoxPesquisa.setListener(new TextBox.Listener()
        {
            @Override
            public void onTextChange(String s)
            {
                pesquisar(s);
            }

            @Override
            public boolean onTouch(TextBox view, MotionEvent motionEvent)
            {
                return false;
            }

            @Override
            public void onFocus(TextBox view, boolean b)
            {
            }
        });

        textViewTotais = findViewById(R.id.totais);
        textViewResultados = findViewById(R.id.resultados);

        recyclerView = findViewById(R.id.lista);
        usersActivityAdapter = new UsersActivityAdapter(this, new Listener()
        {
            // The user whose deletion is pending. Set in onDelete and cleared on Cancel, on
            // back-dismiss, or after the removal attempt. Only one deletion is tracked at a time.
            com.belreza.rcampo2.lib.users.User userAEliminar;

            @Override
            public void onSelect(final com.belreza.rcampo2.lib.users.User user)
            {
                Intent intent;

                // A user not marked valid cannot be opened. The dialog offers to go to Login with
                // that username filled in, or to cancel.
                if (user == null || !user.valido)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UsersActivity.this);
                    builder.setTitle(R.string.utilizador_invalido);
                    builder.setMessage(R.string.ocorreu_um_problema_neste_utilizador);
                    builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intentUser = new Intent(UsersActivity.this, Login.class);
                            intentUser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Uses the same request type as the change-user menu item, but also
                            // passes the username.
                            intentUser.putExtra("tipo_pedido", 1);
                            intentUser.putExtra("username", user.username);

                            startActivity(intentUser);
                        }
                    });
                    builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                else
                {
                    // A valid user is opened through Splash with its username, API key and entity
                    // logo. finish removes this list from the back stack.
                    intent = new Intent(UsersActivity.this, Splash.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    intent.putExtra("username", user.username);
                    intent.putExtra("token", user.apiKey);
                    intent.putExtra("logo_enti", user.entidadeLogotipo);

                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onDelete(final com.belreza.rcampo2.lib.users.User user)
            {
                userAEliminar = user;

                AlertDialog.Builder builder = new AlertDialog.Builder(UsersActivity.this);
                builder.setTitle(R.string.eliminar_utilizador);
                // The confirmation shows the user's name, entity and project username, each on its
                // own line under the question.
                builder.setMessage(getString(R.string.tem_certeza_que_pretende_eliminar_o_utilizador) + "\n\n" + userAEliminar.getPrimeiroUltimoNome() + "\n" + userAEliminar.getEntidadeNome() + "\n" + userAEliminar.getProjetoUsername());

                builder.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // A local, non-cancelable dialog that shadows the search dialog field. The
                        // backup starts in onShow, so it only begins once the dialog is visible
                        // and can be handed to the backup.
                        ProgressDialog progressDialog = new ProgressDialog(UsersActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setTitle(R.string.a_preparar);
                        progressDialog.setOnShowListener(new DialogInterface.OnShowListener()
                        {
                            @Override
                            public void onShow(final DialogInterface progressDialogInterface)
                            {
                                // Send a backup of the user's data before removing the account
                                Backup backup = new Backup(UsersActivity.this, new User(UsersActivity.this, userAEliminar.username, userAEliminar.apiKey), new Backup.Listener()
                                {
                                    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
                                    @Override
                                    public void after()
                                    {
                                        AccountManager accountManager = AccountManager.get(UsersActivity.this);
                                        // removeAccountExplicitly exists from API 22, which
                                        // matches the TargetApi annotation. It answers
                                        // synchronously, so the result is handled inline.
                                        if (Build.VERSION.SDK_INT >= 22)
                                        {
                                            // The local record, the list row and the deletedUsers
                                            // entry change only when the Android account was
                                            // actually removed. On failure the list stays as it
                                            // was.
                                            if (accountManager.removeAccountExplicitly(userAEliminar.account))
                                            {
                                                userAEliminar.delete();

                                                usersActivityAdapter.remove(userAEliminar);

                                                deletedUsers.add(userAEliminar.id);

                                                Toast.makeText(UsersActivity.this, R.string.utilizador_eliminado, Toast.LENGTH_LONG).show();

                                            }
                                            else
                                            {
                                                Toast.makeText(UsersActivity.this, R.string.nao_foi_possivel_eliminar_utilizador, Toast.LENGTH_LONG).show();
                                            }

                                            // Cleared whatever the outcome, so a later onDelete
                                            // starts with no leftover user.
                                            userAEliminar = null;

                                            progressDialogInterface.dismiss();

                                        }
                                        else
                                        {
                                            // Before API 22 removal is asynchronous. With a null
                                            // handler, the AccountManager callback runs on the
                                            // main thread, where the adapter and Toast can be
                                            // used.
                                            accountManager.removeAccount(userAEliminar.account, new AccountManagerCallback<Boolean>()
                                            {
                                                @Override
                                                public void run(AccountManagerFuture<Boolean> future)
                                                {
                                                    boolean removeAccount = false;

                                                    try
                                                    {
                                                        // getResult can throw. Any exception leaves
                                                        // removeAccount false, so the finally block reports
                                                        // the failure and still clears the state and
                                                        // dismisses the dialog.
                                                        if (future != null && future.getResult() != null)
                                                        {
                                                            removeAccount = future.getResult();
                                                        }
                                                    }
                                                    catch (Exception ignored)
                                                    {
                                                    }
                                                    finally
                                                    {
                                                        if (removeAccount)
                                                        {
                                                            userAEliminar.delete();

                                                            usersActivityAdapter.remove(userAEliminar);

                                                            deletedUsers.add(userAEliminar.id);

                                                            Toast.makeText(UsersActivity.this, R.string.utilizador_eliminado, Toast.LENGTH_LONG).show();
                                                        }
                                                        else
                                                        {
                                                            Toast.makeText(UsersActivity.this, R.string.nao_foi_possivel_eliminar_utilizador, Toast.LENGTH_LONG).show();
                                                        }

                                                        userAEliminar = null;

                                                        progressDialogInterface.dismiss();
                                                    }
                                                }
                                            }, null);
                                        }
                                    }
                                });
                                // The backup is given the progress dialog just shown. Its after
                                // callback above performs the account removal.
                                backup.with(progressDialog);
                                backup.enviar(getString(R.string.envio_de_copia_antes_de_apagar), true);
                            }
                        });
                        progressDialog.show();
                    }
                });
                // Dismissing with back is treated like Cancel: the pending user is forgotten.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        userAEliminar = null;
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        userAEliminar = null;
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(usersActivityAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.users, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Intent intent;

        // Home behaves like back, so the deleted-user check below also applies. Both cases fall
        // through to the superclass.
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.mudarUtilizador:
                intent = new Intent(UsersActivity.this, Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("tipo_pedido", 1);

                startActivity(intent);

                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed()
    {
        Intent intent;

        // If the active user was deleted here, returning to the previous screen would continue a
        // session for an account that no longer exists.
        if (deletedUsers.contains(currentUserId))
        {
            // Clears the static current user and the stored token before switching to another
            // account.
            User.currentUser = null;
            new SessionManager(UsersActivity.this).put("token", "");

            // Picks the last row of the list as currently shown, which may be filtered. For
            // example, deleting the active user from [A, B, C] leaves [A, B], and Splash opens B.
            // An empty list gives null and leads to Login.
            com.belreza.rcampo2.lib.users.User user = usersActivityAdapter.last();
            if (user != null)
            {

                intent = new Intent(UsersActivity.this, Splash.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("username", user.username);
                intent.putExtra("token", user.apiKey);
                intent.putExtra("logo_enti", user.entidadeLogotipo);

                startActivity(intent);
                finish();
            }
            else
            {
                intent = new Intent(UsersActivity.this, Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
        else
        {
            // The active user is intact, so back behaves normally.
            super.onBackPressed();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshed on each resume, because the active user can change while this screen is in the
        // background.
        currentUserId = User.instance(this).getId();
        // A null search refreshes the list and both counters whenever the screen returns.
        pesquisar(null);
    }

    @SuppressLint("StaticFieldLeak")
    private void pesquisar(final String s)
    {
        // cancel(true) may interrupt the running fetch. A cancelled AsyncTask does not run
        // onPostExecute, so a stale result never overwrites the newer search.
        if (asyncTask != null)
        {
            asyncTask.cancel(true);
        }

        // One dialog is reused for the activity's lifetime. Only its message changes, from loading
        // on the first call to searching afterwards.
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(UsersActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.a_carregar_aguarde));

        }
        else
        {
            progressDialog.setMessage(getString(R.string.a_pesquisar_aguarde));
        }

        asyncTask = new AsyncTask<String, String, Users>()
        {
            @Override
            protected Users doInBackground(String... strings)
            {
                // The full list is fetched again on every search and kept in users, so deleted or
                // newly added users are reflected in the results and totals.
                Users usersFetched = new Users(UsersActivity.this);
                usersFetched.fetch();
                users = usersFetched;
                Users usersAux = new Users(UsersActivity.this);
                // Without a search argument the result stays an empty Users. With one, it is the
                // subset that pesquisa returns from the freshly fetched list.
                if (strings != null && strings.length > 0)
                {
                    String s = strings[0];
                    usersAux = users.pesquisa(s);
                }
                return usersAux;
            }

            @Override
            protected void onPostExecute(Users usersAux)
            {
                synchronized (objectLoading)
                {
                    // The total comes from the full list and the results count from the
                    // filtered one. For example, 5 stored users with 2 matching shows 5 and 2.
                    textViewTotais.setText(getString(R.string.total_existentes, users.size()));
                    textViewResultados.setText(getString(R.string.total_resultados, usersAux.size()));

                    usersActivityAdapter.fetch(usersAux);

                    UIUtil.dismiss(progressDialog);
                }
            }
        };

        // Only the first call shows the dialog. Later searches update the list without showing it
        // again, though its message is still changed above.
        if (showProgressDialog)
        {
            progressDialog.show();
            showProgressDialog = false;
        }

        // s is passed as the single element of the parameter array read in doInBackground.
        asyncTask.execute(s);
    }
}
