/*
 * Loads a cow's earlier artificial inseminations from a JSON array kept in campo47 of its tipo
 * 1000 row in planos, selected by breeder NIF, marca and animal. fetch walks the array in stored
 * order and keeps the entries that are valid and earlier than the selected date. Whenever the gap
 * between two consecutive kept entries exceeds 270 days, it also adds a marker entry to the
 * display list. adicionar puts a new entry first and apagar removes entries by _id. Both rebuild
 * the array and pass it to update, which recomputes the summary columns and rewrites the row
 * through the filter that fetch built. show lists the entries in a dialog, and a static field
 * holds the ticket chosen for printing; it is cleared on close, cancel or dismiss.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.taloes.InseminacaoArtificialAnteriorTalao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampos;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.base.AbstractInterval;
import org.json.JSONArray;
import org.json.JSONObject;

public class InseminacoesArtificiaisAnteriores
{
    /**
     * Gap in days above which a possible new cycle marker is inserted before an entry.
     */
    private final int intervaloEmDias = 270;

    /**
     * Static, so it is shared by every instance. The adapter listener in show sets it, and fetch,
     * dismiss, the close button and cancel clear it.
     */
    public static InseminacaoArtificialAnteriorTalao inseminacaoArtificialAnteriorTalao;

    private final Database database;

    private final Exploracao exploracao;

    private final String vacaSia;

    private DateTimeLocal dataSelecionada;
    public Activity activity;
    private String sqlFilter;

    /**
     * Holds only real entries; count() is based on this list.
     */
    private final List<InseminacaoArtificialAnteriorTalao> list = new ArrayList<>();
    /**
     * Holds real entries plus the gap markers, in display order.
     */
    private final List<InseminacaoArtificialAnteriorTalao> adapterList = new ArrayList<>();

    /**
     * The raw array as last read or written. apagar and adicionar build their new arrays from it.
     */
    private JSONArray jsonArray = new JSONArray();

    /**
     * Static, so one dialog is shared by all instances; show dismisses the previous one first.
     */
    private static AlertDialog alertDialog;

    public InseminacoesArtificiaisAnteriores(@NonNull Activity activity, @NonNull String nif, @NonNull String marca, @NonNull String vacaSia)
    {
        this.activity = activity;
        database = Database.instance(activity);

        exploracao = new Exploracao(activity, nif, marca);

        this.vacaSia = vacaSia;

        // Everything is loaded at construction. No later call reloads it.
        fetch();
    }

    @SuppressWarnings("WeakerAccess")
    public InseminacoesArtificiaisAnteriores(@NonNull Formulario dialogFormulario, @Nullable DateTimeLocal dataSelecionada)
    {
        activity = dialogFormulario;
        database = Database.instance(dialogFormulario);

        exploracao = dialogFormulario.exploracao;

        // The form's animal id is used as the cow identifier in the filter.
        vacaSia = dialogFormulario.getAnimalId();

        this.dataSelecionada = dataSelecionada;

        fetch();
    }

    private void fetch()
    {
        // On these early returns nothing is loaded and sqlFilter stays unset, and update depends
        // on sqlFilter.
        if (activity == null || exploracao == null || !exploracao.hasId())
            return;

        if (vacaSia == null || vacaSia.isEmpty())
            return;

        // Clears the previous selection and lists before reading again.
        inseminacaoArtificialAnteriorTalao = null;
        list.clear();
        adapterList.clear();

        // Single quotes are doubled for the SQL literals, so a'b becomes a''b. update reuses this
        // filter to rewrite the same row.
        sqlFilter = "criador = '" + String.valueOf(exploracao.optNif()).replace("'", "''") + "' AND expl = '" + String.valueOf(exploracao.optMarca()).replace("'", "''") + "' AND tipo = 1000 AND animal = '" + vacaSia.replace("'", "''") + "'";

        // Only the first matching row is read. A null or empty campo47 means there is no history
        // and jsonArray keeps its current content.
        String s = database.single("SELECT campo47 FROM planos WHERE " + sqlFilter + " LIMIT 1");
        if (s == null || s.isEmpty())
            return;

        DateTimeLocal ateData = null;

        // The reference date is the selected date when it has a value, otherwise now.
        if (dataSelecionada != null && dataSelecionada.hasDateTime())
            ateData = DateTimeLocal.instance(dataSelecionada);
        else
            ateData = DateTimeLocal.instance();

        ateData.onlyDate_2();

        try
        {
            jsonArray = new JSONArray(s);

            InseminacaoArtificialAnteriorTalao inseminacaoArtificialAnteriorTalao;
            DateTimeBase atual;
            // Starts at the reference date, so the first gap is measured from it to the first kept
            // entry.
            DateTimeBase anterior = ateData;
            AbstractInterval interval;
            long intervaloDias = 0;
            for (int i = 0 ; i < jsonArray.length() ; i++)
            {
                try
                {
                    inseminacaoArtificialAnteriorTalao = new InseminacaoArtificialAnteriorTalao(activity, vacaSia, jsonArray.getJSONObject(i));
                    if (inseminacaoArtificialAnteriorTalao.valida() && inseminacaoArtificialAnteriorTalao.anterior(dataSelecionada))
                    {
                        atual = inseminacaoArtificialAnteriorTalao.getData();

                        interval = null;
                        if (atual != null && anterior != null)
                            interval = atual.getInterval(anterior);

                        // A missing date on either side gives 0 days, so no marker is added.
                        intervaloDias = interval != null ? interval.toDuration().getStandardDays() : 0;

                        // Example: an entry 300 days before the previous kept date gets a marker
                        // showing both dates and 300 days. The marker goes into adapterList just
                        // before the entry, but never into list.
                        if (intervaloDias > intervaloEmDias)
                        {
                            InseminacaoArtificialAnteriorTalao inseminacaoArtificialAnteriorTalaoDummy = new InseminacaoArtificialAnteriorTalao();
                            inseminacaoArtificialAnteriorTalaoDummy.setPossivelNovoCiclo(atual.str().moment(activity, atual, atual.getDateTimeZone(), "", false, false) + " " + activity.getString(R.string.ate) + " " + anterior.str().moment(activity, anterior, anterior.getDateTimeZone(), "", false, false) + " / " + intervaloDias + " " + activity.getString(R.string.dias));
                            adapterList.add(inseminacaoArtificialAnteriorTalaoDummy);
                        }

                        list.add(inseminacaoArtificialAnteriorTalao);
                        adapterList.add(inseminacaoArtificialAnteriorTalao);

                        // The next gap is measured from this entry, so gaps chain pairwise in
                        // stored order.
                        anterior = DateTimeLocal.instance(atual);
                    }
                }
                catch (Exception e)
                {
                    // A bad entry is logged and skipped, and the rest still load.
                    Logger.me(this.getClass(), "InseminacoesArtificiaisAnteriores", e);
                }
            }
        }
        catch (Exception e)
        {
            // If the stored text is not a JSON array, nothing is listed.
            Logger.me(this.getClass(), "InseminacoesArtificiaisAnteriores", e);
        }
    }

    /**
     * Rebuilds the array without every entry whose _id matches. Unreadable entries are dropped
     * too. If nothing matches, the same entries are still rewritten.
     */
    public boolean apagar(long id)
    {
        // Returns false without writing when the id is not positive or nothing is stored.
        if (id <= 0 || jsonArray == null || jsonArray.length() <= 0)
            return false;

        JSONArray array = new JSONArray();

        JSONObject o;
        for (int i = 0 ; i < jsonArray.length() ; i++)
        {
            try
            {
                o = jsonArray.getJSONObject(i);

                if (o.optLong("_id") != id)
                    array.put(o);
            }
            catch (Exception e)
            {
                Logger.me(this.getClass(), "apagar", e);
            }
        }

        return update(array);
    }

    /**
     * Needs a form whose action is FormularioInseminacaoArtificial and a positive id. Any
     * exception while building the entry returns false with nothing written.
     */
    public boolean adicionar(Formulario f, long id)
    {
        if (f == null || f.formularioTipoAccao == null || ! (f.formularioTipoAccao instanceof FormularioInseminacaoArtificial) || id <= 0)
            return false;

        FormularioInseminacaoArtificial formularioInseminacaoArtificial = ((FormularioInseminacaoArtificial) f.formularioTipoAccao);

        try
        {
            User user = User.instance(activity);
            Exploracao exploracao                   = f.exploracao;
            TalaoCodigo talaoCodigo                 = formularioInseminacaoArtificial.getTalaoCodigo();
            Animal animal                           = f.formularioTp1000.getAnimal();
            InseminacaoArtificialSemen s            = formularioInseminacaoArtificial.getSemenUtilizado();
            FormularioCampos formularioCampos       = f.formularioCampos;

            String data                             = formularioInseminacaoArtificial.getDataIa();

            JSONObject o = new JSONObject();

            // apagar matches on _id, which holds the given id, while id is stored as 0.
            o.put("id",                         0);
            o.put("_id",                        id);
            o.put("subcentro",                  user.getIaSubCentro());
            o.put("subcentroNomeAbreviado",     user.getIaSubcentroNomeAbreviado());
            o.put("exploracaoNif",              exploracao.getNif());
            o.put("exploracaoMarca",            exploracao.getMarca());
            o.put("exploracaoNome",             exploracao.getNome());
            o.put("agenteCodigo",               user.getCodigoAgente());
            o.put("agenteNome",                 user.getFullname());
            o.put("talao",                      talaoCodigo.codigo());
            o.put("data",                       data);
            // Numbered from the current count, so 3 stored entries give 4.
            o.put("nIa",                        jsonArray.length() + 1);
            o.put("vacaNumeroCasa",             animal.getNumeroCasa());
            o.put("vacaRaca",                   animal.getRaca());
            o.put("touroSia",                   s.getSia());
            o.put("touroNick",                  s.getNick());
            o.put("touroNome",                  s.getNome());
            o.put("touroRacaNome",              s.getRaca());
            o.put("touroSexado",                s.getSexadoId());
            o.put("touroOrigem",                s.origem());
            // These fields are read raw from the form, not from the semen object.
            o.put("touroInseminador",           formularioCampos.getCampo("campo34").getValue());
            o.put("touroCriador",               formularioCampos.getCampo("campo35").getValue());
            o.put("touroPrecoUnidade",          s.getPrecoUnitario());
            o.put("touroIva",                   s.getIva());
            o.put("touroPrecoTotal",            s.getPrecoFinal());
            o.put("precoTotal",                 formularioCampos.getCampo("campo99").getValue());
            o.put("quantidade",                 formularioCampos.getCampo("campo36").getValue());

            String dataPago = "";
            // dataPago is set only for tipo 730 with campo39 ticked. It uses the record's date, or
            // today when that date is missing, and is otherwise empty.
            if (f.tipo == 730 && formularioCampos.getCampo("campo39").getAsBoolean())
            {
                DateTimeBase registoData = f.formularioRegisto.getData();
                if (registoData == null || !registoData.hasDateTime())
                    registoData = DateTimeLocal.instance();
                dataPago = registoData.str().date();
            }

            o.put("dataPago",                   dataPago);

            // srv1..srv20 vem dos campos campo71..campo90
            for (int i = 51, j = 71 ; i <= 70 ; i++, j++)
            {
                FormularioCampo srv = formularioCampos.getCampo("campo" + j);
                o.put("srv" + (i - 50), srv.getValue());
            }

            JSONArray array = new JSONArray();

            // The new entry goes first, so update takes its summary fields from it.
            array.put(o);

            if (jsonArray != null)
            {
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    try
                    {
                        // Old entries that cannot be read are logged and left out of the rewritten
                        // array.
                        array.put(jsonArray.getJSONObject(i));
                    }
                    catch (Exception e)
                    {
                        Logger.me(this.getClass(), "adicionar", e);
                    }
                }
            }

            return update(array);
        }
        catch (Exception e)
        {
            Logger.me(this.getClass(), "adicionar", e);

            return false;
        }
    }

    /**
     * jsonArray is replaced before writing, so memory changes even if the database update fails.
     * list and adapterList are not rebuilt.
     */
    private boolean update(JSONArray array)
    {
        jsonArray = array != null ? array : new JSONArray();
        // data da primeira IA da lista
        DateTimeBase dataMinima = DateTimeLocal.instance(null);
        String ultimoSia = "";
        String ultimoNick = "";
        String ultimaRaca = "";
        String ultimoAgenteNome = "";
        // With no entries the defaults are written: a 0 count, empty strings and the date from
        // DateTimeLocal.instance(null).
        int ultimos12Meses = 0;
        if (jsonArray != null && jsonArray.length() > 0)
        {
            // The cutoff is midnight twelve months back. An entry dated on or after it is counted
            // into campo41.
            DateTimeBase dataActual = DateTimeLocal.instance();
            dataActual.setTime(0, 0, 0);
            dataActual.minusMonths(12);
            JSONObject o;
            DateTimeBase data;
            int dAMenorDB; // data actual menor que data base
            for (int i = 0; i < jsonArray.length(); i++)
            {
                try
                {
                    o = jsonArray.getJSONObject(i);

                    data = DateTimeLocal.instance(o.optString("data"));

                    // Counted when the cutoff is not after the entry date, so an entry 11 months
                    // old counts and one 13 months old does not.
                    dAMenorDB = dataActual.compareTo(data);
                    if (dAMenorDB <= 0)
                        ultimos12Meses += 1;

                    // primeira posicao
                    if (i == 0)
                    {
                        // Only index 0 supplies campo42 to campo46, whatever its date; adicionar
                        // puts the newest entry there.
                        dataMinima = data;
                        ultimoSia = o.optString("touroSia");
                        ultimoNick = o.optString("touroNick");
                        ultimaRaca = o.optString("touroRacaNome");
                        ultimoAgenteNome = o.optString("agenteCodigo") + " " + o.optString("agenteNome");
                    }
                }
                catch (Exception e)
                {
                    // A bad entry is not counted. If it is at index 0, the defaults stay.
                    Logger.me(this.getClass(), "apagar", e);
                }
            }
        }

        ContentValues cv = new ContentValues();
        cv.put("campo41", ultimos12Meses);
        cv.put("campo42", dataMinima.str().date());
        cv.put("campo43", ultimoSia);
        cv.put("campo44", ultimoNick);
        cv.put("campo45", ultimaRaca);
        cv.put("campo46", ultimoAgenteNome);
        // An empty array is stored as an empty string, which fetch reads as no history.
        cv.put("campo47", jsonArray != null && jsonArray.length() > 0 ? jsonArray.toString() : "");

        // True when at least one planos row was updated.
        return database.update("planos", sqlFilter, cv) > 0;
    }

    public void show()
    {
        // Closes any earlier dialog, which also clears the chosen ticket.
        dismiss();

        if (count() <= 0)
        {
            Toast.makeText(activity, R.string.nao_foram_encontradas_inseminacoes_anteriores, Toast.LENGTH_LONG).show();
            return;
        }

        View inflateView = LayoutInflater.from(activity).inflate(R.layout.inseminacoes_anteriores, null);

        //noinspection ConstantConditions
        TextView mensagem = inflateView.findViewById(R.id.mensagem);
        mensagem.setText(activity.getString(R.string.toque_nenhuma_das_inseminacoes_anteriores_para_imprimir_o_talao2, count()));

        RecyclerView recyclerView = inflateView.findViewById(R.id.listagem);
        InseminacoesArtificiaisAnterioresAdapter inseminacoesArtificiaisAnterioresAdapter = new InseminacoesArtificiaisAnterioresAdapter(this, new InseminacoesArtificiaisAnterioresAdapter.Listener()
        {
            @Override
            public void imprimir(InseminacaoArtificialAnteriorTalao inseminacaoArtificialAnteriorTalao)
            {
                // A tap stores the chosen ticket statically and asks for one copy.
                InseminacoesArtificiaisAnteriores.inseminacaoArtificialAnteriorTalao = inseminacaoArtificialAnteriorTalao;
                if (inseminacaoArtificialAnteriorTalao != null)
                    inseminacaoArtificialAnteriorTalao.requestNumberOfCopies(1);
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(inseminacoesArtificiaisAnterioresAdapter);

        // add a divider after each item for more clarity
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(activity.getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Back and outside touches do not close the dialog, so it is closed with the button or
        // dismiss.
        builder.setCancelable(false);
        builder.setTitle(R.string.ultimos_12_meses);
        builder.setView(inflateView);
        builder.setNegativeButton(R.string.fechar, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                inseminacaoArtificialAnteriorTalao = null;
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                inseminacaoArtificialAnteriorTalao = null;
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    public static void dismiss()
    {
        // Clears the shared dialog and the chosen ticket, whichever instance opened it.
        UIUtil.dismiss(alertDialog);
        alertDialog = null;

        inseminacaoArtificialAnteriorTalao = null;
    }

    public int count()
    {
        // Counts real entries only; gap markers are excluded.
        return list != null ? list.size() : 0;
    }

    public List<InseminacaoArtificialAnteriorTalao> getAdapterList()
    {
        // Returns the live list, which fetch clears and refills.
        return adapterList;
    }
}
