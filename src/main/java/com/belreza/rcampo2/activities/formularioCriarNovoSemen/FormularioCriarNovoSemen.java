package com.belreza.rcampo2.activities.formularioCriarNovoSemen;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.ui.PickResult;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.ui.keyboard.Keyboard;
import com.belreza.rcampo2.lib.ui.picklist.PickListAttributes;
import com.belreza.rcampo2.lib.ui.picklist.PickListRacas;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Form that creates a semen entry (a row of ia_stock) from a semen pick list: SIA, nick, name,
 * breed and conventional/sexed. SIA and breed are mandatory, and a SIA already in stock with the
 * same type and flags is refused. On saving it returns RESULT_OK with the new row as String
 * extras, under the column names the pick lists select; otherwise RESULT_CANCELED.
 */
public class FormularioCriarNovoSemen extends AppCompatActivity {

    /**
     * The same columns the semen lists of PickGenProMercado / PickDistribuicaoMercado select, so
     * the caller reads the new row as if it had been picked.
     */
    private static final String SQL_SEMEN = "SELECT semen._id, raca.id_especie, raca.especie, raca.especie_normalizado, " +
            "raca.n_raca, raca.raca, raca.raca_normalizado, " +
            "semen.sia, semen.nome, semen.nome_normalizado, semen.nick, semen.nick_normalizado, " +
            "semen.quantidade, semen.sexado, semen.touro_id, " +
            "semen.preco, IFNULL(semen.iva, 0) AS iva, " +
            "semen.sexado_nome" +
            " FROM ia_stock AS semen INNER JOIN racas AS raca ON semen.id_especie = raca.id_especie AND semen.n_raca = raca.n_raca" +
            " WHERE semen._id = ?";

    /**
     * Spinner position = sexado id: 0 conventional, 1 sexed.
     */
    private static final int[] SEXADOS = {0, 1};

    private User user;
    private Database database;
    private Keyboard keyboard;
    private EditText txtSia;
    private EditText txtNick;
    private EditText txtNome;
    private EditText txtRaca;
    private Spinner spinnerSexado;
    private LinkedHashMap<String, EditText> inputsObrigatorios = new LinkedHashMap<>();

    private String idEspecie;
    private String idEspecieLista;
    private String nRaca;
    private boolean doInseminador;
    private boolean doMercado;
    private String inputValue;
    private ArrayList<Integer> idEspecies;

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // The field texts and the spinner keep their own state; the breed is kept here.
        bundle.putString("id_especie", idEspecie);
        bundle.putString("id_especie_lista", idEspecieLista);
        bundle.putString("n_raca", nRaca);
        bundle.putBoolean("do_inseminador", doInseminador);
        bundle.putBoolean("do_mercado", doMercado);
        bundle.putString("input", inputValue);
        bundle.putIntegerArrayList("especies", idEspecies);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Without saved state the launch extras are used. A form opened without do_mercado creates a
     * market entry, as the semen lists that open it show market stock (do_inseminador 0).
     */
    public void restoreInstanceState(Bundle b) {
        if (b == null) {
            b = getIntent().getExtras();
        }
        if (b == null) {
            b = new Bundle();
        }
        idEspecie = TextUtil.trim(b.getString("id_especie"));
        idEspecieLista = TextUtil.trim(b.getString("id_especie_lista", b.getString("id_especie")));
        nRaca = TextUtil.trim(b.getString("n_raca"));
        doInseminador = b.getBoolean("do_inseminador", false);
        doMercado = b.getBoolean("do_mercado", true);
        inputValue = TextUtil.trim(b.getString("input"));
        idEspecies = b.getIntegerArrayList("especies");
        if (idEspecies == null) {
            idEspecies = new ArrayList<>();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);
        restoreInstanceState(savedInstanceState);
        setContentView(R.layout.formulario_criar_novo_semen);

        user = User.instance(this);
        database = user.getDatabase();
        keyboard = new Keyboard(this).initialize();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.criar_novo_semen);

