/*
 * Stand-in for AllAngleExpandableButton's ButtonData: one button of the menu, an icon with padding
 * on a round background of one colour. Resources are kept as ids and resolved by the
 * AllAngleExpandableButton that shows the button, with its own context, so the contexts passed
 * here are not needed (and may be null).
 */
package com.fangxu.allangleexpandablebutton;

import android.content.Context;

public final class ButtonData {

    final int iconResId;
    final float iconPaddingDp;
    int backgroundColorResId;

    private ButtonData(int iconResId, float iconPaddingDp) {
        this.iconResId = iconResId;
        this.iconPaddingDp = iconPaddingDp;
    }

    public static ButtonData buildIconButton(Context context, int iconResId, float iconPaddingDp) {
        return new ButtonData(iconResId, iconPaddingDp);
    }

    public void setBackgroundColorId(Context context, int colorResId) {
        backgroundColorResId = colorResId;
    }
}
