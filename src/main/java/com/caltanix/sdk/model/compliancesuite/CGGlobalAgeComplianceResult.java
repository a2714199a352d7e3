/*
 * Mutable model for an age-compliance result: an age range given by lower and upper bounds, a
 * nested CGGlobalAgeSignals object and a source label. Gson serializes it to JSON by reflecting
 * over these fields.
 */
package com.caltanix.sdk.model.compliancesuite;

import androidx.annotation.NonNull;

import com.caltanix.sdk.proguardkeep.Proguard;
import com.google.gson.Gson;

public class CGGlobalAgeComplianceResult implements Proguard {
    /**
     * Both bounds start at -1 and keep that value until a setter runs, so -1 means not set.
     */
    private int lowerBound = -1;
    private int upperBound = -1;
    private CGGlobalAgeSignals ageSignals;
    private String signalSource = "google-play";
    public CGGlobalAgeComplianceResult() {

    }

    public int getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    public CGGlobalAgeSignals getAgeSignals() {
        return ageSignals;
    }

    public void setAgeSignals(CGGlobalAgeSignals ageSignals) {
        this.ageSignals = ageSignals;
    }

    public String getSignalSource() {
        return signalSource;
    }

    public void setSignalSource(String signalSource) {
        this.signalSource = signalSource;
    }

    /**
     * A new Gson is built on each call. It writes every field, including the nested signals, and
     * by default leaves out fields that are null, such as ageSignals when it was never set.
     */
    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    static public Builder builder() {
        return new Builder();
    }

    @Override
    public @NonNull String toString() {
        return "CGGlobalAgeComplianceResult{" +
                "ageSignals=" + ageSignals +
                ", lowerBound=" + lowerBound +
                ", upperBound=" + upperBound +
                '}';
    }

    public static class Builder {
        private int lowerBound = -1;
        private int upperBound = -1;
        private int userStatus = -1;
    }

}
