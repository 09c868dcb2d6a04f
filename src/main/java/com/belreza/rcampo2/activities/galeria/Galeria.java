/*
 * Shows, captures, imports and deletes the photos attached to either an animal or one field of a
 * form record, keeping each photo as a row in the local dados_fotografias table. The static open
 * overloads validate their caller's context and pack it into intent extras. restoreInstanceState
 * rebuilds those values into fields, and onCreate uses them to pick the reference kind, load local
 * rows and, for saved references, ask the server. Captured or imported images go through gravar,
 * which reads or adds GPS and date data and inserts a row that is then shown in the adapter. The
 * static helpers build the same SQL filter used for listing and deleting photos.
 */
package com.belreza.rcampo2.activities.galeria;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.DatabaseCore;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.hardware.camera.Camera;
import com.belreza.rcampo2.hardware.network.ConnectionDetector;
import com.belreza.rcampo2.lib.animal.Animal;
import com.belreza.rcampo2.lib.criadores.Exploracao;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.sincronizacao.RequestFotografias;
import com.belreza.rcampo2.lib.util.FileSystemUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The fields below hold the reference restored from extras or saved state. Together they choose
 * which rows are listed, and they are copied into every photo row this activity inserts.
 */
public class Galeria extends AppCompatActivity {
	private String criador;
	private String exploracao;
	/**
	 * A value of 1000 marks an animal reference, and any other positive value marks a form field.
	 * restoreInstanceState and the three open overloads all rely on this convention.
	 */
	private int tipo;
	private String dataAcontecimento;
	private String animalId;
	private int diaSequencia;
	private String reference;
	private long dadoId;
	private int dadoTempId;
	private int dadoTempSequencia;
	public RecyclerView lista;
	private GaleriaAdapter galeriaAdapter;
	public TextView textViewDescricao;
	private User user;
	public Permissions permissions = Permissions.Instance(this);
	/**
	 * This is the request code whose result branch in onActivityResult saves a photo taken with
	 * the camera.
	 */
	static private final int TAKE_PHOTO_CODE = 100;
	private Camera camera;
	/**
	 * This is set only when the user taps the refresh menu item. The handler reads it to decide
	 * whether to show an "updated" toast, then clears it.
	 */
	private boolean userRequest;
	private boolean permiteFotografar;
	private boolean iniciarCamera;
	private boolean permiteImportar;
	private Database database;
	private RequestFotografias requestFotografias;

	/**
	 * Uses the field's own reference string, and returns false for a null field instead of
	 * throwing.
	 */
	static public boolean open(FormularioCampo formularioCampo, boolean btnFotografarAvanca, boolean btnIniciarCamera, boolean btnImportar) {
		return formularioCampo != null && Galeria.open(formularioCampo, formularioCampo.getReferencia(), btnFotografarAvanca, btnIniciarCamera, btnImportar);
	}

	static public boolean open(FormularioCampo formularioCampo, String reference, boolean btnFotografarAvanca, boolean btnIniciarCamera, boolean btnImportar) {
		// The farm must exist and have an id, because its NIF and brand identify the photos.
		if (formularioCampo == null || formularioCampo.formulario == null || formularioCampo.formulario.exploracao == null || !formularioCampo.formulario.exploracao.hasId()) return false;
		String criador = formularioCampo.formulario.exploracao.optNif();
		String exploracao = formularioCampo.formulario.exploracao.optMarca();
		int tipo = formularioCampo.formulario.tipo;
		String dataAcontecimento = formularioCampo.formulario.dataAcontecimento;
		String animalId = formularioCampo.formulario.getAnimalId();
		int diaSequencia = formularioCampo.formulario.formularioRegisto.getDiaSequencia();
		long dadoId = formularioCampo.formulario.formularioRegisto.getId();
		Integer dadoTempId = formularioCampo.formulario.formularioRegistoTemporario.getId();
		int dadoTempSequencia = formularioCampo.formulario.formularioRegistoTemporario.getDadoTempSequencia();
		boolean isTemporario = formularioCampo.formulario.formularioRegistoTemporario.isTemporario();
		boolean isTipoServicos = formularioCampo.formulario.formularioServicos.isTipoServicos();

		// A tipo of 1000 is reserved for animal references, so a form field must carry another
		// positive type.
		if (criador == null || exploracao == null || tipo <= 0 || tipo == 1000) return false;
		if (dataAcontecimento == null || dataAcontecimento.isEmpty() || reference == null || reference.isEmpty() || animalId == null || animalId.isEmpty()) return false;
		// Refuses only when all three cases fail: a temporary record with a positive temp id or
		// sequence, a saved record with an animal and a positive day sequence, or a services form
		// with an animal. For example, a non-temporary, non-services record with diaSequencia 0 is
		// refused, while the same record with diaSequencia 3 passes.
		if ((!isTemporario || ((dadoTempId == null || dadoTempId <= 0) && dadoTempSequencia <= 0)) && (isTemporario || animalId.isEmpty() || diaSequencia <= 0) && (!isTipoServicos || animalId.isEmpty())) return false;

		Bundle params = new Bundle();
		params.putBoolean("permite_fotografar", btnFotografarAvanca);
		// Auto-starting the camera and importing are both allowed only when photographing is
		// allowed.
		params.putBoolean("iniciar_camera", btnFotografarAvanca && btnIniciarCamera);
		params.putBoolean("permite_importar", btnFotografarAvanca && btnImportar);
		params.putString("criador", criador);
		params.putString("expl", exploracao);
		params.putInt("tipo", tipo);
		params.putString("data_acont", dataAcontecimento);
		params.putString("animal", animalId);
		params.putInt("dia_sequencia", diaSequencia);
		params.putString("ref", reference);

		// Record ids are added only when positive, so restoreInstanceState falls back to 0 for the
		// missing ones.
		if (dadoId > 0) params.putLong("dado_id", dadoId);
		if (dadoTempId != null && dadoTempId > 0) params.putInt("dado_temp_id", dadoTempId);
		if (dadoTempSequencia > 0) params.putInt("sequencia", dadoTempSequencia);

		Intent intent = new Intent(formularioCampo.formulario, Galeria.class);
		intent.putExtras(params);
		// CLEAR_TOP reuses any Galeria already on the back stack instead of stacking a second
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		formularioCampo.formulario.startActivity(intent);

		return true;
	}

