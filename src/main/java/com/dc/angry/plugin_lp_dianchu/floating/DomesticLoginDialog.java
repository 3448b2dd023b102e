/*
 * Opens the account-and-password screen in mode 0, so the name field starts empty.
 */
package com.dc.angry.plugin_lp_dianchu.floating;

/**
 * The chooser's "account login": account and password.
 */
public class DomesticLoginDialog extends AccountLoginDialog {
    public DomesticLoginDialog() {
        super(0);
    }
}
