/*
 * Downloads a document from a configured address into a temporary file, renames it to the name in
 * the server's Content-Disposition header, and opens it in a PDF viewer or a share chooser.
 * Request parameters build up in an ordered map and are joined into a query string when the
 * download is prepared. download shows a progress dialog, and the dialog's show callback creates
 * and runs an AsyncTask. That task writes the file off the main thread and posts progress, path or
 * error messages to a Handler, which updates the dialog, launches the viewing intent or shows an
 * error toast. Cancelling the dialog cancels the task.
 */
package com.belreza.rcampo2.activities.registos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.util.DownloadFile;
import com.belreza.rcampo2.lib.util.FileManager;
import com.belreza.rcampo2.lib.util.FileSystemUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses set the address and parameters, then call download; the protected context, user and
 * servidorId are open to them.
 */
public class DownloadDocumentHandler {

    protected Context context;
    protected User user;

    private DownloadFile downloadFile;

    /**
     * Parâmetros a enviar no request do download. Permite que os parâmetros sejam associados com valor,
     * ficar a null ou ter apenas a chave numa cadeia de caracteres separadas por '&'
     */
    private LinkedHashMap<String, String> params = new LinkedHashMap<>();

    /**
     * Base URL; buildRequest appends '?' and then the joined parameters.
     */
    private String address;
    /**
     * Target of the download; it is replaced by the renamed file when the rename succeeds, and
     * onPostExecute reads it on the main thread.
     */
    private File temp;

    private ProgressDialog progressDialog;
    /**
     * Created only in the dialog's show callback, so it is null until then; both cancel handlers
     * check for that.
     */
    private AsyncTask asyncTask;
    /**
     * Used as the subject and title extras of the viewing intent and as the chooser title.
     */
    private String title;

    /**
     * The id last passed to download, kept for subclasses.
     */
    protected int servidorId;

    public DownloadDocumentHandler(Context context, String title) {
        this.context = context;
        this.user = User.instance(context);
        this.title = title;
    }

    public void clearParams(){
        params.clear();
    }

    /**
     * Converts with String.valueOf, so 42 is stored as "42".
     */
    public void setParam(String name, int value){
        setParam(name, String.valueOf(value));
    }

    /**
     * Stores a key with no value, which buildRequest writes without '='.
     */
    public void setParam(String name){
        setParam(name, null);
    }

