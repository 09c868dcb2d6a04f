/*
 * Clears temporary data after first uploading it. A non-cancellable progress dialog is shown, and
 * its onShow starts an AsyncTask. The task zips the log files and the database file into split
 * parts, posts them with device details to the web service's /backups path, then deletes the zips
 * and temp folders and old database rows. Status strings are posted to the handler, which writes
 * them into the dialog. onPostExecute then closes the dialog and reports whether the upload got a
 * response.
 */
package com.belreza.rcampo2.lib.manutencao;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.database.DatabaseCore;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoFunctions;
import com.belreza.rcampo2.lib.util.FileSystemUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.joda.time.DateTime;

public class EnviarFicheirosTemporarios {
    private final User user;
    private final Context context;
    private final Handler handler;
    private final FileSystemUtil fileSystemUtil;
    /**
     * Lock object used only in onPostExecute.
     */
    private final Object object = new Object();
    private ProgressDialog progressDialog;
    private AsyncTask asyncTask;

    public EnviarFicheirosTemporarios(Context context) {
        this.context = context;
        this.user = User.instance(context);
        this.fileSystemUtil = user.getFileSystemUtil();
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Messages arriving after the dialog has closed, or whose obj is not a String, are
                // dropped.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    return;
                }
                if (message.obj == null || !(message.obj instanceof String)) {
                    return;
                }
                String value = String.valueOf(message.obj);
                progressDialog.setMessage(value);
            }
        };
    }

    public void cleanDatabase() {
        Logger.backtrace(EnviarFicheirosTemporarios.class);
        DatabaseCore databaseCore = user.getDatabase();
        databaseCore.setLog(true);
        // The cutoff is two months before now, inserted as a quoted yyyy-MM-dd literal into each
        // DELETE.
        DateTime dateTime = DateTime.now().minusMonths(2);
        String date = dateTime.toString("yyyy-MM-dd");
        String project = user.getProjeto();
        List<String> queries = new ArrayList<>();
        // Project "ia" adds no deletes, so only what getCreateIndexes returns for an empty list is
        // run; every other project removes old rows from dados, dados_fotografias and planos, each
        // under its own extra condition.
        switch (project) {
            case "ia":
                break;
            default:
                queries.add("DELETE FROM dados WHERE status_sync = 0 AND data_acont < '" + date + "'");
                queries.add("DELETE FROM dados_fotografias WHERE is_online = 1 AND data_acont < '" + date + "'");
                queries.add("DELETE FROM planos WHERE tipo <> 1000 AND data_acont < '" + date + "'");
                break;
        }
        queries = databaseCore.getCreateIndexes(queries);
        databaseCore.queries(queries);
        databaseCore.setLog(false);
    }

    public boolean delete(String dir) {
        return delete(new File(dir));
    }

    /**
     * Deletes recursively, children first, because a directory must be empty before it can be
     * deleted. The result reflects only the top item, so failures on children are not reported. A
     * null or missing path returns false.
     */
    public boolean delete(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.exists()) {
            if (fileOrDirectory.isFile()) {
                return fileOrDirectory.delete();
            } else if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                for (File childFile : files) {
                    delete(childFile);
                }
                return fileOrDirectory.delete();
            }
        }
        return false;
    }

    public void enviar() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.limpar_dados_temporarios);
        progressDialog.setMessage(context.getString(R.string.a_preparar));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // Collects only regular files directly inside the log root, not subfolders, and then
            // always appends the database file. A missing log folder therefore yields just the
            // database.
            private List<File> getFiles() {
                List<File> list = new ArrayList<>();
                File[] files = new File(fileSystemUtil.getLogRootDir()).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file != null && !file.isDirectory() && file.isFile()) {
                            list.add(file);
                        }
                    }
                }
                list.add(user.getDatabase().getFile());
                return list;
            }

            @Override
            public void onShow(DialogInterface dialogInterface) {
                asyncTask = new AsyncTask() {
                    private String response;

                    @Override
                    protected Object doInBackground(Object[] objects) {
                        Message message;
                        // Removes leftovers from an earlier run before building the new archive.
                        EnviarFicheirosTemporarios.this.delete(fileSystemUtil.getPublicDir() + File.separator + "zips");
                        EnviarFicheirosTemporarios.this.delete(fileSystemUtil.getPublicDir() + File.separator + "temp");
                        // The archive name carries only the day, so two runs on the same day use
                        // the same file name.
                        String destino = fileSystemUtil.getZipDir() + DateTime.now().toString("yyyyMMdd") + ".zip";
                        SincronizacaoFunctions.limparCacheFotografias(user);
                        try {
                            List<File> files = getFiles();
                            // The database is closed before zipping so its file is not written to
                            // while it is copied.
                            user.getDatabase().close();
                            ZipFile zipFile = new ZipFile(destino);
                            ZipParameters zipParameters = new ZipParameters();
                            // Partes de 50 MB
                            zipFile.createSplitZipFile(files, zipParameters, true,
                                    52428800L);
                            List<File> splitZipFiles = zipFile.getSplitZipFiles();
                            SincronizacaoFunctions sincronizacaoFunctions = new SincronizacaoFunctions(context, user,
                                    null);
                            Record record = new Record();
                            record.add("apagou_bd", 0);
                            record.add("rcversion", sincronizacaoFunctions.getAppVersion());
                            record.add("manufacturer", Build.MANUFACTURER);
                            record.add("model", Build.MODEL);
                            record.add("osversion", Build.VERSION.RELEASE);
                            record.add("screen", UIUtil.getScreenResolution(context));
                            record.add("google_account", user.getGoogleAccount());
                            record.add("version", sincronizacaoFunctions.getAppVersion());
                            record.add("unique_id", AccountGeneral.getUniqueId(context));
                            // The device details travel as one JSON string under the "info" POST
                            // field; rcversion and version carry the same value.
                            Record postParams = new Record().add("info", record.toJSON().toString());
                            message = handler.obtainMessage();
                            message.obj = context.getString(R.string.a_enviar_backups_aguarde);
                            handler.sendMessage(message);
                            // Any exception above leaves response null, which onPostExecute
                            // reports as failure.
                            response = sincronizacaoFunctions.getWebServerRequest().sendSplitZipFile(splitZipFiles, postParams,
                                    sincronizacaoFunctions.getWebServiceAddress() + "/backups");
                        } catch (Exception e) {
                            user.log(getClass(), "enviar", e);
                        }
                        // Cleanup runs whether the upload succeeded or not, including the database
                        // clean on this background thread.
                        message = handler.obtainMessage();
                        message.obj = (context.getString(R.string.a_eliminar_dados_temporarios));
                        handler.sendMessage(message);
                        EnviarFicheirosTemporarios.this.delete(fileSystemUtil.getPublicDir() + File.separator + "zips");
                        EnviarFicheirosTemporarios.this.delete(fileSystemUtil.getPublicDir() + File.separator + "temp");
                        EnviarFicheirosTemporarios.this.cleanDatabase();
                        return null;
                    }


                    @Override
                    protected void onPostExecute(Object o) {
                        synchronized (object) {
                            progressDialog.dismiss();
                            // Success is judged only by whether the upload returned a response,
                            // not by whether the deletions worked.
                            if (response != null) {
                                Toast.makeText(context, R.string.concluido, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, R.string.nao_foi_possivel_eliminar, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                };
                asyncTask.execute();
            }
        });
        progressDialog.show();
    }
}
