/*
 * Lets the user attach a signature image and a GPS location to the records of one holding (criador
 * and expl) on one event date, pick which action types the signature covers, and save it all to
 * dados_assinaturas. onCreate first calls restoreInstanceState, which builds the shared
 * AssinaturaDados from saved state or intent extras and loads the stored signature, location and
 * types. The click listeners then change three pending values: drawBitmapNova, localizacao and
 * tiposAccao. forward() saves them through gravar() and then shows the signed-records page. back()
 * either offers to save or throws the pending signature file away. A pending file is deleted only
 * when sameFileAs shows it is not the file already stored in drawBitmapAnterior.
 */
package com.belreza.rcampo2.activities.assinatura;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.version.VersionInstall;

import java.util.ArrayList;
import java.util.List;

public class AssinarRegistosActivity
        extends AppCompatActivity
{
    /**
     * drawBitmapAnterior is the signature file already stored for this record, and drawBitmapNova
     * is the one being edited. Both can point at the same file, so every deleteFile on the pending
     * one is guarded by sameFileAs. Without that guard, discarding an unchanged signature would
     * remove the stored image.
     */
    private DrawBitmap drawBitmapAnterior = new DrawBitmap();
    private DrawBitmap drawBitmapNova = new DrawBitmap();

    /**
     * Ids of the action types currently checked. It is filled from the stored signature on
     * restore, pre-filled in onCreate for a new signature, and kept in step by the checkbox
     * listeners. gravar() turns it into both the tipos_accao column and the IN list used to link
     * rows in dados.
     */
    private List<Integer> tiposAccao = new ArrayList<>();

    /**
     * Built in restoreInstanceState before any view is set up. Its apenasConsulta,
     * podeAlterarAssinatura and podeAlterarGPS flags gate every edit action on this screen.
     */
    private AssinaturaDados assinaturaDados;

    /**
     * Child 0 is the signature form and child 1 is the list of signed records. back() and
     * forward() branch on which child is displayed.
     */
    private ViewAnimator viewAnimator;
    /**
     * Only assigned in onCreateOptionsMenu. mostrarRegistos and mostrarAssinatura rename it to
     * switch the action between saving and leaving.
     */
    private MenuItem menuItemAvancar;

    private ImageView assinaturaImagem;
    private TextView assinaturaEliminar;
    private TextView assinaturaEmpty;

    private Button gpsObter;
    private TextView gpsLocalizacao;
    /**
     * Pending location. back() compares it against assinaturaDados.getLocalizacao() to detect
     * unsaved changes, and gravar() writes it out.
     */
    private Localizacao localizacao;
    /**
     * The single map marker. setLocation moves it when it already exists and removes it and sets
     * it to null when the location is cleared.
     */
    private Marker marker;
    private GPSDialog gpsDialog;

    private RecyclerView registosListagem;
    private RegistosAdapter registosAdapter;

    private LinearLayout linearLayoutTiposAccao;


    private SupportMapFragment supportMapFragment;
    /**
     * Stays null until onMapReady runs, or for good when the Google API is unavailable.
     * setLocation skips all map work while it is null.
     */
    private GoogleMap googleMap;

    /**
     * Shortcut that signs for the form's holding, using the current local date as the event date.
     */
    public static void
    open(
            Formulario formulario
    )
    {
        open(
                formulario,
                formulario.exploracao.getNif(),
                formulario.exploracao.getMarca(),
                DateTimeLocal.instance().str().date()
        );
    }

    /**
     * The three extras use the same keys that onSaveInstanceState writes, so restoreInstanceState
     * reads either source the same way. Request code 3000 lets the caller receive RESULT_OK or
     * RESULT_CANCELED as set in forward() and back().
     */
    public static void
    open(
            Activity activity,
            String criador,
            String expl,
            String dataAcontecimento
    )
    {
        Intent intent = new Intent(activity, AssinarRegistosActivity.class);
        intent.putExtra("criador", criador);
        intent.putExtra("expl", expl);
        intent.putExtra("data_acont", dataAcontecimento);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivityForResult(intent, 3000);
    }

    /**
     * Writes the same three keys as the launching intent, so a recreated activity rebuilds
     * AssinaturaDados exactly as a fresh launch would. It also writes both image paths; restore
     * reads only "assinatura_nova" back and takes the stored signature from the database again.
     */
    @Override
    protected void
    onSaveInstanceState(
            Bundle outState
    )
    {
        super.onSaveInstanceState(outState);

        Exploracao exploracao = assinaturaDados.getExploracao();
        String dataAcontecimento = assinaturaDados.getDataAcontecimento();

        outState.putString("criador", exploracao.getNif());
        outState.putString("expl", exploracao.getMarca());
        outState.putString("data_acont", dataAcontecimento);

        outState.putString("assinatura", drawBitmapAnterior.getAbsolutePath());
        outState.putString("assinatura_nova", drawBitmapNova.getAbsolutePath());
    }

    /**
     * Uses the saved Bundle when there is one and otherwise the intent extras. When neither
     * exists, AssinaturaDados is built without keys and nothing is fetched, so localizacao stays
     * null until setLocation replaces it.
     */
    private void
    restoreInstanceState(
            Bundle savedInstanceState
    )
    {
        if(savedInstanceState == null)
        {
            savedInstanceState = getIntent().getExtras();
        }

        if(savedInstanceState == null)
        {
            assinaturaDados = new AssinaturaDados(this);
        }
        else
        {
            String criador = savedInstanceState.getString("criador");
            String expl = savedInstanceState.getString("expl");
            String dataAcontecimento = savedInstanceState.getString("data_acont");

            assinaturaDados = new AssinaturaDados(this, criador, expl, dataAcontecimento);
            // fetch and fetchTiposAccao must run before the getters below, which read what they
            // loaded.
            assinaturaDados.fetch();
            assinaturaDados.fetchTiposAccao();

            localizacao = assinaturaDados.getLocalizacao();
            drawBitmapAnterior = assinaturaDados.getAssinatura();
            tiposAccao = assinaturaDados.getAssinaturaTiposAccao();

            // On a first launch from the intent the "assinatura_nova" key is absent. When that
            // happens, or when the saved file is gone, the pending image falls back to the stored
            // signature's path. A fresh screen therefore starts with both bitmaps on the same
            // file, and back() sees no change.
            drawBitmapNova = new DrawBitmap(savedInstanceState.getString("assinatura_nova"));
            if(!drawBitmapNova.existsAndIsFile())
            {
                drawBitmapNova = new DrawBitmap(drawBitmapAnterior.getAbsolutePath());
            }
        }
    }

    @Override
    protected void
    onCreate(
            Bundle savedInstanceState
    )
    {
        // The theme is set before super.onCreate so that it applies to the views created
        // afterwards.
        setTheme(R.style.RCampo_SplashWithActionBar);

        super.onCreate(savedInstanceState);


        // Must come before any view setup, because every later block reads assinaturaDados, the
        // bitmaps or tiposAccao.
        restoreInstanceState(savedInstanceState);


        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);


        setContentView(R.layout.assinar_registos);


        viewAnimator = findViewById(R.id.assinaturaViewAnimator);


        //------------------------------------------------------------------------------------------
        // RegistosListagem
        registosListagem = findViewById(R.id.registosListagem);

        registosListagem.setLayoutManager(new LinearLayoutManager(this));
        registosListagem.setItemAnimator(new DefaultItemAnimator());

        // The adapter shares the same AssinaturaDados instance. forward() refreshes that data with
        // fetchDados and then calls notifyDataSetChanged, so the list shows the newly linked
        // records.
        registosAdapter = new RegistosAdapter(this, assinaturaDados);
        registosListagem.setAdapter(registosAdapter);


        //------------------------------------------------------------------------------------------
        // Titulo
        ((TextView)findViewById(R.id.titulo)).setText(assinaturaDados.getNifMarcaDataAcontecimento());
        ((TextView)findViewById(R.id.subtitulo)).setText(assinaturaDados.getExploracao().getNome());


        //------------------------------------------------------------------------------------------
        // Assinatura
        assinaturaImagem = findViewById(R.id.assinaturaImagem);
        // Tapping the image is ignored on read-only screens and refused with a toast once the
        // signature can no longer change. When a pending image already exists, the user confirms
        // before the drawing screen opens to replace it.
        assinaturaImagem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void
            onClick(
                    View view
            )
            {
                if(assinaturaDados.apenasConsulta())
                {
                    return;
                }

                if(!assinaturaDados.podeAlterarAssinatura())
                {
                    Toast.makeText(AssinarRegistosActivity.this, R.string.nao_pode_alterar_a_assinutra_ja_sincronizada, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(drawBitmapNova.hasBitmap())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AssinarRegistosActivity.this);
                    builder.setTitle(R.string.alterar_assinatura);
                    builder.setMessage(R.string.pretende_alterar_a_assinatura);
                    builder.setPositiveButton(R.string.alterar, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void
                        onClick(
                                DialogInterface dialog,
                                int which
                        )
                        {
                            requestAssinatura();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.manter, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void
                        onClick(
                                DialogInterface dialog,
                                int which
                        )
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                else
                {
                    requestAssinatura();
                }
            }
        });

        assinaturaEliminar = findViewById(R.id.assinaturaImagemEliminar);
        // Clears the pending signature after confirmation. The permission checks run again inside
        // the positive button, so the state is checked at the moment of deletion. The stored file
        // is left on disk; gravar() removes it only after a successful save.
        assinaturaEliminar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void
            onClick(
                    View view
            )
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(AssinarRegistosActivity.this);
                builder.setTitle(R.string.eliminar_assinatura);
                builder.setMessage(R.string.tem_certeza_que_pretende_eliminar_a_assinatura);
                builder.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void
                    onClick(
                            DialogInterface dialog,
                            int which
                    )
                    {
                        if(assinaturaDados.apenasConsulta())
                        {
                            return;
                        }

                        if(!assinaturaDados.podeAlterarAssinatura())
                        {
                            // The signature can no longer change, so the delete control is hidden
                            // instead of acting.
                            assinaturaEliminar.setVisibility(View.GONE);
                            return;
                        }

                        // Deletes the pending file only when it is a newly drawn one. If it were
                        // the stored file, deleting it here would lose the saved signature even if
                        // the user then leaves without saving.
                        if(!drawBitmapAnterior.sameFileAs(drawBitmapNova))
                        {
                            drawBitmapNova.deleteFile();
                        }

                        // An empty DrawBitmap marks "no signature". gravar() and back() test for
                        // it through has().
                        drawBitmapNova = new DrawBitmap();

                        assinaturaImagem.setImageBitmap(null);
                        assinaturaEliminar.setVisibility(View.GONE);
                        assinaturaEmpty.setVisibility(View.VISIBLE);
                    }
                });
                builder.setNegativeButton(R.string.manter, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void
                    onClick(
                            DialogInterface dialog,
                            int which
                    )
                    {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        assinaturaEmpty = findViewById(R.id.assinaturaEmpty);
        // The empty placeholder opens the drawing screen directly, since there is no existing
        // image to confirm replacing.
        assinaturaEmpty.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void
            onClick(
                    View view
            )
            {
                if(assinaturaDados.apenasConsulta())
                {
                    return;
                }

                if(!assinaturaDados.podeAlterarAssinatura())
                {
                    Toast.makeText(AssinarRegistosActivity.this, R.string.nao_pode_alterar_a_assinutra_ja_sincronizada, Toast.LENGTH_SHORT).show();
                    return;
                }

                requestAssinatura();
            }
        });

        // Initial state: the pending image is shown when its file exists, and the empty
        // placeholder is shown otherwise.
        if(drawBitmapNova.existsAndIsFile())
        {
            Glide.with(this).load(drawBitmapNova.getAbsolutePath()).into(assinaturaImagem);
            assinaturaEmpty.setVisibility(View.GONE);
        }
        else
        {
            assinaturaEmpty.setVisibility(View.VISIBLE);
        }

        // The delete control appears only when there is a pending file and the signature may still
        // be edited.
        if(!drawBitmapNova.existsAndIsFile() || assinaturaDados.apenasConsulta() || !assinaturaDados.podeAlterarAssinatura())
        {
            assinaturaEliminar.setVisibility(View.GONE);
        }
        else
        {
            assinaturaEliminar.setVisibility(View.VISIBLE);
        }


        //------------------------------------------------------------------------------------------
        // GPS
        gpsObter = findViewById(R.id.gpsObter);
        // Once a location is set, setLocation relabels this button to "eliminar", so it then
        // clears the location after a confirmation that shows the coordinates and any address.
        // Without a location it opens the GPS dialog.
        gpsObter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void
            onClick(
                    View view
            )
            {
                if(assinaturaDados.apenasConsulta())
                {
                    return;
                }

                if(!assinaturaDados.podeAlterarGPS())
                {
                    Toast.makeText(AssinarRegistosActivity.this, R.string.nao_pode_alterar_uma_localizacao_ja_sincronizada, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(localizacao.hasLocation())
                {
                    String mensagem = getString(R.string.tem_certeza_que_pretende_eliminar_a_localizacao_definida) + "\n\n" + localizacao.getLocalizacao("\n");

                    String morada = localizacao.getMoradaCompleta("\n");
                    if(morada != null && !morada.isEmpty())
                    {
                        mensagem += "\n\n" + morada;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(AssinarRegistosActivity.this);
                    builder.setTitle(R.string.localizacao);
                    builder.setMessage(mensagem);
                    builder.setPositiveButton(R.string.eliminar, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void
                        onClick(
                                DialogInterface dialog,
                                int which
                        )
                        {
                            dialog.dismiss();

                            // Clearing works by passing an empty Localizacao to setLocation, which
                            // resets the labels and removes the map marker.
                            setLocation(new Localizacao(AssinarRegistosActivity.this));
                        }
                    });
                    builder.setNegativeButton(R.string.manter, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void
                        onClick(
                                DialogInterface dialog,
                                int which
                        )
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                else
                {
                    requestGPS();
                }
            }
        });

        // On read-only screens the button is disabled, and its listener also returns early, so
        // both paths block edits.
        if(assinaturaDados.apenasConsulta())
        {
            gpsObter.setEnabled(false);
        }

        gpsLocalizacao = findViewById(R.id.gpsLocalizacao);
        // Tapping the coordinates text replaces the location. It asks first when a location
        // exists, showing the current values, and then opens the GPS dialog.
        gpsLocalizacao.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void
            onClick(
                    View view
            )
            {
                if(assinaturaDados.apenasConsulta())
                {
                    return;
                }

                if(!assinaturaDados.podeAlterarGPS())
                {
                    Toast.makeText(AssinarRegistosActivity.this, R.string.nao_pode_alterar_uma_localizacao_ja_sincronizada, Toast.LENGTH_SHORT).show();
                    return;
                }

                if(localizacao.hasLocation())
                {
                    String mensagem = getString(R.string.tem_certeza_que_pretende_alterar_a_localizacao_definida);
                    mensagem += "\n\n" + localizacao.getLocalizacao("\n");

                    String morada = localizacao.getMoradaCompleta("\n");
                    if(morada != null && !morada.isEmpty())
                    {
                        mensagem += "\n\n" + morada;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(AssinarRegistosActivity.this);
                    builder.setTitle(R.string.alterar_localizacao);
                    builder.setMessage(mensagem);
                    builder.setPositiveButton(R.string.alterar, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void
                        onClick(
                                DialogInterface dialog,
                                int which
                        )
                        {
                            dialog.dismiss();
                            requestGPS();
                        }
                    });
                    builder.setNegativeButton(R.string.manter, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void
                        onClick(
                                DialogInterface dialog,
                                int which
                        )
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                else
                {
                    requestGPS();
                }
            }
        });

        //------------------------------------------------------------------------------------------
        // Mapa
        supportMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.gpsMapa);
        // With the Google API available, the map starts centred on GPS.LISBOA at zoom 17, and
        // setLocation then draws the marker for the loaded location. Without the API, the labels
        // are filled at once and the map fragment is hidden. Either way setLocation runs once to
        // set up the GPS labels.
        if(VersionInstall.googleApiAvailable(this))
        {
            supportMapFragment.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void
                onMapReady(
                        @NonNull
                        GoogleMap googleMap_
                )
                {
                    googleMap = googleMap_;

                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(GPS.LISBOA, 17));

                    setLocation(localizacao);
                }
            });
        }
        else
        {
            setLocation(localizacao);
            supportMapFragment.getView().setVisibility(View.GONE);
        }

        //------------------------------------------------------------------------------------------
        // TiposAccao Check
        linearLayoutTiposAccao = findViewById(R.id.tiposAccaoRow);
        // One row is inflated per available action type. back() later walks these rows by index,
        // so the order here must match getTiposAccaoDisponiveis.
        if(assinaturaDados.getTiposAccaoDisponiveis().size() > 0)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            for(TipoAccao tipoAccao : assinaturaDados.getTiposAccaoDisponiveis())
            {
                View linear = inflater.inflate(R.layout.assinar_registos_tipo_accao_check, linearLayoutTiposAccao, false);

                CheckBox checkBox = linear.findViewById(R.id.tipoAccaoCheck);
                // A tap on the row toggles the checkbox through performClick, but only while it is
                // enabled, so locked types cannot be changed from the row either.
                linear.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void
                    onClick(
                            View view
                    )
                    {
                        if(checkBox.isEnabled())
                        {
                            checkBox.performClick();
                        }
                    }
                });

                ((TextView)linear.findViewById(R.id.titulo)).setText(tipoAccao.titulo);
                ((TextView)linear.findViewById(R.id.subtitulo)).setText(getString(R.string.total_registos_por_assinar, tipoAccao.totalPorAssinar));

                // For a new signature (no id yet) every available type is pre-checked. The id is
                // added to tiposAccao by hand because setChecked runs before the change listener
                // is attached and so does not report it.
                if(!assinaturaDados.hasId())
                {
                    tiposAccao.add(tipoAccao.id);
                    checkBox.setChecked(true);
                    checkBox.setEnabled(true);
                }
                else
                {
                    // For a saved signature, its stored types start checked. Each is locked once
                    // that type already has linked records or the signature is online, and stays
                    // editable otherwise. Types not in the stored list start unchecked and
                    // editable.
                    if(tiposAccao.contains(tipoAccao.id))
                    {
                        checkBox.setChecked(true);

                        if(tipoAccao.totalRegistos > 0 || assinaturaDados.isOnline())
                        {
                            checkBox.setEnabled(false);
                        }
                        else
                        {
                            checkBox.setEnabled(true);
                        }
                    }
                    else
                    {
                        checkBox.setChecked(false);
                        checkBox.setEnabled(true);
                    }
                }

                // Read-only mode overrides the choices above and locks every checkbox.
                if(assinaturaDados.apenasConsulta())
                {
                    checkBox.setEnabled(false);
                }

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void
                    onCheckedChanged(
                            CompoundButton buttonView,
                            boolean isChecked
                    )
                    {
                        // value is an Integer, so tiposAccao.remove(value) calls
                        // List.remove(Object) and removes the matching id. An int would instead
                        // select remove(int) and remove by position. The contains check keeps ids
                        // unique when a box is checked again.
                        Integer value = tipoAccao.id;

                        if(isChecked && !tiposAccao.contains(value))
                        {
                            tiposAccao.add(value);
                        }
                        else if(!isChecked)
                        {
                            tiposAccao.remove(value);
                        }
                    }
                });

                linearLayoutTiposAccao.addView(linear);
            }
        }

        //------------------------------------------------------------------------------------------
        // Selecionar todos
        TextView tipoAccaoSelecionar = findViewById(R.id.tipoAccaoSelecionar);
        // Checks every enabled, unchecked box. Each setChecked(true) fires the change listener,
        // which adds the id to tiposAccao. Locked boxes are skipped, so they keep their state.
        tipoAccaoSelecionar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void
            onClick(
                    View v
            )
            {
                if(assinaturaDados.apenasConsulta())
                {
                    return;
                }

                for(int linearIndex=0; linearIndex<linearLayoutTiposAccao.getChildCount(); linearIndex++)
                {
                    View child = linearLayoutTiposAccao.getChildAt(linearIndex);

                    CheckBox checkBox = child.findViewById(R.id.tipoAccaoCheck);
                    if(checkBox == null || !checkBox.isEnabled())
                    {
                        continue;
                    }

                    if(!checkBox.isChecked())
                    {
                        checkBox.setChecked(true);
                    }
                }
            }
        });
        // In read-only mode the "select all" control is hidden with INVISIBLE, which keeps its
        // space in the layout, and a long toast explains why nothing can be changed.
        if(assinaturaDados.apenasConsulta())
        {
            tipoAccaoSelecionar.setVisibility(View.INVISIBLE);

            Toast.makeText(this, R.string.ja_nao_pode_alterar_esta_assinatura, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the given location the pending one and refreshes the button label, the text and the
     * map. A null argument becomes an empty Localizacao, so later calls such as hasLocation() in
     * gravar() have an object to work on. With a location, the text is the coordinates plus any
     * full address on the next line, and the camera zooms to 17 on the point. Without one, the
     * marker is removed and the camera pulls back to zoom 5 over GPS.LISBOA.
     */
    private void
    setLocation(
            Localizacao localizacao
    )
    {
        if(localizacao == null)
        {
            localizacao = new Localizacao(this);
        }

        this.localizacao = localizacao;

        if(this.localizacao.hasLocation())
        {
            gpsObter.setText(R.string.eliminar);

            double latitude = this.localizacao.getLatitude();
            double longitude = this.localizacao.getLongitude();
            String text = this.localizacao.getLocalizacao("\n");

            String morada = this.localizacao.getMoradaCompleta("\n");
            if(morada != null && !morada.isEmpty())
            {
                text += "\n" + morada;
            }

            gpsLocalizacao.setText(text);

            if(googleMap != null)
            {
                LatLng local = new LatLng(latitude, longitude);

                if(marker == null)
                {
                    MarkerOptions markerOptions = new MarkerOptions().position(local);
                    marker = googleMap.addMarker(markerOptions);
                }
                else
                {
                    marker.setPosition(local);
                }

                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(local, 17f));
            }
        }
        else
        {
            gpsObter.setText(R.string.obter_gps);
            gpsLocalizacao.setText(R.string.sem_coordenadas_gps_definidas);

            if(googleMap != null)
            {
                if(marker != null)
                {
                    marker.remove();
                    marker = null;
                }

                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(GPS.LISBOA, 5f));
            }
        }
    }

    /**
     * Passes the current pending path to AssinaturaActivity. Request code 0 is the only one
     * onActivityResult handles.
     */
    private void
    requestAssinatura()
    {
        Intent intent = new Intent(this, AssinaturaActivity.class);
        intent.putExtra("assinatura", drawBitmapNova.getAbsolutePath());

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivityForResult(intent, 0);
    }

    /**
     * The dialog reports the chosen location through onSet, which goes to setLocation and so
     * updates the labels and the map.
     */
    private void
    requestGPS()
    {
        gpsDialog = new GPSDialog(this, new GPSDialog.Listener()
        {
            @Override
            public void
            onSet(
                    Localizacao localizacao
            )
            {
                setLocation(localizacao);
            }
        });
        gpsDialog.show();
    }

    /**
     * Reopens the GPS dialog only for request code 1 with a non-empty result array in which every
     * entry is granted. For example, {GRANTED, DENIED} yields false, and an empty array yields
     * false because length must be above 0.
     */
    @Override
    public void
    onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    )
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allGranted = requestCode == 1 && grantResults != null && grantResults.length > 0;
        for(int index=0; index<grantResults.length; index++)
        {
            allGranted = allGranted && grantResults[index] == PackageManager.PERMISSION_GRANTED;
        }

        if(allGranted)
        {
            requestGPS();
        }
    }

    /**
     * Handles only a successful return from the drawing screen. The old pending file is deleted
     * first, unless it is the stored signature. The returned path is then adopted only when its
     * file exists; otherwise the pending signature becomes empty. Example: stored A and pending A,
     * with B returned, leaves A on disk and B pending; pending B with C returned deletes B.
     */
    @Override
    protected void
    onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    )
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 0 && resultCode == RESULT_OK)
        {
            String path = data.getStringExtra("assinatura");

            DrawBitmap db = new DrawBitmap(path);

            if(!drawBitmapAnterior.sameFileAs(drawBitmapNova))
            {
                drawBitmapNova.deleteFile();
            }

            if(db.existsAndIsFile())
            {
                drawBitmapNova = db;

                Glide.with(this).load(drawBitmapNova.getAbsolutePath()).into(assinaturaImagem);
                assinaturaEmpty.setVisibility(View.GONE);
                assinaturaEliminar.setVisibility(View.VISIBLE);
            }
            else
            {
                drawBitmapNova = new DrawBitmap();

                assinaturaImagem.setImageDrawable(null);
                assinaturaEmpty.setVisibility(View.VISIBLE);
                assinaturaEliminar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * menuItemAvancar is captured here for later renaming. In read-only mode it is hidden, so
     * forward() cannot run from the menu.
     */
    @Override
    public boolean
    onCreateOptionsMenu(
            Menu menu
    )
    {
        getMenuInflater().inflate(R.menu.assinar_registos, menu);

        menuItemAvancar = menu.findItem(R.id.avancar);

        if(assinaturaDados.apenasConsulta())
        {
            menuItemAvancar.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Routes the hardware back key through back(), so the page-specific handling below applies
     * instead of simply finishing.
     */
    @Override
    public void
    onBackPressed()
    {
        back();
    }

    @Override
    public boolean
    onOptionsItemSelected(
            MenuItem item
    )
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                back();
                return true;

            case R.id.avancar:
                forward();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On page 0 a change is detected when a signature was added, removed or replaced by a
     * different file, or when the location differs from the stored one. With changes, the user can
     * save through forward() or leave, which deletes the pending file unless it is the stored one.
     * Without changes, the screen leaves at once with RESULT_CANCELED. On page 1 it returns to the
     * form.
     */
    private void
    back()
    {
        switch(viewAnimator.getDisplayedChild())
        {
            case 0:
                if(
                        (drawBitmapAnterior.has() && !drawBitmapNova.has())
                                ||
                                (!drawBitmapAnterior.has() && drawBitmapNova.has())
                                ||
                                (drawBitmapAnterior.has() && drawBitmapNova.has() && !drawBitmapAnterior.sameFileAs(drawBitmapNova))
                                ||
                                (!assinaturaDados.getLocalizacao().sameLocation(localizacao))
                )
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.assinatura);
                    builder.setMessage(R.string.tem_certeza_que_pretende_sair_sem_gravar);
                    builder.setPositiveButton(R.string.gravar, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void
                        onClick(
                                DialogInterface dialog,
                                int which
                        )
                        {
                            dialog.dismiss();

                            forward();
                        }
                    });
                    builder.setNegativeButton(R.string.sair, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void
                        onClick(
                                DialogInterface dialog,
                                int which
                        )
                        {
                            if(!drawBitmapAnterior.sameFileAs(drawBitmapNova))
                            {
                                drawBitmapNova.deleteFile();
                            }

                            dialog.dismiss();

                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
                    builder.show();
                }
                else
                {
                    if(!drawBitmapAnterior.sameFileAs(drawBitmapNova))
                    {
                        drawBitmapNova.deleteFile();
                    }

                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;

            case 1:
                // Returning to the form locks each checked type that already has records, as
                // onCreate does for saved signatures. Rows are matched to types by position,
                // relying on the order in which onCreate added them.
                int index = 0;
                for(TipoAccao tipoAccao : assinaturaDados.getTiposAccaoDisponiveis())
                {
                    View linear = linearLayoutTiposAccao.getChildAt(index);

                    CheckBox checkBox = linear.findViewById(R.id.tipoAccaoCheck);
                    if(checkBox.isEnabled() && checkBox.isChecked() && tipoAccao.totalRegistos > 0)
                    {
                        checkBox.setEnabled(false);
                    }

                    index++;
                }

                mostrarAssinatura();
                break;

            default:
                break;
        }
    }

    /**
     * On page 0 it saves and, on success, makes the pending file the stored one, so a later back()
     * or gravar() does not treat it as a replacement. When records exist it reports success with a
     * toast and shows the list of signed records. Otherwise a non-cancelable dialog ends the
     * screen with RESULT_OK. On page 1 it ends the screen with RESULT_OK.
     */
    private void
    forward()
    {
        switch(viewAnimator.getDisplayedChild())
        {
            case 0:
                if(gravar())
                {
                    drawBitmapAnterior = drawBitmapNova;

                    assinaturaDados.fetchDados();

                    String text;
                    // The message includes the event date only when the event date is not today.
                    if(assinaturaDados.isToday())
                    {
                        text = getString(R.string.a_assinatura_foi_gravada_com_sucesso);
                    }
                    else
                    {
                        text = getString(R.string.a_assinatura_foi_gravada_com_sucesso2, assinaturaDados.getDataAcontecimento());
                    }

                    if(assinaturaDados.getTotalRegistos() > 0)
                    {
                        registosAdapter.notifyDataSetChanged();

                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                        mostrarRegistos();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCancelable(false);
                        builder.setTitle(R.string.assinatura);
                        builder.setMessage(text);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void
                            onClick(
                                    DialogInterface dialog,
                                    int which
                            )
                            {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                        builder.show();
                    }
                }
                break;

            case 1:
                setResult(Activity.RESULT_OK);
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Switches to the records page and renames the menu action to "sair", since forward() on page
     * 1 just finishes.
     */
    private void
    mostrarRegistos()
    {
        viewAnimator.setDisplayedChild(1);

        getSupportActionBar().setTitle(R.string.registos_assinados);
        menuItemAvancar.setTitle(R.string.sair);
    }

    private void
    mostrarAssinatura()
    {
        viewAnimator.setDisplayedChild(0);

        getSupportActionBar().setTitle(R.string.assinar);
        menuItemAvancar.setTitle(R.string.gravar);
    }

    /**
     * Requires a signature or a location, and at least one action type; it shows a toast and
     * returns false otherwise. It writes the signature row, then links matching records in dados.
     * Signature columns are written only while podeAlterarAssinatura holds, and GPS columns only
     * while podeAlterarGPS holds, so locked parts keep their stored values. Returns true only when
     * the insert or update of dados_assinaturas affected a row.
     */
    private boolean
    gravar()
    {
        if(!drawBitmapNova.has() && !localizacao.hasLocation())
        {
            Toast.makeText(this, R.string.tem_de_assinar_ou_registar_a_localizacao_gps, Toast.LENGTH_SHORT).show();
            return false;
        }

        if(tiposAccao == null || tiposAccao.size() == 0)
        {
            Toast.makeText(this, R.string.tem_de_selecionar_pelo_menos_um_tipo_de_acao, Toast.LENGTH_SHORT).show();
            return false;
        }

        User user = User.instance(this);
        DateTimeLocal dateTimeLocal = DateTimeLocal.instance();

        String tiposIn = "";

        // Tipo 1000 and non-positive ids are not stored in tipos_accao
        String tipos_accao = "";
        // Example: tiposAccao [3, 1000, 7, 0] gives tipos_accao "3;7".
        for(Integer t : tiposAccao)
        {
            if(t.compareTo(0) <= 0 || t.compareTo(1000) == 0)
            {
                continue;
            }

            if(tipos_accao.isEmpty())
            {
                tipos_accao += t;
            }
            else
            {
                tipos_accao += ";" + t;
            }
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("criador", assinaturaDados.getExploracao().getNif());
        contentValues.put("expl", assinaturaDados.getExploracao().getMarca());
        contentValues.put("data_acont", assinaturaDados.getDataAcontecimento());

        if(assinaturaDados.podeAlterarAssinatura())
        {
            contentValues.put("assinatura_local", drawBitmapNova.getAbsolutePath());
            // assinatura_url is set to null so that it no longer holds a value tied to the
            // previous image.
            contentValues.put("assinatura_url", (String)null);
            contentValues.put("nome_assin", user.getFirstAndLastName());
            contentValues.put("data_assin", dateTimeLocal.str().dateTime());
        }

        if(assinaturaDados.podeAlterarGPS())
        {
            contentValues.put("lat", localizacao.getLatitude());
            contentValues.put("long", localizacao.getLongitude());
            contentValues.put("morada", localizacao.getMorada());
            contentValues.put("cod_postal", localizacao.getCodigoPostal());
            contentValues.put("localidade", localizacao.getLocalidade());
            contentValues.put("pais", localizacao.getPais());
        }

        contentValues.put("tipos_accao", tipos_accao);

        // is_online is set to false only when inserting, so an update keeps the stored value,
        // which onCreate uses to lock checked types.
        if(!assinaturaDados.hasId())
        {
            contentValues.put("is_online", false);
        }

        // Marks the row for upload and stamps the save time and the string form of DateTimeLocal
        // as the timezone.
        contentValues.put("upload", true);
        contentValues.put("data", dateTimeLocal.str().dateTime());
        contentValues.put("timezone", dateTimeLocal.toString());

        boolean isOk = true;

        Database database = Database.instance(this);
        if(assinaturaDados.hasId())
        {
            if(database.update("dados_assinaturas", "_id = " + assinaturaDados.getId(), contentValues) <= 0)
            {
                isOk = false;
            }
        }
        else
        {
            // The returned id is stored in assinaturaDados even when it is not positive. Failure
            // is judged only afterwards by id <= 0.
            long id = database.insert("dados_assinaturas", contentValues);
            assinaturaDados.setId(id);

            if(id <= 0)
            {
                isOk = false;
            }
        }

        if(isOk)
        {
            // drawBitmapAnterior still holds the previously saved file here, because forward()
            // reassigns it only after this returns. The old file is removed when it was replaced
            // by a different one or the pending file no longer exists. Example: stored A and
            // pending B deletes A; stored A and pending A (file present) keeps A.
            if(!drawBitmapAnterior.sameFileAs(drawBitmapNova) || !drawBitmapNova.existsAndIsFile())
            {
                drawBitmapAnterior.deleteFile();
            }

            ContentValues registos = new ContentValues();
            registos.put("assinatura_id", assinaturaDados.getId());
            registos.put("assinatura_servidor_id", assinaturaDados.getServidorId());
            // Each linked record gets the local signature id and the server id, and
            // assinatura_enviada is reset to null.
            registos.put("assinatura_enviada", (String)null);
            registos.put("data_assin", dateTimeLocal.str().dateTime());

            // Matches records of this holding whose data falls on the event date through SQLite
            // DATE(). Each value is quoted with sqlEscapeString.
            String tiposAccaoWhereIn = "criador = " + DatabaseUtils.sqlEscapeString(String.valueOf(assinaturaDados.getExploracao().getNif())) + " AND expl = " + DatabaseUtils.sqlEscapeString(String.valueOf(assinaturaDados.getExploracao().getMarca())) + " AND DATE(data) = " + DatabaseUtils.sqlEscapeString(String.valueOf(assinaturaDados.getDataAcontecimento())) + " ";
            // Unlike tipos_accao, this list keeps every selected id, including 1000 and
            // non-positive ones. For [3, 1000, 7] it is "3, 1000, 7".
            if(tiposAccao != null && tiposAccao.size() > 0)
            {
                for(Integer t : tiposAccao)
                {
                    if(tiposIn.isEmpty())
                    {
                        tiposIn += t;
                    }
                    else
                    {
                        tiposIn += ", " + t;
                    }
                }
            }

            // Only records with no signature yet are linked, so records already tied to a
            // signature keep that link. The row count returned here does not affect isOk.
            database.update("dados", tiposAccaoWhereIn + " AND tipo IN (" + tiposIn + ") AND assinatura_id IS NULL", registos);
        }
        else
        {
            Toast.makeText(this, R.string.nao_foi_possivel_gravar, Toast.LENGTH_SHORT).show();
        }

        return isOk;
    }
}
