/*
 * Pins the text and JSON that log and model beans produce: the bracketed layout of an event report
 * log, and the field-named JSON of the age-compliance and short-link beans, including values the
 * tests never set.
 */
package com.caltanix.sdk.model;

import static org.junit.Assert.assertEquals;

import com.caltanix.sdk.marketing.adjust.deeplink.ShortDynamicLinkBean;
import com.caltanix.sdk.model.compliancesuite.CGGlobalAgeComplianceResult;
import com.caltanix.sdk.model.compliancesuite.CGGlobalAgeSignals;
import com.caltanix.sdk.utils.LogUtils.bean.CGEventReportLog;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogAndModelJsonTest {

    @Test
    public void eventReportLogPrintsItsBracketedLayout() {
        // With only a module set, the other text slots stay empty and the parameter slot prints as
        // {}.
        assertEquals("[tools][][][][][{}]", new CGEventReportLog.Builder().module("tools").build().getLogs());
        // The constructor's second argument appears in the first slot, ahead of the first
        // argument. eventParams, errorCause and logs appear in the JSON slot as attrs, error and
        // log, and the empty reservedParams leaves its slot blank.
        assertEquals("[tools][Store][buy][purchase][][{\"attrs\":\"u-1\",\"error\":\"timeout\",\"log\":\"retry\"}]",
                new CGEventReportLog.Builder("Store", "tools", "purchase")
                        .methodName("buy")
                        .eventParams("u-1")
                        .errorCause("timeout")
                        .reservedParams("")
                        .logs("retry")
                        .build()
                        .getLogs());
    }

    @Test
    public void modelBeansUseTheirFieldNamesAsJsonKeys() {
        CGGlobalAgeSignals signals = new CGGlobalAgeSignals();
        signals.setUserStatus(2);
        signals.setInstallID("i-1");
        CGGlobalAgeComplianceResult result = new CGGlobalAgeComplianceResult();
        result.setLowerBound(13);
        result.setAgeSignals(signals);
        // upperBound appears as -1 and signalSource as google-play although the test never sets
        // them, and the nested signals are written inline.
        assertEquals("{\"lowerBound\":13,\"upperBound\":-1,\"ageSignals\":{\"userStatus\":2,\"installID\":\"i-1\"},"
                + "\"signalSource\":\"google-play\"}", result.toJsonString());

        String link = "{\"trackingCodeAndroid\":\"t-9\",\"campaign\":\"winter\",\"payload\":\"gift\"}";
        // Gson maps each JSON key to the field of the same name, and the scene set afterwards
        // comes out last.
        ShortDynamicLinkBean bean = new Gson().fromJson(link, ShortDynamicLinkBean.class);
        bean.setScene("shop");
        assertEquals("{\"trackingCodeAndroid\":\"t-9\",\"campaign\":\"winter\",\"payload\":\"gift\",\"scene\":\"shop\"}",
                bean.toJsonString());
    }
}
