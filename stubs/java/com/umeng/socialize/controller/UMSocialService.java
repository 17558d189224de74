/*
 * Stand-in for the Umeng social SDK (not served): not the real sign-in service. No platform is
 * contacted: every request answers at once, on the caller's thread, with success and a stand-in
 * identity whose uid comes from the Java system property "social.uid" (default "stand-in-uid"),
 * screen_name "stand-in user" and an empty profile_image_url.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.StatusCode;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.HashMap;
import java.util.Map;

/**
 * Third-party sign-in: authorise, read the user's profile, and sign out (delete the authorisation).
 */
public class UMSocialService {

    private static final String UID_PROPERTY = "social.uid";
    private static final String DEFAULT_UID = "stand-in-uid";

    private final SocializeEntity mEntity = new SocializeEntity();

    UMSocialService(String descriptor) {
    }

    /**
     * Authorises the app on the platform; the result holds "uid".
     */
    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        Bundle value = new Bundle();
        value.putString("uid", standInUid());
        listener.onComplete(value, platform);
    }

    /**
     * Reads the signed-in user's profile: "uid", "screen_name" and "profile_image_url".
     */
    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        listener.onStart();
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("uid", standInUid());
        info.put("screen_name", "stand-in user");
        info.put("profile_image_url", "");
        listener.onComplete(StatusCode.ST_CODE_SUCCESSED, info);
    }

    /**
     * Removes the platform's authorisation (sign-out).
     */
    public void deleteOauth(Context context, SHARE_MEDIA platform, SocializeListeners.SocializeClientListener listener) {
        listener.onStart();
        listener.onComplete(StatusCode.ST_CODE_SUCCESSED, mEntity);
    }

    private static String standInUid() {
        String uid = System.getProperty(UID_PROPERTY);
        return uid == null || uid.length() == 0 ? DEFAULT_UID : uid;
    }
}
