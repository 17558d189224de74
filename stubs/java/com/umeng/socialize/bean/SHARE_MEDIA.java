/*
 * Stand-in for the Umeng social SDK (not served): not the real sign-in service. See UMSocialService.
 */
package com.umeng.socialize.bean;

/**
 * The third-party platforms the app signs in with; the app stores name() as "third_part".
 */
public enum SHARE_MEDIA {
    QQ, WEIXIN, SINA
}
