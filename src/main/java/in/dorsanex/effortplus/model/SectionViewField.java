/*
 * Carries a form section through the view layer: section metadata copied from its spec, the fields
 * of each section instance, category groups and the Android views built for it. It extends
 * ViewField and overrides the setters for view, view mode, collapsed state, dependency type,
 * background colour, target expression and colour dependencies, so those values land in this
 * class's own section-prefixed fields. For most of them an overridden getter reads the same field
 * back. Views are held in transient fields, which Java serialization skips, so after
 * deserialization they are null until set again.
 */
package in.dorsanex.effortplus.model;

import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SectionViewField extends ViewField implements Serializable {
	private Long sectionSpecId;
	private String sectionTitle;
	private Integer minEntries;
	private Integer maxEntries;
	private Integer sectionInstanceId;
	/**
	 * Instance fields keyed by Integer; LinkedHashMap iterates them in insertion order. The values
	 * are nested SectionViewField lists, so toString recurses into them.
	 */
	private LinkedHashMap<Integer, List<SectionViewField>> instanceFieldsMap;
	/**
	 * Views keyed like instanceFieldsMap; this field is transient, so it is null after
	 * deserialization.
	 */
	protected transient LinkedHashMap<Integer, View> instanceFieldsViewMap;
	private Boolean sectionCollapsed;
	private Boolean instanceNumbering;
	private String autoCreateFieldTypeExtra;
	private Boolean autoCreateSectionInstance;
	private Boolean sectionOrientationHorizontal;
	/**
	 * Set through setSectionHorizontalLayoutView, separately from sectionView, and like it not
	 * serialized.
	 */
	protected transient ViewGroup sectionHorizontalLayoutView;
	protected transient View sectionView;
	protected transient View sectionViewMode;
	/**
	 * Package-private; written by setBackgroundColor, whose argument is a dependency value.
	 */
	String sectionBackgroundColor;
	/**
	 * Primitive, so it stays 0 until setDependencyType is called.
	 */
	private int sectionDependencyType;
	private String sectionTargetFieldExpression;
	private String groupByCategories;
	private Boolean manualSelection;
	/**
	 * Section groups and category values are only stored and returned here; their setters keep the
	 * lists exactly as given.
	 */
	private ArrayList<SectionGroup> sectionGroups;
	private ArrayList<GroupValues> categories;
	/**
	 * These three back the overridden colour-dependency accessors and are package-private, so
	 * classes in this package can read them directly.
	 */
	boolean sectionFormFieldsColorDependsOnOwnFields;
	boolean sectionFormFieldsColorDependsOnOtherFields;
	List<FieldOption> sectionFormFieldsColorDependencyCriterias;
	private Integer valuesFilter;

	public Long getSectionSpecId() {
		return sectionSpecId;
	}

	/**
	 * Stores into sectionDependencyType, which the overridden getDependencyType reads back.
	 */
	@Override
	public void setDependencyType(int dependencyType) {
		this.sectionDependencyType = dependencyType;
	}

	/**
	 * Kept in sectionView, so only this class's getView returns it.
	 */
	@Override
	public void setView(View view) {
		this.sectionView = view;
	}

	public void setSectionHorizontalLayoutView(ViewGroup sectionHorizontalLayoutView) {
		this.sectionHorizontalLayoutView = sectionHorizontalLayoutView;
	}

	/**
	 * Null is accepted and stored, and getCollapsed returns it unchanged.
	 */
	@Override
	public void setCollapsed(Boolean collapsed) {
		this.sectionCollapsed = collapsed;
	}

	public void setMinEntries(Integer minEntries) {
		this.minEntries = minEntries;
	}

	public void setSectionSpecId(Long sectionSpecId) {
		this.sectionSpecId = sectionSpecId;
	}

	public void setSectionTitle(String sectionTitle) {
		this.sectionTitle = sectionTitle;
	}

	public void setSectionGroups(ArrayList<SectionGroup> sectionGroups) {
		this.sectionGroups = sectionGroups;
	}

	/**
	 * Keeps the caller's map itself rather than a copy, so later changes made by the caller show
	 * here.
	 */
	public void setInstanceFieldsMap(LinkedHashMap<Integer, List<SectionViewField>> instanceFieldsMap) {
		this.instanceFieldsMap = instanceFieldsMap;
	}

	@Override
	public void setFormFieldsColorDependencyCriterias(List<FieldOption> formFieldsColorDependencyCriters) {
		this.sectionFormFieldsColorDependencyCriterias = formFieldsColorDependencyCriters;
	}

	@Override
	public void setFormFieldsColorDependsOnOwnFields(boolean formFieldsColorDependsOwnFields) {
		this.sectionFormFieldsColorDependsOnOwnFields = formFieldsColorDependsOwnFields;
	}

	public String getSectionTitle() {
		return sectionTitle;
	}

	@Override
	public void setViewMode(View viewMode) {
		this.sectionViewMode = viewMode;
	}

	public void setInstanceNumbering(Boolean instanceNumbering) {
		this.instanceNumbering = instanceNumbering;
	}

	public void setMaxEntries(Integer maxEntries) {
		this.maxEntries = maxEntries;
	}

	public void setAutoCreateFieldTypeExtra(String autoCreateFieldTypeExtra) {
		this.autoCreateFieldTypeExtra = autoCreateFieldTypeExtra;
	}

	/**
	 * Stores the list as passed, and getCategories returns the same reference.
	 */
	public void setCategories(ArrayList<GroupValues> categoryRepValues) {
		this.categories = categoryRepValues;
	}

	public void setInstanceFieldsViewMap(LinkedHashMap<Integer, View> instanceFieldsViewMap) {
		this.instanceFieldsViewMap = instanceFieldsViewMap;
	}

	@Override
	public void setFormFieldsColorDependsOnOtherFields(boolean formFieldsColorDependsOtherFields) {
		this.sectionFormFieldsColorDependsOnOtherFields = formFieldsColorDependsOtherFields;
	}

	public Integer getMinEntries() {
		return minEntries;
	}

	public void setAutoCreateSectionInstance(Boolean autoCreateSectionInstance) {
		this.autoCreateSectionInstance = autoCreateSectionInstance;
	}

	public void setSectionInstanceId(Integer sectionInstanceId) {
		this.sectionInstanceId = sectionInstanceId;
	}

	public void setGroupByCategories(String groupByCategories) {
		this.groupByCategories = groupByCategories;
	}

	public Integer getMaxEntries() {
		return maxEntries;
	}

	public void setSectionOrientationHorizontal(Boolean sectionOrientationHorizontal) {
		this.sectionOrientationHorizontal = sectionOrientationHorizontal;
	}

	public void setValuesFilter(Integer valuesFilter) {
		this.valuesFilter = valuesFilter;
	}

	@Override
	public void setTargetFieldExpression(String targetFieldExpression) {
		this.sectionTargetFieldExpression = targetFieldExpression;
	}

	public Integer getSectionInstanceId() {
		return sectionInstanceId;
	}

	public void setManualSelection(Boolean manualSelection) {
		this.manualSelection = manualSelection;
	}

	@Override
	public void setBackgroundColor(String dependencyValue) {
		this.sectionBackgroundColor = dependencyValue;
	}

	public LinkedHashMap<Integer, List<SectionViewField>> getInstanceFieldsMap() {
		return instanceFieldsMap;
	}

	@Override
	public Boolean getCollapsed() {
		return sectionCollapsed;
	}

	public LinkedHashMap<Integer, View> getInstanceFieldsViewMap() {
		return instanceFieldsViewMap;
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

	public Boolean getSectionOrientationHorizontal() {
		return sectionOrientationHorizontal;
	}

	public ViewGroup getSectionHorizontalLayoutView() {
		return sectionHorizontalLayoutView;
	}

	public String getGroupByCategories() {
		return groupByCategories;
	}

	public Boolean getManualSelection() {
		return manualSelection;
	}

	public ArrayList<SectionGroup> getSectionGroups() {
		return sectionGroups;
	}

	public ArrayList<GroupValues> getCategories() {
		return categories;
	}

	/**
	 * Returns sectionView as set by setView, not any view held by ViewField.
	 */
	@Override
	public View getView() {
		return sectionView;
	}

	/**
	 * Counterpart for view mode; it reads sectionViewMode.
	 */
	@Override
	public View getViewMode() {
		return sectionViewMode;
	}

	@Override
	public boolean isFormFieldsColorDependsOnOwnFields() {
		return sectionFormFieldsColorDependsOnOwnFields;
	}

	@Override
	public boolean isFormFieldsColorDependsOnOtherFields() {
		return sectionFormFieldsColorDependsOnOtherFields;
	}

	@Override
	public List<FieldOption> getFormFieldsColorDependencyCriterias() {
		return sectionFormFieldsColorDependencyCriterias;
	}

	@Override
	public String getBackgroundColor() {
		return sectionBackgroundColor;
	}

	@Override
	public int getDependencyType() {
		return sectionDependencyType;
	}

	public Integer getValuesFilter() {
		return valuesFilter;
	}

	/**
	 * Includes the views and the nested instance map, so the text can be long; the nested lists
	 * print through their own toString.
	 */
	@Override
	public String toString() {
		return "SectionViewField{" + "sectionSpecId=" + sectionSpecId + ", sectionTitle='" + sectionTitle
				+ '\'' + ", minEntries=" + minEntries + ", maxEntries=" + maxEntries
				+ ", sectionInstanceId=" + sectionInstanceId + ", instanceFieldsMap=" + instanceFieldsMap
				+ ", instanceFieldsViewMap=" + instanceFieldsViewMap + ", collapsed=" + sectionCollapsed
				+ ", instanceNumbering=" + instanceNumbering + ", autoCreateFieldTypeExtra='"
				+ autoCreateFieldTypeExtra + '\'' + ", autoCreateSectionInstance="
				+ autoCreateSectionInstance + ", sectionOrientationHorizontal="
				+ sectionOrientationHorizontal + ", sectionHorizontalLayoutView="
				+ sectionHorizontalLayoutView + ", view=" + sectionView + ", viewMode=" + sectionViewMode
				+ ", backgroundColor='" + sectionBackgroundColor + '\'' + ", dependencyType="
				+ sectionDependencyType + ", targetFieldExpression='" + sectionTargetFieldExpression + '\''
				+ ", groupByCategories='" + groupByCategories + '\'' + ", manualSelection="
				+ manualSelection + ", sectionGroups=" + sectionGroups + ", categories=" + categories
				+ ", formFieldsColorDependsOnOwnFields=" + sectionFormFieldsColorDependsOnOwnFields
				+ ", formFieldsColorDependsOnOtherFields=" + sectionFormFieldsColorDependsOnOtherFields
				+ ", formFieldsColorDependencyCriterias=" + sectionFormFieldsColorDependencyCriterias
				+ ", valuesFilter=" + valuesFilter + '}';
	}
}
