/*
 * Row of app_files_info recording one file's path, size and last-modified text.
 */
package in.dorsanex.effortplus.model;


import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class AppFilesInfo extends TableRecord {
    private String filePath;
    private Long fileSize;
    private String lastModified;

    @Override
    protected String table() {
        return "app_files_info";
    }


}
