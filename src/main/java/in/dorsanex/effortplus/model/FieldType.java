/*
 * Layout and behaviour settings of one form field: its position, fonts, page and group, plus eight
 * Boolean flags. It names no table, so it serves as a holder. Each flag has a primitive accessor
 * through isTrue, and signatureType is read as hasSignatureType rather than isSignatureType.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FieldType extends TableRecord {
    private Integer displayOrder;
    private Long fieldFontId;
    private Long fieldSpecId;
    private Long formFieldGroupSpecId;
    private Long labelFontId;
    private Long pageId;
    private String pickEmpFromGroupIds;
    private String radioButtonDefaultValue;
    private String selector;
    private Integer type;
    private Long uniqueId;
    private Boolean signatureType;
    private Boolean editable;
    private Boolean guidField;
    private Boolean hiddenWhileEditing;
    private Boolean pickDifferentCustomer;
    private Boolean readOnly;
    private Boolean remoteField;
    private Boolean required;

    /**
     * Named with has rather than is, so callers looking for isSignatureType will not find it here.
     */
    public boolean hasSignatureType() { return isTrue(signatureType); }
    public boolean isEditable() { return isTrue(editable); }
    public boolean isGuidField() { return isTrue(guidField); }
    public boolean isHiddenWhileEditing() { return isTrue(hiddenWhileEditing); }
    public boolean isPickDifferentCustomer() { return isTrue(pickDifferentCustomer); }
    public boolean isReadOnly() { return isTrue(readOnly); }
    public boolean isRemoteField() { return isTrue(remoteField); }
    public boolean isRequired() { return isTrue(required); }
}
