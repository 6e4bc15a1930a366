/*
 * Holds one uploaded file's name, its path and whether writing it succeeded, and prints them as
 * one line of text.
 */
package bxm.web.admin.service.dto;

/**
 * 업로드 파일 정보
 */
public class FileInfo {

    private String fileName;
    private String filePath;
    private boolean uploadResult;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isUploadResult() {
        return uploadResult;
    }

    public void setUploadResult(boolean uploadResult) {
        this.uploadResult = uploadResult;
    }

    /**
     * e.g. "fileName=a.txt, filePath=/srv/up/a.txt, uploadResult=true"
     */
    public String getSimpleFileInfo() {
        // Fields that were never set print as "null" and false, so a request with no file part
        // answers "fileName=null, filePath=null, uploadResult=false", as FileEndpointTest expects.
        return "fileName=" + fileName + ", filePath=" + filePath + ", uploadResult=" + uploadResult;
    }
}
