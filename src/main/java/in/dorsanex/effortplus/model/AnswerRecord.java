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
}
