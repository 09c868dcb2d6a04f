/*
 * Shows the semen stock as a searchable list and prints a receipt of what is shown. onStart loads
 * the full stock into the stock field and renders it through set. Each text change in the search
 * box starts a background search over that full stock, and its result is rendered through set as
 * well. set rebuilds stockTalao from the list it renders, so printing from the menu or from
 * results for request codes 9000 and 9001 uses the last rendered list.
 */
package com.belreza.rcampo2.activities.stockSemen;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.devicesManager.DevicesManager;
import com.belreza.rcampo2.activities.devicesManager.devices.Impressora;
import com.belreza.rcampo2.hardware.printers.PrinterManager;
import com.belreza.rcampo2.hardware.printers.util.PrinterJob;
import com.belreza.rcampo2.lib.semen.Stock;
import com.belreza.rcampo2.lib.semen.StockTalao;
import com.belreza.rcampo2.lib.ui.widget.TextBox;

public class StockSemen extends AppCompatActivity
{
    private TextView textViewResultados, textViewSemStock, textViewTotal;

    private RecyclerView recyclerView;

    private StockSemenAdapter stockSemenAdapter;

    private TextBox textBoxPesquisa;

    private Stock stock;

    /**
     * Holds the latest search task so that a new search can cancel the one still running.
     */
    private AsyncTask<String, String, Stock> asyncTask;

    private Object objectPesquisa = new Object();

    /**
     * Rebuilt on every set call. The menu and result handlers use it, so they rely on onStart
     * having rendered the stock at least once.
     */
    private StockTalao stockTalao;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate so that it applies to this window.
        setTheme(R.style.RCampo_SplashWithActionBar);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.stock_semen);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textBoxPesquisa = findViewById(R.id.pesquisa);

        textBoxPesquisa.setListener(new TextBox.Listener()
        {
            @Override
            public void onTextChange(String text)
            {
                pesquisar(text);
            }

            @Override
            public void onFocus(TextBox v, boolean hasFocus)
            {
            }

            @Override
            public boolean onTouch(TextBox v, MotionEvent event)
            {
                return false;
            }
        });

        stockSemenAdapter = new StockSemenAdapter(this);
        recyclerView = findViewById(R.id.listagem);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(stockSemenAdapter);

        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(itemDecorator);

        textViewSemStock = findViewById(R.id.semStock);
        textViewTotal = findViewById(R.id.total);
        textViewResultados = findViewById(R.id.resultados);
    }

    private void pesquisar(String textPesquisa)
    {
        // A task cancelled through AsyncTask gets onCancelled instead of onPostExecute. Once a
        // search is cancelled, its result cannot overwrite the result of a newer search.
        if (asyncTask != null)
            asyncTask.cancel(true);

        asyncTask = new AsyncTask<String, String, Stock>()
        {
            @Override
            protected Stock doInBackground(String... params)
            {
                // A missing or null argument becomes an empty search string; for example,
                // pesquisar(null) searches "".
                String pesquisa = params != null && params.length > 0 && params[0] != null ? params[0] : "";

                // Filters the activity's full stock field, not a previous result, so every search
                // starts from the list loaded in onStart.
                return stock.pesquisar(pesquisa);
            }

            @Override
            protected void onPostExecute(Stock stock)
            {
                synchronized (objectPesquisa)
                {
                    set(stock);
                }
            }
        };

        asyncTask.execute(textPesquisa);
    }

    /**
     * Renders a full or filtered stock. It refreshes the receipt source, the adapter and the
     * result count, then switches between the list and the empty message.
     */
    private void set(Stock stock)
    {
        stockTalao = new StockTalao(this, stock);

        stockSemenAdapter.fetch(stock);

        textViewResultados.setText(getString(R.string.total_resultados, stock.count()));

        if (stock.count() == 0)
        {
            // The field holds the full stock, so the empty message depends on it. If the full
            // stock is empty it says there is no stock at all; otherwise it says nothing matched.
            // For example, a full count of 5 with a result count of 0 shows
            // nao_foram_encontrados_resultados.
            if (this.stock == null || this.stock.count() <= 0)
                textViewSemStock.setText(R.string.sem_stock_de_semen);
            else
                textViewSemStock.setText(R.string.nao_foram_encontrados_resultados);

            textViewSemStock.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else
        {
            textViewSemStock.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reloads on every start. The total label counts the full stock, while the results label
        // set writes counts the rendered list.
        stock = new Stock(this).fetch();

        textViewTotal.setText(getString(R.string.total_semens, stock.count()));

        set(stock);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // 9000: imprimir, 9001: escolha do dispositivo bluetooth
        if (requestCode == 9000)
        {
            // A successful 9000 result requests copies with 1 as the argument, unlike the
            // no-argument call from the menu.
            if (resultCode == RESULT_OK)
                stockTalao.requestNumberOfCopies(1);
        }
        else if (requestCode == 9001)
        {
            if (resultCode == RESULT_OK)
            {
                // An address returned by the device picker is stored as the printer's Bluetooth
                // device. Without the extra this step is skipped, and the connection is still
                // attempted.
                if (intent.hasExtra("address"))
                {
                    String address = intent.getStringExtra("address");

                    Impressora impressora = new Impressora(this);
                    impressora.setBluetoothDevice(address);
                }

                // Copies are requested only after the connection succeeds; connection errors are
                // ignored.
                stockTalao.connect(new PrinterJob.OnConnectListener()
                {
                    @Override
                    public void connected(PrinterManager printerManager)
                    {
                        stockTalao.requestNumberOfCopies(1);
                    }

                    @Override
                    public void onError()
                    {
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.stock_semen, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem != null)
        {
            switch (menuItem.getItemId())
            {
                case R.id.imprimir:
                    // The check uses the full stock, but stockTalao holds the last rendered list,
                    // which may be a filtered result.
                    if (stock != null && stock.count() != 0)
                        stockTalao.requestNumberOfCopies();
                    else
                        Toast.makeText(this, R.string.sem_stock_de_semen, Toast.LENGTH_SHORT).show();
                    return true;

                case R.id.dispositivos_bluetooth:
                    Intent intent = new Intent(this, DevicesManager.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Unlike the other cases, this breaks and falls through to the superclass
                    // handler after starting DevicesManager.
                    break;

                // The action bar Up arrow acts as the back button.
                case android.R.id.home:
                    onBackPressed();
                    return true;
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
