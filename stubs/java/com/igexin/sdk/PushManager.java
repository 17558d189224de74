/*
 * Stand-in for the Getui push SDK (not served): not the real push service. Nothing is sent or
 * received; the bound alias and the last feedback receipt are only kept in memory, where tests can
 * read them (getAlias(), lastFeedback()).
 */
package com.igexin.sdk;

import android.content.Context;

/**
 * The push client: alias binding and message receipts.
 */
public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    private static String sAlias;
    private static String sLastFeedback;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the push client; the stand-in has no service to start.
     */
    public void initialize(Context context) {
    }

    /**
     * Binds this device to an alias (the app uses the account token).
     */
    public boolean bindAlias(Context context, String alias) {
        synchronized (PushManager.class) {
            sAlias = alias;
        }
        return true;
    }

    /**
     * Unbinds the alias; answers false when it is not the bound one.
     */
    public boolean unBindAlias(Context context, String alias) {
        synchronized (PushManager.class) {
            if (alias == null || !alias.equals(sAlias)) {
                return false;
            }
            sAlias = null;
            return true;
        }
    }

    /**
     * Records the receipt of a pass-through message as "taskid,messageid,actionid".
     */
    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        synchronized (PushManager.class) {
            sLastFeedback = taskid + "," + messageid + "," + actionid;
        }
        return taskid != null && messageid != null;
    }

    /** The alias now bound, or null (for tests). */
    public static synchronized String getAlias() {
        return sAlias;
    }

    /** The last receipt as "taskid,messageid,actionid", or null (for tests). */
    public static synchronized String lastFeedback() {
        return sLastFeedback;
    }
}
