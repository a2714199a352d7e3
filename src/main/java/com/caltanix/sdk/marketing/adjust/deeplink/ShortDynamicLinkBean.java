/*
 * Holds deep-link data: per-platform tracking codes, campaign, ad group, creative, payload and
 * scene. Only scene has a setter; the other fields can only be read here.
 */
package com.caltanix.sdk.marketing.adjust.deeplink;

import com.google.gson.Gson;

public class ShortDynamicLinkBean {

    private String trackingCodeIOS;
    private String trackingCodeAndroid;
    private String campaign;
    private String adgroup;
    private String creative;
    private String payload;
    private String scene;


    public String getTrackingCodeIOS() {
        return trackingCodeIOS;
    }

    public String getTrackingCodeAndroid() {
        return trackingCodeAndroid;
    }

    public String getCampaign() {
        return campaign;
    }

    public String getAdgroup() {
        return adgroup;
    }

    public String getCreative() {
        return creative;
    }

    public String getPayload() {
        return payload;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    /**
     * Builds a new Gson on each call. With default settings, Gson omits null fields, so only the
     * values that are set appear, under the field names.
     */
    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

}
