/*
 * Screen for typing SQL, running it through SqlManager and reviewing earlier queries. One listener
 * object is shared by SqlManager and the list adapter. SqlManager asks it whether a query may run
 * and reports results, failures and queries to add to the list. The adapter calls it when a row is
 * tapped, and that copies the query back into the editor. The result text and the query list take
 * turns on screen: Execute shows the result, while Clear, Previous and Back bring the list back.
 */
package com.belreza.rcampo2.activities.manutencao;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.sqlManager.SqlManager;
import com.belreza.rcampo2.lib.sqlManager.SqlManagerQuery;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;

public class SQLManager extends AppCompatActivity {
    private EditText editText;
    private TextView textViewResult;
    private RecyclerView recyclerView;
    private SQLManagerAdapter sqlManagerAdapter;
    private com.belreza.rcampo2.lib.sqlManager.SqlManager sqlManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so that it is in force when the content view is
        // inflated.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sql_manager);

        editText = (EditText) findViewById(R.id.editor);
        textViewResult = (TextView) findViewById(R.id.result);
        recyclerView = (RecyclerView) findViewById(R.id.list);

        // The drawer fragment is declared in the sql_manager layout, so it can only be found after
        // setContentView.
        MenuSideBar menuSideBarFragment = (MenuSideBar) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        menuSideBarFragment.initialize(this);

        // This single listener is handed to both the adapter and SqlManager.
        SqlManager.Listener listener = new SqlManager.Listener()
        {
            @Override
            public boolean shouldExecute(String query) {
                // Null or empty editor text counts as not executable, so "" gives false.
                return query != null && !query.isEmpty();
            }

            @Override
            public void onResult(Records records, String query)
            {
                // The second argument is the summary that SqlManager makes of the records, such
                // as "returned 2 records with 3 columns".
                textViewResult.setText(query);
                // The keyboard is closed so it does not cover the result text.
                Keyboard.hide(getCurrentFocus());
            }

            @Override
            public void onFail(Exception exception)
            {
                // The localized error message comes first, then two HTML line breaks and the
                // exception text in red; Html.fromHtml turns the markup into styled text.
                String error = getResources().getString(R.string.ocorreu_um_erro);

                if (exception != null)
                    error += "<br><br><font color='red'>" + exception.toString() + "</font>";

                textViewResult.setText(Html.fromHtml(error));

                Keyboard.hide(getCurrentFocus());
            }

            @Override
            public void onSelect(SqlManagerQuery sqlManagerQuery)
            {
                // Tapping a saved query only fills the editor; it is run only when Execute is
                // pressed.
                editText.setText(sqlManagerQuery.query);
            }

            @Override
            public void onAdd(SqlManagerQuery sqlManagerQuery)
            {
                // The adapter drops null and duplicate queries, so repeated reports add no rows.
                sqlManagerAdapter.add(sqlManagerQuery);
            }
        };

        // The adapter must exist before fetch runs, because onAdd writes into sqlManagerAdapter.
        sqlManagerAdapter = new SQLManagerAdapter(this, listener);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(sqlManagerAdapter);

        final DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(itemDecoration);

        // SqlManager is built last, after the adapter and RecyclerView are ready to receive rows.
        sqlManager = new com.belreza.rcampo2.lib.sqlManager.SqlManager(SQLManager.this, listener);

        // load adapter
        sqlManager.fetch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.sql_manager, menu);

        final MenuItem limpar = menu.findItem(R.id.limpar);
        limpar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Clear empties the editor and goes back to the list; the old result text stays in
                // the hidden view.
                editText.getText().clear();
                textViewResult.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // Returning false does not consume the click, so normal menu handling still runs.
                return false;
            }
        });

        final MenuItem anterior = menu.findItem(R.id.anterior);
        anterior.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                textViewResult.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                return false;
            }
        });

        final MenuItem executar = menu.findItem(R.id.executar);
        executar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                String query = editText.getText().toString();

                // The result pane is shown straight after the call, and it holds whatever text
                // onResult or onFail last wrote.
                sqlManager.execute(query);
                textViewResult.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        // When a result is showing, Back returns to the query list instead of leaving the screen.
        if (textViewResult.getVisibility() == View.VISIBLE)
        {
            recyclerView.setVisibility(View.VISIBLE);
            textViewResult.setVisibility(View.GONE);

            Keyboard.hide(getCurrentFocus());
        }
        else
        {
            super.onBackPressed();
        }
    }
}
