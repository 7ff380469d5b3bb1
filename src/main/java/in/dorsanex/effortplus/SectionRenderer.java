/*
 * Builds and keeps up to date the card views of one repeatable form section, whose FormItem is the
 * inherited item. The section card holds a title row, a "groups_layout" and, while the host has
 * changes, an add button. In category mode (auto-created instances grouped by categories)
 * groups_layout holds group cards that each hold instance cards; otherwise it holds instance cards
 * directly. Views are found again by the role tags set through applyTags and by view ids stored on
 * FormItem records, and expanded state is saved with insert before each redraw. Every built
 * control sends its clicks to host, which passes the view back to onViewAdded; that method
 * dispatches on the tag and usually ends in refreshSection, which builds only cards missing from
 * their container and updates the rest.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.dorsanex.effortaeoncredit.R;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.FontSpecStore;
import in.dorsanex.effortplus.dao.SectionFieldDao;
import in.dorsanex.effortplus.dao.SectionSpecDao2;
import in.dorsanex.effortplus.model.FontSpec;
import in.dorsanex.effortplus.model.SectionFieldSpec;
import in.dorsanex.effortplus.model.SectionSpec2;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the context, host, container and item inherited from ItemHelper; item is the section's own
 * FormItem, and its section spec decides which layout mode is used.
 */
public class SectionRenderer extends ItemHelper {

    public SectionRenderer(Context context, FormHost host, LinearLayout container, FormItem item) {
        super(context, host, container, item);
    }

    /**
     * Builds a group header: a remove button on the left, the group name in bold filling the
     * remaining width (weight 1), and an expand icon on the right. Clicks on any of these or on
     * the row itself go to host, and onViewAdded recognises them by the tags set here.
     */
    private View createGroupTitleRow(FormItem sectionHeaderFormItem) {
        int padding_left = context.getResources().getDimensionPixelSize(R.dimen.field_padding_left);
        int padding_right = context.getResources().getDimensionPixelSize(R.dimen.field_padding_right);
        int padding_top = context.getResources().getDimensionPixelSize(R.dimen.field_padding_top);
        int padding_bottom = context.getResources().getDimensionPixelSize(R.dimen.field_padding_bottom);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        sectionHeaderFormItem.applyTags(layout, "group_title_layout");

        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ImageButton removeSectionButton = new ImageButton(context);
        removeSectionButton.setLayoutParams(childParams);
        removeSectionButton.setPadding(0, 0, 0, 0);
        removeSectionButton.setImageDrawable(host.getDefaultIcon());
        removeSectionButton.setBackgroundColor(Color.TRANSPARENT);
        removeSectionButton.setOnClickListener(host);
        sectionHeaderFormItem.applyTags(removeSectionButton, "remove_group_button");
        // INVISIBLE rather than GONE keeps the button's space, so the title does not shift when
        // the button appears or disappears.
        if (host.hasChanges() && item.getSectionSpec(host).isManualSelection()) {
            removeSectionButton.setVisibility(View.VISIBLE);
        } else {
            removeSectionButton.setVisibility(View.INVISIBLE);
        }
        layout.addView(removeSectionButton);

        TextView sectionTitle = new TextView(context);
        LinearLayout.LayoutParams sectionTitleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        sectionTitle.setText(Html.fromHtml("<b>" + sectionHeaderFormItem.getDisplayValue() + "</b>"));
        sectionHeaderFormItem.applyTags(sectionTitle, "group_title");
        sectionTitle.setGravity(Gravity.CENTER);
        sectionTitle.setLayoutParams(sectionTitleParams);
        sectionTitle.setOnClickListener(host);
        layout.addView(sectionTitle);

        ImageButton toggleGroupButton = new ImageButton(context);
        toggleGroupButton.setLayoutParams(childParams);
        toggleGroupButton.setPadding(0, 0, 0, 0);
        // Throughout this renderer the success icon means expanded and the warning icon means
        // collapsed.
        toggleGroupButton.setImageDrawable(sectionHeaderFormItem.isExpanded() ? host.getSuccessIcon() : host.getWarningIcon());
        toggleGroupButton.setBackgroundColor(Color.TRANSPARENT);
        sectionHeaderFormItem.applyTags(toggleGroupButton, "expand_group_button");
        toggleGroupButton.setOnClickListener(host);
        layout.addView(toggleGroupButton);

        // Makes a tap anywhere on the row toggle the group, because onViewAdded treats
        // "group_title_layout" the same as the expand button.
        layout.setOnClickListener(host);

        return layout;
    }

    /**
     * Redraws the section from the database. Dependency visibility is recomputed first so the
     * isVisible check below uses fresh state. Then the orientation button is updated, missing
     * group or instance cards are added, the add button is shown or hidden, and the section error
     * count is written to the title. Cards that already exist are not rebuilt, so calling this
     * again is cheap and adds no duplicates.
     */
    private void refreshSection(CardView sectionCard) {
        syncSectionVisibility();
        if (item.isVisible(host)) {
            sectionCard.setVisibility(View.VISIBLE);
        } else {
            sectionCard.setVisibility(View.GONE);
        }

        LinearLayout groupsLayout = (LinearLayout) sectionCard.findViewWithTag("groups_layout");
        // Collapsing the section hides the whole groups container, including all group and
        // instance cards inside it.
        groupsLayout.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);

        ImageButton toggleSectionButton = (ImageButton) sectionCard.findViewWithTag("expand_section_button");
        toggleSectionButton.setImageDrawable(item.isExpanded() ? host.getSuccessIcon() : host.getWarningIcon());
        ImageButton orientation_button = (ImageButton) sectionCard.findViewWithTag("orientation_button");
        updateOrientationButton(orientation_button);

