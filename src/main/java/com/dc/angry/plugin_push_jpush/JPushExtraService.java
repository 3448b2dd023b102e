/*
 * Subclasses JCommonService without adding any behaviour of its own.
 */
package com.dc.angry.plugin_push_jpush;

import cn.jpush.android.service.JCommonService;

public class JPushExtraService extends JCommonService {

}
