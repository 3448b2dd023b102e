/*
 * Adds no code; gives AngryWxEntryActivity the wxapi.WXEntryActivity name that WeChat calls back.
 */
package com.wang.jiaowowansuiye.wxapi;

import com.dc.angry.plugin_lp_wechat.AngryWxEntryActivity;

public class WXEntryActivity extends AngryWxEntryActivity {
}
