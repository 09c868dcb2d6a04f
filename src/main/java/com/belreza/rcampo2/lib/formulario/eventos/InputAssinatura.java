/*
 * Attaches a captured signature image to a form field and keeps it in step with rows of the
 * dados_assinaturas table. The field's input is hidden and replaced by a button; a click either
 * opens the drawing activity or shows the saved signature with close, delete and edit options. set
 * stores or replaces the image file and its row, marked temporary. afterInsert and afterUpdate
 * clear that flag when the form is saved, while onClear, afterDelete and initialization remove
 * files and rows. updateButton keeps the field's own value at "1" when a signature exists and
 * empty otherwise.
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
import com.belreza.rcampo2.activities.assinatura.AssinaturaActivity;
import com.belreza.rcampo2.activities.assinatura.DrawBitmap;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.io.File;

public class InputAssinatura extends FormularioCampoParametro {

    /**
     * Current signature image; null, or one whose file is missing, means no signature.
     */
    private DrawBitmap drawBitmap;
    /**
     * Row of dados_assinaturas for this field, loaded by onLoad or written by set; null once
     * deleted or after the form is saved.
     */
    private Record record;

    public InputAssinatura(FormularioCampo formularioCampo, String args, Record tipoRecord, Record campoRecord) {
        super(formularioCampo, args, tipoRecord, campoRecord);
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        // Only the button stays visible, so the field changes only through the signature flow.
        formularioCampo.setCampoVisible(false);
        formularioCampo.setCheckBoxVisible(false);
        formularioCampo.setButtonMinusVisible(false);
        formularioCampo.setButtonPlusVisible(false);
        // drawBitmap is still null here, so this sets the unsigned caption and an empty field
        // value.
        updateButton();
        formularioCampo.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing is blocked when the separator or the button is locked or the stored row
                // is marked online; viewing an existing signature is still allowed.
                boolean disabled = formularioCampo.isSeparadorLock() || formularioCampo.isButtonLock() || (record != null && record.getAsBoolean("is_online"));
                if(drawBitmap != null && drawBitmap.has()) {
                    // With an existing image, the click shows it in a dialog instead of opening
                    // the drawing screen.
                    View v = LayoutInflater.from(formulario).inflate(R.layout.input_assinatura, null);

                    ImageView imgView = (ImageView)v.findViewById(R.id.imagem);
                    imgView.setImageBitmap(drawBitmap.getBitmap());

                    AlertDialog.Builder builder = new AlertDialog.Builder(formulario);
                    builder.setTitle(R.string.assinatura);
                    builder.setView(v);
                    builder.setNeutralButton(R.string.fechar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    if(!disabled) {
                        builder.setNegativeButton(R.string.apagar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (drawBitmap != null) {
                                    // Removes both the file and the row, then refreshes the button
                                    // so the field value returns to empty.
                                    drawBitmap.deleteFile();
                                    drawBitmap = null;
                                }
                                if (record != null && record.size() > 0) {
                                    formulario.database.delete("dados_assinaturas", "_id = " + record.getAsInt("_id"));
                                    record = null;
                                }
                                updateButton();
                                formulario.toastLong(R.string.assinatura_eliminada);
                                dialogInterface.dismiss();
                            }
                        });
                    }
                    if(!disabled) {
                        builder.setPositiveButton(R.string.editar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(formulario, AssinaturaActivity.class);
                                intent.putExtra("campo", formularioCampo.getCampoName());
                                // Unlike the first capture below, the current file path is sent
                                // along with the field name.
                                intent.putExtra("assinatura", drawBitmap.getAbsolutePath());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The same request code is used here and for a first capture.
                                formulario.startActivityForResult(intent, 852);
                                dialogInterface.dismiss();
                            }
                        });
                    }
                    builder.show();
                    return;
                }
                // Without an image, a click starts a fresh capture unless editing is blocked, in
                // which case it does nothing.
                if(!disabled) {
                    Intent intent = new Intent(formulario, AssinaturaActivity.class);
                    intent.putExtra("campo", formularioCampo.getCampoName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    formulario.startActivityForResult(intent, 852);
                }
            }
        });
        // Registers this parameter for the form's after-events, the hooks overridden further down.
        formulario.formularioTipoAccao.addAfterEvent(this);
        // apagar assinaturas desnecessárias do local
        Records records = formulario.database.query("SELECT * FROM dados_assinaturas WHERE campo IS NOT NULL AND campo <> '' AND is_temp = 1");
        if(records != null) {
            for(Record r : records) {
                File f = r.getAsFile("assinatura_local");
                if (f != null && f.isFile() && f.exists()) {
                    f.delete();
                }
                formulario.database.delete("dados_assinaturas", "_id = "+r.getAsInt("_id"));
            }
        }
    }

    /**
     * A null path is treated as an empty one, which falls into the branch that clears the
     * signature.
     */
    public void set(String filename) {
        if(filename == null) {
            filename = "";
        }
        // A different existing file is removed before the new one takes its place; the same path
        // is kept, so the new DrawBitmap still finds it.
        if(drawBitmap != null && drawBitmap.has() && !drawBitmap.getAbsolutePath().equalsIgnoreCase(filename)) {
            drawBitmap.deleteFile();
            drawBitmap = null;
        }
        drawBitmap = new DrawBitmap(filename);
        // When the file exists, the row is updated if one is already loaded for this field and
        // inserted otherwise. It is then read back so record holds the stored columns, including
        // _id.
        if(drawBitmap.has()) {
            DateTimeLocal currentDateTime = DateTimeLocal.instance();
            ContentValues contentValues = new ContentValues();
            contentValues.put("criador", formulario.exploracao.optNif());
            contentValues.put("expl", formulario.exploracao.optMarca());
            contentValues.put("tipos_accao", formulario.tipo);
            contentValues.put("data_acont", formulario.dataAcontecimento);
            contentValues.put("animal", formulario.getAnimalId());
            contentValues.put("dia_sequencia", formulario.formularioRegisto.diaSequencia);
            contentValues.put("campo", formularioCampo.getCampoName());
            contentValues.put("assinatura_local", drawBitmap.getAbsolutePath());
            contentValues.put("data_assin", currentDateTime.str().dateTime());
            contentValues.put("is_online", false);
            contentValues.put("upload", true);
            contentValues.put("is_temp", true); // o evento aftersave altera
            contentValues.put("data", currentDateTime.str().dateTime());
            contentValues.put("timezone", currentDateTime.toString());
            // Zero means no row yet; a loaded row whose _id is not positive is also treated as
            // new.
            int primaryKey = 0;
            if(record != null && record.size() > 0) {
                primaryKey = record.getAsInt("_id");
            }
            if(primaryKey > 0) {
                formulario.database.update("dados_assinaturas", "_id = "+primaryKey, contentValues);
                record = formulario.database.simple("SELECT * FROM dados_assinaturas WHERE _id = "+primaryKey);
            }
            else {
                long id = formulario.database.insert("dados_assinaturas", contentValues);
                record = formulario.database.simple("SELECT * FROM dados_assinaturas WHERE _id = " + id);
            }
            updateButton();
        }
        else {
            // A path with no file clears both the image and its row, leaving the field unsigned.
            if(drawBitmap != null) {
                drawBitmap.deleteFile();
                drawBitmap = null;
            }
            if(record != null) {
                File f = record.getAsFile("assinatura_local");
                if (f != null && f.isFile() && f.exists()) {
                    f.delete();
                }
                formulario.database.delete("dados_assinaturas", "_id = "+record.getAsInt("_id"));
                record = null;
            }
            updateButton();
        }
    }

    @Override
    public void onClear() {
        // Besides this field's own file and row, every temporary row of any field is deleted, the
        // same sweep as at initialization.
        super.onClear();
        if(drawBitmap != null) {
            drawBitmap.deleteFile();
            drawBitmap = null;
        }
        if(record != null) {
            File f = record.getAsFile("assinatura_local");
            if (f != null && f.isFile() && f.exists()) {
                f.delete();
            }
            formulario.database.delete("dados_assinaturas", "_id = " + record.getAsInt("_id"));
            record = null;
        }
        // apagar assinaturas desnecessárias do local
        Records records = formulario.database.query("SELECT * FROM dados_assinaturas WHERE campo IS NOT NULL AND campo <> '' AND is_temp = 1");
        if(records != null) {
            for(Record r : records) {
                File f = r.getAsFile("assinatura_local");
                if (f != null && f.isFile() && f.exists()) {
                    f.delete();
                }
                formulario.database.delete("dados_assinaturas", "_id = "+r.getAsInt("_id"));
            }
        }
    }

    @Override
    public void afterInsert(long primaryKey, ContentValues contentValues, long animalId) {
        // After the form is saved, every temporary signature row, not only this field's, becomes
        // permanent. The references are then dropped so a later clear or delete does not remove
        // the saved signature.
        ContentValues values = new ContentValues();
        values.put("is_temp", false);
        formulario.database.update("dados_assinaturas", "campo IS NOT NULL AND campo <> '' AND is_temp = 1", values);
        drawBitmap = null;
        record = null;
    }

    @Override
    public void afterUpdate(long primaryKey, ContentValues contentValues) {
        // Same as afterInsert, for an updated form.
        ContentValues values = new ContentValues();
        values.put("is_temp", false);
        formulario.database.update("dados_assinaturas", "campo IS NOT NULL AND campo <> '' AND is_temp = 1", values);
        drawBitmap = null;
        record = null;
    }

    @Override
    public void afterDelete(long primaryKey, long animalId) {
        // After a save these references are null, so this removes something only if onLoad or set
        // has filled them again.
        if(drawBitmap != null) {
            drawBitmap.deleteFile();
            drawBitmap = null;
        }
        if(record != null) {
            File f = record.getAsFile("assinatura_local");
            if (f != null && f.isFile() && f.exists()) {
                f.delete();
            }
            formulario.database.delete("dados_assinaturas", "_id = " + record.getAsInt("_id"));
            record = null;
        }
    }

    @Override
    public void onLoad() {
        // The row is matched on criador, expl, tipos_accao, data_acont, animal, dia_sequencia and
        // campo, the same key columns that set writes.
        String query = "criador = '" + formulario.exploracao.optNif() + "' AND expl = '" + formulario.exploracao.optMarca() + "' AND tipos_accao = '" + formulario.tipo + "' AND data_acont = '" + formulario.dataAcontecimento + "' AND animal = '" + formulario.getAnimalId() + "' AND dia_sequencia = " + formulario.formularioRegisto.diaSequencia + " AND campo = '" + formularioCampo.getCampoName() + "'";
        record = formulario.database.simple("SELECT * FROM dados_assinaturas WHERE " + query + " LIMIT 1");
        if(record != null && record.size() > 0) {
            drawBitmap = new DrawBitmap(record.getOpt("assinatura_local"));
            if(drawBitmap.has()) {
                updateButton();
                return;
            }
            // A row whose file no longer exists is deleted together with any leftover file, so the
            // field shows as unsigned.
            drawBitmap.deleteFile();
            drawBitmap = null;
            File f = record.getAsFile("assinatura_local");
            if(f != null && f.isFile() && f.exists()) {
                f.delete();
            }
            formulario.database.delete("dados_assinaturas", "_id = "+record.getAsInt("_id"));
            record = null;
            updateButton();
            return;
        }
        drawBitmap = null;
        record = null;
        updateButton();
    }

    private void updateButton() {
        // Also writes the field value, "1" when an image exists and empty otherwise, so the value
        // mirrors the image state.
        formularioCampo.setButtonVisible(true);
        Button button = formularioCampo.getButton();
        // Without a button, only visibility is set and the field value is left untouched.
        if(button == null) {
            return;
        }
        Drawable caption;
        if(drawBitmap != null && drawBitmap.has()) {
            formularioCampo.set("1");
            button.setText(R.string.assinado);
            caption = formulario.getResources().getDrawable(R.drawable.icons8_signature_24_white);
        }
        else {
            formularioCampo.set("");
            button.setText(R.string.por_assinar);
            caption = formulario.getResources().getDrawable(R.drawable.icons8_signature_24_gray);
        }
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(caption, null, null, null);
    }
}
