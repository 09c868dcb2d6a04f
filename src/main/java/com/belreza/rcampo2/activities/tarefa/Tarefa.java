/*
 * Lets the user choose species, an action type and a past date, then starts either a search screen
 * or a form for that task. Restored state, intent extras or the user's last choices seed the
 * species list, action type and date before the views are built. Picking species reloads the
 * action types into the spinner. The spinner listener decides which search buttons show, and each
 * button calls iniciarTarefaPesquisa, which checks the choices and picks the next activity from
 * the action type, the fight centre record and how many breeders exist.
 */
package com.belreza.rcampo2.activities.tarefa;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.tarefaProcurar.TarefaProcurar;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.controltime.ControlTime;
import com.belreza.rcampo2.lib.criadores.CriadoresManager;
import com.belreza.rcampo2.lib.ui.EscolherEspecies;
import com.belreza.rcampo2.lib.ui.menusidebar.MenuSideBar;
import com.belreza.rcampo2.lib.util.FileUtil;
import com.belreza.rcampo2.lib.util.GlideMe;
import com.belreza.rcampo2.lib.util.TiposAccaoManager;
import com.belreza.rcampo2.lib.util.Traducoes;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class Tarefa extends AppCompatActivity {
  private CriadoresManager criadoresManager;
  private User user;
  private Traducoes traducoes;
  private ImageView imgLogotipo;
  private Database database;
  private MenuSideBar menuSideBar;
  private EscolherEspecies escolherEspecies;
  private ArrayList<Integer> idEspecies;
  private DatePickerDialog datePickerDialog;
  private EditText tvPlanoData;
  private Spinner spPlanoTipo;
  private Button btProcuraPorAnimais;
  private Button btProcuraPorCriadores;
  /**
   * Date of the event; restoreInstanceState makes it non-null before onCreate uses it.
   */
  private DateTimeLocal dataAcontecimento;
  /**
   * Same order as the spinner's entries, so a spinner position indexes this list directly.
   */
  private Records tiposAccao;
  private Record tipoAccaoSelecionado;
  /**
   * Zero means no action type is chosen; iniciarTarefaPesquisa refuses to continue while it is
   * zero or negative.
   */
  private int tipoAccaoId;

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    // The date is saved as its date string, or null, and read back through DateTimeLocal.instance
    // in restoreInstanceState.
    DateTimeBase data  = dataAcontecimento;
    String saveDataAcontecimento = (data == null ? null : data.str().date());
    bundle.putIntegerArrayList("especies", escolherEspecies.getSelecionadas());
    bundle.putInt("tipo", tipoAccaoId);
    bundle.putString("data_acont", saveDataAcontecimento);
    super.onSaveInstanceState(bundle);
  }
  
  /**
   * Prefers the saved bundle; when there is none or it is empty, it falls back to the launching
   * intent's extras. Any value still missing then comes from the user's last species, last action
   * type or the current time.
   */
  public void restoreInstanceState(Bundle savedInstanceState) {
    Bundle b = null;
    if (savedInstanceState == null || savedInstanceState.size() == 0)
      b = getIntent().getExtras();
    else
      b = savedInstanceState;
    if (b != null) {
      idEspecies = b.getIntegerArrayList("especies"); // null se nunca digitou antes...
      // Bundle.getInt returns 0 for an absent key, and 0 is what triggers the fallback to the
      // user's last action type below.
      tipoAccaoId = b.getInt("tipo");
      dataAcontecimento = DateTimeLocal.instance(b.getString("data_acont"));
    }
    if (idEspecies == null)
      idEspecies = user.getUltimasEspecies();
    if (tipoAccaoId == 0)
      tipoAccaoId = user.getUltimoTipoAccaoId();
    if (dataAcontecimento == null || !dataAcontecimento.hasDateTime())
      dataAcontecimento = DateTimeLocal.instance();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.RCampo_SplashWithActionBar);

    super.onCreate(savedInstanceState);
    // The user must be loaded before restoreInstanceState, which reads its last species and action
    // type for the fallbacks.
    criadoresManager = new CriadoresManager(this);
    traducoes = new Traducoes(this);
    user = User.instance(this);
    database = user.getDatabase();
    // Set before the spinner listener and iniciarTarefaPesquisa run, since a non-empty fight
    // centre record changes both the buttons shown and where the task goes.
    centroLuta = user.getCentroLuta();

    restoreInstanceState(savedInstanceState); // Restaura valores antigos (se tiver)
    
    setContentView(R.layout.tarefa);

    // Especies ----------------------
    imgLogotipo = findViewById(R.id.logoTipo);
    ScrollView scrollView = findViewById(R.id.especies);
    LinearLayout viewEspecies = findViewById(R.id.especiesView);
    // Built from idEspecies, so restoreInstanceState has to run first for earlier choices to come
    // back.
    escolherEspecies = new EscolherEspecies(this, true, idEspecies);
    boolean multiEspecies = escolherEspecies.createViewList(viewEspecies, false);
    escolherEspecies.setListener(new EscolherEspecies.Listener() {
      @Override
      public void onSubmit(ArrayList<Integer> idEspecies) {
        loadTiposAccoes(idEspecies);
      }
    });
    // With a multi-species list the species chooser replaces the logo; otherwise only the logo
    // shows.
    if (multiEspecies) {
      imgLogotipo.setVisibility(View.GONE);
      scrollView.setVisibility(View.VISIBLE);
    } else {
      scrollView.setVisibility(View.GONE);
      imgLogotipo.setVisibility(View.VISIBLE);
    }
    // Menu
    menuSideBar = (MenuSideBar)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
    menuSideBar.initialize(this);
    // Logotipo da entidade
    File fileLogotipo = user.getEntidadeLogotipoAsFile();
    if (FileUtil.isFile(fileLogotipo))
      GlideMe.with(this, fileLogotipo, R.drawable.logotipo, imgLogotipo);
    
    // The dialog opens on the current event date; Calendar.MONTH is zero-based, which is what
    // DatePickerDialog expects.
    Calendar calendar = dataAcontecimento.toCalendar();
    datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() { 
      @Override
      public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The picker gives a zero-based month, so picking March arrives as 2 and is stored as 3.
        dataAcontecimento.setDate(year, month + 1, dayOfMonth); // "Só" tem a DATA (e não hora,minutos, segundos)
        tvPlanoData.setText(dataAcontecimento.str().date());
      }
    }, 
    calendar.get(Calendar.YEAR),
    calendar.get(Calendar.MONTH),
    calendar.get(Calendar.DAY_OF_MONTH));
    tvPlanoData = findViewById(R.id.plano_data);
    tvPlanoData.setText(dataAcontecimento.str().date());
    tvPlanoData.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar data = Calendar.getInstance();
        // The maximum is reset to now on each click so the dialog cannot offer a future day;
        // iniciarTarefaPesquisa still checks the date separately.
        datePickerDialog.getDatePicker().setMaxDate(data.getTimeInMillis());
        datePickerDialog.show();
      }
    });
    
    spPlanoTipo = findViewById(R.id.plano_tipo);
    spPlanoTipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
        boolean servicos = false;
        // Guards against an empty list or a position outside tiposAccao; in that case the else
        // branch clears the choice and hides both buttons.
        if (tiposAccao != null && tiposAccao.size() > 0 && position >= 0 && position < tiposAccao.size()) {
          tipoAccaoSelecionado = tiposAccao.get(position);
          tipoAccaoId = tipoAccaoSelecionado.getAsInt("_id");
          String tipo = tipoAccaoSelecionado.getOpt("tipo");
          servicos = tipo.equalsIgnoreCase("SRV");
          // Button rules: a non-empty fight centre with any action but 281 shows only the animals
          // button; with 281, only a start button; a service type shows one button labelled start
          // for at most one breeder, or breeders; otherwise one breeder shows only animals and
          // several show both.
          if (tipoAccaoId != 281 && centroLuta != null && centroLuta.size() > 0) { // com centro de luta, uma ação diferente de 281 só permite selecionar animais
            btProcuraPorCriadores.setVisibility(View.GONE);
            btProcuraPorAnimais.setVisibility(View.VISIBLE);
          } else if (tipoAccaoId == 281 && centroLuta != null && centroLuta.size() > 0 ) { // com centro de luta, a ação 281 só mostra o botão "começar"
            btProcuraPorCriadores.setText(R.string.comecar);
            btProcuraPorCriadores.setVisibility(View.VISIBLE);
            btProcuraPorAnimais.setVisibility(View.GONE);
          } else if (servicos)  {
            btProcuraPorCriadores.setText(criadoresManager.getTotal() <= 1 ? getString(R.string.comecar) : user.getString(Tarefa.this, R.string.criadores));
            btProcuraPorCriadores.setVisibility(View.VISIBLE);
            btProcuraPorAnimais.setVisibility(View.GONE);
          } else {
            if (criadoresManager.getTotal() <= 1) {
              btProcuraPorCriadores.setText(R.string.comecar);
              btProcuraPorCriadores.setVisibility(View.GONE);
              btProcuraPorAnimais.setVisibility(View.VISIBLE);
            } else {
              btProcuraPorCriadores.setText(R.string.criadores);
              btProcuraPorCriadores.setVisibility(View.VISIBLE);
              btProcuraPorAnimais.setVisibility(View.VISIBLE);
            }
          }
        } else {
          tipoAccaoId = 0;
          tipoAccaoSelecionado = null;
          btProcuraPorCriadores.setVisibility(View.GONE);
          btProcuraPorAnimais.setVisibility(View.GONE);

        }
      }
      @Override
      public void onNothingSelected(AdapterView<?> arg0) {
      }
    });
    
    // Bt procurar por animais....
    btProcuraPorAnimais = findViewById(R.id.animais);
    btProcuraPorAnimais.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes search type 1 (by animals); the breeders button passes 2, which
        // iniciarTarefaPesquisa and TarefaProcurar use.
        iniciarTarefaPesquisa(1);
      }
    });
    
    // Bt procurar por criadores
    btProcuraPorCriadores = findViewById(R.id.criadores);
    btProcuraPorCriadores.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        iniciarTarefaPesquisa(2);
      }
    });
    // Both start hidden; the spinner listener shows the right ones once an action type is
    // selected.
    btProcuraPorCriadores.setVisibility(View.GONE);
    btProcuraPorAnimais.setVisibility(View.GONE);
    loadTiposAccoes(escolherEspecies.getSelecionadas());
  }

  /**
   * Rebuilds tiposAccao and the spinner labels in the same order, then reselects the entry whose
   * _id matches tipoAccaoId.
   */
  private void loadTiposAccoes(ArrayList<Integer> especies) {
    tiposAccao = new Records();
    ArrayList<String> listaStr = new ArrayList<String>();
    TiposAccaoManager tiposAccaoManager = new TiposAccaoManager(this);
    Records records = tiposAccaoManager.getTiposAccao(especies);
    int selectID = 0;
    for (Record record : records) {
      tiposAccao.add(record);
      int id = record.getAsInt("_id");
      String titulo = record.getOpt("titulo");
      // Labels go through traducoes, while tiposAccao keeps the raw records for the listener to
      // read _id and tipo.
      listaStr.add(traducoes.get(titulo));
      // With ids [12, 281, 40] and tipoAccaoId 281, selectID becomes 1; if no id matches, it stays
      // 0 and the first entry is chosen, after which the listener sets tipoAccaoId to 12.
      if (id == tipoAccaoId)
        selectID = listaStr.size() - 1;
    }
    if  (listaStr.size() > 0) {
      selectID = Math.max(0, selectID);
      ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listaStr);
      arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spPlanoTipo.setAdapter(arrayAdapter);
      spPlanoTipo.setSelection(selectID);
    } else {
      // With no action types the spinner is emptied. tipoAccaoSelecionado is cleared and both
      // buttons are hidden.
      spPlanoTipo.setAdapter(null);
      spPlanoTipo.invalidate();
      tipoAccaoSelecionado = null;
      btProcuraPorCriadores.setVisibility(View.GONE);
      btProcuraPorAnimais.setVisibility(View.GONE);
    }
  }

  public void iniciarTarefaPesquisa(int tipoPesquisaId) {
    // Checks run in order: an action type, then a date, then a date before now; the first failure
    // shows its message and nothing starts.
    if (tipoAccaoId <= 0 || tipoAccaoSelecionado == null || tipoAccaoSelecionado.size() <= 0) {
      Toast.makeText(this, R.string.escolha_uma_acao, Toast.LENGTH_LONG).show();
    } else if (dataAcontecimento == null || !dataAcontecimento.hasDateTime()) {
      Toast.makeText(this,  R.string.escolha_uma_data, Toast.LENGTH_LONG).show();
    } else if (!dataAcontecimento.getDateTime().isBeforeNow()) {
      Toast.makeText(this,  R.string.nao_pode_escolher_uma_data_futura, Toast.LENGTH_LONG).show();
    } else {
      String tipo = tipoAccaoSelecionado.getOpt("tipo");
      boolean servicos = tipo.equalsIgnoreCase("SRV");
      ArrayList<Integer> especies = escolherEspecies.getSelecionadas();
      // Action 281 with a non-empty fight centre goes straight to the form using the centre's nif
      // and expl, and unlike the next branch it needs no species.
      if (tipoAccaoId == 281 && centroLuta != null && centroLuta.size() > 0) { // ação 281 com centro de luta: vai directamente para o formulário COM o CENTRO DE LUTA....
        // Guarda as últimas espécies e o último tipo de ação
        user.setUltimasEspecies(especies);
        user.setUltimoTipoAccaoId(tipoAccaoId);

        Intent intent = new Intent(Tarefa.this, Formulario.class);
        intent.putExtra("criador", centroLuta.getOpt("nif"));
        intent.putExtra("expl", centroLuta.getOpt("expl"));
        intent.putExtra("tipo", tipoAccaoId);
        intent.putExtra("data_acont", dataAcontecimento.str().date());
        intent.putIntegerArrayListExtra("especies", especies);
        intent.putExtra("via_tarefa_manual", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      } else if (servicos || especies != null && especies.size() > 0) { // se for serviços passa sem escolher as "especies"; se não for serviços tem que ter espécie selecionada
        // Guarda as últimas espécies e o último tipo de ação
        user.setUltimasEspecies(especies);
        user.setUltimoTipoAccaoId(tipoAccaoId);

        // A breeder search with at most one breeder skips the search screen and opens the form for
        // the single breeder.
        if (tipoPesquisaId == 2 && criadoresManager.getTotal() <= 1) {
          // Se tem APENAS 1 criador, vai directamente para o formulário COM o CRIADOR UNICO...
          Intent intent = new Intent(Tarefa.this, Formulario.class);
          intent.putExtra("criador", criadoresManager.getCriadorUnicoNif());
          intent.putExtra("expl", criadoresManager.getCriadorUnicoMarca());
          intent.putExtra("tipo", tipoAccaoId);
          intent.putExtra("data_acont", dataAcontecimento.str().date());
          intent.putIntegerArrayListExtra("especies", especies);
          intent.putExtra("via_tarefa_manual", true);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        } else {
          // Every other case opens the search screen, and tipo_pesquisa tells it whether to search
          // by animals (1) or breeders (2).
          Intent intent = new Intent(Tarefa.this, TarefaProcurar.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putIntegerArrayListExtra("especies", especies);
          intent.putExtra("tipo", tipoAccaoId);
          intent.putExtra("data_acont", dataAcontecimento.str().date());
          intent.putExtra("tipo_pesquisa", tipoPesquisaId);
          startActivity(intent);
        }
      } else {
        Toast.makeText(Tarefa.this, R.string.escolha_pelo_menos_uma_especie, Toast.LENGTH_LONG).show();
      }
    }
  }
  @Override
  public void onBackPressed() {
    // Back first closes an open side menu; only when it is closed does it leave for the index
    // screen.
    if (menuSideBar.isDrawerOpen())
      menuSideBar.closeDrawer();
    else
      MenuSideBar.GoToIndex(this);
  }
  @Override
  public void onResume() {
    super.onResume();
    // Called on every resume, including the return from the form or search screen.
    ControlTime.with(this);
  }

  /**
   * User's fight centre record, read in onCreate; null or empty leaves the normal breeder and
   * animal rules in force.
   */
  private Record centroLuta;
}
