/*
 * Lets the user pick one or more records from a multi-selection list and prints them one by one,
 * asking before each next record. show() uses the cached documents list or calls fetch() when it
 * is null, then opens the dialog. On submit, the chosen records go into selected and printing
 * starts at the 1-based index current. print() asks the PrinterJobListener to build a PrinterJob
 * for each record, and every finished job leads to a prompt whose buttons print, skip or cancel.
 * These callbacks all share selected and current; every end, cancel or failure resets them to null
 * and -1, which resume() checks before printing the record at current again.
 */
package com.belreza.rcampo2.hardware.printers.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.ui.alertsdialog.AlertsDialogListSelection;

import java.util.ArrayList;

public class Documents
{
    public Activity activity;
    public Context context;
    public Database database;
    public User user;
    public String criador;
    public String exploracao;
    public int tipo;
    public String dataAcontecimento;
    public String numeroTalao;
    public String listTitle = null;
    /**
     * Cached list offered in the dialog; show() calls fetch() only while this is null.
     */
    public Records documents;
    /**
     * Records chosen in the dialog for the current print run, or null when no run is active.
     */
    public Records selected;
    /**
     * 1-based position in selected of the record being printed, or -1 once a run has ended.
     */
    public int current;
    public ArrayList<String> dadoIds;
    /**
     * May be null, in which case print() prints nothing and just clears the run state.
     */
    private PrinterJobListener printerJobListener;
    private AlertsDialogListSelection dialogListSelection;

    /**
     * onCreateDocument builds the job for one record, and null means the record cannot be printed.
     * getTitle and getMessage supply the prompt text shown before the next record, with a 1-based
     * index and count equal to selected.size().
     */
    public interface PrinterJobListener
    {
        PrinterJob onCreateDocument(Documents documents, Record document);
        String getTitle(Documents documents, Record selected, int index, int count);
        String getMessage(Documents documents, Record selected, int index, int count);
    }

    public Documents(Activity activity, String criador, String exploracao, int tipo,
                     String dataAcontecimento, String numeroTalao, @Nullable PrinterJobListener printerJobListener)
    {
        this.activity = activity;
        // An Activity is a Context, so setTitle(int) resolves string resources through the same
        // activity.
        this.context = activity;
        this.criador = criador;
        this.exploracao = exploracao;
        this.tipo = tipo;
        this.dataAcontecimento = dataAcontecimento;
        this.numeroTalao = numeroTalao;
        this.printerJobListener = printerJobListener;
        user = User.instance(activity);
        database = user.getDatabase();
    }

    public void setDadoIds(ArrayList<String> ids) {
        this.dadoIds = ids;
    }

    /**
     * Clears both lists and returns null, so show() with no documents assigned ends in the "cannot
     * show the list" toast.
     */
    public Records fetch() {
        documents = null;
        selected = null;
        return null;
    }

    public void setTitle(int resId) {
        listTitle = context.getString(resId);
    }

    public void setTitle(String title) {
        listTitle = title;
    }

