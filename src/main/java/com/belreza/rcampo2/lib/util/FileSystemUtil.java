package com.belreza.rcampo2.lib.util;

import android.content.Context;

import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Builds the app's storage paths under the app files folder, with most folders split per user as
 * <base>/<dir>/<userId>/. The two base paths are static, so every instance shares whatever the
 * last constructor with a non-null context set.
 */
public class FileSystemUtil {

    private Context context;
    private int userId;
    /**
     * Static, so they are shared by all instances and overwritten by each constructor that gets a
     * context.
     */
    private static String privateDir;
    private static String publicDir;

    /**
     * Informar os dados do usuário para identificar o local de armazenamento
     *
     * @param context
     * @param userId
     */
    public FileSystemUtil(Context context , int userId)
    {
        this.context = context;
        this.userId = userId;

        // With a null context the static paths keep their earlier values, or stay null if never
        // set, and then every getter returns null.
        if(this.context==null) return;

        // Define os diretórios privado e público da aplicação
        privateDir = context.getFilesDir().getAbsolutePath();
        // Both bases point to the same folder, Context.getFilesDir().
        publicDir = context.getFilesDir().getAbsolutePath();
    }

    /**
     * Deveolve o caminho do diretório público
     * @return
     */
    public String getPublicDir() {
        return publicDir;
    }

    /**
     * Retorna o caminho do diretório de assinaturas
     * @return
     */
    public String getAssinaturasDir()
    {
        String d = null;
        // Null until some instance has been built with a non-null context. This folder has no
        // userId segment.
        if(privateDir==null || privateDir.isEmpty()) return  d;

        d = privateDir + File.separator + "assinaturas" + File.separator;
        if(FileUtil.createDirectory(d)) return d;

        return null;
    }


    /**
     * Informar o id do usuário
     * @param userId
     */
    public void setUserId(int userId)
    {
        this.userId = userId;
    }

    /**
     * Obter o diretório de acordo com o informado pelo parâmetro
     * Atenção: Se não informado o usuário, irá retornar nulo.
     *
     * @param dir
     * @return
     */
    private String getDir(String dir)
    {
        // Returns null unless userId > 0. Example: publicDir "/x/files", dir "logs", userId 7
        // gives "/x/files/logs/7/".
        if (publicDir==null || userId<=0 || dir==null || dir.isEmpty()) return null;
        String d = null;
        // "temp" gets no userId segment, so all users share it, but userId must still be set for
        // the path to be returned.
        if(!dir.equals("temp")) d = publicDir + File.separator + dir + File.separator + userId + File.separator;
                           else d = publicDir + File.separator + dir + File.separator;

        // Returns null when the directory cannot be created, so callers must check for null.
        if(FileUtil.createDirectory(d)) return d;
      else return null;
    }

    /**
     * Retorna o caminho do diretório de backups
     * @return
     */
    public String getBackupDir() {
        String dir = "backups";
        return getDir(dir);
    }

    /**
     * Retorna o caminho do diretório de logs
     * @return
     */
    public String getLogDir() {
        String dir = "logs";
        return getDir(dir);
    }

    /**
     * Retorna o caminho do diretório de logs
     * @return
     */
    public String getLogRootDir() {
        // Parent of the per-user log folders. Unlike getLogDir, it does not need userId.
        if(publicDir==null) return null;
        String d = publicDir + File.separator + "logs" + File.separator;
        if(FileUtil.createDirectory(d)) return d;
        else return null;
    }

    /**
     * Retorna o caminho do dirétório de zip
     * Considera o Usuário
     * @return
     */
    public String getZipDir() {
        String dir = "zips";
        return getDir(dir);
    }

    /**
     * Deveolve o caminho do diretório tempoário
     * Considera o Usuário
     * @return
     */
    public String getTempDir() {
        String dir = "temp";
        return getDir (dir);
    }
    public String getFilesDir() {
        String dir = "files";
        return getDir (dir);
    }
    public String getPhotosDir() {
        String dir = "photos";
        return getDir (dir);
    }


    public boolean copyTo(File src, File dst)
    {
        if(src==null || !src.isFile() || !src.exists()) return  false;
        // The destination must already exist as a regular file. This method never creates it, and
        // its contents are overwritten.
        if(dst==null || !dst.isFile() || !dst.exists()) return  false;

        try (InputStream in  = new FileInputStream(src);
             OutputStream out= new FileOutputStream(dst)) {

            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while((len = in.read(buf))>0){
                out.write(buf,0,len);
            }
            in.close();
            out.close();
            return true;
        }catch (Exception e){
            Logger.me(this.getClass(), "copy" ,e);
        }
        return false;
    }
    public File createPhotoTempFile()
    {
        return createTempImageFile();
    }
    public File createTempImageFile()
    {
        return createTempImageFile(".jpg");
    }

    public File createTempImageFile(String esxtensao)
    {
        // 6 = diretório de fotos
        return createTempFile(6 , String.valueOf(new DateTime(DateTimeZone.UTC).getMillis()) , esxtensao);
    }

