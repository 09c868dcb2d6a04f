/*
 * Represents one signed-in account and caches it for the whole process. instance looks for a user
 * in the static cache, then by the session token, then in the last Android account of the app's
 * type. put stores that user in the session, closes the previous user's database and resets Shared
 * state when the user changes. Login checks the username and token against AccountManager, opens a
 * Database per username and copies the columns of its user table into fields. Most setters write
 * the user row first and change the field only if a row was updated. Per-user preferences share
 * one SessionManager, under keys prefixed with the numeric id.
 */
package com.belreza.rcampo2.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.animal.Especies;
import com.belreza.rcampo2.lib.animal.info.AnimalInfoCampos;
import com.belreza.rcampo2.lib.controltime.ControlTime;
import com.belreza.rcampo2.lib.formulario.tipoAccao.inseminacaoArtificial.TalaoCodigo;
import com.belreza.rcampo2.lib.util.BuildSia;
import com.belreza.rcampo2.lib.util.FileSystemUtil;
import com.belreza.rcampo2.lib.util.FileUtil;
import com.belreza.rcampo2.lib.util.ListUtil;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLocal;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that manages a user session.
 */
public class User {

	/**
	 * Created once, on the first call to getSessionManager(Context), and reused by every User
	 * after that, so later contexts passed to it are ignored.
	 */
	private static SessionManager sessionManager;
	/**
	 * Process-wide cache read by instance and getFromSession. Assign it only through put, which
	 * also closes the old database and resets Shared.
	 */
	public static User currentUser;

	// user's belreza database manager
	private Database database;

	// user information
	private Context context;
	/**
	 * Must be positive for isAuthenticated. fetch(String) sets it from the _id column, set sets it
	 * from its argument, and login never sets it directly.
	 */
	private int id;
	private String username;
	private String password;
	private String fullname;
	private String email;
	private String entidade;
	private String entidadeNome;
	private DateTimeLisbon ultimaSincronizacao;
	private String entidadeMorada;
	private String entidadeCodigoPostal;
	private String entidadeNif;
	private String entidadeTelefone;
	private String entidadeFax;
	private String entidadeEmail;
	private String entidadeUrl;
	private String entidadeLogotipo;
	private String projeto;
	private String token;
	private String entidadeAssinaturaTitulo;
	private String entidadeAssinaturaNome;
	private String centroLutaNif;
	private String centroLutaExpl;
	private String codigoAgente;
	private String entidadePrefDatas;
	private int filtroCriadoresTotal;
	/**
	 * Starts as true and keeps that value until fetch reads permite_stock_negativo, which also
	 * falls back to true.
	 */
	private boolean permiteStockNegativo = true;
	private Integer iaSubcentro;
	private String iaSubcentroNomeAbreviado;
	/**
	 * Begins as an empty code. fetch and setTalaoCodigo only move it forward according to
	 * TalaoCodigo.compareTo. deleteTalaoCodigo is the only path that clears it.
	 */
	private TalaoCodigo talaoCodigo = new TalaoCodigo();
	private Integer sellaViaNArmazem;
	private boolean mostraPrecos = true;
	private Integer idEspecieDefault;
	private String nRacaDefault;
	private boolean contrasteMarcacaoEspecial;
	private boolean permiteImportarFotografiaTp1000;
	private boolean contrasteProducaoZero;
	/**
	 * No column is read into this field. It changes only through setPrivilegios, so it is lost
	 * whenever a new User object is built.
	 */
	private boolean comPrivilegios;
	private int idInseminador;
	private int idContentor;
	private boolean podeAbrirTouros = false;
	/**
	 * Default of 1, which fetch also uses when subcentro_com_distri_indiv has no value.
	 */
	private int subcentroComDistribuicaoIndividual = 1;
	private int beta;
	private String pais;
	private boolean siaComEspaco;
	private FileSystemUtil fileSystemUtil;
	private boolean isSincronizacaoAutomaticaEnable;
	private String criadoresAgrupar;
	private boolean leituraCodigoBarras;
	private boolean podeAbrirCriadores;
	private boolean podeEditarCriadores;
	private int criadoresOcultarIndividuais;

	private Especies especies;
	private AnimalInfoCampos animalInfoCampos;

	/**
	 * Builds an unauthenticated placeholder. id stays 0, so isAuthenticated returns false until
	 * set or login fills the fields.
	 */
	public User(Context context) {
		this.context = context;
	}

	/**
	 * The boolean result of login is dropped. Callers must check isAuthenticated, which also needs
	 * the entity and project that fetch loads from the user row.
	 */
	public User(Context context, String username, String token) {
		this.context = context;
		this.login(username, token);
	}

	/**
	 * Returns a User without any null check on the result. When the cache, the session token and
	 * the last account all fail, the caller gets a new unauthenticated User instead of null.
	 */
	public static User instance(Context context) {

		// check if exists a current user for this session
		User user = currentUser;
		// The cached user is reused only while it still passes isAuthenticated, so a user that has
		// been cleared or has no token falls through to a fresh lookup.
		if (user != null && user.isAuthenticated()) {
			return currentUser;
		}

		// check if exists a belreza user logged in android accounts
		user = getFromSession(context);
		if (user != null && user.isAuthenticated()) {

			// put in the cache
			put(user);
			return user;
		}

		// Falls back to the last account in AccountManager's list. If that account has no cached
		// token, login fails and this step also returns an unauthenticated user.
		user = getFromAccountManager(context);
		if (user != null && user.isAuthenticated()) {

			// put in the cache
			put(user);
			return user;
		}

		// no authenticated user found
		return new User(context);
	}

	/**
	 * Save current user in the session
	 * 
	 * @param user
	 *            Current user authenticated
	 */
	public static void put(User user) {

		// Session keys are written only for an authenticated user. Passing null or an
		// unauthenticated user leaves the previous token and username in the session while still
		// replacing currentUser below.
		if (user != null && user.isAuthenticated()) {
			SessionManager sessionManager = user.getSessionManager();
			sessionManager.put("token", user.getAuthenticationToken());
			sessionManager.put("username", user.getUsername());
			sessionManager.put("database_version", 162);
		}

		// close the database of the previous user
		if (currentUser != null && !currentUser.is(user)) {
			// Runs whenever the new user differs from the cached one, including when user is null,
			// because is(null) returns false. The old database is closed before currentUser is
			// reassigned.
			currentUser.getDatabase().close();
		}

		// Shared is reset only when the identity really changes: from a user to null, or to
		// someone who does not match the cached username and token. When clearing, the old user's
		// context is used because the new one is null.
		if ((user == null && currentUser != null) || (user != null && !user.is(currentUser))) {
			Shared.with((user != null ? user : currentUser).getContext()).reset();
		}

		currentUser = user;
	}

	public String getGoogleAccount() {
		return getGoogleAccount(this.context);
	}

