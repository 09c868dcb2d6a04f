/*
 * Loads and updates the signature that covers one exploration on one event date, and links that
 * exploration's records to it. fetch reads the matching dados_assinaturas row: its id, server id,
 * online flag, drawing, location and the semicolon list of included action types. fetchDados then
 * builds a display list of those linked records, and assinar stamps unsigned dados rows of one
 * type with the signature id. fetch must run first, because id stays 0 until then and podeAssinar,
 * assinar and fetchDados all refuse when id <= 0. The included types and the ignored types are
 * shared state, and the dialog callbacks change them after assinar has already returned.
 */
package com.belreza.rcampo2.activities.assinatura;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.ArrayList;
import java.util.List;

public class AssinaturaDados {
    private final AppCompatActivity appCompatActivity;

    private Exploracao exploracao = new Exploracao();
    private String dataAcontecimento;
    /**
     * Mixed display entries filled by fetchDados: the Titulo first, then a TipoAccao header before
     * each run of records of the same type, each followed by its Registo entries.
     */
    private final List<Item> list = new ArrayList<>();
    /**
     * Number of Registo entries across all types added by the last fetchDados call.
     */
    private int totalRegistos = 0;
    private DrawBitmap drawBitmap = new DrawBitmap();
    private Localizacao localizacao;
    private final List<TipoAccao> tiposAccaoDisponiveis = new ArrayList<>();
    /**
     * Types having at least one record whose signature was sent. fetchDados only appends to it and
     * does not clear it, so repeated calls keep earlier entries.
     */
    private final List<Integer> dadosAssinadosTiposAccao = new ArrayList<>();
    /**
     * Types included in the signature, parsed by fetch and extended by the "adicionar" dialogs.
     * Entries are positive, never 1000 and never repeated.
     */
    private final List<Integer> assinaturaTiposAccao = new ArrayList<>();
    private Titulo titulo = new Titulo();
    /**
     * Types the user chose to ignore in the assinar(Formulario) dialog. For the rest of this
     * object's life, podeAssinar returns false and assinar(Formulario) returns 0 for them.
     */
    private final List<Integer> tiposAccaoExcluir = new ArrayList<>();

    /**
     * Local _id of the dados_assinaturas row. It is 0 until fetch finds a row or setId is called,
     * and every signing path treats <= 0 as "no signature".
     */
    private int id;
    private Integer servidorId;

    private boolean isOnline;
    private boolean apenasConsulta;
    private Formulario formulario;

    /**
     * Leaves dataAcontecimento null, so fetch returns at once until one of the fuller constructors
     * has set the exploration and date.
     */
    public AssinaturaDados(final AppCompatActivity appCompatActivity) {
        this.appCompatActivity = appCompatActivity;
        this.localizacao = new Localizacao(appCompatActivity);
    }

    /*
     * CONSTRUTORES
     */
    public AssinaturaDados(final AppCompatActivity appCompatActivity, final Exploracao exploracao, final String dataAcontecimento) {
        this(appCompatActivity);
        this.exploracao = exploracao;
        this.dataAcontecimento = dataAcontecimento;
        this.titulo = new Titulo(exploracao, dataAcontecimento);
    }

    public AssinaturaDados(final AppCompatActivity appCompatActivity, final String criador, final String expl, final String dataAcontecimento) {
        this(appCompatActivity);
        this.exploracao = new Exploracao(appCompatActivity, criador, expl);
        this.dataAcontecimento = dataAcontecimento;
        this.titulo = new Titulo(exploracao, dataAcontecimento);
    }

    public List<TipoAccao> getTiposAccaoDisponiveis() {
        return tiposAccaoDisponiveis;
    }

    public List<Integer> getAssinaturaTiposAccao() {
        return assinaturaTiposAccao;
    }

    public int listSize() {
        return list.size();
    }

    public List<Item> getList() {
        return list;
    }

    public boolean isOnline() {
        return this.isOnline;
    }

    public boolean apenasConsulta() {
        return apenasConsulta;
    }

    public boolean podeAlterarAssinatura() {
        // Example: an online signature with a loaded bitmap gives false. An offline one can always
        // be redrawn.
        return null == drawBitmap || !drawBitmap.hasBitmap() || !isOnline;
    }

    public boolean podeAlterarGPS() {
        return null == localizacao || !localizacao.hasLocation() || !isOnline;
    }