    /**
     * Cria arquivo temporário dentro do diretório solicitado
     * Basta informar o tipo de diretório e o nome 'template'
     * sem extensão. Tipos de diretório: 1 backups, 2 logs,
     * 3 zips, 4 temp, 5 files, 6 photos
     *
     * @param dir
     * @param prefix
     * @return
     */
    public File createTempFile(int dir , String prefix , String sufix)
    {
        // Codes outside 1 to 6 leave d null, so the result is null. A prefix shorter than three
        // characters makes File.createTempFile throw, which is caught and also gives null.
        if(prefix==null || prefix.isEmpty() || publicDir==null) return null;

        String d = null;
        try {
            switch(dir) {
                case 1 :
                    d = getBackupDir();
                    break;
                case 2 :
                    d = getLogDir();
                    break;
                case 3 :
                    d = getZipDir();
                    break;
                case 4 :
                    d = getTempDir();
                    break;
                case 5 :
                    d = getFilesDir();
                    break;
                case 6 :
                    d = getPhotosDir();
                    break;
            }

            if(d==null) return null;
            else return File.createTempFile(prefix, sufix, new File(d));
        }catch (Exception e){
            com.belreza.rcampo2.lib.util.log.Logger.me(context, "createTempFile" , e);
            return null;
        }
    }

    /**
     * Apaga todos os arquivosou diretórios da aplicação relacionados ao usuário
     */
    public boolean deleteAll()
    {
        // Each getter creates its folder before it is deleted, and returns null when userId is
        // unset. The temp folder is shared, so other users' temp files go too.
        List<String> dirs = new ArrayList();
        dirs.add(getBackupDir());
        dirs.add(getFilesDir());
        dirs.add(getLogDir());
        dirs.add(getPhotosDir());
        dirs.add(getTempDir());
        dirs.add(getZipDir());
        return deleteAll(dirs);
    }



    /**
     * Apaga todos os arquivos informados no array e suas pastas
     * @param files
     * @return true / false
     */
    public boolean deleteAll(List<String> files)
    {
        // res turns false only when deleteDirectory throws. Null or empty entries are skipped.
        if(files==null || files.size()<=0) return false;
        boolean res = true;
        for(String f : files){
            if(f==null || f.isEmpty()) continue;
            try {
                File file = new File(f);
                FileUtil.deleteDirectory(file);
            }catch (Exception e){
                res = false;
            }
        }
        return res;
    }

    /**
     * Apaga os arquivos antigos, mantendo  apenas a quantidade solicita no parâmetro
     * @param dir
     * @param diasAManter
     */
    public void keepLatest(final String dir , int diasAManter){
        keepLatest(dir, null, diasAManter);
    }
    public void keepLatest(final String dir , String extensao , int diasAManter)
    {
        // diasAManter counts files, not days. Example: 10 files and diasAManter 3 deletes the 7
        // oldest. 0 deletes all of them, and a negative value deletes none.
        if(dir==null || dir.isEmpty() || diasAManter<0) return;
        File[] files = getFiles(dir ,extensao);
        if(files==null || files.length<=0 || files.length<=diasAManter) return;

        Arrays.sort(files, new Comparator<File>() {
            public int compare(File f1, File f2) {
                // Compares f2 to f1 for descending order, so the newest files come first and the
                // ones from index diasAManter on are the oldest.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });

        for(int i=diasAManter; i<files.length && diasAManter>=0; i++){
            File f = files[i];
            // Without an extension the listing includes folders, which are skipped here.
            if(f==null || !f.isFile() || !f.exists()) continue;
            f.delete();
        }
    }
    public File[] getFiles(final String dir , String extensao)
    {
        if(dir==null || dir.isEmpty()) return null;
        else return getFiles(new File(dir) ,extensao);
    }
    public File[] getFiles(final File dir , String extensao)
    {
        if(dir==null || !dir.isDirectory() || !dir.exists()) return null;

        // Normalizes "JPG" or " .Jpg " to ".jpg", and matching is case-insensitive. Only null
        // lists everything. An empty string becomes "." and matches only names ending in a dot.
        if(extensao==null) extensao="";
        else {
            extensao = extensao.trim().toLowerCase();
            if(!extensao.startsWith(".")) extensao = "." +extensao;
        }

        // This unfiltered listing also returns subfolders.
        if(extensao.isEmpty()) return dir.listFiles();

        final String filenameSuffix = extensao;
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The filtered listing keeps regular files only.
                if(pathname==null || !pathname.isFile()) return false;
                String name = pathname.getName().toLowerCase();
                return (name.endsWith(filenameSuffix));
            }
        });
    }

    public void deleteFiles(final String dir)
    {
        deleteFiles(dir , null);
    }
    /**
     * Deletes files directly inside dir only, leaving subfolders untouched.
     */
    public void deleteFiles(final String dir , String extensao)
    {
        File[] files = getFiles(dir ,extensao);
        if(files==null || files.length<=0) return;

        for(File f : files){
            if(f==null || !f.isFile() || !f.exists()) continue;
            f.delete();
        }
    }

    public void deleteFilesOnTempDir(String extensao)
    {
        // When userId is unset getTempDir gives null and nothing is deleted.
        deleteFiles(getTempDir(),extensao);
    }
}
