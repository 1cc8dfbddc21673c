/*
 * Stand-in for AllAngleExpandableButton (com.github.uin3566, served by no registry here): an
 * expandable button menu, usable in a layout with only layout_width and layout_height
 * (wrap_content gives 168 dp square).
 * Each ButtonData of setButtonDatas becomes one child ImageView, child n for button n: child 0 is
 * the main button, drawn in the centre; children 1..n-1 are the items, shown only while the menu
 * is expanded, spread on a circle around the main button (starting straight up, clockwise).
 * - Tapping the main button while collapsed expands the menu (items VISIBLE, onExpand()); while
 *   expanded it collapses it (items GONE, onCollapse()).
 * - Tapping item n while expanded calls onButtonClicked(n), then collapses (onCollapse()). Items
 *   are not tappable while collapsed.
 * A test clicks item n with:
 *   button.getChildAt(0).performClick();   // expand
 *   button.getChildAt(n).performClick();   // onButtonClicked(n), then collapse
 */
package com.fangxu.allangleexpandablebutton;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

public class AllAngleExpandableButton extends ViewGroup {

    /**
     * Size taken when the layout leaves it open (wrap_content): three main buttons of 56 dp.
     */
    private static final int DEFAULT_SIZE_DP = 168;

    private ButtonEventListener buttonEventListener;
    private boolean expanded;

    public AllAngleExpandableButton(Context context) {
        super(context);
    }

    public AllAngleExpandableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AllAngleExpandableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setButtonDatas(List<ButtonData> buttonDatas) {
        expanded = false;
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int index = 0; index < buttonDatas.size(); index++) {
            ButtonData buttonData = buttonDatas.get(index);
            ImageView button = new ImageView(getContext());
            button.setImageResource(buttonData.iconResId);
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int padding = Math.round(buttonData.iconPaddingDp * density);
            button.setPadding(padding, padding, padding, padding);
            ShapeDrawable background = new ShapeDrawable(new OvalShape());
            if (buttonData.backgroundColorResId != 0) {
                background.getPaint().setColor(ContextCompat.getColor(getContext(), buttonData.backgroundColorResId));
            }
            button.setBackground(background);
            button.setVisibility(index == 0 ? VISIBLE : GONE);
            final int buttonIndex = index;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onButtonTapped(buttonIndex);
                }
            });
            addView(button);
        }
    }

    public void setButtonEventListener(ButtonEventListener listener) {
        buttonEventListener = listener;
    }

    private void onButtonTapped(int index) {
        if (index == 0) {
            if (expanded) {
                collapse();
            } else {
                expand();
            }
        } else if (expanded) {
            if (buttonEventListener != null) {
                buttonEventListener.onButtonClicked(index);
            }
            collapse();
        }
    }

    private void expand() {
        expanded = true;
        for (int index = 1; index < getChildCount(); index++) {
            getChildAt(index).setVisibility(VISIBLE);
        }
        if (buttonEventListener != null) {
            buttonEventListener.onExpand();
        }
    }

    private void collapse() {
        expanded = false;
        for (int index = 1; index < getChildCount(); index++) {
            getChildAt(index).setVisibility(GONE);
        }
        if (buttonEventListener != null) {
            buttonEventListener.onCollapse();
        }
    }

    /**
     * Each button is a square a third of the smaller side.
     */
    private int buttonSize(int width, int height) {
        return Math.min(width, height) / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int size = MeasureSpec.makeMeasureSpec(buttonSize(width, height), MeasureSpec.EXACTLY);
        for (int index = 0; index < getChildCount(); index++) {
            getChildAt(index).measure(size, size);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int size = buttonSize(width, height);
        int centreX = width / 2;
        int centreY = height / 2;
        double radius = (Math.min(width, height) - size) / 2.0;
        int items = getChildCount() - 1;
        for (int index = 0; index < getChildCount(); index++) {
            int x = centreX;
            int y = centreY;
            if (index > 0) {
                double angle = Math.toRadians(-90 + 360.0 * (index - 1) / items);
                x = centreX + (int) Math.round(radius * Math.cos(angle));
                y = centreY + (int) Math.round(radius * Math.sin(angle));
            }
            getChildAt(index).layout(x - size / 2, y - size / 2, x - size / 2 + size, y - size / 2 + size);
        }
    }
}
