package com.belreza.rcampo2.activities.registo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.Shared;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.documents.registos.FicheiroPDF;
import com.belreza.rcampo2.documents.registos.FicheiroTextPlain;
import com.belreza.rcampo2.documents.registos.PdfAdapter;
import com.belreza.rcampo2.documents.registos.PdfPrintCallback;
import com.belreza.rcampo2.hardware.printers.Taloes;
import com.belreza.rcampo2.hardware.printers.util.Documents;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.contraste.TipoContraste;
import com.belreza.rcampo2.lib.planos.PlanosManager;
import com.belreza.rcampo2.lib.ui.display.DisplayMonitor;
import com.belreza.rcampo2.lib.ui.display.DisplaySumario;
import com.belreza.rcampo2.lib.ui.display.DisplaySumarioCampo;
import com.belreza.rcampo2.lib.ui.display.DisplaySumarios;
import com.belreza.rcampo2.lib.util.FileManager;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DatetimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Detail of one record group of Registos: the dados of criador / expl / tipo / data_acont (or, with
 * a talão, only the records of that talão). The records are shown as a table of the action type's
 * "monitor" display parameters, with its summary lines underneath. From here the group can be
 * printed or shared as PDF, shared as text, its talões printed, and the form reopened while the
 * group may still be changed.
 */
public class Registo extends AppCompatActivity
{
    private final Object objectLoading = new Object();
    private User user;
    private Database database;
    private String criador;
    private String expl;
    private int tipo;
    private String dataAcontecimento;
    private boolean viaTarefaManual;
    private boolean podeAlterarRegisto;
    private String titulo;
    private int tipoContraste;
    private String talao;

    /** _id of every record of the group; the exports and the table are limited to these. */
    private ArrayList<Integer> dadoIds = new ArrayList<>();
    private Records dados;
    private Exploracao exploracao;
    private DisplayMonitor displayMonitor;
    private DisplaySumarios displaySumarios;

    private TextView tvCriador;
    private TextView tvInformacao;
    private TextView tvTotal;
    private TextView tvVazio;
    private TableLayout tableLayout;
    private ProgressDialog progressDialog;
    private Menu menu;
    private Documents taloes;

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        // Same keys as the extras sent by Registos.
        bundle.putString("criador", criador);
        bundle.putString("expl", expl);
        bundle.putInt("tipo", tipo);
        bundle.putString("data_acont", dataAcontecimento);
        bundle.putBoolean("via_tarefa_manual", viaTarefaManual);
        bundle.putBoolean("pode_alterar_registo", podeAlterarRegisto);
        bundle.putString("titulo", titulo);
        bundle.putInt("tipo_contraste", tipoContraste);
        bundle.putString("talao", talao);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Saved state first, then the intent extras. criador and expl are empty for the types grouped
     * across breeders (Const.TIPOS_ACCAO.AGRUPAR_REGISTOS); a null date is read as "".
     */
    public void restoreInstanceState(Bundle bundle)
    {
        if (bundle == null || bundle.size() == 0)
            bundle = getIntent().getExtras();

        if (bundle == null)
            bundle = new Bundle();

        criador = nonNull(bundle.getString("criador"));
        expl = nonNull(bundle.getString("expl"));
        tipo = bundle.getInt("tipo");
        dataAcontecimento = nonNull(bundle.getString("data_acont"));
        viaTarefaManual = bundle.getBoolean("via_tarefa_manual");
        podeAlterarRegisto = bundle.getBoolean("pode_alterar_registo");
        titulo = nonNull(bundle.getString("titulo"));
        tipoContraste = bundle.getInt("tipo_contraste");
        talao = bundle.getString("talao");
    }

