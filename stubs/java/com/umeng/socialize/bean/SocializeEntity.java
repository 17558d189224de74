/*
 * Stand-in for the Umeng social SDK (not served): not the real sign-in service. See UMSocialService.
 */
package com.umeng.socialize.bean;

/**
 * The social session a service reports to its listeners; the app only receives it, and the
 * stand-in keeps nothing in it.
 */
public class SocializeEntity {
}
