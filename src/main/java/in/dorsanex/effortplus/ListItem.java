/*
 * A serializable holder for an id, kind, title, value and label, all set once in the constructor.
 * Only value, label, kind and id have getters.
 */
package in.dorsanex.effortplus;

import java.io.Serializable;

public class ListItem implements Serializable
{
    private String value;
    private String label;
    private int kind;
    private Long id;
    private String title;

    public ListItem(Long id, int kind, String title, String value, String label)
    {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.value = value;
        this.label = label;
    }

    public String getValue()
    {
        return value;
    }

    public String getLabel()
    {
        return label;
    }

    public int getKind()
    {
        return kind;
    }

    public Long getId()
    {
        return id;
    }
}
