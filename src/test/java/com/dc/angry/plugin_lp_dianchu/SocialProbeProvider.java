package com.dc.angry.plugin_lp_dianchu;

import android.app.Activity;

import com.dc.angry.api.service.external.ISocialLoginService;
import com.dc.angry.base.apt.api.IGenProvider;
import com.dc.angry.base.apt.meta.ServiceProviderMetadata;
import com.dc.angry.base.arch.action.Action0;
import com.dc.angry.base.global.InitialType;
import com.dc.angry.base.global.InstanceProvider;
import com.dc.angry.base.proxy.IUserStateListener;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;

import java.util.ArrayList;

/**
 * A social login service "google" for the chooser's tests: it signs in at once as one user.
 */
public class SocialProbeProvider implements IGenProvider {

    public static class ProbeSocialLogin implements ISocialLoginService {
        int logouts;

        @Override
        public ITask<UidAndToken> login(Activity activity) {
            UidAndToken answer = new UidAndToken("105", "google-user-7", "google-token");
            answer.getUserInfo().setUserEmail("seven@example.com");
            return Tasker.success(answer);
        }

        @Override
        public void logout(Activity activity) {
            logouts++;
        }

        @Override
        public UidAndToken getLoginInfo() {
            return null;
        }

        @Override
        public boolean isTourist() {
            return false;
        }

        @Override
        public Action0 registerUserStateListener(IUserStateListener listener) {
            return () -> { };
        }
    }

    @Override
    public ServiceProviderMetadata[] init() {
        InstanceProvider<ProbeSocialLogin> ip = new InstanceProvider<>(ProbeSocialLogin::new);
        return new ServiceProviderMetadata[]{new ServiceProviderMetadata() {
            {
                path = "";
                serviceType = ISocialLoginService.class;
                extra = "google";
                serviceGetter = ip::getSingleTon;
                initialType = InitialType.JUST;
                serviceFindings = new ArrayList<>();
                onLoadAction = (o, manager) -> { };
                onStartAction = o -> { };
                onUnloadAction = o -> { };
            }
        }};
    }
}
