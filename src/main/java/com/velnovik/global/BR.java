/*
 * Holds two public static integer constants, valued zero and one.
 */
package com.velnovik.global;

public class BR {
    public static final int _all = 0;

    public static final int stringBean = 1;
}
