package com.dc.angry.abstraction.gateway.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayRouteRegionData {


    @JSONField(name = "Region")
    private String regionName;

    @JSONField(name = "LogicalRegionId")
    private int regionId;

    @JSONField(name = "Sources")
    private List<GatewayProtocolWiringData> sources;

    private Map<ProtocolType, GatewayProtocolWiringData> mSourceItemMap = new HashMap<>();

    /**
     * Returns the first source whose Protocol equals the enum name, or null. Hits are cached and
     * misses are not, so an absent protocol rescans on each call. setSources does not clear the
     * cache.
     */
    public GatewayProtocolWiringData getSourceItem(ProtocolType protocolType) {
        GatewayProtocolWiringData sourceItem = mSourceItemMap.get(protocolType);
        if (sourceItem == null && sources != null && !sources.isEmpty()) {
            for (GatewayProtocolWiringData source : sources) {
                if (protocolType.name().equals(source.getProtocol())) {
                    sourceItem = source;
                    mSourceItemMap.put(protocolType, sourceItem);
                    break;
                }
            }
        }
        return sourceItem;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }


    public List<GatewayProtocolWiringData> getSources() {
        return sources;
    }

    public void setSources(List<GatewayProtocolWiringData> sources) {
        this.sources = sources;
    }
}
