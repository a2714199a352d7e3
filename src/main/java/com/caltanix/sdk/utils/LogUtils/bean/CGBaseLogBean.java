/*
 * Each getter reads one string value from mJsonObject through readString, under a fixed key such
 * as "log_type" or "log". getParamsJson serializes the whole object instead. The base entry
 * reports isSend as false unless a subclass overrides it.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A log entry whose values sit in a JSON object under fixed keys; subclasses build it.
 */
public abstract class CGBaseLogBean {
    public static final String CAFFEINE_MODULE = "caffeine";

    protected JsonObject mJsonObject;
    protected String module;
    protected String subModule;
    protected String eventName;
    protected String serviceName;
    protected int errorCode;

    public String getParamsJson() {
        return mJsonObject.toString();
    }

    public boolean isSend() {
        return false;
    }

    public String getType() {
        return readString("log_type");
    }

    public String getTag() {
        return readString("call_stack_symbols");
    }

    public String getLogLevel() {
        return readString("log_level");
    }

    public String getLogs() {
        return readString("log");
    }

    /**
     * Returns "" when mJsonObject is unset, the key is absent or its value is JSON null, so the
     * four getters never return null.
     */
    protected String readString(String key) {
        JsonElement value = mJsonObject != null ? mJsonObject.get(key) : null;
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
