/*
 * Immutable value for one dialog entry: the share type reported on selection, an icon resource id
 * and the label shown.
 */
package com.dc.plugin_s_dianchu.core;

/**
 * One channel of the share dialog.
 */
public class ShareItem {
    /**
     * This string is what ShareListener.onItemSelected receives when the entry is tapped.
     */
    public final String shareType;
    public final int iconRes;
    public final String label;

    public ShareItem(String shareType, int iconRes, String label) {
        this.shareType = shareType;
        this.iconRes = iconRes;
        this.label = label;
    }
}
