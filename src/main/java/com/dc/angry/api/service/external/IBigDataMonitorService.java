/*
 * msgTag names the event and extra carries its field map.
 */
package com.dc.angry.api.service.external;

import java.util.Map;

/**
 * Reports a big-data monitor event (e.g. "after_protocol") with its fields.
 */
public interface IBigDataMonitorService {

    void doMonitor(String msgTag, Map<String, Object> extra);
}
