/*
 * Runs a camera screen that reads barcodes with one of two scanner views, ZBar or ZXing, and hands
 * the value back to the caller only after two reads in a row agree. onCreate first loads the
 * settings through restoreInstanceState: target, flash, autofocus, requested format names, demo
 * flag and engine type. It then asks for camera permission; initCamera builds the toggles and the
 * scanner view once the permission is granted. onResume starts the view and onPause stops it, and
 * both engines' results go through leitura. leitura pairs reads, and in demo mode it shows a
 * comparison dialog instead of returning a result.
 */
package com.belreza.rcampo2.lib.util.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.permissions.Permissions;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeCamera extends AppCompatActivity implements ZXingScannerView.ResultHandler, ZBarScannerView.ResultHandler {
    /**
     * Chooses the engine, matched ignoring case against "zbar" and "zxing"; any other value leaves
     * both flags false, so no scanner view is created and the camera methods do nothing.
     */
    private String type = "zbar";
    private String target;

    private ZBarScannerView zBarScannerView;
    private ZXingScannerView zXingScannerView;
    private ImageView imageViewFlash;
    private ImageView imageViewAutoFocus;


    /**
     * Also kept in the user's session under "torch"; restoreInstanceState ORs that session value
     * into this field.
     */
    private boolean flashState;
    private boolean autoFocusState;
    /**
     * Format names as supplied by the caller or saved state; restoreInstanceState turns them into
     * the two engine-specific lists below.
     */
    private ArrayList<String> requestFormats;
    private List<BarcodeFormat> zBarFormats;
    private List<com.google.zxing.BarcodeFormat> zXingFormats;

    /**
     * Both flags come from the same type string, so at most one is true, and every camera call
     * checks ZBar first.
     */
    private boolean isZbar;
    private boolean isZxing;
    private boolean demo;

    /**
     * First read of the current pair, waiting for a second read to confirm it; totalLeituras
     * counts reads in that pair and goes back to 0 on a mismatch or after a demo dialog closes.
     */
    private String leituraAnterior;
    private int totalLeituras = 0;

    private User user;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same keys that restoreInstanceState reads, so a recreated activity keeps its
        // settings; the read counter and pending read are not saved, so a pair in progress starts
        // over.
        outState.putString("barcode_target", this.target);
        outState.putBoolean("flash", this.flashState);
        outState.putBoolean("auto-focus", this.autoFocusState);
        outState.putStringArrayList("formats", this.requestFormats);
        outState.putBoolean("barcode_demo", this.demo);
        outState.putString("type", this.type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before restoreInstanceState, which reads the "torch" flag from this user's
        // session.
        this.user = User.instance(this);

        restoreInstanceState(savedInstanceState);

        setContentView(R.layout.barcode_camera_capture);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The scanner view is only created on grant; denial or cancel closes the screen with
        // RESULT_CANCELED.
        Permissions permission = Permissions.Instance(this);
        permission.check(Manifest.permission.CAMERA, new Permissions.Listener() {
            @Override public void onGranted() {
                initCamera();
            }

            @Override public void onDenied() {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override public boolean shouldRecheck(String permission) {
                return true;
            }

            @Override public void onCancel() {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * startCamera skips a view that is still null, so a resume that runs before this method has
     * built the view starts nothing.
     */
    private void initCamera() {
        this.imageViewFlash = (ImageView) findViewById(R.id.flash);
        this.imageViewFlash.setImageResource(flashState ? R.drawable.icons8_flash_on : R.drawable.icons8_flash_off);
        this.imageViewFlash.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                flashState = !flashState;
                // Saved in the session so that later openings of the screen start with the torch
                // on, through the OR in restoreInstanceState.
                user.getSessionManager().put("torch", flashState);

                if(isZbar && zBarScannerView != null) {
                    zBarScannerView.setFlash(flashState);
                } else if(isZxing && zXingScannerView != null) {
                    zXingScannerView.setFlash(flashState);
                }

                imageViewFlash.setImageResource(flashState ? R.drawable.icons8_flash_on : R.drawable.icons8_flash_off);
                Toast.makeText(BarcodeCamera.this, getResources().getString(flashState ? R.string.flash_on : R.string.flash_off), Toast.LENGTH_SHORT).show();
            }
        });

        this.imageViewAutoFocus = (ImageView) findViewById(R.id.autofocus);
        this.imageViewAutoFocus.setImageResource(this.autoFocusState ? R.drawable.iconfinder_autofocus_on : R.drawable.iconfinder_autofocus_off);
        this.imageViewAutoFocus.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unlike flash, autofocus is not stored in the session, only in the instance
                // state.
                autoFocusState = !autoFocusState;

                if(isZbar && zBarScannerView != null) {
                    zBarScannerView.setAutoFocus(autoFocusState);
                } else if(isZxing && zXingScannerView != null) {
                    zXingScannerView.setAutoFocus(autoFocusState);
                }
                imageViewAutoFocus.setImageResource(autoFocusState ? R.drawable.iconfinder_autofocus_on : R.drawable.iconfinder_autofocus_off);
                Toast.makeText(BarcodeCamera.this, getResources().getString(autoFocusState ? R.string.auto_focus_on : R.string.auto_focus_off), Toast.LENGTH_SHORT).show();
            }
        });

        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        // Only one view is added; the other field stays null, and the null checks elsewhere rely
        // on that.
        if(isZbar) {
            this.zBarScannerView = new ZBarScannerView(this);
            contentFrame.addView(zBarScannerView);
        }
        else if(isZxing) {
            this.zXingScannerView = new ZXingScannerView(this);
            contentFrame.addView(zXingScannerView);
        }
    }

    private void startCamera() {
        if(isZbar) {
            if(zBarScannerView != null) {
                zBarScannerView.setResultHandler(this);
                zBarScannerView.startCamera();

                // Flash, focus and formats are set again after every startCamera, so toggles made
                // before a pause still apply after a resume.
                zBarScannerView.setFlash(flashState);
                zBarScannerView.setAutoFocus(autoFocusState);
                zBarScannerView.setFormats(this.zBarFormats);
            }
        } else if(isZxing) {
            if(zXingScannerView != null) {
                zXingScannerView.setResultHandler(this);
                zXingScannerView.startCamera();

                zXingScannerView.setFlash(flashState);
                zXingScannerView.setAutoFocus(autoFocusState);
                zXingScannerView.setFormats(this.zXingFormats);
            }
        }
    }

    /**
     * Re-arms the handler after a result so that the next frame is decoded; without it the view
     * stops delivering results.
     */
    private void resumeCamera() {
        if(isZbar) {
            if (zBarScannerView != null) {
                zBarScannerView.resumeCameraPreview(this);
            }
        } else if(isZxing) {
            if (zXingScannerView != null) {
                zXingScannerView.resumeCameraPreview(this);
            }
        }
    }

    private void stopCamera() {
        if(isZbar) {
            if(zBarScannerView != null) {
                zBarScannerView.stopCamera();
            }
        } else if(isZxing) {
            if(zXingScannerView != null) {
                zXingScannerView.stopCamera();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopCamera();
    }

    /**
     * Takes a non-empty saved bundle first and otherwise the launch intent's extras. Missing keys
     * default to flash off, autofocus on, demo off and type "zbar".
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        // Rebuilt on every call so that formats never pile up across calls.
        zBarFormats = new ArrayList<>();
        zXingFormats = new ArrayList<>();

        Bundle bundle = null;

        if (savedInstanceState != null && savedInstanceState.size() > 0) {
            bundle = savedInstanceState;
        }
        else {
            bundle = getIntent().getExtras();
        }

        if (bundle != null && bundle.size() > 0) {
            this.target = bundle.getString("barcode_target");
            this.flashState = bundle.getBoolean("flash", false);
            this.autoFocusState = bundle.getBoolean("auto-focus", true);
            this.requestFormats = bundle.getStringArrayList("formats");
            this.demo = bundle.getBoolean("barcode_demo", false);
            this.type = bundle.getString("type", "zbar");
        }

        // The session can only switch flash on: a stored true overrides a false from the bundle,
        // and a stored false changes nothing.
        this.flashState |= this.user.getSessionManager().getBoolean("torch", false);

        this.isZbar = this.type.equalsIgnoreCase("zbar");
        this.isZxing = this.type.equalsIgnoreCase("zxing");

        // Names are matched ignoring case; blank names and names with no matching format are
        // dropped without notice.
        if(requestFormats != null && requestFormats.size() > 0) {
            for (String reqFormat : requestFormats) {
                if (reqFormat == null || reqFormat.isEmpty()) {
                    continue;
                }

                if (isZbar) {
                    for (BarcodeFormat zbf : BarcodeFormat.ALL_FORMATS) {
                        String name = zbf.getName();
                        if (name != null && name.equalsIgnoreCase(reqFormat)) {
                            zBarFormats.add(zbf);
                            break;
                        }
                    }
                }

                if (isZxing) {
                    for (com.google.zxing.BarcodeFormat zxf : com.google.zxing.BarcodeFormat.values()) {
                        String zxfName = zxf.name();
                        // "i25" is mapped to ZXing's ITF; other names must equal an enum constant
                        // name ignoring case, for example "qr_code" gives QR_CODE.
                        if((reqFormat.equalsIgnoreCase("i25") && zxf == com.google.zxing.BarcodeFormat.ITF) || (zxfName != null && !zxfName.isEmpty() && zxfName.equalsIgnoreCase(reqFormat))) {
                            zXingFormats.add(zxf);
                            break;
                        }
                    }
                }
            }
        }

        // When nothing matched or no formats were asked for, the scanner falls back to interleaved
        // 2 of 5: ITF for ZXing and I25 for ZBar.
        if(isZxing && zXingFormats.size() == 0) {
            zXingFormats.add(com.google.zxing.BarcodeFormat.ITF);
        }

        if(isZbar && zBarFormats.size() == 0) {
            zBarFormats.add(BarcodeFormat.I25);
        }
    }

    /**
     * The toolbar's up arrow cancels the scan just as a permission denial does.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleResult(com.google.zxing.Result result) {
        String contents = result.getText();
        // This is the enum position here but ZBar's own id in the other handler, so the number
        // cannot be compared across engines.
        int format = result.getBarcodeFormat().ordinal();
        String formatName = result.getBarcodeFormat().name();
        leitura(contents, format, formatName);
    }

    @Override
    public void handleResult(me.dm7.barcodescanner.zbar.Result result) {
        String contents = result.getContents();
        int format = result.getBarcodeFormat().getId();
        String formatName = result.getBarcodeFormat().getName();
        leitura(contents, format, formatName);
    }

    /**
     * Contents are trimmed, and blank reads only re-arm the camera without counting. Example:
     * reading "123" and then " 123 " returns "123"; reading "123" and then "124" discards both
     * reads.
     */
    private void leitura(String contents, int format, String formatName) {
        contents =  (contents == null ? "" : contents).trim();

        if(contents.isEmpty()) {
            resumeCamera();
            return;
        }

        // The first reading is only remembered; a second one must confirm it
        if (++(this.totalLeituras) == 1) {
            this.leituraAnterior = contents;
            resumeCamera();
            return;
        }

        // Demo mode never returns a result: it shows both reads, and closing the dialog clears the
        // pair and resumes scanning.
        if (this.demo) {
            Toast.makeText(this, contents + " " + formatName, Toast.LENGTH_SHORT).show();

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            if(contents.equalsIgnoreCase(this.leituraAnterior)) {
                alertDialog.setMessage("IGUAL " + contents);
            }
            else {
                alertDialog.setMessage("DIFERENTE leituraAnterior: " + this.leituraAnterior + " ultima: " + contents);
            }

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    totalLeituras = 0;
                    leituraAnterior = null;

                    resumeCamera();
                }
            });

            alertDialog.show();
        }
        else {
            if(contents.equalsIgnoreCase(this.leituraAnterior)) {
                Intent resultIntent = new Intent();
                // The target from the launch is echoed back so the caller can tell which request
                // the value belongs to.
                resultIntent.putExtra("barcode_target", this.target);
                resultIntent.putExtra("barcode_value", contents);
                setResult(Activity.RESULT_OK, resultIntent);

                // No null check is needed here, because the result came from the view of the
                // active engine.
                if(isZbar) {
                    zBarScannerView.resumeCameraPreview(this);
                } else if(isZxing) {
                    zXingScannerView.resumeCameraPreview(this);
                }

                finish();
            }
            else {
                // Both reads are dropped, so the next read starts a new pair instead of being
                // compared with the second read.
                this.totalLeituras = 0;
                this.leituraAnterior = null;

                resumeCamera();
            }
        }
    }

}