	/**
	 * Picks a display account name from any account type containing "google" or equal to one of
	 * two other exact types, case-insensitively. The last address-shaped name wins over the last
	 * plain name.
	 */
	public static String getGoogleAccount(Context context) {

		if (context == null) {
			return null;
		}

		try {

			AccountManager accountManager = AccountManager.get(context);

			// get all accounts
			Account[] accounts = accountManager.getAccounts();

			// check if exists accounts
			if (accounts == null || accounts.length <= 0) {
				return null;
			}

			List<String> list = new ArrayList<String>();
			List<String> listValid = new ArrayList<String>();

			// collect the google accounts
			for (Account account : accounts) {

				if (account.type == null || account.name == null) {
					continue;
				}

				String type = account.type.toLowerCase();

				// The type is lowercased first, so mixed-case types still match. Names are
				// collected in AccountManager's order, which decides which entry comes last.
				if (type.contains("google") || type.equals("com.android.vending") || type.equals("de.androidpit.app")) {
					list.add(account.name);

					if (TextUtil.matches(account.name, "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")) {
						listValid.add(account.name);
					}
				}
			}

			if (listValid.size() > 0) {
				return listValid.get(listValid.size() - 1);
			}

			if (list.size() > 0) {
				return list.get(list.size() - 1);
			}

		} catch (Exception e) {
			// Any failure while reading accounts, such as a missing permission, is logged, and the
			// method falls through to return null.
			Logger.error(User.class, "getGoogleAccount", e);
		}

		// no google account
		return null;
	}

	public boolean sincronizarTodosOsEfetivos() {
		// Per-user flag, keyed by id. It defaults to true when it has never been stored.
		return this.getSessionManager().getBoolean(this.id + "_atualizar_efetivos", true);
	}

	public void sincronizarTodosOsEfetivos(boolean sincronizar) {
		this.getSessionManager().put(this.id + "_atualizar_efetivos", sincronizar);
	}

	/**
	 * Update user information
	 */
	public boolean update(int id, String username, String token, ContentValues values) {

		// check if this user exists and is active
		if (!isAuthenticated() || this.id != id || username == null || username.isEmpty() || token == null || token.isEmpty()) {
			return false;
		}

		// values must not be null. An empty set is refused so that only the timestamp columns can
		// never be written on their own.
		if (values.size() <= 0) {
			return false;
		}

		DateTimeLocal dt = DateTimeLocal.instance();
		// Adds data and timezone to the caller's ContentValues itself, so the caller sees those
		// two keys after the call.
		values.put("data", dt.str().dateTime());
		values.put("timezone", dt.toString());

		// After a successful update, fetch(int) reloads every field from the row so that the
		// in-memory copy matches what was written.
		if (this.database.update("user", "_id = " + this.id, values) <= 0) {
			return false;
		}

		// update user information
		return this.fetch(this.id);
	}

	/**
	 * Fetch user data from database
	 */
	private boolean fetch(String username) {

		// query string
		String sql = "SELECT * FROM user LIMIT 1";

		// query data
		Record result = this.database.simple(sql);

		// into cache
		if (result != null && result.size() > 0 && result.getOpt("username").equalsIgnoreCase(username)) {
		} else {
			result = null;
		}

		boolean success = fetch(result);

		if (success) {
			// Sets id last. It is the field that makes isAuthenticated pass once entidade and
			// projeto have been loaded.
			this.id = result.getAsInt("_id");
			this.ultimaSincronizacao = result.getAsDateTimeLisbon("last_sync");
		}

		return success;
	}

	/**
	 * Fetch user data from database
	 */
	private boolean fetch(int id) {

		// query string
		String sql = "SELECT * FROM user LIMIT 1";

		// query data
		Record result = this.database.simple(sql);

		// into cache
		if (result != null && result.size() > 0 && result.getAsInt("_id") == id) {
		} else {
			result = null;
		}

		return fetch(result);
	}

	/**
	 * Copies the profile columns into fields and always returns true for a non-empty record. It
	 * expects getOpt to give non-null text, because fullname and pais are trimmed without a check.
	 */
	private boolean fetch(Record user) {

		if (user == null || user.size() <= 0) {
			return false;
		}

		// fill local user information
		this.fullname = user.getOpt("nome_user").trim();
		this.email = user.getOpt("email_enti");
		this.entidade = user.getOpt("enti");
		this.entidadeNome = user.getOpt("nome_enti");
		// email and entidadeEmail both come from the email_enti column.
		this.entidadeEmail = user.getOpt("email_enti");
		this.entidadeMorada = user.getOpt("morada");
		this.entidadeCodigoPostal = user.getOpt("cod_postal");
		this.setEntidadeNif(user.getOpt("nif"));
		this.entidadePrefDatas = user.getOpt("pref_datas");
		this.entidadeTelefone = user.getOpt("telf");
		this.entidadeFax = user.getOpt("fax");
		this.entidadeUrl = user.getOpt("url");
		this.entidadeAssinaturaTitulo = user.getOpt("tit_assin");
		this.entidadeAssinaturaNome = user.getOpt("nome_assin");
		this.projeto = user.getOpt("proj");
		this.codigoAgente = user.getOpt("ext_userid");
		this.filtroCriadoresTotal = user.getAsInt("filtro_criadores");
		this.permiteStockNegativo = user.getAsBoolean("permite_stock_negativo", true);
		this.iaSubcentro = user.getAsInteger("ia_subcentro");
		this.iaSubcentroNomeAbreviado = user.getOpt("ia_subcentro_nome_abrev");
		this.sellaViaNArmazem = user.getAsInteger("sellavia_narmazem");
		this.mostraPrecos = user.getAsBoolean("mostra_precos");
		this.podeAbrirTouros = user.getAsBoolean("pode_abrir_touros");
		this.leituraCodigoBarras = user.getAsBoolean("leitura_codigo_barras");
		this.isSincronizacaoAutomaticaEnable = user.getAsBoolean("sincronizacao_automatica", false);
		this.entidadeLogotipo = user.getOpt("logo_enti");
		this.idInseminador = user.getAsInt("id_inseminador", 0);
		this.idContentor = user.getAsInt("id_contentor", 0);
		this.subcentroComDistribuicaoIndividual = user.getAsInt("subcentro_com_distri_indiv", 1);
		this.beta = user.getAsInt("beta");
		this.pais = user.getOpt("pais").trim().toUpperCase();
		this.contrasteProducaoZero = user.getAsBoolean("contraste_producao_zero", false);
		this.siaComEspaco = user.getAsBoolean("sia_com_espaco", false);
		this.contrasteMarcacaoEspecial = user.getAsBoolean("contraste_marcacao_especial", false);
		this.permiteImportarFotografiaTp1000 = user.getAsBoolean("importar_foto_tp1000", false);
		this.centroLutaNif = user.getOpt("centro_luta_nif");
		this.centroLutaExpl = user.getOpt("centro_luta_expl");
		this.podeAbrirCriadores = user.getAsBoolean("pode_abrir_criadores");
		this.podeEditarCriadores = user.getAsBoolean("pode_editar_criadores");
		this.criadoresAgrupar = user.getOpt("criadores_agrupar");
		this.criadoresOcultarIndividuais = user.getAsInt("criadores_ocultar_individual");

		// An empty or missing pais column falls back to "PT" after trimming and uppercasing.
		if (this.pais == null || this.pais.isEmpty()) {
			this.pais = "PT";
		}

		// Passes the row it already has, so setEspecieRacaDefault skips its own query of the user
		// table.
		this.setEspecieRacaDefault(user);

		TalaoCodigo talaoNovo = user.getTalaoCodigo("ia_talao_ultimo_codigo");
		// Only a stored code that ranks higher replaces the one in memory, so a reload never moves
		// the counter backwards.
		if (this.talaoCodigo.compareTo(talaoNovo) < 0) {
			this.talaoCodigo.setCodigo(talaoNovo.codigo());
		}

		return true;
	}

