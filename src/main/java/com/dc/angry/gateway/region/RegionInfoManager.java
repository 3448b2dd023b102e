/*
 * Keeps the current gateway region both in memory and in the default preferences under
 * "dcRegionName", stored as a JSON string. Saving writes both copies, while reading returns the
 * in-memory copy or parses the stored JSON on first use. The id and name getters are built on that
 * read. Save, read and remove are synchronized on the shared instance.
 */
package com.dc.angry.gateway.region;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.dc.angry.abstraction.gateway.manager.IGatewayRegionInfoManager;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.utils.sp.PreferManager;

public class RegionInfoManager implements IGatewayRegionInfoManager {
    public static RegionInfoManager instance = new RegionInfoManager();
    private IBaseGatewayService.RegionInfo regionInfo;

    @Override
    public synchronized void saveRegionInfo(IBaseGatewayService.RegionInfo regionInfo) {
        // A null region, or one with an empty name, is ignored, and the cached and stored values
        // stay as they were.
        if (regionInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(regionInfo.regionName)) {
            return;
        }
        this.regionInfo = regionInfo;
        PreferManager.useDefault().set("dcRegionName", JSON.toJSONString(regionInfo));
    }

    @Override
    public synchronized IBaseGatewayService.RegionInfo getRegionInfo() {
        // Once a region is cached, preferences are not read again until removeRegionInfo clears
        // it.
        if(this.regionInfo != null){
            return this.regionInfo;
        }
        String regionJson = (String) PreferManager.useDefault().get("dcRegionName", "");
        if (TextUtils.isEmpty(regionJson)) {
            return null;
        }
        // If parsing fails, the stored entry is set to empty so later reads return null without
        // parsing again; the field stays null and is returned.
        try {
            this.regionInfo = JSON.parseObject(regionJson, IBaseGatewayService.RegionInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
            PreferManager.useDefault().set("dcRegionName", "");
        }
        return this.regionInfo;
    }

    @Override
    public synchronized void removeRegionInfo() {
        this.regionInfo = null;
        PreferManager.useDefault().remove("dcRegionName", "");
    }

    @Override
    public int getCurrentRegionId() {
        IBaseGatewayService.RegionInfo regionInfo = this.getRegionInfo();
        if(null == regionInfo){
            // -1 means no region is saved.
            return -1;
        }
        return regionInfo.regionId;
    }

    @Override
    public String getCurrentRegionName() {
        IBaseGatewayService.RegionInfo regionInfo = this.getRegionInfo();
        if(null == regionInfo){
            return null;
        }
        return regionInfo.regionName;
    }
}