    /**
     * Trims name and value; a null or blank name is ignored, and a null value stays null to mark a
     * key-only entry. Reusing a name replaces its value but keeps its first position in the
     * LinkedHashMap, so the query order follows first insertion.
     */
    public void setParam(String name, String value){
        name = name != null ? name.trim() : "" ;
        value = value != null ? value.trim() : null;

        if(name.isEmpty()) return;

        params.put(name, value);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    private String buildRequest(){
        String params = "";

        for(Map.Entry<String, String> entry: this.params.entrySet()){
            if(!params.isEmpty()){
                params += "&";
            }

            params += entry.getKey();

            if(entry.getValue() != null){
                params += "=" + entry.getValue();
            }
        }

        return address + "?" + params;
    }

    /**
     * Resolves both paths canonically, so '..' segments are collapsed, then checks that the file's
     * path starts with the directory path plus a separator. The separator stops /tmp/ab from
     * matching /tmp/a, and the directory itself does not match. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores the id, builds the dialog and its cancel handlers, and starts the task only once the
     * dialog is shown. It returns at once; results arrive later through handler.
     */
    public void download(int servidorId) {
        this.servidorId = servidorId;

        progressDialog = new ProgressDialog(context);
        // Starts with an empty percentage; handler replaces it as progress arrives.
        progressDialog.setMessage(context.getString(R.string.a_descarregar_aguarde, ""));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (asyncTask != null) {
                    // cancel(true) interrupts the background thread, and a cancelled AsyncTask
                    // skips onPostExecute, so no path or error message is posted.
                    asyncTask.cancel(true);
                }
                dialog.dismiss();
            }
        });

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (asyncTask != null) {
                    asyncTask.cancel(true);
                }
                dialog.dismiss();
            }
        });

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // A new task is built on each show, replacing the previous reference.
                asyncTask = new AsyncTask() {
                    @Override
                    protected void onPreExecute() {
                        // onPreExecute runs on the main thread before doInBackground, so the temp
                        // file and the request exist before the background work starts.
                        FileSystemUtil fileSystemUtil = user.getFileSystemUtil();
                        temp = fileSystemUtil.createTempFile(4, "temp", ".pdf");

                        String request = buildRequest();

                        downloadFile = new DownloadFile(request, temp, new DownloadFile.Listener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onProgress(int totalSize, int downloaded, float percentage) {
                                // Posts a message holding only "percentage", so handleMessage
                                // updates the dialog text.
                                Message message = handler.obtainMessage();
                                message.getData().putFloat("percentage", percentage);
                                handler.sendMessage(message);
                            }

                            @Override
                            public void onFinish(File downloadedPath, boolean isError) {
                                // Dismisses the dialog whether or not the download failed; the
                                // error is reported from onPostExecute.
                                progressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // A failed download ends the task with false, which onPostExecute turns
                        // into an error message.
                        if (!downloadFile.download()) {
                            return false;
                        }

                        // The pattern below keeps the text after filename=" up to the closing
                        // quote, e.g. attachment; filename="guia.pdf" gives guia.pdf.
                        String filename = downloadFile.getHeader("Content-Disposition");

                        /**
                         * Renomeia o ficheiro com o nome indicado no content-disposition.
                         * <b>Nota:</b> Caso o content-disposition não tenha nome, o ficheiro temporário
                         * é apagado.
                         */
                        filename = TextUtil.regex(filename, "(?<=filename=\").+(?<!\")");
                        // With no name the downloaded file is deleted, and the else branch returns
                        // false, which leads to the error toast.
                        if((filename == null || filename.isEmpty()) && temp != null && temp.isFile() && temp.exists()){
                            temp.delete();
                        }

                        if(filename != null && !filename.isEmpty()){
                            // The new name comes from the server; isInsideDir rejects names that
                            // resolve outside the temp directory, such as ../x.pdf.
                            File dir = new File(user.getFileSystemUtil().getTempDir());
                            File favDir = new File(dir, filename);

                            // If the check or the rename fails, temp still points at the original
                            // file and the task still returns true, so that file opens under its
                            // temp name.
                            if(isInsideDir(dir, favDir) && temp.renameTo(favDir)){
                                temp = favDir;
                            }

                            return true;
                        }else{
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        Message message = handler.obtainMessage();
                        // Even on true, a path is sent only when temp is an existing file;
                        // otherwise an error flag is sent.
                        if(Boolean.TRUE.equals(result) && temp.isFile() && temp.exists()){
                            message.getData().putString("path", temp.getAbsolutePath());
                        }else{
                            message.getData().putBoolean("error", true);
                        }

                        handler.sendMessage(message);
                    }
                };
                asyncTask.execute();
            }
        });

        progressDialog.show();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object. Each
     * message carries percentage, path or error, and each branch returns once it has handled its
     * key. A message with an error flag, or anything else not handled, falls through to the toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();

            // Atualiza o progresso do download
            if (data.containsKey("percentage")) {
                Float percentage = msg.getData().getFloat("percentage", -1f);

                // A negative percentage or a missing dialog skips the update. The size check below
                // then returns for a message holding only the percentage, so it never reaches the
                // toast.
                if (percentage >= 0 && progressDialog != null) {
                    String percentageStr = TextUtil.toPercentage(percentage);
                    progressDialog.setMessage(context.getString(R.string.a_descarregar_aguarde, percentageStr));
                    return;
                }

                if (data.size() <= 1) {
                    return;
                }
            }

            // Abre o file
            if (data.containsKey("path")) {
                String path = msg.getData().getString("path", "");
                if (path != null && !path.isEmpty()) {

                    File file = new File(path);
                    // FileManager turns the file into a Uri that the viewing app is given read
                    // access to.
                    Uri uri = FileManager.getUriForFile(context, file);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TITLE, title);
                    // The same Uri goes in as data, stream and output, and the flag grants read
                    // access to it.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
                    // When no app can view a PDF, the intent becomes ACTION_SEND wrapped in a
                    // chooser titled with title, so the file can be shared instead.
                    if (resInfoList.size() <= 0) {
                        intent.setAction(Intent.ACTION_SEND);
                        intent = Intent.createChooser(intent, title);
                    }

                    // Permission is granted on the final intent, which may be the chooser.
                    FileManager.grantPermission(context, intent, uri);
                    context.startActivity(intent);

                    return;
                }

                // A path message with an empty path and no other keys is ignored silently.
                if (data.size() <= 1) {
                    return;
                }
            }

            // Show toast de erro
            if (progressDialog != null) {
                // cancel fires the dialog's cancel listener, which also cancels the task if it is
                // still set.
                progressDialog.cancel();
            }
            Toast.makeText(context, R.string.ocorreu_um_erro, Toast.LENGTH_LONG).show();
        }
    };
}
