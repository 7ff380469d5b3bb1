package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FieldSpec1 extends TableRecord {
    private String barcode;
    private String blobName;
    private String blobUrl;
    private Long childEntityTypeId;
    private String computed;
    private Long customerTypeId;
    private String displayMask;
    private Integer displayOrder;
    private String editable;
    private String entityTypeName;
    private Long fieldId;
    private Long formSpecId;
    private String formula;
    private String groupName;
    private String hidden;
    private String hint;
    private String identifier;
    private Long listId;
    private String maxLength;
    private String maxValue;
    private String minLength;
    private String minValue;
    private String name;
    private String prefilled;
    private String required;
    private Long sectionId;
    private String serialNumber;
    private String transformation;
    private String transformationFormat;
    private Integer type;
    private Long uniqueId;
    private String validationExpression;
    private String validationMessage;
    private String visible;
}
