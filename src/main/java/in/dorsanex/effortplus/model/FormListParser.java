/*
 * Record for employee_territory_mapping linking an employee to a territory, with a deleted flag.
 * Every field but remoteId keeps TableRecord's default column name.
 */
package in.dorsanex.effortplus.model;

import lombok.Getter;
import lombok.Setter;

/** One row of employee_territory_mapping (TerritoryMappingStore); remoteId is the server's territories_mapping_id. */
@Getter @Setter
public class FormListParser extends TableRecord {
    @Override
    protected String table() {
        return "employee_territory_mapping";
    }

    private Long localId;
    private Long remoteId;
    private Long empId;
    private Long territoryId;
    private Boolean deleted;

    @Override
    protected String column(String field) {
        return "remoteId".equals(field) ? "territories_mapping_id" : super.column(field);
    }
}
