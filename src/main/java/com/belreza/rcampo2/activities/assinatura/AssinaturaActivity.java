/*
 * Lets the user draw a signature, writes it to a JPEG in the user's signatures folder and returns
 * that path to the caller in the result Intent. Its starting state comes from the saved instance
 * state or from the launching intent's extras: "assinatura" is the previous signature path,
 * "assinatura_nova" is the target path and "campo" is a field name that is handed back unchanged.
 * Two DrawBitmap holders keep the previous image and the new one. Saving runs in an AsyncTask that
 * starts once the progress dialog is showing, and a successful save finishes with RESULT_OK. Back
 * compares the two bitmaps and asks whether to save or discard.
 */
package com.belreza.rcampo2.activities.assinatura;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kyanogen.signatureview.SignatureView;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.io.File;
import java.util.UUID;

public class AssinaturaActivity extends AppCompatActivity {

    private String campoNome;
    private SignatureView signatureView;

    /**
     * drawBitmapAnterior is the signature that was passed in, and drawBitmapNova is the one being
     * edited and written. Both are replaced in restoreInstanceState.
     */
    private DrawBitmap drawBitmapAnterior = new DrawBitmap();
    private DrawBitmap drawBitmapNova = new DrawBitmap();

    private AsyncTask<Object, Object, Boolean> asyncTask;

    private ProgressDialog progressDialog;

    public AssinaturaActivity() {

        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.assinatura);

