/*
 * Holds three fixed int codes, 1 to 3, used as category constants.
 */
package com.cynovo.mainPackage;

class SuggerimentiDialogClass {
    static final int SPAM = 1;
    static final int COMMENTO = 2;
    static final int PROBLEMA = 3;
}
