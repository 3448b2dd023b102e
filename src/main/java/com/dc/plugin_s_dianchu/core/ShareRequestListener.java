/*
 * Bridges the share dialog to the channel services for one request. On selection it maps the
 * dialog's share type to a channel service name plus a shareScene, then looks that service up and
 * starts the share. It keeps all its result state on the outer DCShareService (isClickedItem,
 * mShareSuccessType, mThrowable). onCancel reads that state to decide what the awaiter finally
 * receives. Permission requests are delegated to the device service that the provider injected
 * into the outer service.
 */
package com.dc.plugin_s_dianchu.core;

import android.text.TextUtils;

import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.base.task.IAwait;
import com.dc.plugin_s_dianchu.util.Notifier;

import java.util.List;

/**
 * Listener for one share request; it resolves the awaiter once, from onCancel.
 */
class ShareRequestListener implements ShareListener {

	/**
	 * The outer service holds the state shared with onCancel and the injected services; a null
	 * mAndroidService or mDeviceService would fail here with NullPointerException.
	 */
	final DCShareService outer;
	/**
	 * The caller's ShareInfo is mutated in place: shareScene is written before the channel sees
	 * it.
	 */
	final IShareService.ShareInfo shareInfo;
	final IAwait awaiter;

	ShareRequestListener(DCShareService outer, IShareService.ShareInfo shareInfo, IAwait awaiter) {
		this.outer = outer;
		this.shareInfo = shareInfo;
		this.awaiter = awaiter;
	}

	/**
	 * Sets shareScene to 0 or 1 and rewrites friend/zone types to the base service name, e.g.
	 * "qq_zone" becomes "qq" with scene 1. Unlisted types pass through with shareScene unchanged.
	 * "download" is handled by the dialog itself.
	 */
	@Override
	public void onItemSelected(String shareType) {
		// This is set before the "download" check, so even a download tap makes a later cancel
		// succeed with "0".
		outer.isClickedItem = true;
		if ("download".equals(shareType)) {
		} else {
			if ("weixin_friend".equals(shareType)) {
				this.shareInfo.shareScene = 1;
				shareType = "weixin";
			} else if ("weixin".equals(shareType)) {
				this.shareInfo.shareScene = 0;
			} else if ("qq".equals(shareType)) {
				this.shareInfo.shareScene = 0;
			} else if ("qq_zone".equals(shareType)) {
				this.shareInfo.shareScene = 1;
				shareType = "qq";
			} else if ("tencent_weixin".equals(shareType)) {
				this.shareInfo.shareScene = 0;
			} else if ("yyb_weixin_friend".equals(shareType)) {
				this.shareInfo.shareScene = 1;
				shareType = "tencent_weixin";
			} else if ("tencent_qq".equals(shareType)) {
				this.shareInfo.shareScene = 0;
			} else if ("yyb_qq_zone".equals(shareType)) {
				this.shareInfo.shareScene = 1;
				shareType = "tencent_qq";
			}

			// The lookup uses the rewritten name, so "yyb_weixin_friend" finds the service
			// registered as "tencent_weixin", with shareScene 1.
			IShareService channelService = ServiceFinderProxy.findService(IShareService.class, shareType);
			// isClickedItem is already true here, so a later cancel still reports "0".
			if (channelService == null) {
				Notifier.show("The social login does not exist", this.outer.mAndroidService.getActivity());
				return;
			}

			this.outer.isClickedItem = true;
			// This listener is handed to ChannelShareAwait, so the channel's outcome can reach the
			// outer service's state.
			channelService.share(this.shareInfo).await(new ChannelShareAwait(this));
		}

	}

	/**
	 * Any item click makes cancel report "0". Otherwise a stored success type or error is reported
	 * once and then cleared; with neither, a third-party cancel error is raised.
	 */
	@Override
	public void onCancel() {
		if (this.outer.isClickedItem) {
			awaiter.onSuccess("0");
		} else {
			// The stored success type is cleared after it is reported, so a second cancel on the
			// same state does not repeat it.
			if (!TextUtils.isEmpty(this.outer.mShareSuccessType)) {
				awaiter.onSuccess(this.outer.mShareSuccessType);
				this.outer.mShareSuccessType = "";
			} else if (this.outer.mThrowable != null) {
				awaiter.onError(this.outer.mThrowable);
				this.outer.mThrowable = null;
			} else {
				this.outer.mShareSuccessType = "";
				awaiter.onError(IShareService.ShareExFactory.SHARE_THIRD_CANCEL.create());
			}
		}
	}

	@Override
	public void requestPermission(List<String> permissions, final PermissionCallback callback) {
		// The method reference adapts PermissionCallback to the device service's callback, and the
		// granted flag is forwarded unchanged.
		this.outer.mDeviceService.requestPermission(permissions, callback::isGranted);
	}
}
