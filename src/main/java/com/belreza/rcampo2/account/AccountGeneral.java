/*
 * Keeps app-wide constants and a list of the two location permissions, maps raw form-field and
 * parameter name/value pairs to canonical type strings, and holds a device identifier.
 * ParseInputType and ParseTipoParametro share the same normalisation: the name and the value are
 * trimmed and lowercased, and only the first ';'-separated segment of the value is used. The
 * private general reader and the public general writer share one JSON file named GENERAL in the
 * app files directory. getUniqueId calls the reader and then the writer on that file, and caches
 * the result through SessionManager.
 */
package com.belreza.rcampo2.account;

import android.Manifest;
import android.content.Context;

import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The type Account general.
 */
public class AccountGeneral {
    /**
     * The constant permissions.
     */
    public static ArrayList<String> permissions = new ArrayList<>();
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The constant RCAMPO_WEBSITE_CONTACTOS.
     */
    public static String RCAMPO_WEBSITE_CONTACTOS = "https://www.agrofield.example/#contacts";
    /**
     * The constant PLAY_STORE_PACKAGE_ID.
     */
    public static String PLAY_STORE_PACKAGE_ID = "com.belreza.rcampo2";

    /**
     * The constant PLAY_STORE_URL.
     */
    public static String PLAY_STORE_URL = "https://play.google.com/store/apps/details?hl=pt&id=" + PLAY_STORE_PACKAGE_ID;

    /**
     * The constant GOOGLE_PLACES_URL.
     */
    public static String GOOGLE_PLACES_URL = "http://www.google.com/maps/place/";

