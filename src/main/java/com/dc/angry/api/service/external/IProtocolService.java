/*
 * Declares display of the user agreement and privacy policy, either from a given Activity, without
 * one, or in a no-translucent Activity variant. It also declares home-page and open-bidding
 * screens whose tasks resolve to a ProtocolShowResult, plus game id and publisher getters.
 */
package com.dc.angry.api.service.external;

import android.app.Activity;

import com.dc.angry.base.task.ITask;

public interface IProtocolService {
    void showPrivacyPolicyFormActivity(Activity activity);

    void showUserAgreementFormActivity(Activity activity);

    void showUserAgreement();

    void showPrivacyPolicy();

    void showUserAgreementNoTranslucent(Activity activity);

    void showPrivacyPolicyNoTranslucent(Activity activity);

    ITask<ProtocolShowResult> showHomePage();

    ITask<ProtocolShowResult> showOpenBidding();

    String getGameId();

    String getPublisher();

    /**
     * A plain mutable holder in which isAccept starts false and versionFlag starts at 0 until an
     * implementation sets them.
     */
    class ProtocolShowResult {
        public boolean isAccept;
        public int versionFlag;
    }
}
