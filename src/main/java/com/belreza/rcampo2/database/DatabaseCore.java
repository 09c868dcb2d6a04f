/*
 * Opens and maintains a per-project SQLite database through SQLiteOpenHelper, named from the
 * project and set to schema version 162. onCreate runs the CREATE TABLE list from getCreateTables
 * and then the index list from getCreateIndexes, which first drops every named index. onUpgrade
 * builds ALTER and DROP statements by falling through a version switch, runs them, reruns onCreate
 * and then applies posUpgrade's data repairs. The query helpers cursor, query and execute catch
 * failures, keep the exception in the shared error field and can log timings through benchTime.
 * recarregar, erase and the zip and backup methods reset local data or package the database file
 * and logs.
 */
package com.belreza.rcampo2.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;

import com.belreza.rcampo2.account.Const;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.activities.formulario.Formulario;
import com.belreza.rcampo2.activities.galeria.Galeria;
import com.belreza.rcampo2.lib.agenda.Estado;
import com.belreza.rcampo2.lib.formulario.ui.PickResult;
import com.belreza.rcampo2.lib.util.FileManager;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.joda.time.DateTime;

public class DatabaseCore extends SQLiteOpenHelper {

    /**
     * Tables that erase drops and whose data column recarregar sets to the zero timestamp;
     * recarregar skips dados. user, parametros_escala and ia_stock_localizacao are not listed, so
     * erase keeps their rows. planos is listed twice: in erase the second DROP TABLE IF EXISTS
     * finds nothing, and in recarregar the second UPDATE repeats the first. The array is public
     * and not final, so both methods use whatever it holds when they run.
     */
    public String[] tabelasAEliminar = new String[]{
            "agendamento", "configuracao", "criador_ultimo_contraste", "criadores",
            "dados", "dados_temp",
            "dados_fotografias", "dados_assinaturas", "planos",
            "efetivos_eliminados", "ia_preco_servico", "ia_stock", "parametros",
            "parametros_campos_ordem", "parametros_criar_animal_campos",
            "parametros_display_user",
            "parametros_display_sumario", "parametros_display_sumario_campo",
            "parametros_formulario_animal", "parametros_map_animal",
            "parametros_permissoes", "parametros_pesquisa", "parametros_pick_lists",
            "parametros_select", "parametros_sinc", "parametros_val",
            "planos", "planos_eliminados", "planos_servico",
            "projectos_logotipos", "racas", "user_filtro_criadores", "ws_teamviewer",
            "sql_manager", "sincronizacoes", "parametros_animal_info",
            "ocorrencias", "bovinfor_motivos", "nci_animais", "nci_areas"
    };

    /**
     * Tables that onUpgrade (case 68) gives timezone and data columns, and that posUpgrade fills
     * for databases at version 68 or older. Unlike tabelasAEliminar it includes user, so the user
     * table takes part in both the column additions and the timezone copy. A table that already
     * has either column just makes that ALTER fail, and queries() continues with the next
     * statement.
     */
    public String[] tabelasTimezone = new String[]{
            "agendamento", "configuracao", "criador_ultimo_contraste", "criadores",
            "dados", "dados_fotografias",
            "efetivos_eliminados", "ia_preco_servico", "ia_stock", "parametros",
            "parametros_campos_ordem", "parametros_criar_animal_campos",
            "parametros_display_user",
            "parametros_display_sumario", "parametros_display_sumario_campo",
            "parametros_formulario_animal", "parametros_map_animal",
            "parametros_permissoes", "parametros_pesquisa", "parametros_pick_lists",
            "parametros_select", "parametros_sinc", "parametros_val",
            "planos", "planos_eliminados", "planos_servico",
            "projectos_logotipos", "racas", "user_filtro_criadores", "user", "sql_manager"
    };

    /**
     * Full current layout of the user table. Because of IF NOT EXISTS it only takes effect on a
     * new database or after the table is missing. An existing user table gets new columns only
     * through the ALTER statements in onUpgrade, so a column added here also needs a matching
     * upgrade case.
     */
    private final String sqlUser = "CREATE TABLE IF NOT EXISTS user(_id INTEGER PRIMARY KEY, nome_user VARCHAR, email_user VARCHAR, enti VARCHAR, nome_enti VARCHAR, email_enti VARCHAR, morada VARCHAR, cod_postal VARCHAR, nif VARCHAR, pref_datas VARCHAR, telf VARCHAR, fax VARCHAR, url VARCHAR, tit_assin VARCHAR, nome_assin VARCHAR, proj VARCHAR, last_sync DATETIME, ext_userid VARCHAR, username VARCHAR, logo_enti VARCHAR, filtro_criadores INTEGER DEFAULT 0, noticias_last_update DATETIME, permite_stock_negativo INTEGER DEFAULT 1, tv_session_code VARCHAR NULL, sincronizacao_automatica BOOLEAN DEFAULT 0, ia_talao_ultimo_codigo VARCHAR, n_raca_default VARCHAR, id_especie_default INTEGER, ia_subcentro INTEGER, ia_subcentro_nome_abrev VARCHAR, id_inseminador INTEGER, id_contentor INTEGER, subcentro_com_distri_indiv INTEGER DEFAULT 1, leitura_codigo_barras BOOLEAN DEFAULT 0, sellavia_narmazem INTEGER, mostra_precos BOOLEAN DEFAULT 1, pode_abrir_touros BOOLEAN DEFAULT 0, pais VARCHAR DEFAULT 'PT', beta INTEGER DEFAULT 0, contraste_producao_zero BOOLEAN DEFAULT 0, contraste_marcacao_especial BOOLEAN DEFAULT 0, importar_foto_tp1000 BOOLEAN DEFAULT 0, sia_com_espaco BOOLEAN DEFAULT 0, centro_luta_nif VARCHAR, centro_luta_expl VARCHAR, pode_abrir_criadores BOOLEAN DEFAULT 0, pode_editar_criadores BOOLEAN DEFAULT 0, criadores_agrupar VARCHAR, criadores_ocultar_individual INTEGER DEFAULT 0, data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)";

    /**
     * Current layout of criadores, kept in a field because getCreateTables and the posUpgrade
     * rebuild for version 116 or older both need it. The rebuild renames the old table and runs
     * this statement, so any change here also changes the table that rebuild copies rows into.
     */
    private final String sqlCriadores = "CREATE TABLE IF NOT EXISTS criadores(_id INTEGER PRIMARY KEY NOT NULL,nome VARCHAR,nome_normalizado VARCHAR, nif VARCHAR,expl VARCHAR,morada VARCHAR,cod_postal VARCHAR,telm VARCHAR,email VARCHAR,obs VARCHAR,enti VARCHAR,lat  VARCHAR,long  VARCHAR,status_sync  INTEGER DEFAULT 0,total_animais INTEGER DEFAULT 0,efetivo_data DATETIME,efetivo_data_verificado DATETIME,tipo_contraste INTEGER, tipo_contraste_data DATETIME, data_contraste DATETIME, tipo_registo_producao INTEGER DEFAULT 0, tipo_registo_producao_momento INTEGER DEFAULT 0, tipo_registo_amostra INTEGER DEFAULT 0, momentos_recolha INTEGER DEFAULT 0, unidade_medida INTEGER DEFAULT 0, iduser_contrastador INTEGER, is_contrastador BOOLEAN DEFAULT 0, cod_expl VARCHAR, sellavia_nconta VARCHAR, sellavia_condicao_comercial INTEGER, sellavia_data DATETIME, todas BOOLEAN DEFAULT 0, ext_codigo VARCHAR, socio VARCHAR, autorizados VARCHAR, coabitante VARCHAR, coabitante_nome VARCHAR, user VARCHAR,data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)";
    /**
     * Last exception caught by cursor, query or execute, or null after a success. Each of those
     * calls clears it before running, so it only describes the most recent call; queries() reads
     * it after every statement to build its combined result.
     */
    protected Exception error;
    public Context context;
    /**
     * Off by default; when set through setLog, cursor, query and execute log each statement, its
     * row count or outcome, and its duration through benchTime.
     */
    private boolean shouldLog;

    public User user;

    /**
     * Passes version 162 to SQLiteOpenHelper, which compares it with the file's stored version
     * when the database is first opened and calls onCreate, onUpgrade or onDowngrade. The file
     * name is "campoBD_" followed by projecto. user is dereferenced right away for logging, so a
     * null user throws NullPointerException here.
     */
    public DatabaseCore(Context context, String projecto, User user) {
        super(context, "campoBD_" + projecto, null, 162);
        this.context = context;
        this.user = user;
        user.log(getClass(), "DatabaseCore", getDatabaseName());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are listed before indexes because every CREATE INDEX needs its table. Passing db
        // lets the index lookup in getCreateIndexes and the statements themselves run on the
        // connection SQLiteOpenHelper is opening, instead of asking the helper to open the
        // database again. onUpgrade, onDowngrade, recarregar and erase also call this, relying on
        // IF NOT EXISTS so only missing tables are created.
        queries(db, getCreateIndexes(db, getCreateTables(new ArrayList<>())));
    }

