/*
 * Builds a plain log bean by writing the tag, module, level and text into its JSON object, under
 * the keys that CGBaseLogBean reads back.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.google.gson.JsonObject;

/**
 * A plain log line with tag, module and level, for the terminal only.
 */
public class CGNormalReportLog extends CGBaseLogBean {
    public static class Builder {

        private final CGNormalReportLog currentLog = new CGNormalReportLog();

        public Builder(String tag, String module) {
            currentLog.mJsonObject = new JsonObject();
            currentLog.module = module;
            // The tag is stored under call_stack_symbols because that is the key getTag reads.
            currentLog.mJsonObject.addProperty("call_stack_symbols", tag);
            currentLog.mJsonObject.addProperty("module", module);
        }

        public Builder logLevel(CGLog.LogLevel level) {
            currentLog.mJsonObject.addProperty("log_level", level.name());
            return this;
        }

        public Builder logs(String logs) {
            currentLog.mJsonObject.addProperty("log", logs);
            return this;
        }

        public CGNormalReportLog build() {
            // Returns the same instance the builder keeps filling, so builder calls made after
            // build still change this log.
            return currentLog;
        }
    }
}
