/*
 * Stand-in for the Umeng social SDK (not served): not the real sign-in service. See UMSocialService.
 */
package com.umeng.socialize.exception;

/**
 * A failed social request (the stand-in never fails, so it never reports one).
 */
public class SocializeException extends RuntimeException {
}