    /**
     * Appends the CREATE TABLE statements to the given list, or to a new list when null, and
     * returns that list. Every statement uses IF NOT EXISTS, so running the list on an existing
     * database only adds missing tables and leaves existing columns unchanged. No statement
     * declares foreign keys, so the order of the tables does not matter.
     */
    public List<String> getCreateTables(List<String> queries) {
        if (queries == null) {
            queries = new ArrayList<>();
        }

        queries.add(sqlUser);

        // Shares the data column with most other tables; recarregar sets that column to the zero
        // timestamp for each table in tabelasAEliminar, so tables listed there need it.
        queries.add("CREATE TABLE IF NOT EXISTS nci_areas(criador VARCHAR,expl VARCHAR,id INTEGER,area_inicial DECIMAL(15,3) DEFAULT 0,area DECIMAL(15,3) DEFAULT 0,data DATETIME DEFAULT CURRENT_TIMESTAMP)");

        queries.add("CREATE TABLE IF NOT EXISTS nci_animais(criador VARCHAR,expl VARCHAR,id INTEGER,lote VARCHAR,total_animais_inicio INTEGER,total_animais INTEGER,peso_entrada DECIMAL(15,3),data DATETIME DEFAULT CURRENT_TIMESTAMP)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_escala(id INTEGER,enti VARCHAR,ref VARCHAR,inferior VARCHAR,superior VARCHAR,resultado1 VARCHAR,resultado2 VARCHAR,user VARCHAR,data_insert DATETIME,data DATETIME)");

        // timezone is declared DATETIME here and in parametros_val and ws_teamviewer, while most
        // tables declare it VARCHAR; SQLite stores the copied text the same way under either
        // declared type.
        queries.add("CREATE TABLE IF NOT EXISTS sql_manager(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, query VARCHAR, data DATETIME, timezone DATETIME)");

        // ref is the primary key, so each ref has one row. posUpgrade inserts a 'planos' row and
        // several upgrade steps delete rows by ref, such as 'ocorrencias' or 'criadores'.
        queries.add("CREATE TABLE IF NOT EXISTS sincronizacoes (ref VARCHAR PRIMARY KEY, data DATETIME, data_verificado DATETIME )");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_select(_id INTEGER PRIMARY KEY,tipo INTEGER,campo VARCHAR,val VARCHAR,label VARCHAR,sku VARCHAR DEFAULT NULL,quantidade INTEGER DEFAULT NULL,activo INTEGER DEFAULT 0,user VARCHAR,data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)");

        // createSqlCampos inserts campo1 up to campoN between dia_ultimo and transferido, so the
        // total number of columns depends on Formulario.FORMULARIO_MAXIMO_CAMPOS. dados_temp,
        // planos, planos_servico and parametros get the same generated block.
        queries.add("CREATE TABLE IF NOT EXISTS dados(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,criador VARCHAR,expl VARCHAR,tipo INTEGER,data_acont DATE,data_acont_registo DATE,data_acont_plano DATE,animal VARCHAR,dia_sequencia INTEGER DEFAULT 0, dia_ultimo BOOLEAN DEFAULT 1, "
                + createSqlCampos()
                + ", transferido INTEGER DEFAULT 0, status_sync INTEGER DEFAULT 1, total_envios INTEGER DEFAULT 0, servidor_id INTEGER, idagenda INTEGER, rever_campos VARCHAR, temporario BOOLEAN DEFAULT 0, dado_temp_id INTEGER, doc_id VARCHAR, doc_numero VARCHAR, doc_data VARCHAR, assinatura_id INTEGER, assinatura_servidor_id INTEGER, assinatura_enviada DATETIME, data_assin DATETIME, pode_enviar BOOLEAN DEFAULT 1, identificacao VARCHAR, agenda_propria BOOLEAN DEFAULT 1, data DATETIME DEFAULT CURRENT_TIMESTAMP,data_insert DATETIME DEFAULT CURRENT_TIMESTAMP,timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS dados_temp(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,criador VARCHAR,expl VARCHAR,tipo INTEGER,data_acont DATE,sequencia INTEGER DEFAULT 0, "
                + createSqlCampos()
                + ", idagenda INTEGER, rever_campos VARCHAR, dado_id INTEGER, data DATETIME DEFAULT CURRENT_TIMESTAMP,timezone VARCHAR)");

        // Several planos indexes and posUpgrade updates refer to campo1, campo7, campo21, campo23
        // and campo100. Those columns come from the generated block, so they exist only when
        // FORMULARIO_MAXIMO_CAMPOS reaches their numbers.
        queries.add("CREATE TABLE IF NOT EXISTS planos(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, animal VARCHAR, data_acont DATE, criador VARCHAR, expl VARCHAR, tipo INTEGER, "
                + createSqlCampos()
                + ", data_saida DATE, created_on_app INTEGER DEFAULT 0, transferido INTEGER DEFAULT 0, criador_anterior VARCHAR, expl_anterior VARCHAR, adicionado_pelo_utilizador BOOLEAN DEFAULT 0, id_especie INTEGER DEFAULT 0, tabs VARCHAR, iduser INTEGER, idagenda INTEGER, agenda_iduser INTEGER, agenda_propria BOOLEAN DEFAULT 1, todas BOOLEAN DEFAULT 0, user VARCHAR, data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS planos_servico(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,id INTEGER, idagenda INTEGER, iduser INTEGER ,criador VARCHAR,expl VARCHAR,tipo INTEGER,data_acont DATE,"
                + createSqlCampos() + ", user VARCHAR,data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros(_id INTEGER PRIMARY KEY NOT NULL,titulo VARCHAR,tipo VARCHAR,"
                + createSqlCampos()
                + ", tabs VARCHAR,pode_eliminar INTEGER DEFAULT 0, tab_inicial INTEGER, animal_sexo VARCHAR, intervalo_dias_antes INTEGER DEFAULT 0, intervalo_dias_depois INTEGER DEFAULT 1, idade_campo VARCHAR, idade_min INTEGER, idade_max INTEGER, especies VARCHAR, user VARCHAR, data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)");

        // Uses the shared field so that a new database and the posUpgrade rebuild for version 116
        // or older end up with the same criadores layout.
        queries.add(sqlCriadores);

        queries.add("CREATE TABLE IF NOT EXISTS parametros_val(_id INTEGER PRIMARY KEY NOT NULL,id_param INTEGER,campo VARCHAR,tipo_val VARCHAR,val VARCHAR, nivel INTEGER DEFAULT 0, data DATETIME, timezone DATETIME)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_sinc ( _id INTEGER PRIMARY KEY NOT NULL, proj VARCHAR NOT NULL, enti VARCHAR NOT NULL, ordem VARCHAR NOT NULL, title VARCHAR NOT NULL, label VARCHAR NOT NULL, nome VARCHAR NOT NULL, tipo VARCHAR, data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_display_user (id INTEGER PRIMARY KEY NOT NULL, id_param INTEGER NOT NULL, tipo_val VARCHAR NOT NULL, campo VARCHAR NOT NULL, ref VARCHAR NOT NULL, tamanho FLOAT, estilo VARCHAR, titulo VARCHAR, titulo_estilo VARCHAR, tipo_dado VARCHAR, ordem INTEGER, ordem_vertical INTEGER, ordem_vertical_sort VARCHAR, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS planos_eliminados (_id INTEGER PRIMARY KEY NOT NULL, data_acont DATE, criador VARCHAR, expl VARCHAR, tipo INTEGER, data_plano DATETIME, data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS efetivos_eliminados (_id INTEGER PRIMARY KEY NOT NULL, criador VARCHAR, expl VARCHAR, data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS dados_fotografias (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, dado_id INTEGER, servidor_id INTEGER, dado_temp_id INTEGER, sequencia INTEGER, criador VARCHAR, expl VARCHAR, tipo INTEGER, data_acont DATE, animal VARCHAR, dia_sequencia INTEGER DEFAULT 0, ref VARCHAR, fotografia VARCHAR, fotografia_autor VARCHAR, fotografia_data DATETIME, fotografia_referencia VARCHAR, lat VARCHAR, long VARCHAR, origem INTEGER DEFAULT 0, morada VARCHAR, cod_postal VARCHAR, localidade VARCHAR, pais VARCHAR, is_online BOOLEAN, is_temp BOOLEAN DEFAULT 0, data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS dados_assinaturas (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, servidor_id INTEGER, criador VARCHAR, expl VARCHAR, data_acont DATE, tipos_accao VARCHAR, animal VARCHAR, dia_sequencia INTEGER, campo VARCHAR, assinatura_local VARCHAR, assinatura_url VARCHAR, nome_assin VARCHAR, data_assin DATETIME, lat VARCHAR, long VARCHAR, morada VARCHAR, cod_postal VARCHAR, localidade VARCHAR, pais VARCHAR, is_online BOOLEAN DEFAULT 0, upload BOOLEAN DEFAULT 1, is_temp BOOLEAN DEFAULT 0, data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_formulario_animal (id INTEGER PRIMARY KEY NOT NULL, enti VARCHAR NOT NULL, proj VARCHAR NOT NULL, tipo INTEGER NOT NULL, tipo_campo VARCHAR NULL, value VARCHAR NOT NULL, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_map_animal (id INTEGER PRIMARY KEY NOT NULL, tipo INTEGER NOT NULL, campo_origem VARCHAR NOT NULL, campo_destino VARCHAR NOT NULL, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS projectos_logotipos (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, proj VARCHAR NOT NULL, tipo VARCHAR NOT NULL, ref VARCHAR NOT NULL, url VARCHAR NOT NULL, local_file VARCHAR NULL, local_version INTEGER NOT NULL, download_date DATETIME NULL, active INTEGER DEFAULT 0, data DATETIME DEFAULT CURRENT_TIMESTAMP, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS ia_stock (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, touro_id VARCHAR NULL, sia VARCHAR NOT NULL, id_especie VARCHAR DEFAULT 1, n_raca VARCHAR NULL, nome VARCHAR NULL, nome_normalizado VARCHAR NULL, nick VARCHAR NULL, nick_normalizado VARCHAR NULL, sexado VARCHAR NULL, sexado_nome VARCHAR NULL, quantidade INTEGER NOT NULL, do_inseminador BOOLEAN DEFAULT 1, do_mercado BOOLEAN DEFAULT 0, sellavia_nartigo VARCHAR, empresa INTEGER, semen_lusogenes BOOLEAN DEFAULT 0, preco DECIMAL(10,2) DEFAULT 0, iva DECIMAL(10,2) DEFAULT 0, data_inicio DATETIME, data_fim DATETIME, ativo BOOLEAN DEFAULT 1, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS ia_stock_localizacao (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, stock_id INTEGER NULL, touro_id INTEGER NULL, sia VARCHAR NOT NULL, sexado VARCHAR NULL, sexado_nome VARCHAR NULL, contentor VARCHAR NULL, andar VARCHAR NULL, canister VARCHAR NULL, cor VARCHAR NULL, tamanho VARCHAR NULL, visotubo VARCHAR NULL, quantidade INTEGER NOT NULL, quantidade_inicial INTEGER NOT NULL, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_pick_lists (id INTEGER PRIMARY KEY NOT NULL, key VARCHAR NOT NULL, list_order INTEGER NOT NULL, title VARCHAR NOT NULL, query VARCHAR NOT NULL, id_key VARCHAR NOT NULL, label_key VARCHAR NOT NULL, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_pesquisa (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, id INTEGER NOT NULL, tipo INTEGER NOT NULL, tipo_campo VARCHAR NULL, campo VARCHAR NOT NULL, id_tipo_dado INTEGER NOT NULL, tamanho INTEGER NULL, direita BOOLEAN DEFAULT 0, esquerda BOOLEAN DEFAULT 0, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_permissoes (id INTEGER PRIMARY KEY NOT NULL, tipo INTEGER NOT NULL, ref VARCHAR NOT NULL, permitir BOOLEAN DEFAULT 0, valor VARCHAR, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS user_filtro_criadores (id INTEGER PRIMARY KEY NOT NULL, criador VARCHAR NOT NULL, expl VARCHAR NOT NULL,data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_campos_ordem (id INTEGER PRIMARY KEY NOT NULL, tipo VARCHAR NOT NULL, campo VARCHAR NOT NULL, posicao INTEGER NOT NULL, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_display_sumario (id INTEGER PRIMARY KEY NOT NULL, id_param INTEGER NOT NULL, ref VARCHAR NOT NULL, ordem INTEGER NOT NULL, titulo VARCHAR NULL, funcao VARCHAR NOT NULL, condicao VARCHAR NULL, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_display_sumario_campo (id INTEGER PRIMARY KEY NOT NULL, id_sumario INTEGER NOT NULL, campo VARCHAR NOT NULL, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS ws_teamviewer (text VARCHAR NOT NULL, nome VARCHAR NOT NULL, telefone VARCHAR NULL, email VARCHAR NULL, sdk_token VARCHAR NOT NULL, config_token VARCHAR NOT NULL, data DATETIME, timezone DATETIME)");

        queries.add("CREATE TABLE IF NOT EXISTS racas (id INTEGER PRIMARY KEY NOT NULL, id_especie INTEGER, especie VARCHAR, especie_normalizado VARCHAR, n_raca VARCHAR NOT NULL, raca VARCHAR NOT NULL, raca_normalizado VARCHAR NOT NULL, entidade_default BOOLEAN DEFAULT 0, data DATETIME NULL, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS parametros_criar_animal_campos (id INTEGER PRIMARY KEY NOT NULL, tipo INTEGER, enti VARCHAR, campo VARCHAR, is_id INTEGER, is_obrigatorio INTEGER, data DATETIME, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS configuracao (_id INTEGER PRIMARY KEY NOT NULL, sinc_auto BOOLEAN DEFAULT 0, tipo INTEGER, data DATETIME, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS ia_preco_servico (id INTEGER PRIMARY KEY NOT NULL, tipo INTEGER, descricao VARCHAR NULL, preco DECIMAL(10,2) DEFAULT 0, iva DECIMAL(10,2) DEFAULT 0, campo VARCHAR NULL, ref VARCHAR NULL, data1 DATETIME, data2 DATETIME, data DATETIME, timezone VARCHAR)");

        queries.add("CREATE TABLE IF NOT EXISTS criador_ultimo_contraste (id INTEGER PRIMARY KEY NOT NULL, criador VARCHAR NOT NULL, expl VARCHAR NOT NULL, data_acont DATETIME, tipo_contraste INTEGER, amostra_momento INTEGER, producao_momento INTEGER DEFAULT 0, data_contraste DATE, manha DATETIME, manha_fim DATETIME, tarde DATETIME, tarde_fim DATETIME, intermedio DATETIME, intermedio_fim DATETIME, dia DATETIME, dia_fim DATETIME, ultima_data DATETIME, proximo_momento INTEGER, proxima_amostra INTEGER, data DATETIME, timezone VARCHAR)");

        // The default for estado is the id of Estado.PEDIDO, concatenated into the DDL text.
        // Changing that id later alters only tables created afterwards; existing agendamento
        // tables keep the old default value.
        queries.add("CREATE TABLE IF NOT EXISTS agendamento (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, iduser INTEGER NOT NULL, criador VARCHAR NOT NULL, expl VARCHAR NOT NULL, tipo INTEGER NOT NULL, data_acont DATETIME NOT NULL, intervalo_antes INTEGER,intervalo_depois INTEGER,data_hora_inicio DATETIME NOT NULL, data_hora_fim DATETIME NOT NULL, agenda_momento INTEGER NOT NULL, agenda_momentos VARCHAR NOT NULL, observacoes VARCHAR NULL, estado INTEGER NOT NULL DEFAULT "
                + Estado.PEDIDO.id
                + ", estado_data DATETIME, estado_user_nome VARCHAR, sincronizado BOOLEAN DEFAULT FALSE, fora_do_intervalo BOOLEAN DEFAULT FALSE, servidor_id INTEGER, id_conseq INTEGER, total_planeado INTEGER, data_planeado DATETIME, tipo_contraste INTEGER DEFAULT 0, data_contraste DATETIME, momento_amostra INTEGER DEFAULT 0, momento_producao INTEGER DEFAULT 0, tipo_evento INTEGER DEFAULT 0, total_registos INTEGER, data_registos DATETIME, user_nome_pedido VARCHAR, user_plano_parcial BOOLEAN DEFAULT FALSE, plano_parcial BOOLEAN DEFAULT FALSE, bovinfor_motivo INTEGER, data DATETIME, timezone VARCHAR)");

        // Has no primary key and allows repeated campo values; parametros_animal_info_0 indexes
        // campo for lookups.
        queries.add("CREATE TABLE IF NOT EXISTS parametros_animal_info (campo VARCHAR NOT NULL, data DATETIME, timezone VARCHAR )");

        queries.add("CREATE TABLE IF NOT EXISTS ocorrencias (id INTEGER PRIMARY KEY NOT NULL, vaca VARCHAR NOT NULL, codigo_ocorrencia VARCHAR NOT NULL, data_ocorrencia DATETIME NOT NULL, touro VARCHAR, touro_nick VARCHAR, touro_nome VARCHAR, touro_id_raca INTEGER, data DATETIME)");

        // Has no primary key, so repeated id values can be stored side by side.
        queries.add("CREATE TABLE IF NOT EXISTS bovinfor_motivos (id INTEGER NOT NULL,text VARCHAR NOT NULL, data DATETIME )");

        return queries;
    }

    public List<String> getCreateIndexes(List<String> queries) {
        // Passing a null db makes the sqlite_master lookup open the readable database through
        // cursor(), so this form must not be used from inside onCreate or onUpgrade.
        return getCreateIndexes(null, queries);
    }