        txtSia = findViewById(R.id.sia_text);
        txtNick = findViewById(R.id.nick_text);
        txtNome = findViewById(R.id.nome_text);
        txtRaca = findViewById(R.id.raca_text);
        spinnerSexado = findViewById(R.id.sexado_text);

        // Codes are typed on the custom keyboard, names on the system one, as in
        // FormularioCriarNovoAnimal.
        txtSia.setShowSoftInputOnFocus(false);
        txtSia.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    keyboard.showCustom(view);
                }
                return false;
            }
        });
        View.OnTouchListener tecladoSistema = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    keyboard.show(view);
                }
                return false;
            }
        };
        txtNick.setOnTouchListener(tecladoSistema);
        txtNome.setOnTouchListener(tecladoSistema);

        txtRaca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboard.hideAll();
                // Request code 30 is the one handled in onActivityResult.
                new PickListRacas(FormularioCriarNovoSemen.this, getEspeciesRacas()).show(30);
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{PickResult.getSexadoNome(this, SEXADOS[0]), PickResult.getSexadoNome(this, SEXADOS[1])});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSexado.setAdapter(adapter);

        // The search text typed in the pick list goes to the SIA when it holds a digit, otherwise
        // to the name.
        if (savedInstanceState == null && !inputValue.isEmpty()) {
            EditText input = inputValue.matches(".*\\d.*") ? txtSia : txtNome;
            input.setText(inputValue);
            input.setSelection(inputValue.length());
        }

        // A breed is preselected from the pick list's choices, or when the species filter leaves
        // exactly one row in racas.
        if (idEspecie.isEmpty() || nRaca.isEmpty()) {
            idEspecie = "";
            nRaca = "";
            Records racas = database.query("SELECT id_especie, n_raca FROM racas WHERE 1 = 1 " +
                    EscolherEspecies.buildSqlFilter(null, "id_especie", getEspeciesRacas(), false));
            if (racas != null && racas.size() == 1) {
                idEspecie = racas.getFirst().getOpt("id_especie");
                nRaca = racas.getFirst().getOpt("n_raca");
            }
        }
        mostrarRaca();

        inputsObrigatorios.put("sia", txtSia);
        inputsObrigatorios.put("n_raca", txtRaca);
        mostrarCamposObrigatorios();

        txtSia.requestFocus();
        keyboard.showCustom(txtSia);
    }

    /**
     * Breeds are offered for the species chosen in the pick list, else for the form's species.
     */
    private ArrayList<Integer> getEspeciesRacas() {
        int especie = TextUtil.toInt(idEspecieLista);
        if (especie > 0) {
            ArrayList<Integer> especies = new ArrayList<>();
            especies.add(especie);
            return especies;
        }
        return idEspecies;
    }

    /**
     * Shows "especie / raca" of the chosen breed, or clears the field when there is none.
     */
    private void mostrarRaca() {
        Record raca = simple("SELECT especie, raca FROM racas WHERE id_especie = ? AND n_raca = ? LIMIT 1", idEspecie, nRaca);
        if (raca.size() == 0) {
            txtRaca.setText("");
            return;
        }
        String especie = raca.getOpt("especie");
        txtRaca.setText(especie.isEmpty() ? raca.getOpt("raca") : especie + " / " + raca.getOpt("raca"));
        txtRaca.setError(null);
    }

    /**
     * Labels (the first child of each input's group) of mandatory fields are shown in red.
     */
    private void mostrarCamposObrigatorios() {
        for (EditText input : inputsObrigatorios.values()) {
            TextView label = (TextView) ((LinearLayout) input.getParent()).getChildAt(0);
            label.setTextColor(getResources().getColor(R.color.red));
        }
    }

    private boolean validarCamposObrigatorios() {
        boolean gravar = true;
        for (EditText input : inputsObrigatorios.values()) {
            if (input.getText().toString().trim().isEmpty()) {
                input.setError(getString(R.string.obrigatorio));
                gravar = false;
            } else {
                input.setError(null);
            }
        }
        return gravar;
    }

    private int getSexado() {
        int position = spinnerSexado.getSelectedItemPosition();
        return SEXADOS[Math.max(0, Math.min(position, SEXADOS.length - 1))];
    }

    /**
     * True when ia_stock already holds this SIA with the same type and the same inseminator /
     * market flags. Market rows synced from the server carry no type and count as conventional.
     */
    private boolean existeSemen(String sia, int sexado) {
        Record record = simple("SELECT COUNT(*) AS total FROM ia_stock WHERE sia = ? AND IFNULL(sexado, '0') = ? AND do_inseminador = ? AND do_mercado = ?",
                sia, String.valueOf(sexado), doInseminador ? "1" : "0", doMercado ? "1" : "0");
        return record.getAsInt("total") > 0;
    }

    /**
     * Runs one SELECT with its values bound as parameters. Never returns null.
     */
    private Record simple(String sql, String... args) {
        Record record = new Record();
        Cursor cursor = null;
        try {
            cursor = database.getReadableDatabase().rawQuery(sql, args);
            if (cursor.moveToFirst()) {
                record = Database.toRecord(cursor);
            }
        } catch (Exception e) {
            user.error(getClass(), "simple", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.formulario_criar_novo_semen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        keyboard.hideAll();

        if (item == null) {
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.criar_semen_cancelar:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.criar_semen_gravar:
                gravar();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the mandatory fields and the SIA, inserts the row and, after the confirmation
     * dialog, returns it to the caller.
     */
    private void gravar() {
        String sia = txtSia.getText().toString().trim();
        String nick = txtNick.getText().toString().trim();
        String nome = txtNome.getText().toString().trim();
        int sexado = getSexado();

        if (!validarCamposObrigatorios()) {
            Toast.makeText(this, R.string.verifique_os_campos_obrigatorios, Toast.LENGTH_SHORT).show();
            return;
        }
        if (existeSemen(sia, sexado)) {
            txtSia.setError(getString(R.string.ja_existe_um_semen_com_este_sia));
            Toast.makeText(this, R.string.ja_existe_um_semen_com_este_sia, Toast.LENGTH_SHORT).show();
            return;
        }

        // Market entries keep no quantity, as the synced ones (StockSemenMercado); price and VAT
        // keep the table's defaults.
        ContentValues contentValues = new ContentValues();
        contentValues.put("sia", sia);
        contentValues.put("id_especie", idEspecie);
        contentValues.put("n_raca", nRaca);
        contentValues.put("nick", nick);
        contentValues.put("nick_normalizado", TextUtil.normalize(nick));
        contentValues.put("nome", nome);
        contentValues.put("nome_normalizado", TextUtil.normalize(nome));
        contentValues.put("sexado", sexado);
        contentValues.put("sexado_nome", PickResult.getSexadoNome(this, sexado));
        contentValues.put("quantidade", 0);
        contentValues.put("do_inseminador", doInseminador);
        contentValues.put("do_mercado", doMercado);
        contentValues.put("ativo", true);

        long id = database.insert("ia_stock", contentValues);
        final Record semen = id > 0 ? simple(SQL_SEMEN, String.valueOf(id)) : new Record();
        if (semen.size() == 0) {
            Toast.makeText(this, R.string.nao_foi_possivel_criar_o_semen, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.semen_criado);
        builder.setMessage(R.string.o_semen_foi_criado_com_sucesso);
        builder.setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent data = new Intent();
                for (String coluna : semen.getColumns()) {
                    data.putExtra(coluna, semen.getOpt(coluna));
                }
                setResult(RESULT_OK, data);
                finish();
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        if (keyboard.isCustomVisible()) {
            keyboard.hideAll();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 30 is the breed pick list; its choice replaces species and breed.
        if (requestCode == 30) {
            keyboard.hideAll();
            if (resultCode != RESULT_OK) {
                return;
            }
            HashMap<String, String> selecionado = PickListAttributes.getSelected();
            idEspecie = TextUtil.trim(selecionado.get("id_especie"));
            nRaca = TextUtil.trim(selecionado.get("n_raca"));
            mostrarRaca();
        }
    }
}
