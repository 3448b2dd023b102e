/*
 * Shares links and images to Weibo through the Weibo SDK and turns the SDK's asynchronous
 * callbacks into an ITask result. onServiceLoad stores the config. onServiceStart creates and
 * registers the IWBAPI after the agree-protocol event and forwards activity results to it. share
 * checks the ShareInfo, builds a WeiboMultiMessage and sends it, parking its await in
 * mShareAwaitManager. The onComplete, onError and onCancel callbacks, and init failure in
 * WeiboInitListener, settle that await.
 */
package com.dc.angry.plugin_s_weibo;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;
import com.dc.angry.api.service.IServiceLifecycle;
import com.dc.angry.api.service.external.IShareService;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.arch.manager.AbstractAwaitManager;
import com.dc.angry.base.global.constants.CONST_ERROR;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.log.Agl;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

@ServiceProvider(value = IShareService.class, extra = "weibo")
public class WeiboShareService implements IServiceLifecycle<WeiboShareService.Config>,
        IShareService, WbShareCallback {

    /**
     * Set by onServiceLoad; the agree-protocol subscriber reads its key, redirect URL and scope.
     */
    private Config config;
    IAndroidService mAndroidService;
    /**
     * Null until the agree-protocol subscriber runs; share and the activity-result handler both
     * check for null before using it.
     */
    private IWBAPI mWBAPI;

    /**
     * Target decoded size in bytes; larger images are downsampled before sending.
     */
    private static final int WEIBO_IMAGE_MAX = 2 * 1024 * 1024;
    /**
     * Hard limit on the estimated decoded size in bytes; larger images are rejected.
     */
    private static final int SHARE_IMAGE_MAX = 10 * 1024 * 1024;

    /**
     * Holds the await of the share in progress so the SDK callbacks can settle it; makeException
     * gives the manager a SHARE_UNKNOWN error with the share_await_not_exhaust code.
     */
    final AbstractAwaitManager<String> mShareAwaitManager = new AbstractAwaitManager<String>() {
        @Override
        public Throwable makeException() {
            return ShareExFactory.SHARE_UNKNOWN.create(
                    CONST_ERROR.code_sub.share_await_not_exhaust);
        }
    };


    @Override
    public void onServiceLoad(Config config) {
        this.config = config;
    }

    @Override
    public void onServiceStart() {
        // Each emission creates a new IWBAPI and registers it with the application context and the
        // config's key, redirect URL and scope.
        mAndroidService.getLifeCycle().getOnAgreeProtocol().subscribe((mock -> {
            // 创建微博 SDK 接口实例
            AuthInfo mAuthInfo = new AuthInfo(mAndroidService.getApplication(),
                    config.mAppKey, config.mRedirectUrl, config.mScope);
            mWBAPI = WBAPIFactory.createWBAPI(mAndroidService.getApplication());
            mWBAPI.registerApp(mAndroidService.getApplication(), mAuthInfo,
                    new WeiboInitListener(this));
        }));
        // Activity results go to the SDK, which reports share outcomes back through this object's
        // WbShareCallback methods; results that arrive before init are dropped.
        mAndroidService.getLifeCycle().getOnActivityResult().subscribe((item) -> {
            if (mWBAPI != null) {
                mWBAPI.doResultIntent(item.getItem3(), this);
            }
        });
    }

    @Override
    public ITask<String> share(final ShareInfo info) {
        // A null info fails at once with SHARE_PARAM_ERROR, before any await is registered.
        if (info == null) {
            return Tasker.error(ShareExFactory.SHARE_PARAM_ERROR.create());
        }
        // Before the agree-protocol init has created mWBAPI, the share fails as not installed.
        if (mWBAPI == null || !mWBAPI.isWBAppInstalled()) {
            return Tasker.error(ShareExFactory.SHARE_THIRD_ERROR.create(
                    CONST_ERROR.code_sub.share_client_not_installed));
        }

        return Tasker.<String>empty()
                .<String>hookMap((mock, await) -> {
                    // The await is pushed before any checks, so each early return below has to
                    // settle it through withError rather than just return.
                    mShareAwaitManager.push(await);
                    // 创建微博分享消息对象
                    WeiboMultiMessage mWeiboMultiMessage = new WeiboMultiMessage();
                    // shareType is compared ignoring case: link and image are handled, and
                    // anything else, including null, fails with SHARE_PARAM_ERROR.
                    if ("link".equalsIgnoreCase(info.shareType)) {
                        WebpageObject mediaObject = new WebpageObject();
                        // A random UUID gives each webpage object a new identifier.
                        mediaObject.identify = UUID.randomUUID().toString();
                        mediaObject.title = info.title;
                        mediaObject.description = info.desc;
                        mediaObject.actionUrl = info.shareData;

                        Resources mResources = mAndroidService.getActivity().getResources();
                        // The thumbnail is the ic_launcher drawable, looked up by name in the
                        // current activity's package.
                        int id = mResources.getIdentifier(
                                "ic_launcher",
                                "drawable",
                                mAndroidService.getActivity().getPackageName()
                        );
                        Bitmap bmp = BitmapFactory.decodeResource(mResources, id);
                        ByteArrayOutputStream os = null;
                        try {
                            os = new ByteArrayOutputStream();
                            // JPEG at quality 85 keeps the thumbnail small; if compression throws,
                            // the message is still sent, only without thumbData.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 85, os);
                            mediaObject.thumbData = os.toByteArray();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        mWeiboMultiMessage.mediaObject = mediaObject;

                    } else if ("image".equalsIgnoreCase(info.shareType)) {
                        // In this branch shareData is a file path, while in link mode it is the
                        // target URL.
                        File mImageFile = new File(info.shareData);
                        if (!mImageFile.exists()) {
                            mShareAwaitManager.withError(
                                    ShareExFactory.SHARE_PARAM_ERROR.create(
                                            CONST_ERROR.code_sub.share_file_not_exist
                                    ));
                            return;
                        }
                        ImageObject imageObject = new ImageObject();
                        // 获取Bitmap大小.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds set, the first decodeFile only fills outWidth
                        // and outHeight and allocates no bitmap.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(info.shareData, options);
                        // 获取Bitmap大小;
                        long imgSize = options.outWidth * options.outHeight * 2;
                        // imgSize counts 2 bytes per pixel to match RGB_565. A zero or unknown
                        // (-1, not an image) width or height fails with 812002, and anything above
                        // SHARE_IMAGE_MAX fails with 812003.
                        if (options.outWidth <= 0 || options.outHeight <= 0) {
                            mShareAwaitManager.withError(
                                    ShareExFactory.SHARE_PARAM_ERROR.create(
                                            812002
                                    ));
                            return;
                        }
                        if (imgSize > SHARE_IMAGE_MAX) {
                            mShareAwaitManager.withError(
                                    ShareExFactory.SHARE_PARAM_ERROR.create(
                                            CONST_ERROR.code_sub.share_file_too_large
                                    ));
                            return;
                        }
                        Agl.d("weibo before bitmap getByteCount %s", imgSize);
                        // Full decoding is switched back on for the second pass, which reuses the
                        // same options, so RGB_565 and any inSampleSize apply.
                        options.inJustDecodeBounds = false;
                        // Example: 2000x1500 gives 6,000,000 bytes. Divided by 2,097,152 that is
                        // 2.86, its square root is about 1.69, so inSampleSize is 2 and a
                        // 1000x750 bitmap of about 1,500,000 bytes is decoded. A 4000x3000 image
                        // (24,000,000 bytes) was already rejected above.
                        if (imgSize > WEIBO_IMAGE_MAX) {
                            options.inSampleSize =
                                    (int) Math.ceil(
                                            Math.sqrt((double) imgSize / WEIBO_IMAGE_MAX)
                                    );

                        }
                        Bitmap image = BitmapFactory.decodeFile(info.shareData, options);
                        Agl.d("weibo after bitmap getByteCount %s", image.getByteCount());
                        imageObject.setImageData(image);
                        // Recycle frees the pixel memory once the bitmap has been handed to the
                        // ImageObject.
                        image.recycle();
                        // The description goes out as the text that accompanies the image post.
                        TextObject textObject = new TextObject();
                        textObject.text = info.desc;

                        mWeiboMultiMessage.textObject = textObject;
                        mWeiboMultiMessage.imageObject = imageObject;
                    } else {
                        mShareAwaitManager.withError(ShareExFactory.SHARE_PARAM_ERROR.create());
                        return;
                    }

                    // 发送消息
                    mWBAPI.shareMessage(mAndroidService.getActivity(), mWeiboMultiMessage, true);

                })
                .doOnError(ex -> {
                    // Errors that are already ShareEx pass through unchanged; any other exception
                    // is wrapped as SHARE_UNKNOWN with the original as its cause.
                    if (ex instanceof ShareEx) {
                        return Tasker.error(ex);
                    }
                    return Tasker.error(ShareExFactory.SHARE_UNKNOWN.create(ex));
                })
                .toTask();
    }


    @Override
    public void onComplete() {
        Agl.d("weibo share onComplete");
        // A successful share resolves the pending task with the string "1".
        mShareAwaitManager.withSuccess("1");
    }

    @Override
    public void onError(UiError uiError) {
        // Code, message and detail are joined with no separators for the log only; the error
        // itself carries the code and message.
        Agl.d("weibo share onError %s", uiError.errorCode + uiError.errorMessage
                + uiError.errorDetail);
        mShareAwaitManager.withError(
                ShareExFactory.SHARE_THIRD_ERROR.create(
                        null,
                        uiError.errorCode,
                        uiError.errorMessage
                ));
    }

    @Override
    public void onCancel() {
        Agl.d("weibo share onCancel");
        // User cancellation is reported as a SHARE_THIRD_CANCEL error, not as a success.
        mShareAwaitManager.withError(
                ShareExFactory.SHARE_THIRD_CANCEL.create());
    }

    @Override
    public void onServiceUnload() {

    }

    /**
     * Weibo app credentials. The JSON names APP_KEY, REDIRECT_URL and SCOPE map to the constructor
     * parameters, and the final fields cannot change after load.
     */
    static class Config {
        private final String mAppKey;
        private final String mRedirectUrl;
        private final String mScope;

        @JSONCreator
        Config(@JSONField(name = "APP_KEY") String mAppKey,
               @JSONField(name = "REDIRECT_URL") String mRedirectUrl,
               @JSONField(name = "SCOPE") String mScope) {
            this.mAppKey = mAppKey;
            this.mRedirectUrl = mRedirectUrl;
            this.mScope = mScope;
        }
    }
}
