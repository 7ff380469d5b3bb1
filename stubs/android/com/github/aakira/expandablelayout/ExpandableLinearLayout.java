// Stand-in for aakira's expandable-layout ExpandableLinearLayout (not served): a LinearLayout whose
// children show when expanded and hide when collapsed; toggle() switches with a fade of the duration set.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {
    private boolean expanded;
    private int duration = 300;
    private TimeInterpolator interpolator;

    public ExpandableLinearLayout(Context context) { super(context); }

    public void setDuration(int duration) { this.duration = duration; }

    public void setInterpolator(TimeInterpolator interpolator) { this.interpolator = interpolator; }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
    }

    public void toggle() {
        setExpanded(!expanded);
        if (expanded) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).start();
        }
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setVisibility(expanded ? VISIBLE : GONE);
    }
}
