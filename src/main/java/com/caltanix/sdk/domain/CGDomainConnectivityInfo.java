/*
 * Per-module settings and state for checking whether a list of domains can be reached. It holds
 * the domains, a repeat interval that defaults to 60 s, a maximum of 1500 and a result callback.
 * isChecking is atomic and the timestamp is volatile, so several threads can read and update them.
 */
package com.caltanix.sdk.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CGDomainConnectivityInfo {

    public String moduleName;
    public long intervalTime = 60 * 1000L; // 60 s
    public int maximumTime = 1500;

    public List<String> domainList = new ArrayList<>();
    public AtomicBoolean isChecking = new AtomicBoolean(false);
    public volatile long timestampInteger = 0L;
    public CGDomainConnectivityCheckCallback checkCallback;

    public CGDomainConnectivityInfo(List<String> domainList, String moduleName,
                                    CGDomainConnectivityCheckCallback checkCallback) {

        // The caller's list replaces the default empty list, so the field holds whatever reference
        // is passed in.
        this.domainList = domainList;
        this.moduleName = moduleName;
        this.checkCallback = checkCallback;
    }

    public void setIntervalTime(long intervalTime) {
        this.intervalTime = intervalTime;
    }
}
