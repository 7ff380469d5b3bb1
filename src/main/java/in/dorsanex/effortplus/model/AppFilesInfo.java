package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class AppFilesInfo extends TableRecord {
    @Override
    protected String table() {
        return "app_files_info";
    }


}
