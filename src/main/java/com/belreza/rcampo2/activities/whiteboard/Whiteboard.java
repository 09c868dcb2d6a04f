/*
 * Lets the user draw on a SignatureView and returns the saved image's path to the calling
 * activity. restoreInstanceState takes the earlier drawing's path, the new drawing's path and a
 * field name, first from the saved bundle and otherwise from the launching intent. If the new
 * drawing's file exists it is shown; otherwise the earlier drawing is placed into the view after
 * its first layout pass. Saving shows a progress dialog, writes the bitmap on an AsyncTask, and
 * onResult finishes with RESULT_OK. Leaving asks first when the canvas differs from the earlier
 * drawing, and otherwise finishes with RESULT_CANCELED.
 */
package com.belreza.rcampo2.activities.whiteboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.kyanogen.signatureview.SignatureView;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.assinatura.DrawBitmap;
import com.belreza.rcampo2.lib.util.UIUtil;

import java.io.File;
import java.util.UUID;

public class Whiteboard extends AppCompatActivity {

    private SignatureView signatureView;
    private ProgressDialog progressDialog;
    /**
     * drawBitmapAnterior is the drawing handed in by the caller and drawBitmapNova is the one
     * being edited and saved; both start as empty DrawBitmaps, so neither is null even when no
     * extras arrive.
     */
    private DrawBitmap drawBitmapAnterior = new DrawBitmap(), drawBitmapNova = new DrawBitmap();
    private String campoNome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme is called before super.onCreate so the theme is in place before the window and
        // action bar are created.
        setTheme(R.style.RCampo_SplashWithActionBar);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.whiteboard);

        signatureView = findViewById(R.id.whiteboard);
        signatureView.setPenColor(Color.BLACK);

       // This must run after signatureView is assigned, because the restore may push a bitmap into
       // the view or register a layout listener on it.
       restoreInstanceState(savedInstanceState);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        // On first launch there is no saved bundle, so the same keys are read from the intent
        // extras; after recreation the saved bundle wins.
        if(savedInstanceState==null) savedInstanceState = getIntent().getExtras();

        if(savedInstanceState!=null) {
            this.drawBitmapAnterior = new DrawBitmap(savedInstanceState.getString("whiteboard"));
            this.drawBitmapNova = new DrawBitmap(savedInstanceState.getString("whiteboard_nova"));
            this.campoNome = savedInstanceState.getString("campo");
        }
        else {
            this.drawBitmapAnterior = new DrawBitmap();
            this.drawBitmapNova = new DrawBitmap();
        }

        // When there is no path for the new drawing yet, it gets a random UUID name plus ".jpg" in
        // the assinaturas directory, so a session never writes over the earlier drawing's file.
        if(!this.drawBitmapNova.hasFile()) {
            String assinaturasDir = User.instance(this).getFileSystemUtil().getAssinaturasDir();
            File assinaturasDirectory = new File(assinaturasDir);
            String uuid = UUID.randomUUID().toString();
            File file = new File(assinaturasDirectory, uuid + ".jpg");
            this.drawBitmapNova.setFile(file);
        }

        // A file already present at the new path takes precedence over the earlier drawing and is
        // loaded and shown straight away.
        if(this.drawBitmapNova.existsAndIsFile()) {
            this.drawBitmapNova.loadBitmapFromFile();
            Bitmap bitmap = this.drawBitmapNova.getBitmap();
            signatureView.setBitmap(bitmap);
        }
        else if(this.drawBitmapAnterior.existsAndIsFile()) {
            // Get the ViewTreeObserver, add a new listener
            ViewTreeObserver viewTreeObserver = signatureView.getViewTreeObserver();

            // Combining the earlier drawing with the view's bitmap is deferred to the first global
            // layout, because a view has no measured size before that pass.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Remove the listener after the first layout pass
                    signatureView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    Bitmap bitmap = drawBitmapAnterior.getBitmap();
                    Bitmap bitmapEnviar = UIUtil.createImageInImageCenter(signatureView.getSignatureBitmap(), bitmap);
                    // drawBitmapAnterior is replaced by the combined bitmap, so onBackPressed
                    // compares it with a bitmap of the same dimensions; Bitmap.sameAs returns
                    // false whenever dimensions differ.
                    drawBitmapAnterior.setBitmap(bitmapEnviar);

                    Bitmap bitmapNova = Bitmap.createBitmap(bitmapEnviar, 0, 0, bitmapEnviar.getWidth(), bitmapEnviar.getHeight());
                    drawBitmapNova.setBitmap(bitmapNova);

                    signatureView.setBitmap(bitmapNova);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only paths and the field name are persisted, never bitmaps. restoreInstanceState reloads
        // the drawing from the file.
        savedInstanceState.putString( "whiteboard", drawBitmapAnterior.getAbsolutePath() );
        savedInstanceState.putString( "whiteboard_nova", drawBitmapNova.getAbsolutePath() );
        savedInstanceState.putString( "campo", campoNome );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.assinatura, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.limpar:
                // Only the view is cleared; no file changes until a save succeeds.
                signatureView.clearCanvas();
                break;
            case R.id.gravar: {
                // An empty canvas cannot be saved; the user gets a dialog instead and stays on the
                // screen.
                if(!signatureView.isBitmapEmpty()) {
                    gravar();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.whiteboard);
                    builder.setMessage(R.string.tem_de_escrever_para_gravar);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * This holds the save task started by gravar; it is created again on each save.
     */
    private AsyncTask<Object,Object,Boolean> asyncTask;

    private void gravar() {
        // The dialog cannot be cancelled, so the user cannot leave while the file is being
        // written. The task is started from the dialog's OnShowListener, so it begins only once
        // the dialog is visible.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.a_gravar);
        progressDialog.setMessage(getString(R.string.a_gravar_aguarde));
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                asyncTask = new AsyncTask<Object, Object, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        // onPreExecute runs on the UI thread, so the view's bitmap is read there
                        // before doInBackground writes it off the UI thread; an empty canvas
                        // yields null.
                        Bitmap bitmap = signatureView.isBitmapEmpty() ? null : signatureView.getSignatureBitmap();
                        drawBitmapNova.setBitmap(bitmap);
                    }

                    @Override
                    protected Boolean doInBackground(Object... objects) {
                        boolean result = drawBitmapNova.gravar(Whiteboard.this, false);
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // A null result is treated as a failure, the same as false.
                        Whiteboard.this.onResult(result!=null && result == true);
                    }
                };
                asyncTask.execute();
            }
        });
        progressDialog.show();
    }

    /**
     * On failure the dialog is dismissed and the activity stays open with a toast, so the user can
     * try again. On success the new path and the field name are returned under the same keys the
     * activity was launched with.
     */
    private synchronized void onResult(boolean result) {
        UIUtil.dismiss( progressDialog );

        if(!result) {
            Toast.makeText( this, R.string.nao_foi_possivel_gravar, Toast.LENGTH_SHORT ).show();
            return;
        }

        Intent intent = new Intent();
        intent.putExtra( "whiteboard", drawBitmapNova.getAbsolutePath() );
        intent.putExtra( "campo", this.campoNome );
        setResult( Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The view's current contents are copied into drawBitmapNova first, so the comparison
        // below sees the latest strokes.
        Bitmap bitmap = signatureView.isBitmapEmpty() ? null : signatureView.getSignatureBitmap();
        this.drawBitmapNova.setBitmap( bitmap );

        Bitmap bitmapAnterior = this.drawBitmapAnterior.getBitmap();
        Bitmap bitmapNova = this.drawBitmapNova.getBitmap();

        // The user is asked only when a new bitmap exists and either no earlier bitmap exists or
        // the two differ. For example, if earlier is non-null and the canvas was cleared (new is
        // null), neither branch matches and the activity exits without asking.
        if( (bitmapAnterior!=null && bitmapNova!=null && !bitmapAnterior.sameAs(bitmapNova)) || (bitmapAnterior==null && bitmapNova!=null) ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog is not cancelable, so the user must choose between saving and leaving.
            builder.setCancelable(false);
            builder.setTitle(R.string.whiteboard);
            builder.setMessage(R.string.pretende_sair_sem_gravar);
            builder.setPositiveButton(R.string.gravar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    gravar();
                }
            });
            builder.setNegativeButton(R.string.sair, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaving without saving calls deleteFile on the new drawing and returns the
                    // earlier path with RESULT_CANCELED, so the caller keeps the previous drawing.
                    drawBitmapNova.deleteFile();

                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra( "whiteboard", drawBitmapAnterior.getAbsolutePath() );
                    setResult( Activity.RESULT_CANCELED, intent);
                    finish();
                }
            });
            builder.show();
        }
        else {
            // Nothing changed, so the new drawing is discarded and the earlier path is returned
            // without asking.
            drawBitmapNova.deleteFile();

            Intent intent = new Intent();
            intent.putExtra( "whiteboard", drawBitmapAnterior.getAbsolutePath() );
            setResult( Activity.RESULT_CANCELED, intent);
            finish();
        }
    }
}
