/*
 * Each setter reports one kind of event; ad show and click name an ad unit and an id, and
 * getDeviceId returns the tracker's device id.
 */
package com.dc.angry.api.service.external;

/**
 * Reyun TrackingIO attribution for the game: login, payment, custom and ad events.
 */
public interface ITrackingIO {

    void setLoginWithAccountID(String name);

    void setPayment(String productID, String productName, String currencyType, float currencyAmount);

    void setEvent(String event);

    void onAdShow(String adUnit, String id);

    void onAdClick(String adUnit, String id);

    String getDeviceId();
}