        signatureView = findViewById(R.id.assinatura);
        signatureView.setPenColor(Color.BLACK);
        // This must run after signatureView is assigned, because restoring draws into the view.
        restoreInstanceState(savedInstanceState);
    }

    private void restoreInstanceState(final Bundle savedInstanceState) {

        // Saved state takes precedence over the intent extras. On first launch it is null, so the
        // extras are used.
        Bundle bundle = savedInstanceState;

        if (bundle == null) {

            bundle = getIntent().getExtras();
        }

        if (bundle != null) {

            drawBitmapAnterior = new DrawBitmap(bundle.getString("assinatura"));
            drawBitmapNova = new DrawBitmap(bundle.getString("assinatura_nova"));
            campoNome = bundle.getString("campo");

        } else {

            drawBitmapAnterior = new DrawBitmap();
            drawBitmapNova = new DrawBitmap();
        }

        // A target file is made up only when none was passed or saved, for example
        // <assinaturasDir>/<random UUID>.jpg. After recreation the saved "assinatura_nova" path is
        // reused, so the same file is kept.
        if (!drawBitmapNova.hasFile()) {

            String assinaturasDir = User.instance(this).getFileSystemUtil().getAssinaturasDir();
            File file = new File(assinaturasDir);
            String uido = UUID.randomUUID().toString();
            File file1 = new File(file, uido + ".jpg");
            drawBitmapNova.setFile(file1);
        }

        // If the target file already exists on disk, its image is loaded into the view. Otherwise
        // any previous signature is placed onto the blank canvas.
        if (drawBitmapNova.existsAndIsFile()) {

            drawBitmapNova.loadBitmapFromFile();
            Bitmap signature = drawBitmapNova.getBitmap();
            signatureView.setBitmap(signature);

        } else if (drawBitmapAnterior.existsAndIsFile()) {

            // This is put off until the first global layout, so the view has its size when its
            // current bitmap is taken as the canvas that the previous image is centred on.
            signatureView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {

                    // The listener removes itself straight away, so the centring happens once and
                    // not again on every later layout.
                    signatureView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    Bitmap anterior = drawBitmapAnterior.getBitmap();
                    Bitmap nova = UIUtil.createImageInImageCenter(signatureView.getSignatureBitmap(), anterior);

                    // The previous signature is replaced by the centred version, so the sameAs
                    // check in onBackPressed compares it with the bitmap that the view starts
                    // from.
                    drawBitmapAnterior.setBitmap(nova);

                    Bitmap bitmap = Bitmap.createBitmap(nova, 0, 0, nova.getWidth(), nova.getHeight());

                    drawBitmapNova.setBitmap(bitmap);
                    signatureView.setBitmap(bitmap);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only file paths and the field name are kept across recreation, never bitmaps.
        outState.putString("assinatura", drawBitmapAnterior.getAbsolutePath());
        outState.putString("assinatura_nova", drawBitmapNova.getAbsolutePath());
        outState.putString("campo", campoNome);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.assinatura, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        case android.R.id.home:

            onBackPressed();

            return true;

        case R.id.gravar:

            // An empty canvas only shows an alert, and nothing is written.
            if (signatureView.isBitmapEmpty()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.assinatura);
                builder.setMessage(R.string.tem_de_assinar_para_gravar);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {

                        dialog.dismiss();
                    }
                });

                builder.show();

            } else {

                gravar();
            }

            return true;

        case R.id.limpar:

            // Only the view is cleared. No file is touched until a save or an exit.
            signatureView.clearCanvas();

            return true;

        default:

            return super.onOptionsItemSelected(item);
        }
    }

    private void gravar() {

        progressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled, so the user cannot leave while the task is writing the
        // file.
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.a_gravar);
        progressDialog.setMessage(getString(R.string.a_cortar_e_gravar_assinatura));
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                // The task is started from onShow, so the dialog is visible before any work
                // begins.
                asyncTask = new AsyncTask<Object, Object, Boolean>() {

                    @Override
                    protected void onPreExecute() {

                        // The drawing is captured on the UI thread before doInBackground writes it
                        // on a worker thread. An empty canvas stores null.
                        if (signatureView.isBitmapEmpty()) {

                            drawBitmapNova.setBitmap(null);

                        } else {

                            drawBitmapNova.setBitmap(signatureView.getSignatureBitmap());
                        }
                    }

                    @Override
                    protected Boolean doInBackground(Object... params) {

                        return drawBitmapNova.gravar(AssinaturaActivity.this);
                    }

                    @Override
                    protected void onPostExecute(Boolean booleano) {

                        // A null result counts as a failure.
                        boolean ok = booleano != null && booleano;

                        onResult(ok);
                    }
                };

                asyncTask.execute();
            }
        });
        progressDialog.show();
    }

    /**
     * On success the file path and field name go back with RESULT_OK. On failure only a toast is
     * shown and the activity stays open, so the user can try again.
     */
    private synchronized void onResult(final boolean gravado) {

        UIUtil.dismiss(progressDialog);

        if (gravado) {

            Intent intent = new Intent();
            intent.putExtra("assinatura", drawBitmapNova.getAbsolutePath());
            intent.putExtra("campo", campoNome);
            setResult(RESULT_OK, intent);
            finish();

        } else {

            Toast.makeText(this, R.string.nao_foi_possivel_gravar, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {

        // The drawing is captured the same way as before saving, so the comparison below uses what
        // is on screen now.
        if (signatureView.isBitmapEmpty()) {

            drawBitmapNova.setBitmap(null);

        } else {

            drawBitmapNova.setBitmap(signatureView.getSignatureBitmap());
        }

        Bitmap anterior = drawBitmapAnterior.getBitmap();
        Bitmap nova = drawBitmapNova.getBitmap();

        // A change counts as unsaved when the drawing differs in pixels from the previous one, or
        // when there was no previous one and something is drawn. Clearing an existing signature
        // gives nova null and anterior not null, so it falls to the else branch and exits without
        // asking.
        if ((anterior != null && nova != null && !anterior.sameAs(nova)) || (anterior == null && nova != null)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.assinatura);
            builder.setMessage(R.string.pretende_sair_sem_gravar);

            builder.setPositiveButton(R.string.gravar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    dialog.dismiss();
                    gravar();
                }
            });

            builder.setNegativeButton(R.string.sair, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    // Leaving without saving deletes the new file and returns the previous path
                    // with RESULT_CANCELED.
                    drawBitmapNova.deleteFile();
                    dialog.dismiss();

                    Intent intent = new Intent();
                    intent.putExtra("assinatura", drawBitmapAnterior.getAbsolutePath());
                    setResult(RESULT_CANCELED, intent);

                    finish();
                }
            });

            builder.show();

        } else {

            // With nothing changed, this takes the same discard path as "sair", without asking.
            drawBitmapNova.deleteFile();

            Intent intent = new Intent();
            intent.putExtra("assinatura", drawBitmapAnterior.getAbsolutePath());
            setResult(RESULT_CANCELED, intent);

            finish();
        }
    }
}