    /**
     * Type 1000 needs no explicit test here, because fetch and the dialogs never put it into
     * assinaturaTiposAccao, so the final contains check rejects it.
     */
    public boolean podeAssinar(final int tipoAccao_id) {
        if (id <= 0) {
            return false;
        }

        if (tiposAccaoExcluir.contains(tipoAccao_id)) { // ignorar para todos
            return false;
        }

        return assinaturaTiposAccao.contains(tipoAccao_id);
    }

    /**
     * Re-checks every precondition because the dialog callbacks call it long after assinar
     * returned. On success it links matching rows to this signature and stamps data_assin with the
     * current time. The "assinatura_id IS NULL" clause means rows already linked are left
     * untouched when this runs again. Returns -1 on rejected input, otherwise Database.update's
     * result.
     */
    private int assinarDados(final Integer tipoAccao_id) {
        if (id <= 0 || tipoAccao_id == null || tipoAccao_id.compareTo(0) <= 0 || tipoAccao_id.compareTo(1000) == 0 || !assinaturaTiposAccao.contains(tipoAccao_id)) {
            return -1;
        }

        final ContentValues cv = new ContentValues();
        cv.put("assinatura_id", id);
        cv.put("assinatura_servidor_id", servidorId);
        // The String cast selects the put(String, String) overload, so a null is stored. A bare
        // null would be ambiguous between the overloads.
        cv.put("assinatura_enviada", (String) null);
        cv.put("data_assin", DateTimeLocal.instance().str().dateTime());
        final String where = "criador = " + sqlString(exploracao.getNif()) + " AND expl = " + sqlString(exploracao.getMarca())
                + " AND data_acont_registo = " + sqlString(dataAcontecimento) + " AND tipo = " + tipoAccao_id
                + " AND assinatura_id IS NULL";
        return Database.instance(appCompatActivity).update("dados", where, cv);
    }

