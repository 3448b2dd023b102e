/*
 * Keeps the current region in memory and mirrors it to default preferences, with the region id
 * also pushed to DeviceUtil. saveRegionInfo fills the cache and storage, getRegionInfo serves the
 * cache or lazily rebuilds it from the stored JSON, and removeRegionInfo clears both. The
 * convenience getters derive the id or name from getRegionInfo, with -1 or null when nothing is
 * stored. The three state methods are synchronized so the cache and stored copies change together.
 */
package com.dc.angry.game_gateway.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.dc.angry.abstraction.gateway.manager.IGatewayRegionInfoManager;
import com.dc.angry.api.gateway.IBaseGatewayService;
import com.dc.angry.utils.common.DeviceUtil;
import com.dc.angry.utils.sp.PreferManager;

/**
 * 游戏大区管理类
 */
public class RegionInfoManager implements IGatewayRegionInfoManager {

    public static RegionInfoManager instance = new RegionInfoManager();

    /**
     * In-memory cache; null means either nothing saved or not yet loaded from preferences.
     */
    private IBaseGatewayService.RegionInfo regionInfo;

    /**
     * 寻找新大区保存大区信息
     *
     * @param info 大区信息
     */
    @Override
    public synchronized void saveRegionInfo(IBaseGatewayService.RegionInfo info) {
        // Null input and input without a region name are ignored, leaving the previous region
        // untouched.
        if (info == null) {
            return;
        }
        if (TextUtils.isEmpty(info.regionName)) {
            return;
        }
        regionInfo = info;
        // The id goes into its own preference key and into DeviceUtil, while the whole object is
        // stored as JSON under "dcGameRegionName", which is what getRegionInfo reads back.
        PreferManager.useDefault().set("dcGameRegionId", regionInfo.regionId);

        DeviceUtil.putGameRegionId(regionInfo.regionId);

        PreferManager.useDefault().set("dcGameRegionName", JSON.toJSONString(info));
    }

    /**
     * 获取当前大区信息
     */
    @Override
    public synchronized IBaseGatewayService.RegionInfo getRegionInfo() {
        //如果有，返回
        if (regionInfo != null) {
            return regionInfo;
        }

        //从sp读大区信息
        String regionJson = (String) PreferManager.useDefault().get("dcGameRegionName", "");
        // Nothing stored means no region, so callers get null rather than an empty object.
        if (TextUtils.isEmpty(regionJson)) {
            return null;
        }

        //解析成对象
        regionInfo = JSON.parseObject(regionJson, IBaseGatewayService.RegionInfo.class);
        return regionInfo;
    }

    /**
     * 删除大区信息
     */
    @Override
    public synchronized void removeRegionInfo() {
        // Clears the cache and both preference keys; DeviceUtil receives -1, the same value
        // getCurrentRegionId returns when no region exists.
        regionInfo = null;
        PreferManager.useDefault().remove("dcGameRegionName", "");

        DeviceUtil.putGameRegionId(-1);
        PreferManager.useDefault().remove("dcGameRegionId", -1);
    }

    @Override
    public int getCurrentRegionId() {
        // Not synchronized itself, but the read goes through the synchronized getRegionInfo.
        IBaseGatewayService.RegionInfo regionInfo = getRegionInfo();
        if (regionInfo == null) {
            return -1;
        } else {
            return regionInfo.regionId;
        }
    }

    @Override
    public String getCurrentRegionName() {
        IBaseGatewayService.RegionInfo regionInfo = getRegionInfo();
        if (regionInfo == null) {
            return null;
        }
        return regionInfo.regionName;
    }

}
