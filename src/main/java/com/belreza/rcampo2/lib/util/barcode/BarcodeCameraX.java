/*
 * Shows a back-camera preview, scans ITF and Code 128 barcodes from analysis frames with ML Kit,
 * and returns a value to the caller once two consecutive reads agree. Startup runs onCreate, which
 * restores target and demo, then the camera permission check, initCamera, and bindCamera, which
 * binds the preview and analysis use cases and sets up torch, autofocus, delete and tap-to-focus.
 * Each frame goes through processImage to the scanner, then leitura, then showMessage or
 * setResult. Torch and autofocus choices persist in the user's session manager under "torch" and
 * "AF". In demo mode reads are only listed on screen and the activity never returns a value.
 */
package com.belreza.rcampo2.lib.util.barcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class BarcodeCameraX extends AppCompatActivity {
    private User user;
    private PreviewView previewView;
    private ImageView imageViewFlash;
    private ImageView imageViewAutoFocus;
    private ImageView imageViewDelete;
    private LinearLayout messages;
    private String target;
    private ImageCapture imageCapture;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private BarcodeScanner barcodeScanner;
    private OrientationEventListener orientationEventListener;

    private Camera camera;
    private CameraControl cameraControl;
    private CameraSelector cameraSelector;
    private boolean demo;

    private boolean autoFocusEnable;

    /**
     * Falls back to the launching intent's extras when there is no saved state or it is empty,
     * then to an empty Bundle, so a bare launch gets target "barcode_current_view" and demo false.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState == null || savedInstanceState.size() == 0)
            savedInstanceState = getIntent().getExtras();

        if(savedInstanceState == null)
            savedInstanceState = new Bundle();

        target = savedInstanceState.getString("barcode_target", "barcode_current_view");
        demo = savedInstanceState.getBoolean("barcode_demo", false);
    }

    /**
     * Writes the same two keys that restoreInstanceState reads, so a recreated activity keeps its
     * target and demo mode.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("barcode_target", target);
        outState.putBoolean("barcode_demo", demo);
    }

    @Override
    protected void onDestroy() {
        // Both objects are created only inside bindCamera, so they stay null when permission was
        // refused or binding never ran; the null checks cover that.
        if(orientationEventListener != null)
            orientationEventListener.disable();
        if(barcodeScanner != null)
            barcodeScanner.close();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreInstanceState(savedInstanceState);

        user = User.instance(this);

        setContentView(R.layout.barcode_camerax);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        previewView = findViewById(R.id.preview);
        imageViewFlash = findViewById(R.id.flash);
        imageViewAutoFocus = findViewById(R.id.autofocus);
        imageViewDelete = findViewById(R.id.delete);
        messages = findViewById(R.id.messages);

        // The camera is started only after the permission is granted; cancel or denial ends the
        // activity with RESULT_CANCELED and no result intent.
        Permissions.Instance(this).check(Manifest.permission.CAMERA, new Permissions.Listener() {
            @Override
            public void onGranted() {
                initCamera();
            }

            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onDenied() {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public boolean shouldRecheck(String permission) {
                return true;
            }
        });
    }

    private void initCamera() {
        // The provider arrives asynchronously; the listener runs on the main executor, so
        // bindCamera can read previewView sizes and touch views on the UI thread. An exception
        // from get or binding is caught with no further action, leaving the screen without a
        // preview.
        cameraProviderFuture= ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindCamera(cameraProvider);
                } catch (Exception e) {}
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow ends the scan the same way as a permission refusal: RESULT_CANCELED with no
        // value.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unbinds everything first so a repeated call does not stack use cases on the lifecycle. The
     * preview and the analysis both request the preview view's current pixel size as target
     * resolution, which needs the view laid out by then. The analysis is bound by a second
     * bindToLifecycle call with the same selector.
     */
    private void bindCamera(@NonNull ProcessCameraProvider cameraProvider) {
        cameraProvider.unbindAll();

        Preview preview = new Preview.Builder()
                .setTargetResolution(new Size(previewView.getWidth(), previewView.getHeight()))
                .build();

        imageCapture = new ImageCapture.Builder().build();

        // Maps the device angle to the opposite Surface rotation: 100 degrees gives ROTATION_270
        // and 180 gives ROTATION_180. 10 or 350 fall to ROTATION_0, as does the -1 that
        // OrientationEventListener reports when the device lies flat.
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                int rotation;

                // Monitors orientation values to determine the target rotation value
                if (orientation >= 45 && orientation < 135) {
                    rotation = Surface.ROTATION_270;
                } else if (orientation >= 135 && orientation < 225) {
                    rotation = Surface.ROTATION_180;
                } else if (orientation >= 225 && orientation < 315) {
                    rotation = Surface.ROTATION_90;
                } else {
                    rotation = Surface.ROTATION_0;
                }

                Log.v("onOrientationChanged", "rotation " + rotation);
                imageCapture.setTargetRotation(rotation);
            }
        };

        orientationEventListener.enable();

        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // camera supplies CameraInfo for the torch and focus checks, and cameraControl drives
        // torch and focus; both must be set before the init calls below, which dereference them.
        camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview);

        cameraControl = camera.getCameraControl();

        initTorch();

        initAutoFocus();

        initDelete();

        // configura Auto Focus no Touch.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_DOWN returns true so the view keeps receiving the gesture and gets the
                // later ACTION_UP; other actions return false.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_UP: {
                        // The preview's factory converts the tap's view coordinates into a camera
                        // metering point. disableAutoCancel keeps the focus there until another
                        // focus action or a cancel replaces it; the result is only logged.
                        MeteringPoint meteringPoint =
                                previewView.getMeteringPointFactory().createPoint(motionEvent.getX(), motionEvent.getY());
                        FocusMeteringAction.Builder builder = new FocusMeteringAction.Builder(meteringPoint);
                        builder.disableAutoCancel();

                        FocusMeteringAction focusMeteringAction = builder.build();
                        final ListenableFuture listenableFuture = cameraControl.startFocusAndMetering(focusMeteringAction);

                        listenableFuture.addListener(new Runnable() {
                            @Override
                            public void run() {
                                boolean afOk = false;

                                try {
                                    FocusMeteringResult result = (FocusMeteringResult) listenableFuture.get();
                                    afOk = result.isFocusSuccessful();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                Log.v( "BARCODE FOCUS", afOk ? "OK" : "NOK");
                            }
                        }, ContextCompat.getMainExecutor(BarcodeCameraX.this));

                        break;
                    }

                    default:
                        return false;
                }

                return true;
            }
        });


        // Restricting the formats to ITF and Code 128 makes the scanner ignore any other
        // symbology; it is closed in onDestroy.
        barcodeScanner = BarcodeScanning.getClient(
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(
                                Barcode.FORMAT_ITF,
                                Barcode.FORMAT_CODE_128
                        ).build());

        final ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
        builder.setTargetResolution(new Size(previewView.getWidth(), previewView.getHeight()));
        // KEEP_ONLY_LATEST drops frames that arrive while one is still open, and a new frame is
        // delivered only after processImage closes the current ImageProxy.
        builder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);

        ImageAnalysis imageAnalysis = builder.build();

        // The analyzer runs on the main thread, so leitura and showMessage can change views
        // directly.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this), new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(@NonNull ImageProxy imageProxy) {
                processImage(imageProxy);
            }
        });

        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
    }

    @SuppressLint("UnsafeOptInUsageError") // imageProxy.getImage()
    private void processImage(ImageProxy imageProxy) {
        try {
            InputImage inputImage = InputImage.fromMediaImage(
                    imageProxy.getImage(),
                    imageProxy.getImageInfo().getRotationDegrees()
            );

            barcodeScanner.process(inputImage)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {
                        // An empty result is ignored, and when a frame holds several barcodes only
                        // the first is passed on.
                        if(barcodes.size() <= 0)
                            return;

                        leitura(barcodes.get(0));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                    @Override
                    public void onComplete(@NonNull Task<List<Barcode>> task) {
                        inputImage.getMediaImage().close();
                        imageProxy.close();
                    }
                });

        } catch (Exception e) {
            imageProxy.close();
        }
    }

    private void showMessage(String message) {
        // Prefixes the text with the current time in the "H:m:s.S" pattern and adds it as a white
        // line with 2dp side and 7dp vertical padding.
        if(message == null)
            return;

        DateTimeLocal now = DateTimeLocal.instance();
        message = now.getDateTime().toString("H:m:s.S") + ": " + message;

        int paddingV = UIUtil.convertDpToPixels(this, 7);
        int paddingH = UIUtil.convertDpToPixels(this, 2);

        final TextView textView = new TextView(this);
        textView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
        textView.setPadding(paddingH, paddingV, paddingH, paddingV);
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setText(message);

        // Demo mode keeps up to 30 lines, dropping the oldest when the 31st arrives, and clears
        // them only through the delete button. Otherwise at most 5 lines show, and each one is
        // removed 5000 ms after it was added.
        if(demo) {
            if(messages.getChildCount() >= 30)
                messages.removeViewAt(0);

            messages.addView(textView);
        } else {
            if(messages.getChildCount() >= 5)
                messages.removeViewAt(0);

            messages.addView(textView);

            // The timer task runs on a background thread, so the removal is posted back to the UI
            // thread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (messages != null)
                                messages.removeView(textView);
                        }
                    });
                }
            }, 5000);
        }
    }

    private int counter = 0;
    private final int delay_ms = 0;
    /**
     * lastImageAnalysis holds the uptime of the previous accepted read, and previousValue holds
     * its text for the next comparison.
     */
    private long lastImageAnalysis = 0;
    private String previousValue;
    /**
     * Confirms a code by requiring two consecutive equal reads, compared ignoring case. For the
     * reads "123", "124", "124": the first is only stored and shown, the second shows "124 <>
     * 123", and the third shows "124 = 124" and, outside demo, returns "124". Empty or null
     * display values are skipped and do not reset the sequence.
     */
    private void leitura(@NonNull Barcode barcode) {
        String value = barcode.getDisplayValue();

        if(value == null || value.isEmpty())
            return;

        // conta quantidades de leitura
        counter++;

        long current = SystemClock.uptimeMillis();

        if(previousValue == null || previousValue.isEmpty()) {
            previousValue = value;
            lastImageAnalysis = current;
            showMessage(value);
            return;
        }

        // The uptime clock is stored before the sign check, so a negative difference skips only
        // this comparison and leaves previousValue unchanged.
        final long timeDiff = (current - lastImageAnalysis);
        lastImageAnalysis = current;

        if(timeDiff < 0)
            return;

        int compare = previousValue.compareToIgnoreCase(value);
        String msg = value + (compare==0 ? " = " : " <> ") + previousValue;
        previousValue = value;

        showMessage(msg);

        // The result intent carries the same "barcode_target" as received plus "barcode_value"; in
        // demo mode comparisons continue indefinitely.
        if (!demo && compare==0) {
            Intent intent = new Intent();
            intent.putExtra("barcode_target", target);
            intent.putExtra("barcode_value", value);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Hides the flash button when the camera has no flash unit. Otherwise the torch starts on if
     * it is already on or the saved "torch" preference is true. That value is applied, shown on
     * the icon and written back, so the choice persists to the next scan.
     */
    private void initTorch() {
        CameraInfo cameraInfo = camera.getCameraInfo();

        if(!cameraInfo.hasFlashUnit()) {
            imageViewFlash.setVisibility(View.GONE);
            return;
        }

        // coloca ícone correto conforme status da lanterna
        int torchState = cameraInfo.getTorchState().getValue();
        boolean value = torchState == TorchState.ON || user.getSessionManager().getBoolean("torch", false);

        imageViewFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean value = toggleLanterna();
                Toast.makeText(BarcodeCameraX.this, getResources().getString(value ? R.string.flash_on : R.string.flash_off), Toast.LENGTH_SHORT).show();
            }
        });

        cameraControl.enableTorch(value);
        imageViewFlash.setImageResource(value ? R.drawable.icons8_flash_on : R.drawable.icons8_flash_off);

        // iniciar a lanterna, conforme configurado
        user.getSessionManager().put("torch", value);

        // exibe ícone de lanterna
        imageViewFlash.setVisibility(View.VISIBLE);
    }

    /**
     * Derives the new state from the camera's reported torch state, not from the saved preference,
     * then applies it, updates the icon and saves it. Returns the new state for the toast.
     */
    private boolean toggleLanterna() {
        int torchState = camera.getCameraInfo().getTorchState().getValue();
        boolean value = torchState != TorchState.ON;
        cameraControl.enableTorch(value);
        imageViewFlash.setImageResource(value ? R.drawable.icons8_flash_on : R.drawable.icons8_flash_off);
        user.getSessionManager().put("torch", value);
        return value;
    }

    /**
     * The delete button exists only in demo mode, where messages are never removed automatically;
     * it clears the whole list.
     */
    private void initDelete() {
        // limpar as mensagens
        if(demo == false) {
            imageViewDelete.setVisibility(View.GONE);
            return;
        }

        imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messages.removeAllViews();
            }
        });
        imageViewDelete.setVisibility(View.VISIBLE);
    }

    /**
     * Waits until the preview has a measured size before building focus. The point comes from a 1
     * by 1 surface-oriented factory at 0.5, 0.5, which is the frame centre, and the focus
     * auto-cancels after 3 seconds. If the camera cannot run this action the button is hidden and
     * no focus is started. The "AF" preference defaults to true, and is written back after use.
     */
    private void initAutoFocus() {
        // espera a view ser medida antes de configurar o foco
        afterMeasured(new AfterMeasured() {
            @Override
            public void listener() {
                MeteringPoint point = (new SurfaceOrientedMeteringPointFactory(1f,1f)).createPoint(.5f, .5f);
                FocusMeteringAction.Builder builder = new FocusMeteringAction.Builder(point);
                builder.setAutoCancelDuration(3, TimeUnit.SECONDS);
                focusMeteringAction = builder.build();

                if(!camera.getCameraInfo().isFocusMeteringSupported(focusMeteringAction)) {
                    imageViewAutoFocus.setVisibility(View.GONE);
                    return;
                }

                autoFocusEnable = user.getSessionManager().getBoolean("AF", true);

                if(autoFocusEnable) {
                    final ListenableFuture listenableFuture = cameraControl.startFocusAndMetering(focusMeteringAction);

                    listenableFuture.addListener(new Runnable() {
                        @Override
                        public void run() {
                            boolean afOk = false;

                            try {
                                FocusMeteringResult result = (FocusMeteringResult) listenableFuture.get();
                                afOk = result.isFocusSuccessful();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Log.v("BARCODE FOCUS", afOk ? "OK" : "NOK");
                        }
                    }, ContextCompat.getMainExecutor(BarcodeCameraX.this));
                } else {
                    cameraControl.cancelFocusAndMetering();
                }

                imageViewAutoFocus.setImageResource(autoFocusEnable ? R.drawable.iconfinder_autofocus_on : R.drawable.iconfinder_autofocus_off);
                imageViewAutoFocus.setVisibility(View.VISIBLE);
                imageViewAutoFocus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean autoFocusEnable = toogleAutoFocus();
                        Toast.makeText(BarcodeCameraX.this, getResources().getString(autoFocusEnable ? R.string.auto_focus_on : R.string.auto_focus_off), Toast.LENGTH_SHORT).show();
                    }
                });

                user.getSessionManager().put("AF", autoFocusEnable);
            }
        });
    }

    /**
     * Set inside initAutoFocus's callback; toogleAutoFocus uses it and is reachable only through
     * the button, which gets its listener after this is assigned.
     */
    private FocusMeteringAction focusMeteringAction;

    /**
     * Flips the flag, then either starts centre focus with the stored action or cancels focus,
     * updates the icon, saves "AF" and returns the new state for the toast.
     */
    private boolean toogleAutoFocus() {
        autoFocusEnable = !autoFocusEnable;

        if(autoFocusEnable) {
            final ListenableFuture listenableFuture = cameraControl.startFocusAndMetering(focusMeteringAction);
            listenableFuture.addListener(new Runnable() {
                @Override
                public void run() {
                    boolean afOk = false;

                    try {
                        FocusMeteringResult result = (FocusMeteringResult) listenableFuture.get();
                        afOk = result.isFocusSuccessful();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Log.v( "BARCODE FOCUS", afOk ? "OK" : "NOK");
                }
            }, ContextCompat.getMainExecutor(BarcodeCameraX.this));

            imageViewAutoFocus.setImageResource(R.drawable.iconfinder_autofocus_on);
        } else {
            cameraControl.cancelFocusAndMetering();
            imageViewAutoFocus.setImageResource(R.drawable.iconfinder_autofocus_off);
        }

        user.getSessionManager().put("AF", autoFocusEnable);

        return autoFocusEnable;
    }

    /**
     * Runs the callback immediately when the preview already has a nonzero measured width and
     * height. Otherwise it waits for the first layout pass where both are nonzero and removes its
     * listener first, so the callback runs once.
     */
    private void afterMeasured(AfterMeasured afterMeasured) {
        if(previewView.getMeasuredWidth() > 0 && previewView.getMeasuredHeight() > 0) {
            afterMeasured.listener();
            return;
        }

        previewView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(previewView.getMeasuredWidth() > 0 && previewView.getMeasuredHeight() > 0) {
                    previewView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    afterMeasured.listener();
                }
            }
        });
    }

    /**
     * Callback that afterMeasured invokes once the preview has a nonzero size.
     */
    interface AfterMeasured {
        public void listener();
    }
}
