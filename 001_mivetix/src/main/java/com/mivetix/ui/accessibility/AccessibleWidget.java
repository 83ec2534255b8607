package com.mivetix.ui.accessibility;

/**
 * A widget that keyboard focus can move to, in ascending navigation order.
 */
public interface AccessibleWidget {

    String widgetId();

    boolean isFocusable();

    int navigationOrder();
}
