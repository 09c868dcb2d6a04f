/*
 * Writes each ACRA crash report to the verbose Android log, then passes its JSON form to the app
 * Logger. An exception while converting or logging is also handed to Logger rather than
 * propagated.
 */
package com.belreza.rcampo2.lib.acra;

import android.content.Context;
import android.util.Log;

import com.belreza.rcampo2.lib.util.log.Logger;

import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class ACRAReportSender implements ReportSender
{
    @Override
    public void send(Context context, CrashReportData report) throws ReportSenderException
    {
        Log.v(ACRAReportSender.class.getSimpleName(), report.toString());
        try
        {
            Logger.me(context, "send", report.toJSON());
        } catch (Exception e)
        {
            Logger.me(context, "send", e);
        }
    }
}
