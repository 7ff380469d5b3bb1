package in.dorsanex.effortplus.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A section field's file: a media attachment of one section instance. */
@Getter @Setter
public class AnswerRecord extends MediaAttachment {
    @Override
    protected String table() {
        return "section_files";
    }

    private Integer sectionInstance;
    private Date creationTime;
    private Integer instance;
    private Integer instanceId;

    /** The section instance is the row's section_instance_id. */
    @Override
    protected String column(String field) {
        return "sectionInstance".equals(field) ? "section_instance_id" : super.column(field);
    }
}
