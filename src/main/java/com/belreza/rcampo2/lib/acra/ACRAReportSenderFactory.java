/*
 * Gives ACRA its report sender: create builds a new ACRAReportSender on every call, ignoring
 * context and configuration, and enabled always returns true.
 */
package com.belreza.rcampo2.lib.acra;

import android.content.Context;

import org.acra.config.CoreConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class ACRAReportSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, CoreConfiguration config) {
        return new ACRAReportSender();
    }

    @Override
    public boolean enabled(CoreConfiguration coreConfiguration) {
        return true;
    }

}
