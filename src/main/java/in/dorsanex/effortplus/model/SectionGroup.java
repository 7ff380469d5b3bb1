/*
 * Grouping state for sections; entityIds, indexMap and orderIndexes are not column types, so
 * TableRecord's read, write and JSON steps skip them.
 */
package in.dorsanex.effortplus.model;


import java.util.ArrayList;
import java.util.HashMap;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SectionGroup extends TableRecord {
    private Integer count;
    private ArrayList<String> entityIds;
    private HashMap<String, Integer> indexMap;
    private String key;
    private ArrayList<Integer> orderIndexes;
    private Integer position;
    private String title;
}
