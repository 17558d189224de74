/*
 * Stand-in for the Umeng social SDK (not served): not the real sign-in service. See UMSocialService.
 */
package com.umeng.socialize.controller;

/**
 * Hands out the social service for a descriptor.
 */
public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService(descriptor);
    }
}