	/**
	 * Opens the gallery for the animal shown in a form. It always uses tipo 1000 and the "animal"
	 * reference.
	 */
	static public boolean open(Formulario formulario, boolean btnFotografarAvanca, boolean btnIniciarCamera, boolean btnImportar) {
		if (formulario == null || formulario.exploracao == null || !formulario.exploracao.hasId()) return false;
		String criador = formulario.exploracao.optNif();
		String exploracao = formulario.exploracao.optMarca();
		String dataAcontecimento = formulario.dataAcontecimento;
		String animalId = formulario.getAnimalId();
		int diaSequencia = formulario.formularioRegisto.getDiaSequencia();

		if (criador == null || exploracao == null || dataAcontecimento == null || dataAcontecimento.isEmpty() || animalId == null || animalId.isEmpty()) return false;

		Bundle params = new Bundle();
		params.putBoolean("permite_fotografar", btnFotografarAvanca);
		params.putBoolean("iniciar_camera", btnFotografarAvanca && btnIniciarCamera);
		params.putBoolean("permite_importar", btnFotografarAvanca && btnImportar);
		params.putString("criador", criador);
		params.putString("expl", exploracao);
		params.putInt("tipo", 1000);
		params.putString("data_acont", dataAcontecimento);
		params.putString("animal", animalId);
		params.putInt("dia_sequencia", diaSequencia);
		// The "animal" reference together with tipo 1000 is what isReferenciaAnimal checks in
		// onCreate.
		params.putString("ref", "animal");

		Intent intent = new Intent(formulario, Galeria.class);
		intent.putExtras(params);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		formulario.startActivity(intent);

		return true;
	}

