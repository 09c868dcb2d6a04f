/*
 * Downloads a table from the server in pages: requestTotal asks for a row count, then receiveData
 * fetches limit rows per request until that count is reached, passing each row to onReceive.
 * receive runs them in order between onStart and onFinish. The shared params map carries tabela,
 * limit and offset, while total and current hold the expected and processed row counts.
 */
package com.belreza.rcampo2.lib.sincronizacao.core;

import android.content.Context;

import com.belreza.rcampo2.lib.util.dateTime.DateTimeBase;
import com.belreza.rcampo2.lib.util.dateTime.DateTimeLisbon;
import com.belreza.rcampo2.lib.util.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Steps extends Request {

    private int limit;
    /**
     * -2 means no count has been read yet; requestTotal leaves -1 on failure, 0 when nothing needs
     * fetching, or the server's count.
     */
    protected int total = -2;
    protected int current;

    private JSONObject jsonObject;

    private boolean consume;

    protected DateTimeLisbon dateTimeLisbonLastTotalRequest = DateTimeLisbon.instance(null);

    public Steps(Context context, int method, String url) {
        super(context, method, url);
        setLimit(500);
    }

    public DateTimeLisbon getDateTimeLisbonLastTotalRequest() {
        return dateTimeLisbonLastTotalRequest;
    }

    public void setDateTimeLisbonLastTotalRequest(DateTimeLisbon dateTimeLisbonLastTotalRequest) {
        this.dateTimeLisbonLastTotalRequest = dateTimeLisbonLastTotalRequest;
    }

    /**
     * Values below 500 are raised to 500, so setLimit(100) sends limit 500; the call also rewinds
     * current and the offset param to 0.
     */
    public Steps setLimit(int limit) {
        this.current = 0;
        this.limit = Math.max(500, limit);
        addParam("limit", this.limit);
        addParam("offset", this.current);
        return this;
    }

    public int getInt(String key, int defaultValue) {
        try {
            return jsonObject != null && jsonObject.has(key) ? jsonObject.getInt(key) : defaultValue;
        }catch (Exception e) {
            return defaultValue;
        }
    }

    public DateTimeLisbon getDateTimeLisbon(String key) {
        try {
            return jsonObject != null && jsonObject.has(key) ? DateTimeLisbon.instance(jsonObject.getString(key)) : DateTimeLisbon.instance(null);
        }catch (Exception e) {
            return DateTimeLisbon.instance(null);
        }
    }

    public int getTotal() {
        return total;
    }

    public void requestTotal() {

        total = -2;
        consume = false;

        // The count is fetched by temporarily renaming tabela, so x becomes x_count, and the
        // original name is put back afterwards.
        String tabela = params.get("tabela");
        String tabelaCount = tabela + "_count";

        try {
            params.put("tabela", tabelaCount);
            submit();
            dateTimeLisbonLastTotalRequest.now();
            JSONArray jsonArray = toJSONArray(tabelaCount);
            if (jsonArray != null && jsonArray.length() > 0) {
                jsonObject = jsonArray.getJSONObject(0);
                total = getInt("count", total);
            }
        } catch (Exception e) {
            Logger.me(getClass(), "total", e);
        }

        params.put("tabela", tabela);

        // total can only be positive if this call parsed a count, so jsonObject here is the fresh
        // count object. When its data time equals the ultima_sincronizacao sent, nothing is
        // fetched and consume is set.
        if (total > 0 && params.containsKey("ultima_sincronizacao") && jsonObject != null && jsonObject.has("data")) {
            DateTimeBase dateTimeBase1 = DateTimeLisbon.instance(params.get("ultima_sincronizacao"));
            DateTimeBase dateTimeBase2 = getDateTimeLisbon("data");
            if (dateTimeBase1.hasDateTime() && dateTimeBase2.hasDateTime() && dateTimeBase1.compareTo(dateTimeBase2) == 0) {
                total = 0;
                consume = true;
            }
        }

        total = Math.max(total, -1);
    }

    public void onStart() {}

    public void onTotal(int total) {
        this.total = total;
        this.current = 0;
    }

    public boolean onReceive(JSONObject jsonObject) throws Exception {
        return false;
    }

    public void onProgress(int total, int current, boolean success) { }

    public void onFinish(boolean success) { }

    public boolean receive() {

        boolean success = true;

        onStart();

        requestTotal();

        // A count of 0 skips fetching and still finishes with success; a negative count is
        // reported through onTotal and then fails.
        if (total != 0 && !consume) {

            onTotal(total);

            if (this.total < 0) {
                success = false;
            } else
                success = receiveData();
        }

        onFinish(success);

        return success;
    }

    public boolean receiveData() {

        String tabela = params.get("tabela");

        boolean success = true;

        if (total < 0)
            return false;

        current = 0;

        // Example: total 1200 with limit 500 requests offsets 0, 500 and 1000; current advances
        // per row, so a third page of 200 rows ends the loop.
        while (current < total) {
            addParam("limit", limit);
            addParam("offset", current);
            submit();

            JSONArray jsonArray = toJSONArray(tabela);

            if (jsonArray == null) {
                success = false;
                break;
            }

            // An empty page ends the loop early when the server has fewer rows than counted; an
            // unparsable page fails it.
            if (jsonArray.length() == 0)
                break;

            for (int i = 0; i < jsonArray.length(); i++) {
                ++current;
                try {
                    success &= onReceive(jsonArray.getJSONObject(i));
                    onProgress(total, current, success);
                } catch (Exception e) {
                    Logger.me(getClass(), "start", e);
                    // An exception from onReceive aborts the whole download, while a false return
                    // only marks it failed and keeps going.
                    return false;
                }
            }
        }

        return success;
    }
}
