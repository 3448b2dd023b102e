// Stand-in for the maker's agreement library (com.dc.plugin_protocol.action): what the user did in the dialog.
package com.dc.plugin_protocol.action;

public interface IPrivacyListener {

    void agree();

    void refuse();

    void showUserAgreement();

    void showPrivacyPolicy();
}
