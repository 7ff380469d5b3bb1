/*
 * Holds one row of favourite_mappings, marking an item by id, type and unique id as a favourite,
 * with its show mode.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FavouriteMapping extends TableRecord {
    @Override
    protected String table() {
        return "favourite_mappings";
    }

    private Long id;
    private String itemId;
    private Integer itemType;
    private String itemUniqueId;
    private Integer showMode;
}
