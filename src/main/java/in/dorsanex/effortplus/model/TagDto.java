/*
 * Represents a selectable tag for an entity and moves it between server JSON, a local database row
 * and entity records. Both fromJson and updateFrom consult TagDao. In fromJson the selected flag
 * comes from TagDao by tag id, while in updateFrom it comes from the entity record. Instances sort
 * by tag name through Comparable.
 */
package in.dorsanex.effortplus.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.dao.TagDao;

public class TagDto implements Comparable {

	private Long tagId;
	private String tagName;
	private Long companyId;
	private Long entitySpecId;
	private Long entityId;
	private Boolean isListItem;
	private Boolean selectedTag;

	/**
	 * The selected flag is not read from the JSON; it is taken from TagDao by tagId, keeping the
	 * selection already stored locally.
	 */
	public static TagDto fromJson(JSONObject json, Context context) throws JSONException {

		TagDao tagDao = TagDao.getInstance(context);
		Long tagId = AppUtils.getLong(json, "tagId");
		TagDto tagDto = new TagDto();
		tagDto.tagId = tagId;
		tagDto.tagName = AppUtils.getString(json, "tagName");
		tagDto.companyId = AppUtils.getLong(json, "companyId");
		tagDto.isListItem = AppUtils.getBoolean(json, "isListItem");
		tagDto.entitySpecId = AppUtils.getLong(json, "entitySpecId");
		tagDto.entityId = AppUtils.getLong(json, "entityId");
		tagDto.selectedTag = tagDao.isSelected(tagId);
		return tagDto;
	}

	/**
	 * Plain String.compareTo on the names, so ordering is case-sensitive and both tag names must
	 * be non-null.
	 */
	public int compareByTagName(TagDto tagDto) {
		return this.tagName.compareTo(tagDto.tagName);
	}

	public ContentValues toContentValues(ContentValues values) {
		if(values == null) values = new ContentValues();
		if(tagId != null) {
			values.put(BaseColumns._ID, tagId);
		}
		AppUtils.putValue(values, "tag_name", tagName);
		AppUtils.putValue(values, "comapny_id", companyId);
		AppUtils.putValue(values, "is_list_item", isListItem);
		AppUtils.putValue(values, "entity_spec_id", entitySpecId);
		AppUtils.putValue(values, "entity_id", entityId);
		AppUtils.putValue(values, "selected_tag", selectedTag);

		return values;
	}

	public Long getTagId() {
		return tagId;
	}

	/**
	 * Boolean columns are stored as text and read with Boolean.parseBoolean. A null column becomes
	 * false rather than null, unlike the id columns, which stay null.
	 */
	public void readCursor(Cursor cursor) {
		this.tagId = (cursor.isNull(0)? null :(cursor.getLong(0)));
		this.tagName = cursor.getString(1);
		this.companyId = (cursor.isNull(2)? null :(cursor.getLong(2)));
		this.isListItem = (Boolean) (cursor.isNull(3)? false : Boolean.parseBoolean(cursor.getString(3)));
		this.entitySpecId = (cursor.isNull(4)? null :(cursor.getLong(4)));
		this.entityId = (cursor.isNull(5)? null :(cursor.getLong(5)));
		this.selectedTag = (Boolean) (cursor.isNull(6)? false : Boolean.parseBoolean(cursor.getString(6)));
	}

	/**
	 * If TagDao already has a tag for the entity, its id, name, entity ids and list flag are
	 * copied. Otherwise tagId is cleared and the tag is built from the record's name and ids with
	 * isListItem true. In both cases selection comes from the record.
	 */
	public void updateFrom(EntityRecord entityRecord, Context context) {
		TagDao tagDao = TagDao.getInstance(context);
		TagDto entityDto = tagDao.getTagForEntity(entityRecord.getEntityId());
		if(entityDto != null) {
			this.tagId = entityDto.getTagId();
			this.tagName = entityDto.getTagName();
			this.entityId = entityDto.getEntityId();
			this.entitySpecId = entityDto.getEntitySpecId();
			this.isListItem = entityDto.isListItem();
		} else {
			this.tagId = null;
			this.tagName = entityRecord.getName();
			this.entityId = entityRecord.getEntityId();
			this.entitySpecId = entityRecord.getEntitySpecId();
			this.isListItem = true;
		}
		this.selectedTag = entityRecord.isSelected();
	}

	public void setSelectedTag(Boolean selectedTag) {
		this.selectedTag = selectedTag;
	}

	public String getTagName() {
		return tagName;
	}

	public Long getEntitySpecId() {
		return entitySpecId;
	}

	/**
	 * Raw Comparable, so passing anything other than a TagDto throws ClassCastException.
	 */
	@Override
	public int compareTo(Object object) {
		return this.compareByTagName((TagDto) object);
	}

	public Long getEntityId() {
		return entityId;
	}

	public Boolean isListItem() {
		return isListItem;
	}

	public Boolean isSelectedTag() {
		return selectedTag;
	}

	@Override
	public String toString() {
		return "TagDto [tagId=" + tagId + ", tagName=" + tagName
				+ ", companyId=" + companyId + ", entitySpecId=" + entitySpecId
				+ ", entityId=" + entityId + ", isListItem=" + isListItem
				+ ", isSelectedTag=" + selectedTag + "]";
	}
}
