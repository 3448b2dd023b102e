/*
 * Holds only the answer's data object, with content as the document text and new_version as its
 * version, named after the JSON keys.
 */
package com.dc.angry.plugin_dc_protocol.bean;

/**
 * The server's answer to sdk/GetDocumentUrl: {"code": 0, "info": "...", "data": {"content", "new_version"}}.
 */
public class UserAgreementBean {
    public DataEntity data;

    public static class DataEntity {
        public String content;
        public String new_version;
    }
}
