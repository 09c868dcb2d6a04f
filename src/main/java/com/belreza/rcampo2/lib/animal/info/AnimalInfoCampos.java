package com.belreza.rcampo2.lib.animal.info;

import android.database.Cursor;

import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.DatabaseCore;
import com.belreza.rcampo2.lib.util.FormularioFunctionsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Informação de animal mostra campos específicos do formulário.
 * Exclui campos sem titulo ou campos existentes no ecrã de informação do animal.
 */
public class AnimalInfoCampos {
    /**
     * Field names hidden from the info screen. No name appears twice.
     */
    private List<String> excluir = new ArrayList<>();

    public AnimalInfoCampos(User user) {
        DatabaseCore database = user.getDatabase();

        // exclui campos de informação existente
        Cursor cursor = database.cursor("SELECT campo FROM parametros_animal_info");
        if (cursor != null) {
            for (int c = 0; c < cursor.getCount(); c++) {
                cursor.moveToPosition(c);
                // Names go through parseCampoNome and trim, so they match the normalised names
                // checked in inclui and exclui.
                String campo = FormularioFunctionsUtil.parseCampoNome(cursor.getString(0));
                campo = campo != null ? campo.trim() : "";
                if (!campo.isEmpty() && !excluir.contains(campo)) excluir.add(campo);
            }
            cursor.close();
        }

        // exclui campos do formulário sem titulo
        cursor = database.cursor("SELECT * FROM parametros WHERE _id = 1000 LIMIT 1");
        if (cursor != null) {
            cursor.moveToFirst();
            for (int c = 1; c <= Formulario.FORMULARIO_MAXIMO_CAMPOS; c++) {
                // A row-less result stops the loop before any column is read. moveToFirst must
                // come first so getString reads that row.
                if (cursor.getCount() == 0) break;
                String campo = "campo" + c;
                // Columns campo1 to campoN hold the field titles. A column with a blank title is
                // excluded under its column name.
                String titulo = cursor.getString(cursor.getColumnIndex(campo));
                titulo = titulo != null ? titulo.trim() : "";
                if (titulo.isEmpty() && !excluir.contains(campo)) excluir.add(campo);
            }
            cursor.close();
        }
    }

    public boolean inclui(String campo) { return this.inclui(false, campo); }

    public boolean inclui(String... campos) { return this.inclui(false, campos); }

    public boolean inclui(boolean todos, String... campos) {
        if (campos == null || campos.length == 0) return false;

        // percorre lista de camopos para inclusão
        boolean existe = false;
        for (String campo : campos) {
            campo = FormularioFunctionsUtil.parseCampoNome(campo);
            campo = campo != null ? campo.trim() : "";
            existe = !campo.isEmpty() && !excluir.contains(campo);
            // se qualquer um existe, lista existe
            if (existe && !todos) return true;
            // todos e não existe um campo, lista não existe
            if (!existe && todos) return false;
        }
        return existe;
    }

    public boolean exclui(String campo) { return this.exclui(false, campo); }

    /**
     * The reverse of inclui: a blank name counts as excluded. A null or empty list gives true.
     */
    public boolean exclui(boolean todos, String... campos) {
        if (campos == null || campos.length == 0) return true;

        // percorre lista de camopos para exclusão
        boolean existe = false;
        for (String campo : campos) {
            campo = FormularioFunctionsUtil.parseCampoNome(campo);
            campo = campo != null ? campo.trim() : "";
            existe = campo.isEmpty() || excluir.contains(campo);
            // se qualquer um existe, lista existe
            if (existe && !todos) return true;
            // todos e não existe um campo, lista não existe
            if (!existe && todos) return false;
        }
        return existe;
    }
}
