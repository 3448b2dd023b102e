package com.dc.angry.abstraction.gateway.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * Top-level route data, read from the keys RegionRouteData, Region and Guide. The list getter
 * returns the stored list, which may be null.
 */
public class GatewayRouteEntireData {
    @JSONField(name = "RegionRouteData")
    private List<GatewayRouteRegionData> routeItemDataList;

    @JSONField(name = "Region")
    private String region;
    @JSONField(name = "Guide")
    private String guide;


    public List<GatewayRouteRegionData> getRouteItemDataList() {
        return this.routeItemDataList;
    }

    public void setRouteItemDataList(List<GatewayRouteRegionData> routeItemData) {
        this.routeItemDataList = routeItemData;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getGuide() {
        return guide;
    }

    public void setGuide(String guide) {
        this.guide = guide;
    }
}
