/*
 * Keeps project images in step with the server, with each JSON record keyed by proj, tipo and ref.
 * A record either removes the projectos_logotipos row and its local file, or downloads the image
 * into the user's files directory and inserts or updates the row. greatest receives both dates
 * only when that database step succeeds.
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.DownloadFile;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.FileUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class ParametrosImagens extends SincronizacaoStepsHandler {

    /**
     * The directory prefix for downloaded images, read from the user's file system utility once,
     * at construction.
     */
    private String fileDir;

    public ParametrosImagens(Context context, User user, SincronizacaoContador contador){
        super(context, user, "projectos_logotipos_user", "projectos_logotipos", contador);
        setGroupKey(
            "grupo_parametros", "receber_parametros_imagens");
        setStartMessage(R.string.a_preparar_imagens);
        setProgressMessage(R.string.a_atualizar_imagens);

        this.fileDir = user.getFileSystemUtil().getFilesDir();
    }

    @Override
    public boolean onReceive(JSONObject jsonObject) throws Exception {
        String proj = jsonObject.optString("proj");
        String tipo = jsonObject.optString("tipo");
        String ref  = jsonObject.optString("ref");
        String url  = jsonObject.optString("url");
        DateTimeLisbon d  = DateTimeLisbon.instance(jsonObject.optString("data"));
        DateTimeLisbon dd = DateTimeLisbon.instance(jsonObject.optString("data_delete"));
        // sqlEscapeString wraps each value in single quotes and doubles any embedded quotes, so a
        // ref like a'b is matched as 'a''b'.
        String w   = "proj = "+DatabaseUtils.sqlEscapeString(proj)+" AND tipo = "+DatabaseUtils.sqlEscapeString(tipo)+" AND ref = "+DatabaseUtils.sqlEscapeString(ref);
        String sql = "SELECT * FROM projectos_logotipos WHERE " + w;

        Record logotipo = database.simple(sql);

        File actualfile = null;
        if(logotipo != null && logotipo.size() > 0)
            actualfile = logotipo.getAsFile("local_file");

        boolean succ = false;
        // A deletion date removes the rows, and the file recorded in local_file is removed only if
        // the delete reports zero or more.
        if(dd.hasDateTime()){
            succ = database.delete("projectos_logotipos", w) >= 0;
            if(succ) FileUtil.delete(actualfile);
        }else{
            // The three keys are joined directly onto fileDir; for example, proj P1, tipo logo and
            // ref 3 give fileDir + "P1_logo_3.png".
            String locFilePath = fileDir + proj + "_" + tipo + "_" + ref + ".png";
            File locFile = new File(locFilePath);
            // A key containing segments such as ../ could resolve outside fileDir, so such records
            // are refused before anything is downloaded or written.
            if(!isInsideFilesDir(locFile))
                return false;

            ContentValues map = new ContentValues();
            map.put("proj",  proj);
            map.put("tipo",  tipo);
            map.put("ref",   ref);
            map.put("url",   url);
            map.put("local_version",   jsonObject.optString("version"));
            map.put("local_file",      locFilePath);
            map.put("download_date",   DateTimeLisbon.instance().str().dateTime());
            map.put("active", jsonObject.optInt("active", 1));
            map.put("data", d.str().dateTime());
            map.put("timezone", d.toString());

            boolean down = new DownloadFile(url, locFile).download();
            // After a successful download, an existing row is updated in place; otherwise a new
            // row is inserted. A failed download removes the row, the old file and the local file,
            // and succ stays false.
            if(down && logotipo != null && logotipo.size() > 0){
                // keep only the existing row, removing duplicates for the same key
                database.delete("projectos_logotipos", w + " AND _id <> " + logotipo.getAsInt("_id"));
                succ = database.update("projectos_logotipos", w, map) > 0;
                // The old file is removed only when its path differs, because deleting the same
                // path would remove the image just downloaded.
                if(succ && !FileUtil.equalPath(actualfile, locFile)) FileUtil.delete(actualfile);

            }else if(down && (logotipo == null || logotipo.size() == 0)){
                succ = database.insert("projectos_logotipos", map) > 0;

            }else if(!down){
                if(database.delete("projectos_logotipos", w) >= 0) FileUtil.delete(actualfile);
                FileUtil.delete(locFile);
            }
        }

        if(succ){
            greatest(d);
            greatest(dd);
        }

        return succ;
    }

    private boolean isInsideFilesDir(File file) throws IOException {
        // An empty fileDir is treated as the current directory. Canonical paths resolve ..
        // segments before the two paths are compared.
        File base = new File(fileDir.isEmpty() ? "." : fileDir).getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator stops sibling directories from passing: with base /data/files the
        // prefix becomes /data/files/, so /data/filesX/a.png is rejected.
        if(!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
}