    private static String sqlString(final String value) {
        // String.valueOf turns a null value into the text "null" before quoting, so a null NIF,
        // marca or date is compared with the literal 'null', not with SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns -3 whenever the outcome is handed to a dialog or to AssinarRegistosActivity.
     * Otherwise it returns assinarDados' result.
     */
    public int assinar(final Integer tipoAccao_id) {
        if (tipoAccao_id == null || tipoAccao_id.compareTo(0) <= 0 || tipoAccao_id.compareTo(1000) == 0) {
            return -3; // não pode assinar/adicionar campos SIA
        }

        if (id <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(appCompatActivity);

            builder.setTitle(R.string.assinatura);
            builder.setMessage(appCompatActivity.getString(R.string.nao_existe_assinatura_definida_para_esta_exploracao_no_dia, dataAcontecimento));

            builder.setPositiveButton(R.string.criar, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // criar nova assinatura
                    AssinarRegistosActivity.open(appCompatActivity, exploracao.getNif(), exploracao.getMarca(), dataAcontecimento);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            });

            builder.show();
            return -3;
        }

        // The update runs before the date check, so records are linked even on the past-date path
        // that then opens the activity and returns -3.
        final int resultado = assinarDados(tipoAccao_id);

        final boolean isPastDate;
        // Only online signatures look at the date. Example: online with the event date yesterday
        // gives compareTo < 0, so the activity opens and -3 is returned. Offline signatures always
        // continue.
        if (isOnline) {
            final DateTimeLocal today = DateTimeLocal.instance();
            today.onlyDate_2();
            isPastDate = DateTimeLocal.instance(dataAcontecimento).compareTo(today) < 0;
        } else {
            isPastDate = false;
        }

        if (isPastDate) {
            AssinarRegistosActivity.open(appCompatActivity, exploracao.getNif(), exploracao.getMarca(), dataAcontecimento);
            return -3;
        }

        // assinarDados already ran above; this branch only reports its result and opens the
        // activity.
        if (assinaturaTiposAccao.contains(tipoAccao_id)) {
            AssinarRegistosActivity.open(appCompatActivity, exploracao.getNif(), exploracao.getMarca(), dataAcontecimento);

            if (resultado >= 0) {
                Toast.makeText(appCompatActivity, R.string.os_registos_foram_assinados, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(appCompatActivity, R.string.nao_foi_possivel_assinar_os_registos, Toast.LENGTH_SHORT).show();
            }
            return resultado;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(appCompatActivity);
            builder.setTitle(R.string.assinatura);
            builder.setMessage(R.string.este_tipo_de_acao_nao_esta_incluido_na_assinatura);
            builder.setPositiveButton(R.string.adicionar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Rebuilds the stored list with the new type appended. Example: [3, 7] plus 9
                    // gives "3;7;9", and an empty list plus 9 gives ";9".
                    String tiposAccao = "";
                    for (final Integer assinaturaTipoAccao : assinaturaTiposAccao) {
                        if (tiposAccao.isEmpty()) {
                            tiposAccao += assinaturaTipoAccao;
                        } else {
                            tiposAccao += ";" + assinaturaTipoAccao;
                        }
                    }
                    tiposAccao += ";" + tipoAccao_id;

                    final DateTimeLocal dataHoraAtual = DateTimeLocal.instance();

                    final ContentValues cv = new ContentValues();
                    cv.put("tipos_accao", tiposAccao);
                    cv.put("upload", true);
                    cv.put("data", dataHoraAtual.str().dateTime());
                    cv.put("timezone", dataHoraAtual.toString());
                    final int numLinhasAlt = Database.instance(appCompatActivity).update("dados_assinaturas", "_id = " + id, cv);
                    int resultado = -1;
                    // The type is added in memory before assinarDados because assinarDados rejects
                    // any type not in assinaturaTiposAccao.
                    if (numLinhasAlt > 0) {
                        assinaturaTiposAccao.add(tipoAccao_id);
                        resultado = assinarDados(tipoAccao_id);
                    } else {
                        // An Integer argument selects remove(Object), so this removes the value,
                        // not the element at that index.
                        assinaturaTiposAccao.remove(tipoAccao_id);
                    }
                    if (resultado >= 0) {
                        Toast.makeText(appCompatActivity, R.string.os_registos_foram_assinados, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(appCompatActivity, R.string.nao_foi_possivel_assinar_os_registos, Toast.LENGTH_SHORT).show();
                    }

                    dialog.dismiss();
                }
            });
            builder.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.editar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    AssinarRegistosActivity.open(appCompatActivity, exploracao.getNif(), exploracao.getMarca(), dataAcontecimento);
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        // Reached after the "adicionar" dialog is shown. The real outcome only arrives later in
        // its button callback.
        return -3;
    }

    /**
     * Form-driven variant. Returns -2 for a null form, an invalid type or no signature, 0 for an
     * ignored type, assinarDados' result for an included type, and -3 once the dialog is shown.
     * The dialog cannot be cancelled, so the user must pick adicionar, ignorar or editar.
     */
    public int assinar(final Formulario formulario) {
        // Stored before the null check so the "editar" callback opens the form from this call.
        this.formulario = formulario;
        if (formulario == null) {
            return -2;
        }

        final Integer tipoAccao_id = formulario.tipo;
        if (id <= 0 || tipoAccao_id == null || tipoAccao_id.compareTo(0) <= 0 || tipoAccao_id.compareTo(1000) == 0) {
            return -2;
        }

        if (tiposAccaoExcluir.contains(tipoAccao_id)) {
            return 0;
        }

        if (assinaturaTiposAccao.contains(tipoAccao_id)) {
            return assinarDados(tipoAccao_id);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(appCompatActivity);
        builder.setCancelable(false);

        builder.setTitle(R.string.assinatura);
        builder.setMessage(R.string.este_tipo_de_acao_nao_esta_incluido_na_assinatura);
        builder.setPositiveButton(R.string.adicionar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                String tiposAccao = "";
                for (final Integer assinaturaTipoAccao : assinaturaTiposAccao) {
                    if (tiposAccao.isEmpty()) {
                        tiposAccao += assinaturaTipoAccao;
                    } else {
                        tiposAccao += ";" + assinaturaTipoAccao;
                    }
                }
                tiposAccao += ";" + tipoAccao_id;

                final DateTimeLocal dataHoraAtual = DateTimeLocal.instance();

                final ContentValues cv = new ContentValues();
                cv.put("tipos_accao", tiposAccao);
                cv.put("upload", true);
                cv.put("data", dataHoraAtual.str().dateTime());
                cv.put("timezone", dataHoraAtual.toString());
                final int numLinhasAlt = Database.instance(appCompatActivity).update("dados_assinaturas", "_id = " + id, cv);
                int resultado = -1;
                if (numLinhasAlt > 0) {
                    assinaturaTiposAccao.add(tipoAccao_id);
                    resultado = assinarDados(tipoAccao_id);
                } else {
                    assinaturaTiposAccao.remove(tipoAccao_id);
                }
                if (resultado >= 0) {
                    Toast.makeText(appCompatActivity, R.string.os_registos_foram_assinados, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(appCompatActivity, R.string.nao_foi_possivel_assinar_os_registos, Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });
        // Later calls for this type then return 0 without asking again.
        builder.setNeutralButton(R.string.ignorar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                tiposAccaoExcluir.add(tipoAccao_id);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.editar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                AssinarRegistosActivity.open(AssinaturaDados.this.formulario);
                dialog.dismiss();
            }
        });
        builder.show();

        return -3;
    }

    /**
     * Joins the exploration label and the date with one space. An empty label gives just the date,
     * and an empty date returns the label unchanged, even if it is null.
     */
    public String getNifMarcaDataAcontecimento() {
        String s = exploracao.getNifMarcaExtras(appCompatActivity);
        if (dataAcontecimento != null && !dataAcontecimento.isEmpty()) {
            if (s != null && !s.isEmpty()) {
                s = s + ' ' + dataAcontecimento;
            } else {
                s = dataAcontecimento;
            }
        }
        return s;
    }

    public Exploracao getExploracao() {
        return exploracao;
    }

    public String getDataAcontecimento() {
        return dataAcontecimento;
    }

    public boolean isToday() {
        final String today = DateTimeLocal.instance().str().date();
        // Plain text comparison, so it matches only when dataAcontecimento uses the same format as
        // DateTimeLocal's str().date().
        return dataAcontecimento != null && today != null && dataAcontecimento.equalsIgnoreCase(today);
    }

    public DrawBitmap getAssinatura() {
        return drawBitmap;
    }

    public Localizacao getLocalizacao() {
        return localizacao;
    }

    public int getTotalRegistos() {
        return totalRegistos;
    }

    public int getId() {
        return id;
    }

    public Integer getServidorId() {
        return servidorId;
    }

    public void setId(final long id) {
        // Narrowing cast: a long beyond the int range wraps to a different value.
        this.id = (int) id;
    }

    public boolean hasId() {
        return id > 0;
    }

    /**
     * Returns one row per parametros entry. The LEFT JOIN keeps types that have no records. A
     * record counts if it belongs to this exploration and type and either has the event date or is
     * already linked to this signature. totalPorAssinar sums a 0/1 test, so a type with no
     * matching record gets 0, since the null d._id makes the test 0. Types <= 0 and type 1000 are
     * dropped after the query.
     */
    public List<TipoAccao> fetchTiposAccao() {
        this.tiposAccaoDisponiveis.clear();

        final Records rows = Database.instance(appCompatActivity).query("SELECT p._id, p.titulo, COUNT(d._id) AS totalRegistos, SUM(d._id IS NOT NULL AND IFNULL(d.assinatura_id, 0) = 0) AS totalPorAssinar FROM parametros AS p" +
                " LEFT JOIN dados AS d ON d.criador = " + sqlString(exploracao.getNif()) + " AND d.expl = " + sqlString(exploracao.getMarca()) + " AND d.tipo = p._id AND (d.data_acont_registo = " + sqlString(dataAcontecimento) + " OR d.assinatura_id = " + this.id + ")" +
                " GROUP BY p._id, p.titulo" +
                " ORDER BY p.titulo");

        if (rows != null && rows.size() > 0) {
            for (Record r : rows) {
                final TipoAccao accao = new TipoAccao();
                accao.id = r.getAsInt("_id");
                accao.titulo = r.getOpt("titulo");
                accao.totalRegistos = r.getAsInt("totalRegistos");
                accao.totalPorAssinar = r.getAsInt("totalPorAssinar");

                if (accao.id > 0 && accao.id != 1000) {
                    tiposAccaoDisponiveis.add(accao);
                }
            }
        }

        return tiposAccaoDisponiveis;
    }

    /**
     * Rebuilds list and totalRegistos from records linked to this signature. With no signature it
     * leaves both empty, not even the title entry.
     */
    public void fetchDados() {
        this.list.clear();
        this.totalRegistos = 0;
        if (this.id <= 0) {
            return; // não existe assinatura vinculada
        }

        this.list.add(titulo);

        // The tp1000 join brings campo1 from the same animal's type-1000 plan row as sia. The
        // INNER JOIN drops records whose tipo has no parametros row, so 'Desconhecido' only
        // replaces a null titulo.
        final String SQL = "SELECT d.*," +
                " tp1000.campo1 AS sia," +
                " IFNULL(p.titulo, 'Desconhecido') AS titulo" +
                " FROM dados AS d" +
                " LEFT JOIN planos AS tp1000 ON tp1000.tipo = 1000 AND tp1000.criador = d.criador AND tp1000.expl = d.expl AND tp1000.animal = d.animal" +
                " INNER JOIN parametros AS p ON d.tipo = p._id" +
                " WHERE d.assinatura_id = " + this.id +
                " ORDER BY d.tipo, d.data_insert"
                ;

        final Records rows = Database.instance(appCompatActivity).query(SQL);
        if (rows != null && rows.size() > 0) {
            // Ordering by d.tipo keeps each type's records together, so a header is added only
            // when the type differs from the previous row's. A fresh TipoAccao is the value the
            // first row is compared against.
            TipoAccao current = new TipoAccao();
            for (Record r : rows) {
                final TipoAccao tipoAccao = new TipoAccao(r);
                if (current.compareTo(tipoAccao) != 0) {
                    current = tipoAccao;
                    this.list.add(current);
                }

                final Registo registo = new Registo(r);
                this.list.add(registo);

                // Counts records under the current header, separately from the overall total
                // below.
                current.totalRegistos++;
                // totalRegistos is reset at the start of each call.
                totalRegistos++;

                if (registo.assinaturaEnviada() && tipoAccao.id > 0 && tipoAccao.id != 1000 && !dadosAssinadosTiposAccao.contains(tipoAccao.id)) {
                    dadosAssinadosTiposAccao.add(tipoAccao.id);
                }
            }
        }
    }

    /**
     * Does nothing unless there is an activity, an exploration with an id and a non-empty date. It
     * reads the row with campo IS NULL for that exploration and date. assinaturaTiposAccao is not
     * cleared, so a second call merges types, and repeats are skipped.
     */
    public void fetch() {
        if (appCompatActivity == null || exploracao == null || !exploracao.hasId() || dataAcontecimento == null || dataAcontecimento.isEmpty()) {
            return;
        }

        final Record row = Database.instance(appCompatActivity).simple("SELECT * FROM dados_assinaturas WHERE criador = " + sqlString(exploracao.getNif()) + " AND expl = " + sqlString(exploracao.getMarca()) + " AND data_acont = " + sqlString(dataAcontecimento) + " AND campo IS NULL");

        if (row != null && row.size() > 0) {
            this.id = row.getAsInt("_id");
            this.servidorId = row.getAsInteger("servidor_id");
            this.isOnline = row.getAsBoolean("is_online");

            DateTimeLocal todayDateTime = DateTimeLocal.instance();
            todayDateTime.onlyDate_2();
            DateTimeLocal dataAcontecimentoDateTime = DateTimeLocal.instance(dataAcontecimento);
            dataAcontecimentoDateTime.onlyDate_2();
            // Both dates are cut to the day, so this is true only for an online signature whose
            // event date is before today.
            this.apenasConsulta = isOnline && dataAcontecimentoDateTime.compareTo(todayDateTime) < 0;

            final String assinatura = row.get("assinatura_local");
            // assinatura_local is a file path; DrawBitmap loads the image only if that file
            // exists.
            this.drawBitmap = new DrawBitmap(assinatura);

            final Double lat = row.getAsDouble("lat");
            final Double lng = row.getAsDouble("long");
            final String morada = row.get("morada");
            final String cod_postal = row.get("cod_postal");
            final String localidade = row.get("localidade");
            final String pais = row.get("pais");
            this.localizacao = new Localizacao(appCompatActivity, lat, lng, morada, cod_postal, localidade, pais);

            // Example: "3;7;1000;3" adds 3 and 7. 1000, the repeat of 3, and entries not > 0 are
            // skipped.
            final String[] tiposAccao = row.getOpt("tipos_accao").split(";");
            for (int i = 0, size = tiposAccao != null ? tiposAccao.length : 0; i < size; i++) {
                final int tipoAccao = TextUtil.toInt(tiposAccao[i]);
                if (tipoAccao > 0 && tipoAccao != 1000 && !assinaturaTiposAccao.contains(tipoAccao)) {
                    assinaturaTiposAccao.add(tipoAccao);
                }
            }
        }
    }
}
