/*
 * Describes one SDK event as a log record, built step by step by the nested Builder into a Gson
 * JsonObject. Some setters also copy their value into fields inherited from the base log bean
 * (module, eventName, errorCode, subModule, serviceName). The read methods then pull values back
 * out: getType, getLogLevel and getTag return single JSON properties, and getLogs joins several
 * values into one bracketed line. Missing JSON keys read as empty strings rather than null.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import android.text.TextUtils;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class CGEventReportLog extends CGBaseLogBean {
    /**
     * Returned by isSend; it starts true and no code in this class changes it.
     */
    private boolean isInnerSend = true;
    /**
     * Every setter writes into the same currentLog instance and returns this, so calls can be
     * chained in any order and a later call with the same key replaces the earlier JSON property.
     */
    public static class Builder {

        private CGEventReportLog currentLog = new CGEventReportLog();

        /**
         * Only the JSON object is created here, so module and eventName stay at their defaults
         * unless module() is called; eventName has no setter at all.
         */
        public Builder() {
            currentLog.mJsonObject = new JsonObject();
        }

        /**
         * The className goes under "call_stack_symbols", which getTag and the second field of
         * getLogs read back.
         */
        public Builder (String className, String module, String eventName) {
            currentLog.mJsonObject = new JsonObject();
            currentLog.module = module;
            currentLog.eventName = eventName;
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            currentLog.mJsonObject.addProperty("module", module);
        }

        /**
         * The enum name is stored under "config_etag" and becomes the fifth bracketed field in
         * getLogs.
         */
        public Builder eventType(CGLog.EventType type) {
            currentLog.mJsonObject.addProperty("config_etag", type.name());
            return this;
        }
        public Builder errorCode(int errorCode) {
            currentLog.errorCode = errorCode;
            currentLog.mJsonObject.addProperty("error_code", errorCode);
            return this;
        }

        public Builder logLevel(CGLog.LogLevel level) {
            currentLog.mJsonObject.addProperty("log_level", level.name());
            return this;
        }

        /**
         * A null type is stored as "", so getType returns "" both when this was never called and
         * when it was called with null.
         */
        public Builder logType(CGLog.LogType type) {
            currentLog.mJsonObject.addProperty("log_type", type != null ? type.name() : "");
            return this;
        }

        public Builder module(String module) {
            currentLog.module = module;
            currentLog.mJsonObject.addProperty("module", module);
            return this;
        }

        public Builder subModule(String subModule) {
            currentLog.subModule = subModule;
            currentLog.mJsonObject.addProperty("sub_module", subModule);
            return this;
        }

        public Builder className(String className) {
            currentLog.mJsonObject.addProperty("call_stack_symbols", className);
            return this;
        }

        /**
         * Stored under "target_user_id"; getLogs re-emits it under the key "attrs" in its trailing
         * JSON.
         */
        public Builder eventParams(String eventParams) {
            currentLog.mJsonObject.addProperty("target_user_id", eventParams);
            return this;
        }

        /**
         * Stored under "source_state"; getLogs re-emits it as "extra".
         */
        public Builder reservedParams(String reservedParams) {
            currentLog.mJsonObject.addProperty("source_state", reservedParams);
            return this;
        }

        /**
         * Stored under "current_state"; getLogs re-emits it as "error".
         */
        public Builder errorCause(String errorCause) {
            currentLog.mJsonObject.addProperty("current_state", errorCause);
            return this;
        }

        public Builder logs(String logs) {
            currentLog.mJsonObject.addProperty("log", logs);
            return this;
        }

        /**
         * Sets both serviceName, which is the third field of getLogs, and the "service_name" JSON
         * property.
         */
        public Builder methodName(String methodName) {
            currentLog.serviceName = methodName;
            currentLog.mJsonObject.addProperty("service_name", methodName);
            return this;
        }

        public Builder setHttpUrl(String httpUrl) {
            currentLog.mJsonObject.addProperty("http_url", httpUrl);
            return this;
        }

        /**
         * Returns the same object the setters wrote into, not a copy, so any setter called after
         * build still changes the built log.
         */
        public CGEventReportLog build() {
            return currentLog;
        }
    }

    @Override
    public String getParamsJson() {
        return mJsonObject.toString();
    }

    @Override
    public boolean isSend() {
        return isInnerSend;
    }

    @Override
    public String getType() {
        if (mJsonObject.has("log_type")) {
            return mJsonObject.get("log_type").getAsString();
        }
        return "";
    }

    @Override
    public String getTag() {
        return getString("call_stack_symbols");
    }

    @Override
    public String getLogLevel() {
        if (mJsonObject.has("log_level")) {
            return mJsonObject.get("log_level").getAsString();
        }
        return "";
    }

    /**
     * Fields come out in a fixed order: module, tag, service name, event name, event type, then a
     * JSON of the optional values. For example, with module "tools" and only logs("x") set, the
     * result is [tools][][][][][{"log":"x"}].
     */
    @Override
    public String getLogs() {
        final StringBuilder stringBuilder = new StringBuilder();
        appendField(stringBuilder, module);
        appendField(stringBuilder, getString("call_stack_symbols"));
        appendField(stringBuilder, serviceName);
        appendField(stringBuilder, eventName);
        appendField(stringBuilder, getString("config_etag"));
        JsonObject jsonObject = new JsonObject();

        final String targetUserId = getString("target_user_id");
        final String currentState = getString("current_state");
        final String sourceState = getString("source_state");
        final String log = getString("log");

        // Empty or missing values are left out of the nested JSON, so with none set the last field
        // is [{}].
        if (!TextUtils.isEmpty(targetUserId)) {
            jsonObject.addProperty("attrs", targetUserId);
        }

        if (!TextUtils.isEmpty(currentState)) {
            jsonObject.addProperty("error", currentState);
        }

        if (!TextUtils.isEmpty(sourceState)) {
            jsonObject.addProperty("extra", sourceState);
        }

        if (!TextUtils.isEmpty(log)) {
            jsonObject.addProperty("log", log);
        }

        appendField(stringBuilder, jsonObject.toString());
        return stringBuilder.toString();
    }

    /**
     * Maps a missing object, a missing key or a JSON null to "", so getLogs never appends the text
     * "null".
     */
    private String getString(String key) {
        if (null != mJsonObject && mJsonObject.has(key)) {
            JsonElement je = mJsonObject.get(key);
            if (null == je) {
                return "";
            } else if (je.isJsonNull()) {
                return "";
            }
            return je.getAsString();
        }
        return "";
    }

    /**
     * Wraps each value in square brackets, and a null value gives "[]", so the field positions
     * stay fixed even when values are absent.
     */
    private void appendField(StringBuilder stringBuilder, String appendStr) {
        stringBuilder.append('[');
        stringBuilder.append(null==appendStr?"":appendStr);
        stringBuilder.append(']');
    }
}
