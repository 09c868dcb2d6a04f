package com.belreza.rcampo2.activities.efetivo;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cleveroad.adaptivetablelayout.AdaptiveTableLayout;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.animal.FragmentsManager;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.ui.display2.ParametroDisplay;
import com.belreza.rcampo2.lib.ui.display2.ParametrosDisplay;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.List;
import java.util.Locale;

/**
 * The herd of one exploração (criador / expl extras): its tipo 1000 rows of planos as a table
 * whose columns come from the "monitor" display parameters of reference "efetivo". The search box
 * keeps the rows where every word of the text occurs in one of the shown columns; a row click
 * opens the animal card (EfetivoAdapter2 drives that through the public fields below).
 */
public class Efetivo extends AppCompatActivity {
    public FragmentsManager fragmentsManager;
    /**
     * Table row of the last click (record index + 1), set by EfetivoAdapter2.
     */
    public int lastPositionClicked;
    public ParametrosDisplay parametrosDisplay;

    private final Object objectLoading = new Object();
    private User user;
    private Database database;
    private String nif;
    private String marca;
    private String pesquisaText = "";
    /**
     * Every animal of the exploração as last loaded; the table shows the rows of it that match
     * the search.
     */
    private Records animais = new Records();
    private TextBox tvPesquisa;
    private TextView tvTotal;
    private TextView tvInfo;
    private View loading;
    private AdaptiveTableLayout adaptiveTableLayout;
    private EfetivoAdapter2 efetivoAdapter;
    private Keyboard keyboard;
    private AsyncTask<Void, Void, Records> asyncTask;
    /**
     * True until the first load has ended; typing before that only keeps the search text.
     */
    private boolean aCarregar = true;

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Same keys as the launching intent, so restoreInstanceState reads either source.
        bundle.putString("criador", nif);
        bundle.putString("expl", marca);
        bundle.putString("pesquisa", pesquisaText);
        super.onSaveInstanceState(bundle);
    }

    public void restoreInstanceState(Bundle bundle) {
        if (bundle == null || bundle.size() == 0)
            bundle = getIntent().getExtras();

        if (bundle == null)
            bundle = new Bundle();

        nif = bundle.getString("criador", "");
        marca = bundle.getString("expl", "");
        pesquisaText = TextUtil.trim(bundle.getString("pesquisa", ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        restoreInstanceState(savedInstanceState);

        user = User.instance(this);
        database = user.getDatabase();

        setContentView(R.layout.efetivo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.efetivo);
        getSupportActionBar().setSubtitle(new Exploracao(this, nif, marca).getNifMarcaNome());

        tvPesquisa = (TextBox) findViewById(R.id.pesquisa);
        tvTotal = (TextView) findViewById(R.id.total);
        tvInfo = (TextView) findViewById(R.id.info);
        loading = findViewById(R.id.loading);
        adaptiveTableLayout = (AdaptiveTableLayout) findViewById(R.id.listagem);

        keyboard = new Keyboard(this).initialize();

        // Animal cards opened here may start new records, as in the Efetivos browser.
        Bundle extra = new Bundle();
        extra.putBoolean(AnimalFragment.PERMITIR_ABRIR_NOVOS_REGISTOS, true);
        fragmentsManager = new FragmentsManager(this, extra);

        parametrosDisplay = new ParametrosDisplay(this, "monitor", "efetivo", 1000);
        efetivoAdapter = new EfetivoAdapter2(this);

        tvPesquisa.setListener(new TextBox.Listener() {
            @Override
            public void onTextChange(String text) {
                pesquisaText = TextUtil.trim(text);
                mostrar();
            }

            @Override
            public boolean onTouch(TextBox textBox, MotionEvent motionEvent) {
                // Animal codes are typed on the custom keyboard, as in TarefaProcurar.
                keyboard.showCustom(textBox);
                return true;
            }

            @Override
            public void onFocus(TextBox textBox, boolean hasFocus) {
            }
        });
        // A saved search is put back without calling onTextChange (the listener must be set
        // first); the load below applies it.
        tvPesquisa.setRawText(pesquisaText);

        reload();
    }

    /**
     * Loads the herd again in the background (e.g. after an animal was deleted) and shows it
     * filtered by the current search. A load still running is cancelled.
     */
    public void reload() {
        if (asyncTask != null)
            asyncTask.cancel(true);

        loading.setVisibility(View.VISIBLE);

        asyncTask = new AsyncTask<Void, Void, Records>() {
            @Override
            protected Records doInBackground(Void... params) {
                return carregar();
            }

            @Override
            protected void onPostExecute(Records records) {
                synchronized (objectLoading) {
                    aCarregar = false;
                    animais = records;
                    // Column widths are measured once per load over the whole herd, so they do not
                    // change while typing.
                    parametrosDisplay.setDimensions(animais);
                    loading.setVisibility(View.GONE);
                    mostrar();
                }
            }
        }.execute();
    }

    /**
     * The query selects _id and data_saida (read by EfetivoAdapter2) plus every display column
     * under its alias. Animals still present come first, then the configured vertical order, or
     * the birth date when none is configured.
     */
    private Records carregar() {
        String ordem = "IFNULL(tp1000.data_saida, '') <> ''";
        if (parametrosDisplay.getOrdemVertical().isEmpty())
            ordem += ", tp1000.campo5 ASC";

        String sql = "SELECT tp1000._id, tp1000.data_saida, {SQL_FIELDS} FROM planos AS tp1000" +
                " WHERE tp1000.criador = ? AND tp1000.expl = ? AND tp1000.tipo = 1000 {SQL_ORDER}";
        sql = parametrosDisplay.buildQuery(sql, ordem);

        Records records = new Records();
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery(sql, new String[]{nif, marca});
            while (cursor.moveToNext())
                records.add(Database.toRecord(cursor));
        } catch (Exception e) {
            user.error(getClass(), "carregar", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return records;
    }

    /**
     * Shows the loaded animals that match the search in the table, with the totals and, when
     * nothing is shown, the reason.
     */
    private void mostrar() {
        if (aCarregar)
            return;

        Records resultado = filtrar(animais, pesquisaText);

        String total = getString(R.string.total_animais, animais.size());
        if (!pesquisaText.isEmpty())
            total += "   " + getString(R.string.total_encontrados, resultado.size());
        tvTotal.setText(total);

        if (animais.size() == 0) {
            tvInfo.setText(R.string.nao_existem_animais_para_mostrar);
            tvInfo.setVisibility(View.VISIBLE);
        } else if (resultado.size() == 0) {
            tvInfo.setText(R.string.nao_foram_encontrados_resultados);
            tvInfo.setVisibility(View.VISIBLE);
        } else {
            tvInfo.setVisibility(View.GONE);
        }

        efetivoAdapter.fetch(resultado);
        adaptiveTableLayout.setAdapter(efetivoAdapter);
        adaptiveTableLayout.notifyDataSetChanged();
    }

    /**
     * A record matches when each whitespace-separated word of the search occurs, ignoring case,
     * in at least one shown column (the words the adapter highlights). An empty search keeps all.
     */
    private Records filtrar(Records records, String pesquisa) {
        if (pesquisa == null || pesquisa.isEmpty())
            return records;

        String[] palavras = pesquisa.toLowerCase(Locale.ROOT).split("\\s+");
        List<ParametroDisplay> colunas = parametrosDisplay.getParametrosDisplay();
        Records resultado = new Records();

        for (Record record : records) {
            boolean todas = true;
            for (String palavra : palavras) {
                boolean encontrada = false;
                for (ParametroDisplay coluna : colunas) {
                    if (record.getOpt(coluna.getAlias()).toLowerCase(Locale.ROOT).contains(palavra)) {
                        encontrada = true;
                        break;
                    }
                }
                if (!encontrada) {
                    todas = false;
                    break;
                }
            }
            if (todas)
                resultado.add(record);
        }
        return resultado;
    }

    public String getCurrentPesquisaText() {
        return pesquisaText;
    }

    /**
     * Title of the display column, or "" outside the columns.
     */
    public String getTitulo(int column) {
        List<ParametroDisplay> colunas = parametrosDisplay.getParametrosDisplay();
        if (column < 0 || column >= colunas.size())
            return "";
        return colunas.get(column).getTitulo();
    }

    @Override
    protected void onDestroy() {
        if (asyncTask != null)
            asyncTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open animal card first, then the custom keyboard.
        if (fragmentsManager.close() != null)
            return;

        if (keyboard.isCustomVisible()) {
            keyboard.hideAll();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 21: the animal card's edit form; 22: its gallery. The open card is refreshed, and
            // after an edit the table too, since the animal's codes may have changed.
            case 21:
            case 22:
                AnimalFragment animalFragment = fragmentsManager.getAnimalFragment();
                if (animalFragment != null)
                    animalFragment.refresh();
                if (requestCode == 21 && resultCode == RESULT_OK)
                    reload();
                break;
        }
    }
}
