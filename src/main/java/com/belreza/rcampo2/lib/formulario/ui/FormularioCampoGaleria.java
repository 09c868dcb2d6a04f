/*
 * Keeps the photos in the dados_fotografias table in step with the form record they belong to.
 * Photos taken while a record is being edited carry is_temp = 1. After a save, afterInsertOrUpdate
 * stamps those photos, and any already matched to the record, with its ids and clears the flag.
 * afterDelete either deletes matching photos or unlinks them, and clear discards pending temporary
 * photos. Each method reads the form's current farm, type, event date and record objects when
 * called, so it must run after those are set.
 */
package com.belreza.rcampo2.lib.formulario.ui;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class FormularioCampoGaleria {
    private Formulario formulario;

    public FormularioCampoGaleria(Formulario formulario) {
        this.formulario = formulario;
    }

    /**
     * Deletes every temporary photo, whatever its farm or type, and always reports true.
     */
    public boolean clear() {
        Galeria.apagarSqlFilter(formulario.database, "is_temp = 1");
        
        return true;
    }

    public boolean afterInsertOrUpdate() {
        String criador = formulario.exploracao.getNif();
        String expl = formulario.exploracao.getMarca();
        int tipo = formulario.tipo;
        String dataAcont = formulario.dataAcontecimento;
        String animal = formulario.getAnimalId();
        int diaSequencia = formulario.formularioRegisto.getDiaSequencia();
        long dadoId = formulario.formularioRegisto.getId();
        Integer dadoTempId = formulario.formularioRegistoTemporario.getId();
        int sequencia = formulario.formularioRegistoTemporario.getDadoTempSequencia();
        
        DateTimeLocal dateTimeLocal = DateTimeLocal.instance();
        
        // Matched rows become permanent (is_temp 0) and are linked to both the saved record id and
        // the temporary record id, together with the save moment and its time zone.
        ContentValues values = new ContentValues();
        values.put("dado_id", dadoId);
        values.put("dado_temp_id", dadoTempId);
        values.put("sequencia", sequencia);
        values.put("data_acont", dataAcont);
        values.put("animal", animal);
        values.put("dia_sequencia", diaSequencia);
        values.put("is_temp", 0);
        values.put("data", dateTimeLocal.str().dateTime());
        values.put("timezone", dateTimeLocal.toString());

        String sqlWhere = "is_temp = 1";

        // SQL gives AND priority over OR, so this reads as is_temp = 1 OR (same event date AND
        // same sequence). The date and sequence arm is added only when there is a date and a
        // positive sequence.
        if (dataAcont != null && !dataAcont.isEmpty() && sequencia > 0) {
            sqlWhere = "is_temp = 1 OR data_acont = " + literal(dataAcont) + " AND sequencia = " + sequencia + "";
        }

        if (dadoTempId != null && dadoTempId.compareTo(0) > 0) {
            sqlWhere += " OR dado_temp_id = " + dadoTempId;
        }

        // The owner, farm and type conditions wrap the whole OR group in parentheses, so every arm
        // stays limited to this farm and form type, and rows whose ref is 'animal' are never
        // touched. Example: sequencia 3, dadoTempId 7 and dadoId 12 give (is_temp = 1 OR
        // data_acont = … AND sequencia = 3 OR dado_temp_id = 7 OR dado_id = 12).
        String filter = "criador = " + literal(criador) + " AND expl = " + literal(expl) + " AND tipo = " + tipo + " AND ref <> 'animal' AND (" + ((dadoId > 0) ? sqlWhere + " OR dado_id = " + dadoId : sqlWhere) + ")";
        int updated = formulario.database.update("dados_fotografias", filter, values);

        // Zero matched rows still counts as success; only a negative count from the update gives
        // false.
        return (updated >= 0);
    }

    public void afterDelete(boolean eliminar) {
        String criador = formulario.exploracao.getNif();
        String expl = formulario.exploracao.getMarca();
        int tipo = formulario.tipo;
        String dataAcont = formulario.dataAcontecimento;

        String sqlWhere = "is_temp = 1";

        // For a record still held as temporary, photos are matched by its sequence, its temporary
        // id, its animal and day sequence, and its stored record id.
        if (formulario.formularioRegistoTemporario.isTemporario()) {
            int sequencia = formulario.formularioRegistoTemporario.getDadoTempSequencia();
            Integer dadoTempId = formulario.formularioRegistoTemporario.getId();
            String dadoAnimal = formulario.formularioRegistoTemporario.getDadoAnimalId();
            int dadoDiaSequencia = formulario.formularioRegistoTemporario.getDadoDiaSequencia();
            int fotoId = formulario.formularioRegistoTemporario.getDadoId();

            if (dataAcont != null && !dataAcont.isEmpty() && sequencia > 0) {
                sqlWhere = "is_temp = 1 OR data_acont = " + literal(dataAcont) + " AND sequencia = " + sequencia + "";
            }

            if (dadoTempId != null && dadoTempId.compareTo(0) > 0) {
                sqlWhere += " OR dado_temp_id = " + dadoTempId;
            }

            // Adds an arm for photos of the same animal and day sequence on the event date. It
            // needs a date, a non-empty animal and a positive day sequence.
            if (dataAcont != null && dadoAnimal != null && !dadoAnimal.isEmpty() && dadoDiaSequencia > 0) {
                sqlWhere += " OR data_acont = " + literal(dataAcont) + " AND animal = " + literal(dadoAnimal) + " AND dia_sequencia = " + dadoDiaSequencia;
            }

            String filter = "criador = " + literal(criador) + " AND expl = " + literal(expl) + " AND tipo = " + tipo + " AND ref <> 'animal' AND (" + ((fotoId > 0) ? sqlWhere + " OR dado_id = " + fotoId : sqlWhere) + ")";

            // With eliminar set, the matched photos are deleted. Otherwise they are kept but
            // unlinked from the record and the animal, and their day sequence is reset to 0.
            if (eliminar)
                Galeria.apagarSqlFilter(formulario.database, filter);
            else {
                ContentValues values = new ContentValues();
                values.put("dado_id", (String)null);
                values.put("animal", (String)null);
                values.put("dia_sequencia", 0);
                formulario.database.update("dados_fotografias", filter, values);
            }
        } else {
            // For a saved record, photos are matched by animal and day sequence on the event date,
            // or by the record id, and are always deleted.
            String animal = formulario.getAnimalId();
            int diaSequencia = formulario.formularioRegisto.getDiaSequencia();
            long dadoId = formulario.formularioRegisto.getId();

            if (dataAcont != null && animal != null && !animal.isEmpty() && diaSequencia > 0) {
                sqlWhere = "is_temp = 1 OR data_acont = " + literal(dataAcont) + " AND animal = " + literal(animal) + " AND dia_sequencia = " + diaSequencia;
            }

            String filter = "criador = " + literal(criador) + " AND expl = " + literal(expl) + " AND tipo = " + tipo + " AND ref <> 'animal' AND (" + ((dadoId > 0) ? sqlWhere + " OR dado_id = " + dadoId : sqlWhere) + ")";
            
            Galeria.apagarSqlFilter(formulario.database, filter);
        }
    }

    /**
     * Escapes and quotes a value as an SQL text literal. A null value is first turned into the
     * text null, then quoted.
     */
    private static String literal(String valor) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(valor));
    }
}