    public void show() {
        if (documents == null) {
            documents = fetch();
        }

        // Drops any earlier selection so a new dialog never continues an old run.
        selected = null;

        if (documents != null && documents.size() > 0)
        {
            dialogListSelection = new AlertsDialogListSelection(activity, listTitle,
                R.string.escolha_uma_ou_varias_opcoes, documents);
            dialogListSelection.setAsMultiSelection(true);
            dialogListSelection.setListener(new AlertsDialogListSelection.Listener()
            {
                @Override
                public boolean shouldSelect (int pos, Record record, boolean willBeChecked)
                {
                    boolean check = true;
                    // For this project and entity, a record with an empty doc_id returns false
                    // here and so stays unchecked.
                    if (user.isProjetoEntidade("ia", "LUSOGENES")
                        && record.getOpt("doc_id").isEmpty())
                    {
                        check = false;
                        if (!willBeChecked) {
                            Toast.makeText(activity, R.string.tem_de_emitir_o_documento_sellavia,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    return check;
                }

                @Override
                public void onSubmit (int pos, String value, String description, Record record,
                    String displayValue, Records selectedDocuments)
                {
                    // Starts at 1 because current is 1-based; print() reads element current - 1.
                    selected = selectedDocuments;
                    current = 1;
                    print(current);
                }
            });
            dialogListSelection.show();
            dialogListSelection.setPositiveMessage(R.string.imprimir);
        }
        else {
            Toast.makeText(activity, R.string.nao_e_possivel_mostrar_a_lista, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prints the record at current again when a run is still pending with an index in range. For
     * example, with three selected records and current 2, the second record is printed again;
     * otherwise the run state is cleared.
     */
    public void resume()
    {
        if (selected != null && selected.size() > 0
            && current > 0 && current <= selected.size() )
        {
            print(current);
        }
        else {
            selected = null;
            current = -1;
        }
    }

    private void print(int index)
    {
        // Stored before any checks so the job callbacks and button handlers all read the same
        // position.
        current = index;
        if (printerJobListener != null)
        {
            if (selected != null && selected.size() > 0
                && current > 0 && current <= selected.size())
            {
                // Converts the 1-based index to a list position: current 1 reads element 0.
                Record doc = selected.get(current - 1);
                PrinterJob printerJob = printerJobListener.onCreateDocument(this, doc);
                if (printerJob != null)
                {
                    // The job listener supplies empty title and message texts and asks for errors
                    // to be shown.
                    printerJob.start(1, new PrinterJob.Listener() {
                        @Override
                        public String getTitle (int copy, int copies) {
                            return "";
                        }

                        @Override
                        public String getMessage (int copy, int copies) {
                            return "";
                        }

                        @Override
                        public boolean shouldShowError() {
                            return true;
                        }

                        @Override
                        public void onFinish (boolean success)
                        {
                            // After a success, current points at the next record. After a failure
                            // it is left as is, and the else branch below clears the run.
                            if (success) {
                                current++;
                            }

                            // Ask before printing the next selected document
                            if (success && current <= selected.size())
                            {
                                // With two selected records, a first success gives current 2 ≤ 2
                                // and prompts for element 1. A second success gives 3 > 2 and ends
                                // the run.
                                Record doc = selected.get(current - 1);
                                String title = printerJobListener.getTitle(Documents.this,
                                    doc, current, selected.size());
                                String message = printerJobListener.getMessage(Documents.this,
                                    doc, current, selected.size());

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                // Not cancelable, so the prompt closes only through one of its
                                // three buttons, each of which either prints or sets the run
                                // state.
                                builder.setCancelable(false);
                                builder.setTitle(title);
                                builder.setMessage(message);
                                builder.setPositiveButton(R.string.imprimir, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick (DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Prints the record named in the prompt; its success leads
                                        // to the next prompt.
                                        print(current);
                                    }
                                });
                                builder.setNegativeButton(R.string.saltar, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick (DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Moves past the prompted record before printing. With
                                        // three records, current 2 becomes 3 and the third record
                                        // prints; current 3 becomes 4 and the run ends.
                                        if (++current <= selected.size()) {
                                            print(current);
                                        }
                                        else {
                                            selected = null;
                                            current = -1;
                                        }
                                    }
                                });
                                builder.setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick (DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Cancel abandons the remaining records of the run.
                                        selected = null;
                                        current = -1;
                                    }
                                });
                                builder.show();
                            }
                            else
                            {
                                // Reached after a failed job or once the last record has printed.
                                selected = null;
                                current = -1;
                            }
                        }
                    });

                }
                else
                {
                    // A record with no job stops the whole run, and no later selected record is
                    // printed.
                    Toast.makeText(activity, R.string.nao_foi_possivel_obter_o_documento,
                        Toast.LENGTH_SHORT).show();
                    selected = null;
                    current = -1;
                }
            }
            else {
                // An empty selection or an out-of-range index ends the run without printing.
                selected = null;
                current = -1;
            }
        }
        else {
            // With no listener, no job can be built, so the run is cleared at once.
            selected = null;
            current = -1;
        }
    }
}