    public List<String> getCreateIndexes(SQLiteDatabase db, List<String> queries) {
        // Builds a list that first drops the existing named indexes and then creates the fixed
        // index set. Running it resets the schema's indexes to exactly this set, so indexes made
        // by runIndex or by statements inside onUpgrade are removed the next time onCreate runs.
        if (queries == null) {
            queries = new ArrayList<>();
        }

        //limpar indices existentes e repôr
        Cursor curIndex = cursor(db, "SELECT name FROM sqlite_master WHERE type = 'index' ORDER BY name");

        // cursor() returns null when the lookup fails; in that case no DROP statements are added
        // and only the CREATE statements follow.
        if (curIndex != null) {
            for (int i = 0; i < curIndex.getCount(); i++) {
                curIndex.moveToPosition(i);

                // SQLite's automatic indexes for PRIMARY KEY and UNIQUE constraints have names
                // starting with sqlite_autoindex and cannot be dropped. This test skips any name
                // containing "sqlite" at any position, so a user index with that text in its name
                // is also kept.
                if (!curIndex.getString(0).contains("sqlite")) {
                    queries.add("DROP INDEX IF EXISTS " + curIndex.getString(0));
                }
            }

            // The cursor is closed only after the names have been read into DROP statements, so no
            // open cursor is left on sqlite_master.
            curIndex.close();
        }

        // The statements after this line run after the drops, so IF NOT EXISTS mostly matters when
        // a name was skipped by the "sqlite" filter or the lookup failed. A statement that refers
        // to a missing column fails on its own; queries() records the error and keeps going with
        // the rest.
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_0 ON agendamento (servidor_id)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_1 ON agendamento (iduser,criador,expl,tipo, data_acont,estado)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_2 ON agendamento (iduser,criador,expl,tipo, data_acont,data_hora_inicio,data_hora_fim,estado)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_3 ON agendamento (sincronizado)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_4 ON agendamento (servidor_id, criador, expl, tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_5 ON agendamento (iduser)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_6 ON agendamento (iduser, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_7 ON agendamento (criador, expl, tipo, estado)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_8 ON agendamento (iduser, criador, expl, tipo, estado, data_acont, id, sincronizado)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_9 ON agendamento (tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_10 ON agendamento (iduser, data_acont, criador, expl, tipo, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_11 ON agendamento (criador, expl)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_12 ON agendamento (bovinfor_motivo)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_13 ON agendamento (iduser,criador,expl,data_acont,bovinfor_motivo)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_14 ON agendamento (iduser,data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_15 ON agendamento (criador, expl, tipo, estado,data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS agendamento_16 ON agendamento (iduser, estado, data_acont)");

        queries.add("CREATE INDEX IF NOT EXISTS criador_ultimo_contraste_0 ON criador_ultimo_contraste (criador, expl)");

        queries.add("CREATE INDEX IF NOT EXISTS criadores_0 ON criadores (is_contrastador)");
        queries.add("CREATE INDEX IF NOT EXISTS criadores_1 ON criadores (nif, expl)");
        queries.add("CREATE INDEX IF NOT EXISTS criadores_2 ON criadores (status_sync)");
        queries.add("CREATE INDEX IF NOT EXISTS criadores_3 ON criadores (total_animais)");
        queries.add("CREATE INDEX IF NOT EXISTS criadores_4 ON criadores (nif)");
        queries.add("CREATE INDEX IF NOT EXISTS criadores_5 ON criadores (tipo_contraste)");
        queries.add("CREATE INDEX IF NOT EXISTS criadores_6 ON criadores (nif, expl, ext_codigo)");

        // Several indexes below refer to generated columns such as campo98, campo99, campo45 and
        // campo100, so whether they can be created depends on FORMULARIO_MAXIMO_CAMPOS.
        queries.add("CREATE INDEX IF NOT EXISTS dados_0 ON dados (animal)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_1 ON dados (criador, expl, tipo, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_2 ON dados (criador, expl, tipo, data_acont, animal)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_3 ON dados (criador, expl, tipo, data_acont, animal, dia_sequencia)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_4 ON dados (status_sync)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_5 ON dados (tipo,criador,expl)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_6 ON dados (tipo,animal,criador, expl)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_7 ON dados (tipo,criador, expl, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_8 ON dados (tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_9 ON dados (status_sync, tipo, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_10 ON dados (tipo, campo98)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_11 ON dados (tipo, campo98, data)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_12 ON dados (pode_enviar)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_13 ON dados (criador, expl, tipo, idagenda)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_14 ON dados (criador, expl, tipo, idagenda, campo99, campo9)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_15 ON dados (assinatura_id)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_16 ON dados (status_sync, assinatura_id, assinatura_enviada)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_17 ON dados (status_sync, tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_18 ON dados (servidor_id)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_19 ON dados (temporario)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_20 ON dados (criador, expl, tipo, animal, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_21 ON dados (criador, expl, data_acont, tipo, animal)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_22 ON dados (tipo, animal, criador, expl, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_23 ON dados (tipo, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_24 ON dados (criador, expl, tipo, data_acont, animal, _id, dia_ultimo)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_25 ON dados (tipo, data_acont, criador, expl)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_26 ON dados (criador, expl, tipo, data_acont, total_envios, status_sync)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_27 ON dados (criador, expl, tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_28 ON dados (animal, tipo, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_29 ON dados (animal, tipo, data_acont, criador, expl)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_30 ON dados (status_sync, _id)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_31 ON dados (status_sync, criador, expl, tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_32 ON dados (status_sync, criador, expl, tipo, animal)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_33 ON dados (criador, expl, tipo, campo45)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_34 ON dados (criador, expl, tipo, campo100)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_35 ON dados (criador, expl, tipo, _id)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_36 ON dados (criador, expl, tipo, data_acont, temporario)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_37 ON dados (criador, expl, tipo, temporario)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_38 ON dados (criador, expl, tipo, data_acont, animal, campo100)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_39 ON dados (tipo, animal, campo100)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_40 ON dados (criador, expl, tipo, animal, campo100)");

        queries.add("CREATE INDEX IF NOT EXISTS dados_assinaturas_0 ON dados_assinaturas (criador,expl,data_acont,campo)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_assinaturas_1 ON dados_assinaturas (criador,expl,tipos_accao,data_acont,animal,dia_sequencia,campo)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_assinaturas_2 ON dados_assinaturas (upload)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_assinaturas_3 ON dados_assinaturas (is_online, servidor_id)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_assinaturas_4 ON dados_assinaturas (campo, is_temp)");

        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_0 ON dados_fotografias (criador, expl, tipo, data_acont, animal, dia_sequencia)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_1 ON dados_fotografias (tipo, dado_id)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_2 ON dados_fotografias (criador, expl, tipo, animal, is_online)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_3 ON dados_fotografias (is_temp)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_4 ON dados_fotografias (is_online)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_5 ON dados_fotografias (criador, expl, tipo, data_acont, animal, dia_sequencia, ref, is_online)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_6 ON dados_fotografias (is_online, dado_temp_id, sequencia)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_7 ON dados_fotografias (animal)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_8 ON dados_fotografias (servidor_id)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_9 ON dados_fotografias (criador, expl, tipo, ref, is_online, data_acont, animal, dia_sequencia)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_10 ON dados_fotografias (criador, expl, animal, ref)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_11 ON dados_fotografias (criador, expl, tipo, animal, is_online, ref)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_12 ON dados_fotografias (criador, expl, tipo, ref, is_temp, dado_id)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_13 ON dados_fotografias (tipo, ref, criador, expl, data_acont, animal, dia_sequencia, dado_id)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_14 ON dados_fotografias (tipo, ref, criador, expl, data_acont, animal, dia_sequencia)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_fotografias_15 ON dados_fotografias (tipo, ref, dado_id)");

        queries.add("CREATE INDEX IF NOT EXISTS dados_temp_0 ON dados_temp (criador, expl, tipo, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS dados_temp_1 ON dados_temp (criador, expl, tipo, data_acont, sequencia)");

        queries.add("CREATE INDEX IF NOT EXISTS efetivos_eliminados_0 ON efetivos_eliminados (criador, expl)");

        queries.add("CREATE INDEX IF NOT EXISTS ia_preco_servicos_0 ON ia_preco_servico (tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS ia_preco_servicos_1 ON ia_preco_servico (tipo, campo)");

        queries.add("CREATE INDEX IF NOT EXISTS ia_stock_0 ON ia_stock (do_inseminador, sia)");
        queries.add("CREATE INDEX IF NOT EXISTS ia_stock_1 ON ia_stock (sia, do_mercado, do_inseminador)");
        queries.add("CREATE INDEX IF NOT EXISTS ia_stock_2 ON ia_stock (touro_id, do_mercado, do_inseminador)");
        queries.add("CREATE INDEX IF NOT EXISTS ia_stock_3 ON ia_stock (touro_id, sexado, do_mercado, do_inseminador)");
        queries.add("CREATE INDEX IF NOT EXISTS ia_stock_4 ON ia_stock (quantidade, do_inseminador, id_especie)");
        queries.add("CREATE INDEX IF NOT EXISTS ia_stock_5 ON ia_stock (id_especie, n_raca)");
        queries.add("CREATE INDEX IF NOT EXISTS ia_stock_6 ON ia_stock (sia, sexado, do_mercado, do_inseminador)");
        queries.add("CREATE INDEX IF NOT EXISTS ia_stock_7 ON ia_stock (do_inseminador)");

        queries.add("CREATE INDEX IF NOT EXISTS ia_stock_localizacao_0 ON ia_stock_localizacao (stock_id, sia, sexado)");

        queries.add("CREATE INDEX IF NOT EXISTS ocorrencias_0 ON ocorrencias (vaca, codigo_ocorrencia, data_ocorrencia)");
        queries.add("CREATE INDEX IF NOT EXISTS ocorrencias_1 ON ocorrencias (touro_id_raca)");
        queries.add("CREATE INDEX IF NOT EXISTS ocorrencias_2 ON ocorrencias (codigo_ocorrencia)");
        queries.add("CREATE INDEX IF NOT EXISTS ocorrencias_3 ON ocorrencias (vaca, data_ocorrencia)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_0 ON parametros (_id,tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_1 ON parametros (_id)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_animal_info_0 ON parametros_animal_info (campo)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_campos_ordem_0 ON parametros_campos_ordem (id)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_campos_ordem_1 ON parametros_campos_ordem (tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_campos_ordem_2 ON parametros_campos_ordem (tipo, campo)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_criar_animal_campos_0 ON parametros_criar_animal_campos (id)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_display_0 ON parametros_display_user (id)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_display_1 ON parametros_display_user (id_param, tipo_val, ref)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_display_2 ON parametros_display_user (tipo_val, id_param, ref)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_display_sumario_0 ON parametros_display_sumario (id)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_display_sumario_campo_0 ON parametros_display_sumario_campo (id)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_formulario_animal_0 ON parametros_formulario_animal (id)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_formulario_animal_1 ON parametros_formulario_animal (enti,proj,tipo,tipo_campo)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_mapeamento_animal_0 ON parametros_map_animal (id)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_mapeamento_animal_1 ON parametros_map_animal (tipo)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_permissoes_0 ON parametros_permissoes (tipo, ref)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_permissoes_1 ON parametros_permissoes (tipo, ref, permitir)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_permissoes_2 ON parametros_permissoes (tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_permissoes_3 ON parametros_permissoes (ref, permitir)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_pesquisa_0 ON parametros_pesquisa (id)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_pesquisa_1 ON parametros_pesquisa (tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_pesquisa_2 ON parametros_pesquisa (tipo,tipo_campo)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_pick_lists_0 ON parametros_pick_lists (key)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_select_0 ON parametros_select (tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_select_1 ON parametros_select (tipo, campo, val)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_select_2 ON parametros_select (tipo, campo)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_sincronizacao_0 ON parametros_sinc (proj, enti)");

        queries.add("CREATE INDEX IF NOT EXISTS parametros_val_0 ON parametros_val (id_param)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_val_1 ON parametros_val (id_param,tipo_val)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_val_2 ON parametros_val (tipo_val)");
        queries.add("CREATE INDEX IF NOT EXISTS parametros_val_3 ON parametros_val (id_param, tipo_val, val)");

        // planos has the largest index set; each added index makes inserts and updates on planos
        // do more work, which matters for the bulk UPDATE statements in posUpgrade.
        queries.add("CREATE INDEX IF NOT EXISTS planos_0 ON planos (criador, expl, animal)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_1 ON planos (criador, expl, tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_2 ON planos (criador, expl, tipo, animal)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_3 ON planos (criador, expl, tipo, animal, id_especie)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_4 ON planos (criador, expl, tipo, id_especie)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_5 ON planos (criador, expl, tipo, campo21)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_6 ON planos (criador, expl, tipo, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_7 ON planos (criador, expl, tipo, data_acont, animal)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_8 ON planos (criador, expl, tipo, id_especie)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_9 ON planos (criador, expl, tipo,campo7,id_especie)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_10 ON planos (tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_11 ON planos (tipo, animal)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_12 ON planos (tipo, id_especie)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_13 ON planos (tipo, campo21)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_13_1 ON planos (tipo, campo21, data_saida)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_14 ON planos (tipo, id_especie, campo23)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_15 ON planos (tipo, campo21, campo23)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_16 ON planos (tipo, campo7)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_17 ON planos (tipo, criador, expl, campo7, id_especie)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_18 ON planos (animal, criador, expl, campo7, id_especie)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_19 ON planos (tipo, created_on_app)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_20 ON planos (criador, expl)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_21 ON planos (criador, expl, tipo, todas)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_22 ON planos (tipo, data_acont, animal)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_23 ON planos (animal)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_24 ON planos (criador, expl, tipo, data_acont, campo1, campo7)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_25 ON planos (criador, expl, tipo, data_acont, campo13, campo7)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_26 ON planos (criador, expl, tipo, data_acont, campo2, campo7)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_27 ON planos (criador, expl, tipo, data_acont, campo4, campo7)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_28 ON planos (criador, expl, tipo, data_acont, campo1, campo13, campo2, campo4, campo7)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_29 ON planos (tipo, campo7, id_especie, criador, expl)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_30 ON planos (tipo, id_especie, criador, expl)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_31 ON planos (tipo, _id)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_32 ON planos (tipo, data_acont, criador, expl, tipo, data_acont)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_33 ON planos (criador, expl, data_acont, tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_34 ON planos (id_especie)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_35 ON planos (animal, criador, expl, id_especie)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_36 ON planos (criador, expl, tipo, campo1)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_37 ON planos (criador, expl, tipo, campo5, campo1)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_38 ON planos (tipo, campo1)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_39 ON planos (campo21, campo23)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_40 ON planos (data_saida)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_41 ON planos (tipo, data_saida, campo1, campo2)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_42 ON planos (criador, expl, tipo, data_saida)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_43 ON planos (criador, expl, tipo, id_especie, data_saida)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_44 ON planos (criador, expl, tipo, campo100)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_45 ON planos (criador, expl, tipo, data_saida, campo100)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_46 ON planos (idagenda)");

        queries.add("CREATE INDEX IF NOT EXISTS planos_eliminados_0 ON planos_eliminados (criador, expl, data_acont, tipo)");
        queries.add("CREATE INDEX IF NOT EXISTS planos_eliminados_1 ON planos_eliminados (data_acont, criador, expl, tipo, data_plano)");

        queries.add("CREATE INDEX IF NOT EXISTS planos_servico_0 ON planos_servico (tipo, data_acont)");

        queries.add("CREATE INDEX IF NOT EXISTS projecto_logotipos_0 ON projectos_logotipos (proj, tipo, ref)");

        queries.add("CREATE INDEX IF NOT EXISTS racas_0 ON racas (id_especie)");
        queries.add("CREATE INDEX IF NOT EXISTS racas_1 ON racas (id_especie, n_raca)");
        queries.add("CREATE INDEX IF NOT EXISTS racas_2 ON racas (entidade_default)");
        queries.add("CREATE INDEX IF NOT EXISTS racas_3 ON racas (n_raca)");

        queries.add("CREATE INDEX IF NOT EXISTS sincronizacoes_0 ON sincronizacoes (ref)");

        queries.add("CREATE INDEX IF NOT EXISTS user_0 ON user (username)");

        queries.add("CREATE INDEX IF NOT EXISTS user_filtro_criadores_0 ON user_filtro_criadores (criador, expl)");

        return queries;
    }

    private String createSqlCampos() {
        // Builds the column list used inside CREATE TABLE statements. For FORMULARIO_MAXIMO_CAMPOS
        // = 3 it returns "campo1 VARCHAR, campo2 VARCHAR, campo3 VARCHAR"; the separator is added
        // only once s is non-empty, so there is no leading comma. For a maximum below 1 the loop
        // does not run and the result is empty.
        String s = "";

        for (int i = 1; i <= Formulario.FORMULARIO_MAXIMO_CAMPOS; i++) {
            if (!s.isEmpty())
                s += ", ";
            s += "campo" + i + " VARCHAR";
        }

        return s;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The switch has no break until case 161, so entry at oldVersion runs that case and every
        // later one in order. From 159, for example, it adds peso_entrada to nci_animais and then
        // the two coabitante columns to criadores. Statements that fail, such as an ALTER for a
        // column already present or for a table dropped earlier in the same list, only set error;
        // queries() keeps running the rest.
        List<String> queries = new ArrayList<>();

        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // Cases 1 to 5 share this first step; the following cases add statements for newer
                // versions in turn.
                queries.add("ALTER TABLE user ADD COLUMN ext_userid VARCHAR");

            case 6:
                queries.add("ALTER TABLE parametros_display_user ADD COLUMN ordem_vertical INTEGER");
                queries.add("ALTER TABLE parametros_display_user ADD COLUMN ordem_vertical_sort VARCHAR");

            case 7:
            case 8:
                queries.add("ALTER TABLE user ADD COLUMN logo_enti VARCHAR");

            case 9:
            case 10:
            case 11:
            case 12:
                queries.add("ALTER TABLE parametros ADD COLUMN pode_eliminar INTEGER DEFAULT 0");

                // Adds campo51 up to the current maximum to dados, planos and parametros. A column
                // that already exists makes only that ALTER fail. If the maximum is below 51 the
                // loop adds nothing.
                for (int index = 51; index <= Formulario.FORMULARIO_MAXIMO_CAMPOS; index++) {
                    queries.add("ALTER TABLE dados ADD COLUMN campo" + index + " VARCHAR NULL");
                    queries.add("ALTER TABLE planos ADD COLUMN campo" + index + " VARCHAR NULL");
                    queries.add("ALTER TABLE parametros ADD COLUMN campo" + index + " VARCHAR NULL");
                }

                // planos is rebuilt by renaming it, creating the new table, copying the rows
                // across and dropping the copy. Renaming first is needed because CREATE TABLE IF
                // NOT EXISTS would skip a table that still has the name planos.
                queries.add("ALTER TABLE planos RENAME TO planos_old");

                queries.add("CREATE TABLE IF NOT EXISTS planos(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,animal VARCHAR,data_acont DATE,criador VARCHAR,expl VARCHAR,tipo INTEGER,"
                        + createSqlCampos()
                        + ", tabs VARCHAR,iduser INTEGER ,user VARCHAR,data DATETIME DEFAULT CURRENT_TIMESTAMP)");

                // replaceAll turns the column definitions into a plain column list: "campo1
                // VARCHAR, campo2 VARCHAR" becomes "campo1 , campo2 ", which SQLite accepts as
                // names. The same list is used for both the INSERT and the SELECT, so the columns
                // line up by position. _id is not copied, so the new table assigns new _id values.
                queries.add("INSERT INTO planos (animal,data_acont,criador,expl,tipo,"
                        + createSqlCampos().replaceAll("VARCHAR", "")
                        + ", tabs,iduser ,user,data)  SELECT animal,data_acont,criador,expl,tipo,"
                        + createSqlCampos().replaceAll("VARCHAR", "") + ", tabs,iduser ,user,data FROM planos_old");

                queries.add("DROP TABLE IF EXISTS planos_old");

            case 13:
                // The dropped table comes back empty with the current layout when onCreate runs
                // after the switch.
                queries.add("DROP TABLE IF EXISTS projectos_logotipos");

            case 14:
                queries.add("ALTER TABLE parametros ADD COLUMN tab_inicial INTEGER");

            case 15:
            case 16:
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN is_temp BOOLEAN DEFAULT 0");

            case 17:
                queries.add("ALTER TABLE user ADD COLUMN filtro_criadores INTEGER DEFAULT 0");

            case 18:
                queries.add("DROP TABLE IF EXISTS fotos");

            case 19:
                queries.add("ALTER TABLE user ADD COLUMN noticias_last_update DATETIME");

            case 20:
                queries.add("DROP INDEX IF EXISTS planos_animal_tipo");
                queries.add("DROP INDEX IF EXISTS pk_index");
                queries.add("DROP INDEX IF EXISTS planos_keys");
                queries.add("DROP INDEX IF EXISTS dados_keys");
                queries.add("DROP INDEX IF EXISTS parametros_keys");
                queries.add("DROP INDEX IF EXISTS parametros_display_keys");

            case 21:
                queries.add("ALTER TABLE parametros_select ADD COLUMN sku VARCHAR DEFAULT NULL");
                queries.add("ALTER TABLE parametros_select ADD COLUMN quantidade INTEGER DEFAULT NULL");

            case 22:
            case 23:
                queries.add("ALTER TABLE user ADD COLUMN permite_stock_negativo INTEGER DEFAULT 0");

            case 24:
            case 25:
                // SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given,
                // which is why this statement supplies one; existing rows get that default as
                // their title.
                queries.add("ALTER TABLE parametros_sinc ADD COLUMN title VARCHAR NOT NULL DEFAULT 'Importar Plano'");

            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                // Dropped tables come back through onCreate after the switch with their current
                // columns and no rows.
                queries.add("DROP TABLE IF EXISTS parametros_formulario_animal");
                queries.add("DROP TABLE IF EXISTS parametros_display_user");

            case 31:
                queries.add("DROP INDEX IF EXISTS criadores_criador");
                queries.add("DROP INDEX IF EXISTS criadores_criador_2");
                queries.add("DROP INDEX IF EXISTS planos_animais");
                queries.add("DROP INDEX IF EXISTS planos_plano");
                queries.add("DROP INDEX IF EXISTS planos_plano_animal");
                queries.add("DROP INDEX IF EXISTS dados_dado");
                queries.add("DROP INDEX IF EXISTS parametros_display");
                queries.add("DROP INDEX IF EXISTS ia_stocks");
                queries.add("DROP INDEX IF EXISTS parametros_pick_lists");
                queries.add("DROP INDEX IF EXISTS parametros_pesquisa");

            case 32:
                queries.add("DROP TABLE IF EXISTS parametros_pick_lists");

            case 33:
            case 34:
            case 35:
            case 36:
                queries.add("DROP TABLE IF EXISTS parametros_map_animal");

            case 37:
                // Same pattern as the campo51 loop, starting from campo81; when entry is at 37 or
                // lower, both loops run and their columns do not overlap.
                for (int index = 81; index <= Formulario.FORMULARIO_MAXIMO_CAMPOS; index++) {
                    queries.add("ALTER TABLE dados ADD COLUMN campo" + index + " VARCHAR NULL");
                    queries.add("ALTER TABLE planos ADD COLUMN campo" + index + " VARCHAR NULL");
                    queries.add("ALTER TABLE parametros ADD COLUMN campo" + index + " VARCHAR NULL");
                }

            case 38:
                // The same ALTER appears again under case 39; when both run, the second fails
                // because the column exists, and queries() continues.
                queries.add("ALTER TABLE ia_stock ADD COLUMN nick VARCHAR NULL");

            case 39:
            case 40:
                queries.add("ALTER TABLE ia_stock ADD COLUMN nick VARCHAR NULL");

            case 41:
                queries.add("ALTER TABLE user_filtro_criadores ADD COLUMN data DATETIME NULL");
                queries.add("ALTER TABLE parametros_display_user ADD COLUMN data DATETIME NULL");
                queries.add("ALTER TABLE parametros_display_sumario ADD COLUMN data DATETIME NULL");
                queries.add("ALTER TABLE parametros_display_sumario_campo ADD COLUMN data DATETIME NULL");
                queries.add("ALTER TABLE parametros_campos_ordem ADD COLUMN data DATETIME NULL");
                queries.add("ALTER TABLE parametros_permissoes ADD COLUMN data DATETIME NULL");
                queries.add("ALTER TABLE parametros_map_animal ADD COLUMN data DATETIME NULL");
                queries.add("ALTER TABLE parametros_pesquisa ADD COLUMN data DATETIME NULL");
                queries.add("ALTER TABLE parametros_pick_lists ADD COLUMN data DATETIME NULL");
                queries.add("ALTER TABLE ia_stock ADD COLUMN data DATETIME NULL");
                queries.add("ALTER TABLE parametros_formulario_animal ADD COLUMN data DATETIME NULL");

            case 42:
            case 43:
                queries.add("ALTER TABLE user ADD COLUMN tv_session_code VARCHAR NULL");

            case 44:
            case 45:
                queries.add("ALTER TABLE planos ADD COLUMN created_on_app INTEGER DEFAULT 0");

            case 46:
                queries.add("ALTER TABLE dados ADD COLUMN transferido INTEGER DEFAULT 0");
                queries.add("ALTER TABLE planos ADD COLUMN transferido INTEGER DEFAULT 0");
                queries.add("ALTER TABLE planos ADD COLUMN criador_anterior VARCHAR");
                queries.add("ALTER TABLE planos ADD COLUMN expl_anterior VARCHAR");

                queries.add("DROP INDEX IF EXISTS index_dados_dado");

            case 47:
                // Dropping ia_stock here means later ALTER statements on ia_stock in this run fail
                // until onCreate recreates the table with all of its current columns.
                queries.add("DROP TABLE IF EXISTS ia_stock");

            case 48:
                queries.add("ALTER TABLE configuracao ADD COLUMN tipo INTEGER");
                queries.add("ALTER TABLE user ADD COLUMN sincronizacao_automatica BOOLEAN DEFAULT 0");

            case 49:
            case 50:
                queries.add("ALTER TABLE criadores ADD COLUMN total_animais INTEGER DEFAULT 0");
                queries.add("ALTER TABLE criadores ADD COLUMN efetivo_data DATETIME");

            case 51:
                queries.add("ALTER TABLE user ADD COLUMN logo_enti VARCHAR");

            case 52:
            case 53:
                queries.add("ALTER TABLE criadores ADD COLUMN nome_normalizado VARCHAR");

            case 54:
            case 55:
                queries.add("ALTER TABLE ia_stock ADD COLUMN raca_normalizado VARCHAR NULL");
                queries.add("ALTER TABLE ia_stock ADD COLUMN nome_normalizado VARCHAR NULL");
                queries.add("ALTER TABLE ia_stock ADD COLUMN nick_normalizado VARCHAR NULL");
                queries.add("ALTER TABLE ia_stock ADD COLUMN preco DECIMAL(10,2) DEFAULT 0");
                queries.add("ALTER TABLE racas ADD COLUMN especie_normalizado VARCHAR NULL");
                queries.add("ALTER TABLE racas ADD COLUMN raca_normalizado VARCHAR NULL");
                queries.add("ALTER TABLE parametros ADD COLUMN animal_sexo VARCHAR NULL");

            case 56:
                // NOT NULL requires the DEFAULT 0 given here, for the same reason as the title
                // column of parametros_sinc.
                queries.add("ALTER TABLE criadores ADD COLUMN is_contrastador BOOLEAN DEFAULT 0 NOT NULL");
                queries.add("ALTER TABLE criadores ADD COLUMN tipo_contraste INTEGER");
                queries.add("ALTER TABLE user ADD COLUMN ia_talao_ultimo_codigo VARCHAR");
                queries.add("ALTER TABLE dados ADD COLUMN dia_sequencia INTEGER DEFAULT 0");
                queries.add("ALTER TABLE dados ADD COLUMN dia_ultimo BOOLEAN DEFAULT 1");
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN dia_sequencia INTEGER DEFAULT 0");

                queries.add("DROP INDEX IF EXISTS index_dados_dado");

                queries.add("ALTER TABLE ia_preco_servico ADD COLUMN tipo INTEGER");

            case 57:
                queries.add("ALTER TABLE parametros_pesquisa ADD COLUMN tipo_campo VARCHAR");
                queries.add("ALTER TABLE parametros_formulario_animal ADD COLUMN tipo_campo VARCHAR");

            case 58:
                queries.add("ALTER TABLE planos ADD COLUMN adicionado_pelo_utilizador BOOLEAN DEFAULT 0");

            case 59:
                queries.add("DROP TABLE IF EXISTS ia_preco_servico");
                queries.add("ALTER TABLE ia_stock ADD COLUMN sexado_nome VARCHAR NULL");

            case 60:
                queries.add("ALTER TABLE criadores ADD COLUMN tipo_contraste INTEGER");
                queries.add("ALTER TABLE criadores ADD COLUMN iduser_contrastador INTEGER");

            case 61:
                queries.add("ALTER TABLE parametros ADD COLUMN intervalo_dias_antes INTEGER DEFAULT 0");
                queries.add("ALTER TABLE parametros ADD COLUMN intervalo_dias_depois INTEGER DEFAULT 1");

            case 62:
                queries.add("ALTER TABLE criador_ultimo_contraste ADD COLUMN data_contraste DATE");
                queries.add("ALTER TABLE criador_ultimo_contraste ADD COLUMN proximo_momento INTEGER");

                queries.add("ALTER TABLE ia_stock ADD COLUMN iva DECIMAL(10,2) DEFAULT 0");
                queries.add("ALTER TABLE ia_stock ADD COLUMN data_inicio DATETIME");
                queries.add("ALTER TABLE ia_stock ADD COLUMN data_fim DATETIME");

            case 63:
                queries.add("ALTER TABLE criadores ADD COLUMN cod_expl VARCHAR");

            case 64:
                queries.add("ALTER TABLE ia_preco_servico ADD COLUMN ref VARCHAR");
                queries.add("ALTER TABLE criadores ADD COLUMN is_contrastador BOOLEAN DEFAULT 0");
                // agendamento is dropped by several cases, so for old databases its ALTER
                // statements in later cases fail and the table is rebuilt from getCreateTables
                // when onCreate runs after the switch.
                queries.add("DROP TABLE IF EXISTS agendamento");

            case 65:
                queries.add("DROP TABLE IF EXISTS agendamento");
                queries.add("ALTER TABLE parametros_permissoes ADD COLUMN valor INTEGER");
                queries.add("ALTER TABLE planos ADD COLUMN idagenda INTEGER");
                queries.add("ALTER TABLE dados ADD COLUMN idagenda INTEGER");

            case 66:
                queries.add("DROP TABLE IF EXISTS agendamento");

            case 67:
                queries.add("ALTER TABLE criadores ADD COLUMN unidade_medida INTEGER DEFAULT 0");

            case 68:
                queries.add("ALTER TABLE criadores ADD COLUMN tipo_registo_producao INTEGER DEFAULT 0");
                queries.add("ALTER TABLE criadores ADD COLUMN tipo_registo_amostra INTEGER DEFAULT 0");

                queries.add("DROP TABLE IF EXISTS agendamento");

                queries.add("ALTER TABLE parametros_val ADD COLUMN data DATETIME");
                queries.add("ALTER TABLE parametros_val ADD COLUMN timezone DATETIME");

                queries.add("ALTER TABLE ws_teamviewer ADD COLUMN data DATETIME");
                queries.add("ALTER TABLE ws_teamviewer ADD COLUMN timezone DATETIME");

                // criador_ultimo_contraste is dropped here and again by case 69, and comes back
                // empty from onCreate.
                queries.add("DROP TABLE IF EXISTS criador_ultimo_contraste");
                queries.add("DROP TABLE IF EXISTS bastao");

                // Adds timezone and data to every table in tabelasTimezone. posUpgrade later fills
                // timezone from data for the same tables when the old version was 68 or lower.
                for (String name : tabelasTimezone) {
                    queries.add("ALTER TABLE " + name + " ADD COLUMN timezone VARCHAR");
                    queries.add("ALTER TABLE " + name + " ADD COLUMN data DATETIME");
                }

            case 69:
                queries.add("DROP TABLE IF EXISTS criador_ultimo_contraste");

            case 70:
                queries.add("ALTER TABLE user ADD COLUMN n_raca_default VARCHAR");
                queries.add("ALTER TABLE user ADD COLUMN id_especie_default INTEGER");

            case 71:
                queries.add("ALTER TABLE racas ADD COLUMN entidade_default BOOLEAN DEFAULT 0");
                queries.add("ALTER TABLE user ADD COLUMN ia_subcentro INTEGER");

            case 72:
                queries.add("ALTER TABLE criadores ADD COLUMN momentos_recolha INTEGER DEFAULT 0");

                // When agendamento was dropped earlier in the same run, these ALTERs fail; case 75
                // to 77 repeats some of them, and onCreate supplies any that are still missing.
                queries.add("ALTER TABLE agendamento ADD COLUMN momento_amostra INTEGER DEFAULT 0");
                queries.add("ALTER TABLE agendamento ADD COLUMN tipo_contraste INTEGER DEFAULT 0");

            case 73:
                queries.add("DROP TABLE IF EXISTS parametros_permissoes");

            case 74:
                queries.add("ALTER TABLE criadores ADD COLUMN efetivo_data_verificado DATETIME");
                queries.add("ALTER TABLE agendamento ADD COLUMN estado_data DATETIME");

            case 75:
            case 76:
            case 77:
                queries.add("ALTER TABLE criadores ADD COLUMN data_contraste DATETIME");
                queries.add("ALTER TABLE criador_ultimo_contraste ADD COLUMN producao_momento INTEGER DEFAULT 0");
                queries.add("ALTER TABLE criador_ultimo_contraste ADD COLUMN data_acont DATETIME");

                queries.add("ALTER TABLE agendamento ADD COLUMN tipo_contraste INTEGER DEFAULT 0");
                queries.add("ALTER TABLE agendamento ADD COLUMN data_contraste DATETIME");
                queries.add("ALTER TABLE agendamento ADD COLUMN momento_amostra INTEGER DEFAULT 0");
                queries.add("ALTER TABLE agendamento ADD COLUMN momento_producao INTEGER DEFAULT 0");
                queries.add("ALTER TABLE agendamento ADD COLUMN tipo_evento INTEGER DEFAULT 0");
                queries.add("ALTER TABLE agendamento ADD COLUMN estado_user_nome VARCHAR");

            case 78:
                queries.add("ALTER TABLE user ADD COLUMN leitura_codigo_barras BOOLEAN DEFAULT 0");

            case 79:
                queries.add("ALTER TABLE dados ADD COLUMN rever_campos VARCHAR");

            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
                // Versions 80 to 99 share one block; a database at any of those versions runs all
                // of it, and statements for columns it already has fail one by one without
                // stopping the others.
                queries.add("ALTER TABLE agendamento ADD COLUMN iduser INTEGER");
                queries.add("ALTER TABLE criadores ADD COLUMN sellavia_nconta VARCHAR");
                queries.add("ALTER TABLE criadores ADD COLUMN sellavia_condicao_comercial INTEGER");
                queries.add("ALTER TABLE criadores ADD COLUMN sellavia_data DATETIME");
                queries.add("ALTER TABLE dados ADD COLUMN doc_id VARCHAR");
                queries.add("ALTER TABLE dados ADD COLUMN doc_numero VARCHAR");
                queries.add("ALTER TABLE dados ADD COLUMN doc_data VARCHAR");
                queries.add("ALTER TABLE ia_stock ADD COLUMN sellavia_nartigo VARCHAR");
                queries.add("ALTER TABLE ia_stock ADD COLUMN id_especie VARCHAR DEFAULT 1");
                queries.add("ALTER TABLE ia_stock ADD COLUMN ativo BOOLEAN DEFAULT 1");
                queries.add("ALTER TABLE parametros ADD COLUMN idade_campo VARCHAR");
                queries.add("ALTER TABLE parametros ADD COLUMN idade_min INTEGER");
                queries.add("ALTER TABLE parametros ADD COLUMN idade_max INTEGER");
                queries.add("ALTER TABLE user ADD COLUMN sellavia_narmazem INTEGER");
                queries.add("ALTER TABLE user ADD COLUMN mostra_precos BOOLEAN DEFAULT 1");
                queries.add("ALTER TABLE user ADD COLUMN pode_abrir_touros BOOLEAN DEFAULT 0");
                queries.add("ALTER TABLE user ADD COLUMN ia_subcentro_nome_abrev VARCHAR");
                queries.add("ALTER TABLE dados ADD COLUMN servidor_id INTEGER");

            case 100:
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN dado_id INTEGER");
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN servidor_id INTEGER");

            case 101:
            case 102:
            case 103:
                queries.add("ALTER TABLE dados ADD COLUMN temporario BOOLEAN DEFAULT 0");
                queries.add("ALTER TABLE dados ADD COLUMN dado_temp_id INTEGER");

                queries.add("DROP TABLE IF EXISTS dados_temp");
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN dado_temp_id INTEGER");
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN sequencia INTEGER");

            case 104:
            case 105:
            case 106:
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN servidor_id INTEGER");
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN lat VARCHAR");
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN long VARCHAR");
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN morada VARCHAR");
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN cod_postal VARCHAR");
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN localidade VARCHAR");
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN pais VARCHAR");
                queries.add("ALTER TABLE dados ADD COLUMN assinatura_id INTEGER");
                queries.add("ALTER TABLE dados ADD COLUMN assinatura_servidor_id INTEGER");
                queries.add("ALTER TABLE dados ADD COLUMN assinatura_enviada DATETIME");
                queries.add("ALTER TABLE dados ADD COLUMN data_assin DATETIME");

            case 107:
                queries.add("ALTER TABLE user ADD COLUMN id_inseminador INTEGER");
                queries.add("ALTER TABLE user ADD COLUMN id_contentor INTEGER");

            case 108:
                queries.add("ALTER TABLE user ADD COLUMN subcentro_com_distri_indiv INTEGER DEFAULT 1");

            case 109:
                queries.add("ALTER TABLE ia_stock ADD COLUMN empresa INTEGER");
                queries.add("ALTER TABLE ia_stock ADD COLUMN semen_lusogenes BOOLEAN DEFAULT 0");

            case 110:
            case 111:
                queries.add("ALTER TABLE dados ADD COLUMN pode_enviar BOOLEAN DEFAULT 1");
                queries.add("ALTER TABLE dados ADD COLUMN identificacao VARCHAR");

            case 112:
                queries.add("ALTER TABLE user ADD COLUMN beta INTEGER DEFAULT 0");

            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
                queries.add("ALTER TABLE criadores ADD COLUMN todas BOOLEAN DEFAULT 0");

                // These index names are not part of getCreateIndexes, and onCreate runs after the
                // switch and drops every index whose name lacks "sqlite". Indexes created in the
                // switch therefore last only until that onCreate call.
                queries.add("CREATE INDEX IF NOT EXISTS criadores_is_contrastador_novo ON criadores (is_contrastador)");
                queries.add("CREATE INDEX IF NOT EXISTS criadores_nif_expl_novo ON criadores (nif, expl)");
                queries.add("CREATE INDEX IF NOT EXISTS criadores_status_sync_novo ON criadores (status_sync)");

                queries.add("ALTER TABLE planos ADD COLUMN todas BOOLEAN DEFAULT 0");

                queries.add("ALTER TABLE user ADD COLUMN pais VARCHAR DEFAULT 'PT'");

                queries.add("ALTER TABLE parametros_display_user ADD COLUMN tipo_dado VARCHAR");
                queries.add("ALTER TABLE planos_eliminados ADD COLUMN data_plano DATETIME");

                queries.add("CREATE INDEX IF NOT EXISTS planos_tipo_id_especie ON planos(tipo, campo21)");

                queries.add("ALTER TABLE parametros ADD COLUMN especies VARCHAR");

                queries.add("CREATE INDEX IF NOT EXISTS planos_tipo_id_especie ON planos (tipo, campo21)");
                queries.add("CREATE INDEX IF NOT EXISTS racas_id_especie ON racas (id_especie)");
                queries.add("CREATE INDEX IF NOT EXISTS planos_tipo_id_especie_n_raca ON planos (tipo, campo21, campo23)");

            case 121:
                queries.add("ALTER TABLE planos ADD COLUMN id_especie INTEGER DEFAULT 0");
                queries.add("CREATE INDEX IF NOT EXISTS index_user_filtro_criadores ON user_filtro_criadores (criador, expl)");

                queries.add("CREATE INDEX IF NOT EXISTS index_animal_especie ON planos (criador, expl, tipo, campo21)");
                queries.add("CREATE INDEX IF NOT EXISTS index_animal_especie2 ON planos (criador, expl, tipo, id_especie)");
                queries.add("CREATE INDEX IF NOT EXISTS index_animal_especie3 ON planos (tipo, id_especie)");
                queries.add("CREATE INDEX IF NOT EXISTS index_animal_sexo ON planos (tipo, campo7)");
                queries.add("CREATE INDEX IF NOT EXISTS index_especies_racas ON racas (id_especie, n_raca)");

            case 122:
            case 123:
            case 124:
                queries.add("CREATE INDEX IF NOT EXISTS criadores_is_contrastador_novo ON criadores (is_contrastador)");
                queries.add("CREATE INDEX IF NOT EXISTS criadores_nif_expl_novo ON criadores (nif, expl)");
                queries.add("CREATE INDEX IF NOT EXISTS criadores_status_sync_novo ON criadores (status_sync)");

                queries.add("ALTER TABLE parametros_val ADD COLUMN nivel INTEGER DEFAULT 0");

            case 125:
                queries.add("ALTER TABLE criadores ADD COLUMN ext_codigo VARCHAR");

            case 126:
                // Clears the sync row and all rows of parametros_campos_ordem and writes the zero
                // timestamp to last_sync, the same marker recarregar uses for reloading.
                queries.add("DELETE FROM sincronizacoes WHERE ref = 'parametros_campos_ordem'");
                queries.add("DELETE FROM parametros_campos_ordem");
                queries.add("UPDATE user SET last_sync = '0000-00-00 00:00:00'");

            case 127:
            case 128:
            case 129:
            case 130:
                queries.add("ALTER TABLE user ADD COLUMN contraste_producao_zero BOOLEAN DEFAULT 0");
                queries.add("ALTER TABLE user ADD COLUMN sia_com_espaco BOOLEAN DEFAULT 0");
                queries.add("ALTER TABLE planos ADD COLUMN agenda_iduser INTEGER");
                queries.add("ALTER TABLE planos ADD COLUMN agenda_propria BOOLEAN DEFAULT 1");
                queries.add("ALTER TABLE dados ADD COLUMN agenda_propria BOOLEAN DEFAULT 1");

            case 131:
                queries.add("ALTER TABLE agendamento ADD COLUMN user_plano_parcial BOOLEAN DEFAULT FALSE");
                queries.add("ALTER TABLE agendamento ADD COLUMN plano_parcial BOOLEAN DEFAULT FALSE");

            case 132:
                queries.add("ALTER TABLE dados_assinaturas ADD COLUMN is_temp BOOLEAN DEFAULT 0");
                queries.add("ALTER TABLE dados_assinaturas ADD COLUMN animal VARCHAR");
                queries.add("ALTER TABLE dados_assinaturas ADD COLUMN dia_sequencia INTEGER");
                queries.add("ALTER TABLE dados_assinaturas ADD COLUMN campo VARCHAR");

            case 133:
                queries.add("ALTER TABLE dados ADD COLUMN total_envios INTEGER DEFAULT 0");

            case 134:
                queries.add("ALTER TABLE user ADD COLUMN contraste_marcacao_especial BOOLEAN DEFAULT 0");
                queries.add("ALTER TABLE criadores ADD COLUMN tipo_contraste_data DATETIME");
                queries.add("ALTER TABLE criadores ADD COLUMN tipo_registo_producao_momento INTEGER DEFAULT 0");

            case 135:
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN fotografia_referencia VARCHAR");

            case 136:
                queries.add("ALTER TABLE dados_fotografias ADD COLUMN origem INTEGER DEFAULT 0");

            case 137:
            case 138:
                // The table is dropped and its sincronizacoes row removed together, so the table
                // recreated by onCreate starts without a stored sync date.
                queries.add("DROP TABLE IF EXISTS ocorrencias");

                queries.add("DELETE FROM sincronizacoes WHERE ref = 'ocorrencias'");
                queries.add("DELETE FROM parametros_campos_ordem");
                queries.add("DELETE FROM sincronizacoes WHERE ref = 'parametros_campos_ordem'");

            case 139:
                // An earlier case added this column with default 0; on databases that already have
                // it this ALTER fails, and posUpgrade for version 139 or lower then sets the value
                // directly.
                queries.add("ALTER TABLE user ADD COLUMN permite_stock_negativo INTEGER DEFAULT 1");

            case 140:
            case 141:
            case 142:
                queries.add("ALTER TABLE dados ADD COLUMN data_acont_plano DATE");
                queries.add("ALTER TABLE dados ADD COLUMN data_acont_registo DATE");
                queries.add("ALTER TABLE dados ADD COLUMN data_insert DATETIME");

            case 143:
                queries.add("ALTER TABLE user ADD COLUMN importar_foto_tp1000 BOOLEAN DEFAULT 0");

            case 144:
                queries.add("ALTER TABLE user ADD COLUMN centro_luta_nif VARCHAR");
                queries.add("ALTER TABLE user ADD COLUMN centro_luta_expl VARCHAR");

            case 145:
            case 146:
                queries.add("ALTER TABLE agendamento ADD COLUMN intervalo_antes INTEGER");
                queries.add("ALTER TABLE agendamento ADD COLUMN intervalo_depois INTEGER");

            case 147:
            case 148:
                queries.add("ALTER TABLE planos ADD COLUMN data_saida DATE");

                queries.add("ALTER TABLE user ADD COLUMN pode_abrir_criadores BOOLEAN DEFAULT 0");
                queries.add("ALTER TABLE user ADD COLUMN pode_editar_criadores BOOLEAN DEFAULT 0");

            case 149:
            case 150:
            case 151:
                queries.add("ALTER TABLE criadores ADD COLUMN socio VARCHAR");
                queries.add("ALTER TABLE criadores ADD COLUMN autorizados VARCHAR");
                queries.add("ALTER TABLE agendamento ADD COLUMN bovinfor_motivo INTEGER");

            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
                queries.add("ALTER TABLE user ADD COLUMN criadores_agrupar VARCHAR");
                queries.add("ALTER TABLE user ADD COLUMN criadores_ocultar_individual INTEGER DEFAULT 0");

            case 157:
            case 158:
            case 159:
                queries.add("ALTER TABLE nci_animais ADD COLUMN peso_entrada DECIMAL(15,3)");

            case 160:
            case 161:
                queries.add("ALTER TABLE criadores ADD COLUMN coabitante VARCHAR");
                queries.add("ALTER TABLE criadores ADD COLUMN coabitante_nome VARCHAR");
                // The only break in the version chain; every entry point from 1 to 161 ends here
                // after running all later statements.
                break;

            default:
                // An oldVersion with no case adds nothing, but onCreate and posUpgrade still run
                // after the switch; posUpgrade's blocks all test oldVersion against thresholds up
                // to 148, so above that none of them apply.
                break;
        }

        queries(db, queries); //corre todos os sql para subir a versão da base de dados
        // Tables dropped in the switch come back here with the current columns and no rows, and
        // the index set is reset, removing any index the switch created.
        onCreate(db); //recria tabelas novas caso sejam necessárias
        // posUpgrade reads and writes columns the switch has just added, such as planos.data_saida
        // or criadores.efetivo_data_verificado, so it has to run after the statements above and
        // after onCreate.
        posUpgrade(oldVersion, newVersion, db); //corre métodos próprios apos a actualização de acordo com a versão inicial
    }

    /**
     * Criar indice simples
     * ver indices existentes através de SQL: select * from sqlite_master where type = 'index';
     */
    public void runIndex(String tableName, String... columns) {
        // Does nothing unless a table name and at least one column are given. Null or empty column
        // names are skipped. The index is named from the table plus an MD5 of the
        // underscore-joined columns, and the columns are joined with commas. For example,
        // runIndex("dados", "criador", null, "expl") gives columns "criador,expl" and name
        // "dados_" plus the MD5 of "criador_expl". Because of IF NOT EXISTS, repeating a call is
        // harmless. These indexes are dropped the next time getCreateIndexes' drop step runs.
        if (tableName != null && !tableName.isEmpty() && columns != null && columns.length > 0) {
            String titulo = "";
            String cols = "";

            for (int i = 0; i < columns.length; i++) {
                if (columns[i] != null && !columns[i].isEmpty()) {
                    titulo += !titulo.isEmpty() ? "_" + columns[i] : columns[i];
                    cols += !cols.isEmpty() ? "," + columns[i] : columns[i];
                }
            }

            execute("CREATE INDEX IF NOT EXISTS " + tableName + "_" + TextUtil.md5(titulo) + " ON " + tableName + " (" + cols + ")");
        }
    }

    /**
     * Executar lista de sql
     */
    public boolean queries(List<String> queries) {
        // Runs on the database opened by query() for each statement, which may be the writable or
        // the readable one depending on the statement's first word.
        return queries(null, queries);
    }

    /**
     * Executar lista de sql em simultâneo usando o mesmo objecto
     */
    public boolean queries(SQLiteDatabase db, List<String> queries) {
        // Clears error first so that an empty or skipped list does not leave an older exception
        // behind.
        error = null;

        // Returns false without running anything when user is null or the list is null or empty,
        // so an empty list counts as failure even though nothing failed.
        if (user != null && queries != null && queries.size() > 0) {
            boolean sucesso = true;

            for (String query : queries) {
                query(db, query);
                // query() resets error on each call, so checking it right after each statement
                // gives that statement's own result. With three statements where only the second
                // fails, all three run and the method returns false.
                sucesso &= this.error == null;
            }

            return sucesso;
        }

        return false;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Walks from oldVersion down to newVersion, both included, and stops above 0. Only
        // versions 27, 46, 55 and 143 add statements. For a downgrade from 50 to 40, the loop
        // visits 50 to 40, matches only 46 and adds its two drops plus the two statements after
        // the switch.
        List<String> queries = new ArrayList<>();

        for (int version = oldVersion; version >= newVersion && version > 0; version--) {
            switch (version) {
                case 27:
                    queries.add("DROP TABLE IF EXISTS parametros_map_animal");
                    queries.add("DROP TABLE IF EXISTS ia_stock");
                    queries.add("DROP TABLE IF EXISTS parametros_pick_lists");
                    queries.add("DROP TABLE IF EXISTS parametros_pesquisa");
                    queries.add("DROP TABLE IF EXISTS parametros_criar_animal_campos_id");
                    queries.add("DROP TABLE IF EXISTS criador_ultimo_contraste");
                    break;

                case 46:
                    queries.add("DROP TABLE IF EXISTS parametros_criar_animal_campos_id");
                    queries.add("DROP TABLE IF EXISTS criador_ultimo_contraste");
                    break;

                case 55:
                    queries.add("DROP TABLE IF EXISTS criador_ultimo_contraste");
                    break;

                case 143:
                    break;

                default:
                    // continue skips the ia_stock_localizacao drop and the sincronizacoes delete
                    // below, so those two statements are added only for the listed versions.
                    continue;
            }

            // This runs once for each matching version, so a long downgrade can add the same drop
            // and delete several times; DROP TABLE IF EXISTS and DELETE tolerate repetition.
            queries.add("DROP TABLE IF EXISTS ia_stock_localizacao");
            queries.add("DELETE FROM sincronizacoes WHERE ref = 'ia_stock_localizacao'");
        }

        queries(db, queries);
        // Recreates every dropped table with the current layout and resets the indexes, whether or
        // not the list above was empty.
        onCreate(db);
    }

    /**
     * Correr queries ao actualizar versão da base de dados de acordo com a versão base.
     */
    private void posUpgrade(int oldVersion, int newVersion, SQLiteDatabase db) {
        // The blocks below run in ascending order and each one applies when oldVersion is at or
        // below its threshold, so an older database runs more of them. The whole body is inside
        // one try: an exception not caught by an inner try ends posUpgrade at that point and is
        // only logged, so later blocks do not run.
        try {
            // Writes are impossible on a read-only connection, so the repairs are skipped entirely
            // rather than failing one by one.
            if (db == null || db.isReadOnly()) {
                return;
            }

            if (oldVersion <= 50) {
                //sincronizar total de animais e data do último efetivo
                Cursor cursor = cursor(db, "SELECT criador, expl, SUM(data_saida IS NULL) AS total, MAX(data) AS data FROM planos WHERE tipo = 1000 GROUP BY criador, expl");

                if (cursor != null) {
                    for (int index = 0; index < cursor.getCount(); index++) {
                        cursor.moveToPosition(index);

                        ContentValues values = new ContentValues();
                        values.put("total_animais", cursor.getInt(2));
                        values.put("efetivo_data", cursor.getString(3));

                        // Rows match criadores on nif against planos.criador. The values are
                        // placed between quotes in the where text, not passed as arguments.
                        db.update(
                                "criadores",
                                values,
                                "nif = '" + cursor.getString(0) + "' AND expl = '" + cursor.getString(1) + "'",
                                null
                        );
                    }

                    cursor.close();
                }
            }

            //preencher nome dos criadores sem nome
            if (oldVersion <= 52) {
                // Fills only names that are null or empty, joining nif and expl with a space and
                // trimming the result. This runs before the version-53 block, so names created
                // here are then normalized there.
                Cursor cursor = cursor(db, "SELECT _id, nif, expl, nome FROM criadores WHERE IFNULL(nome, '') = ''");

                if (cursor != null) {
                    for (int index = 0; index < cursor.getCount(); index++) {
                        cursor.moveToPosition(index);

                        final Integer id = cursor.getInt(0);
                        final String nif = cursor.getString(1);
                        final String expl = cursor.getString(2);

                        ContentValues values = new ContentValues();
                        values.put("nome", (TextUtil.opt(nif) + " " + TextUtil.opt(expl)).trim());

                        db.update(
                                "criadores",
                                values,
                                "_id = " + id,
                                null
                        );
                    }

                    cursor.close();
                }
            }

            if (oldVersion <= 53) {
                // Picks rows whose nome_normalizado is null or empty and stores TextUtil.normalize
                // of nome.
                Cursor cursor = cursor(db, "SELECT _id, nome FROM criadores WHERE IFNULL(nome_normalizado, '') = ''");

                if (cursor != null) {
                    for (int index = 0; index < cursor.getCount(); index++) {
                        cursor.moveToPosition(index);

                        final Integer id = cursor.getInt(0);
                        final String nome = cursor.getString(1);

                        ContentValues values = new ContentValues();
                        values.put("nome_normalizado", TextUtil.normalize(nome));

                        db.update(
                                "criadores",
                                values,
                                "_id = " + id,
                                null
                        );
                    }

                    cursor.close();
                }
            }

            // Covers three repairs: normalized text columns in ia_stock and racas, animal_sexo on
            // the parametros listed in Const.TIPOS_ACCAO.FEMEAS, and a missing tipo on
            // ia_preco_servico.
            if (oldVersion <= 55) {
                //atualiza stock de touros
                Cursor cursor = cursor(db, "SELECT * FROM ia_stock");

                if (cursor != null && cursor.getCount() > 0) {
                    // One ContentValues is reused and cleared for each row, so no value from a
                    // previous row carries over.
                    ContentValues values = new ContentValues();

                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);

                        // Columns are found by name through getColumnIndex, so the positions of
                        // columns in SELECT * do not matter.
                        final String id = cursor.getString(cursor.getColumnIndex("_id"));

                        // Rows whose _id is null or empty are skipped.
                        if (TextUtil.have(id)) {
                            final String raca = TextUtil.normalize(cursor.getString(cursor.getColumnIndex("raca")));
                            final String nome = TextUtil.normalize(cursor.getString(cursor.getColumnIndex("nome")));
                            final String nick = TextUtil.normalize(cursor.getString(cursor.getColumnIndex("nick")));

                            values.clear();
                            values.put("raca_normalizado", raca);
                            values.put("nome_normalizado", nome);
                            values.put("nick_normalizado", nick);

                            db.update("ia_stock", values, "_id = " + id, null);
                        }
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                //normaliza raças
                cursor = db.rawQuery("SELECT * FROM racas", null);

                if (cursor != null && cursor.getCount() > 0) {
                    ContentValues values = new ContentValues();

                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);

                        final Integer id = cursor.getInt(cursor.getColumnIndex("id"));

                        // Only ids above 0 are updated; cursor.getInt gives a primitive, so the
                        // null check never fails and the real filter is the comparison with 0.
                        if (id != null && id.compareTo(0) > 0) {
                            final String especie = TextUtil.normalize(cursor.getString(cursor.getColumnIndex("especie")));
                            final String raca = TextUtil.normalize(cursor.getString(cursor.getColumnIndex("raca")));

                            values.clear();
                            values.put("especie_normalizado", especie);
                            values.put("raca_normalizado", raca);

                            db.update("racas", values, "id = " + id, null);
                        }
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                //corrige tipo de sexo do parâmetro
                ContentValues values = new ContentValues();
                values.put("animal_sexo", "F");

                // Every parametros row whose _id is listed in FEMEAS gets animal_sexo "F"; ids
                // with no matching row update nothing.
                for (int id : Const.TIPOS_ACCAO.FEMEAS) {
                    db.update("parametros", values, "_id = " + id, null);
                }

                // Removes every row of parametros_pesquisa, not only those for the listed types.
                db.delete("parametros_pesquisa", null, null);

                //preenche tipo em falta do preço dos serviços
                values = new ContentValues();
                values.put("tipo", 730);

                // Rows with tipo null or 0 get 730; rows with another tipo are left as they are.
                db.update(
                        "ia_preco_servico",
                        values,
                        "tipo IS NULL OR tipo = 0",
                        null
                );
            }

            // sexado_nome comes from PickResult.getSexadoNome for each row's sexado value. The
            // update's condition also requires sexado_nome IS NULL, so names already present are
            // kept.
            if (oldVersion <= 58) {
                //normaliza nome do sexado
                Cursor cursor = db.rawQuery("SELECT * FROM ia_stock WHERE sexado IS NOT NULL", null);

                if (cursor != null && cursor.getCount() > 0) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);

                        final Integer id = cursor.getInt(cursor.getColumnIndex("_id"));

                        if (id != null && id.compareTo(0) > 0) {
                            final int sexado = cursor.getInt(cursor.getColumnIndex("sexado"));
                            final String sexadoNome = PickResult.getSexadoNome(context, sexado);

                            ContentValues values = new ContentValues();
                            values.put("sexado_nome", sexadoNome);

                            db.update(
                                    "ia_stock",
                                    values,
                                    "sexado_nome IS NULL AND _id = " + id,
                                    null
                            );
                        }
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }
            }

            // Copies data into timezone with the space between date and time replaced by T, so a
            // value ending in " 10:30:00" ends in "T10:30:00". Rows with null or empty data are
            // skipped. Each table has its own try, so a missing table or column is logged and the
            // loop moves on.
            if (oldVersion <= 68) {
                for (String name : tabelasTimezone) {
                    try {
                        db.execSQL(
                                "UPDATE " + name +
                                        " SET timezone = REPLACE(data, ' ', 'T')" +
                                        " WHERE IFNULL(data, '') <> ''"
                        );
                    } catch (Exception e) {
                        user.log(getClass(), "data-timezone", e);
                    }
                }
            }

            // For each criador, total counts tipo 1000 rows without data_saida; efetivo_data is
            // the latest data among rows with created_on_app other than 1, and
            // efetivo_data_verificado is the latest data overall. An aggregate without GROUP BY
            // returns exactly one row, so moveToFirst has a row to read even when the criador has
            // no planos.
            if (oldVersion <= 73) { //recalcular efetivos
                Cursor cursor = db.rawQuery("SELECT nif, expl FROM criadores", null);

                if (cursor != null) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);

                        final String nif = cursor.getString(0);
                        final String expl = cursor.getString(1);

                        int total = 0;
                        String previsao = null;
                        String data = null;

                        Cursor cur = db.rawQuery(
                                "SELECT SUM(data_saida IS NULL) AS total, MAX(CASE WHEN created_on_app <> 1 THEN data ELSE NULL END) AS dataEfetivo, MAX(data) AS data FROM planos WHERE tipo = 1000 AND criador = '"
                                        + nif + "' AND expl = '" + expl + "'",
                                null
                        );

                        if (cur != null) {
                            cur.moveToFirst();

                            total = cur.getInt(0);
                            previsao = cur.getString(1);
                            data = cur.getString(2);
                            cur.close();
                        }

                        ContentValues values = new ContentValues();
                        values.put("total_animais", total);
                        values.put("efetivo_data", previsao);
                        values.put("efetivo_data_verificado", data);

                        db.update(
                                "criadores",
                                values,
                                "nif = '" + nif + "' AND expl = '" + expl + "'",
                                null
                        );
                    }

                    cursor.close();
                }

                // Copies data into estado_data for every row of agendamento.
                db.execSQL("UPDATE agendamento SET estado_data = data");

                //recalcula a data da última sincronização dos planos
                cursor = db.rawQuery("SELECT MAX(data) FROM planos WHERE tipo <> 1000 AND tipo NOT BETWEEN 500 AND 510 AND adicionado_pelo_utilizador <> 1", null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();

                        final String data = cursor.getString(0);

                        if (data != null && !data.isEmpty()) {
                            db.execSQL("INSERT INTO sincronizacoes VALUES ('planos', '" + data + "', '" + data + "')");
                        }
                    }

                    cursor.close();
                }
            }

            if (oldVersion <= 74) {
                // Clears data and timezone on every ia_stock row.
                db.execSQL("UPDATE ia_stock SET data = NULL, timezone = NULL");
            }

            if (oldVersion <= 76) {
                // When any user row has proj 'eexpl', every planos row is deleted and last_sync
                // gets the zero timestamp. The cursor is used only to test for such a row.
                Cursor cursor = db.rawQuery("SELECT * FROM user WHERE proj = 'eexpl'", null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToPosition(0);

                        db.execSQL("DELETE FROM planos");
                        db.execSQL("UPDATE user SET last_sync = '0000-00-00 00:00:00'");
                    }

                    cursor.close();
                }

                // Sets data to the zero timestamp for agendamento rows whose estado is APROVADO or
                // RECUSADO; other estados keep their data.
                db.execSQL("UPDATE agendamento SET data = '0000-00-00 00:00:00' WHERE estado IN (" + Estado.APROVADO.id + ", " + Estado.RECUSADO.id + ")");
            }

