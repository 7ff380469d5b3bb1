package in.dorsanex.effortplus.model;

/**
 * An item a WorkItemSummary can be headed by: it only has to tell the name to show.
 */
public interface FieldHandler {
    String getDisplayName();
}
