/*
 * Mutable holder for the age signals nested inside CGGlobalAgeComplianceResult: an integer user
 * status plus install ID and date strings, which Gson serializes as part of the enclosing result.
 */
package com.caltanix.sdk.model.compliancesuite;

import androidx.annotation.NonNull;

import com.caltanix.sdk.proguardkeep.Proguard;

public class CGGlobalAgeSignals implements Proguard {
    /**
     * -1 until setUserStatus is called; the two strings stay null until set.
     */
    private int userStatus = -1;
    private String installID;
    private String significantDate;

    public CGGlobalAgeSignals() {
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public String getInstallID() {
        return installID;
    }

    public void setInstallID(String installID) {
        this.installID = installID;
    }

    public String getSignificantDate() {
        return significantDate;
    }

    public void setSignificantDate(String significantDate) {
        this.significantDate = significantDate;
    }

    /**
     * String fields print between single quotes, so an unset one shows as 'null'.
     */
    @Override
    public @NonNull String toString() {
        return "CGGlobalAgeSignals{" +
                "userStatus=" + userStatus +
                ", installID='" + installID + '\'' +
                ", significantDate='" + significantDate + '\'' +
                '}';
    }
}
