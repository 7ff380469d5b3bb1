/*
 * Row model of work_attachment_specs whose localId is _id, left out of writes while null.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class WorkAttachmentSpec extends TableRecord {
    @Override
    protected String table() {
        return "work_attachment_specs";
    }

    private Long localId;
}
