/*
 * Collects detail strings and renders them after an optional parent display name: parent "Site"
 * with details A and B gives "Site - A, B", no parent gives "A, B", no details gives "Site", and
 * neither gives "".
 */
package in.dorsanex.effortplus.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class WorkItemSummary {

    public ArrayList<String> getDetails() {
        return details;
    }

    public ArrayList<String> details;
    public FieldHandler parent;

    public WorkItemSummary() {
        details = new ArrayList<>();
    }

    public void setParent(FieldHandler parent) {
        this.parent = parent;
    }

    public String buildSummary() {
        StringBuilder ret = new StringBuilder();

        if (parent != null) {
            ret.append(parent.getDisplayName());
        }

        if (!details.isEmpty()) {
            if (parent != null) {
                ret.append(" - ");
            }
            ret.append(TextUtils.join(", ", details));
        }

        return ret.toString();
    }
}
