/*
 * Sends one HTTP request through Volley and blocks until its text reply arrives, keeping that
 * reply for later JSON reads. Callers fill the header and params maps with addHeader and addParam,
 * may set a wait limit with setTimeout, then call submit. submit builds a StringRequest that hands
 * Volley those same maps and makes up to two attempts, each on its own queue. toJSONArray,
 * toJSONObject and toString only parse the stored reply.
 */
package com.belreza.rcampo2.lib.sincronizacao.core;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {

    protected Context context;
    private int method;
    private final String url;
    private String response;

    private long timeout;
    private TimeUnit timeoutUnit;

    protected Map<String, String> header = new HashMap();
    protected Map<String, String> params = new HashMap();

    protected DateTimeLisbon dateTimeLastRequest = DateTimeLisbon.instance(null);

    private int initialTimeoutMs = (int) TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);
    private int maxNumRetries = 0; // qtd de tentativas = 1 + maxNumRetries
    private float backoffMultiplier = 1.0f;

    /**
     * Attempts made by submit itself, apart from Volley's own retries; because counter is
     * pre-incremented, the loop runs with counter 1 and 2.
     */
    private final int maxRetries = 2;
    private int counter;

    private String infoLinkFunction;

    public Request(Context context, int method, String url) {
        super();
        this.context = context;
        this.method = method;
        this.url = url;
    }

    /**
     * Null or empty keys are ignored, a null value is stored as an empty string, and a repeated
     * key replaces the earlier value; returns this so calls can be chained.
     */
    public Request addParam(String key, Object value) {
        if (key != null && !key.isEmpty())
            params.put(key, value != null ? String.valueOf(value) : "");
        return this;
    }

    public Request addHeader(String key, Object value) {
        if (key != null && !key.isEmpty())
            header.put(key, value != null ? String.valueOf(value) : "");
        return this;
    }

    public boolean hasResponse() {
        return response != null && !response.isEmpty();
    }

    /**
     * The single-argument form counts in minutes, so setTimeout(2) waits at most two minutes for
     * each attempt's reply.
     */
    public void setTimeout(long timeout) {
        setTimeout(timeout, TimeUnit.MINUTES);
    }

    public void setTimeout(long timeout, TimeUnit timeoutUnit) {
        this.timeout = timeout;
        this.timeoutUnit = timeoutUnit;
    }

    /**
     * Blocks the calling thread and returns the reply text, or null when both attempts fail, in
     * which case dateTimeLastRequest is left unchanged.
     */
    public String submit() {
        response = null;
        counter = 0;
        infoLinkFunction = url + (params.containsKey("tabela") ? " " + params.get("tabela") : "");

        while (++counter <= maxRetries) {

            RequestQueue volleyQueue = Volley.newRequestQueue(context);
            RequestFuture<String> future = RequestFuture.newFuture();

            StringRequest stringRequest = new StringRequest(this.method, this.url, future, future) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return header;
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    return params;
                }

                @Override
                public void deliverError(VolleyError error) {
                    super.deliverError(error);
                }
            };

            // maxNumRetries of 0 means Volley sends each StringRequest once, so repeats come only
            // from the outer loop; the retry override only adds logging.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    initialTimeoutMs,
                    maxNumRetries,
                    backoffMultiplier
            ) {
                @Override
                public void retry(VolleyError error) throws VolleyError {
                    super.retry(error);
                    Logger.me(context, "Request/submit", infoLinkFunction);
                    Logger.me(context, "Request/submit/retry", "error " + (error != null ? error.toString(): "") + " retry " + getCurrentRetryCount());
                }
            });

            try {
                volleyQueue.add(stringRequest);
                if (timeout > 0 && timeoutUnit != null)
                    response = future.get(timeout, timeoutUnit); //timeout total para receber a resposta
                else
                    response = future.get(15, TimeUnit.MINUTES);

                dateTimeLastRequest.now();
                return response;
            }catch (Exception e) {
                // A timeout from future.get or an error Volley delivers lands here. The request is
                // cancelled so a late reply is not delivered, then the thread waits 10 seconds
                // before going on, also after the last attempt.
                Logger.me(context, "Request/submit", infoLinkFunction + " counter: " + counter + "/" + maxRetries);
                Logger.me(context, "Request/submit", e);
                try {
                    stringRequest.cancel();
                } catch (Exception e1) {
                    Logger.me(context, "Request/submit", e1);
                }
                try {
                    Thread.sleep(10000);
                } catch (Exception e1) {}
            } finally {
                // Each attempt's queue is stopped, so its dispatcher threads end with it.
                volleyQueue.stop();
            }
        }

        return response;
    }

    /**
     * With a key, the reply must be an object and the array is taken from that key; without one,
     * the whole reply must be an array. A missing key, wrong type or bad JSON all give null.
     */
    public JSONArray toJSONArray(String key) {
        if (response == null || response.isEmpty())
            return null;
        try {
            return key != null && !key.isEmpty() ?
                    new JSONObject(response).getJSONArray(key) :
                    new JSONArray(response);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONObject toJSONObject(String key) {
        if (response == null || response.isEmpty())
            return null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            return key != null && !key.isEmpty() ?
                    jsonObject.getJSONObject(key)
                    :
                    jsonObject;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a string field from a reply object; unlike the other readers, a null or empty key
     * gives null rather than the whole reply.
     */
    public String toString(String key) {
        if (response == null || response.isEmpty())
            return null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            return key != null && !key.isEmpty() ?
                    jsonObject.getString(key): null;
        } catch (Exception e) {
            return null;
        }
    }

}
