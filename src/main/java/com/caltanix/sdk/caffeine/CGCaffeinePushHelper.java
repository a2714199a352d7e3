package com.caltanix.sdk.caffeine;

import android.content.Context;

import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.utils.LocalStorageUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What the FCM and ADM helpers share: push events to BI and the queue of campaign ids that wait
 * for a user id, both marked with the push platform.
 */
public abstract class CGCaffeinePushHelper {
    private final String platform;

    protected CGCaffeinePushHelper(String platform) {
        this.platform = platform;
    }

    public void caffeinePushEventReport(CGBi.BiSingleEventName eventName, HashMap<String, Object> extraInfo) {
        HashMap<String, Object> properties = new HashMap<>(extraInfo);
        properties.put("platform", platform);
        CGBi.sendSingleEvent(eventName, properties);
    }

    /**
     * Appends the campaign id to this platform's queue, a JSON array in local storage.
     */
    public synchronized void writeCustomQueue(Context context, String campaignId) {
        String key = platform + "_custom_queue";
        JSONArray queue;
        try {
            queue = new JSONArray(LocalStorageUtils.retrieve(context, key, "[]"));
        } catch (JSONException e) {
            queue = new JSONArray();
        }
        queue.put(campaignId);
        LocalStorageUtils.save(context, key, queue.toString());
    }
}
