/*
 * Adapts the generic form to lab-analysis records by reading three fields by name, looking up a
 * reference date in the local dados table, and handing candidate animals and their groups to a
 * VacasCandidataveisPrenhez helper. initialize must run before afterLoad and validar, because it
 * fills the field references those methods dereference. populate and the reload menu item both ask
 * the helper for data, and afterCreateGrupos appends the helper's groups to the base ones. The
 * menu item in menuItem is shared state: setMenuItem shows it, afterLoad hides it while a record
 * is loaded, and clear shows it again.
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.analisesLaboratoriais;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.grupo.Grupos;
import com.belreza.rcampo2.lib.formulario.tipoAccao.FormularioTipoAccao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.List;

public class FormularioAnalisesLaboratoriais extends FormularioTipoAccao {

    private FormularioCampo formularioCampoAmostra;
    private FormularioCampo formularioCampoDataHora;
    private FormularioCampo formularioCampoTestePrenhez;
    private VacasCandidataveisPrenhez candidataveisPrenhez;
    /**
     * Returns the first date found among the reference date from getContrasteDataAcontecimento,
     * the form's own dataAcontecimento, and today's date. Today is also returned when formulario,
     * its exploracao or the exploracao id is missing.
     */
    public static String getDataAcontecimento(Formulario formulario) {
        String data = DateTimeLocal.instance().str().date();
        if (
                formulario != null &&
                formulario.exploracao != null &&
                formulario.exploracao.hasId()
        )
        {
            String v = getContrasteDataAcontecimento(formulario);
            if (v != null && !v.isEmpty()) {
                return v;
            }
            if (formulario.dataAcontecimento != null && !formulario.dataAcontecimento.isEmpty()) {
                return formulario.dataAcontecimento;
            }
        }

        return data;
    }

    /**
     * Searches dados rows of this exploracao, matched by nif and marca, with tipo 710. The first
     * query takes the latest data_acont not after today among rows with total_envios 0 and
     * status_sync 1. When that finds nothing, the second query takes the earliest data_acont among
     * rows whose DATE(data) is today or later. Returns null when neither query finds a value, or
     * when the exploracao has no id.
     */
    public static String getContrasteDataAcontecimento(Formulario formulario) {
        if (
                formulario != null &&
                formulario.exploracao != null &&
                formulario.exploracao.hasId()
        ) {
            String hoje = DateTimeLocal.instance().str().date();
            // sqlEscapeString returns the value already wrapped in single quotes with inner quotes
            // doubled, so nif and marca are joined into the SQL without further quoting.
            String nif = DatabaseUtils.sqlEscapeString(String.valueOf(formulario.exploracao.getNif()));
            String marca = DatabaseUtils.sqlEscapeString(String.valueOf(formulario.exploracao.getMarca()));
            String valor = formulario.database.single("SELECT data_acont FROM dados WHERE criador = "+nif+" AND expl = "+marca+" AND tipo = 710 AND data_acont <= '"+hoje+"' AND total_envios = 0 AND status_sync = 1 ORDER BY data_acont DESC LIMIT 1");
            if (valor != null && !valor.isEmpty()) {
                return valor;
            } else {
                valor = formulario.database.single("SELECT data_acont FROM dados WHERE criador = "+nif+" AND expl = "+marca+" AND tipo = 710 AND '"+hoje+"' <= DATE(data) ORDER BY data_acont ASC LIMIT 1");
                if (valor != null && !valor.isEmpty()) {
                    return valor;
                }
            }
        }
        return null;
    }

    /**
     * Only set by setMenuItem, and only for the recarregar_prenhez item; afterLoad and clear need
     * it to be set before they run.
     */
    private MenuItem menuItem;
    /**
     * Computed once in initialize and may be null when no matching row exists.
     */
    private String contrasteDataAcontecimento;


    public FormularioAnalisesLaboratoriais(Formulario formulario) {
        super(formulario);
        // Created here rather than in initialize, so populate and afterCreateGrupos can reach the
        // helper even before the fields are read.
        this.candidataveisPrenhez = new VacasCandidataveisPrenhez(formulario);
    }

    @Override
    public void initialize() {
        super.initialize();
        formularioCampoAmostra = formulario.formularioCampos.getCampo("campo1");
        formularioCampoDataHora = formulario.formularioCampos.getCampo("campo2");
        formularioCampoTestePrenhez = formulario.formularioCampos.getCampo("campo3");
        this.contrasteDataAcontecimento = getContrasteDataAcontecimento(formulario);
        // The helper receives the reference date even when it is null.
        candidataveisPrenhez.contrasteAmostras(this.contrasteDataAcontecimento);
    }

    @Override
    public void populate() {
        candidataveisPrenhez.requestBovinfor();
    }

    @Override
    public Grupos afterCreateGrupos(Grupos grupos) {
        // A null or empty list leaves grupos unchanged; otherwise the helper's groups are added
        // after the base groups.
        List<GrupoMotivo> grupoMotivos = candidataveisPrenhez.getGrupos();
        if (grupoMotivos != null && grupoMotivos.size() > 0) {
            for (GrupoMotivo grupo : grupoMotivos) {
                grupos.adiciona(grupo);
            }
        }
        return grupos;
    }

    @Override
    public void afterLoad() {
        super.afterLoad();
        this.menuItem.setVisible(false);
        // campo3 is forced to true and locked so the user cannot change it; validar sets it to
        // true again before saving.
        formularioCampoTestePrenhez.set(true);
        formularioCampoTestePrenhez.setLock(true);
        String animalId = formulario.getAnimalId();
        Sugerida sugerida = candidataveisPrenhez.get(animalId);

        // Both values are used without null checks, so optValue and getContrasteAmostra must
        // return non-null strings.
        String amostra = formularioCampoAmostra.optValue();
        String contrasteAmostra = candidataveisPrenhez.getContrasteAmostra(animalId);
        if (amostra.isEmpty() && !contrasteAmostra.isEmpty()) {
            formularioCampoAmostra.set(contrasteAmostra);
        }
        // Because && binds tighter than ||, the toast shows when the field was empty and has just
        // been prefilled, or when both values exist and match ignoring case. For example, field
        // "a12" with helper sample "A12" shows the toast, while "A13" against "A12" shows nothing
        // and keeps the field.
        if (
                amostra.isEmpty() && !contrasteAmostra.isEmpty() ||
                !amostra.isEmpty() && !contrasteAmostra.isEmpty() &&
                        amostra.equalsIgnoreCase(contrasteAmostra)
        ) {
            formulario.toast(R.string.amostra_recolhida_em_contraste, Toast.LENGTH_LONG);
        }

        // The dialog appears only for an unsaved record whose animal has an entry with a date set
        // to a day other than today.
        if (
            !formulario.formularioRegisto.hasId() &&
            sugerida != null && sugerida.data.hasDateTime() &&
            !sugerida.data.isDateToday()
        ) {
            String msg = formulario.getString(R.string.a_data_pedida_para_teste_foi_em_data, sugerida.data.str().date()) +
                "\n\n" + formulario.getString(R.string.pretende_registar_pedido);
            AlertDialog.Builder builder = new AlertDialog.Builder(formulario);

            // Not cancelable, so the dialog can only close through one of its two buttons.
            builder.setCancelable(false);
            builder.setTitle(R.string.atencao);
            builder.setMessage(msg);
            // The positive button only dismisses the dialog and keeps the form; the negative
            // button also clears it.
            builder.setPositiveButton(R.string.registar_pedido, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    formulario.clear();
                }
            });
            builder.show();
        }
    }

    @Override
    public void setMenuItem(MenuItem menuItem) {
        if (menuItem == null) {
            return;
        }
        // Items with any other id are ignored and are not stored.
        if (menuItem.getItemId() == R.id.recarregar_prenhez) {
            this.menuItem = menuItem;
            this.menuItem.setVisible(true);
            this.menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    FormularioAnalisesLaboratoriais.this.candidataveisPrenhez.requestBovinfor();
                    // Returning false does not mark the click as consumed, so the platform goes on
                    // with its normal menu handling.
                    return false;
                }
            });
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Undoes the hiding done in afterLoad.
        this.menuItem.setVisible(true);
    }

    @Override
    public boolean validar() {
        // Sets campo3 again before the base validation, so the saved value is always true.
        formularioCampoTestePrenhez.set(true);
        return super.validar();
    }

    @Override
    public boolean podeSincronizarEfetivoNoArranque() {
        return false;
    }
}
