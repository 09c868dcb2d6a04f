/*
 * Fetches the current user's account and entity settings from the users web service and applies
 * them locally. The constructor attaches device and app details as request parameters. receive
 * makes one unpaged request, reads the first element of the user array and writes the settings
 * through user.update. Only after a successful update does it download the entity logo, remove the
 * superseded logo file, notify the UI through the counter's handler and, if the container or
 * subcentre changed, clear inseminator stock. Every failure path ends in onFinish(false).
 */
package com.belreza.rcampo2.lib.sincronizacao.models;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.belreza.rcampo2.R;
import com.belreza.rcampo2.account.Configuracao;
import com.belreza.rcampo2.account.User;
import com.belreza.rcampo2.lib.sincronizacao.SincronizacaoContador;
import com.belreza.rcampo2.lib.sincronizacao.util.DownloadFile;
import com.belreza.rcampo2.lib.sincronizacao.util.SincronizacaoStepsHandler;
import com.belreza.rcampo2.lib.util.StringUtil;
import com.belreza.rcampo2.lib.util.UIUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Atualiza os dados do utilizador
 *
 * */
public class Utilizador extends SincronizacaoStepsHandler {

    /**
     * @param context contexto.
     * @param user objeto user atual.
     * @param sincronizacaoContador instancia de acumula sincronizacoes
     */
    public Utilizador(final Context context, final User user, final SincronizacaoContador sincronizacaoContador) {
        // The request goes to the web service address plus /users. "user" is given twice, as both
        // names the base class takes.
        super(context, user, Configuracao.getWebServiceAddress(context) + "/users", "user", "user", sincronizacaoContador);

        setGroupKey("grupo_enviar_dados", "receber_user");
        setStartMessage(R.string.a_verificar_informacao_do_utilizador);
        setProgressMessage(R.string.a_atualizar_informacao_do_utilizador);

        // informação adicional a enviar para o server
        addParam("manufacturer", Build.MANUFACTURER); // marca
        addParam("model", Build.MODEL); // modelo
        addParam("osversion", Build.VERSION.RELEASE); // versao android
        addParam("screen", UIUtil.getScreenResolution(context));
        addParam("sync", user.getUltimaSincronizacao().str().dateTime());
        addParam("rcversion", "6.32");
        addParam("version", "6.32");
        addParam("google_account", user.getGoogleAccount());
    }

