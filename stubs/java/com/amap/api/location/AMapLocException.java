/*
 * Stand-in for the AMap location SDK (not served): the location comes from a setting, not the real
 * service. See LocationManagerProxy.
 */
package com.amap.api.location;

/**
 * The outcome of a fix; error code 0 means success (the only outcome the stand-in reports).
 */
public class AMapLocException {

    private final int mErrorCode;

    AMapLocException(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
