package com.cynovo.mainPackage;

/**
 * One back stack entry: the screen kind and the id (as text, or "") it was pushed with.
 */
class StackItem {
    StackAction action;
    String value;

    /**
     * Fields are stored as given. getReadOnlyLastActionFromStack hands out this same object, so
     * changing its fields changes the stack entry.
     */
    StackItem(StackAction action, String value) {
        this.action = action;
        this.value = value;
    }
}
