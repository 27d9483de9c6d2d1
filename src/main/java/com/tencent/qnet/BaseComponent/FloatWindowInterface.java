/*
 * Contract for creating, refreshing, showing and hiding a floating overlay window.
 */
package com.tencent.qnet.BaseComponent;

public interface FloatWindowInterface {
    void createFloatWindow(int type);

    void updateFloatWindow();
    void addFloatWindow();
    void removeFloatWindow();
}
