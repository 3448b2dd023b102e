/*
 * Carries one document's fields; AgreementDao stores languageAndCode, language, content, version
 * and docType and reads them back.
 */
package com.dc.angry.plugin_dc_protocol.bean;

/**
 * One document (user agreement or privacy policy) in one language, as cached in AppDatabase under
 * language + docType; a bean without content carries the reason in errorInfo.
 */
public class ProtocolBean {
    public String language;
    public String content;
    public String version;
    public String errorInfo;
    /**
     * Neither isUpdateFlag nor errorInfo is written to the table, so a bean read back through
     * AgreementDao has false and null in them.
     */
    public boolean isUpdateFlag;
    private String languageAndCode;
    private String docType;

    public void setLanguageAndCode(String languageAndCode) {
        this.languageAndCode = languageAndCode;
    }

    public String getLanguageAndCode() {
        return languageAndCode;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public String getDocType() {
        return docType;
    }
}
