package com.belreza.rcampo2.account;

import android.content.Context;

// O servidor é escolhido através da preferência select_server_address

/**
 * Representa as configurações do usuário.
 */
public class Configuracao {

    /**
     * The Context.
     */
    protected Context context;
    /**
     * The User.
     */
    protected User user;
    /**
     * The Session manager.
     */
    protected SessionManager sessionManager;
    /**
     * O endereço do servidor custom
     */
    protected String customServerAddress;
    /**
     * O tipo de servidor selecionado
     */
    protected int selectServerAddress;
    /**
     * The Leitura codigo barras.
     */
    protected boolean leituraCodigoBarras;
    /**
     * The Leitura codigo barras api.
     */
    protected int leituraCodigoBarrasApi;
    /**
     * A sincronia automatica.
     */
    protected SincronizacaoAutomatica sincronizacaoAutomatica;

    /**
     * Cria uma nova instância de configuraçao do usuario
     *
     * @param context O contexto actual
     * @param user    O usuario atual
     */
    public Configuracao(Context context, User user) {
        // The constructor reads nothing. load() must run before gravar(), which uses
        // sessionManager and sincronizacaoAutomatica.
        this.context = context;
        this.user = user;
    }

    /**
     * Carrega as configurações do usuario atual.
     */
    public void load() {
        sessionManager = new SessionManager(context);
        selectServerAddress = sessionManager.getInt("select_server_address", 0);
        customServerAddress = sessionManager.getString("custom_server_address", "");
        leituraCodigoBarras = user.leituraCodigoBarras();
        sincronizacaoAutomatica = new SincronizacaoAutomatica(this.user);
    }

    /**
     * Grava as alterações nas configurações
     */
    public void gravar() {
        // Edits are written only for an authenticated user; otherwise they are dropped without
        // notice.
        if (user != null && user.isAuthenticated()) {
            sessionManager.put("select_server_address", selectServerAddress);
            sessionManager.put("custom_server_address", customServerAddress);
            user.leituraCodigoBarras(leituraCodigoBarras);
            user.getSessionManager().put("barcode_api", leituraCodigoBarrasApi);
            sincronizacaoAutomatica.gravar();
        }
    }

    /**
     * Gets cert address.
     *
     * @param context the context
     * @return the cert address
     */
    public static String getCertAddress(Context context) {
        SessionManager sessionManager = new SessionManager(context);

        int selectServerAddress = sessionManager.getInt("select_server_address", 0);

        // Only a stored 0, or an unset key, selects the https address, as getServerAddress does.
        // The values 1 and 2 select the other one.
        return selectServerAddress == 0 ? "https://cert.agrofield.example/webservice.php" : "http://192.168.1.94/cert/webservice.php";
    }

    /**
     * Gets webservice address.
     *
     * @param context the context
     * @return the webservice address
     */
    public static String getWebServiceAddress(Context context) {
        // The suffix is appended as is, so a custom address ending in "/" produces "//webservice".
        return Configuracao.getServerAddress(context) + "/webservice";
    }

    /**
     * Gets fotos host address.
     *
     * @param context the context
     * @return the fotos host address
     */
    public static String getFotosHostAddress(Context context) {
        return Configuracao.getServerAddress(context) + "/images/fotos";
    }

    /**
     * Indica se o endereço selecionado do servidor
     * é diferente de DEFAULT(0).
     *
     * @param context the context
     * @return the boolean
     */
    public static boolean shouldShowServerAddress(Context context) {
        // Any non-zero value counts, including 2 with an empty custom address that actually
        // resolves to the default.
        int selectServerAddress = new SessionManager(context).getInt("select_server_address", 0);
        return selectServerAddress != 0;
    }

    /**
     * Obtém o URL do servidor
     *
     * @param context the context
     * @return the server address
     */
    public static String getServerAddress(Context context) {
        SessionManager sessionManager = new SessionManager(context);
        int selectServerAddress = sessionManager.getInt("select_server_address", -1);
        String customServerAddress = sessionManager.getString("custom_server_address", "");
        String address = "https://www.agrofield.example:443"; // DEFAULT

        // Any value other than 1 or 2, including the unset -1, keeps the default. Value 2 with an
        // empty or null custom address also keeps the default.
        switch (selectServerAddress) {
            case 1:
                address = "http://192.168.1.94/rcampo-bo";
                break;
            case 2:
                if (customServerAddress != null && !customServerAddress.isEmpty()) {
                    address = customServerAddress;
                }
        }

        return address;
    }

}
