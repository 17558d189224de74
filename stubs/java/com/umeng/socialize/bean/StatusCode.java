/*
 * Stand-in for the Umeng social SDK (not served): not the real sign-in service. See UMSocialService.
 */
package com.umeng.socialize.bean;

/**
 * Status codes the service reports to listeners.
 */
public class StatusCode {

    public static final int ST_CODE_SUCCESSED = 200;
}
