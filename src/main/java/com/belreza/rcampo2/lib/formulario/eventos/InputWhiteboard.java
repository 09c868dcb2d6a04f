/*
 * Attaches a free-hand drawing to a form field, keeping the image file through DrawBitmap and its
 * row in the dados_assinaturas table. The button shows whether a drawing exists. A click opens a
 * preview with close, delete and edit, or starts the Whiteboard activity with request code 963.
 * set receives a file path and inserts or updates the row. New rows are written with is_temp = 1:
 * afterInsert and afterUpdate mark all such rows permanent when the form record is saved, while
 * onInitialize and onClear delete the leftover rows together with their files.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.activities.assinatura.DrawBitmap;
import com.belreza.rcampo2.activities.whiteboard.Whiteboard;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.io.File;

public class InputWhiteboard extends FormularioCampoParametro {

    /**
     * Current drawing file, or null when the field has none.
     */
    private DrawBitmap drawBitmap;
    /**
     * The dados_assinaturas row of drawBitmap, or null before a row is written or loaded.
     */
    private Record record;

    public InputWhiteboard(FormularioCampo formularioCampo, String tipo, Record argumentos, Record parametro) {
        super(formularioCampo, tipo, argumentos, parametro);
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        formularioCampo.setCampoVisible(false);
        formularioCampo.setCheckBoxVisible(false);
        formularioCampo.setButtonMinusVisible(false);
        formularioCampo.setButtonPlusVisible(false);
        updateButton();
        formularioCampo.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVisualization;

                // The field is view-only when the separator or the button is locked, or when the
                // row is marked is_online; then the preview offers only Close, and a click on an
                // empty field does nothing.
                isVisualization = formularioCampo.isSeparadorLock() ||
                        formularioCampo.isButtonLock();
                if (isVisualization || (record != null && record.getAsBoolean("is_online"))) {
                    isVisualization = true;
                }
                if (drawBitmap != null && drawBitmap.has()) {
                    LayoutInflater layoutInflater = LayoutInflater.from(formulario);
                    View dialogView = layoutInflater.inflate(R.layout.input_assinatura, null);
                    ImageView imageView = (ImageView) dialogView.findViewById(R.id.imagem);
                    imageView.setImageBitmap(drawBitmap.getBitmap());
                    AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
                    builder.setTitle(R.string.whiteboard);
                    builder.setView(dialogView);
                    builder.setNeutralButton(R.string.fechar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    if (!isVisualization) {
                        builder.setNegativeButton(R.string.apagar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (drawBitmap != null) {
                                    drawBitmap.deleteFile();
                                    drawBitmap = null;
                                }
                                // Delete removes both the file and its row at once, whether or not
                                // the row was still temporary.
                                if (record != null && record.size() > 0) {
                                    formulario.database.delete("dados_assinaturas", "_id = " + record.getAsInt("_id"));
                                    record = null;
                                }
                                updateButton();
                                formulario.toastLong(R.string.eliminado);
                                dialog.dismiss();
                            }
                        });
                    }
                    if (!isVisualization) {
                        builder.setPositiveButton(R.string.editar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Edit also passes the current file path under "whiteboard",
                                // unlike the launch below for an empty field.
                                Intent intent = new Intent(formulario, Whiteboard.class);
                                intent.putExtra("campo", formularioCampo.getCampoName());
                                intent.putExtra("whiteboard", drawBitmap.getAbsolutePath());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                formulario.startActivityForResult(intent, 963);
                                dialog.dismiss();
                            }
                        });
                    }
                    builder.show();
                } else if (!isVisualization) {
                    // With no drawing, the Whiteboard starts with only the field name.
                    Intent intent = new Intent(formulario, Whiteboard.class);
                    intent.putExtra("campo", formularioCampo.getCampoName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    formulario.startActivityForResult(intent, 963);
                }
            }
        });
        // The registration comes before the cleanup, so it still happens when the query below
        // returns null and the method returns early.
        formulario.formularioTipoAccao.addAfterEvent(this);
        // Drops every temporary row with a non-empty campo, from any field, together with its
        // file: these are drawings that afterInsert or afterUpdate never made permanent.
        Records list = formulario.database.query("SELECT * FROM dados_assinaturas WHERE campo IS NOT NULL AND campo <> '' AND is_temp = 1");
        if (list == null) {
            return;
        }
        for (Record record : list) {
            File file = record.getAsFile("assinatura_local");
            if (file != null && file.isFile() && file.exists()) {
                file.delete();
            }
            formulario.database.delete("dados_assinaturas", "_id = " + record.getAsInt("_id"));
        }
    }

    /**
     * Records the drawing at absolutePath, with null counting as empty. If the path holds an
     * image, the known row is updated in place or else a new one is inserted, and record is
     * re-read from the table. If it does not, any file and row of this field are deleted. The
     * button is refreshed in both cases.
     */
    public void set(String absolutePath) {
        int last_id = 0;
        absolutePath = absolutePath == null ? "" : absolutePath;
        // The path comparison ignores case; with the same path the file is kept, because the new
        // DrawBitmap below points at it.
        if (drawBitmap != null && drawBitmap.has() && !drawBitmap.getAbsolutePath().equalsIgnoreCase(absolutePath)) {
            drawBitmap.deleteFile();
            drawBitmap = null;
        }
        drawBitmap = new DrawBitmap(absolutePath);
        if (drawBitmap.has()) {
            DateTimeLocal now = DateTimeLocal.instance();
            ContentValues contentValues = new ContentValues();
            // These key columns match the ones onLoad filters on, so the row can be found again
            // for this form record and field.
            contentValues.put("criador", formulario.exploracao.optNif());
            contentValues.put("expl", formulario.exploracao.optMarca());
            contentValues.put("tipos_accao", formulario.tipo);
            contentValues.put("data_acont", formulario.dataAcontecimento);
            contentValues.put("animal", formulario.getAnimalId());
            contentValues.put("dia_sequencia", formulario.formularioRegisto.diaSequencia);
            contentValues.put("campo", formularioCampo.getCampoName());
            contentValues.put("assinatura_local", drawBitmap.getAbsolutePath());
            contentValues.put("data_assin", now.str().dateTime());
            contentValues.put("is_online", false);
            contentValues.put("upload", true);
            contentValues.put("is_temp", true);
            contentValues.put("data", now.str().dateTime());
            contentValues.put("timezone", now.toString());
            if (record != null && record.size() > 0) {
                last_id = record.getAsInt("_id");
            }
            if (last_id > 0) {
                // The row keeps its is_temp, so a drawing already saved with the form stays saved.
                contentValues.remove("is_temp");
                formulario.database.update("dados_assinaturas", "_id = " + last_id, contentValues);
                record = formulario.database.simple("SELECT * FROM dados_assinaturas WHERE _id = " + last_id);
            } else {
                // A new row starts with is_temp = 1 and stays temporary until afterInsert or
                // afterUpdate runs.
                long insertId = formulario.database.insert("dados_assinaturas", contentValues);
                record = formulario.database.simple("SELECT * FROM dados_assinaturas WHERE _id = " + insertId);
            }
            updateButton();
        } else {
            // drawBitmap was just assigned, so deleteFile is called on the new path as well.
            if (drawBitmap != null) {
                drawBitmap.deleteFile();
                drawBitmap = null;
            }
            if (record != null) {
                File file = record.getAsFile("assinatura_local");
                if (file != null && file.isFile() && file.exists()) {
                    file.delete();
                }
                formulario.database.delete("dados_assinaturas", "_id = " + record.getAsInt("_id"));
                record = null;
            }
            updateButton();
        }
    }

    @Override
    public void onClear() {
        super.onClear();
        if (drawBitmap != null) {
            drawBitmap.deleteFile();
            drawBitmap = null;
        }
        if (record != null) {
            File file = record.getAsFile("assinatura_local");
            if (file != null && file.isFile() && file.exists()) {
                file.delete();
            }
            formulario.database.delete("dados_assinaturas", "_id = " + record.getAsInt("_id"));
            record = null;
        }
        Records list = formulario.database.query("SELECT * FROM dados_assinaturas WHERE campo IS NOT NULL AND campo <> '' AND is_temp = 1");
        if (list == null) {
            return;
        }
        for (Record record : list) {
            File file = record.getAsFile("assinatura_local");
            if (file != null && file.isFile() && file.exists()) {
                file.delete();
            }
            formulario.database.delete("dados_assinaturas", "_id = " + record.getAsInt("_id"));
        }
    }

    @Override
    public void afterInsert(long registoId, ContentValues contentValues, long idFormularioRegisto) {
        ContentValues contentValues1 = new ContentValues();
        contentValues1.put("is_temp", false);
        String where;
        where = "campo IS NOT NULL AND campo <> '' AND is_temp = 1";
        formulario.database.update("dados_assinaturas", where, contentValues1);
        drawBitmap = null;
        record = null;
    }

    @Override
    public void afterUpdate(long idFormularioRegisto, ContentValues contentValues) {
        ContentValues contentValues1 = new ContentValues();
        contentValues1.put("is_temp", false);
        String where;
        where = "campo IS NOT NULL AND campo <> '' AND is_temp = 1";
        formulario.database.update("dados_assinaturas", where, contentValues1);
        drawBitmap = null;
        record = null;
    }

    @Override
    public void afterDelete(long registoId, long idFormularioRegisto) {
        if (drawBitmap != null) {
            drawBitmap.deleteFile();
            drawBitmap = null;
        }
        if (record != null) {
            File file = record.getAsFile("assinatura_local");
            if (file != null && file.isFile() && file.exists()) {
                file.delete();
            }
            formulario.database.delete("dados_assinaturas", "_id = " + record.getAsInt("_id"));
            record = null;
        }
    }

    @Override
    public void onLoad() {
        // Filters on the same columns that set writes, so the row found belongs to this form
        // record and field; only the first match is used.
        String where = "criador = '" + formulario.exploracao.optNif() + "' AND " +
                "expl = '" + formulario.exploracao.optMarca() + "' AND " +
                "tipos_accao = '" + formulario.tipo + "' AND " +
                "data_acont = '" + formulario.dataAcontecimento + "' AND " +
                "animal = '" + formulario.getAnimalId() + "' AND " +
                "dia_sequencia = " +  formulario.formularioRegisto.diaSequencia + " AND " +
                "campo = '" + formularioCampo.getCampoName() + "'";
        record = formulario.database.simple("SELECT * FROM dados_assinaturas WHERE " + where + " LIMIT 1");
        if (record != null && record.size() > 0) {
            drawBitmap = new DrawBitmap(record.getOpt("assinatura_local"));
            // A row whose file no longer holds an image is deleted along with the file, and the
            // field then shows as empty.
            if (drawBitmap.has()) {
                updateButton();
            } else {
                drawBitmap.deleteFile();
                drawBitmap = null;
                File file = record.getAsFile("assinatura_local");
                if (file != null && file.isFile() && file.exists()) {
                    file.delete();
                }
                formulario.database.delete("dados_assinaturas", "_id = " + record.getAsInt("_id"));
                record = null;
                updateButton();
            }
        } else {
            drawBitmap = null;
            record = null;
            updateButton();
        }
    }

    /**
     * Makes the button visible and syncs it with drawBitmap: with a drawing, the field value
     * becomes "1" with the anotado text and the colored icon; without one, it becomes "" with
     * por_anotar and the gray icon. When getButton returns null, nothing after making the button
     * visible happens, including the field value.
     */
    private void updateButton() {
        Button btnWhiteboard;
        Drawable drawable;

        formularioCampo.setButtonVisible(true);
        btnWhiteboard = formularioCampo.getButton();
        if (btnWhiteboard == null) {
            return;
        }
        drawable = null;
        if (drawBitmap != null && drawBitmap.has()) {
            formularioCampo.set("1");
            btnWhiteboard.setText(R.string.anotado);
            drawable = formulario.getResources().getDrawable(R.drawable.icons8_notes);
        } else {
            formularioCampo.set("");
            btnWhiteboard.setText(R.string.por_anotar);
            drawable = formulario.getResources().getDrawable(R.drawable.icons8_notes_gray);
        }
        btnWhiteboard.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
    }
}
