package com.belreza.rcampo2.activities.emitirDocumento;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.hardware.printers.Taloes;
import com.belreza.rcampo2.hardware.printers.util.Documents;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.faturacao.Documento;
import com.belreza.rcampo2.lib.faturacao.Linha;
import com.belreza.rcampo2.lib.faturacao.Linhas;
import com.belreza.rcampo2.lib.faturacao.models.TipoDocumentoInterface;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Issues the invoice documents (SellaVia) of one holding's records: the lines still to invoice
 * are listed by day to be picked, the document type is chosen, the total with VAT follows the
 * picks, and Emitir sends the document through Documento. A second view lists the lines already
 * issued, from which the document can be reopened in SellaVia for printing or the talão printed.
 */
public class EmitirDocumentoActivity extends AppCompatActivity
{
    private final Object objectLoading = new Object();
    private String criador;
    private String expl;
    private int tipo;
    /** true shows the issued lines (print actions), false the lines to pick. */
    private boolean verEmitidos;

    private Documento documento;
    private List<TipoDocumentoInterface> tiposDocumentos = new ArrayList<>();
    /** dados ids of the last document issued here, for printing their talões. */
    private ArrayList<String> dadosIdsEmitidos = new ArrayList<>();

    private TextView tvCliente;
    private Spinner spinnerTipoDocumento;
    private RecyclerView rvLinhas;
    private TextView tvVazio;
    private TextView tvTotal;
    private EmitirDocumentoActivityAdapter adapter;
    private ProgressDialog progressDialog;
    private Menu menu;
    private Documents taloes;

