package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class EmployeeGroupName extends TableRecord {
    private Long groupId;
}
