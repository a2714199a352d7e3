/*
 * Global-region form of the base removal info. Its protected constructor limits creation to this
 * package and subclasses.
 */
package com.caltanix.sdk.account.removal.global;

import com.caltanix.sdk.account.removal.CGBaseRemovalAccountInfo;

public class CGGlobalRemovalAccountInfo extends CGBaseRemovalAccountInfo {

    protected CGGlobalRemovalAccountInfo(){}

}
