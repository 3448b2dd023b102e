/*
 * Receives the outcome of the channel chosen in the share dialog and records it on the
 * DCShareService reached through listener.outer.
 */
package com.dc.plugin_s_dianchu.core;

import android.text.TextUtils;

import com.dc.angry.base.task.IAwait;

/**
 * The result of the channel picked in the dialog, kept for the dialog's close (ShareRequestListener
 * onCancel): a success (an empty result counts as "1") or the error.
 */
class ChannelShareAwait implements IAwait<String> {

	final ShareRequestListener listener;

	ChannelShareAwait(ShareRequestListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSuccess(String result) {
		// Clearing the flag records that the picked item did answer.
		listener.outer.isClickedItem = false;
		listener.outer.mShareSuccessType = TextUtils.isEmpty(result) ? "1" : result;
	}

	@Override
	public void onError(Throwable e) {
		// Both outcomes clear the flag first.
		listener.outer.isClickedItem = false;
		listener.outer.mThrowable = e;
	}
}