	public String getCriadoresAgruparCampo() {
		return this.criadoresAgrupar;
	}

	/**
	 * Returns the other grouping column: "nif" gives "expl" and "expl" gives "nif",
	 * case-insensitively. Any other value, or null, gives null.
	 */
	public String getCriadoresAgruparCampoDiff() {

		String campo = null;

		if (this.criadoresAgrupar != null && this.criadoresAgrupar.equalsIgnoreCase("nif")) {
			campo = "expl";
		}

		if (this.criadoresAgrupar != null && this.criadoresAgrupar.equalsIgnoreCase("expl")) {
			campo = "nif";
		}

		return campo;
	}

	public boolean criadoresOcultarIndividuais() {
		// Only the stored value 1 turns this on. 0 or any other number turns it off.
		return this.criadoresOcultarIndividuais == 1;
	}

	@SuppressLint("StringFormatInvalid")
	public String getString(Context context, int id, Object... text) {

		if (context == null || id == 0) {
			return "";
		}

		// In the cert project, several labels about breeders and farms are swapped for the
		// operator wording. Both criadores and criador map to the same singular operador string.
		if (this.isProject("cert")) {

			switch (id) {

			case R.string.criadores:
				id = R.string.operador;
				break;

			case R.string.criador:
				id = R.string.operador;
				break;

			case R.string.ver_todos_os_criadores:
				id = R.string.ver_todos_os_operadores;
				break;

			case R.string.procurar_criadores:
				id = R.string.procurar_operadores;
				break;

			case R.string.a_preparar_exploracoes:
				id = R.string.a_preparar_operadores;
				break;

			case R.string.a_atualizar_exploracoes:
				id = R.string.a_atualizar_operadores;
				break;

			case R.string.receber_criadores:
				id = R.string.receber_operadores;
				break;

			case R.string.nao_existem_exploracoes_para_mostrar:
				id = R.string.nao_existem_operadores_para_mostrar;
				break;

			case R.string.ficha_do_criador:
				id = R.string.ficha_do_operador;
				break;
			}
		}

		try {

			if (text != null && text.length > 0) {
				return context.getResources().getString(id, text);
			}

			return context.getResources().getString(id);

		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The cert project never has animals. Otherwise it has them if any parametros row other than
	 * _id 1000 is not of type 'SRV', or if an open planos row of tipo 1000 has no data_saida.
	 */
	public boolean projectoComAnimais() {

		if (this.isProject("cert")) {
			return false;
		}

		if (this.database.singleAsInt("SELECT COUNT(*) AS total FROM parametros WHERE _id <> 1000 AND tipo <> 'SRV'") > 0) {
			return true;
		}

		if (this.database.singleAsInt("SELECT COUNT(*) AS total FROM planos WHERE tipo = 1000 AND data_saida IS NULL") > 0) {
			return true;
		}

		return false;
	}

	public boolean podeAbrirCriadores() {
		return podeAbrirCriadores;
	}

	public boolean podeEditarCriadores() {
		return podeEditarCriadores;
	}

	public String getString(Context context, int id) {
		// Passes an empty array, so the overload above takes the getString(id) path without format
		// arguments.
		return getString(context, id, new Object[] {});
	}

	public boolean permiteStockNegativo() {
		return this.permiteStockNegativo;
	}

	public boolean isContrasteMarcacaoEspecial() {
		return this.contrasteMarcacaoEspecial;
	}

	public boolean isPermiteImportarFotografiaTp1000() {
		return this.permiteImportarFotografiaTp1000;
	}

	public boolean isContrasteProducaoZero() {
		return this.contrasteProducaoZero;
	}

	public String getPais() {
		return this.pais;
	}

	public boolean isBeta() {
		return this.beta != 0;
	}

	public int getIdContentor() {
		return this.idContentor;
	}

	public int getSubcentroComDistribuicaoIndividual() {
		return this.subcentroComDistribuicaoIndividual;
	}

	/**
	 * Forces a reload of the user row by id before the default species and breed are chosen again.
	 */
	public void setEspecieRacaDefault() {
		setEspecieRacaDefault(null);
	}

	/**
	 * The default species and breed are kept only as a complete pair. Both are taken from the user
	 * row, or else from the newest racas row flagged entidade_default = 1, and both are cleared if
	 * either part is still missing or not positive.
	 */
	public void setEspecieRacaDefault(Record user) {

		Database database = this.getDatabase();
		Integer idEspecieDefault = null;
		String nRacaDefault = null;

		if (user == null) {
			user = database.simple("SELECT * FROM user WHERE _id = " + this.id + " LIMIT 1");
		}

		if (user != null && user.size() > 0) {
			idEspecieDefault = user.getAsInteger("id_especie_default");
			nRacaDefault = user.get("n_raca_default");
		}

		if (idEspecieDefault == null || idEspecieDefault.compareTo(0) <= 0 || nRacaDefault == null || nRacaDefault.isEmpty()) {
			// ORDER BY id DESC picks the most recently added default breed when several rows carry
			// the flag.
			Record raca = database.simple("SELECT * FROM racas WHERE entidade_default = 1 ORDER BY id DESC LIMIT 1");
			if (raca != null && raca.size() > 0) {
				idEspecieDefault = raca.getAsInteger("id_especie");
				nRacaDefault = raca.get("n_raca");
			}
		}

		// For example, species 5 with an empty breed fails this test, so both become null and
		// hasEspecieRacaDefault returns false.
		if (idEspecieDefault == null || idEspecieDefault.compareTo(0) <= 0 || nRacaDefault == null || nRacaDefault.isEmpty()) {
			idEspecieDefault = null;
			nRacaDefault = null;
		}

		this.idEspecieDefault = idEspecieDefault;
		this.nRacaDefault = nRacaDefault;
	}

	/**
	 * Fills the identity fields straight from a login response. The last sync time is reset, and
	 * the user row is created or refreshed only when the result passes isAuthenticated. The
	 * password is kept in memory for register and is never written to the row.
	 */
	public boolean set(Context context, int id, String username, String password, String fullname, String entidade,
			String projeto, String token) {

		this.context = context;
		this.id = id;
		this.username = username;
		this.password = password;
		this.fullname = fullname;
		this.entidade = entidade;
		this.projeto = projeto;
		this.ultimaSincronizacao = null;
		this.token = token;

		if (isAuthenticated()) {

			// creating a new database for this user
			this.database = new Database(context, username, this);

			// create structure of database and insert or update
			this.database.onCreate(this.database.getWritableDatabase());

			// current time
			DateTimeLocal dt = DateTimeLocal.instance();

			// user data
			ContentValues values = new ContentValues();
			values.put("_id", id);
			values.put("username", username);
			values.put("nome_user", fullname);
			values.put("enti", entidade);
			values.put("proj", projeto);
			values.put("data", dt.str().dateTime());
			values.put("timezone", dt.toString());

			// check if exits in the user table
			Record user = this.database.simple("SELECT * FROM user WHERE _id = " + id + " LIMIT 1");

			// check if user exists in the user table
			if (user != null && user.size() != 0) {

				// user updated
				return this.database.update("user", "_id = " + id, values) > 0;
			}

			// insert user in the user table
			return (this.database.insert("user", values) > 0);
		}

		// return false by default
		return false;
	}

	public Context getContext() {
		return this.context;
	}

	/**
	 * Two users are the same only when both the username and the token match exactly. A null user
	 * never matches.
	 */
	public boolean is(User user) {
		// @formatter:off
		return (user != null ? is(user.getUsername(), user.getAuthenticationToken()) : false);
		// @formatter:on
	}

	public boolean is(String username, String token) {
		// @formatter:off
		return (isUsername(username) && isToken(token));
		// @formatter:on
	}

	public boolean is(int id) {
		return this.id == id;
	}

	/**
	 * Comparison is case-sensitive, unlike the case-insensitive username check in fetch(String).
	 * Empty values on either side never match.
	 */
	public boolean isUsername(String username) {
		// @formatter:off
		return !TextUtils.isEmpty(this.username) && !TextUtils.isEmpty(username) && this.username.equals(username);
		// @formatter:on
	}

	public boolean isToken(String token) {
		// @formatter:off
		return !TextUtils.isEmpty(this.token) && !TextUtils.isEmpty(token) && this.token.equals(token);
		// @formatter:on
	}

	/**
	 * Stores the username even when validation fails. Succeeds only if an account of the app's
	 * type has exactly this name and its cached "Full access" token equals the given one. Then it
	 * opens that user's database and loads the row.
	 */
	private boolean login(String username, String token) {

		// save the username
		this.username = username;

		// check if have a valid username and token
		if (username == null || username.isEmpty() || token == null || token.isEmpty()) {
			return false;
		}

		// get account manager
		AccountManager accountManager = AccountManager.get(this.context);

		// get all rcampo2 accounts
		Account[] accounts = accountManager.getAccountsByType("com.belreza.rcampo2");

		// look for the account with this username and token
		boolean validLogin = false;

		for (Account account : accounts) {

			String accountName = account.name;
			// peekAuthToken reads only the token cached in AccountManager, without prompting, so
			// an account whose token was invalidated yields null and cannot match.
			String accountToken = accountManager.peekAuthToken(account, "Full access");

			// check the user and the token
			if (accountName != null && accountName.equals(username) && accountToken != null
					&& accountToken.equals(token)) {
				validLogin = true;
				break;
			}
		}

		// user doesn't exit in android account system
		if (!validLogin) {
			return false;
		}

		// save login in cache memory
		this.username = username;
		this.token = token;

		// creating a new database for this user
		this.database = null;
		this.database = this.getDatabase();

		return this.fetch(username);
	}

	public String getSellaViaTipoDocumentoTerminacao() {
		// Without a store number there is no suffix. Otherwise the number's text goes through
		// TextUtil.right with a length of 3.
		if (this.sellaViaNArmazem != null) {
			return TextUtil.right(this.sellaViaNArmazem.toString(), 3);
		}
		return null;
	}

	/**
	 * Never returns null, so session writes and comparisons receive "" when no token is held.
	 */
	public String getAuthenticationToken() {
		// @formatter:off
		return TextUtils.isEmpty(this.token) ? "" : this.token;
		// @formatter:on
	}

	public String getUniqueId() {
		return AccountGeneral.getUniqueId(this.context);
	}

	/**
	 * All five parts must be present. An object that has passed login but whose row lacks enti or
	 * proj still counts as not authenticated.
	 */
	public boolean isAuthenticated() {
		// @formatter:off
		return id > 0 &&
			   !TextUtils.isEmpty(this.username) &&
			   !TextUtils.isEmpty(this.token) &&
			   !TextUtils.isEmpty(this.entidade) &&
			   !TextUtils.isEmpty(this.projeto);
		// @formatter:on
	}

	public int getId() {
		return this.id;
	}

	public String getEntidade() {
		return TextUtil.opt(this.entidade);
	}

	/**
	 * True if any of the given codes matches exactly, ignoring case. A null or empty argument list
	 * gives false.
	 */
	public boolean isEntidade(String... entidades) {
		if (entidades != null && entidades.length > 0) {
			for (String entidade : entidades) {
				if (isEntidade(entidade)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only the UCRIGA entity can be blocked, and only when its configured centro de luta resolves
	 * to a row in criadores.
	 */
	public boolean entidadePodeCriarNovosAnimais() {

		if (isEntidade("UCRIGA")) {

			Record centroLuta = this.getCentroLuta();

			if (centroLuta != null && centroLuta.size() > 0) {
				return false;
			}
		}

		return true;
	}

	public boolean isEntidade(String entidade) {
		return this.isEntidade(entidade, true);
	}

	/**
	 * With compararIguais false this is a case-insensitive prefix test. For example, a stored
	 * "ABCD" matches "ab" but not "bc".
	 */
	public boolean isEntidade(String entidade, boolean compararIguais) {

		// validation
		if (this.entidade == null || this.entidade.isEmpty() || entidade == null || entidade.isEmpty()) {
			return false;
		}

		if (compararIguais) {
			return this.entidade.equalsIgnoreCase(entidade);
		}

		entidade = entidade.toUpperCase();
		return this.entidade.toUpperCase().startsWith(entidade);
	}

	public boolean comSellaVia() {
		// A store number counts only when it is positive, so 0 or null means no integration.
		return (this.sellaViaNArmazem != null && this.sellaViaNArmazem.compareTo(0) > 0);
	}

	public boolean isProjetoEntidade(String projeto, String entidade) {
		// The project must match exactly, while the entity only has to start with the given code.
		return this.isProject(projeto) && this.isEntidade(entidade, false);
	}

	public boolean isSIAComEspacos() {
		return this.siaComEspaco;
	}

	public String toHintSia() {
		// Formats a fixed sample number with this user's settings so input fields can show the
		// expected layout.
		return toSIA("123456789");
	}

	/**
	 * Convert the sia without spaces to sia with spaces
	 * 
	 * @param sia
	 *            Valid sia
	 * @return sia
	 */
	public String toSIA(String sia) {
		return new BuildSia(this, sia).build();
	}

	/**
	 * Builds up to three lookup variants in a fixed order: spaced, unspaced, then the digits only,
	 * limited by the pattern \d{1,15}. Empty results are skipped, so the list may hold fewer than
	 * three entries.
	 */
	public List<String> toSIAs(String sia) {

		List<String> siaList = new ArrayList<String>();

		// no sia to convert
		if (sia == null || sia.isEmpty()) {
			return siaList;
		}

		BuildSia siaBuildClass = new BuildSia(this, true, sia);
		String siaBuild = siaBuildClass.build();

		if (siaBuild != null && !siaBuild.isEmpty()) {
			siaList.add(siaBuild);
		}

		// Reuses the same builder with spacing turned off, so the second variant comes from the
		// same input as the first.
		siaBuildClass.adicionarEspaco(false);
		siaBuild = siaBuildClass.build();

		if (siaBuild != null && !siaBuild.isEmpty()) {
			siaList.add(siaBuild);
		}

		// Removes every non-digit first. For example, "PT 123 456" becomes "123456" before the
		// length pattern is applied.
		siaBuild = sia.replaceAll("\\D+", "");
		siaBuild = TextUtil.regex(siaBuild, "\\d{1,15}");

		if (siaBuild != null && !siaBuild.isEmpty()) {
			siaList.add(siaBuild);
		}

		return siaList;
	}

	public String getProjeto() {
		return this.projeto;
	}

	public boolean isProject(String project) {

		// validation
		if (project == null || project.isEmpty() || projeto == null || projeto.isEmpty()) {
			return false;
		}

		return this.projeto.equalsIgnoreCase(project);
	}

	/**
	 * A single String argument resolves to the non-varargs overload above. This one is chosen only
	 * for several projects or an array, and returns true on the first match.
	 */
	public boolean isProject(String... projects) {

		// validation
		if (projects == null || projects.length <= 0) {
			return false;
		}

		for (int i = 0; i < projects.length; i++) {
			if (isProject(projects[i])) {
				return true;
			}
		}

		// invalid project
		return false;
	}

	public boolean hasEntidadeLogotipo() {
		// @formatter:off
		return !TextUtils.isEmpty(this.entidadeLogotipo);
		// @formatter:on
	}

	/**
	 * True only for an existing regular local file. Any exception while checking counts as false.
	 */
	public boolean entidadeLogotipoFileExists() {

		// no logo
		if (this.entidadeLogotipo == null || this.entidadeLogotipo.isEmpty()) {
			return false;
		}

		try {

			File file = new File(this.entidadeLogotipo);
			return (file.isFile() && file.exists());

		} catch (Exception e) {
			return false;
		}
	}

	public String getEntidadeLogotipo() {
		// @formatter:off
		return this.entidadeLogotipo;
		// @formatter:on
	}

	public File getEntidadeLogotipoAsFile() {

		// no logo
		if (!this.hasEntidadeLogotipo() || this.entidadeLogotipo.startsWith("http")) {
			return null;
		}

		// get file
		return FileUtil.toFile(this.entidadeLogotipo);
	}

	/**
	 * The field changes only after the user row is updated, so memory never holds a logo the
	 * database lacks.
	 */
	public boolean setEntidadeLogotipo(String logotipo) {

		ContentValues values = new ContentValues();
		values.put("logo_enti", logotipo);

		if (this.database.update("user", "_id = " + this.id, values) > 0) {
			this.entidadeLogotipo = logotipo;
			return true;
		}

		return false;
	}

	/**
	 * Per-user key in the shared session. Values of 0 or below and the value 1000 are reported as
	 * 0 on read and refused on write.
	 */
	public int getUltimoTipoAccaoId() {

		int id = this.getSessionManager().getInt(this.id + "_ultimo_tipo_accao");

		if (id <= 0 || id == 1000) {
			return 0;
		}

		return id;
	}

	public void setUltimoTipoAccaoId(int id) {

		if (id <= 0 || id == 1000) {
			return;
		}

		this.getSessionManager().put(this.id + "_ultimo_tipo_accao", id);
	}

	public ArrayList<Integer> getUltimasEspecies() {
		return this.getUltimasEspecies(new ArrayList<Integer>());
	}

	/**
	 * Reads a ";"-separated list. When -1 is present, 2 and 3 are added: "-1;5" becomes [-1, 5, 2,
	 * 3]. When both 2 and 3 are present without -1, -1 is added: "2;3" becomes [2, 3, -1]. The
	 * default is used only when parsing yields null.
	 */
	public ArrayList<Integer> getUltimasEspecies(ArrayList<Integer> defaultValue) {

		ArrayList<Integer> especies = TextUtil.toArrayListOfIntegers(
				this.getSessionManager().getString(this.id + "_ultimas_especies"), ";");

		// check for more species that exists per default
		if (especies != null && especies.contains(-1)) {

			if (!especies.contains(2)) {
				especies.add(2);
			}

			if (!especies.contains(3)) {
				especies.add(3);
			}
		}

		// check for more species that exists per default
		else if (especies != null && especies.contains(2) && especies.contains(3) && !especies.contains(-1)) {
			especies.add(-1);
		}

		return (especies != null ? especies : defaultValue);
	}

	public void setUltimasEspecies(ArrayList<Integer> especies) {
		// Joins the list with ";", the same separator getUltimasEspecies splits on.
		this.setUltimasEspecies(ListUtil.implode(";", especies));
	}

	public void setUltimasEspecies(String especies) {
		this.getSessionManager().put(this.id + "_ultimas_especies", especies);
	}

	public void sincronizacaoComErro(boolean haErros) {
		this.getSessionManager().put(this.id + "_sincronizacao_com_erros", haErros);
	}

	public boolean sincronizacaoComErro() {
		return this.getSessionManager().getBoolean(this.id + "_sincronizacao_com_erros", false);
	}

	/**
	 * A null date, or one without a value, is stored as "0000-00-00 00:00:00". ControlTime is told
	 * only after the row update succeeds, and the field takes the given object, null included.
	 */
	public boolean setUltimaSincronizacao(DateTimeLisbon dateTime) {

		String value = "0000-00-00 00:00:00";

		if (dateTime != null && dateTime.hasDateTime()) {
			value = dateTime.str().dateTime();
		}

		boolean success = false;

		ContentValues values = new ContentValues();
		values.put("last_sync", value);

		if (this.database.update("user", "_id = " + this.id, values) > 0) {
			this.ultimaSincronizacao = dateTime;
			success = true;
		}

		// update the last synchronization
		if (success) {
			ControlTime.set(this.context, dateTime);
		}

		return success;
	}

	/**
	 * Loads last_sync lazily. If the row has no usable value, an empty DateTimeLisbon is cached so
	 * the field is no longer null and the query does not run on every call.
	 */
	public DateTimeLisbon getUltimaSincronizacao() {

		// validation
		if (this.ultimaSincronizacao == null && this.database != null) {

			// query
			String sql = "SELECT last_sync FROM user WHERE _id = " + this.id + " LIMIT 1";
			Record result = this.database.simple(sql);

			if (result != null && result.size() > 0) {
				this.ultimaSincronizacao = result.getAsDateTimeLisbon("last_sync");
			}

			if (this.ultimaSincronizacao == null) {
				this.ultimaSincronizacao = DateTimeLisbon.instance(null);
			}
		}

		// return the last synchronization
		return this.ultimaSincronizacao;
	}

	public void clearUltimaSincronizacao() {
		// Makes the next getUltimaSincronizacao read last_sync again from the database.
		this.ultimaSincronizacao = null;
	}

	/**
	 * Messages are kept per user id. Without a positive id, writes are ignored and reads return
	 * "".
	 */
	public void setMensagemErro(String mensagem) {

		if (this.id <= 0) {
			return;
		}

		this.getSessionManager().put(this.id + "_mensagem_erro", mensagem);
	}

	public boolean hasMensagemErro() {
		String mensagem = this.getMensagemErro();
		return mensagem != null && !mensagem.isEmpty();
	}

	public String getMensagemErro() {

		if (this.id <= 0) {
			return "";
		}

		return this.getSessionManager().getString(this.id + "_mensagem_erro");
	}

	public boolean hasUltimaSincronizacao() {
		DateTimeBase ultimaSincronizacao = this.getUltimaSincronizacao();
		// An empty DateTimeLisbon cached by getUltimaSincronizacao counts as no sync.
		return (ultimaSincronizacao != null && ultimaSincronizacao.hasDateTime());
	}

	/**
	 * Returns the trimmed full name, else the trimmed username, else "". getNome applies the same
	 * order but returns null at the end.
	 */
	public String optNome() {

		if (this.fullname != null && !this.fullname.isEmpty()) {
			return this.fullname.trim();
		}

		if (this.username != null && !this.username.isEmpty()) {
			return this.username.trim();
		}

		// valores predefinidos
		return "";
	}

	/**
	 * Joins the three trimmed parts as "projeto / entidade / username", for example "P / E / u".
	 * It returns "" if any part is missing.
	 */
	public String getProjectoUsername() {

		if (this.projeto == null || this.projeto.isEmpty() || this.entidade == null || this.entidade.isEmpty()
				|| this.username == null || this.username.isEmpty()) {
			return "";
		}

		// valor final
		return this.projeto.trim() + " / " + this.entidade.trim() + " / " + this.username.trim();
	}

	public String getSessionEntidade() {
		return getSessionEntidade(null);
	}

	/**
	 * The delimiter falls back to a space through TextUtil.opt. The result is the code plus the
	 * name, the code alone, or "".
	 */
	public String getSessionEntidade(String delimiter) {

		// default settings
		delimiter = TextUtil.opt(delimiter, " ");

		// entity with name
		if (!TextUtils.isEmpty(this.entidade) && !TextUtils.isEmpty(this.entidadeNome)) {
			return this.entidade + delimiter + this.entidadeNome;
		}

		// only one entity
		if (!TextUtils.isEmpty(this.entidade)) {
			return this.entidade;
		}

		// default value
		return "";
	}

	public String getSessionInformation() {

		// A fixed label plus the current year. The entity code is appended only for an
		// authenticated user.
		String information = "Belreza " + DateTimeLocal.instance().year();

		// check if exist an autenticated user
		if (!this.isAuthenticated()) {
			return information;
		}

		return information + " " + this.getEntidade();
	}

	public String getEntidadeNome() {
		return TextUtil.opt(this.entidadeNome);
	}

	public String getEntidadeMorada() {
		return TextUtil.opt(this.entidadeMorada);
	}

	public String getEntidadeCodigoPostal() {
		return TextUtil.opt(this.entidadeCodigoPostal);
	}

	public String getEntidadeMoradaCodigoPostal() {

		String entidadeMorada = this.getEntidadeMorada();
		String entidadeCodigoPostal = this.getEntidadeCodigoPostal();

		// trim drops the joining space when one part is empty. For example, an address of "" and a
		// postal code of "1000" give "1000".
		return (entidadeMorada + " " + entidadeCodigoPostal).trim();
	}

	public String getEntidadeNIF() {
		return this.entidadeNif;
	}

	public String optEntidadeNIF() {
		return (this.entidadeNif == null ? "" : this.entidadeNif);
	}

	/**
	 * Removes all whitespace. Strings longer than nine characters are cut to their first ten, so
	 * "12 3456 7890 12" becomes "1234567890". Null is stored as "".
	 */
	public void setEntidadeNif(String nif) {

		// validation
		if (nif != null) {

			nif = nif.replaceAll("\\s+", "");

			if (nif.length() > 9) {
				nif = nif.substring(0, 10);
			}

			this.entidadeNif = nif;

		} else {
			this.entidadeNif = "";
		}
	}

	public String getEntidadeTelefone() {
		return TextUtil.opt(this.entidadeTelefone);
	}

	public String getEntidadeFax() {
		return TextUtil.opt(this.entidadeFax);
	}

	public String getEntidadeEmail() {
		return TextUtil.opt(this.entidadeEmail);
	}

	public String getEntidadeUrl() {
		return TextUtil.opt(this.entidadeUrl);
	}

	public boolean hasCodigoAgente() {
		return !TextUtils.isEmpty(this.codigoAgente);
	}

	public String getCodigoAgente() {
		return this.codigoAgente;
	}

	public String getUsername() {
		return this.username;
	}

	public String getFullname() {
		return this.fullname;
	}

	public String getNome() {

		// nome pre definido - "nome_user" em user
		if (this.fullname != null && !this.fullname.isEmpty()) {
			return this.fullname.trim();
		}

		// nome pre definido - "username" em user
		else if (this.username != null && !this.username.isEmpty()) {
			return this.username.trim();
		}

		// valores predefinidos
		else {
			return null;
		}
	}

	public boolean hasFullname() {
		return !TextUtils.isEmpty(this.fullname);
	}

	/**
	 * Uses the first word and, when there are at least two words, the last one. For "maria da
	 * silva" the middle "da" is dropped. Each word is filtered through TextUtil.regex and
	 * capitalized, and the username is returned when nothing is left.
	 */
	public String getFirstAndLastName() {

		// default value
		String name = "";

		// validation
		if (this.fullname != null && !this.fullname.isEmpty()) {
			// Restricts the name to Latin letters, the accented range à-ú and À-Ú, dots and
			// whitespace before splitting on runs of whitespace.
			String fullname = TextUtil.regex(this.fullname, "[a-zA-Zà-úÀ-Ú\\.\\s]+", "");
			String[] names = fullname.split("\\s+");

			if (names.length >= 1) {
				String firstName = StringUtil.capitalizeFirstLetter(TextUtil.regex(names[0], "[a-zA-Zà-úÀ-Ú\\.]+"));
				if (firstName != null && !firstName.isEmpty()) {
					name = name + firstName;
				}
			}

			if (names.length >= 2) {
				String lastName = StringUtil.capitalizeFirstLetter(TextUtil.regex(names[names.length - 1],
						"[a-zA-Zà-úÀ-Ú]+"));
				if (lastName != null && !lastName.isEmpty()) {
					name = name + " " + lastName;
				}
			}
		}

		name = name.trim();

		if (name.isEmpty()) {
			name = this.username;
		}

		// final value
		return name;
	}

	/**
	 * Needs a password and an authenticated object. It creates the account of the app's type with
	 * the password, or updates the password of the existing one, and stores the token under "Full
	 * access" in both cases. Returns true once these calls are made.
	 */
	public boolean register() {

		// check if the user is valid
		if (this.username == null || this.username.isEmpty() || this.password == null || this.password.isEmpty()
				|| !isAuthenticated()) {
			return false;
		}

		// get account manager
		AccountManager accountManager = AccountManager.get(this.context);

		// get the account by name
		Account account = this.getAccount(this.username);

		// account doesnt exists
		if (account == null) {

			// create the user account
			final Account userAccount = new Account(this.username, "com.belreza.rcampo2");

			// add the account in the android system
			accountManager.addAccountExplicitly(userAccount, this.password, null);

			// and his token
			accountManager.setAuthToken(userAccount, "Full access", this.token);
		}

		// just update password and token in the system
		else {

			// update password and token
			accountManager.setPassword(account, this.password);
			accountManager.setAuthToken(account, "Full access", this.token);
		}

		// user registered with success
		return true;
	}

	public static String getAccountPassword(Context context, Account account) {

		String password = null;

		if (account != null) {
			password = AccountManager.get(context).getPassword(account);
		}

		// Returns "" instead of null when there is no account or AccountManager has no password.
		return (password == null ? "" : password);
	}

	/**
	 * Returns the first account of the app's type whose name equals the username exactly, or null.
	 */
	private Account getAccount(String username) {

		// check for valid user account
		if (username != null && !username.isEmpty()) {

			// get account manager
			AccountManager accountManager = AccountManager.get(this.context);

			// get all rcampo2 accounts
			Account[] accounts = accountManager.getAccountsByType("com.belreza.rcampo2");

			// get the account of user
			for (Account account : accounts) {

				// valid account
				if (account == null || account.name == null || !account.name.equals(username)) {
					continue;
				}

				return account;
			}
		}

		// user not detected
		return null;
	}

	/**
	 * Gives name, password and token in that order. The token may be null when AccountManager has
	 * none cached, while the password is never null.
	 */
	public static String[] getAccountByUsername(Context context, String username) {

		// validation
		if (context == null || username == null || username.isEmpty()) {
			return null;
		}

		// get account manager
		AccountManager accountManager = AccountManager.get(context);

		// get all rcampo2 accounts
		Account[] accounts = accountManager.getAccountsByType("com.belreza.rcampo2");

		// get the account of user
		for (Account account : accounts) {

			// valid account
			if (account == null || account.name == null || !account.name.equals(username)) {
				continue;
			}

			// username, password and token information
			String password = getAccountPassword(context, account);
			String token = accountManager.peekAuthToken(account, "Full access");
			return new String[] { account.name, password, token };
		}

		return null;
	}

	public static int getTotalAccounts(Context context) {

		// validation
		if (context == null) {
			return 0;
		}

		// get account manager
		AccountManager accountManager = AccountManager.get(context);

		// get all rcampo2 accounts
		Account[] accounts = accountManager.getAccountsByType("com.belreza.rcampo2");

		// total accounts
		return (accounts == null ? 0 : accounts.length);
	}

	/**
	 * Matches accounts by the session token alone, not by username. When the cached user already
	 * holds that token it is returned, so a second Database is not opened.
	 */
	public static User getFromSession(Context context) {

		// create a new session manager
		SessionManager session = new SessionManager(context);

		// get user token from session
		String token = session.getString("token");

		// check if this token is valid
		if (token == null || token.isEmpty()) {
			return new User(context);
		}

		// get account manager
		AccountManager accountManager = AccountManager.get(context);

		// get the rcampo2 accounts
		Account[] accounts = accountManager.getAccountsByType("com.belreza.rcampo2");

		// look for the account with the session token
		for (Account account : accounts) {

			String accountToken = accountManager.peekAuthToken(account, "Full access");

			if (accountToken == null || !accountToken.equals(token)) {
				continue;
			}

			// if the instance already exists on the device, we return the instance
			if (currentUser != null && currentUser.isToken(accountToken)) {
				return currentUser;
			}

			// create the new user
			return new User(context, account.name, accountToken);
		}

		// user doesn't exit in android account system
		return new User(context);
	}

	public static User getFromAccountManager(Context context) {

		// get account manager
		AccountManager accountManager = AccountManager.get(context);

		// get the rcampo2 accounts
		Account[] accounts = accountManager.getAccountsByType("com.belreza.rcampo2");

		if (accounts == null || accounts.length <= 0) {
			return new User(context);
		}

		// get the last account
		Account account = accounts[accounts.length - 1];
		String accountName = account.name;
		String accountToken = accountManager.peekAuthToken(account, "Full access");

		// create the new user
		return new User(context, accountName, accountToken);
	}

	public SessionManager getSessionManager() {
		return getSessionManager(this.context);
	}

	public String getGuiaTransporte() {
		// Per-user key. It defaults to "" when nothing was saved.
		return this.getSessionManager().getString(this.id + "_guia_transporte", "");
	}

	public void setGuiaTransporte(String guiaTransporte) {
		// Null becomes "" and other values are trimmed, so a later read never returns null for
		// this key.
		guiaTransporte = guiaTransporte != null ? guiaTransporte.trim() : "";
		this.getSessionManager().put(this.id + "_guia_transporte", guiaTransporte);
	}

	public static SessionManager getSessionManager(Context context) {
		if (sessionManager == null) {
			sessionManager = new SessionManager(context);
		}
		return sessionManager;
	}

	/**
	 * Opens the database lazily for the current username. Without a username it returns null.
	 */
	public Database getDatabase() {

		// loads the right database according to the username
		if (this.database == null && this.username != null && !this.username.isEmpty()) {
			this.database = new Database(this.context, this.username, this);
		}

		// database of this user
		return this.database;
	}

	/**
	 * Built once, but the user id is refreshed on every call, because id can change after set or
	 * login.
	 */
	public FileSystemUtil getFileSystemUtil() {

		if (this.fileSystemUtil == null) {
			this.fileSystemUtil = new FileSystemUtil(this.context, this.id);
		}

		this.fileSystemUtil.setUserId(this.id);
		return this.fileSystemUtil;
	}

	public boolean isSincronizacaoAutomaticaEnable() {
		return this.isSincronizacaoAutomaticaEnable;
	}

	/**
	 * The field always changes, but the row is updated only for an authenticated user, and the
	 * update result is ignored. Returns this so calls can be chained.
	 */
	public User setSincronizacaoAutomaticaEnable(boolean sincronizacaoAutomatica) {

		// predefined value
		this.isSincronizacaoAutomaticaEnable = sincronizacaoAutomatica;

		// check for authenticated user
		if (this.isAuthenticated()) {
			ContentValues values = new ContentValues();
			values.put("sincronizacao_automatica", sincronizacaoAutomatica);
			this.database.update("user", "_id = " + this.id, values);
		}

		// user object
		return this;
	}

	public TalaoCodigo getTalaoCodigo() {
		return this.talaoCodigo;
	}

	public boolean setTalaoCodigo(String codigo) {
		return this.setTalaoCodigo(new TalaoCodigo(codigo));
	}

	/**
	 * Accepts only a code that ranks above the current one. The row, with a fresh data and
	 * timezone, is written before memory changes, so a failed update leaves both untouched.
	 */
	public boolean setTalaoCodigo(TalaoCodigo codigo) {

		if (!this.isAuthenticated()) {
			return false;
		}

		if (this.talaoCodigo.compareTo(codigo) < 0) {

			String codigoString = codigo.codigo();

			DateTimeBase dateTime = DateTimeLocal.instance();

			ContentValues values = new ContentValues();
			values.put("ia_talao_ultimo_codigo", codigoString);
			values.put("data", dateTime.str().dateTime());
			values.put("timezone", dateTime.toString());

			if (this.database.update("user", "_id = " + this.id, values) > 0) {
				this.talaoCodigo = this.talaoCodigo.setCodigo(codigoString);
				return true;
			}
		}

		return false;
	}

	/**
	 * Clears the stored code to null without the ordering check that setTalaoCodigo applies,
	 * allowing the counter to start again.
	 */
	public boolean deleteTalaoCodigo() {

		if (!this.isAuthenticated()) {
			return false;
		}

		DateTimeBase dateTime = DateTimeLocal.instance();
		String codigoString = null;

		ContentValues values = new ContentValues();
		values.put("ia_talao_ultimo_codigo", codigoString);
		values.put("data", dateTime.str().dateTime());
		values.put("timezone", dateTime.toString());

		if (this.database.update("user", "_id = " + this.id, values) > 0) {
			this.talaoCodigo = this.talaoCodigo.setCodigo(codigoString);
			return true;
		}

		return false;
	}

	/**
	 * Both getters return null unless the species and breed form a complete pair, as kept by
	 * setEspecieRacaDefault.
	 */
	public Integer getIdEspecieDefault() {

		if (!this.hasEspecieRacaDefault()) {
			return null;
		}

		return this.idEspecieDefault;
	}

	public String getnRacaDefault() {

		if (!this.hasEspecieRacaDefault()) {
			return null;
		}

		return this.nRacaDefault;
	}

	public boolean hasEspecieRacaDefault() {
		return this.nRacaDefault != null && !this.nRacaDefault.isEmpty() && this.idEspecieDefault != null
				&& this.idEspecieDefault.compareTo(0) > 0;
	}

	public int getIaSubCentro() {
		// A null subcentre is reported as 0.
		return (this.iaSubcentro == null ? 0 : this.iaSubcentro);
	}

	public String getIaSubcentroNomeAbreviado() {
		return (this.iaSubcentroNomeAbreviado == null ? "" : this.iaSubcentroNomeAbreviado);
	}

	public void setPrivilegios(boolean privilegios) {
		this.comPrivilegios = privilegios;
	}

	public boolean comPrivilegios() {
		return this.comPrivilegios;
	}

	public int getTp1000Total() {
		// Counts every planos row of tipo 1000, closed ones included, unlike projectoComAnimais,
		// which counts only rows without data_saida.
		return this.getDatabase().getInt("SELECT COUNT(*) AS total FROM planos WHERE tipo = 1000");
	}

	public Especies getEspecies() {
		return this.getEspecies(false);
	}

	/**
	 * Cached per User. Pass true to rebuild after the underlying data changes.
	 */
	public Especies getEspecies(boolean forceNew) {

		if (this.especies == null || forceNew) {
			this.especies = new Especies(this.context, this);
		}

		return this.especies;
	}

	public AnimalInfoCampos getAnimalInfoCampos() {
		return this.getAnimalInfoCampos(false);
	}

	public AnimalInfoCampos getAnimalInfoCampos(boolean forceNew) {

		if (this.animalInfoCampos == null || forceNew) {
			this.animalInfoCampos = new AnimalInfoCampos(this);
		}

		return this.animalInfoCampos;
	}

	public Logger logger() {
		// @formatter:off
		return Logger.instance(this.context);
		// @formatter:on
	}

	public void log(Class<?> classType, String key, Object value) {
		// Logger.instance runs with this user's context before each static Logger call.
		Logger.instance(context);
		Logger.me(classType, key, value);
	}

	public void error(Class<?> classType, String key, Object value) {
		Logger.instance(context);
		Logger.error(classType, key, value);
	}

	public void leituraCodigoBarras(boolean leituraCodigoBarras) {

		ContentValues values = new ContentValues();
		values.put("leitura_codigo_barras", leituraCodigoBarras);

		// The flag in memory changes only when the row update touches a row.
		if (this.database.update("user", "_id = " + this.id, values) > 0) {
			this.leituraCodigoBarras = leituraCodigoBarras;
		}
	}

	public boolean leituraCodigoBarras() {
		return this.leituraCodigoBarras;
	}

	public boolean mostraPrecos() {
		return this.mostraPrecos;
	}

	public boolean podeAbrirTouros() {
		return this.podeAbrirTouros;
	}

	public boolean podeIniciarTarefas() {

		// Any parametros row other than _id 1000 counts, unless a matching 'iniciar_tarefa'
		// permission has permitir set to something other than 1. IFNULL treats a missing
		// permission row as allowed.
		String sql = "SELECT p._id, p.titulo FROM parametros AS p LEFT JOIN parametros_permissoes AS pp ON pp.tipo = p._id AND pp.ref = 'iniciar_tarefa' WHERE p._id <> 1000 AND IFNULL(pp.permitir, 1) = 1 ORDER BY p.titulo ASC";
		Records parametros = this.database.query(sql);

		return (parametros != null && parametros.size() > 0);
	}

	public Record getCentroLuta() {

		// Queries as soon as both values are non-null and at least one is non-empty.
		// apenasMostrarSocio, below, requires both to be non-empty.
		if (this.centroLutaNif == null || this.centroLutaExpl == null || (this.centroLutaNif.isEmpty() && this.centroLutaExpl.isEmpty())) {
			return null;
		}

		// quotes are escaped for the SQL string literals
		return this.database
				.simple("SELECT * FROM criadores WHERE nif = '" + this.centroLutaNif.replace("'", "''") + "' AND expl = '"
						+ this.centroLutaExpl.replace("'", "''") + "' LIMIT 1");
	}

	public boolean apenasMostrarSocio() {

		if (this.centroLutaNif == null || this.centroLutaNif.isEmpty() || this.centroLutaExpl == null
				|| this.centroLutaExpl.isEmpty()) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {

		// An unauthenticated user is described by a fixed Portuguese message instead of its
		// fields.
		if (!this.isAuthenticated()) {
			return "Não está autenticado";
		}

		return this.entidade + " " + this.id + " " + this.username + " " + this.token;
	}
}
