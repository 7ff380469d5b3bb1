/*
 * Holds one employee as a row of employees, with name, contact details, company and branch ids,
 * locations, skills and profile media. column stores first name, last name and phone with an emp_
 * prefix, and key renames the id and name for the server. fromJson ties a server record to the row
 * already stored for that employee id.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;
import android.database.Cursor;

import in.dorsanex.effortplus.dao.EmployeeRepository;

import org.json.JSONObject;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class Employee extends TableRecord implements FieldHandler {
    @Override
    protected String table() {
        return "employees";
    }

    @Override
    protected String column(String field) {
        // firstName, lastName and phone get "emp_" in front of the column the default mapping
        // would give them; other fields get the default unchanged.
        return "firstName".equals(field) || "lastName".equals(field) || "phone".equals(field) ? "emp_" + super.column(field) : super.column(field);
    }

    /** The server names the employee's id and full name employeeId and employeeName. */
    @Override
    protected String key(String field) {
        return "empId".equals(field) ? "employeeId" : "name".equals(field) ? "employeeName" : super.key(field);
    }

    private String adminFlag;
    private Long branchId;
    private Long companyId;
    private String countryCode;
    private String email;
    private Long empId;
    private String firstName;
    private Long formId;
    private Long id;
    private String lastName;
    private Double latitude;
    private Long localFormId;
    private Double longitude;
    private String mappedGroupIds;
    private Long mediaId;
    private String mimeType;
    private String name;
    private String phone;
    private String profileKey;
    private Long remoteId;
    private Long rowId;
    private String skills;
    private Integer transferPercentage;
    private Double workLatitude;
    private Double workLongitude;
    private Long fileSize;
    private Boolean formLoaded;
    private Long localId;
    private String localMediaPath;

    /** Attribute codes AppUtils.getEmployeeFieldValue answers (name, first/last name, email, phone, id, skills). */
    public static final int[] validIds = {1, 2, 3, 4, 5, 6, 7};

    /** A record of the sync answer; an employee already stored keeps its row. */
    public static Employee fromJson(JSONObject json, Context context) {
        Employee employee = new Employee();
        employee.readJson(json);
        // Both id and rowId take the row id EmployeeRepository finds for the server's employeeId.
        // This replaces any id readJson set.
        employee.id = employee.rowId = EmployeeRepository.getInstance(context).getRowIdByEmpId(employee.empId);
        return employee;
    }

    /**
     * name is filled from the server's employeeName key.
     */
    public String getDisplayName() { return name; }
    /**
     * load and populateFromCursor both just call TableRecord's read.
     */
    public void load(Cursor cursor) { read(cursor); }
    public void populateFromCursor(Cursor cursor) { read(cursor); }
    // TODO getFieldValue(int)
}
