/*
 * Fills the three fields that ClientOpenInfo leaves empty by default, using the clock, the default
 * zone and the default locale at the moment of the call.
 */
package com.dc.angry.plugin_m_dc_refactor.info

import com.dc.angry.plugin_m_dc_refactor.api.IBigDataMonitor
import com.dc.angry.utils.common.DateUtil
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ClientOpenHelper {

    /**
     * The report with the time of opening, the time zone and the language of this moment.
     */
    fun completeInfo(info: IBigDataMonitor.ClientOpenInfo): IBigDataMonitor.ClientOpenInfo {
        // copy keeps every other field; XXX prints the offset as +08:00, or as Z at UTC.
        return info.copy(
            event_time = DateUtil.date(Date(), "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"),
            time_zone = TimeZone.getDefault().id,
            language = Locale.getDefault().toLanguageTag()
        )
    }
}