	/**
	 * Opens the animal gallery for a result, dated today. It sets no camera auto-start, so
	 * iniciar_camera takes its default of false.
	 */
	static public boolean open(FragmentActivity context, int requestCode, Animal animal, boolean isPermiteImportar, boolean isPermiteFotografar) {
		if (context == null || animal == null || animal.getExploracao() == null || !animal.getExploracao().hasId()) return false;
		Exploracao exploracao = animal.getExploracao();

		Intent intent = new Intent(context, Galeria.class);
		intent.putExtra("criador", exploracao.optNif());
		intent.putExtra("expl", exploracao.optMarca());
		intent.putExtra("tipo", 1000);
		intent.putExtra("data_acont", DateTimeLocal.instance().str().date());
		intent.putExtra("animal", animal.getAnimalId());
		intent.putExtra("ref", "animal");
		intent.putExtra("permite_fotografar", isPermiteFotografar);
		// Here importing is set on its own rather than tied to the photograph flag, as the other
		// overloads do.
		intent.putExtra("permite_importar", isPermiteImportar);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivityForResult(intent, requestCode);

		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the same keys the open overloads write, so restoreInstanceState reads both sources
		// the same way.
		outState.putString("criador", criador);
		outState.putString("expl", exploracao);
		outState.putInt("tipo", tipo);
		outState.putString("data_acont", dataAcontecimento);
		outState.putString("animal", animalId);
		outState.putString("ref", reference);
		outState.putInt("dia_sequencia", diaSequencia);
		outState.putLong("dado_id", dadoId);
		outState.putInt("dado_temp_id", dadoTempId);
		outState.putInt("sequencia", dadoTempSequencia);
		outState.putBoolean("permite_fotografar", permiteFotografar);
		// Saved as false so that recreating the activity, for example after rotation, does not
		// open the camera again.
		outState.putBoolean("iniciar_camera", false);
		outState.putBoolean("permite_importar", permiteImportar);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Saved state wins over the intent extras, and missing keys fall back to empty strings and
	 * zeros. As a result, the isReferencia checks see empty values rather than nulls for absent
	 * strings.
	 */
	public void restoreInstanceState(Bundle savedInstanceState) {
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		if (bundle == null) bundle = new Bundle();
		criador = bundle.getString("criador", "");
		exploracao = bundle.getString("expl", "");
		tipo = bundle.getInt("tipo", 0);
		dataAcontecimento = bundle.getString("data_acont", "");
		animalId = bundle.getString("animal", "");
		reference = bundle.getString("ref", "");
		diaSequencia = bundle.getInt("dia_sequencia", 0);
		dadoId = bundle.getLong("dado_id", 0);
		dadoTempId = bundle.getInt("dado_temp_id", 0);
		dadoTempSequencia = bundle.getInt("sequencia", 0);
		permiteFotografar = bundle.getBoolean("permite_fotografar", true);
		iniciarCamera = bundle.getBoolean("iniciar_camera", false);
		// When the import flag is absent it follows permiteFotografar, which itself defaults to
		// true.
		permiteImportar = bundle.getBoolean("permite_importar", permiteFotografar);
		// Either marker alone makes this an animal reference, and both fields are then set to
		// match each other.
		if (tipo == 1000 || (reference != null && reference.equalsIgnoreCase("animal"))) {
			tipo = 1000;
			reference = "animal";
			// A missing date, or one starting with the all-zero date prefix, is replaced with
			// today's date.
			if (dataAcontecimento == null || dataAcontecimento.isEmpty() || dataAcontecimento.startsWith("0000-00-00")) {
				dataAcontecimento = DateTimeLocal.instance().str().date();
			}
		}
	}

	/**
	 * An animal reference needs a producer, farm, animal, date, tipo 1000 and the "animal"
	 * reference.
	 */
	private boolean isReferenciaAnimal() {
		return criador != null && !criador.isEmpty() && exploracao != null && !exploracao.isEmpty() && tipo == 1000 && dataAcontecimento != null && !dataAcontecimento.isEmpty() && animalId != null && !animalId.isEmpty() && !reference.isEmpty() && reference.equalsIgnoreCase("animal");
	}

	/**
	 * A saved form-field reference needs an animal and a non-negative day sequence, with a tipo
	 * that is neither 1000 nor zero.
	 */
	private boolean isReferenciaCampo() {
		return criador != null && !criador.isEmpty() && exploracao != null && !exploracao.isEmpty() && tipo > 0 && tipo != 1000 && dataAcontecimento != null && !dataAcontecimento.isEmpty() && animalId != null && !animalId.isEmpty() && diaSequencia >= 0 && !reference.isEmpty() && !reference.equalsIgnoreCase("animal");
	}

	/**
	 * A temporary form-field reference needs no animal. It only needs a positive temp id or
	 * sequence.
	 */
	private boolean isReferenciaCampoTemp() {
		return criador != null && !criador.isEmpty() && exploracao != null && !exploracao.isEmpty() && tipo > 0 && tipo != 1000 && dataAcontecimento != null && !dataAcontecimento.isEmpty() && !reference.isEmpty() && !reference.equalsIgnoreCase("animal") && (dadoTempId > 0 || dadoTempSequencia > 0);
	}

	/* Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the layout inflated below.
		setTheme(R.style.RCampo_SplashWithActionBar);
		super.onCreate(savedInstanceState);
		// Fields must be restored before the adapter and the reference checks below read them.
		restoreInstanceState(savedInstanceState);
		setContentView(R.layout.galeria);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		textViewDescricao = (TextView) findViewById(R.id.descricao);
		user = User.instance(this);
		database = user.getDatabase();

		galeriaAdapter = new GaleriaAdapter(this);

		lista = (RecyclerView) findViewById(R.id.lista);
		lista.setHasFixedSize(true);
		lista.setLayoutManager(new LinearLayoutManager(this));
		lista.setItemAnimator(new DefaultItemAnimator());
		lista.setAdapter(galeriaAdapter);

		camera = new Camera(this);

		// Saved references show local rows and also ask the server for more.
		if (isReferenciaAnimal() || isReferenciaCampo()) {
			requestLocal();
			requestOnline();
			// The camera starts on its own only when importing is off; otherwise the user picks
			// capture or import from the menu.
			if (iniciarCamera && permiteFotografar && !permiteImportar) {
				camera.open();
			}
			// Cleared so that later flows in this instance do not reopen the camera.
			iniciarCamera = false;
			return;
		}

		// Temporary references exist only on the device, so only local rows are loaded.
		if (isReferenciaCampoTemp()) {
			requestLocal();
			if (iniciarCamera && permiteFotografar && !permiteImportar) {
				camera.open();
			}
			iniciarCamera = false;
			return;
		}

		// No reference kind matched. A dialog that cannot be cancelled ends the activity with
		// RESULT_CANCELED.
		Logger.me(this.getClass(), "onCreate", "variaveis mal definidas");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(R.string.erro);
		alertDialogBuilder.setMessage(R.string.galeria_erro);
		alertDialogBuilder.setPositiveButton(R.string.sair, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		alertDialogBuilder.show();

	}

	/**
	 * Called when capture is cancelled. If nothing is listed, the gallery closes instead of
	 * showing an empty list.
	 */
	private void cancelar() {
		if (camera != null) camera.cancel();
		if (galeriaAdapter != null && galeriaAdapter.getItemCount() == 0) {
			finish();
		}
	}

	/**
	 * Turns a path into a File. An empty or null path yields 0, the same failure value as a failed
	 * insert.
	 */
	private long gravar(String photoFilne, DateTimeLocal defaultDate, int origem) {
		if (photoFilne == null || photoFilne.isEmpty()) {
			return 0;
		}
		File file = new File(photoFilne);
		return this.gravar(file, defaultDate, origem);
	}

	/**
	 * Saves the camera's latest file, stamped with the current time and origin 0, which marks
	 * camera capture.
	 */
	private long gravar() {
		if (camera == null) return 0;
		return gravar(camera.getFile(), DateTimeLocal.instance(), 0);
	}

	/**
	 * Returns the new row id, or 0 when the file is missing or empty or there is no user.
	 */
	private long gravar(File photoFile, DateTimeLocal imageDateTimeLocal, int origem) {
		if (photoFile == null || !photoFile.isFile() || !photoFile.exists() || photoFile.length() <= 0 || user == null) return 0;

		// Coordinates stay null when neither the image nor the device can provide them, so lat and
		// long are stored as NULL.
		Double latitude = null, longitude = null;
		DateTimeBase dataFotografia = imageDateTimeLocal;
		try {
			ExifInterface exif = new ExifInterface(photoFile);
			double[] latlong = exif.getLatLong();
			Location currentLocation = camera.getLocation();
			// EXIF coordinates are used only when both are non-zero. Otherwise the camera's last
			// location is written back into the image file.
			if (latlong != null && latlong[0] != 0 && latlong[1] != 0) {
				latitude = latlong[0];
				longitude = latlong[1];
			} else if (currentLocation != null) {
				latitude = currentLocation.getLatitude();
				longitude = currentLocation.getLongitude();
				exif.setGpsInfo(currentLocation);
				exif.saveAttributes();
			}
			// Imports pass a null date, so their capture time comes from the image metadata.
			if (dataFotografia == null || dataFotografia.isEmpty()) {
				// Tags are tried in this order, and the first one that parses to a full date-time
				// is used. If none of the four does, the loop sets the current time when i reaches
				// 3.
				String[] tag = new String[]{ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_DATETIME, ExifInterface.TAG_GPS_DATESTAMP};
				for (int i = 0; i < 4; i++) {
					String s = exif.getAttribute(tag[i]);
					dataFotografia = (s != null && !s.isEmpty() ? DateTimeLocal.instance(s) : null);
					if (dataFotografia != null && dataFotografia.hasDateTime()) {
						break;
					}
					if (i == 3) {
						dataFotografia = DateTimeLocal.instance();
					}
				}
			}
		} catch (Exception e) {
			// If reading EXIF fails, the date falls back to now, but only when none had been set
			// yet.
			if (dataFotografia == null || dataFotografia.isEmpty()) {
				dataFotografia = DateTimeLocal.instance();
			}
		}

		// For the "cert" project, a camera photo without coordinates is still saved; this dialog
		// only warns the user.
		if (user.isProject("cert") && origem == 0 && (latitude == null || longitude == null)) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.atencao);
			alertDialogBuilder.setMessage(R.string.nao_foi_possivel_associar_localizacao_gps);
			alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					dialog.dismiss();
				}
			});
			alertDialogBuilder.show();
		}

		Integer servidorId = null;
		// Copies the parent record's server id, when it has one, so the photo can be tied to it.
		if (dadoId > 0) {
			String sql = "SELECT servidor_id FROM dados WHERE _id = " + dadoId;
			servidorId = database.singleAsInteger(sql);
		}

		// Any non-animal reference is stored as temporary.
		boolean isTemporario = ((reference != null) && !reference.equalsIgnoreCase("animal"));
		DateTimeLocal now = DateTimeLocal.instance();

		ContentValues contentValues = new ContentValues();
		contentValues.put("criador", criador);
		contentValues.put("expl", exploracao);
		contentValues.put("tipo", tipo);
		contentValues.put("data_acont", dataAcontecimento);
		contentValues.put("animal", animalId);
		contentValues.put("ref", reference);
		contentValues.put("fotografia", photoFile.getAbsolutePath());
		contentValues.put("is_temp", isTemporario);
		contentValues.put("dia_sequencia", diaSequencia);
		contentValues.put("fotografia_autor", user.getFullname());
		contentValues.put("fotografia_data", dataFotografia.str().dateTime());
		// This reference is built from the user id and the photo's own date, not the time it was
		// inserted.
		contentValues.put("fotografia_referencia", Galeria.buildReferencia(user.getId(), dataFotografia));
		// New rows start offline, which is what buildSqlFilter's is_online = 0 clause selects.
		contentValues.put("is_online", false);
		contentValues.put("dado_id", dadoId);
		contentValues.put("servidor_id", servidorId);
		contentValues.put("dado_temp_id", dadoTempId);
		contentValues.put("sequencia", dadoTempSequencia);
		contentValues.put("data", now.str().dateTime());
		contentValues.put("timezone", now.toString());
		contentValues.put("lat", latitude);
		contentValues.put("long", longitude);
		contentValues.put("origem", origem);

		Logger.me(Galeria.class, "gravar", contentValues.toString());

		// The id returned here is checked by onActivityResult: a value greater than 0 counts as
		// success.
		long id = database.insert("dados_fotografias", contentValues);
		Logger.me(Galeria.class, "id", "inserted id " + id);

		return id;
	}

	/**
	 * Copies a picked content URI into an app temp file and returns its absolute path. It returns
	 * null when the URI is null or an IOException occurs partway.
	 */
	private String copy(Uri uri) {
		if (uri == null) return null;
		FileSystemUtil fileSystemUtil = User.instance(this).getFileSystemUtil();

		String name = null, extension = null, filePath = null;
		File newFile;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			// Get details from content URI
			Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
			// The display name is read only to keep the original extension. For example,
			// "photo.png" gives ".png", and with no match ".jpg" is used.
			if (returnCursor != null) {
				returnCursor.moveToFirst();
				int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (nameIndex >= 0) {
					name = returnCursor.getString(nameIndex);
					extension = TextUtil.regex(name, "\\.\\w+$");
				}
				returnCursor.close();
			}
			if (name != null) Log.v("copy", name);

			// Copy selected file to app directory and get new file absolute path
			newFile = fileSystemUtil.createTempImageFile(extension != null ? extension : ".jpg");
			// The copy uses a 1024-byte buffer until read returns -1, overwriting the new file
			// rather than appending.
			InputStream inputStream = getContentResolver().openInputStream(uri);
			bis = new BufferedInputStream(inputStream);
			bos = new BufferedOutputStream(new FileOutputStream(newFile, false));
			byte[] buf = new byte[1024];
			int read;
			while ((read = bis.read(buf)) != -1) bos.write(buf, 0, read);
			// The path is set only after the whole copy finishes, so a failed copy returns null.
			filePath = newFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Both streams are closed after the try, whether or not the copy succeeded.
		try {
			if (bis != null) bis.close();
			if (bos != null) bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return filePath;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);

		// Request code 1 is the import chooser started from the menu.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// Image chosen in the gallery: copy it into the app and register it
			if (resultData != null) {
				String filepath = this.copy(resultData.getData());
				if (filepath == null || filepath.isEmpty()) return;
				// A null date makes gravar read the date from EXIF, and origin 1 skips the cert
				// GPS warning.
				long id = this.gravar(filepath, null, 1);
				if (id > 0) {
					// The inserted row is read back so the adapter shows exactly what was stored.
					Record newRecord = database.simple("SELECT * FROM dados_fotografias WHERE _id = " + id);
					galeriaAdapter.add(newRecord);
					Toast.makeText(this, R.string.formulario_camera_fotografia_guardada, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.formulario_camera_fotografia_guardar_erro, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (requestCode == TAKE_PHOTO_CODE) {
			if (resultCode == RESULT_OK) {
				long id = gravar();
				if (id > 0) {
					Record newRecord = database.simple("SELECT * FROM dados_fotografias WHERE _id = " + id);
					// camera.save runs only after the row is inserted. A failed insert calls
					// camera.cancel instead.
					camera.save();
					galeriaAdapter.add(newRecord);
					Toast.makeText(this, R.string.formulario_camera_fotografia_guardada, Toast.LENGTH_SHORT).show();
				} else {
					camera.cancel();
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.erro);
					builder.setMessage(R.string.formulario_camera_fotografia_guardar_erro);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			} else {
				// Any result other than OK counts as a cancelled capture.
				cancelar();
			}
		}
	}

	/**
	 * Deletes every photo row matching a raw WHERE clause, plus its local file. It returns false
	 * when the filter is empty.
	 */
	public static boolean apagarSqlFilter(Object context, String sqlFilter) {
		DatabaseCore database = Database.instance(context);
		if (database == null || sqlFilter == null ||sqlFilter.isEmpty()) return false;
		String sql = "SELECT * FROM dados_fotografias WHERE " + sqlFilter;
		Records records = database.query(sql);
		return apagar(context, records);
	}

	/**
	 * Removes only the database row, matched by its _id. The file is handled by apagarFicheiro.
	 */
	private static boolean apagarRegisto(Object context, Record record) {
		Database database = Database.instance(context);
		if (database == null) return false;
		Logger.backtrace(Galeria.class);
		Logger.me(Galeria.class, "apagarRegisto", record.toString());
		if (record.size() <= 0) {
			Logger.me(Galeria.class, "apagarRegisto", "vazio");
			return false;
		}
		int deletedTotal = database.delete("dados_fotografias", "_id = " + record.getAsInt("_id"));
		Logger.me(Galeria.class, "apagarRegisto", "deleted " + deletedTotal);
		// A delete that matches no rows returns 0, which still counts as success here.
		return deletedTotal >= 0;
	}

	/**
	 * Deletes a local photo file. A path starting with "http" is treated as a remote photo and is
	 * never touched.
	 */
	public static boolean apagarFicheiro(String photoFilename) {
		Logger.backtrace(Galeria.class);
		Logger.me(Galeria.class, "apagarFicheiro", photoFilename != null ? photoFilename : "");
		if (photoFilename == null || photoFilename.isEmpty() || photoFilename.toLowerCase().trim().startsWith("http")) {
			Logger.me(Galeria.class, "apagarFicheiro", "return false");
			return false;
		}
		File photoFile = new File(photoFilename);
		// A path that is not a regular file returns false before the existence check below.
		if (!photoFile.isFile()) {
			Logger.me(Galeria.class, "apagarFicheiro", "is not a file");
			return false;
		}
		if (!photoFile.exists()) {
			Logger.me(Galeria.class, "apagarFicheiro", "not exists");
			return true;
		}
		if (photoFile.delete()) {
			Logger.me(Galeria.class, "apagarFicheiro", "deleted");
			return true;
		} else {
			Logger.me(Galeria.class, "apagarFicheiro", "not deleted");
			return false;
		}
	}

	/**
	 * For example, userId 12 gives "12-" followed by the date as yyyyMMdd, a slash, and the time
	 * as HHmmss. A non-positive user id or an empty date gives "".
	 */
	public static String buildReferencia(int userId, Object dateTime) {
		DateTimeBase dateTimeLocal = DateTimeLocal.instance(dateTime);
		return userId > 0 && !dateTimeLocal.isEmpty() ? (userId + "-" + dateTimeLocal.toString("yyyyMMdd/HHmmss")) : "";
	}

	/**
	 * Because &= does not stop early, every record is tried even after one fails. An empty list
	 * returns true.
	 */
	public static boolean apagar(Object context, Records records) {
		if (records == null) return false;
		boolean isSuccess = true;
		for (Record record : records) isSuccess &= apagar(context, record);
		return isSuccess;
	}

	public static boolean apagar(Object context, Record record) {
		if (context == null || record == null || record.size() <= 0) return false;
		// The file is deleted first and its result is ignored, so only the row deletion decides
		// the return value.
		Galeria.apagarFicheiro(record.getOpt("fotografia"));
		return Galeria.apagarRegisto(context, record);
	}

	// Escapes a value used inside a quoted SQL literal
	private static String escapeSql(String value) {
		// Doubles single quotes, so a'b becomes a''b inside the quoted literals below.
		return value.replace("'", "''");
	}

	/**
	 * Builds the WHERE clause for this reference's offline photos, or returns null when nothing
	 * identifies them. For example, with criador C, expl E, tipo 5, ref r, data D, animal A,
	 * diaSequencia 2 and dadoId 7, the result is: criador = 'C' AND expl = 'E' AND tipo = 5 AND
	 * is_online = 0 AND ref = 'r' AND (data_acont = 'D' AND animal = 'A' AND dia_sequencia = 2 OR
	 * dado_id = 7).
	 */
	public static String buildSqlFilter(String criador, String exploracao, int tipo, String dataAcontecimento, String animalId, int diaSequencia, String reference, long dadoId, int dadoTempSequencia, Integer dadoTempId) {
		if (criador == null || exploracao == null || tipo <= 0) return null;

		String sqlWhere = "";
		if (tipo == 1000) {
			// Animal photos match by animal, or by date plus temp sequence, and ignore ref and the
			// day sequence.
			sqlWhere = animalId != null && !animalId.isEmpty() ? "animal = '" + escapeSql(animalId) + "'" : "";
			if (dataAcontecimento != null && !dataAcontecimento.isEmpty() && dadoTempSequencia > 0) {
				sqlWhere += !sqlWhere.isEmpty() ? " OR " : "";
				sqlWhere += "data_acont = '" + escapeSql(dataAcontecimento) + "' AND sequencia = " + dadoTempSequencia;
			}
			// The parentheses keep the OR inside, so it cannot escape the AND clauses added at the
			// end.
			if (sqlWhere != null && !sqlWhere.isEmpty()) sqlWhere = "(" + sqlWhere + ")";
		}
		else if (dataAcontecimento != null && !dataAcontecimento.isEmpty() && reference != null && !reference.isEmpty()) {
			// Saved-record photos match by date, animal and day sequence. In SQL, AND binds
			// tighter than OR, so each alternative below stays a separate group.
			if (animalId != null && !animalId.isEmpty() && diaSequencia >= 0) {
				sqlWhere = "data_acont = '" + escapeSql(dataAcontecimento) + "' AND animal = '" + escapeSql(animalId) + "' AND dia_sequencia = " + diaSequencia;
			}

			// Each id that is present adds one more alternative joined with OR, so a photo matches
			// through any link it carries.
			if (dadoId > 0) {
				sqlWhere += (sqlWhere.isEmpty() ? "" : " OR ") + "dado_id" + " = " + dadoId;
			}
			if (dadoTempSequencia > 0) {
				sqlWhere += (sqlWhere.isEmpty() ? "" : " OR ") + "data_acont" + " = '" + escapeSql(dataAcontecimento) + "' AND " + "sequencia" + " = " + dadoTempSequencia;
			}
			if (dadoTempId != null && dadoTempId.compareTo(0) > 0) {
				sqlWhere += (sqlWhere.isEmpty() ? "" : " OR ") + "dado_temp_id" + " = " + dadoTempId;
			}

			// Only form-field filters are limited to their own ref.
			if (sqlWhere != null && !sqlWhere.isEmpty()) sqlWhere = "ref = '" + escapeSql(reference) + "' AND (" + sqlWhere + ")";
		} else return null;
		// A filter with no identifying condition returns null, so callers never list or delete
		// every row.
		if (sqlWhere == null || sqlWhere.isEmpty()) return null;

		String sqlWhereCampos = "criador = '" + escapeSql(criador) + "' ";
		sqlWhereCampos += "AND expl = '" + escapeSql(exploracao) + "' ";
		sqlWhereCampos += "AND tipo = " + tipo + " ";
		// Photos already uploaded are left out of both listing and deletion.
		sqlWhereCampos += "AND is_online = 0 ";
		sqlWhereCampos += "AND " + sqlWhere;

		return sqlWhereCampos;
	}

	public static Records getFotografias(Object context, String criador, String exploracao, int tipo, String dataAcontecimento, String animalId, int diaSequencia, String dadoRef, long dadoId, int dadoTempSequencia, Integer dadoTempId) {
		String sqlWhere = Galeria.buildSqlFilter(criador, exploracao, tipo, dataAcontecimento, animalId, diaSequencia, dadoRef, dadoId, dadoTempSequencia, dadoTempId);
		DatabaseCore database = Database.instance(context);
		// An unusable filter yields an empty Records, so callers can iterate the result without
		// checking for null.
		if (database == null || sqlWhere == null || sqlWhere.isEmpty()) return new Records();
		// Newest photo first, and within the same photo time, newest insertion first.
		String sql = "SELECT * FROM dados_fotografias WHERE " + sqlWhere + " ORDER BY fotografia_data DESC, data DESC";
		return database.query(sql);
	}

	/**
	 * Animal lookups use tipo 1000 with no ref or record ids.
	 */
	public static Records getAnimalFotografias(Object context, String criador, String exploracao, String animalId, String dataAcontecimento, int dadoTempSequencia) {
		return getFotografias(context, criador, exploracao, 1000, dataAcontecimento, animalId, 0, null, 0, dadoTempSequencia, null);
	}

	public static Records getDadosFotografias(Object context, String criador, String exploracao, int tipo, String dataAcontecimento, String dadoRef, String animalId, int diaSequencia, long dadoId, int dadoTempSequencia, Integer dadoTempId) {
		// Only the argument order changes before passing through to getFotografias.
		return getFotografias(context, criador, exploracao, tipo, dataAcontecimento, animalId, diaSequencia, dadoRef, dadoId, dadoTempSequencia, dadoTempId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.formulario_galeria, menu);
		MenuItem importar = menu.findItem(R.id.importar);
		// The menu items follow the flags restored in onCreate.
		importar.setVisible(permiteImportar);
		MenuItem fotografar = menu.findItem(R.id.camera);
		fotografar.setVisible(permiteFotografar);
		MenuItem request = menu.findItem(R.id.request);
		request.setVisible(true);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Leaving always reports OK, so callers reload their photo state.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The camera and import cases fall through to the super call; home returns early.
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_OK);
				finish();
				return true;
			case R.id.camera:
				camera.open();
				break;
			case R.id.importar: {
				// Choose an image through the system's content picker
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				// The chooser is limited to images and a single choice, and its result arrives
				// with request code 1.
				intent.setType("image/*");

				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
				startActivityForResult(Intent.createChooser(intent,"Open Gallery"), 1);
				break;
			}
			case R.id.request: {
				// The server is asked only when a connection exists. Otherwise a toast explains
				// why nothing happens.
				if (new ConnectionDetector(this).getCurrentConnection().isConnected()) {
					userRequest = true;
					requestOnline();
					break;
				} else {
					Toast.makeText(this, R.string.e_necessaria_uma_ligacao_a_internet, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void updateDescricao() {
		// Math.max keeps the count shown in the title from going negative.
		int qtdFotografias = Math.max(0, galeriaAdapter.getItemCount());
		String title = getString(R.string.fotografias) + " (" + qtdFotografias + ")";
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(title);
		// With photos, the list is shown and the text hidden. The empty state below swaps them and
		// fills the screen with the text.
		if (qtdFotografias > 0) {
			Toast.makeText(this, getString(R.string.foram_encontradas_total_fotografias, qtdFotografias), Toast.LENGTH_SHORT).show();
			textViewDescricao.setText(null);
			textViewDescricao.setOnClickListener(null);
			textViewDescricao.setVisibility(View.GONE);
			lista.setVisibility(View.VISIBLE);
		} else {
			textViewDescricao.setText(R.string.nao_foram_encontradas_fotografias_para_mostrar_toque_aqui_para_fotografar);
			// In the empty state, tapping the text opens the camera if photographing is permitted.
			textViewDescricao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					// The flag is read at tap time, so it follows the current value rather than
					// the one when the listener was attached.
					if (permiteFotografar) camera.open();
				}
			});
			textViewDescricao.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = textViewDescricao.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			textViewDescricao.setLayoutParams(params);
			textViewDescricao.setGravity(Gravity.CENTER);
			lista.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks the animal or form-field query from tipo and adds the rows to the adapter. Types zero
	 * or below load nothing.
	 */
	private Records requestLocal() {
		Records records = null;
		if (tipo == 1000) {
			records = getAnimalFotografias(this, criador, exploracao, animalId, dataAcontecimento, dadoTempSequencia);
		} else if (tipo > 0 && tipo != 1000) {
			records = getDadosFotografias(this, criador, exploracao, tipo, dataAcontecimento, reference, animalId, diaSequencia, dadoId, dadoTempSequencia, dadoTempId);
		}

		galeriaAdapter.add(records);
		return records;
	}

	private void requestOnline() {
		// Server lookups need an animal and a reference, so temporary references without an animal
		// stop here.
		if (criador == null || exploracao == null || tipo <= 0 || animalId == null || animalId.isEmpty() || reference == null || reference.isEmpty()) return;
		if (new ConnectionDetector(this).getCurrentConnection().isConnected()) {
			Record filter = new Record();
			filter.add("criador", criador);
			filter.add("expl", exploracao);
			filter.add("tipo", tipo);
			filter.add("data_acont", dataAcontecimento);
			filter.add("animal", animalId);
			filter.add("dia_sequencia", diaSequencia);
			filter.add("ref", reference);

			User user = User.instance(this);
			// The result arrives in handler as a Records object inside the Message.
			requestFotografias = new RequestFotografias(this, user, filter, handler);
			requestFotografias.execute();
			return;
		}

		// When offline, the user is told server photos may exist and, if photographing is
		// permitted, is offered the camera.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Shown when offline, since photos may exist only on the server.
		builder.setTitle(R.string.fotografias);
		builder.setMessage(R.string.podera_haver_fotografias_no_servidor);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		if (permiteFotografar) builder.setNegativeButton(R.string.fotografar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				camera.open();
			}
		});
		builder.show();
	}

	/**
	 * Receives the server photos. With none found and nothing listed, it shows the empty state.
	 * Otherwise, when nothing new is added and the user asked for the refresh, it reports
	 * "updated".
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			try {
				// A missing or wrongly typed payload is treated as an empty result.
				Records requestedTasks = new Records();
				if (message.obj != null && message.obj instanceof Records) {
					requestedTasks = (Records) message.obj;
				}

				// An empty result is reported only when the list is also empty, so local photos
				// alone do not trigger the "none found" toast.
				if (requestedTasks.size() == 0 && galeriaAdapter.getItemCount() == 0) {
					Toast.makeText(Galeria.this, R.string.nao_foram_encontradas_fotografias_para_mostrar, Toast.LENGTH_SHORT).show();
					updateDescricao();
				} else if (!(requestedTasks.size() > 0 && galeriaAdapter.add(requestedTasks))) {
					// Automatic loads stay silent here; only user-started refreshes get feedback.
					if (userRequest) {
						Toast.makeText(Galeria.this, R.string.atualizado, Toast.LENGTH_SHORT).show();
						updateDescricao();
					}
				}
				// Reset after each response, so the next automatic load does not show the toast.
				userRequest = false;
			} catch (Exception e) {
				// Errors while handling the response are logged, and the activity stays open.
				Logger.me(Galeria.class, "requestOnline", e);
			}
		}
	};

}
