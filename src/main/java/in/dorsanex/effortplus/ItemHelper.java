/*
 * Serves as the base for the per-item renderers of a form. Each subclass builds one view for a
 * FormItem, and addToContainer places that view in the shared LinearLayout with padding, layout
 * params, the item's view id and an initial visibility. From then on the view id links helper and
 * view: hasView and findView look it up in the container, and isCurrentView walks that view's
 * subtree to decide whether a given view belongs to this item. Subclasses supply createView,
 * setup, bindValue and refresh. The other hooks do nothing unless overridden.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import in.dorsanex.effortaeoncredit.R;

public abstract class ItemHelper {

    protected Context context;
    protected FormHost host;
    protected LinearLayout container;
    protected FormItem item;

    public ItemHelper(Context context, FormHost controller, LinearLayout container, FormItem item) {
        this.context = context;
        host = controller;
        this.container = container;
        this.item = item;
    }

    protected abstract View createView();

    protected abstract boolean canHandle(BooleanFlags flags);

    protected abstract void setup();

    protected void onViewAdded(View view) {
        // do nothing by default.
    }

    protected abstract void bindValue(DatabaseWrapper db, long entityId, Integer formType);

    protected abstract void refresh();

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // do nothing by default.
    }

    // Searches view and its descendants for target.
    private boolean containsView(View target, View view) {
        if(view == target) {
            return true;
        }

        if(view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;

            int childCount = group.getChildCount();
            for(int i = 0; i < childCount; ++i) {
                View child = group.getChildAt(i);
                if(containsView(target, child)) {
                    return true;
                }
            }
        }

        return false;
    }

    protected boolean isCurrentView(View view) {
        // If this item's view is not in the container, findView returns null. The check is then
        // true only when the argument is also null, because null is not a ViewGroup.
        View ancestor = findView();
        return containsView(view, ancestor);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // do nothing
    }

    public boolean hasView() {
        return container.findViewById(item.getViewId()) != null;
    }

    public void addToContainer() {

        Resources resources = context.getResources();
        int leftPadding = resources.getDimensionPixelSize(R.dimen.field_padding_left);
        int rightPadding = resources.getDimensionPixelSize(R.dimen.field_padding_right);
        int topPadding = resources.getDimensionPixelSize(R.dimen.field_padding_top);
        int bottomPadding = resources.getDimensionPixelSize(R.dimen.field_padding_bottom);


        View view = createView();
        // A subclass may return null to add nothing; in that case no id, layout params or padding
        // are applied.
        if (view == null) {
            return;
        }

        // This id is what findView, hasView and isCurrentView later use to locate the view in the
        // container.
        view.setId(item.getViewId());

        LinearLayout.LayoutParams params;

        // A type-7 item in a locked section gets zero width and weight 1, so it shares the row's
        // width with its siblings. Every other item fills the parent width with a 16-pixel margin
        // on each side.
        if( item.getItemType() == 7 && item.isSectionLocked(host) )
        {
            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        }
        else
        {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(16, 16, 16, 16);
        }
        view.setLayoutParams(params);

        // Padding is reapplied to the whole container on every add, with the same four dimension
        // values each time.
        container.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
        container.addView(view);

        // Visibility is set once here. GONE is used rather than INVISIBLE, so a hidden item takes
        // no layout space.
        if (item.isVisible(host)) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public View findView() {
        return container.findViewById(item.getViewId());
    }

}
