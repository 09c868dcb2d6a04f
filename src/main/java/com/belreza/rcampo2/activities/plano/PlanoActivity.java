/*
 * Shows one plan as a table: the planos rows that share a key of criador, expl, tipo and
 * data_acont. From there the user can print the plan or open Formulario for it. The key comes from
 * saved state or the launching intent. load() shows a non-cancelable progress dialog, and once it
 * is visible an AsyncTask fetches the plan and builds the joined query for PlanoAdapter.
 * onPostExecute then fills the header or, when there is nothing to show, offers only to close the
 * screen. For the "genpro" project with tipo other than 24, a plan dated on another day with no
 * records leads to an offer to open today's plan or to move this plan to today; the same check
 * also gates opening the form.
 */
package com.belreza.rcampo2.activities.plano;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.cleveroad.adaptivetablelayout.AdaptiveTableLayout;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.documents.plano.PrintPlano;
import com.belreza.rcampo2.documents.registos.PdfAdapter;
import com.belreza.rcampo2.lib.planos.Plano;
import com.belreza.rcampo2.lib.planos.Planos;
import com.belreza.rcampo2.lib.planos.PlanosManager;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class PlanoActivity extends AppCompatActivity
{
    /**
     * This is the lock that onPostExecute holds while it updates the screen.
     */
    private Object objectLoading = new Object();
    private User user;
    private Database database;
    private String nif;
    private String marca;
    private String dataAcontecimento;
    private int tipoAccaoId;
    private AdaptiveTableLayout adaptiveTableLayout;
    private PlanoAdapter fichaPlanoAdapter;
    private ProgressDialog progressDialog;
    private MenuItem menuItemImprimir;
    private MenuItem menuItemAbrirFormulario;
    /**
     * This is the first Plano fetched for the key, or null when there is none. It is written on
     * the background thread and read on the UI thread.
     */
    private Plano plano;

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        // These keys must match restoreInstanceState and the extras passed to Formulario.
        bundle.putString("criador", nif);
        bundle.putString("expl", marca);
        bundle.putInt("tipo", tipoAccaoId);
        bundle.putString("data_acont", dataAcontecimento);
        super.onSaveInstanceState(bundle);
    }

    public void restoreInstanceState(Bundle bundle)
    {
        // On a first launch, or with an empty saved bundle, the key is read from the intent
        // extras.
        if (bundle == null || bundle.size() == 0)
            bundle = getIntent().getExtras();

        if (bundle == null)
            bundle = new Bundle();

        // Missing values fall back to empty strings, tipo 0 and the date "0000-00-00".
        nif = bundle.getString("criador", "");
        marca = bundle.getString("expl", "");
        tipoAccaoId = bundle.getInt("tipo");
        dataAcontecimento = bundle.getString("data_acont", "0000-00-00");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        // The key is restored first because the adapter below and load() both use it.
        restoreInstanceState(savedInstanceState);

        user = User.instance(this);
        database = user.getDatabase();

        setContentView(R.layout.ficha_plano);

        if (user.isProject("eexpl"))
            getSupportActionBar().setTitle(R.string.ficha_do_efetivo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adaptiveTableLayout = (AdaptiveTableLayout) findViewById(R.id.listagem);

        // "notDone" is the column name that the query in load() produces.
        fichaPlanoAdapter = new PlanoAdapter(this, tipoAccaoId, "notDone");

        load();
    }

    private static String sqlText(String value)
    {
        // sqlEscapeString wraps the text in single quotes and doubles any quote inside it, so
        // O'Neil becomes 'O''Neil'. String.valueOf turns null into the text "null".
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private int totalRegistos(String dataAcont)
    {
        // A missing database or key part gives 0 instead of running the query.
        if (database == null || nif == null || marca == null || dataAcont == null)
            return 0;

        // Counts the dados rows recorded under this key on the given date.
        return database.singleAsInt("SELECT COUNT(*) AS total FROM dados WHERE criador = " + sqlText(nif) + " AND expl = " + sqlText(marca) + " AND tipo = " + tipoAccaoId + " AND data_acont = " + sqlText(dataAcont));
    }

    private int totalPlaneados(String dataAcont)
    {
        if (database == null || nif == null || marca == null || dataAcont == null)
            return 0;

        // Counts the planos rows planned under this key on the given date.
        return database.singleAsInt("SELECT COUNT(*) AS total FROM planos WHERE criador = " + sqlText(nif) + " AND expl = " + sqlText(marca) + " AND tipo = " + tipoAccaoId + " AND data_acont = " + sqlText(dataAcont));
    }

    private void verificarDataAcontecimento()
    {
        // The check applies only to "genpro", to tipo other than 24, and to a plan that has
        // loaded.
        if (!user.isProject("genpro") || tipoAccaoId == 24 || plano == null)
            return;

        DateTimeLocal dtDataAcont = DateTimeLocal.instance(dataAcontecimento);

        dtDataAcont.onlyDate_2();

        DateTimeLocal dtHoje = DateTimeLocal.instance();

        dtHoje.onlyDate_2();

        // A plan already dated today needs nothing.
        if (dtDataAcont.compareDate(dtHoje) == 0)
            return;

        // If anything has already been recorded on the plan's date, the date is kept.
        if (totalRegistos(dataAcontecimento) != 0)
            return;

        // For example, with a plan from another day, no records and 5 rows planned today, the user
        // is offered today's plan. With 0 rows planned today, the user is offered to move this
        // plan to today.
        int planeados = totalPlaneados(dtHoje.str().date());

        if (planeados != 0)
        {
            abrirPlanoDeHoje();
        }
        else
        {
            mudarParaDataAtual();
        }
    }

    private void abrirPlanoDeHoje()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(plano.getTitulo());
        builder.setMessage(R.string.abrir_o_plano_de_hoje);

        builder.setPositiveButton(R.string.abrir, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Only the key's date changes before reloading, and the new date is what
                // onSaveInstanceState then stores.
                dataAcontecimento = DateTimeLocal.instance().str().date();

                load();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void mudarParaDataAtual()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(PlanoActivity.this);

        builder.setTitle(plano.getTitulo());
        builder.setMessage(R.string.alterar_a_data_do_plano_para_hoje);

        builder.setPositiveButton(R.string.alterar, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                String hoje = DateTimeLocal.instance().str().date();

                // Moves every planos row of this key from the old date to today.
                database.query("UPDATE planos SET data_acont = " + sqlText(hoje) + " WHERE criador = " + sqlText(nif) + " AND expl = " + sqlText(marca) + " AND tipo = " + tipoAccaoId + " AND data_acont = " + sqlText(dataAcontecimento));

                // The field changes only after the UPDATE, because its WHERE clause needs the old
                // date.
                dataAcontecimento = hoje;

                // RESULT_OK is returned to the starting activity, since plan rows were changed.
                setResult(RESULT_OK);

                load();

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    private void load()
    {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.a_carregar_informacao));

        // The background work starts only once the dialog is on screen.
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface ui)
            {
                new AsyncTask()
                {
                    @Override
                    protected Object doInBackground(Object... params)
                    {
                        Planos planos = new Planos(user);

                        planos.fetch(nif, marca, tipoAccaoId, dataAcontecimento);

                        if (planos.size() > 0)
                        {
                            // Only the first fetched plan is kept.
                            plano = planos.get(0);

                            // notDone is true unless a matching dados row exists and the condition
                            // from getSQLTipoAccaoRegistoFeito holds for it. The {SQL_FIELDS} and
                            // {SQL_ORDER} placeholders stay in the text handed to the adapter.
                            String sql = "SELECT  planos.animal as _animal, {SQL_FIELDS} , " + "NOT (IFNULL(dados._id, 0) AND " + PlanosManager.getSQLTipoAccaoRegistoFeito("dados") + ") AS notDone";

                            String a = "planos";

                            sql += " FROM planos";

                            // This joins any planos row of tipo 1000 for the same creator, holding
                            // and animal under the alias tp1000.
                            sql += " LEFT JOIN planos AS tp1000 ON tp1000.criador = " + a + ".criador AND tp1000.expl = " + a + ".expl AND tp1000.tipo = 1000 AND tp1000.animal = " + a + ".animal";

                            // This matches the record made for the same animal under the same key.
                            // When there is no match, IFNULL gives 0, so the AND is false and
                            // notDone is true.
                            sql += " LEFT JOIN dados ON dados.criador = " + a + ".criador AND dados.expl = " + a + ".expl AND dados.tipo = " + a + ".tipo AND dados.data_acont = " + a + ".data_acont AND dados.animal = " + a + ".animal";

                            sql += " WHERE planos.criador = " + sqlText(nif) + " AND planos.expl = " + sqlText(marca) + " AND planos.tipo = " + tipoAccaoId + " AND planos.data_acont = " + sqlText(dataAcontecimento) + " {SQL_ORDER}";

                            // The adapter runs the query here, on the background thread.
                            fichaPlanoAdapter.fetch(sql);
                        }
                        else
                        {
                            plano = null;
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object result)
                    {
                        synchronized (objectLoading)
                        {
                            // With no plan or no rows, the actions are hidden and a non-cancelable
                            // dialog offers only to close, which finishes the screen.
                            if (plano == null || !fichaPlanoAdapter.hasRecords())
                            {
                                // The menu may not be created yet when loading ends;
                                // onCreateOptionsMenu then sets visibility itself.
                                if (menuItemImprimir != null)
                                    menuItemImprimir.setVisible(false);

                                if (menuItemAbrirFormulario != null)
                                    menuItemAbrirFormulario.setVisible(false);

                                AlertDialog.Builder builder = new AlertDialog.Builder(PlanoActivity.this);

                                builder.setCancelable(false);
                                builder.setTitle(R.string.aviso);
                                builder.setMessage(R.string.nao_existem_dados_para_mostrar);

                                builder.setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        finish();
                                        dialog.dismiss();
                                    }
                                });

                                builder.show();

                                // The progress dialog is dismissed on this path too before
                                // returning.
                                UIUtil.dismiss(progressDialog);

                                return;
                            }

                            if (menuItemImprimir != null)
                                menuItemImprimir.setVisible(true);

                            if (menuItemAbrirFormulario != null)
                                menuItemAbrirFormulario.setVisible(true);

                            String title = plano.getTitulo();

                            getSupportActionBar().setTitle(title);

                            String criador = plano.strCriadorNome();

                            TextView fichaCriador = (TextView) findViewById(R.id.fichaCriador);
                            fichaCriador.setText(criador);

                            String nifmarca = plano.strNifMarca();
                            String contraste = plano.getTipoContraste().getNome();

                            // The date is shown only when it is a real one, not empty and not the
                            // "0000-00-00" default.
                            if (dataAcontecimento != null && !dataAcontecimento.isEmpty() && !dataAcontecimento.equalsIgnoreCase("0000-00-00"))
                                nifmarca += " " + dataAcontecimento + " " + contraste;
                            else
                                nifmarca += " " + contraste;

                            TextView fichaNif = (TextView) findViewById(R.id.fichaNif);
                            fichaNif.setText(nifmarca);

                            TextView fichaData = (TextView) findViewById(R.id.fichaData);
                            fichaData.setText(getString(R.string.total_animais, fichaPlanoAdapter.getTotalRecords()));

                            // The adapter is attached only after its data has been fetched.
                            adaptiveTableLayout.setAdapter(fichaPlanoAdapter);
                            adaptiveTableLayout.notifyDataSetChanged();

                            // The date check runs after the header is filled, so its dialog
                            // appears over a complete screen.
                            verificarDataAcontecimento();

                            UIUtil.dismiss(progressDialog);
                        }
                    }
                }.execute();
            }
        });

        progressDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item == null)
            return super.onOptionsItemSelected(item);

        int id = item.getItemId();

        switch (id)
        {
            default: break;
            case android.R.id.home:
                finish();
                break;
            case R.id.form_plano:
                iniciarPlano();
                break;
            case R.id.print:
                if (plano != null)
                {
                    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

                    String jobName = getString(R.string.app_name);

                    // The dashes are removed from the date, so nif 123, marca AB, tipo 5 and date
                    // "0000-00-00" give plano_123_AB_5_00000000.pdf.
                    String filename = "plano_" + nif + "_" + marca + "_" + tipoAccaoId + "_" + dataAcontecimento.replace("-", "") + ".pdf";

                    PrintPlano printAdapter = new PrintPlano(this, marca, nif, dataAcontecimento, tipoAccaoId, plano.getTitulo(), filename);

                    PrintAttributes printAttributes = PdfAdapter.PrintAttributes(null, false);

                    printManager.print(jobName + " Plano", printAdapter, printAttributes);
                }
                else
                {
                    Toast.makeText(this, R.string.nao_foi_possivel_imprimir, Toast.LENGTH_SHORT).show();
                }
                break;
        }

        // Every handled case still falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when Formulario was started and this screen finished.
     */
    private boolean iniciarPlano()
    {
        if (plano == null)
        {
            Toast.makeText(this, R.string.nao_e_possivel_abrir, Toast.LENGTH_SHORT).show();

            return false;
        }

        String message = null;

        // Users with privileges skip podeIniciarPlano; for the others, a non-empty message blocks
        // the form and is shown in a dialog.
        if (!user.comPrivilegios())
            message = PlanosManager.podeIniciarPlano(this, nif, marca, tipoAccaoId, dataAcontecimento);

        int planeados;

        if (message != null && !message.isEmpty())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(plano.getTitulo());
            builder.setMessage(message);

            builder.setPositiveButton(R.string.sair, new DialogInterface.OnClickListener()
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
            // This repeats the date check from verificarDataAcontecimento with fresh counts, so
            // the form does not open on a stale date.
            int totalRegistos = totalRegistos(dataAcontecimento);

            DateTimeLocal dtDataAcont = DateTimeLocal.instance(dataAcontecimento);

            dtDataAcont.onlyDate_2();

            DateTimeLocal dtHoje = DateTimeLocal.instance();

            dtHoje.onlyDate_2();

            String hoje = dtHoje.str().date();

            planeados = totalPlaneados(hoje);

            if (user.isProject("genpro") && tipoAccaoId != 24 && totalRegistos == 0 && dtDataAcont.compareDate(dtHoje) != 0 && planeados != 0)
            {
                abrirPlanoDeHoje();

                // The form is not opened; after choosing in the dialog, the user has to press the
                // action again.
                return false;
            }

            if (user.isProject("genpro") && tipoAccaoId != 24 && totalRegistos == 0 && dtDataAcont.compareDate(dtHoje) != 0 && planeados == 0)
            {
                mudarParaDataAtual();

                return false;
            }

            Intent intent = new Intent(this, Formulario.class);

            intent.putExtra("criador", nif);
            intent.putExtra("expl", marca);
            intent.putExtra("tipo", tipoAccaoId);
            intent.putExtra("data_acont", dataAcontecimento);

            // With CLEAR_TOP, an existing Formulario in the task has the activities above it
            // cleared, and finish() also closes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);

            finish();

            return true;
        }

        // This is reached only after the blocking message dialog.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.ficha_plano, menu);

        menuItemImprimir = menu.findItem(R.id.print);
        // The print and form actions start hidden until the adapter has rows; onPostExecute
        // updates them after loading.
        menuItemImprimir.setVisible(fichaPlanoAdapter.hasRecords());

        menuItemAbrirFormulario = menu.findItem(R.id.form_plano);
        menuItemAbrirFormulario.setVisible(fichaPlanoAdapter.hasRecords());

        return true;
    }
}
