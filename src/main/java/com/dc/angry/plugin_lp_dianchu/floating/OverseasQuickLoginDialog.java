/*
 * Adds nothing to QuickLoginDialog; both constructors pass straight through, with or without the
 * closable flag.
 */
package com.dc.angry.plugin_lp_dianchu.floating;

/**
 * The login chooser outside the Chinese mainland; its choices are the social services registered.
 */
public class OverseasQuickLoginDialog extends QuickLoginDialog {
    public OverseasQuickLoginDialog() {
        super();
    }

    public OverseasQuickLoginDialog(boolean closable) {
        super(closable);
    }
}
