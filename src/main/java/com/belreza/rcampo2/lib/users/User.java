/*
 * Loads the single row of a per-account local user table into public fields on construction, then
 * provides display strings, a free-text match and deletion of that account's local data. The
 * constructor builds an account.User from the account name and API key and opens its database. It
 * reads the first row and closes the database before returning. valido becomes true only when a
 * row was read. setPrimeiroUltimoNome runs inside the constructor and writes the field as well as
 * returning it. delete depends on id and on the retained account.User for the file system and the
 * database name.
 */
package com.belreza.rcampo2.lib.users;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.database.Database;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoAutomatica;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.log.Logger;

public class User {
    private Context context;
    private com.belreza.rcampo2.account.User user;

    public Account account;
    public Database database;

    public int id;
    public String nome;
    public String primeiroUltimoNome;
    public String projeto;
    public String entidadeLogotipo;
    public String entidadeNome;
    public String entidade;
    public String username;
    public String password;
    public String apiKey;
    /**
     * Starts from DateTimeLisbon.instance(null) so getUltimaSincronizacao can call hasDateTime
     * even when no row was read; the constructor replaces it with the last_sync column.
     */
    public DateTimeLisbon ultimaSincronizacao = DateTimeLisbon.instance(null);
    public boolean valido;

    public User(Context context, Account account, String password, String apiKey) {

        this.context = context;
        this.account = account;
        this.username = account.name;
        this.password = password;
        this.apiKey = apiKey;

        this.user = new com.belreza.rcampo2.account.User(context, this.username, this.apiKey);
        this.database = this.user.getDatabase();

        // Only the first row is used. With a null cursor or no rows, id stays 0, the strings stay
        // null and valido stays false, which also makes delete return false.
        Cursor cursor = this.database.cursor("SELECT * FROM user LIMIT 1");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                this.id = cursor.getInt(cursor.getColumnIndex("_id"));
                this.nome = cursor.getString(cursor.getColumnIndex("nome_user"));
                this.primeiroUltimoNome = setPrimeiroUltimoNome(this.username, this.nome);
                this.projeto = cursor.getString(cursor.getColumnIndex("proj"));
                this.entidadeLogotipo = cursor.getString(cursor.getColumnIndex("logo_enti"));
                this.entidade = cursor.getString(cursor.getColumnIndex("enti"));
                this.entidadeNome = cursor.getString(cursor.getColumnIndex("nome_enti"));
                this.ultimaSincronizacao = DateTimeLisbon.instance(cursor.getString(cursor.getColumnIndex("last_sync")));
                this.valido = true;
            }
            cursor.close();
        }

        // Closed once the fields are copied; the Database object is kept so delete can still read
        // its name.
        this.database.close();
    }

    /**
     * Se contiver o respetivo texto retorna true,
     * Caso contrário retorna falso
     */
    public boolean corresponde(String pesquisa) {

        if (pesquisa == null || pesquisa.isEmpty()) {
            return false;
        }

        // A leading space yields an empty first token, which the loop skips.
        String[] textos = pesquisa.split("\\s+"); // Separa por qualquer número de whitespace

        if (textos == null || textos.length <= 0) {
            return false;
        }

        String nome = this.nome == null? "" : this.nome.toLowerCase();
        String primeiroUltimoNome = this.primeiroUltimoNome == null? "" : this.primeiroUltimoNome.toLowerCase();
        String entidade = this.entidade == null? "" : this.entidade.toLowerCase();
        String entidadeNome = this.entidadeNome == null? "" : this. entidadeNome.toLowerCase();

        // One token found inside any of the four lowercased fields is enough: searching "ana
        // lisboa" matches a user named "Ana Costa" even if no field contains "lisboa". Null fields
        // became empty strings, so contains never sees null.
        for (String texto: textos) {

            if (texto == null || texto.isEmpty()) {
                continue;
            }

            texto = texto.toLowerCase();

            if (nome.contains(texto)) {
                return true;
            } else if (primeiroUltimoNome.contains(texto)) {
                return true;
            } else if (entidade.contains(texto)) {
                return true;
            } else if (entidadeNome.contains(texto)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: "Ana Maria Silva" gives "Ana Silva", "Ana" gives "Ana", and a null or empty nome
     * falls back to the username.
     */
    private String setPrimeiroUltimoNome(String username, String nome) {

        if (nome != null && !nome.isEmpty()) {
            String[] nomes = nome.split("\\s+"); // Separa por qualquer número de whitespace
            if (nomes != null && nomes.length > 0) {
                String primeiroNome = nomes[0];
                if (nomes.length > 1) {
                    String ultimoNome = nomes[nomes.length - 1];
                    this.primeiroUltimoNome = primeiroNome + " " + ultimoNome;
                } else {
                    this.primeiroUltimoNome = primeiroNome;
                }
            }
        } else {
            // Sem nome, usa-se o username
            this.primeiroUltimoNome = username;
        }

        return this.primeiroUltimoNome;
    }

    /**
     * Builds "projeto (username)"; with no projeto the trim leaves "(username)", and with neither
     * value the result is empty.
     */
    public String getProjetoUsername() {

        String projetoUsername = "";

        if (this.projeto != null && !this.projeto.isEmpty()) {
            projetoUsername += this.projeto;
        }

        if (this.username != null && !this.username.isEmpty()) {
            projetoUsername += " (" + this.username + ")";
        }

        return projetoUsername.trim();
    }

    public String getPrimeiroUltimoNome() {
        return this.primeiroUltimoNome;
    }

    public String getEntidadeNome() {
        String entidadeNome = "";

        if (this.entidadeNome != null && !this.entidadeNome.isEmpty()) {
            entidadeNome = this.entidadeNome;
        } else {
            // Used when the entity name is null or empty.
            entidadeNome = this.context.getString(R.string.entidade_desconhecida);
        }

        return entidadeNome;
    }

    public String getUltimaSincronizacao() {
        String ultimaSincronizacao = "";

        // Uses the sincronizado_em text with the time formatted by moment when a date is present,
        // otherwise the por_sincronizar text.
        if (this.ultimaSincronizacao != null && this.ultimaSincronizacao.hasDateTime()) {
            ultimaSincronizacao = this.context.getString(R.string.sincronizado_em, this.ultimaSincronizacao.str().moment(context));
        } else {
            ultimaSincronizacao = this.context.getString(R.string.por_sincronizar);
        }

        return ultimaSincronizacao;
    }

    public boolean delete() {

        // id only gets a value from a row that was read, so a user built from an empty table, or
        // one with a null context, deletes nothing and returns false.
        if (this.context == null || this.id <= 0) {
            return false;
        }

        // Automatic sync is stopped before the files and the database are removed.
        SincronizacaoAutomatica.stop();
        this.user.getFileSystemUtil().deleteAll();

        // A failure while closing or deleting the database is only logged; the method still
        // returns true once the files were deleted.
        try {
            this.database.close();
            this.context.deleteDatabase(this.database.getDatabaseName());
        } catch (Exception e) {
            Logger.me(this.getClass(), "deleteDatabase", e);
        }

        return true;
    }
}
