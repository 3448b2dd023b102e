/*
 * Declares SDK setup and queries. Three initialization variants return tasks completing with
 * AngryVoid, and the two migrate variants take either one provider or a from/to pair. Synchronous
 * getters and setters cover version, ids, payload, debug state, logging environment, language and
 * service lookup by type.
 */
package com.dc.angry.api.service.external;

import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.task.ITask;

import java.util.List;

public interface IPackageService {

    ITask<AngryVoid> initializeSDK();

    ITask<AngryVoid> initializeSDKWithMigrate(String provider);

    ITask<AngryVoid> initializeSDKWithMigrate2(String from, String to);

    String getSdkVersion();

    String getRetailId();

    String getPayload();

    String getAppKey();

    void setLogEnv(String env);

    boolean isDebug();

    boolean provideExitUI();

    void setGDPRPermission(Boolean bool);

    /**
     * The boxed Boolean return type, like setGDPRPermission's boxed parameter, admits null as a
     * third value besides true and false.
     */
    Boolean isServiceExists(String type, String name);

    List<String> getServiceProviders(String type);

    void setEngineLanguage(String language);
}
