/*
 * Holds one form section's specification, both as received from the server and as cached in
 * SQLite. fromJson builds it from a JSON object, toContentValues writes it as a row, and
 * readFromCursor rebuilds it from a query whose columns must come in a fixed positional order. On
 * both read paths the instance-numbering, auto-create and manual-selection flags turn a missing
 * value into false. The horizontal-orientation flag instead stays null, so
 * isSectionOrientationHorizontal can fall back to the app-wide setting. A comma-separated
 * groupByCategories list is turned into SQLite expressions for the group name and group id
 * columns.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import in.dorsanex.common.DateFormatter;
import in.dorsanex.common.DateUtils2;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EffortApplication;
import in.dorsanex.effortplus.dao.FieldSpecStore2;
import in.dorsanex.effortplus.dao.SettingsCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SectionSpec2 implements Serializable {
	private Long id;
	private String title;
	private Long formSpecId;
	private Integer displayOrder;
	private Integer minEntries;
	private Integer maxEntries;
	private Integer pageId;
	private Long initialFormSectionSpecId;
	private Long skeletonFormSectionSpecId;
	// stored as string in sqlite
	private Boolean instanceNumbering;
	private String autoCreateFieldTypeExtra;
	// stored as string in sqlite
	private Boolean autoCreateSectionInstance;
	// stored as string in sqlite
	private Boolean sectionOrientationHorizontal;
	private String groupByCategories;
	// stored as string in sqlite
	private Boolean manualSelection;
	/**
	 * In isVisible, null or 1 counts as visible; any other number, such as 0, hides the section.
	 */
	private Integer visible;
	/**
	 * Stays null when the server sends no modifiedTime or when column 16 of the row is NULL.
	 */
	private Date serverModificationTime;

	/**
	 * Reads each key through the AppUtils helpers. Only modifiedTime is read with getString
	 * directly, guarded by isNull, which is true both for an absent key and for a JSON null.
	 */
	public static SectionSpec2 fromJson(JSONObject jsonObject, Context context) throws JSONException {
		SectionSpec2 section = new SectionSpec2();
		section.id = AppUtils.getLong(jsonObject, "sectionSpecId");
		section.title = AppUtils.getString(jsonObject, "sectionTitle");
		section.formSpecId = AppUtils.getLong(jsonObject, "formSpecId");
		section.displayOrder = AppUtils.getInteger(jsonObject, "displayOrder");
		section.minEntries = AppUtils.getInteger(jsonObject, "minEntries");
		section.maxEntries = AppUtils.getInteger(jsonObject, "maxEntries");
		section.pageId = AppUtils.getInteger(jsonObject, "pageId");
		section.initialFormSectionSpecId = AppUtils.getLong(jsonObject, "initialFormSectionSpecId");
		section.skeletonFormSectionSpecId = AppUtils.getLong(jsonObject, "skeletonFormSectionSpecId");
		Boolean instanceNumbering = AppUtils.getBoolean(jsonObject, "instanceNumbering");
		// Null and false both give false, so these three flags are never null after fromJson; e.g.
		// an absent key yields false and true yields true.
		section.instanceNumbering = (instanceNumbering != null && instanceNumbering ? instanceNumbering : false);
		Boolean autoCreateSectionInstance = AppUtils.getBoolean(jsonObject, "autoCreateSectionInstance");
		section.autoCreateSectionInstance = (autoCreateSectionInstance != null && autoCreateSectionInstance ? autoCreateSectionInstance
				: false);
		section.autoCreateFieldTypeExtra = AppUtils.getString(jsonObject, "autoCreateFieldTypeExtra");
		section.groupByCategories = AppUtils.getString(jsonObject, "groupByCategories");
		Boolean manualSelection = AppUtils.getBoolean(jsonObject, "manualSelection");
		section.manualSelection = (manualSelection != null && manualSelection ? manualSelection : false);
		// Unlike the flags above, a missing or null orientation stays null so the app-wide setting applies.
		section.sectionOrientationHorizontal = AppUtils.getBoolean(jsonObject, "sectionOrientationHorizontal");
		section.visible = AppUtils.getInteger(jsonObject, "visible");
		if (!jsonObject.isNull("modifiedTime")) {
			section.serverModificationTime = DateFormatter.parseDate(jsonObject.getString("modifiedTime"));
		}
		return section;
	}

	/**
	 * Prefixes each comma-separated entry with the given category and joins them for SQLite; e.g.
	 * groupByCategories "region,zone" with category "group_name" gives group_name_region || '-' ||
	 * group_name_zone. Entries are used exactly as split, without trimming. groupByCategories must
	 * be non-null, which both callers check first.
	 */
	private String groupColumnExpression(String category) {

		String[] categories = groupByCategories.split(",");
		List<String> categoryColumnNames = new ArrayList<String>(categories.length);

		for (String categoryColumnName : categories) {
			categoryColumnNames.add(category + "_" + categoryColumnName);
		}
		// SQLite expression concatenating the per-category columns with '-'
		return TextUtils.join(" || '-' || ", categoryColumnNames);
	}

	/**
	 * Fills target when one is passed, so the caller can keep adding columns to the same object;
	 * otherwise it creates a new ContentValues. _id is put only for a non-null id, and every other
	 * field goes through AppUtils.putValue whether or not it is null.
	 */
	public ContentValues toContentValues(ContentValues target) {
		ContentValues values = (target != null ? target : new ContentValues());
		if (id != null) {
			values.put("_id", id);
		}
		AppUtils.putValue(values, "title", title);
		AppUtils.putValue(values, "form_spec_id", formSpecId);
		AppUtils.putValue(values, "display_order", displayOrder);
		AppUtils.putValue(values, "min_entries", minEntries);
		AppUtils.putValue(values, "max_entries", maxEntries);
		AppUtils.putValue(values, "page_id", pageId);
		AppUtils.putValue(values, "initial_form_section_spec_id", initialFormSectionSpecId);
		AppUtils.putValue(values, "skeleton_form_section_spec_id", skeletonFormSectionSpecId);
		AppUtils.putValue(values, "instance_numbering", instanceNumbering);
		AppUtils.putValue(values, "auto_create_field_type_extra",
				autoCreateFieldTypeExtra);
		AppUtils.putValue(values, "auto_create_section_instance",
				autoCreateSectionInstance);
		AppUtils.putValue(values, "section_orientation_horizontal",
				sectionOrientationHorizontal);
		AppUtils.putValue(values, "group_by_categories", groupByCategories);
		AppUtils.putValue(values, "manual_selection", manualSelection);
		AppUtils.putValue(values, "visible", visible);
		AppUtils.putValue(values, "server_modification_time", serverModificationTime);
		return values;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Reads by column position, so the query's projection must list id, title, formSpecId,
	 * minEntries, maxEntries, displayOrder, pageId, the two spec ids, then the flags and strings,
	 * ending with modification time at 16. displayOrder sits at 5, after minEntries and
	 * maxEntries, unlike the order in which toContentValues writes them.
	 */
	public void readFromCursor(Cursor cursor) {
		id = (cursor.isNull(0) ? null : cursor.getLong(0));
		title = cursor.getString(1);
		formSpecId = cursor.isNull(2) ? null : cursor.getLong(2);
		displayOrder = cursor.isNull(5) ? null : cursor.getInt(5);
		minEntries = cursor.isNull(3) ? null : cursor.getInt(3);
		maxEntries = cursor.isNull(4) ? null : cursor.getInt(4);

		pageId = cursor.isNull(6) ? null : cursor.getInt(6);

		initialFormSectionSpecId = cursor.isNull(7) ? null : cursor.getLong(7);
		skeletonFormSectionSpecId = cursor.isNull(8) ? null : cursor.getLong(8);
		// Flags are read as text. Boolean.parseBoolean gives true only for "true" in any letter
		// case, so NULL, "false" or any other string gives false.
		instanceNumbering = (cursor.isNull(9) ? false : Boolean.parseBoolean(cursor.getString(9)));
		autoCreateSectionInstance = (cursor.isNull(10) ? false : Boolean.parseBoolean(cursor.getString(10)));
		autoCreateFieldTypeExtra = cursor.isNull(11) ? null : cursor.getString(11);
		// Unlike the flags around it, NULL stays null here, so the app-wide fallback in
		// isSectionOrientationHorizontal still applies.
		sectionOrientationHorizontal = cursor.isNull(12) ? null : Boolean.parseBoolean(cursor.getString(12));
		groupByCategories = cursor.isNull(13) ? null : cursor.getString(13);
		manualSelection = (cursor.isNull(14) ? false : Boolean.parseBoolean(cursor.getString(14)));
		visible = cursor.isNull(15) ? null : cursor.getInt(15);
		serverModificationTime = cursor.isNull(16) ? null : DateUtils2.parseDate(cursor.getString(16));
	}

	public String getTitle() {
		return title;
	}

	public Long getFormSpecId() {
		return formSpecId;
	}

	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public Integer getMinEntries() {
		return minEntries;
	}

	public Integer getMaxEntries() {
		return maxEntries;
	}

	public Integer getPageId() {
		return pageId;
	}

	public Boolean getInstanceNumbering() {
		return instanceNumbering;
	}

	public String getAutoCreateFieldTypeExtra() {
		return autoCreateFieldTypeExtra;
	}

	public Boolean getAutoCreateSectionInstance() {
		return autoCreateSectionInstance;
	}

	/**
	 * Null-safe form of the flag: null counts as false, whereas getAutoCreateSectionInstance would
	 * return the null itself.
	 */
	public boolean isAutoCreateSectionInstance() {
		return (autoCreateSectionInstance != null && autoCreateSectionInstance);
	}

	/**
	 * True only for a spec with a non-null id whose section FieldSpecStore2 reports as
	 * display-only. In that case the section's own flag wins, and a null flag falls back to the
	 * cached sectionOrientationHorizontal setting, default false. E.g. display-only with flag null
	 * and setting true gives true; not display-only with flag true still gives false.
	 */
	public boolean isSectionOrientationHorizontal() {
		if (id == null) {
			return false;
		}
		EffortApplication app = EffortApplication.getInstance();
		if (FieldSpecStore2.getInstance(app).isSectionDisplayOnly(id)) {
			if (sectionOrientationHorizontal == null) {
				return SettingsCache.getInstance(app).getBoolean("sectionOrientationHorizontal", false);
			}
			return sectionOrientationHorizontal;
		}
		return false;
	}

	public Boolean getManualSelection() {
		return manualSelection;
	}

	public boolean isManualSelection() {
		return (manualSelection != null && manualSelection);
	}

	public String getGroupByCategories() {
		return groupByCategories;
	}

	/**
	 * False for both null and an empty string; getGroupNameColumn and getGroupIdColumn apply the
	 * same test.
	 */
	public boolean hasGroupByCategories() {
		return !TextUtils.isEmpty(groupByCategories);
	}

	public Integer getVisible() {
		return visible;
	}

	public boolean isVisible() {
		return (visible == null || visible == 1);
	}

	public Date getServerModificationTime() {
		return serverModificationTime;
	}

	/**
	 * Returns null when no categories are set, and otherwise the '-'-joined expression over the
	 * group_name_ columns. getGroupIdColumn builds the group_id_ version from the same list in the
	 * same order, so the two expressions line up entry by entry.
	 */
	public String getGroupNameColumn() {
		if (TextUtils.isEmpty(groupByCategories)) {
			return null;
		}
		return groupColumnExpression("group_name");
	}

	@Override
	public String toString() {
		return "SectionSpec{" + "id=" + id + ", title='" + title + '\'' + ", formSpecId=" + formSpecId
				+ ", displayOrder=" + displayOrder + ", minEntries=" + minEntries + ", maxEntries="
				+ maxEntries + ", pageId=" + pageId + ", initialFormSectionSpecId="
				+ initialFormSectionSpecId + ", skeletonFormSectionSpecId=" + skeletonFormSectionSpecId
				+ ", instanceNumbering=" + instanceNumbering + ", autoCreateFieldTypeExtra='"
				+ autoCreateFieldTypeExtra + '\'' + ", autoCreateSectionInstance="
				+ autoCreateSectionInstance + ", sectionOrientationHorizontal="
				+ sectionOrientationHorizontal + ", groupByCategories=" + groupByCategories
				+ ", manualSelection=" + manualSelection + ", visible=" + visible + ", serverModificationTime="
				+ serverModificationTime + '}';
	}

	/**
	 * Counterpart of getGroupNameColumn using the group_id prefix; e.g. "region" alone gives just
	 * group_id_region, with no separator.
	 */
	public String getGroupIdColumn() {
		if (TextUtils.isEmpty(groupByCategories)) {
			return null;
		}
		return groupColumnExpression("group_id");
	}
}
