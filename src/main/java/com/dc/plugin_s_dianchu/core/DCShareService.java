/*
 * Offers sharing through the dianchu dialog. share resets the per-share state, shows the dialog
 * with the channels that can serve this share, and gives the dialog a ShareRequestListener that
 * holds the task's await. The chosen channel reports back through ChannelShareAwait, which writes
 * isClickedItem, mShareSuccessType and mThrowable on this instance. A null ShareInfo fails at
 * once.
 */
package com.dc.plugin_s_dianchu.core;

import android.app.Activity;
import android.text.TextUtils;

import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IPackageInnerService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.plugin_s_dianchu.LocaleManager;
import com.dc.plugin_s_dianchu.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The share dialog: it lists the channels whose share service is present (and "download" for an
 * image), shares through the one picked, and ends when the dialog closes: "0" once an item was
 * picked and no result came back, else the channel's result, its error, or SHARE_THIRD_CANCEL.
 */
@ServiceProvider(value = IShareService.class, extra = "dianchu")
public class DCShareService implements IServiceLifecycle<Object>, IShareService {

    /**
     * share uses mAndroidService and mPackageInnerService, so both must be set before it runs.
     */
    IAndroidService mAndroidService;
    IDeviceService mDeviceService;
    IPackageInnerService mPackageInnerService;

    /**
     * Per-share state, written by ChannelShareAwait and cleared when a share starts, so a second
     * share started while a dialog is open wipes the first share's state.
     */
    boolean isClickedItem;
    String mShareSuccessType = "";
    Throwable mThrowable;

    @Override
    public void onServiceLoad(Object config) {
    }

    @Override
    public void onServiceStart() {
    }

    @Override
    public void onServiceUnload() {
    }

    @Override
    public ITask<String> share(ShareInfo info) {
        if (info == null) {
            return Tasker.error(ShareExFactory.SHARE_PARAM_ERROR.create());
        }
        // hookMap on an empty task passes its await to the callback, so the returned task stays
        // open until the listener completes it.
        return Tasker.empty().<String>hookMap((o, await) -> {
            Activity activity = mAndroidService.getActivity();
            // The state is reset before the dialog is shown, so the result of an earlier share
            // cannot leak into this one.
            isClickedItem = false;
            mShareSuccessType = "";
            mThrowable = null;
            LocaleManager.getInstance().showShareDialog(activity, channels(activity, info), info.shareData,
                    mPackageInnerService.getEngineLanguage(), activity.getResources().getConfiguration().orientation,
                    new ShareRequestListener(this, info, await));
        }).toTask();
    }

    /**
     * The items of R.array.share_list whose share service is registered ("weixin_friend" by
     * "weixin" and so on, as ShareRequestListener maps them), and "download" for an image.
     */
    private List<String> channels(Activity activity, ShareInfo info) {
        List<String> channels = new ArrayList<>();
        for (String type : activity.getResources().getStringArray(R.array.share_list)) {
            if ("download".equals(type)) {
                // Download is offered only for an image share with data, and the type matches in
                // any case, so "IMAGE" counts.
                if ("image".equalsIgnoreCase(info.shareType) && !TextUtils.isEmpty(info.shareData)) {
                    channels.add(type);
                }
            } else if (ServiceFinderProxy.findService(IShareService.class, serviceOf(type)) != null) {
                channels.add(type);
            }
        }
        return channels;
    }

    private static String serviceOf(String type) {
        // For example "qq_zone" looks up "qq"; names not listed here are looked up as they are.
        switch (type) {
            case "weixin_friend":
                return "weixin";
            case "qq_zone":
                return "qq";
            case "yyb_weixin_friend":
                return "tencent_weixin";
            case "yyb_qq_zone":
                return "tencent_qq";
            default:
                return type;
        }
    }
}
