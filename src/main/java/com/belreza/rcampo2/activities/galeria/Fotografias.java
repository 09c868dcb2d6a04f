/*
 * Lets the user pick one image from the device's media store and returns a private copy of it to
 * the calling activity. FotografiasAdapter fills the grid and is reloaded on every onResume;
 * tapping an item opens a confirmation dialog. Confirming copies the file into a file obtained
 * from the user's FileSystemUtil. The copy's absolute path goes back as the "fotografia" extra and
 * the image's date as "fotografia_data", with RESULT_OK. Up and Back finish with RESULT_CANCELED
 * and no data.
 */
package com.belreza.rcampo2.activities.galeria;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.util.FileSystemUtil;
import com.belreza.rcampo2.lib.util.TextUtil;

import java.io.File;

public class Fotografias extends AppCompatActivity {

    private Permissions permissions;
    private FotografiasAdapter fotografiasAdapter;

    public Fotografias() {
        super();
        permissions = Permissions.Instance(this);
    }

    /**
     * Returns the absolute path of the copy, or null when the source path is null or empty, does
     * not name a regular file, or the copy fails; the destination is requested from
     * createPhotoTempFile before the copy is tried, even if the copy then fails.
     */
    private String copy(String source) {
        if (source == null || source.isEmpty()) return null;
        File sourceFile = new File(source);
        if (!(sourceFile.isFile() && sourceFile.exists())) return null;
        FileSystemUtil fileSystemUtil = User.instance(this).getFileSystemUtil();
        File destFile = fileSystemUtil.createPhotoTempFile();
        if (fileSystemUtil.copyTo(sourceFile, destFile)) {
            return destFile.getAbsolutePath();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);
        // The layout must be set before the adapter is built, because its constructor looks up the
        // RecyclerView inside this activity.
        setContentView(R.layout.fotografias);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fotografiasAdapter = new FotografiasAdapter(this, new FotografiasAdapter.Listener() {
            // Kept on the listener because the dialog's button runs later; each tap overwrites it,
            // so the import uses the photo tapped last.
            private FotografiasAdapter.Fotografia selected;

            @Override
            public void onClick(int position, FotografiasAdapter.Fotografia fotografia) {
                selected = fotografia;
                AlertDialog.Builder builder = new AlertDialog.Builder(Fotografias.this);
                builder.setTitle(R.string.confirmar);
                builder.setMessage(R.string.tem_certeza_que_pretende_importar_esta_foto);
                builder.setPositiveButton(R.string.importar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String path = copy(selected.path);
                        // On a failed copy the activity stays open, so another photo can be
                        // chosen.
                        if(path == null || path.isEmpty()) {
                            Toast.makeText(Fotografias.this, R.string.ocorreu_um_erro_ao_importar_foto, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // dateTime is a millisecond count as text, or null when the media store
                        // had no date, as prepared by FotografiasAdapter.load.
                        Long fotografia_data = TextUtil.toLong(selected.dateTime);

                        Intent intent = new Intent();
                        intent.putExtra("fotografia", path);
                        intent.putExtra("fotografia_data", fotografia_data);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

                builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                builder.show();
            }

            @Override
            public void onLoad(int number) {
            }
        });
    }

    private void load() {
        fotografiasAdapter.load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rebuilds the list from the media store each time the activity returns to
        // the foreground, so images added in the meantime appear.
        load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back cancels without data, so the caller gets RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }
}
