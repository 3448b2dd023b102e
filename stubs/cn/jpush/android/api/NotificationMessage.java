// Stand-in for the JPush client SDK (cn.jpush.android.api): a notification the user opened.
package cn.jpush.android.api;

/**
 * Empty, unlike JPush's class, which carries the message's fields.
 */
public class NotificationMessage {
}
