/*
 * Lets a form field be filled by scanning a barcode with the camera. onInitialize collects the
 * allowed formats from the field arguments. onTouchDown then asks for camera permission and, once
 * it is granted, launches the scanner with the target field name and those formats.
 */
package com.belreza.rcampo2.lib.formulario.eventos;

import android.Manifest;
import android.content.Intent;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampo;
import com.belreza.rcampo2.lib.formulario.ui.FormularioCampoParametro;
import com.belreza.rcampo2.lib.permissions.Permissions;
import com.belreza.rcampo2.lib.util.barcode.BarcodeHelper;

import java.util.ArrayList;

public class InputBarcode extends FormularioCampoParametro {

	private ArrayList<String> formatos;

	public InputBarcode(FormularioCampo formularioCampo, String tipo, Record registro, Record registroAuxiliar) {
		super(formularioCampo, tipo, registro, registroAuxiliar);
	}

	@Override
	public void onInitialize() {
		formularioCampo.setCampoHint(R.string.codigo_de_barras);

		// Arguments from index 1 on are trimmed, and blanks and repeats are dropped, so the
		// arguments " EAN13" and "EAN13" yield a single entry.
		formatos = new ArrayList<>();
		for (int i = 1; i < argumentos.size(); i++) {
			String formato = argumentos.getOpt(i).trim();
			if (!formato.isEmpty() && !formatos.contains(formato)) {
				formatos.add(formato);
			}
		}
	}

	@Override
	public boolean onTouchDown() {
		boolean leituraCodigoBarras = formulario.user.leituraCodigoBarras();

		// Scanning starts only on a touch that is not just giving focus, only for users allowed to
		// read barcodes, and only while the field is still empty.
		if (!formularioCampo.isGettingFocus() && leituraCodigoBarras && !formularioCampo.hasValue()) {
			formulario.permissions.check(Manifest.permission.CAMERA, new Permissions.Listener() {
				@Override
				public void onGranted() {
					Intent intent = new Intent();
					intent.putExtra("barcode_target", formularioCampo.getCampoName());
					intent.putExtra("formats", formatos);
					BarcodeHelper.start(formulario, intent);
				}

				// A denied or cancelled permission request leaves the field as it is.
				@Override
				public void onDenied() {

				}

				@Override
				public void onCancel() {

				}

				@Override
				public boolean shouldRecheck(String permission) {
					return true;
				}
			});
		}

		return false;
	}
}
