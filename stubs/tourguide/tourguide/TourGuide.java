/*
 * Stand-in for the TourGuide tutorial overlay library (tourguide.tourguide), because the package
 * registry here does not serve it. Written from the app's calls: playOn(view) covers the
 * activity's content frame with a dimmed overlay that shows the tooltip's view next to the target
 * and a dot in the pointer's colour on it. Tapping the overlay runs the overlay's listener (or
 * cleans up when it has none); with Technique.CLICK a tap on the target cleans up and clicks it.
 * cleanUp() removes the overlay.
 */
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TourGuide {

    public enum Technique { CLICK }

    private final Activity activity;
    private Technique technique;
    private Pointer pointer;
    private ToolTip toolTip;
    private Overlay overlay;
    private FrameLayout frame;

    public TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        this.technique = technique;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide setToolTip_2(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide playOn(final View target) {
        cleanUp();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int[] t = new int[2], c = new int[2];
        target.getLocationInWindow(t);
        content.getLocationInWindow(c);
        int x = t[0] - c[0], y = t[1] - c[1], tw = target.getWidth(), th = target.getHeight();

        frame = new FrameLayout(activity);
        // One uniform dim covers the whole content frame, the target included, whatever
        // overlay.style says, whereas the library's CIRCLE style leaves a clear circle around the
        // target.
        frame.setBackgroundColor(0x99000000);
        frame.setOnClickListener(overlay != null && overlay.onClickListener != null
                ? overlay.onClickListener : v -> cleanUp());

        if (technique == Technique.CLICK) {
            View hole = new View(activity);
            hole.setOnClickListener(v -> {
                cleanUp();
                target.performClick();
            });
            frame.addView(hole, place(tw, th, x, y));
        }
        if (pointer != null) {
            int size = (int) (16 * activity.getResources().getDisplayMetrics().density);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(pointer.color);
            View p = new View(activity);
            p.setBackground(dot);
            frame.addView(p, place(size, size, x + (tw - size) / 2, y + (th - size) / 2));
        }
        if (toolTip != null && toolTip.customView != null) {
            View tip = toolTip.customView;
            if (tip.getParent() != null) {
                ((ViewGroup) tip.getParent()).removeView(tip);
            }
            tip.setBackgroundColor(toolTip.backgroundColor);
            tip.setElevation(toolTip.shadow ? 8 * activity.getResources().getDisplayMetrics().density : 0);
            toolTip.applyTextColor(tip);
            int width = content.getWidth();
            tip.measure(View.MeasureSpec.makeMeasureSpec(width, toolTip.width == ViewGroup.LayoutParams.MATCH_PARENT
                            ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int w = tip.getMeasuredWidth(), h = tip.getMeasuredHeight();
            int hg = toolTip.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int left = hg == Gravity.LEFT ? x - w : hg == Gravity.RIGHT ? x + tw : x + (tw - w) / 2;
            int top = (toolTip.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? y - h : y + th;
            frame.addView(tip, place(toolTip.width == ViewGroup.LayoutParams.MATCH_PARENT ? width : w, h,
                    Math.max(0, Math.min(left, width - w)), Math.max(0, Math.min(top, content.getHeight() - h))));
        }
        content.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    public void cleanUp() {
        if (frame != null && frame.getParent() != null) {
            ((ViewGroup) frame.getParent()).removeView(frame);
        }
        frame = null;
    }

    private static FrameLayout.LayoutParams place(int width, int height, int left, int top) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.leftMargin = left;
        lp.topMargin = top;
        return lp;
    }
}
