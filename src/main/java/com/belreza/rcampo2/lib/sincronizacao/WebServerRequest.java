/*
 * Wraps one cached HttpClient for talking to the configured web service: form-encoded POSTs, GETs
 * with query filters, and multipart uploads of files, signatures and photos, with each JSON reply
 * turned into Record/Records, a JSONObject or a message string. The client is built lazily by
 * getHttpClient and kept in a field, so every request made through the same instance reuses it and
 * its parameters, and a socket timeout changed by one call stays in place until the next
 * getHttpClient call adjusts it. The paged table download keeps state: set stores the uri, table
 * name and parameters, then request() or request(offset) sends them. Failures are logged and come
 * back as null or empty results instead of exceptions.
 */
package com.belreza.rcampo2.lib.sincronizacao;

import android.content.ContentValues;
import android.content.Context;

import com.belreza.rcampo2.account.AccountGeneral;
import com.belreza.rcampo2.account.Configuracao;
import com.belreza.rcampo2.database.Record;
import com.belreza.rcampo2.database.Records;
import com.belreza.rcampo2.lib.util.TextUtil;
import com.belreza.rcampo2.lib.util.log.Logger;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.X509HostnameVerifier;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.ContentBody;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.SingleClientConnManager;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServerRequest {
    /**
     * Values are milliseconds for HttpConnectionParams: 15000 is a 15 s connect timeout, applied
     * only when the client is first built.
     */
    private int TIMEOUT_CONNECTION = 15000;
    /**
     * Default read (socket) timeout of 900000 ms, which is 15 minutes; getEstado lowers it
     * temporarily and getHttpClient(int) can override it per call.
     */
    private int TIMEOUT_SOCKET = 900000;
    /**
     * Built lazily and reused by every request method of this instance; see getHttpClient(int).
     */
    private HttpClient httpClient;
    private Context context;
    private String token;
    /**
     * Read once from Configuracao in the constructor; it decides whether the client is built for
     * https and is the base for the status, signature and photo endpoints.
     */
    private String webServiceAddress;
    private String uri;
    private String function;
    /**
     * Starts as an empty Record so request never sees null; set replaces it and request keeps
     * adding keys to the same object between calls.
     */
    private Record parameters = new Record();
    private int currentTotal = -2;
    private int currentOffSet = 0;

    public WebServerRequest(Context c, String token) {
        this.context = c;
        this.setToken(token);
        this.webServiceAddress = Configuracao.getWebServiceAddress(c);
    }

    /**
     * A reply counts as an error when it is null or when its "error" value, read as a string,
     * equals "true" ignoring case; a missing key defaults to "true". So {"error":false} and
     * {"error":0} pass, while {} and {"error":"TRUE"} fail.
     */
    public static boolean gotError(JSONObject json) {
        return json == null || json.optString("error", "true").equalsIgnoreCase("true");
    }

    public WebServerRequest setToken(String token) {
        this.token = token;
        return this;
    }

    /**
     * @param uri String.....Endereço URL para a requisição
     * @param function String......nome da tabela ou verbo para operar na função
     * @param parameters Record....Com os dados para a requisição
     */
    public void set(String uri, String function, Record parameters) {
        this.uri = uri;
        this.function = function;
        // Resetting first means a call with null parameters starts from an empty Record instead of
        // carrying over keys from the previous set.
        this.parameters = new Record();
        this.currentTotal = -2;
        this.currentOffSet = 0;
        if (parameters != null) {
            // The caller's Record is used as is, so the version, unique_id, tabela, limit and
            // offset keys added here and in request also appear in that object.
            this.parameters = parameters;
        }
        this.parameters.set("version", "6.32");
        this.parameters.set("unique_id", AccountGeneral.getUniqueId(context));
    }

    /**
     * @param uri String.....Endereço URL para a requisição
     * @param dados Record....Com os dados para a requisição
     * @return JSONObject
     */
    public JSONObject post(String uri, Record dados) {
        JSONObject result = null;
        InputStream inputStream;

        // Without a uri or with an empty Record no request is made and null is returned.
        if (uri != null && !uri.isEmpty() && dados != null && dados.size() > 0) {
            HttpClient httpClient = this.getHttpClient();
            HttpPost post = new HttpPost(uri);
            post.setParams(httpClient.getParams());

            try {
                if (this.token != null && !this.token.isEmpty()) {
                    post.addHeader(new BasicHeader("Authorization", this.token));
                }

                String unique_id = AccountGeneral.getUniqueId(this.context);
                // Writes unique_id into the caller's Record before it is encoded, so the caller
                // sees the added key afterwards.
                dados.set("unique_id", unique_id);
                post.setEntity(dados.toUrlEncodedFormEntity());

                HttpResponse httpResponse = httpClient.execute(post);
                HttpEntity httpEntity = httpResponse.getEntity();
                inputStream = httpEntity.getContent();
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                StringBuilder tempData = new StringBuilder();
                String tempLine;

                // readLine drops line terminators, so a multi-line body is joined into one string
                // before parsing.
                while ((tempLine = reader.readLine()) != null) {
                    tempData.append(tempLine);
                }
                inputStream.close();
                inputStreamReader.close();
                reader.close();
                String data = tempData.toString().trim();
                // An empty body gives null rather than an exception; invalid JSON throws, is
                // logged below, and also leaves result null.
                if (!data.isEmpty()) {
                    result = new JSONObject(data);
                }
            } catch (Exception e) {
                Logger.me(this.getClass(), "post", e);
            }
            garbageCollector(httpClient);
        }

        return result;
    }

    public Records request() {
        return this.request(null);
    }

    /**
     * @param offset Integer.. Força o offset de um download parcial
     * @return result de consulta se existir
     */
    public Records request(Integer offset) {
        Records result = new Records();
        InputStream inputStream;

        // Guards against request being called before set, when uri and function are still null.
        if (this.function == null || this.uri == null || this.parameters == null) {
            return result;
        }

        if (this.function != null && !this.function.isEmpty()) {
            this.parameters.set("tabela", this.function);
        }

        // The parameters persist between calls, so the unpaged branch removes limit and offset
        // left by an earlier paged call; a paged call sends limit 500 with the given offset, for
        // example offset 1000.
        if (offset != null) {
            this.parameters.set("limit", 500);
            this.parameters.set("offset", offset);
        } else {
            this.parameters.remove("limit");
            this.parameters.remove("offset");
        }

        String unique_id = AccountGeneral.getUniqueId(this.context);
        this.parameters.set("unique_id", unique_id);


        HttpClient httpClient = this.getHttpClient();
        HttpPost post = new HttpPost(this.uri);
        post.setParams(httpClient.getParams());

        try {
            if (this.token != null && !this.token.isEmpty()) {
                post.addHeader(new BasicHeader("Authorization", this.token));
            }

            post.setEntity(this.parameters.toUrlEncodedFormEntity());

            HttpResponse httpResponse = httpClient.execute(post);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder tempData = new StringBuilder();
            String tempLine;

            while ((tempLine = reader.readLine()) != null) {
                tempData.append(tempLine);
            }
            inputStream.close();
            inputStreamReader.close();
            reader.close();

            String data = tempData.toString().trim();

            if (!data.isEmpty()) {
                JSONObject jsonObject = new JSONObject(data);

                // A login reply is flattened as a whole into one Record, without the gotError
                // check; nested values become their JSON text through optString.
                if (this.uri.endsWith("/login")) {
                    Record r = new Record();
                    Iterator<?> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        r.add(key, jsonObject.optString(key));
                    }
                    if (r.have()) {
                        result.add(r);
                    }
                } else if (!gotError(jsonObject) && jsonObject.has(this.function)) {
                    // A boolean reply becomes a single Record holding "true" or "false"; a
                    // JSONArray becomes one Record per element; any other type yields no rows.
                    if (jsonObject.opt(this.function) instanceof Boolean) {
                        String r = (jsonObject.getBoolean(this.function)) ? "true" : "false";
                        result.add(new Record().add(r));
                    } else if (jsonObject.opt(this.function) instanceof JSONArray) {
                        JSONArray jsonArray = jsonObject.getJSONArray(this.function);
                        for (int j = 0; j < jsonArray.length(); j++) {
                            // getJSONObject throws if an element is not an object; the catch below
                            // then returns the records already added for the earlier elements.
                            JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                            Iterator<?> keys = jsonObject1.keys();
                            Record r = new Record();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                r.add(key, jsonObject1.optString(key));
                            }
                            result.add(r);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.me(this.getClass(), "request", e);
        }

        garbageCollector(httpClient);

        return result;
    }

    /**
     * @param form        ... dados para a requisição
     * @param urlEndPoint ... Endereço para a requisição
     * @return retorna result único da consulta
     */
    public JSONObject requestJSONObject(HashMap<String, String> form, String urlEndPoint) {
        JSONObject result = null;
        InputStream inputStream;

        HttpClient httpclient = this.getHttpClient();
        HttpPost post = new HttpPost(urlEndPoint);
        post.setParams(httpclient.getParams());

        try {
            if (this.token != null && !this.token.isEmpty()) {
                post.addHeader(new BasicHeader("Authorization", this.token));
            }
            // With a null or empty form the POST is sent without a body.
            if (form != null && form.size() > 0) {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                for (Map.Entry<String, String> mEntry : form.entrySet()) {
                    nameValuePairs.add(new BasicNameValuePair(mEntry.getKey(), mEntry.getValue()));
                }
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            }
            HttpResponse httpResponse = httpclient.execute(post);
            HttpEntity httpEntity = httpResponse.getEntity();

            inputStream = httpEntity.getContent();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            BufferedReader reader = new BufferedReader(inputStreamReader);

            StringBuilder tempData = new StringBuilder();
            String tempLine;

            while ((tempLine = reader.readLine()) != null) {
                tempData.append(tempLine);
            }
            inputStream.close();
            inputStreamReader.close();
            reader.close();
            String data = tempData.toString().trim();
            // Unlike post, an empty body is not checked first: it makes the JSONObject constructor
            // throw, which is logged and leaves the result null.
            result = new JSONObject(data);

        } catch (Exception e) {
            Logger.me(this.getClass(), "requestJSONObject", e);
        }

        post.releaseConnection();
        garbageCollector(httpclient);

        return result;
    }

    public Record getEstado() {
        Record result = new Record();
        // The shorter 30000 ms timeout reaches the shared client because get calls getHttpClient,
        // which copies TIMEOUT_SOCKET into the cached client's parameters.
        int tempSocketTimeOut = this.TIMEOUT_SOCKET;
        this.TIMEOUT_SOCKET = 30000;
        Records r = this.get(this.webServiceAddress + "/status");

        if (r.have()) {
            result = r.get(0);
        }
        // Restoring the field does not touch the client itself; the 30 s timeout stays on it until
        // the next getHttpClient() call sets the default back.
        this.TIMEOUT_SOCKET = tempSocketTimeOut;
        return result;
    }

    public Records get(String url) {
        return get(url, new Record());
    }

    /**
     * Envia uma mini lista de parametros para consultas especificas
     *
     * @param url     .... Endereço para requisição
     * @param filters ...  {@link Record} filters
     * @return ... {@link Records}
     */
    public Records get(String url, Record filters) {
        Records result = new Records();

        if (url == null || url.isEmpty()) {
            return result;
        }
        // The "?" is always appended, so "host/status" becomes "host/status?" even when no filters
        // follow.
        if (!url.endsWith("?")) {
            url += "?";
        }
        if (filters != null && filters.size() > 0) {
            // Filters are form-encoded in UTF-8 and joined with "&", e.g. {a=1, b="x y"} appends
            // "a=1&b=x+y".
            url += URLEncodedUtils.format(filters.toNameValuePairs(), "utf-8");
        }

        HttpClient httpClient = this.getHttpClient();
        HttpGet get = new HttpGet(url);
        get.setParams(httpClient.getParams());
        InputStream inputStream;
        try {
            if (this.token != null && !this.token.isEmpty()) {
                get.addHeader(new BasicHeader("Authorization", this.token));
            }
            HttpResponse httpResponse = httpClient.execute(get);
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder tempData = new StringBuilder();
            String tempLine;
            while ((tempLine = reader.readLine()) != null) {
                tempData.append(tempLine);
            }
            inputStream.close();
            inputStreamReader.close();
            reader.close();
            String data = tempData.toString().trim();
            JSONObject json = new JSONObject(data);
            if (json.length() > 0) {

                try {
                    // The rows are read from the "resultados" key: an object gives one Record, an
                    // array gives one per element, and a String or Integer gives one single-value
                    // entry; other types such as booleans or decimals add nothing.
                    if (json.opt("resultados") == null) {
                        Logger.me(this.getClass(), "get", "null");
                    } else if (json.opt("resultados") instanceof JSONObject) {
                        JSONObject jsonResultados = json.getJSONObject("resultados");
                        Iterator<?> keys = jsonResultados.keys();
                        Record r = new Record();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            r.add(key, jsonResultados.optString(key));
                        }
                        result.add(r);
                    } else if (json.opt("resultados") instanceof JSONArray) {
                        JSONArray jsonResultados = json.getJSONArray("resultados");
                        for (int j = 0; j < jsonResultados.length(); j++) {
                            JSONObject jsonObject = jsonResultados.getJSONObject(j);
                            Iterator<?> keys = jsonObject.keys();
                            Record r = new Record();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                r.add(key, jsonObject.optString(key));
                            }
                            result.add(r);
                        }
                    } else if (json.opt("resultados") instanceof String || json.opt("resultados") instanceof Integer) {
                        result.add(json.optString("resultados"));
                    }
                } catch (JSONException e) {
                    // On a malformed element the raw "resultados" text is added as one entry after
                    // any records already built from the earlier elements.
                    result.add(json.optString("resultados"));
                    Logger.me(this.getClass(), "get", e);
                }
            }

        } catch (Exception e) {
            // An empty or non-JSON body ends up here and leaves the result empty.
            Logger.me(this.getClass(), "get", e);
        }

        get.releaseConnection();
        garbageCollector(httpClient);

        return result;
    }

    /**
     * Copies each top-level key as a string value; nested objects and arrays become their JSON
     * text, and a null or empty object gives empty ContentValues.
     */
    public ContentValues toContentValues(JSONObject jsonObject) {
        ContentValues result = new ContentValues();
        if (jsonObject != null && jsonObject.length() > 0) {
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                result.put(key, jsonObject.optString(key));
            }
        }
        return result;
    }

    /**
     * @param postData ... Dados post típicos da requisição
     */
    public String sendSplitZipFile(List<File> splitFiles, Record postData, String uri) {
        HashMap<String, File> files = new HashMap<>();
        for (File file : splitFiles) {
            // Each part is keyed by the run of word characters at the end of its path, so a split
            // file named data.z01 is sent under "z01"; the HashMap keeps only the last file when
            // two paths end the same way.
            String title = TextUtil.regex(file.getAbsolutePath(), "(?!\\.)\\w+$");
            files.put(title, file);
        }
        return this.sendFiles(files, postData, uri);
    }

    /**
     * @return <String> Resposta padrão do servidor em caso de sucesso ou null
     */
    public String sendFiles(HashMap<String, File> _files, Record postData, String uri) {
        String response = null;
        // A token is required here, unlike the other methods; without files, uri or token no
        // request is made and null is returned.
        if (_files != null && !_files.isEmpty() && uri != null && !uri.isEmpty()
                && this.token != null && !this.token.isEmpty()) {

            // Uploads use a 180000 ms (3 minute) read timeout, which also stays on the shared
            // client until the next getHttpClient() call.
            HttpClient httpClient = this.getHttpClient(180000);
            HttpPost post = new HttpPost(uri);
            post.setParams(httpClient.getParams());

            try {
                post.addHeader(new BasicHeader("Authorization", this.token));

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setCharset(StandardCharsets.UTF_8);
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                if (postData != null && postData.size() > 0) {
                    for (int i = 0; i < postData.size(); i++) {
                        ContentType text = ContentType.TEXT_PLAIN.withCharset("UTF-8");
                        builder.addTextBody(postData.getKey(i), postData.getOpt(i), text);
                    }
                }

                for (Map.Entry<String, File> entry : _files.entrySet()) {
                    String name = entry.getKey();
                    File file = entry.getValue();
                    // Entries whose file is missing or is not a regular file are skipped silently;
                    // if all are skipped the request still goes out with only the text fields.
                    if (name != null && !name.isEmpty() && file != null
                            && file.exists() && file.isFile()) {
                        builder.addBinaryBody(name, file);
                    }
                }

                HttpEntity entityResp;
                post.setEntity(builder.build());
                entityResp = httpClient.execute(post).getEntity();
                String _response = EntityUtils.toString(entityResp);
                JSONObject json = new JSONObject(_response);
                EntityUtils.consume(entityResp);

                if (!gotError(json)) {
                    // On success the reply's "message" is returned, or "" when the server sends
                    // none; an error reply gives null.
                    response = json.optString("message", "");
                }

            } catch (Exception e) {
                Logger.me(this.getClass(), "sendFiles", e);
            }
            garbageCollector(httpClient);
        }
        return response;
    }

    /**
     * Servico de upload de assinatura
     */
    public JSONObject enviaAssinatura(Record assinatura) {
        JSONObject result = null;
        if (assinatura != null && assinatura.size() > 0) {
            InputStream inputStream;

            HttpClient httpclient = this.getHttpClient();
            HttpPost post = new HttpPost(this.webServiceAddress + "/assinatura");
            post.setParams(httpclient.getParams());

            try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setCharset(StandardCharsets.UTF_8);
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // Every field, including is_online and assinatura_local, is sent as a text part; a
                // missing value is sent as "".
                for (int i = 0; i < assinatura.size(); i++) {
                    ContentType text = ContentType.TEXT_PLAIN.withCharset("UTF-8");
                    String v = assinatura.get(i, "");
                    builder.addTextBody(assinatura.getKey(i), v, text);
                }

                // The image is attached as the "stream" part only when is_online is false and
                // assinatura_local names an existing file.
                if (!assinatura.getAsBoolean("is_online")) {
                    File f = assinatura.getAsFile("assinatura_local");
                    if (f != null && f.isFile() && f.exists()) {
                        ContentBody cbImage = new FileBody(f);
                        builder.addPart("stream", cbImage);
                    }
                }

                if (this.token != null && !this.token.isEmpty()) {
                    post.addHeader(new BasicHeader("Authorization", this.token));
                }
                post.setEntity(builder.build());

                HttpResponse response = httpclient.execute(post);
                HttpEntity resEntity = response.getEntity();

                String dados = EntityUtils.toString(resEntity);
                inputStream = resEntity.getContent();
                inputStream.close();
                // The whole reply is returned without the gotError check, so callers must test it
                // themselves.
                result = new JSONObject(dados);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.me(this.getClass(), "enviaAssinatura", e);
            }

            garbageCollector(httpclient);
        }

        return result;
    }

    public String enviaFotografia(Record fotografia) {
        String message = null;
        if (fotografia == null || fotografia.size() == 0) {
            return null;
        }
        File f = fotografia.getAsFile("fotografia");

        // Without an existing photo file nothing is sent and null is returned.
        if (f != null && f.exists() && f.isFile()) {
            InputStream inputStream;
            HttpClient httpClient = this.getHttpClient();
            HttpPost post = new HttpPost(this.webServiceAddress + "/fotos");
            post.setParams(httpClient.getParams());

            try {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setCharset(Charset.forName("UTF-8"));
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                for (int i = 0; i < fotografia.size(); i++) {
                    ContentType text = ContentType.TEXT_PLAIN.withCharset("UTF-8");
                    String v = fotografia.get(i, "");
                    builder.addTextBody(fotografia.getKey(i), v, text);
                }

                ContentBody cbImage = new FileBody(f);
                builder.addPart("photoStream", cbImage);

                if (this.token != null && !this.token.isEmpty()) {
                    post.addHeader(new BasicHeader("Authorization", this.token));
                }
                post.setEntity(builder.build());

                HttpResponse response = httpClient.execute(post);
                HttpEntity resEntity = response.getEntity();

                String responseString = EntityUtils.toString(resEntity);
                inputStream = resEntity.getContent();
                inputStream.close();

                JSONObject result = new JSONObject(responseString);

                // A missing "error" key counts as success here, unlike gotError; e.g.
                // {"message":"ok"} returns "ok", while {"error":true}, an empty message or "Bad
                // Request" return null.
                boolean error = result.optBoolean("error", false);
                message = result.optString("message");

                if (error || message.isEmpty() || message.equalsIgnoreCase("Bad Request")) {
                    message = null;
                }

            } catch (Exception e) {
                Logger.me(this.getClass(), "enviaFotografia", e);
            }

            garbageCollector(httpClient);
        }
        return message;
    }

    public HttpClient getHttpClient() {
        return this.getHttpClient(TIMEOUT_SOCKET);
    }

    public HttpClient getHttpClient(int tempSocketTimeOut) {
        // A negative value means use the default TIMEOUT_SOCKET.
        if (tempSocketTimeOut < 0) {
            tempSocketTimeOut = this.TIMEOUT_SOCKET;
        }

        // Once built, the client is reused and only its socket timeout is updated; the connect
        // timeout and the https setup stay as they were at creation.
        if (this.httpClient != null) {
            HttpParams httpParams = this.httpClient.getParams();
            int httpParamsSocketTimeOut = HttpConnectionParams.getSoTimeout(httpParams);
            if (httpParamsSocketTimeOut != tempSocketTimeOut) {
                HttpConnectionParams.setSoTimeout(httpParams, tempSocketTimeOut);
            }
            return this.httpClient;
        }

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(params, tempSocketTimeOut);

        // The https branch is chosen when the configured address contains "https" anywhere,
        // ignoring case.
        if (this.webServiceAddress.toLowerCase().contains("https")) {
            // This first client only supplies parameters for the connection manager and is not
            // kept.
            HttpClient client = new DefaultHttpClient(params);
            X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier(verifier);
            // The registry holds only the "https" scheme, on port 443, for the single-connection
            // manager.
            registry.register(new Scheme("https", socketFactory, 443));
            SingleClientConnManager singleClientConnManager =
                    new SingleClientConnManager(client.getParams(), registry);
            // This also sets the process-wide default hostname verifier used by
            // HttpsURLConnection, outside this class's own client.
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
            this.httpClient = new DefaultHttpClient(singleClientConnManager, params);

        } else {
            this.httpClient = new DefaultHttpClient(params);
        }
        return this.httpClient;
    }

    /**
     * Closes only expired connections and leaves the client usable, so the cached instance can
     * serve the next request; it then asks the JVM to run garbage collection, and any exception
     * from either step is ignored.
     */
    public static void garbageCollector(HttpClient httpClient) {
        try {
            if (httpClient != null) {
                httpClient.getConnectionManager().closeExpiredConnections();
            }
            Runtime.getRuntime().gc();
        } catch (Exception ignore) {
        }
    }
}
