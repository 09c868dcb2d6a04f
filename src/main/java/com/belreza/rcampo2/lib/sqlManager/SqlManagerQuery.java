/*
 * Holds one SQL statement from the history, together with a date-time converted by
 * DateTimeCustom.instance from whatever object the caller passes.
 */
package com.belreza.rcampo2.lib.sqlManager;

import com.belreza.rcampo2.lib.util.dateTime.DateTimeCustom;

public class SqlManagerQuery {

    public String query;
    public DateTimeCustom dateTime;

    public SqlManagerQuery(String query, Object dateTimeObject) {
        this.query = query;
        this.dateTime = DateTimeCustom.instance(dateTimeObject);
    }

}
