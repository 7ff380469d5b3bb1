/*
 * Renders a collapsible group of form items as a card. A title bar sits above a vertical layout
 * tagged "fields_layout" holding one child per item of the group spec. The children are visible
 * initially when `item.isExpanded()` is true, and `onViewAdded` toggles them when the title bar or
 * expand button is reported. `bindValue`, `canHandle`, `refresh` and `setup` each re-query the
 * group's items and create fresh helpers over the existing fields layout, so `createView`'s view
 * must already be in place. Other reported views carrying a group view id tag are passed to a
 * matching input helper's `onBound`.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.dorsanex.effortaeoncredit.R;

import java.util.List;

public class GroupField extends ItemHelper {

	public GroupField(Context context, FormHost form, LinearLayout targetContainer, FormItem item) {
		super(context, form, targetContainer, item);
	}

	private View buildTitleBar() {
		Resources resources = context.getResources();
		int leftPadding = resources.getDimensionPixelSize(R.dimen.field_padding_left);
		int rightPadding = resources.getDimensionPixelSize(R.dimen.field_padding_right);
		int topPadding = resources.getDimensionPixelSize(R.dimen.field_padding_top);
		int bottomPadding = resources.getDimensionPixelSize(R.dimen.field_padding_bottom);
		LinearLayout titleLayout = new LinearLayout(context);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		item.applyTags(titleLayout, "title_layout");

		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The left icon is INVISIBLE rather than GONE, so it keeps its space and the weighted
		// title sits between two icon slots.
		ImageButton leftIcon = new ImageButton(context);
		leftIcon.setLayoutParams(iconParams);
		leftIcon.setPadding(0, 0, 0, 0);
		leftIcon.setImageDrawable(host.getDefaultIcon());
		leftIcon.setBackgroundColor(0);
		leftIcon.setOnClickListener(host);
		leftIcon.setVisibility(View.INVISIBLE);
		titleLayout.addView(leftIcon);

		TextView titleText = new TextView(context);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		// The display value is wrapped in bold tags and parsed as HTML, so any markup it contains
		// is interpreted too.
		String titleContent = "<b>" + item.getDisplayValue() + "</b>";
		titleText.setText(Html.fromHtml(titleContent));
		item.applyTags(titleText, "title");
		titleText.setGravity(Gravity.CENTER);
		titleText.setLayoutParams(titleParams);
		titleLayout.addView(titleText);

		ImageButton sectionExpandButton = new ImageButton(context);
		sectionExpandButton.setLayoutParams(iconParams);
		sectionExpandButton.setPadding(0, 0, 0, 0);
		// Shows the success icon when expanded and the warning icon when collapsed; `onViewAdded`
		// swaps them the same way.
		sectionExpandButton.setImageDrawable(item.isExpanded() ? host.getSuccessIcon() : host.getWarningIcon());
		sectionExpandButton.setBackgroundColor(0);
		item.applyTags(sectionExpandButton, "expand_button");
		sectionExpandButton.setOnClickListener(host);
		titleLayout.addView(sectionExpandButton);

		// The whole title row, not just the button, reports clicks to the host.
		titleLayout.setOnClickListener(host);

		return titleLayout;
	}

	@Override
	public View createView() {
		Resources resources = context.getResources();
		int cardPaddingLeft = resources.getDimensionPixelSize(R.dimen.field_padding_left);
		int cardPaddingRight = resources.getDimensionPixelSize(R.dimen.field_padding_right);
		int cardPaddingTop = resources.getDimensionPixelSize(R.dimen.field_padding_top);
		int cardPaddingBottom = resources.getDimensionPixelSize(R.dimen.field_padding_bottom);
		CardView v = new CardView(context);
		// The card takes the item's view id, so it can be found again by that id.
		v.setId(item.getViewId());
		item.applyTags(v, "group_card");
		v.setContentPadding(cardPaddingLeft, cardPaddingTop, cardPaddingRight, cardPaddingBottom);
		LinearLayout groupLayout = new LinearLayout(context);
		item.applyTags(groupLayout, "group_layout");
		groupLayout.setOrientation(LinearLayout.VERTICAL);

		groupLayout.addView(buildTitleBar());

		LinearLayout fieldsLayout = new LinearLayout(context);
		item.applyTags(fieldsLayout, "fields_layout");
		fieldsLayout.setOrientation(LinearLayout.VERTICAL);
		// From API 11 the layout draws dividers between children itself. Older versions get a
		// divider view added after each child instead.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			fieldsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			fieldsLayout.setDividerDrawable(host.getErrorIcon());
		}
		List<FormItem> items = FormItem.findByGroupSpecId(host.getDatabase(), item.getGroupSpecId());
		for (FormItem groupItem : items) {
			// Each child helper gets `fieldsLayout` as its container.
			ItemHelper input = ItemHelperFactory.create(context, host, fieldsLayout, groupItem);
			input.addToContainer();
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				View divider = new View(context);
				divider.setBackgroundDrawable(host.getErrorIcon());
				fieldsLayout.addView(divider);
			}
		}
		fieldsLayout.setVisibility(this.item.isExpanded() ? View.VISIBLE : View.GONE);
		groupLayout.addView(fieldsLayout);
		v.addView(groupLayout);
		return v;
	}

	@Override
	protected void bindValue(DatabaseWrapper database, long lastSectionCompletedAtTime, Integer sectionInstance) {
		// The fields layout must already exist under this item's view.
		List<FormItem> items = FormItem.findByGroupSpecId(host.getDatabase(), item.getGroupSpecId());
		LinearLayout fieldsLayout = (LinearLayout) this.findView().findViewWithTag("fields_layout");
		for (FormItem groupItem : items) {
			ItemHelper input = ItemHelperFactory.create(context, host, fieldsLayout, groupItem);
			input.bindValue(database, lastSectionCompletedAtTime, sectionInstance);
		}
	}

	/**
	 * Returns true only if every child can handle the flags; an empty group returns true. The loop
	 * does not stop early, so every child's `canHandle` runs.
	 */
	@Override
	protected boolean canHandle(BooleanFlags flags) {
		List<FormItem> items = FormItem.findByGroupSpecId(host.getDatabase(), item.getGroupSpecId());
		LinearLayout fieldsLayout = (LinearLayout) this.findView().findViewWithTag("fields_layout");
		boolean resCan = true;
		for (FormItem groupItem : items) {
			ItemHelper input = ItemHelperFactory.create(context, host, fieldsLayout, groupItem);
			if (!input.canHandle(flags)) {
				resCan = false;
			}
		}
		return resCan;
	}

	@Override
	protected void refresh() {
		List<FormItem> items = FormItem.findByGroupSpecId(host.getDatabase(), item.getGroupSpecId());
		LinearLayout fieldsLayout = (LinearLayout) this.findView().findViewWithTag("fields_layout");
		for (FormItem groupItem : items) {
			ItemHelper input = ItemHelperFactory.create(context, host, fieldsLayout, groupItem);
			input.refresh();
		}
	}

	/**
	 * The toggle reads the layout's current visibility, not `item.isExpanded()`. The expand button
	 * must be present under the same view.
	 */
	@Override
	protected void onViewAdded(View view) {
		if ("expand_button".equalsIgnoreCase((String) view.getTag()) || "title_layout".equalsIgnoreCase((String) view.getTag())) {
			View v = this.findView();
			LinearLayout fieldsLayout = (LinearLayout) v.findViewWithTag("fields_layout");
			ImageButton sectionExpandButton = (ImageButton) v.findViewWithTag("expand_button");
			if (fieldsLayout.getVisibility() == View.VISIBLE) {
				fieldsLayout.setVisibility(View.GONE);
				sectionExpandButton.setImageDrawable(host.getWarningIcon());
			} else {
				fieldsLayout.setVisibility(View.VISIBLE);
				sectionExpandButton.setImageDrawable(host.getSuccessIcon());
			}
		} else {
			Integer viewId = (Integer) view.getTag(R.id.tag_group_field_view_id);
			if (viewId != null) {// if null, it is not an input field
				// The tag value is the field's view id, used to find its `FormItem` and build its
				// input helper.
				FormItem field = FormItem.findByViewId(host.getDatabase(), viewId);
				InputHelper input = InputHelperFactory.create(context, host, field);
				input.onBound(view);
			}
		}
	}

	@Override
	protected void setup() {
		// Each child's `setup` runs on a newly created helper over the existing fields layout.
		List<FormItem> items = FormItem.findByGroupSpecId(host.getDatabase(), item.getGroupSpecId());
		LinearLayout fieldsLayout = (LinearLayout) this.findView().findViewWithTag("fields_layout");
		for (FormItem groupItem : items) {
			ItemHelper input = ItemHelperFactory.create(context, host, fieldsLayout, groupItem);
			input.setup();
		}
	}

}