    @Override
    public boolean receive() {
        // This replaces the base receive flow with one request and one result, so the total is
        // fixed at 1 before anything is sent.
        onTotal(1);

        submit(); // o user e uma so pessoa, nao necessita de paginar

        // An absent or empty user array counts as failure: the total is set to -1 and the step
        // finishes unsuccessfully without touching local data.
        JSONArray resultado = toJSONArray("user");

        if (resultado == null || resultado.length() == 0) {
            Logger.me(getClass(), "onReceive", "resposta invalida");
            onTotal(-1);
            onFinish(false);
            return false;
        }

        try {
            // Only the first element is read; any further elements are ignored.
            JSONObject jsonObject = resultado.getJSONObject(0);

            // getInt throws when iduser is missing or not a number, which sends control to the
            // catch block. beta is read the same way further down.
            int iduser = jsonObject.getInt("iduser");
            String enti = jsonObject.optString("enti");
            String proj = jsonObject.optString("proj");

            //informação do logotipo para fazer download
            String logotipoUrlRemoto = jsonObject.optString("url_imagem");

            // ids atual e recebido
            int contentorAtual = user.getIdContentor();
            // The current ids are read before user.update runs, so the later comparison can detect
            // a change of container or subcentre.
            int contentorNovo = jsonObject.optInt("id_contentor", 0);
            int subcentroAtual = user.getSubcentroComDistribuicaoIndividual();
            // A missing value gives container 0 and subcentre 1. Either counts as a change when
            // the stored value differs.
            int subcentroNovo = jsonObject.optInt("subcentro_com_distri_indiv", 1);

            // colunas a atualizar
            ContentValues contentValues = new ContentValues();

            contentValues.put("nome_user", jsonObject.optString("nome_user"));
            contentValues.put("email_user", jsonObject.optString("email_user"));
            contentValues.put("enti", jsonObject.optString("enti"));
            contentValues.put("nome_enti", jsonObject.optString("nome_enti"));
            // The remote logo address is stored here. The local file path is set separately
            // through setEntidadeLogotipo after the download.
            contentValues.put("logo_enti", jsonObject.optString("url_imagem"));
            contentValues.put("email_enti", jsonObject.optString("email_enti"));
            contentValues.put("morada", jsonObject.optString("morada"));
            contentValues.put("cod_postal", jsonObject.optString("cod_postal"));
            contentValues.put("nif", jsonObject.optString("nif"));
            contentValues.put("pref_datas", jsonObject.optString("pref_datas"));
            contentValues.put("telf", jsonObject.optString("telf"));
            contentValues.put("fax", jsonObject.optString("fax"));
            contentValues.put("url", jsonObject.optString("url"));
            contentValues.put("tit_assin", jsonObject.optString("tit_assin"));
            contentValues.put("nome_assin", jsonObject.optString("nome_assin"));
            contentValues.put("proj", jsonObject.optString("proj"));
            contentValues.put("ext_userid", jsonObject.optString("ext_userid"));
            contentValues.put("filtro_criadores", jsonObject.optInt("filtro_criadores", 0));
            // A missing permite_stock_negativo is stored as -1, while most other numeric fields
            // here default to 0.
            contentValues.put("permite_stock_negativo", jsonObject.optInt("permite_stock_negativo", -1));
            contentValues.put("id_especie_default", jsonObject.optString("id_especie_default"));
            contentValues.put("n_raca_default", jsonObject.optString("n_raca_default"));
            contentValues.put("ia_subcentro", jsonObject.optString("ia_subcentro"));
            contentValues.put("ia_subcentro_nome_abrev", jsonObject.optString("ia_subcentro_nome_abrev"));
            contentValues.put("sellavia_narmazem", jsonObject.optString("sellavia_narmazem"));
            contentValues.put("mostra_precos", jsonObject.optBoolean("mostra_precos", true));
            contentValues.put("pode_abrir_touros", jsonObject.optBoolean("pode_abrir_touros", false));
            contentValues.put("id_inseminador", jsonObject.optInt("id_inseminador", 0));
            contentValues.put("id_contentor", contentorNovo);
            contentValues.put("subcentro_com_distri_indiv", subcentroNovo);
            contentValues.put("beta", jsonObject.getInt("beta"));
            contentValues.put("pais", jsonObject.optString("pais", "PT"));
            contentValues.put("contraste_producao_zero", jsonObject.optBoolean("contraste_producao_zero", false));
            contentValues.put("sia_com_espaco", jsonObject.optBoolean("sia_com_espaco", false));
            contentValues.put("contraste_marcacao_especial", jsonObject.optBoolean("contraste_marcacao_especial", false));
            contentValues.put("importar_foto_tp1000", jsonObject.optBoolean("importar_foto_tp1000", false));
            contentValues.put("centro_luta_nif", jsonObject.optString("centro_luta_nif"));
            contentValues.put("centro_luta_expl", jsonObject.optString("centro_luta_expl"));

            contentValues.put("pode_abrir_criadores", jsonObject.optInt("pode_abrir_criadores"));
            contentValues.put("pode_editar_criadores", jsonObject.optInt("pode_editar_criadores"));
            contentValues.put("criadores_agrupar", jsonObject.optString("criadores_agrupar"));
            contentValues.put("criadores_ocultar_individual", jsonObject.optInt("criadores_ocultar_individual"));

            // atualiza as informacoes do user
            boolean sucesso = user.update(iduser, enti, proj, contentValues);

            // pega o logotipo atual
            File logotipoAtual = user.getEntidadeLogotipoAsFile();

            // caminho local do logotipo
            String logotipoLocal = null;

            // efectuar download do logotipo
            if (sucesso && logotipoUrlRemoto != null && !logotipoUrlRemoto.isEmpty()) {
                // The name is the app files directory followed directly by the lower-cased entity
                // code and the extension taken from the remote address.
                String ficheiroApp = user.getFileSystemUtil().getFilesDir() + enti.toLowerCase() + StringUtil.getFileExtension(logotipoUrlRemoto);
                File ficheiro = new File(ficheiroApp);
                DownloadFile downloadFile = new DownloadFile(logotipoUrlRemoto, ficheiro);
                // On a failed download, logotipoLocal stays null.
                if (downloadFile.download()) {
                    logotipoLocal = ficheiro.getAbsolutePath();
                }
            }

            // apaga o logotipo antigo se foi atualizado e so se for um ficheiro existente
            if (sucesso
                    && logotipoAtual != null && logotipoAtual.isFile() && logotipoAtual.exists()
                    && (logotipoLocal == null || logotipoLocal.compareToIgnoreCase(logotipoAtual.getAbsolutePath()) != 0)) {
                // The old file is deleted when it exists and the new path is either null or
                // differs ignoring case. A failed download therefore also removes the old logo and
                // leaves the user with none. A download to the same path keeps the file at that
                // path.
                logotipoAtual.delete();
            }

            // On success, the stored logo path becomes the new local path, which is null when
            // nothing was downloaded.
            if (sucesso) {
                // atualiza variavel que guarda o caminho do logotipo no user
                user.setEntidadeLogotipo(logotipoLocal);

                // atualiza o logotipo no menu
                Handler h = sincronizacaoContador.getHandler();
                // The UI is told through the sync counter's Handler, with group set_logotipo and
                // the path, possibly null, as the message.
                Message msg = h.obtainMessage();
                msg.getData().putString("group", "set_logotipo");
                msg.getData().putString("message", logotipoLocal);
                h.sendMessage(msg);

                // apaga o estoque atual para obrigar a obter o novo mesmo que a data de sincronizacao nao tenha expirado
                // contentor ou subcentro foram alterados
                if (contentorAtual != contentorNovo || subcentroAtual != subcentroNovo) {
                    // Deleting the inseminator stock and its ia_stock entry in sincronizacoes
                    // makes the next stock sync start without a saved date. Market rows, flagged
                    // do_inseminador 0, are kept.
                    database.query("DELETE FROM ia_stock WHERE do_inseminador = 1"); // apaga o estoque
                    database.query("DELETE FROM sincronizacoes WHERE ref = 'ia_stock'"); // apaga a data de sincronizacao do estoque
                }

                // Progress reports one of one on success and zero of one on failure.
                onProgress(1, 1, true);

            } else {
                onProgress(1, 0, false);
            }

            // onFinish gets the update result even when only the logo download failed, because the
            // download does not affect sucesso.
            onFinish(sucesso);

            return sucesso;

        } catch (Exception e) {
            // Any exception, including a missing iduser or beta, ends like an invalid response: it
            // is logged, the total becomes -1 and the step finishes unsuccessfully.
            Logger.me(getClass(), "onReceive", e);
            onTotal(-1);
            onFinish(false);
            return false;
        }
    }
}