            if (oldVersion <= 79) {
                // For rows with tipo 710 or 24 where campo74 is '1', sets campo71, campo72,
                // campo73 and campo75 to '0'; the ELSE branches keep every value otherwise. A row
                // with campo74 '0' is unchanged.
                db.execSQL("UPDATE dados SET " +
                        "campo71 = CASE WHEN campo74 = '1' THEN '0' ELSE campo71 END" +
                        ", campo73 = CASE WHEN campo74 = '1' THEN '0' ELSE campo73 END" +
                        ", campo72 = CASE WHEN campo74 = '1' THEN '0' ELSE campo72 END" +
                        ", campo75 = CASE WHEN campo74 = '1' THEN '0' ELSE campo75 END" +
                        " WHERE tipo IN (710, 24)");
            }

            if (oldVersion <= 92) {
                db.execSQL("DELETE FROM sincronizacoes WHERE ref = 'ia_stock_mercado'");
            }

            // Has its own try so a failure here is logged and the blocks for later versions still
            // run.
            if (oldVersion <= 97) {
                try {
                    db.execSQL("UPDATE user SET last_sync = '0000-00-00 00:00:00'");
                    db.execSQL("DELETE FROM agendamento");
                    db.execSQL("DELETE FROM sincronizacoes WHERE ref = 'agendamento'");

                    // Clears the last-sync value kept by User as well as the one in the table, so
                    // both sources agree.
                    user.clearUltimaSincronizacao();
                } catch (Exception e) {
                    user.log(getClass(), "postUpgrade", e);
                }
            }

