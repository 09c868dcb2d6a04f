/*
 * Splits a code string into its leading two characters (ano) and trailing seven characters
 * (numero), orders codes by ano and then numero, and builds the following code with novo(). A code
 * shorter than nine characters leaves the object empty: codigo is null, ano and numero are -1, and
 * toString gives "".
 */
package com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial;

import androidx.annotation.NonNull;

import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;

public class TalaoCodigo implements Comparable<TalaoCodigo> {
	private String codigo = null;
	private int ano = -1;
	private int numero = -1;

	public TalaoCodigo() {

	}

	public TalaoCodigo(String codigo) {
		this.setCodigo(codigo);
	}

	public TalaoCodigo setCodigo(String codigo) {
		final int CODIGO_TALAO_MIN_LEN = 9;

		// A nine-character code such as 240000123 splits into "24" and "0000123". In longer codes
		// the middle characters are ignored.
		if (TextUtil.length(codigo) >= CODIGO_TALAO_MIN_LEN) {
			String anoTexto = TextUtil.left(codigo, 2);
			String numeroTexto = TextUtil.right(codigo, 7);

			this.codigo = codigo;
			this.ano = TextUtil.toInt(anoTexto);
			this.numero = TextUtil.toInt(numeroTexto);
		} else {
			this.codigo = null;
			this.ano = -1;
			this.numero = -1;
		}

		return this;
	}

	public TalaoCodigo novo() {
		final int CODIGO_MAX_LEN = 7;
		int year = DateTimeLocal.instance().year(2);
		String anoTexto = "00" + year;

		// This pads a one-digit year, for example 5 becomes "05".
		anoTexto = TextUtil.right(anoTexto, 2);

		String serialText = TextUtil.repeat("0", CODIGO_MAX_LEN);

		// If ano is not the current year, including an empty object with ano -1, the serial
		// restarts at 0000001. Otherwise numero+1 is left-padded to seven digits, so numero 41
		// gives 0000042.
		if (this.ano != year) {
			serialText += "1";
			serialText = TextUtil.right(serialText, CODIGO_MAX_LEN);
		} else {
			serialText += this.numero + 1;
			serialText = TextUtil.right(serialText, CODIGO_MAX_LEN);
		}

		return new TalaoCodigo(anoTexto + serialText);
	}

	public String codigo() {
		return this.codigo;
	}

	@Override
	public int compareTo(TalaoCodigo talaoCodigo) {
		// A null argument sorts before this object. Empty objects (-1, -1) sort before valid
		// codes, and codigo itself is never compared.
		if (talaoCodigo == null) {
			return 1;
		}

		if (this.ano < talaoCodigo.ano) {
			return -1;
		} else if (this.ano == talaoCodigo.ano) {
			if (this.numero < talaoCodigo.numero) {
				return -1;
			} else if (this.numero == talaoCodigo.numero) {
				return 0;
			}
		}

		return 1;
	}

	@NonNull
	@Override
	public String toString() {
		return (this.codigo == null) ? "" : this.codigo;
	}
}
