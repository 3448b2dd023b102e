/*
 * Adds no code; reuses AngryWxEntryActivity under the WXPayEntryActivity name used for WeChat Pay
 * callbacks.
 */
package com.wang.jiaowowansuiye.wxapi;

import com.dc.angry.plugin_lp_wechat.AngryWxEntryActivity;

public class WXPayEntryActivity extends AngryWxEntryActivity {
}