        Long sectionSpecId = item.getSectionSpec(host).getId();
        boolean autoCreateSectionInstance = item.getSectionSpec(host).isAutoCreateSectionInstance();
        boolean hasGroupByCategory = !TextUtils.isEmpty(item.getSectionSpec(host).getGroupByCategories());
        // If we support creation of section instances only by categories
        if (autoCreateSectionInstance && hasGroupByCategory) {
            // Category mode: the section's FormItems include one header per group, and
            // refreshGroupCard builds a card for each header that has none yet.
            List<FormItem> headers = FormItem.findFieldAndGroupItems(host.getDatabase(), sectionSpecId);
            // we will have only group cards, loop thru group cards and refresh them.
            for (FormItem group : headers) {
                refreshGroupCard(groupsLayout, group);
            }
            // The add button is created in createView only when host.hasChanges(), so the lookup
            // is guarded by the same condition to avoid a null result.
            if(host.hasChanges()) {
                Button addButton = (Button) sectionCard.findViewWithTag("add_button");
                // if section entries should be manually selected
                if (item.getSectionSpec(host).isManualSelection()) {
                    // The add button stays while categories remain unused. For example, with 3
                    // possible category values and 2 groups it is visible; with 3 groups it is
                    // hidden.
                    int possibleCount = FormItem.countGroupValues(host.getDatabase(), item.getSectionSpec(host));
                    if(headers.size() < possibleCount) {
                        addButton.setVisibility(View.VISIBLE);
                    } else {
                        addButton.setVisibility(View.GONE);
                    }
                } else {
                    addButton.setVisibility(View.GONE);
                }
            }

        } else {
            // Plain mode: instance title items are fetched in sorted order and each gets its own
            // card directly under groups_layout.
            List<FormItem> formItems = FormItem.findBySectionSpecSorted(host.getDatabase(), sectionSpecId, autoCreateSectionInstance);

            for (FormItem instance : formItems) {
                refreshInstanceCard(groupsLayout, instance);
            }

            // refresh add button
            if(host.hasChanges()) {
                Button addButton = (Button) sectionCard.findViewWithTag("add_button");
                // Auto-created sections never get an add button. Otherwise a null max means no
                // limit; with a max of 5, the button shows for 0 to 4 instances and hides at 5.
                if (!item.getSectionSpec(host).isAutoCreateSectionInstance()) {
                    if (item.getSectionSpec(host).getMaxEntries() == null) {
                        addButton.setVisibility(View.VISIBLE);
                    } else {
                        int maxEntries = item.getSectionSpec(host).getMaxEntries();
                        if (formItems.size() < maxEntries) {
                            addButton.setVisibility(View.VISIBLE);
                        } else {
                            addButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    addButton.setVisibility(View.GONE);
                }
            }
        }

        TextView title = (TextView) sectionCard.findViewWithTag("section_title");
        // Shows the section's error count as the title's error text, for example "2", and clears
        // the error marker when the count is 0.
        int sectionErrors = FormItem.countSectionErrors(host.getDatabase(), item.getSectionSpecId());
        title.setError(sectionErrors > 0 ? sectionErrors + "" : null);
    }

    /**
     * Flips and saves one instance's expanded flag, then redraws its card. The clicked row carries
     * the instance's view id under R.id.tag_view_id, and the record is loaded through that id.
     */
    private void toggleInstance(View row) {
        int instanceViewId = (Integer) row.getTag(R.id.tag_view_id);
        FormItem instance = FormItem.findByViewId(host.getDatabase(), instanceViewId);
        instance.setExpanded(!instance.isExpanded());
        instance.insert(host.getDatabase());
        View instancesContainer = null;
        String tag = null;
        // If we support group By categories, instance container is child of section container.
        if (item.getSectionSpec(host).isAutoCreateSectionInstance() && item.getSectionSpec(host).hasGroupByCategories()) {
            // In category mode the row also carries the id of its group card, and the instance
            // card sits in that group's "instances_layout".
            Integer layoutViewId = (Integer) row.getTag(R.id.tag_section_group_view_id);
            instancesContainer = findView().findViewById(layoutViewId);
            tag = "instances_layout";
        } else { // else Instances are direct child of groups container.
            instancesContainer = findView();
            tag = "groups_layout";
        }
        // The card already exists, so refreshInstanceCard only updates its visibility, icon and
        // error text.
        refreshInstanceCard((LinearLayout) instancesContainer.findViewWithTag(tag), instance);
    }

    /**
     * The orientation control appears only for sections that FieldSpecStore2 reports as
     * display-only. Its icon is unchecked while the section is horizontal and checked while it is
     * vertical. INVISIBLE keeps its space in the title row.
     */
    private void updateOrientationButton(ImageButton orientationButton) {
        boolean displayOnly = FieldSpecStore2
                .getInstance(host.getApplicationContext())
                .isSectionDisplayOnly(item.getSectionSpecId());
        if (displayOnly) {
            orientationButton.setVisibility(View.VISIBLE);
            orientationButton.setImageDrawable(
                    item.getSectionSpec(host).isSectionOrientationHorizontal()
                            ? host.getUncheckedIcon()
                            : host.getCheckedIcon());
        } else {
            orientationButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds a header row of field labels, like spreadsheet column titles, but only for locked
     * sections; for other sections the method adds nothing.
     */
    private void addFieldLabels(LinearLayout instancesLayout) {
        // If we are going to display sections like spread sheet, field description label row will come on top
        if (item.isSectionLocked(host)) {
            LinearLayout instanceFieldsLayout = new LinearLayout(context);
            instanceFieldsLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

            List<SectionFieldSpec> fieldSpecs = FieldSpecStore2.getInstance(host.getApplicationContext())
                    .loadForSection(host.getFormSpecId(), item.getSectionSpecId(), false);

            instanceFieldsLayout.setPadding(0, 20, 0, 0);
            // This first label becomes a spacer only when remove buttons can appear. Otherwise it
            // is never added, because the loop reassigns label.
            TextView label = new TextView(context);
            label.setText(null);
            label.setLayoutParams(labelLayoutParams);
            if(canAddInstance()) {
                // if there is a button add empty label
                LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(48, LinearLayout.LayoutParams.MATCH_PARENT, 0);
                label.setLayoutParams(emptyParams);
                instanceFieldsLayout.addView(label);
            }
            // Hidden fields get no label, and each visible one gets an equal weighted share of the
            // row width.
            for (SectionFieldSpec fieldSpec : fieldSpecs) {
                if(!fieldSpec.isVisible()) {
                    continue;
                }
                label = new TextView(context);
                label.setText(fieldSpec.getLabel());
                label.setLayoutParams(labelLayoutParams);
                label.setGravity(Gravity.CENTER);
                applyFieldStyle(label, fieldSpec);
                instanceFieldsLayout.addView(label);
            }
            instancesLayout.addView(instanceFieldsLayout);
        }
    }

    /**
     * Creates a group card if none with the group's view id exists in groupsContainer. The new
     * card holds the title row, a label header and one card per instance found through the group's
     * ids. Whether built now or earlier, the card then has its remove button, collapsed state,
     * icon and error count refreshed.
     */
    private void refreshGroupCard(LinearLayout groupsContainer, FormItem group) {
        CardView groupCard = (CardView) groupsContainer.findViewById(group.getViewId());
        // If group card does not exist
        if (groupCard == null) {
            groupCard = new CardView(context);
            // Half of the maximum elevation, so group cards sit lower than the section card, which
            // uses the full maximum.
            groupCard.setCardElevation(groupCard.getMaxCardElevation() / 2);
            groupCard.setId(group.getViewId());
            group.applyTags(groupCard, "group_card");
            applyCardPadding(groupCard);

            LinearLayout groupCardLayout = new LinearLayout(context);
            groupCardLayout.setOrientation(LinearLayout.VERTICAL);
            group.applyTags(groupCardLayout, "group_layout");

            groupCardLayout.addView(createGroupTitleRow(group));

            // Raw pixel values: no left padding or margin, 16 on the other sides.
            groupCard.setPadding(0, 16, 16, 16);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 16, 16, 16);
            groupCard.setLayoutParams(params);
            groupCard.setRadius(8);

            LinearLayout instancesLayout = new LinearLayout(context);
            instancesLayout.setOrientation(LinearLayout.VERTICAL);
            group.applyTags(instancesLayout, "instances_layout");

            // In category mode createView adds no labels to groups_layout, so each group card gets
            // its own header row here.
            addFieldLabels(instancesLayout);

            List<FormItem> instances = FormItem.findByGroupIds(host.getDatabase(), group.getSectionSpecId(), group.getSectionGroupIds());
            for (FormItem instance : instances) {
                refreshInstanceCard(instancesLayout, instance);
            }
            groupCardLayout.addView(instancesLayout);
            groupCard.addView(groupCardLayout);
            groupsContainer.addView(groupCard);
        }
        // Re-evaluated on every refresh because host.hasChanges() can differ from when the card
        // was built.
        ImageButton removeSectionButton = (ImageButton) groupCard.findViewWithTag("remove_group_button");
        if (host.hasChanges() && group.getSectionSpec(host).isManualSelection()) {
            removeSectionButton.setVisibility(View.VISIBLE);
        } else {
            removeSectionButton.setVisibility(View.INVISIBLE);
        }

        ((LinearLayout) groupCard.findViewWithTag("instances_layout"))
                .setVisibility(group.isExpanded() ? View.VISIBLE : View.GONE);

        ((ImageButton) groupCard.findViewWithTag("expand_group_button"))
                .setImageDrawable(group.isExpanded() ? host.getSuccessIcon() : host.getWarningIcon());

        TextView title = (TextView) groupCard.findViewWithTag("group_title");
        // Errors are counted across the instances that share this group's section group ids.
        int sectionErrors = FormItem.countErrorsByGroup(host.getDatabase(), item.getSectionSpecId(), group.getSectionGroupIds());
        title.setError(sectionErrors > 0 ? sectionErrors + "" : null);
    }

    /**
     * Styles a field label from its optional FontSpec. Size codes "l", "m" and "s" map to the
     * platform Large, Medium and Small text appearances; any other code leaves the size unchanged.
     */
    private void applyFieldStyle(TextView view, SectionFieldSpec fieldSpec) {
        Long fontSpecId = fieldSpec.getLabelFontId();
        if (fontSpecId != null) {
            FontSpec fontSpec = FontSpecStore.getInstance(context.getApplicationContext()).load(fontSpecId);
            if (fontSpec != null) {
                String s = fontSpec.getFontSize();
                if (!TextUtils.isEmpty(s)) {
                    switch (s) {
                        case "l":
                            // The text appearance is applied before the colour and typeface below,
                            // so a colour from the spec is not overwritten by the appearance's own
                            // colour.
                            view.setTextAppearance(context, android.R.style.TextAppearance_Large);
                            break;
                        case "m":
                            view.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                            break;
                        case "s":
                            view.setTextAppearance(context, android.R.style.TextAppearance_Small);
                            break;
                    }
                }
                int color = fontSpec.getColor();
                // A colour of 0 counts as unset and keeps the appearance's colour.
                if (color != 0) {
                    view.setTextColor(color);
                }
                int fontStyle = fontSpec.getFontStyle();
                // A style of 0 (Typeface.NORMAL) leaves the current typeface alone; other values
                // are passed to setTypeface as a Typeface style.
                if (fontStyle != 0) {
                    view.setTypeface(view.getTypeface(), fontStyle);
                }
                // The Boolean flag is checked for null before unboxing.
                if (fontSpec.getUnderLine() != null && fontSpec.getUnderLine()) {
                    view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        }
    }

    /**
     * Adds a 48-pixel-wide remove button tagged "remove_instance_button" to the given row. It
     * shows only while editing and while canAddInstance allows removal; otherwise GONE frees its
     * space.
     */
    private void addRemoveInstanceButton(FormItem instance, LinearLayout layout, ViewGroup.LayoutParams childParams) {
        ImageButton removeSectionButton = new ImageButton(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(48, LinearLayout.LayoutParams.WRAP_CONTENT);
        removeSectionButton.setLayoutParams(params);
        // Locked sections keep the button's default padding, and other sections drop it.
        if(!item.isSectionLocked(host)) {
            removeSectionButton.setPadding(0, 0, 0, 0);
        }
        removeSectionButton.setImageDrawable(host.getDefaultIcon());
        removeSectionButton.setBackgroundColor(Color.TRANSPARENT);
        removeSectionButton.setOnClickListener(host);
        instance.applyTags(removeSectionButton, "remove_instance_button");
        if (host.hasChanges() && canAddInstance()) {
            removeSectionButton.setVisibility(View.VISIBLE);
        } else {
            removeSectionButton.setVisibility(View.GONE);
        }
        layout.addView(removeSectionButton);
    }

    /**
     * Writes every field value of one instance under the given ordinal. Each field's helper is
     * created with the instance card's "instance_layout" as its container, so the card must
     * already be in the section's view tree.
     */
    private void propagateValue(FormItem instanceTitle, DatabaseWrapper db, long recordId, int sectionOrdinalValue) {
        List<FormItem> instances = FormItem.findBySectionSpecAndInstance(host.getDatabase(), item.getSectionSpecId(), instanceTitle.getSectionInstanceId());
        View titleLayout = findView().findViewById(instanceTitle.getViewId());
        LinearLayout instanceContainer = (LinearLayout) titleLayout.findViewWithTag("instance_layout");
        for (FormItem instance : instances) {
            ItemHelper instanceHelper = ItemHelperFactory.create(context, host, instanceContainer, instance);
            instanceHelper.bindValue(db, recordId, sectionOrdinalValue);
        }
    }

    /**
     * Deletes the stored fields at the given ordinal for this record and section.
     */
    private void saveSectionValue(DatabaseWrapper db, long recordId, int ordinalValue) {
        SectionFieldDao sectionFieldDao = SectionFieldDao.getInstance(host.getApplicationContext());
        sectionFieldDao.deleteInstanceFields(db, recordId, item.getSectionSpecId(), ordinalValue);
    }

    /**
     * Creates each field view of one instance and adds it to instanceContainer, in the order
     * returned by findBySectionSpecAndInstance.
     */
    private void copyInstanceFields(Long sectionSpecId, FormItem instanceTitle, LinearLayout instanceContainer) {
        List<FormItem> instances = FormItem.findBySectionSpecAndInstance(host.getDatabase(), sectionSpecId, instanceTitle.getSectionInstanceId());
        // bind a view for each child item
        for (FormItem instance : instances) {
            // A field with a selector takes the background colour of the matching selector item in
            // the same instance. The colour is saved to the database and set on the in-memory item
            // before its view is built.
            if (!TextUtils.isEmpty(instance.getSelector())) {
                FormItem selectorItem = FormItem.findBySelector(host.getDatabase(), instance.getSelector(), instanceTitle.getSectionInstanceId());
                FormItem.updateBackgroundColor(host, instance.getSelector(), selectorItem.getBackgroundColor(), instance.getSectionInstanceId());
                instance.setBackgroundColor(selectorItem.getBackgroundColor());
            }
            ItemHelper instanceHelper = ItemHelperFactory.create(context, host, instanceContainer, instance);
            instanceHelper.addToContainer();
        }
    }

    /**
     * Runs canHandle on every field of one instance without stopping at the first failure, so each
     * field can record its own error in result. Returns false if any field failed.
     */
    private boolean validateGroup(BooleanFlags result, FormItem instanceTitle) {
        boolean success = true;
        List<FormItem> instances = FormItem.findBySectionSpecAndInstance(host.getDatabase(), item.getSectionSpecId(), instanceTitle.getSectionInstanceId());
        View titleLayout = findView().findViewById(instanceTitle.getViewId());
        LinearLayout instanceContainer = (LinearLayout) titleLayout.findViewWithTag("instance_layout");
        for (FormItem instance : instances) {
            ItemHelper instanceHelper = ItemHelperFactory.create(context, host, instanceContainer, instance);
            if(!instanceHelper.canHandle(result)) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Builds the vertical-mode instance header: a remove button, the bold instance title and an
     * expand icon. Its tags send clicks to toggleInstance through onViewAdded.
     */
    private View createInstanceTitleRow(FormItem instanceTitle) {
        int padding_left = context.getResources().getDimensionPixelSize(R.dimen.field_padding_left);
        int padding_right = context.getResources().getDimensionPixelSize(R.dimen.field_padding_right);
        int padding_top = context.getResources().getDimensionPixelSize(R.dimen.field_padding_top);
        int padding_bottom = context.getResources().getDimensionPixelSize(R.dimen.field_padding_bottom);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        instanceTitle.applyTags(layout, "instance_title_layout");

        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        addRemoveInstanceButton(instanceTitle, layout, childParams);

        // add the description header
        TextView sectionTitle = new TextView(context);
        LinearLayout.LayoutParams sectionTitleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        sectionTitle.setText(Html.fromHtml("<b>" + instanceTitle.getDisplayValue() + "</b>"));
        instanceTitle.applyTags(sectionTitle, "instance_title");
        sectionTitle.setGravity(Gravity.CENTER);
        sectionTitle.setLayoutParams(sectionTitleParams);
        sectionTitle.setOnClickListener(host);
        layout.addView(sectionTitle);

        ImageButton toggleSectionButton = new ImageButton(context);
        toggleSectionButton.setLayoutParams(childParams);
        toggleSectionButton.setPadding(0, 0, 0, 0);
        toggleSectionButton.setImageDrawable(instanceTitle.isExpanded() ? host.getSuccessIcon() : host.getWarningIcon());
        toggleSectionButton.setBackgroundColor(Color.TRANSPARENT);
        instanceTitle.applyTags(toggleSectionButton, "expand_instance_button");
        toggleSectionButton.setOnClickListener(host);
        layout.addView(toggleSectionButton);

        layout.setOnClickListener(host);


        return layout;
    }

    /**
     * Gives section, group and instance cards the same top and bottom content padding from
     * resources, with no side padding.
     */
    private void applyCardPadding(CardView groupCard) {
        int top = context.getResources().getDimensionPixelSize(R.dimen.field_padding_top);
        int bottom = context.getResources().getDimensionPixelSize(R.dimen.field_padding_bottom);
        groupCard.setContentPadding(0, top, 0, bottom);
    }

    /**
     * Creates the instance card if none with the instance's view id exists in the container, then
     * updates its remove button, collapsed state, icon and error count.
     */
    private void refreshInstanceCard(LinearLayout instancesContainer, FormItem instanceTitle) {
        CardView instanceCard = (CardView) instancesContainer.findViewById(instanceTitle.getViewId());
        // If an instance card does not exist
        if (instanceCard == null) {
            instanceCard = new CardView(context);
            instanceCard.setCardElevation(instanceCard.getMaxCardElevation() / 2);
            instanceCard.setId(instanceTitle.getViewId());
            instanceTitle.applyTags(instanceCard, "instance_card");
            applyCardPadding(instanceCard);

            LinearLayout instanceLayout = new LinearLayout(context);
            instanceLayout.setOrientation(LinearLayout.VERTICAL);
            instanceTitle.applyTags(instanceLayout, "instance_layout");

            LinearLayout layout = new LinearLayout(context);
            LinearLayout.LayoutParams params;
            // Horizontal sections put the remove button and all fields in a single row and have no
            // title row. As a result, "expand_instance_button" and "instance_title" exist only in
            // vertical cards.
            if (item.getSectionSpec(host).isSectionOrientationHorizontal()) {
                layout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                addRemoveInstanceButton(instanceTitle, layout, childParams);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {
                // Vertical sections get a title row, 16-pixel margins, and fields stacked with
                // host.getErrorIcon() drawn as the divider between them.
                instanceLayout.addView(createInstanceTitleRow(instanceTitle));
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(16, 16, 16, 16);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                layout.setDividerDrawable(host.getErrorIcon());
            }
            instanceCard.setPadding(0, 16, 0, 16);
            instanceCard.setLayoutParams(params);
            instanceCard.setRadius(8);
            instanceTitle.applyTags(layout, "fields_layout");
            // Fields are added to the layout before it is attached, so the finished card enters
            // the container in one step.
            copyInstanceFields(item.getSectionSpecId(), instanceTitle, layout);



            instanceLayout.addView(layout);
            instanceLayout.setLayoutParams(params);
            instanceCard.addView(instanceLayout);
            instancesContainer.addView(instanceCard);
        }

        // Both orientations call addRemoveInstanceButton, so this lookup always finds the button.
        ImageButton removeSectionButton = (ImageButton) instanceCard.findViewWithTag("remove_instance_button");
        if (host.hasChanges() && canAddInstance()) {
            removeSectionButton.setVisibility(View.VISIBLE);
        } else {
            removeSectionButton.setVisibility(View.GONE);
        }

        // show/hide section card contents based on expanded set
        instanceCard.findViewWithTag("fields_layout")
                .setVisibility(instanceTitle.isExpanded() ? View.VISIBLE : View.GONE);

        ImageButton expandButton = (ImageButton) instanceCard.findViewWithTag("expand_instance_button");
        // Null in horizontal mode, which has no title row.
        if(expandButton != null) {
            expandButton.setImageDrawable(instanceTitle.isExpanded() ? host.getSuccessIcon() : host.getWarningIcon());
        }
        TextView title = (TextView) instanceCard.findViewWithTag("instance_title");
        if(title != null) {
            // The error count is per instance, and the title is null in horizontal mode, so the
            // count is not queried there.
            int sectionErrors = FormItem.countErrorsInSection(host.getDatabase(), item.getSectionSpecId(), instanceTitle.getSectionInstanceId());
            title.setError(sectionErrors > 0 ? sectionErrors + "" : null);
        }
    }

    /**
     * Builds the section header: the orientation control on the left, the section title in bold,
     * and the expand icon on the right. Tapping the title, the row or the icon toggles the whole
     * section.
     */
    private View createSectionTitleRow() {
        int padding_left = context.getResources().getDimensionPixelSize(R.dimen.field_padding_left);
        int padding_right = context.getResources().getDimensionPixelSize(R.dimen.field_padding_right);
        int padding_top = context.getResources().getDimensionPixelSize(R.dimen.field_padding_top);
        int padding_bottom = context.getResources().getDimensionPixelSize(R.dimen.field_padding_bottom);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        item.applyTags(layout, "section_title_layout");

        ImageButton removeSectionButton = new ImageButton(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        removeSectionButton.setLayoutParams(params);
        removeSectionButton.setPadding(0, 0, 0, 0);
        removeSectionButton.setImageDrawable(host.getDefaultIcon());
        removeSectionButton.setBackgroundColor(Color.TRANSPARENT);
        removeSectionButton.setOnClickListener(host);
        item.applyTags(removeSectionButton, "orientation_button");
        // Decides whether the orientation control shows and which icon it uses.
        updateOrientationButton(removeSectionButton);
        layout.addView(removeSectionButton);

        // add the description header
        TextView sectionTitle = new TextView(context);
        LinearLayout.LayoutParams sectionTitleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        sectionTitle.setText(Html.fromHtml("<b>" + item.getDisplayValue() + "</b>"));
        item.applyTags(sectionTitle, "section_title");
        sectionTitle.setGravity(Gravity.CENTER);
        sectionTitle.setLayoutParams(sectionTitleParams);
        sectionTitle.setOnClickListener(host);
        layout.addView(sectionTitle);

        ImageButton toggleSectionButton = new ImageButton(context);
        toggleSectionButton.setLayoutParams(params);
        toggleSectionButton.setPadding(0, 0, 0, 0);
        toggleSectionButton.setImageDrawable(item.isExpanded() ? host.getSuccessIcon() : host.getWarningIcon());
        toggleSectionButton.setBackgroundColor(Color.TRANSPARENT);
        item.applyTags(toggleSectionButton, "expand_section_button");
        toggleSectionButton.setOnClickListener(host);
        layout.addView(toggleSectionButton);

        layout.setOnClickListener(host);


        return layout;
    }

    /**
     * Flips and saves a group's expanded flag, found through the clicked view's R.id.tag_view_id,
     * then redraws that group card. Group cards are direct children of groups_layout.
     */
    private void toggleGroup(View view) {
        View container = findView();
        LinearLayout groupsContainer = (LinearLayout) container.findViewWithTag("groups_layout");
        int sectionViewId = (Integer) view.getTag(R.id.tag_view_id);
        FormItem group = FormItem.findByViewId(host.getDatabase(), sectionViewId);
        group.setExpanded(!group.isExpanded());
        group.insert(host.getDatabase());
        refreshGroupCard(groupsContainer, group);
    }

    /**
     * Decides whether instances may be removed; this also controls the header spacer. Auto-created
     * sections never allow it. With a minimum of 2, removal is allowed at 3 instances and blocked
     * at 2. With no minimum it is always allowed.
     */
    private boolean canAddInstance() {
        if(item.getSectionSpec(host).isAutoCreateSectionInstance()) {
            return false;
        }
        if (item.getSectionSpec(host).getMinEntries() != null) {
            // check if we have more than minimum items, so we can add delete option for all
            long currentInstances = FormItem.countGroupItems(host.getDatabase(), item.getSectionSpecId());
            return currentInstances > item.getSectionSpec(host).getMinEntries();
        }
        return true;
    }

    /**
     * Builds the section card and its fixed parts, then calls refreshSection to fill in the cards.
     * The title row, groups_layout and add button must exist first, because refreshSection finds
     * them by tag.
     */
    @Override
    public View createView() {
        int padding_left = context.getResources().getDimensionPixelSize(R.dimen.field_padding_left);
        int padding_right = context.getResources().getDimensionPixelSize(R.dimen.field_padding_right);
        int padding_top = context.getResources().getDimensionPixelSize(R.dimen.field_padding_top);
        int padding_bottom = context.getResources().getDimensionPixelSize(R.dimen.field_padding_bottom);

        CardView sectionCard = new CardView(context);
        sectionCard.setId(item.getViewId());
        item.applyTags(sectionCard, "section_card");
        // The full maximum elevation sets the section card above its group and instance cards,
        // which use half.
        sectionCard.setCardElevation(sectionCard.getMaxCardElevation());
        applyCardPadding(sectionCard);

        LinearLayout sectionLayout = new LinearLayout(context);
        item.applyTags(sectionLayout, "section_layout");
        sectionLayout.setOrientation(LinearLayout.VERTICAL);

        sectionLayout.addView(createSectionTitleRow());

        LinearLayout groupsLayout = new LinearLayout(context);
        item.applyTags(groupsLayout, "groups_layout");
        groupsLayout.setOrientation(LinearLayout.VERTICAL);

        boolean autoCreate = item.getSectionSpec(host).isAutoCreateSectionInstance();
        boolean hasCategory = !TextUtils.isEmpty(item.getSectionSpec(host).getGroupByCategories());

        // In category mode the labels go inside each group card instead of here.
        if(!autoCreate || !hasCategory)
            addFieldLabels(groupsLayout); //add label to Groups layout

        sectionLayout.addView(groupsLayout);
        // The add button exists only if the host had changes when the view was built, and later
        // lookups check the same condition.
        if(host.hasChanges()) {
            Button addButton = new Button(context);
            host.bindTextView(addButton);
            addButton.setText("Add");
            item.applyTags(addButton, "add_button");
            addButton.setOnClickListener(host);
            sectionLayout.addView(addButton);
        }

        sectionCard.addView(sectionLayout);
        refreshSection(sectionCard);
        return sectionCard;
    }

    /**
     * For sections with dependency criteria, asks host to re-evaluate the item. If its visibility
     * flipped, updates the view host.buildItemView returns. Sections without criteria are left
     * alone.
     */
    private void syncSectionVisibility() {
        if (item.hasDependencyCriteria()) {
            boolean oldVisible = item.isVisible(host);
            host.refreshItem(item);
            if (oldVisible != item.isVisible(host)) {
                View sectionView = host.buildItemView(item);
                if (sectionView != null) {
                    sectionView.setVisibility(item.isVisible(host) ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Flips and saves the section's expanded flag, then redraws the whole section.
     */
    private void toggleSection() {
        boolean expanded = item.isExpanded();
        item.setExpanded(!expanded);
        item.insert(host.getDatabase());
        refreshSection((CardView) findView());
    }

    /**
     * Lets the user pick categories for new groups. values and ordinalValues are parallel lists,
     * so a checked index i creates a group with values.get(i) and ordinalValues.get(i).
     */
    private void showCategoryPicker() {
        final List<String> ordinalValues = FormItem.getGroupOrdinalValues(host, item.getSectionSpec(host));
        final List<String> values = FormItem.getGroupValues(host, item.getSectionSpec(host));
        final String[] manualGroupByCategories = values.toArray(new String[0]);
        final ArrayList selectedValues = new ArrayList();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle("Select the categories");
        // Passing null as the checked array starts every choice unchecked, so only categories
        // ticked in this dialog are created.
        alertDialog.setMultiChoiceItems(manualGroupByCategories, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Update the current focused item's checked status
                if(isChecked) {
                    selectedValues.add(which);
                } else if(selectedValues.contains(which)) {
                    // Integer.valueOf removes the index by value; remove(int) would instead remove
                    // the element at that position.
                    selectedValues.remove(Integer.valueOf(which));
                }
            }
        });

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Record key and parent id are computed once and shared by all new groups.
                long recordId = host.getRecordKey(item.getSectionSpec(host));
                long parentId = host.getRecordId(item.getSectionSpec(host));
                boolean refreshSectionLayout = false;
                for(Object selected: selectedValues) {
                    int i = (int)selected;
                    FormItem.createSectionGroupItem(host, item.getSectionSpec(host), values.get(i), ordinalValues.get(i), recordId, parentId);
                    refreshSectionLayout = true;
                }
                // refresh sections against group changes
                if(refreshSectionLayout) {
                    CardView sectionCard = (CardView) findView();
                    LinearLayout groupsLayout = (LinearLayout) sectionCard.findViewWithTag("groups_layout");
                    // Clearing first makes refreshSection rebuild every group card in the order it
                    // reads them, instead of appending new cards after the old ones.
                    groupsLayout.removeAllViews();
                    refreshSection(sectionCard);
                }
            }
        });
        // The listener does nothing, so Cancel just closes the dialog and creates no groups.
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog showDialog = alertDialog.create();
        showDialog.show();
    }

    /**
     * Asks how many instances to add at once, prefilled with the remaining room. For example, with
     * max 10 and 4 existing it shows "6"; with none existing it shows "10".
     */
    public void showNumberDialog(final SectionSpec2 sectionSpec, final CardView sectionCard) {
        final EditText edittext = new EditText(context.getApplicationContext());
        // Five digits and a number-only input type keep parseInt below within int range.
        edittext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittext.setTextColor(Color.BLACK);
        final Long sectionSpecId = item.getSectionSpec(host).getId();
        final boolean autoCreateSectionInstance = item.getSectionSpec(host).isAutoCreateSectionInstance();
        final int existingCount = FormItem.findBySectionSpecSorted(host.getDatabase(), sectionSpecId, autoCreateSectionInstance).size();
        if(existingCount > 0) {
            edittext.setText((sectionSpec.getMaxEntries() - existingCount)+"");
        } else {
            edittext.setText("" + sectionSpec.getMaxEntries());
        }
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(context)
                .setTitle("Number of "+sectionSpec.getTitle())
                .setMessage("Please enter number of "+sectionSpec.getTitle()+"\n(Max: "+sectionSpec.getMaxEntries()+")")
                .setView(edittext)
                .setPositiveButton("Ok", null)
                .setNegativeButton("Cancel", null)
                .create();

        // The positive button's listener is replaced once the dialog is shown. This stops the
        // automatic dismiss, so an over-limit entry keeps the dialog open for correction.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String value = edittext.getText().toString();
                        // Empty input closes the dialog without adding anything.
                        if (TextUtils.isEmpty(value)) {
                            alertDialog.dismiss();
                            return;
                        }
                        int entries = Integer.parseInt(value);

                        // Accepts when existing plus new is at most the max. For example, with max
                        // 10 and 4 existing, an entry of 6 is accepted and 7 shows the toast.
                        if(sectionSpec.getMaxEntries() >= (existingCount+entries)) {
                            alertDialog.dismiss();

                            // Each new instance is saved, and the section is marked expanded so
                            // the new cards are visible.
                            for (int i = 0; i < entries; i++) {
                                FormItem.addFormItem(host, item.getSectionSpecId(), null, null, null, null, null);
                                item.setExpanded(true);
                                item.insert(host.getDatabase());
                            }

                            View instancesContainer = null;
                            String tag = null;
                            // If we support group By categories, instance container is child of section container.
                            if (autoCreateSectionInstance && item.getSectionSpec(host).hasGroupByCategories()) {
                                // Chooses the container the same way toggleInstance does, reading
                                // the group id tag from the clicked view.
                                Integer layoutViewId = (Integer) view.getTag(R.id.tag_section_group_view_id);
                                instancesContainer = findView().findViewById(layoutViewId);
                                tag = "instances_layout";
                            } else { // else Instances are direct child of groups container.
                                instancesContainer = findView();
                                tag = "groups_layout";
                            }

                            LinearLayout groupsLayout = (LinearLayout) instancesContainer.findViewWithTag(tag);
                            List<FormItem> formItems = FormItem.findBySectionSpecSorted(host.getDatabase(), sectionSpecId, autoCreateSectionInstance);

                            // Only the new instances get new cards; existing cards are just
                            // updated.
                            for (FormItem instance : formItems) {
                                refreshInstanceCard(groupsLayout, instance);
                            }

                            // refresh add button
                            if(host.hasChanges()) {
                                Button addButton = (Button) sectionCard.findViewWithTag("add_button");
                                // With no max set, the add button's visibility is left unchanged.
                                if (item.getSectionSpec(host).getMaxEntries() != null) {
                                    int maxEntries = item.getSectionSpec(host).getMaxEntries();
                                    if (formItems.size() < maxEntries) {
                                        addButton.setVisibility(View.VISIBLE);
                                    } else {
                                        addButton.setVisibility(View.GONE);
                                    }
                                }
                            }

                        } else {
                            Toast.makeText(context, "You have entered more than the maximum section entries: " + sectionSpec.getMaxEntries(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });

            }
        });
        // Only the two buttons can close this dialog; back presses and outside taps are ignored.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    protected void bindValue(DatabaseWrapper db, long recordId, Integer parentId) {
        List<FormItem> formItems = FormItem.findBySectionSpecSorted(host.getDatabase(), item.getSectionSpecId(), item.getSectionSpec(host).isAutoCreateSectionInstance());
        int count = 1;
        for (FormItem formItem : formItems) {
            propagateValue(formItem, db, recordId, count);
            count++;
        }
        saveSectionValue(db, recordId, count);
    }

    @Override
    protected boolean canHandle(BooleanFlags result) {
        boolean superCheck = true;

        if (!item.isVisible(host)) {
            return true;
        }

        List<FormItem> formItems = FormItem.findBySectionSpecSorted(host.getDatabase(), item.getSectionSpecId(), item.getSectionSpec(host).isAutoCreateSectionInstance());
        Integer minEntries = item.getSectionSpec(host).getMinEntries();
        if (minEntries != null && formItems.size() < minEntries) {
            // The minimum itself becomes the error text; for example, with a minimum of 2 and 1
            // instance it is "2". It is saved and redrawn before returning.
            item.setError("" + minEntries);
            item.insert(host.getDatabase());
            refreshSection((CardView) findView());
            return false;
        }

        for (FormItem instanceTitle : formItems) {
            if(!validateGroup(result, instanceTitle)) {
                superCheck = false;
            }
        }
        return superCheck;
    }

    @Override
    protected void refresh() {
        CardView sectionCard = (CardView) findView();
        refreshSection(sectionCard);
        List<FormItem> instanceTitles = FormItem.findSectionInstancesBySpec(host.getDatabase(), item.getSectionSpecId());
        for (FormItem instanceTitle : instanceTitles) {
            ItemHelper instanceTitleHelper = ItemHelperFactory.create(context, host, container, instanceTitle);
            instanceTitleHelper.refresh();
        }
        syncSectionVisibility();
    }

    @Override
    protected void onViewAdded(View view) {
        // The unkeyed tag is the role name passed to applyTags, the same value findViewWithTag
        // matches, while ids travel in keyed tags such as R.id.tag_view_id.
        String viewTag = (String) view.getTag();
        if ("add_button".equalsIgnoreCase(viewTag)) {
            SectionSpec2 sectionSpec = item.getSectionSpec(host);
            // Three ways to add. Manual category selection opens the picker, instance numbering
            // opens the count dialog, and otherwise one instance is added directly, its error
            // cleared and the section expanded. All three then reach refreshSection at the end.
            // The dialogs redraw again themselves after the user confirms.
            if(sectionSpec.isAutoCreateSectionInstance() && sectionSpec.isManualSelection()) {
                showCategoryPicker();
            } else if(sectionSpec.getInstanceNumbering() != null && sectionSpec.getInstanceNumbering()) {
                CardView sectionCard = (CardView) findView();
                showNumberDialog(sectionSpec, sectionCard);
            } else {
                FormItem.addFormItem(host, item.getSectionSpecId(), null, null, null, null, null);
                item.setExpanded(true);
                item.setError((String) null);
                item.insert(host.getDatabase());
            }
        } else if ("remove_instance_button".equalsIgnoreCase(viewTag)) {
            int instanceViewId = (Integer) view.getTag(R.id.tag_view_id);
            // Deletes the instance record, then detaches its card from whichever layout holds it:
            // groups_layout or a group's instances_layout.
            FormItem.deleteByViewId(host.getDatabase(), instanceViewId);
            View yourView = findView().findViewById(instanceViewId);
            LinearLayout parent = (LinearLayout) yourView.getParent();
            parent.removeView(yourView);
        } else if ("remove_group_button".equalsIgnoreCase(viewTag)) {
            int sectionViewId = (Integer) view.getTag(R.id.tag_view_id);
            // Deletes the group's records by its view id and detaches the group card from
            // groups_layout.
            FormItem.deleteBySectionGroupViewId(host.getDatabase(), sectionViewId);
            View yourView = findView().findViewById(sectionViewId);
            LinearLayout parent = (LinearLayout) yourView.getParent();
            parent.removeView(yourView);
        } else if ("expand_instance_button".equalsIgnoreCase(viewTag)
                || "instance_title".equalsIgnoreCase(viewTag)
                || "instance_title_layout".equalsIgnoreCase(viewTag)) {
            // Toggle branches return here because each one already redraws what it changed.
            toggleInstance(view);
            return;
        } else if ("expand_section_button".equalsIgnoreCase(viewTag)
                || "section_title".equalsIgnoreCase(viewTag)
                || "section_title_layout".equalsIgnoreCase(viewTag)) {
            toggleSection();
            return;
        } else if ("expand_group_button".equalsIgnoreCase(viewTag)
                || "group_title".equalsIgnoreCase(viewTag)
                || "group_title_layout".equalsIgnoreCase(viewTag)) {
            toggleGroup(view);
            return;
        } else if("orientation_button".equalsIgnoreCase(viewTag)) {
            // Saves the flipped orientation, clears the container and asks host to submit and save
            // the form, so the section is rebuilt in the new orientation.
            SectionSpecDao2.getInstance(host.getApplicationContext())
                    .setHorizontalOrientation(item.getSectionSpecId(), !item.getSectionSpec(host).isSectionOrientationHorizontal());
            container.removeAllViews();
            host.submit();
            host.saveForm();
            return;
        } else {
            // unknown tags leave the section as it is
            return;
        }
        // Updates the add button, remaining cards and error counts after an add or remove.
        refreshSection((CardView) findView());
    }

    @Override
    protected void setup() {
        List<FormItem> instances = FormItem.findSectionInstancesBySpec(
                host.getDatabase(), item.getSectionSpecId());
        for (FormItem instance : instances) {
            ItemHelper inputHelper = ItemHelperFactory.create(context, host, container, instance);
            inputHelper.addToContainer();
        }
        syncSectionVisibility();
    }
}
