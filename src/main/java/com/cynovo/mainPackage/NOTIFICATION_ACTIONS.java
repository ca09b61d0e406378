/*
 * String codes for the previous, next and play notification actions.
 */
package com.cynovo.mainPackage;

class NOTIFICATION_ACTIONS {
    static final String PREVIOUS = "20";
    static final String NEXT = "10";
    static final String PLAY = "30";
}
