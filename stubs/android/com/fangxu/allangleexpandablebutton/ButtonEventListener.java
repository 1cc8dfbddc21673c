/*
 * Stand-in for AllAngleExpandableButton's ButtonEventListener: what an AllAngleExpandableButton
 * reports (an item tapped, by its index in the button datas; the menu expanded; collapsed).
 */
package com.fangxu.allangleexpandablebutton;

public interface ButtonEventListener {

    void onButtonClicked(int index);

    void onExpand();

    void onCollapse();
}
