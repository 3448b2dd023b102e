// Stand-in for the Weibo SDK (com.sina.weibo.sdk.api): the message to share.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public MediaObject mediaObject;
    public TextObject textObject;
    public ImageObject imageObject;
}
