/*
 * Builds the CGError values for the UMP failures. Each is an unknown-type error with its own code
 * (3372 install, 3373 not initialized, 3374 display) and a null second argument.
 */
package com.caltanix.sdk.compliancesuite;

import com.caltanix.sdk.CGError;

public class CGComplianceSuiteError {
    public static CGError umpInstallFailed() {
        return CGError.createUnKnowError(3372, null);
    }

    public static CGError umpNotInitialized() {
        return CGError.createUnKnowError(3373, null);
    }

    public static CGError umpDisplayFailed() {
        return CGError.createUnKnowError(3374, null);
    }
}
