/*
 * Shows searchable animal records through one of several Container views. The active view is a
 * mode saved in the user's session under efetivos_modo and cycled by the modo menu item.
 * Containers report their active Content through one shared ContainerListener, which updates the
 * current container and content, the search box and the total and found counters. Typing in the
 * search box runs pesquisar, which cancels any earlier AsyncTask, calls content.onSearch in the
 * background and passes the records to content.onFetch on the main thread. Finishing a selection
 * in a container opens the animal detail fragment, and results from started activities either
 * refresh that fragment or search for a newly added record.
 */
package com.belreza.rcampo2.activities.efetivos2;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.animal.AnimalFragment;
import com.belreza.rcampo2.activities.animal.FragmentsManager;
import com.belreza.rcampo2.activities.efetivos2.containers.EspeciesAnimais;
import com.belreza.rcampo2.activities.efetivos2.containers.EspeciesCriadoresEfetivo;
import com.belreza.rcampo2.activities.efetivos2.core.Container;
import com.belreza.rcampo2.activities.efetivos2.core.ContainerListener;
import com.belreza.rcampo2.activities.efetivos2.core.Content;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.criadores.CriadoresManager;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.ui.widget.TextBox;

import java.util.ArrayList;
import java.util.List;

public class Efetivos extends AppCompatActivity {
    private MenuSideBar menuSideBar;
    private User user;
    private TextBox  textBoxPesquisa;
    private TextView textViewTotal,textViewTotalEncontrados;
    private Container container;
    private Content content;
    private CriadoresManager criadoresManager;
    /**
     * Holds the most recent search task so that a new search can cancel it.
     */
    private AsyncTask<String, Void, Records> asyncTask;
    /**
     * Lock object; each delivery of results to content.onFetch holds it.
     */
    private Object syncFetching = new Object();
    /**
     * Count of existing records shown in textViewTotal, kept non-negative by setTotalRegistos.
     */
    private int totalRegistos;
    private FragmentsManager fragmentsManager;

    /**
     * Clamps the value at zero, e.g. -1 becomes 0, and updates the label only when the view
     * exists.
     */
    private void setTotalRegistos(int total){
        totalRegistos = Math.max(0,total);
        if (textViewTotal != null){
            textViewTotal.setText(getString(R.string.total_existentes,totalRegistos));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // inflated layout.
        setTheme(R.style.RCampo_SplashWithActionBar);

        super.onCreate(savedInstanceState);
        user =  User.instance(this);
        setContentView(R.layout.efetivos);

        menuSideBar = (MenuSideBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        menuSideBar.initialize(this);

        textBoxPesquisa = (TextBox) findViewById(R.id.pesquisa);
        textViewTotal = (TextView) findViewById(R.id.totalRegistos);
        textViewTotalEncontrados = (TextView) findViewById(R.id.totalEncontrados);
        ViewAnimator viewAnimator = findViewById(R.id.content);
        LinearLayout loadingLayout = findViewById(R.id.loading);
        // The loading indicator starts hidden.
        loadingLayout.setVisibility(View.GONE);

        Bundle extra = new Bundle();
        extra.putBoolean(AnimalFragment.PERMITIR_ABRIR_NOVOS_REGISTOS,true);
        fragmentsManager = new FragmentsManager(this,extra);


        // Shared by every container. Each container reports its active content back here, and that
        // is how this activity learns which Content handles searches and selections.
        ContainerListener containerListener =  new ContainerListener() {
                    @Override
                    public void onLoad(Container container,Content content) {
                        // The container and content that loaded last become current, and the
                        // search box is filled with setRawText from that content's stored query.
                        Efetivos.this.container = container;
                        Efetivos.this.content = content;
                        String pesquisa = content.getPesquisa();
                        textBoxPesquisa.setRawText(pesquisa);
                        setTotalRegistos(content.total());
                    }

                    @Override
                    public void onFetch(Container container,Content content) {
                        int total = content.total();
                        textViewTotalEncontrados.setText(getString(R.string.total_encontrados,total));
                        // A found count only raises the known total and never lowers it, e.g. a
                        // total of 10 with 12 found becomes 12.
                        if (total > totalRegistos){
                            setTotalRegistos(total);
                        }
                    }

                    @Override
                    public void onTotal(Container container,Content content,int total) {
                        setTotalRegistos(total);
                    }

                    @Override
                    public void onFinish(List<Content> contentsOnDestroy) {
                        // Opens the detail view for the record currently selected in the current
                        // content.
                        int _id = content.getselected().getAsInt("_id");
                        fragmentsManager.show(_id,new AnimalFragment.Listener() {
                            @Override
                            public void onDelete(Animal animal) {
                                fragmentsManager.close();
                                // After a delete, the total drops by one and the search box gets
                                // its own text back with the cursor at the end.
                                setTotalRegistos(totalRegistos - 1);
                                String pesquisa = textBoxPesquisa.getText().toString();
                                textBoxPesquisa.setText(pesquisa);
                                textBoxPesquisa.setSelection(pesquisa.length());
                            }

                            @Override
                            public void showAnimalInfo(int _id) {
                                fragmentsManager.show(_id,this);

                            }});
                    }

                    @Override
                    public void search() {
                        pesquisar();
                    }

        };

        criadoresManager = new CriadoresManager(this);
        // With more than one breeder, a breeder-level container goes first, so mode 0 is
        // EspeciesCriadoresEfetivo and mode 1 is EspeciesAnimais. With a single breeder,
        // EspeciesAnimais is mode 0.
        if (!criadoresManager.isUnico()){
            Container container = new EspeciesCriadoresEfetivo(this,viewAnimator,containerListener);
            containers.add(container);
        }

        Container container = new EspeciesAnimais(this,viewAnimator,containerListener);
        containers.add(container);


        textBoxPesquisa.setListener(new TextBox.Listener() {
            @Override
            public void onTextChange(String text) {
                // Every text change starts a new search.
                pesquisar(text);
            }

            @Override
            public void onFocus(TextBox textBox, boolean focus) {

            }

            @Override
            public boolean onTouch(TextBox textBox, MotionEvent motionEvent) {
                return false;
            }
        });


        // Restores the last chosen mode from the session, clamped to the containers that exist.
        int modo = getModo();
        this.container = containers.get(modo);
        this.container.initialize();
    }

    public void pesquisar(){
        String pesquisa = textBoxPesquisa.getText().toString();
        pesquisar(pesquisa);
    }

    /**
     * Cancelling the previous task stops an older, slower search from delivering results after a
     * newer one, because a cancelled AsyncTask does not run onPostExecute.
     */
    public void pesquisar(String text){
        if ( asyncTask != null){
            asyncTask.cancel(true);
        }

        asyncTask = new AsyncTask<String, Void, Records>() {
                @Override
                protected Records doInBackground(String... params) {
                    // Runs off the main thread. If no content has loaded yet, the search yields
                    // null.
                    if ( content != null ){
                        return content.onSearch(params[0]);
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Records records) {
                    // Runs back on the main thread; the results are dropped if no content is
                    // current.
                    if ( content == null  ){
                        return ;
                    }
                    synchronized ( syncFetching){
                        content.onFetch(records);
                    }
                }
        }.execute(text);
    }


    private int getModo(){
        // The stored mode is clamped to 0..containers.size()-1, e.g. a stored 1 with only one
        // container gives 0.
        int modo = Math.max(0,user.getSessionManager().getInt("efetivos_modo",0));
        modo = Math.min(modo,containers.size() - 1);
        return modo;
    }

    private int getProximoModo(){
        int modo = getModo();
        modo++;
        // Wraps around, so with two containers the modes alternate 0, 1, 0.
        modo = modo >= containers.size() ? 0 : modo;
        return modo;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.efetivos, menu);

        //// FECHAR
        MenuItem mi = menu.findItem(R.id.fechar);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                finish();
                return false;
            }
        });