    /**
     * Opens the screen for the records of criador / expl; tipo is the action type whose Documento
     * is used (the callers only offer it when Documento.Instance gives one).
     */
    public static void emitir(Activity activity, String criador, String expl, int tipo)
    {
        Intent intent = new Intent(activity, EmitirDocumentoActivity.class);
        intent.putExtra("criador", criador);
        intent.putExtra("expl", expl);
        intent.putExtra("tipo", tipo);
        activity.startActivity(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        bundle.putString("criador", criador);
        bundle.putString("expl", expl);
        bundle.putInt("tipo", tipo);
        bundle.putBoolean("ver_emitidos", verEmitidos);
        super.onSaveInstanceState(bundle);
    }

    public void restoreInstanceState(Bundle bundle)
    {
        if (bundle == null || bundle.size() == 0)
            bundle = getIntent().getExtras();

        if (bundle == null)
            bundle = new Bundle();

        criador = bundle.getString("criador", "");
        expl = bundle.getString("expl", "");
        tipo = bundle.getInt("tipo");
        verEmitidos = bundle.getBoolean("ver_emitidos");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        restoreInstanceState(savedInstanceState);

        setContentView(R.layout.emitir_documento);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        UIUtil.setActionBarTitle(this, getString(R.string.emitir_documento_titulo));

        tvCliente = (TextView) findViewById(R.id.emitir_documento_cliente);
        spinnerTipoDocumento = (Spinner) findViewById(R.id.emitir_documento_tipo);
        rvLinhas = (RecyclerView) findViewById(R.id.emitir_documento_linhas);
        tvVazio = (TextView) findViewById(R.id.emitir_documento_vazio);
        tvTotal = (TextView) findViewById(R.id.emitir_documento_total);

        adapter = new EmitirDocumentoActivityAdapter(this, new EmitirDocumentoActivityAdapter.Listener()
        {
            @Override
            public boolean isSelected(Linha linha)
            {
                // Chosen lines are kept by dados id: a semen line may be stood in for by a copy.
                return documento.getLinhasEscolhidas(linha.getDadoId()) != null;
            }

            @Override
            public void select(Linha linha)
            {
                // Only semen of known origin can be picked; otherwise the row is redrawn unchecked.
                if (!documento.adicionarLinhaEscolhida(linha))
                {
                    Toast.makeText(EmitirDocumentoActivity.this, R.string.emitir_documento_linha_nao_pode_ser_escolhida, Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                }
                atualizarTotal();
            }

            @Override
            public void unselect(Linha linha)
            {
                documento.retirarLinhaEscolhida(linha);
                atualizarTotal();
            }

            @Override
            public void imprimir(Linha linha)
            {
                imprimirDocumento(linha);
            }

            @Override
            public void imprimirTalao(Linha linha)
            {
                ArrayList<String> ids = new ArrayList<>();
                ids.add(linha.getDadoId());
                imprimirTaloes(ids);
            }

            @Override
            public boolean shouldShowPrice(Linha linha)
            {
                return true;
            }

            @Override
            public boolean allowSelection()
            {
                return !verEmitidos;
            }

            @Override
            public boolean shouldSwipe()
            {
                // Issued rows swipe open to show their print actions.
                return true;
            }
        });

        rvLinhas.setLayoutManager(new LinearLayoutManager(this));
        rvLinhas.setAdapter(adapter);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        rvLinhas.addItemDecoration(itemDecoration);

        spinnerTipoDocumento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (documento != null)
                    documento.setTipoDocumento(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        if (!novoDocumento())
            return;

        load();
    }

    /**
     * A fresh Documento for the client, so nothing chosen before an emission stays chosen. Without
     * one (SellaVia no longer available) the screen closes.
     */
    private boolean novoDocumento()
    {
        documento = Documento.Instance(this, tipo);

        if (documento == null)
        {
            Toast.makeText(this, R.string.a_aplicacao_sellavia_mobile_nao_esta_disponivel, Toast.LENGTH_LONG).show();
            finish();
            return false;
        }

        documento.setCliente(criador, expl);
        return true;
    }

    private void load()
    {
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
                        documento.fetch();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result)
                    {
                        synchronized (objectLoading)
                        {
                            mostrarCliente();
                            mostrarTiposDocumentos();
                            mostrarLinhas();
                            UIUtil.dismiss(progressDialog);
                        }
                    }
                }.execute();
            }
        });

        progressDialog.show();
    }

    private void mostrarCliente()
    {
        Exploracao exploracao = documento.getExploracao();
        tvCliente.setText(exploracao.getNifMarcaNome() + "\n" + exploracao.getCondicaoComercial(this));
    }

    /**
     * getTiposDocumentos also sets the client's default type, which the spinner then shows.
     */
    private void mostrarTiposDocumentos()
    {
        tiposDocumentos = documento.getTiposDocumentos();

        List<String> nomes = new ArrayList<>();
        for (TipoDocumentoInterface tipoDocumento : tiposDocumentos)
            nomes.add(tipoDocumento.getNome(this));

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nomes);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTipoDocumento.setAdapter(spinnerAdapter);

        int selecionado = tiposDocumentos.indexOf(documento.getTipoDocumento());
        spinnerTipoDocumento.setSelection(Math.max(selecionado, 0));
    }

    private void mostrarLinhas()
    {
        Linhas linhas = verEmitidos ? documento.linhasEmitidas() : documento.linhasParaEscolher();
        adapter.fetch(linhas);

        boolean vazio = linhas.getList().isEmpty();
        rvLinhas.setVisibility(vazio ? View.GONE : View.VISIBLE);
        tvVazio.setVisibility(vazio ? View.VISIBLE : View.GONE);

        // Type and total only concern the lines to pick.
        spinnerTipoDocumento.setVisibility(verEmitidos ? View.GONE : View.VISIBLE);
        tvTotal.setVisibility(verEmitidos ? View.GONE : View.VISIBLE);
        atualizarTotal();
        atualizarMenu();
    }

    private void atualizarTotal()
    {
        tvTotal.setText(getString(R.string.emitir_documento_total, TextUtil.toEuro(documento.precoTotalComIva())));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.emitir_documento, menu);
        this.menu = menu;
        atualizarMenu();
        return true;
    }

    private void atualizarMenu()
    {
        if (menu == null)
            return;

        menu.findItem(R.id.emitir_documento_emitir).setVisible(!verEmitidos);
        menu.findItem(R.id.emitir_documento_emitidos).setChecked(verEmitidos);
        menu.findItem(R.id.emitir_documento_imprimir_taloes).setVisible(!dadosIdsEmitidos.isEmpty());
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
        else if (id == R.id.emitir_documento_emitir)
        {
            confirmarEmissao();
            return true;
        }
        else if (id == R.id.emitir_documento_emitidos)
        {
            verEmitidos = !verEmitidos;
            mostrarLinhas();
            return true;
        }
        else if (id == R.id.emitir_documento_imprimir_taloes)
        {
            imprimirTaloes(dadosIdsEmitidos);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validation first (lines, type, client account, type against what must be invoiced); then the
     * chosen lines, services included, and the total are shown for confirmation.
     */
    private void confirmarEmissao()
    {
        String erro = documento.validar(this);

        if (erro != null && !erro.isEmpty())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.aviso);
            builder.setMessage(erro);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
            return;
        }

        StringBuilder mensagem = new StringBuilder();
        for (Linha linha : documento.linhasEscolhidas().getList())
        {
            mensagem.append(linha.getNome() != null ? linha.getNome() : "")
                    .append(" (").append(getString(R.string.qtd_total, String.valueOf(linha.getQuantidade()))).append(") ")
                    .append(TextUtil.toEuro(linha.getPrecoTotalComIva()))
                    .append("\n");
        }
        mensagem.append("\n").append(getString(R.string.emitir_documento_total, TextUtil.toEuro(documento.precoTotalComIva())));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(documento.getTipoDocumento().getNome(this));
        builder.setMessage(mensagem.toString());
        builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.emitir, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                emitir();
            }
        });
        builder.show();
    }

    /**
     * SellaViaDocumento asks for the global document number and issues from that dialog, so the
     * outcome arrives in posEmissao (1 issued). The issued dados ids are kept for their talões
     * and the lists are read again with a new Documento.
     */
    private void emitir()
    {
        documento.emitir(new Documento.Listener()
        {
            @Override
            public boolean preEmissao()
            {
                return false;
            }

            @Override
            public void posEmissao(int id)
            {
                if (id != 1)
                    return;

                dadosIdsEmitidos = documento.getDadosIdsEmitidos();

                if (novoDocumento())
                    load();
            }
        });
    }

    /**
     * Opens the issued document in SellaVia's print dialog; doc_id holds SellaVia's document id.
     */
    private void imprimirDocumento(Linha linha)
    {
        String documentoId = linha.getDocumentoId();

        if (documentoId == null || documentoId.isEmpty())
        {
            Toast.makeText(this, R.string.nao_foi_possivel_abrir_documento_codigo_em_falta, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.sellavia.retail.PRINT_DOCUMENT_DIALOG");
        intent.putExtra("MBFACCBID", documentoId);
        startActivity(intent);
    }

    /**
     * The talões of the given records of this holding and type, picked and printed by Taloes.
     */
    private void imprimirTaloes(ArrayList<String> ids)
    {
        taloes = Taloes.instance(this, criador, expl, tipo, null, null);
        taloes.setDadoIds(ids);
        taloes.show();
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
