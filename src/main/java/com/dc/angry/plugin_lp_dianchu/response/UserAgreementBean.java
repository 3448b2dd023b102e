package com.dc.angry.plugin_lp_dianchu.response;

/**
 * The document service's answer to sdk/GetDocumentUrl, as the agreement service reads it.
 */
public class UserAgreementBean extends com.dc.angry.plugin_dc_protocol.bean.UserAgreementBean {
}