            if (oldVersion <= 101) { //eliminar efetivos com mais de 20000 animais por criador
                // Finds criadores with more than 20000 tipo 1000 planos rows. If at least one
                // exists, the delete has no criador filter: every tipo 1000 row of every criador
                // is removed and all criadores get total_animais 0 and null efetivo dates. With
                // one criador at 20001 rows and others at 100, all of them are cleared.
                Cursor cursor = db.rawQuery("SELECT criador, expl, COUNT(*) AS total FROM planos WHERE tipo = 1000 GROUP BY criador, expl HAVING COUNT(*) > 20000", null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        db.delete("planos", "tipo = 1000", null);

                        ContentValues values = new ContentValues();
                        values.put("total_animais", 0);
                        values.put("efetivo_data", (String) null);
                        values.put("efetivo_data_verificado", (String) null);

                        db.update("criadores", values, null, null);
                    }

                    cursor.close();
                }
            }

            if (oldVersion <= 104) {
                // Sets the projectos_logotipos sync date to the zero timestamp.
                db.execSQL("UPDATE sincronizacoes SET data = '0000-00-00 00:00:00' WHERE ref = 'projectos_logotipos'");
            }

            if (oldVersion <= 116) { //recriar tabela dos criadores e copiar os registos existentes
                List<String> queries = new ArrayList<>();
                // Drops a criadores_old left by an earlier run so the rename below can take that
                // name. The _novo indexes are dropped first because index names are shared across
                // the schema and would otherwise still belong to the renamed table, making the
                // CREATE INDEX IF NOT EXISTS statements below skip the new table.
                queries.add("DROP TABLE IF EXISTS criadores_old");
                queries.add("DROP INDEX IF EXISTS criadores_is_contrastador_novo");
                queries.add("DROP INDEX IF EXISTS criadores_nif_expl_novo");
                queries.add("DROP INDEX IF EXISTS criadores_status_sync_novo");
                queries.add("ALTER TABLE criadores RENAME TO criadores_old");
                queries.add(sqlCriadores);
                queries.add("CREATE INDEX IF NOT EXISTS criadores_is_contrastador_novo ON criadores (is_contrastador)");
                queries.add("CREATE INDEX IF NOT EXISTS criadores_nif_expl_novo ON criadores (nif, expl)");
                queries.add("CREATE INDEX IF NOT EXISTS criadores_status_sync_novo ON criadores (status_sync)");
                queries.add("DELETE FROM sincronizacoes WHERE ref = 'criadores'");

                // Each statement has its own try, so one failure is logged and the rest still run.
                for (String query : queries) {
                    try {
                        Logger.me(getClass(), "posUpgrade", query);
                        db.execSQL(query);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.me(getClass(), "posUpgrade", e);
                    }
                }

                // Copies each old row column by column as text, skipping _id so the new table
                // assigns new ids. With CONFLICT_IGNORE, a row that breaks a constraint is skipped
                // instead of throwing, and insertWithOnConflict then returns -1, which is logged.
                // criadores_old is not dropped here, so it stays until the next run of this block.
                Cursor cursor = db.rawQuery("SELECT * FROM criadores_old", null);

                if (cursor != null) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);

                        String[] columnNames = cursor.getColumnNames();
                        ContentValues values = new ContentValues();

                        for (String column : columnNames) {
                            if (column != null && !column.isEmpty() && !column.equalsIgnoreCase("_id")) {
                                int columnIndex = cursor.getColumnIndex(column);

                                if (columnIndex > -1) {
                                    try {
                                        values.put(column, cursor.getString(columnIndex));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.me(getClass(), "posUpgrade", e);
                                    }
                                }
                            }
                        }

                        try {
                            Logger.me(getClass(), "posUpgrade", values);

                            long id = db.insertWithOnConflict("criadores", null, values, SQLiteDatabase.CONFLICT_IGNORE);

                            Logger.me(getClass(), "posUpgrade", "id " + id);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.me(getClass(), "posUpgrade", e);
                        }
                    }

                    cursor.close();
                }

                //criadores com "(todas)" e outras explorações passam a usar "todas"
                try {
                    // For each nif, counts all rows and rows with expl '(todas)' and todas = 1,
                    // keeping only nifs with at least one such row. A nif with rows '(todas)' and
                    // 'E1' gives total 2 and totalTodas 1, so its '(todas)' rows in planos and
                    // criadores become 'todas'. A nif whose only row is '(todas)' gives total 1
                    // and stays unchanged.
                    Cursor todas = db.rawQuery("SELECT nif, COUNT(*) AS total, SUM(expl = '(todas)' AND todas = 1) AS total_todas FROM criadores GROUP BY nif HAVING total_todas >= 1", null);

                    if (todas != null) {
                        for (int i = 0; i < todas.getCount(); i++) {
                            todas.moveToPosition(i);

                            try {
                                final String nif = todas.getString(0);
                                final int total = todas.getInt(1);
                                final int totalTodas = todas.getInt(2);

                                if (total >= 2 && totalTodas >= 1) {
                                    db.execSQL("UPDATE planos SET expl = 'todas', todas = 1 WHERE criador = '" + nif + "' AND expl = '(todas)' AND tipo = 1000");
                                    db.execSQL("UPDATE criadores SET expl = 'todas' WHERE nif = '" + nif + "' AND expl = '(todas)' AND todas = 1");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.me(getClass(), "posUpgrade", e);
                            }
                        }

                        todas.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.me(getClass(), "posUpgrade", e);
                }
            }

            if (oldVersion <= 121) { //id especie e genero M/F
                // id_especie becomes campo21 as an integer, and campo7 becomes the first character
                // of its trimmed text, upper-cased: " macho" turns into "M". Only tipo 1000 rows
                // are changed.
                db.execSQL("UPDATE planos SET id_especie = CAST(campo21 AS INTEGER), campo7 = UPPER(SUBSTR(TRIM(campo7), 1, 1)) WHERE tipo = 1000");
            }

            if (oldVersion <= 130) {
                Cursor cursor = db.rawQuery("SELECT enti FROM user", null);
                String codigo = "";

                // Reads enti from the first user row. When there is no row or enti is null, codigo
                // keeps its initial value, which matches none of the cases below.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(0);

                    final String cam = cursor.getString(0);

                    if (cam != null) {
                        codigo = cam.toUpperCase();
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

                // The listed codes are compared after upper-casing, so enti is matched regardless
                // of its case.
                switch (codigo) {
                    case "ABLN":
                    case "APCRF":
                    case "EABL":
                        db.execSQL("UPDATE user SET sia_com_espaco = 1");
                        break;
                }
            }

            if (oldVersion <= 135) { //id do utilizador na referência das fotografias
                // Uses the first user's _id, or 0 when there is no user row, together with each
                // photo's fotografia_data to rebuild fotografia_referencia through
                // Galeria.buildReferencia. Each row has its own try, so one failing row does not
                // stop the rest.
                Cursor cursor = db.rawQuery("SELECT _id FROM user LIMIT 1", null);
                int id = 0;

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        id = cursor.getInt(0);
                    }

                    cursor.close();
                }

                cursor = db.rawQuery("SELECT * FROM dados_fotografias", null);

                if (cursor != null) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);

                        try {
                            final int fotografiaId = cursor.getInt(cursor.getColumnIndex("_id"));
                            final String data = cursor.getString(cursor.getColumnIndex("fotografia_data"));

                            db.execSQL("UPDATE dados_fotografias SET fotografia_referencia = '" + Galeria.buildReferencia(id, data) + "' WHERE _id = " + fotografiaId);
                        } catch (Exception e) {
                            Logger.me(getClass(), "posUpgrade", e);
                        }
                    }

                    cursor.close();
                }
            }

            if (oldVersion <= 138) {
                // Writes the zero timestamp to last_sync for every user row.
                db.execSQL("UPDATE user SET last_sync = '0000-00-00 00:00:00'");
            }

            if (oldVersion <= 139) { //corrigir stock negativo
                // Sets 0 for proj 'ia' with an enti matching the LIKE pattern and -1 for every
                // other user row.
                db.execSQL("UPDATE user SET permite_stock_negativo = CASE WHEN proj = 'ia' AND enti LIKE '%LUSOGENES%' THEN 0 ELSE -1 END");
            }

            if (oldVersion <= 141) {
                // data_acont_registo takes the date part of data, data_acont_plano copies
                // data_acont and data_insert copies data, for every dados row.
                db.execSQL("UPDATE dados SET data_acont_registo = date(data), data_acont_plano = data_acont, data_insert = data");
            }

            if (oldVersion <= 148) {
                // Uses execute() rather than db.execSQL, so a failing statement only sets error
                // and does not jump to the outer catch. In parametros_formulario_animal, blank or
                // null enti and proj become 't', tipo_campo is trimmed with null turned into '',
                // and other values are trimmed.
                execute(db, "UPDATE planos SET campo100 = TRIM(IFNULL(campo100, '')) WHERE tipo = 1000");
                execute(db, "UPDATE parametros_formulario_animal SET enti = CASE WHEN TRIM(IFNULL(enti, '')) <> '' THEN TRIM(enti) ELSE 't' END, proj = CASE WHEN TRIM(IFNULL(proj, '')) <> '' THEN TRIM(proj) ELSE 't' END, tipo_campo = CASE WHEN TRIM(IFNULL(tipo_campo, '')) <> '' THEN TRIM(tipo_campo) ELSE '' END");
            }
        } catch (Exception e) {
            // Reached only by exceptions that the inner tries do not catch; everything after the
            // failing step is skipped.
            e.printStackTrace();

            Logger.me(getClass(), "posUpgrade", e);
        }
    }

    /**
     * Recarregar todas as tabelas (registos não são eliminados) utilizando data = '0000-00-00 00:00:00'
     */
    public boolean recarregar() {
        // For each table in tabelasAEliminar except dados, sets data to the zero timestamp without
        // deleting rows. A missing table or column sets erro but the loop continues. criadores'
        // efetivo fields and total_animais are then reset, and onCreate recreates missing tables
        // and resets the indexes. The user's last sync and talao code are cleared only when
        // nothing failed, and the result is true only in that case.
        error = null;

        SQLiteDatabase db = getWritableDatabase();

        boolean erro = false;

        // With a null or empty array nothing runs, not even the criadores reset or onCreate, and
        // the method returns true.
        if (tabelasAEliminar != null && tabelasAEliminar.length > 0) {
            for (String tabela : tabelasAEliminar) {
                if (tabela != null) {
                    try {
                        // dados is skipped, so its data column keeps its values.
                        if (!tabela.isEmpty() && !tabela.equalsIgnoreCase("dados")) {
                            String query = "UPDATE " + tabela + " SET data = '0000-00-00 00:00:00'";

                            user.log(getClass(), "recarregar", query);

                            db.execSQL(query);
                        }
                    } catch (Exception e) {
                        user.log(getClass(), "recarregar", e);

                        erro = true;
                    }
                }
            }

            try {
                String query = "UPDATE criadores SET efetivo_data = '0000-00-00 00:00:00', efetivo_data_verificado = '0000-00-00 00:00:00', total_animais = 0";

                user.log(getClass(), "recarregar", query);

                db.execSQL(query);
            } catch (Exception e) {
                user.log(getClass(), "recarregar", e);

                erro = true;
            }

            // Runs even after failures, so tables that were missing are recreated before returning
            // false.
            onCreate(db);//repôr tabelas se não existirem ou recriar indices

            if (!erro && user != null && user.isAuthenticated()) {
                user.setUltimaSincronizacao(null);
                user.deleteTalaoCodigo();
            }
        }

        return !erro;
    }

    /**
     * Re-iniciar base de dados local, zip do existente
     */
    public boolean erase() {
        // The database is zipped first; if zip() returns null or an empty path, nothing is dropped
        // and the method returns false. zip() closes the helper, and execute reopens the database
        // for each DROP. Every table in tabelasAEliminar is dropped and recreated empty by
        // onCreate, while user, parametros_escala and ia_stock_localizacao keep their rows. DROP
        // failures only set error and the method still returns true.
        error = null;

        String file = zip();

        if (file == null || file.isEmpty()) {
            return false;
        }

        if (tabelasAEliminar != null) {
            for (int index = 0; index < tabelasAEliminar.length; index++) {
                execute("DROP TABLE IF EXISTS " + tabelasAEliminar[index]);
            }
        }

        onCreate(getWritableDatabase());

        if (user != null && user.isAuthenticated()) {
            user.setUltimaSincronizacao(null);
            user.deleteTalaoCodigo();
        }

        return true;
    }

    public File getFile() {
        // Resolves the file path from the helper's database name through the Context, without
        // opening the database.
        return context.getDatabasePath(getDatabaseName());
    }

    public String zip() {
        // Only an authenticated user gets a backup; otherwise, and on any exception, the result is
        // null. close() is called first so the database file is not open while it is copied. The
        // archive is named from the current day as yyyyMMdd and appended directly to
        // getBackupDir() with no separator added, so backups on the same day use the same archive
        // path.
        if (user != null && user.isAuthenticated()) {
            try {
                //fecha ficheiro da base de dados para fazer o zip
                close();

                String dirNome = user.getFileSystemUtil().getBackupDir();
                String fileName = DateTime.now().toString("yyyyMMdd");
                ZipFile zip = new ZipFile(dirNome + fileName + ".zip");

                zip.addFile(user.getDatabase().getFile());

                return zip.getFile().getAbsolutePath();
            } catch (Exception e) {
                Logger.me(getClass(), "backup", e);
                return null;
            }
        }

        return null;
    }

    /**
     * Perform a query on the database.
     *
     * @param table   configuration to query
     * @param columns columns to be selected
     * @param where   conjunction of conditions
     * @param groupBy fields to be grouped by
     * @param orderBy fields to be ordered by in a list
     * @param limit   Limits the number of rows returned by the query
     * @return handle for the result set
     */
    public Cursor cursor(String table, String[] columns, String where, String groupBy, String orderBy, String limit) {
        // Passing null makes the full form open the readable database.
        return cursor(null, table, columns, where, groupBy, orderBy, limit);
    }

    /**
     * Perform a query on the database.
     *
     * @param table   configuration to query
     * @param columns columns to be selected
     * @param where   conjunction of conditions
     * @param groupBy fields to be grouped by
     * @param orderBy fields to be ordered by in a list
     * @param limit   Limits the number of rows returned by the query
     * @return handle for the result set
     */
    public Cursor cursor(SQLiteDatabase db, String table, String[] columns, String where, String groupBy, String orderBy, String limit) {
        // where is passed without selection arguments, so any values must already be in the text.
        // On an exception the method returns null and stores it in error. The returned cursor is
        // open and must be closed by the caller. The id is the start time in milliseconds and ties
        // the start and end log lines together.
        Cursor resultado = null;
        error = null;
        long id = System.currentTimeMillis();

        if (shouldLog()) {
            user.log(getClass(), "queryDB " + id, SQLiteQueryBuilder.buildQueryString(false, table, columns, where, groupBy, null, orderBy, limit));
        }

        try {
            if (db == null) {
                db = getReadableDatabase();
            }

            resultado = db.query(table, columns, where, null, groupBy, null, orderBy, limit);
        } catch (Exception e) {
            user.error(getClass(), "queryDB " + id, SQLiteQueryBuilder.buildQueryString(false, table, columns, where, groupBy, null, orderBy, limit));
            user.error(getClass(), "queryDB " + id, e);

            error = e;
        }

        if (shouldLog()) {
            benchTime(id);

            user.log(getClass(), "queryDB " + id, "returned " + (resultado != null ? resultado.getCount() : "null"));
        }

        return resultado;
    }

    public int getVersion() {
        // Opening the writable database can trigger onCreate, onUpgrade or onDowngrade first, so
        // the value returned is the version after any migration.
        SQLiteDatabase db = getWritableDatabase();

        return db.getVersion();
    }

    public void benchTime(long startTime) {
        // Formats the elapsed time as hours:minutes:seconds.millis with four digits for the
        // milliseconds. For 1234 ms this gives "00:00:01.0234". Times under 10 ms are logged at
        // level "v", 10 to 20 ms at "w", and longer times at "e".
        long millis = (System.currentTimeMillis() - startTime);

        String hms = String.format("%02d:%02d:%02d.%04d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1),
                TimeUnit.MILLISECONDS.toMillis(millis) % TimeUnit.SECONDS.toMillis(1)
        );

        if (millis < 10) {
            user.logger().me(getClass(), "v", "benchTime " + startTime, hms);
        } else if (millis <= 20) {
            user.logger().me(getClass(), "w", "benchTime " + startTime, hms);
        } else {
            user.logger().me(getClass(), "e", "benchTime " + startTime, hms);
        }
    }

    public Records query(String query) {
        // Passing null lets the full form choose the writable or readable database from the
        // statement's first word.
        return query(null, query);
    }

    public Records query(SQLiteDatabase db, String query) {
        // Always returns a Records object, empty for statements that return no rows and for
        // failures. Rows read before a failure remain in it, and the exception is kept in error.
        error = null;

        Records records = new Records();
        Record record;

        //temp id para log do início da query ao fim
        long id = System.currentTimeMillis();

        if (query == null) {
            query = "";
        }

        query = query.trim();

        if (shouldLog()) {
            user.log(getClass(), "query " + id, query);
        }

        // The leading word is taken by regex and upper-cased, so "  select a from t" yields
        // "SELECT" after trimming. A null or blank query gives an empty action and runs nothing.
        final String action = TextUtil.regex(query, "^\\w+", "").toUpperCase();

        try {
            switch (action) {
                case "":
                    break;
                case "ALTER":
                case "CREATE":
                case "UPDATE":
                case "DELETE":
                case "INSERT":
                    if (db == null) {
                        db = getWritableDatabase();
                    }

                    db.execSQL(query);
                    break;
                case "SELECT":
                default:
                    if (db == null) {
                        db = getReadableDatabase();
                    }

                    Cursor cursor = db.rawQuery(query, null);

                    // Each row becomes a Record mapping column names to their text values. A null
                    // cursor gives zero rows, and rows with no columns are skipped.
                    for (int row = 0; row < (cursor != null ? cursor.getCount() : 0); row++) {
                        cursor.moveToPosition(row);

                        if (cursor.getColumnCount() > 0) {
                            record = new Record();

                            for (int col = 0; col < cursor.getColumnCount(); col++) {
                                record.add(cursor.getColumnName(col), cursor.getString(col));
                            }

                            records.add(record);
                        }
                    }

                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
            }
        } catch (Exception e) {
            user.error(getClass(), "query " + id, query);
            user.error(getClass(), "query " + id, e);

            error = e;
        }

        if (shouldLog()) {
            benchTime(id);
        }

        return records;
    }

    public Cursor cursor(String query) {
        // Passing null makes the full form open the readable database.
        return cursor(null, query);
    }

    public Cursor cursor(SQLiteDatabase db, String query) {
        // Only SQLException is caught; any other exception propagates to the caller. On failure it
        // returns null and sets error. The returned cursor is open and must be closed by the
        // caller, as getCreateIndexes and posUpgrade do.
        Cursor cursor = null;
        error = null;

        //temp id para log do início da query ao fim
        long id = System.currentTimeMillis();

        if (query == null) {
            query = "";
        }

        query = query.trim();

        if (shouldLog()) {
            user.log(getClass(), "rawQuery " + id, query);
        }

        try {
            if (db == null) {
                db = getReadableDatabase();
            }

            cursor = db.rawQuery(query, null);
        } catch (SQLException e) {
            user.error(getClass(), "rawQuery " + id, query);
            user.error(getClass(), "rawQuery " + id, e);

            error = e;
        }

        if (shouldLog()) {
            benchTime(id);

            user.log(getClass(), "rawQuery " + id, "returned " + (cursor != null ? cursor.getCount() : "null"));
        }

        return cursor;
    }

    public boolean execute(String query) {
        // Passing null makes the full form open the writable database.
        return execute(null, query);
    }

    public boolean execute(SQLiteDatabase db, String query) {
        // The result and error both reflect only this statement. Only SQLException is caught, so
        // other exceptions propagate.
        error = null;

        //temp id para log do início da query ao fim
        long id = System.currentTimeMillis();

        if (query == null) {
            query = "";
        }

        query = query.trim();

        if (shouldLog()) {
            user.log(getClass(), "execSQL " + id, query);
        }

        try {
            if (db == null) {
                db = getWritableDatabase();
            }

            db.execSQL(query);
        } catch (SQLException e) {
            user.error(getClass(), "execSQL " + id, query);
            user.error(getClass(), "execSQL " + id, e);

            error = e;
        }

        if (shouldLog()) {
            benchTime(id);

            user.log(getClass(), "execSQL " + id, "returned " + (error == null ? "success" : "error"));
        }

        return error == null;
    }

    public Exception getError() {
        // Holds the exception from the most recent cursor, query or execute call, or null when
        // that call succeeded.
        return error;
    }

    /**
     * Listar ficheiros para backup
     *
     * @param ficheiros lista de ficheiros para acumular
     * @param dir       ficheiro ou diretório a listar
     * @param subdir    incluir sub-diretorios
     * @return lista de ficheiros acumulada
     */
    public List<File> getBackupFiles(List<File> ficheiros, File dir, boolean subdir) {
        // Accumulates into ficheiros and returns it. A null dir returns the list unchanged, and a
        // plain file is added by itself. For a directory its files are added, and subdirectories
        // are searched only when subdir is true. A directory that cannot be listed adds nothing.
        // ficheiros must be non-null whenever anything is added.
        if (dir == null) {
            return ficheiros;
        }

        if (dir.isFile()) {
            ficheiros.add(dir);

            return ficheiros;
        }

        final File[] files = dir.listFiles();

        if (files != null && files.length > 0) {
            for (File f : files) {
                if (f.isFile()) {
                    ficheiros.add(f);
                } else if (f.isDirectory() && subdir) {
                    ficheiros = getBackupFiles(ficheiros, f, true);
                }
            }
        }

        return ficheiros;
    }

    public void cleanBackupDatabaseAndLatestLogs() {
        // Does nothing for a missing or unauthenticated user. Otherwise it calls keepLatest with a
        // count of 5 on the log directory and the log root directory, then empties the zip
        // directory, so backupDatabaseAndLatestLogs writes its new parts into a cleared directory.
        if (user != null && user.isAuthenticated()) {
            user.getFileSystemUtil().keepLatest(user.getFileSystemUtil().getLogDir(), 5);
            user.getFileSystemUtil().keepLatest(user.getFileSystemUtil().getLogRootDir(), 5);
            user.getFileSystemUtil().deleteFiles(user.getFileSystemUtil().getZipDir());
        }
    }

    public List<File> backupDatabaseAndLatestLogs() throws Exception {
        // Throws when there is no authenticated user, because the directories and file names below
        // all come from user.
        if (user == null || !user.isAuthenticated()) {
            throw new Exception("Utilizador desconhecido");
        }

        cleanBackupDatabaseAndLatestLogs();

        //fecha ficheiro da base de dados para fazer o zip
        close();

        //base de dados e ficheiros de log
        List<File> ficheiros = new ArrayList<>();
        ficheiros.add(getFile());
        // Log directories are read with subdir false, so only their top-level files are included.
        ficheiros = getBackupFiles(ficheiros, new File(user.getFileSystemUtil().getLogDir()), false);
        ficheiros = getBackupFiles(ficheiros, new File(user.getFileSystemUtil().getLogRootDir()), false);

        String fileName = DateTime.now().toString("yyyyMMdd");
        ZipFile zip = new ZipFile(user.getFileSystemUtil().getZipDir() + fileName + ".zip");

        // Splits the archive into parts of 52428800 bytes, which is 50 × 1024 × 1024, so the list
        // returned below has one file per part.
        zip.createSplitZipFile(ficheiros, new ZipParameters(), true, 52428800L);

        return zip.getSplitZipFiles();
    }

    /**
     * Builds the archive parts, turns each into a content URI through FileManager.getUriForFile
     * and attaches them to an ACTION_SEND_MULTIPLE intent with plain and HTML bodies describing
     * the entity, user, device and message. A null message is treated as empty. Any failure is
     * logged and the method returns null.
     */
    public Intent prepareDatabaseToSendByMail(String message) {
        try {
            if (message == null) {
                message = "";
            }

            List<File> ficheiros = backupDatabaseAndLatestLogs();
            ArrayList<Uri> uris = new ArrayList<>();

            for (File f : ficheiros) {
                uris.add(FileManager.getUriForFile(context, f));
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"suporte@app.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Backup " + user.getEntidade() + " " + user.getUsername());
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            intent.putExtra(Intent.EXTRA_TEXT,
                    user.getEntidade() + " " + user.getEntidadeNome() + "\n" +
                            "Utilizador " + user.getId() + " " + user.getUsername() + "\n" +
                            user.getFullname() + "\n" +
                            "Versão RCampo 6.32" + "\n" +
                            "Equipamento " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + "\n" +
                            "\nMensagem do utilizador:\n" + message + "\n" +
                            "\n" + DateTime.now().toString("yyyy-MM-dd HH:mm:ss")

            );

            // The HTML body repeats the plain-text body with <br> line breaks for apps that read
            // EXTRA_HTML_TEXT.
            intent.putExtra(Intent.EXTRA_HTML_TEXT,
                    "<html><body>" +
                            "<p>" +
                            user.getEntidade() + " " + user.getEntidadeNome() + "<br>" +
                            "Utilizador " + user.getId() + " " + user.getUsername() + "<br>" +
                            user.getFullname() + "<br>" +
                            "Versão RCampo 6.32" + "<br>" +
                            "Equipamento " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + "<br>" +
                            "<br>Mensagem do utilizador:<br>" + message + "<br>" +
                            DateTime.now().toString("yyyy-MM-dd HH:mm:ss") + "<br>" +
                            "</p>" +
                            "</body></html>"
            );

            // Each attached URI gets a grant through FileManager.grantPermission so that the app
            // receiving the intent can read the files.
            for (Uri permissao : uris) {
                FileManager.grantPermission(context, intent, permissao);
            }

            return intent;
        } catch (Exception e) {
            user.log(getClass(), "prepareDatabaseToSendByMail", message);
            user.log(getClass(), "prepareDatabaseToSendByMail", e);
        }

        return null;
    }

    public boolean shouldLog() {
        // Read by cursor, query and execute before and after each statement to decide whether to
        // log and time it.
        return shouldLog;
    }

    public void setLog(boolean shouldLog) {
        // Turns statement logging on or off for later calls on this helper, since the flag is kept
        // in an instance field.
        this.shouldLog = shouldLog;
    }
}
