/*
 * Mutable record for one behaviour event. The constructors set only the page, or the page, request
 * path, type and id, and leave every other field at its default.
 */
package com.dc.angry.plugin_lp_dianchu.behavior;

/**
 * One behaviour record; fastjson writes its public fields into the logged event.
 */
public class BehaviorBean {
    /**
     * String fields start empty, not null, so fastjson writes every key when it serializes the
     * record.
     */
    public String behavior_id = "";
    public String behaviorType = "";
    public String behaviorStatus = "";
    public String behaviorEvent = "";
    public String loginAndPayType = "";
    public String account = "";
    public String errorMsg = "";
    public String page_id = "";
    public String requestPath = "";
    /**
     * The numeric step and trace fields stay zero until set.
     */
    public int singleStep;
    public int totalStep;
    public long traceId;

    public BehaviorBean() {
    }

    public BehaviorBean(String pageId) {
        this.page_id = pageId;
    }

    public BehaviorBean(String pageId, String requestPath, String type, String behaviorId) {
        this.page_id = pageId;
        this.requestPath = requestPath;
        this.behaviorType = type;
        this.behavior_id = behaviorId;
    }
}
