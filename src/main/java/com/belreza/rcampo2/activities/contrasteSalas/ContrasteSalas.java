/*
 * Downloads the list of salas from the web service on each onStart, filters it locally by the
 * search text, and opens a plan-creation dialog when a row is tapped. request() runs the download
 * in an AsyncTask, parses the JSON into salas, updates the total, and calls pesquisa with the last
 * search text. pesquisa filters in its own AsyncTask and pushes the result to the adapter, along
 * with the found count. Back or Up returns RESULT_OK if CriarPlano reported at least one plan, and
 * RESULT_CANCELED otherwise.
 */
package com.belreza.rcampo2.activities.contrasteSalas;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Configuracao;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.core.Request;
import com.belreza.rcampo2.lib.ui.widget.TextBox;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class ContrasteSalas extends AppCompatActivity {

    /**
     * Given to the adapter and called with the Sala of the row the user taps.
     */
    public interface Listener{
        void criarPlano(Sala sala);
    }

    /**
     * Lock held by both onPostExecute callbacks around updates to salas, the counters and the
     * adapter.
     */
    private final Object objectRequest = new Object();
    /**
     * Kept so a new request, or cancelling the progress dialog, can cancel the running download.
     */
    private AsyncTask<Object,Object,String> asyncTaskRequest;
    private ProgressDialog progressDialog;
    private TextBox textBoxPesquisa;
    private TextView textViewTotal;
    private TextView textViewEncontrados;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private List<Sala> salas;
    private ContrasteSalasAdapter contrasteSalasAdapter;
    /**
     * Kept so each new search cancels the previous filter. A cancelled AsyncTask skips
     * onPostExecute, so an older result cannot overwrite a newer one.
     */
    private AsyncTask<String,Object,List<Sala>> asyncTaskPesquisa;
    /**
     * The last search text, reapplied after each download so the new list is filtered the same
     * way.
     */
    private String textoPesquisa;

    private User user;

    /**
     * Set when CriarPlano reports a created plan; it decides the result set in onBackPressed.
     */
    public boolean comPlanosCriados = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contraste_salas);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textBoxPesquisa = (TextBox) findViewById(R.id.pesquisa);
        textViewTotal = (TextView) findViewById(R.id.total);
        textViewEncontrados = (TextView) findViewById(R.id.encontrados);
        recyclerView = (RecyclerView) findViewById(R.id.salas);

        textBoxPesquisa.setListener(new TextBox.Listener() {
            @Override
            public void onTextChange(String text) {
                pesquisa(text);
            }

            @Override
            public void onFocus(TextBox textBox, boolean gainFocus) {
                //Nothing to do
            }

            @Override
            public boolean onTouch(TextBox textBox, MotionEvent event) {
                return false;
            }
        });

        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration divider = new DividerItemDecoration(this,DividerItemDecoration.VERTICAL);
        divider.setDrawable( getResources().getDrawable(R.drawable.divider) );
        recyclerView.addItemDecoration(divider);

        contrasteSalasAdapter = new ContrasteSalasAdapter(this, new Listener() {
            @Override
            public void criarPlano(Sala sala) {
                // planoCriado only records that a plan exists; the sala and day it receives are
                // not used here.
                CriarPlano criarPlano = new CriarPlano(ContrasteSalas.this,sala){
                    @Override
                    public void planoCriado(Sala sala, CalendarDay dia) {
                        comPlanosCriados = true;
                    }
                };
                criarPlano.show();
            }
        });

        recyclerView.setAdapter( contrasteSalasAdapter );
    }

    /**
     * Runs even before the first download; with salas still null, the filter returns null and the
     * found count shows 0.
     */
    private void pesquisa(String texto) {
        textoPesquisa = texto;
        if( asyncTaskPesquisa != null ){
            asyncTaskPesquisa.cancel(true);
        }

        asyncTaskPesquisa = new AsyncTask<String, Object, List<Sala>>() {
            @Override
            protected List<Sala> doInBackground(String... strings) {
                String nif = (strings != null && strings.length > 0) ? strings[0] : null;

                // Null or empty text returns the whole list unfiltered, the same list object. For
                // example, empty text with 12 salas shows all 12 and a found count of 12.
                if( nif == null || nif.isEmpty() || salas == null || salas.size() <= 0 )
                    return salas;

                List<Sala> encontrados = new ArrayList<>();

                for( Sala s: salas ){
                    // Null entries are skipped, and Sala.corresponde decides whether a sala
                    // matches the text.
                    if( s != null && s.corresponde(nif) )
                        encontrados.add(s);
                }
                return encontrados;
            }

            @Override
            protected void onPostExecute(List<Sala> encontrados) {
                synchronized (objectRequest){
                    int total = (encontrados != null) ? encontrados.size() : 0;

                    textViewEncontrados.setText( getString(R.string.total_encontrados, total) );
                    contrasteSalasAdapter.fetch(encontrados);
                }
            }
        };

        asyncTaskPesquisa.execute(texto);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The user is read again and the download repeats every time the activity returns to the
        // foreground.
        user = User.instance(this);
        request();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contraste_salas, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;

            case R.id.validas:
                // Scrolls to the first row whose next contrast date, parsed as yyyy-MM-dd, is
                // today or later. If the shown list's next dates are yesterday, today and
                // tomorrow, jump becomes 1. A row without a date is skipped.
                int jump = -1;
                LocalDate hoje = DateTime.now().withTimeAtStartOfDay().toLocalDate();

                if( contrasteSalasAdapter.salaList != null ){
                    for(int i=0;i<contrasteSalasAdapter.salaList.size();i++){
                        Sala s = contrasteSalasAdapter.salaList.get(i);

                        if( s.datacontrasteproximo != null && !s.datacontrasteproximo.isEmpty() ){
                            LocalDate proximo = LocalDate.parse(s.datacontrasteproximo, DateTimeFormat.forPattern("yyyy-MM-dd"));
                            // compareTo is 0 or less when today is on or before the next contrast
                            // date.
                            if( hoje.compareTo(proximo) <= 0 ){
                                jump = i;
                                break;
                            }
                        }
                    }
                }

                if( jump >= 0 ){
                    linearLayoutManager.scrollToPositionWithOffset(jump, 0);
                }else{
                    Toast.makeText(this, R.string.nao_existem_proximas_salas, Toast.LENGTH_LONG).show();
                }
        }
        // The validas case has no return of its own and ends here, after scrolling or showing the
        // toast.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back and the Up button both go through here, so the caller always receives one of the
        // two results.
        if( comPlanosCriados ){
            setResult(RESULT_OK);
        }else{
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    private void request(){
        if( asyncTaskRequest != null ){
            asyncTaskRequest.cancel(true);
        }
        // The earlier dialog is dismissed so only one progress dialog is visible.
        if( progressDialog != null ){
            UIUtil.dismiss(progressDialog);
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage( getString(R.string.a_obter_salas_disponiveis_no_bovinfor) );
        // Cancelling the dialog also cancels the download, so onPostExecute does not run and the
        // current list stays as it is.
        progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if( asyncTaskRequest != null ){
                    asyncTaskRequest.cancel(true);
                }

                dialog.dismiss();
            }
        } );

        progressDialog.show();

        asyncTaskRequest = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... objects) {
                // The URL is the configured base address plus /contraste/salas. The request
                // carries the user's token in the Authorization header and a one-minute timeout.
                String address = Configuracao.getWebServiceAddress(ContrasteSalas.this);
                Request request = new Request(ContrasteSalas.this, 0, address+"/contraste/salas");
                request.addHeader("Authorization",user.getAuthenticationToken());
                request.setTimeout(1L, TimeUnit.MINUTES);
                return request.submit();
            }

            @Override
            protected void onPostExecute(String response) {
                Gson gson = new Gson();
                // Gson returns null for a null response, which the code below shows as a total of
                // 0.
                List<Sala> salaList = gson.fromJson(response, new TypeToken<List<Sala>>(){}.getType());

                synchronized (objectRequest) {
                    salas = salaList;

                    int total = (salas != null) ? salas.size() : 0;

                    textViewTotal.setText(getString(R.string.total_salas, total));
                    // Reapplies the current search to the new list, which refreshes the found
                    // count and the adapter.
                    pesquisa(textoPesquisa);

                    // The dialog closes after the list and the total are updated; the search then
                    // refreshes the found count and the adapter.
                    UIUtil.dismiss(progressDialog);
                }
            }
        };

        asyncTaskRequest.execute();
    }
}
