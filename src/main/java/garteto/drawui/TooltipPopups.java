/*
 * Creates tooltip popups and moves them so that a chosen point of the content lands on a given
 * window position, and records in shared preferences which tooltips have been seen. showTooltip
 * inflates a layout and hands it to createPopupWindow. updatePopup repositions an existing popup
 * using the same anchor maths. shouldShow and markShown read and write one flag per key.
 */
package garteto.drawui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Class to hold static function to show pointed popup window base on a anchor.
 *
 */
public class TooltipPopups {

    public static PopupWindow showTooltip(View anchor, int tipTopLeftX,
                                          int tipTopLeftY, TooltipBuilder.Anchor xAnchor, TooltipBuilder.Anchor yAnchor, int styleRes, int layoutRes) {

        LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
        View contentView = inflater.inflate(layoutRes, null);
        return createPopupWindow(contentView, anchor, tipTopLeftX,
                tipTopLeftY, xAnchor, yAnchor, styleRes);
    }

    private static PopupWindow createPopupWindow(View contentView, View anchor, int tipTopLeftX, int tipTopLeftY, TooltipBuilder.Anchor xAnchor, TooltipBuilder.Anchor yAnchor, int animationStyle) {
        if(contentView == null)
            return null;

        // Measuring with UNSPECIFIED gives the content its natural size, which sets both the popup
        // size and the relative anchor point.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        int contentViewHeight = contentView.getMeasuredHeight();
        int contentViewWidth = contentView.getMeasuredWidth();

        // For example, content 200 by 80 with a relative y anchor of 0.5 gives anchorPointY 40, so
        // a tip at y 230 puts the popup's top at 190.
        int anchorPointX = xAnchor.absolute ? (int) xAnchor.value : (int) (xAnchor.value * contentViewWidth);
        int anchorPointY = yAnchor.absolute ? (int) yAnchor.value : (int) (yAnchor.value * contentViewHeight);
        PopupWindow popup = new PopupWindow(contentView);
        popup.setWidth(contentViewWidth);
        popup.setHeight(contentViewHeight);

        // Because it is not touchable, the popup itself receives no touch events.
        popup.setTouchable(false);

        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.showAtLocation(anchor, Gravity.START | Gravity.TOP, tipTopLeftX - anchorPointX, tipTopLeftY - anchorPointY);
        return popup;
    }

    public static void updatePopup(PopupWindow popup, View anchor, int newTipTopLeftX, int newTipTopLeftY, TooltipBuilder.Anchor xAnchor, TooltipBuilder.Anchor yAnchor) {
        View contentView = popup.getContentView();
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        int contentViewHeight = contentView.getMeasuredHeight();
        int contentViewWidth = contentView.getMeasuredWidth();

        int anchorPointX = xAnchor.absolute ? (int) xAnchor.value : (int) (contentViewWidth * xAnchor.value);
        int anchorPointY = yAnchor.absolute ? (int) yAnchor.value : (int) (contentViewHeight * yAnchor.value);

        popup.setTouchable(false);

        // Width and height of -1 keep the popup's current size; the fresh measurement here only
        // moves the anchor point.
        popup.update(newTipTopLeftX - anchorPointX, newTipTopLeftY - anchorPointY, -1, -1);
    }

    // Helper functions to handle the SharedPrefs which record if a tooltip has been seen previously
    public static boolean shouldShow(Context context, String key) {
        // Mode 0 is private. A key that was never written reads as false, so a tooltip that has
        // not been seen should show.
        SharedPreferences prefs = context.getSharedPreferences("tooltip_prefs", 0);
        return !prefs.getBoolean(key, false);
    }

    public static void markShown(Context context, String key) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("tooltip_prefs", 0);
            // apply writes to disk in the background, but a read made right after it still sees
            // the new value in memory.
            prefs.edit().putBoolean(key, true).apply();
        }
    }
}
