// Stand-in for the Weibo SDK (com.sina.weibo.sdk.api): the media part of a Weibo message.
package com.sina.weibo.sdk.api;

public class MediaObject {

    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public byte[] thumbData;
}