        // A final copy lets the mode listener pass this menu to the newly chosen container.
        final Menu m = menu;

        //// MODO
        mi = menu.findItem(R.id.modo);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Switching mode saves the choice, makes the next container current, initializes
                // it and lets it adjust the menu.
                int modo = getProximoModo();
                user.getSessionManager().put("efetivos_modo",modo);
                container = containers.get(modo);
                container.initialize();
                container.onMenuChange(m);
                return false;
            }
        });


        // The mode item appears only when there is more than one container to switch between;
        // otherwise the single container just receives the menu.
        if ( containers.size() > 1){
            mi.setVisible(true);
            container.onMenuChange(menu);
        }else{
            mi.setVisible(false);
            container.setMenu(menu);
        }

        return super.onCreateOptionsMenu(menu);
    }




    @Override
    public void onBackPressed() {

        // Back closes, in order, the side drawer, then an open animal fragment, then a level
        // inside the container. Only when none of these applies does it leave the activity.
        if ( menuSideBar.isDrawerOpen() ){
            menuSideBar.closeDrawer();
            return;
        }

        if ( fragmentsManager.close() != null){
            return;
        }

        if ( container.back() ){
            return;
        }

        super.onBackPressed();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle b = data != null ? data.getExtras() : null;
        switch(requestCode){
            // Requests 21 and 22 refresh the open animal fragment if there is one.
            case 21:
            case 22:
                AnimalFragment f = fragmentsManager.getAnimalFragment();
                if ( f != null){
                    f.refresh();
                }
                break;

            // Request 20 with RESULT_OK and non-empty extras searches for the new record by the
            // first non-empty value among campo1, campo13, campo2 and campo3.
            case 20:
                if (resultCode== RESULT_OK ){
                    if ( b != null && b.size() > 0 ){
                        String pesquisar = "";
                        String keys[] = {"campo1","campo13","campo2","campo3"};
                        // The loop stops at the first non-empty value, e.g. an empty campo1 and a
                        // campo13 of "A12" give "A12". If all four are empty, pesquisar ends as
                        // "".
                        for(String key : keys){
                            pesquisar = b.getString(key,"");
                            if ( pesquisar != null && !pesquisar.isEmpty() ){
                                break;
                            }
                        }

                        // Counts the added record and puts its key in the search box with the
                        // cursor at the end.
                        setTotalRegistos(totalRegistos+1);
                        textBoxPesquisa.setText(pesquisar);
                        textBoxPesquisa.setSelection(pesquisar.length());
                    }
                }
            break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Filled in onCreate; each entry's index is the mode number saved under efetivos_modo.
     */
    private final List<Container>  containers = new ArrayList<Container>() ;
};