    private static String nonNull(String value)
    {
        return value != null ? value : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        restoreInstanceState(savedInstanceState);

        user = User.instance(this);
        database = user.getDatabase();

        setContentView(R.layout.registo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UIUtil.setActionBarTitle(this, titulo.isEmpty() ? getString(R.string.registo) : titulo);

        tvCriador = (TextView) findViewById(R.id.registo_criador);
        tvInformacao = (TextView) findViewById(R.id.registo_informacao);
        tvTotal = (TextView) findViewById(R.id.registo_total);
        tvVazio = (TextView) findViewById(R.id.registo_vazio);
        tableLayout = (TableLayout) findViewById(R.id.registo_tabela);

        load();
    }

    /**
     * Ids of the group's records, as Registos groups them: by tipo and data_acont, and also by
     * criador and expl except for the types grouped across breeders. A talão keeps only its own
     * records (campo80 for services 900, campo100 for inseminations).
     */
    private ArrayList<Integer> fetchDadoIds()
    {
        List<String> args = new ArrayList<>();
        String sql = "SELECT _id FROM dados WHERE tipo = ? AND IFNULL(data_acont, '') = ?";
        args.add(String.valueOf(tipo));
        args.add(dataAcontecimento);

        if (!ListUtil.in(tipo, Const.TIPOS_ACCAO.AGRUPAR_REGISTOS))
        {
            sql += " AND IFNULL(criador, '') = ? AND IFNULL(expl, '') = ?";
            args.add(criador);
            args.add(expl);
        }

        if (talao != null && !talao.isEmpty())
        {
            sql += " AND (CASE WHEN tipo = 900 THEN campo80 ELSE campo100 END) = ?";
            args.add(talao);
        }

        sql += " ORDER BY data, _id";

        ArrayList<Integer> ids = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().rawQuery(sql, args.toArray(new String[0]));
        try
        {
            while (cursor.moveToNext())
                ids.add(cursor.getInt(0));
        }
        finally
        {
            cursor.close();
        }
        return ids;
    }

    private void load()
    {
        // As in PlanoActivity, the work starts once the dialog is on screen.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.a_carregar_informacao));

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            public void onShow(DialogInterface ui)
            {
                new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        dadoIds = fetchDadoIds();
                        exploracao = criador.isEmpty() ? null : new Exploracao(user, criador, expl);
                        displayMonitor = new DisplayMonitor(Registo.this, tipo, "registos");
                        displaySumarios = new DisplaySumarios(Registo.this, tipo, "registos");

                        if (dadoIds.isEmpty())
                        {
                            dados = new Records();
                            return null;
                        }

                        // The ids are integers read above, so the filter carries no outside text.
                        String filtro = " dados.tipo = " + tipo + " AND dados._id IN (" + ListUtil.implode(",", dadoIds) + ") ";
                        dados = displayMonitor.getDados(null, filtro, dadoIds.size(), 0);
                        dados = displayMonitor.parseOpcoesSelecao(tipo, dados);

                        if (dados != null)
                        {
                            for (Record registo : dados)
                                displaySumarios.load(registo);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result)
                    {
                        synchronized (objectLoading)
                        {
                            mostrar();
                            UIUtil.dismiss(progressDialog);
                        }
                    }
                }.execute();
            }
        });

        progressDialog.show();
    }

    /**
     * Header (breeder, nif / marca, date, contrast type, talão and total), then the table with the
     * summary rows, or the empty text when the group has no records left.
     */
    private void mostrar()
    {
        boolean comDados = Database.have(dados);

        if (exploracao != null && !exploracao.getNome().isEmpty())
        {
            tvCriador.setText(exploracao.getNome());
            tvCriador.setVisibility(View.VISIBLE);
        }
        else
        {
            tvCriador.setVisibility(View.GONE);
        }

        String informacao = Exploracao.getNifMarcaExtras(this, criador, expl);
        if (DatetimeUtil.have(dataAcontecimento))
            informacao += " " + dataAcontecimento;
        if (tipoContraste > 0)
            informacao += " " + TipoContraste.instance(tipoContraste).getNome();
        if (talao != null && !talao.isEmpty())
            informacao += " " + getString(R.string.talao) + " " + talao;
        tvInformacao.setText(informacao.trim());

        tvTotal.setText(getString(R.string.total_de_registos, comDados ? dados.size() : 0));

        // The talão, when given, is highlighted in the table.
        displayMonitor.getDisplay(tableLayout, dados, talao);
        adicionarSumarios();

        tableLayout.setVisibility(comDados ? View.VISIBLE : View.GONE);
        tvVazio.setVisibility(comDados ? View.GONE : View.VISIBLE);

        atualizarMenu();
    }

    /**
     * One row per summary line, lined up with the table as in the PDF: the title in the first
     * column and each field's value under the column showing that field.
     */
    private void adicionarSumarios()
    {
        if (!Database.have(dados) || displaySumarios == null || !displaySumarios.have())
            return;

        Records parametros = displayMonitor.getParametros();

        for (int i = 0; i < displaySumarios.size(); i++)
        {
            DisplaySumario sumario = displaySumarios.get(i);
            TableRow tableRow = new TableRow(this);

            for (int coluna = 0; coluna < parametros.size(); coluna++)
            {
                // The column alias, and the "campoN" form DisplayMonitor reads for "tcampoN".
                String campo = parametros.get(coluna).getOpt("campo").replace(".", "_");
                String campoMonitor = campo.replace("tcampo", "campo");
                String texto = coluna == 0 ? sumario.getTitulo() : "";

                for (DisplaySumarioCampo sumarioCampo : sumario.getCampos())
                {
                    if (sumarioCampo.is(campo) || sumarioCampo.is(campoMonitor))
                    {
                        texto = (texto.isEmpty() ? "" : texto + " ") + sumarioCampo.getValor();
                        break;
                    }
                }

                TextView view = new TextView(this);
                view.setText(texto);
                view.setTypeface(Typeface.DEFAULT_BOLD);
                tableRow.addView(view);
            }

            tableLayout.addView(tableRow);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.registo, menu);
        this.menu = menu;
        atualizarMenu();
        return true;
    }

    /**
     * Exports need records; the talões only exist for inseminations and CUA services; the form
     * is offered while the group may be changed, except for type 443, which Registos never edits.
     */
    private void atualizarMenu()
    {
        if (menu == null)
            return;

        boolean comDados = Database.have(dados);

        menu.findItem(R.id.registo_imprimir).setVisible(comDados);
        menu.findItem(R.id.registo_partilhar_pdf).setVisible(comDados);
        menu.findItem(R.id.registo_partilhar_texto).setVisible(comDados);
        menu.findItem(R.id.registo_imprimir_taloes).setVisible(comDados && ListUtil.in(tipo, Const.TIPOS_ACCAO.TALOES));
        menu.findItem(R.id.registo_alterar).setVisible(podeAlterarRegisto && !ListUtil.in(tipo, 443));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (id == R.id.registo_imprimir)
        {
            imprimir();
            return true;
        }
        else if (id == R.id.registo_partilhar_pdf)
        {
            partilharPDF();
            return true;
        }
        else if (id == R.id.registo_partilhar_texto)
        {
            partilharTexto();
            return true;
        }
        else if (id == R.id.registo_imprimir_taloes)
        {
            taloes = Taloes.instance(this, criador, expl, tipo, dataAcontecimento, talao);
            taloes.show();
            return true;
        }
        else if (id == R.id.registo_alterar)
        {
            alterar();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the group's PDF (PdfAdapter, landscape A4) to the system print service.
     */
    private void imprimir()
    {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        if (printManager == null)
        {
            Toast.makeText(this, R.string.nao_foi_possivel_imprimir, Toast.LENGTH_SHORT).show();
            return;
        }

        PdfAdapter pdfAdapter = new PdfAdapter(this, criador, expl, tipo, dataAcontecimento, dadoIds);
        printManager.print(getString(R.string.app_name) + " " + titulo, pdfAdapter, PdfAdapter.PrintAttributes(null, true));
    }

    /**
     * Writes the PDF through FicheiroPDF (the whole print lifecycle runs at once) and shares it.
     */
    private void partilharPDF()
    {
        FicheiroPDF ficheiroPDF = new FicheiroPDF(this, criador, expl, tipo, dataAcontecimento, dadoIds);

        boolean iniciado = ficheiroPDF.build(new PdfPrintCallback()
        {
            @Override
            public void onFailed()
            {
                Toast.makeText(Registo.this, R.string.registo_nao_foi_possivel_criar_o_ficheiro, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled()
            {
            }

            @Override
            public void onFinish(File file)
            {
                partilhar(file, "application/pdf");
            }
        });

        if (!iniciado)
            Toast.makeText(this, R.string.registo_nao_foi_possivel_criar_o_ficheiro, Toast.LENGTH_SHORT).show();
    }

    private void partilharTexto()
    {
        File file = new FicheiroTextPlain(this, criador, expl, tipo, dataAcontecimento, dadoIds).build();
        partilhar(file, "text/plain");
    }

    /**
     * Offers the file to the apps that take ACTION_SEND, through the app's FileProvider.
     */
    private void partilhar(File file, String mimeType)
    {
        Uri uri = FileManager.getUriForFile(this, file);

        if (uri == null)
        {
            Toast.makeText(this, R.string.registo_nao_foi_possivel_criar_o_ficheiro, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, titulo);
        intent.putExtra(Intent.EXTRA_TITLE, titulo);

        FileManager.grantPermission(this, intent, uri);
        startActivity(Intent.createChooser(intent, getString(R.string.registo_partilhar)));
    }

    /**
     * Reopens the form on the group, with the plans check and the extras Registos uses for its
     * own edit; this screen then closes, as Registos does.
     */
    private void alterar()
    {
        String errorPlanos = PlanosManager.podeIniciarRegistos(this, criador, expl, tipo, dataAcontecimento);

        if (errorPlanos != null && !errorPlanos.isEmpty())
        {
            Shared.with(this).getAlerts().showDialog(titulo, errorPlanos);
            return;
        }

        Intent intent = new Intent(this, Formulario.class);
        intent.putExtra("criador", criador);
        intent.putExtra("expl", expl);
        intent.putExtra("tipo", tipo);
        intent.putExtra("data_acont", dataAcontecimento);
        intent.putExtra("via_tarefa_manual", viaTarefaManual);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** Resumes talão printing after PrinterJob asked for Bluetooth (9000) or a printer (9001). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 9000 || requestCode == 9001) && !Taloes.retomar(this, taloes, requestCode, resultCode, data))
            taloes = null;
    }
}