    // Permissões de localização necessárias
    static {
        // Runs once at class load, so the list holds fine then coarse location before any code
        // reads it.
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Parse argumentos.
     *
     * @param argumentos the argumentos
     * @return the record
     */
    public static Record ParseArgumentos(String argumentos) {
        // Pieces keep their order, and empty pieces between separators are kept; String.split
        // drops only trailing empties, so "a;;b;" gives three entries: "a", "", "b".
        String[] args = TextUtil.trim(argumentos).split(";");
        Record parametros = new Record();
        for(int i=0; i<args.length; i++) {
            parametros.add(args[i]);
        }
        return parametros;
    }

    /**
     * Parse input type string.
     *
     * @param name  the name
     * @param value the value
     * @return the string
     */
    public static String ParseInputType(String name, String value) {
        // Both strings are lowercased, so matching ignores case; for example ("Input",
        // "Date;dd/mm") returns "date".
        name = TextUtil.trim(name).toLowerCase();
        String[] argumentos = TextUtil.trim(value).toLowerCase().split(";");
        // The guard is needed because a value made only of separators, such as ";", splits into an
        // empty array; an empty value splits into one empty string instead.
        String argumento0 = argumentos.length > 0 ? argumentos[0] : "";

        switch (name) {
            case "input":
                switch (argumento0) {
                    case "checkbox":
                    case "checkbox-lock":
                    case "checklist":
                    case "checklist-multi":
                    case "date":
                    case "date-time":
                    case "hidden":
                    case "input-number":
                    case "input-ultimas-ias":
                    case "input-barcode":
                    case "picklist":
                    case "photography":
                    case "timer":
                    case "curstamp":
                    case "curdate":
                    case "curtime":
                        return argumento0;
                }
                // An "input" whose subtype is not listed yields null rather than falling back to
                // "input".
                return null;
            case "selectbox":
            case "show-button":
            case "subformulario":
            case "gps":
            case "whiteboard":
            case "assinar":
                // These names are returned unchanged whatever the value holds.
                return name;
        }
        return null;
    }

    /**
     * Parse tipo parametro string.
     *
     * @param pname  the pname
     * @param pvalue the pvalue
     * @return the string
     */
    public static String ParseTipoParametro(String pname, String pvalue) {
        // Normalised like ParseInputType. The result is the value's first segment, the name
        // itself, or null.
        pname = TextUtil.trim(pname).toLowerCase();
        String[] argumentos = TextUtil.trim(pvalue).toLowerCase().split(";");
        String argumento0 = argumentos.length > 0 ? argumentos[0] : "";

        switch(pname) {
            case "input":
                switch (argumento0) {
                    case "balanca":
                    case "hidden":
                    case "leitura_chip":
                    case "lock":
                    case "replicate":
                    case "softlock":
                        return argumento0;
                }
                return null;
            // These are returned as pname regardless of value. "balanca", "leitura_chip" and
            // "lock" also appear as input subtypes, so ("lock", anything) and ("input", "lock")
            // both give "lock".
            case "agrupar":
            case "balanca":
            case "compare_period":
            case "compare_value":
            case "copy":
            case "decimal":
            case "defaul":
            case "escala":
            case "fieldfilled":
            case "hint":
            case "hipo":
            case "keyboard":
            case "label_info":
            case "leitura_chip":
            case "lock":
            case "lower":
            case "mask":
            case "msg":
            case "msg-inicial":
            case "nao-preencher":
            case "next":
            case "obri":
            case "oper":
            case "pesquisa":
            case "rever":
            case "show-hide":
            case "size_max":
            case "size_min":
            case "text_align":
            case "subformulario":
            case "subformulario_campo":
            case "subformulario_titulo":
            case "size_exact":
            case "softkeyboard":
            case "sugere_animal":
            case "sugerir_sias":
            case "upper":
            case "unique":
            case "val_data":
            case "val_sia":
                return pname;
            // "conta" never yields null: a listed subtype is returned, as in ("conta", "seq;5")
            // giving "seq"; anything else, even an empty value, gives "conta".
            case "conta":
                switch (argumento0) {
                    case "cum":
                    case "curtime_gravar":
                    case "dma":
                    case "gmds":
                    case "kit":
                    case "repeat":
                    case "seq":
                    case "seq_lga":
                    case "seq_adv":
                    case "seq_gravar":
                    case "seq-cond":
                    case "seq_campo":
                    case "conv-negativo":
                        return argumento0;
                    default:
                        return pname;
                }
            // "tipo" is accepted only with "int" or "date" and returns "tipo"; any other value
            // gives null.
            case "tipo":
                switch (argumento0) {
                    case "int":
                    case "date":
                        return pname;
                }
                return null;
        }

        return null;
    }

    /**
     * Reads the whole GENERAL file into a buffer sized from its length and parses it as JSON with
     * the platform default charset. A missing file, a read error or invalid JSON all end in an
     * empty object, so callers never receive null.
     */
    private static JSONObject general(Context context) {
        JSONObject general = null;

        try {
            File file = new File(context.getFilesDir(), "GENERAL");

            if(file.exists()) {
                RandomAccessFile f = new RandomAccessFile(file,"r");
                byte[] b         = new byte[(int)f.length()];
                f.readFully(b);
                f.close();
                String general_decrypted = new String(b);
                try {
                    general = new JSONObject(general_decrypted);
                } catch(Exception e) {
                    Logger.me(AccountGeneral.class, "general", e);
                }
            }
        }
        catch(Exception e) {
            Logger.me(AccountGeneral.class, "general", e);
        }

        if(general == null) {
            general = new JSONObject();
        }

        return general;
    }

    /**
     * General boolean.
     *
     * @param context the context
     * @param general the general
     * @return the boolean
     */
    public static boolean general(Context context, JSONObject general) {
        // FileOutputStream without append truncates, so the whole file is replaced by this object.
        // The bytes use the same default charset the reader decodes with. Any exception is logged
        // and reported as false.
        try {
            File file = new File(context.getFilesDir(), "GENERAL");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(general.toString().getBytes());
            }
            return true;
        } catch (Exception e) {
            Logger.me(AccountGeneral.class, "general", e);
        }
        return false;
    }

    /**
     * Gets unique id.
     *
     * @param context the context
     * @return the unique id
     */
    public static String getUniqueId(Context context) {
        // The lookup runs in order: the session value, then the GENERAL file, then a new random
        // UUID. A value found in the file is copied into the session so later calls stop at the
        // first step.
        SessionManager sm = new SessionManager(context);

        String unique_id = sm.getString("unique_id");

        if(unique_id != null && !unique_id.isEmpty()) {
            return unique_id;
        }

        JSONObject general = general(context);

        unique_id = general.optString("unique_id");

        if(unique_id != null && !unique_id.isEmpty()) {
            sm.put("unique_id", unique_id);
            return unique_id;
        }

        try {
            unique_id = UUID.randomUUID().toString();
            // The id is put into the object before the write; if general(context, general) returns
            // false, the session is left unchanged, so the next call generates a different UUID.
            general.put("unique_id", unique_id);

            if(general(context, general)) {
                sm.put("unique_id", unique_id);
                return unique_id;
            }
        } catch (Exception e) {
            Logger.me(AccountGeneral.class, "general", e);
        }

        // An empty string is returned only when generating or persisting a new id fails.
        return "";
    }
}
