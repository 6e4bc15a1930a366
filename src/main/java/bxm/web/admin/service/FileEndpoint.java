/*
 * Serves file downloads and uploads under one servlet, picking the action by the request URI's
 * suffix. Both actions are bounded by the directory named in the "file.upload.dir" system
 * property, and isInsideDir compares canonical paths to keep targets under it. A download first
 * deletes entries older than 24 hours from the target's directory, then streams the file as an
 * attachment. An upload stores each multipart file under the upload directory and writes a
 * FileInfo summary back as UTF-8 bytes.
 */
package bxm.web.admin.service;

import bxm.common.util.StringUtils;
import bxm.web.admin.service.dto.FileInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 파일 업다운로드 처리 End Point Servlet
 */
public class FileEndpoint extends HttpServlet {

    private static final long serialVersionUID = -5634476647681923531L;
    private Logger logger = LoggerFactory.getLogger(FileEndpoint.class);

    /**
     * Request parameter naming the file to download, as a path on the server.
     */
    private final String FILE_PATH = "filePath";

    private String downloadUri = "/download";
    private String uploadUri = "/upload";

    /**
     * System property name read on every request; its value is both the upload directory and the
     * only allowed base for downloads.
     */
    private String uploadDirKey = "file.upload.dir";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String requestUri = request.getRequestURI();

        // Suffix match, e.g. "/app/file/download" goes to fileDownload; a URI ending in neither
        // suffix gets a 404.
        if (requestUri.endsWith(downloadUri)) {
            fileDownload(request, response);
        } else if (requestUri.endsWith(uploadUri)) {
            uploadFile(request, response);
        } else {
            this.logger.error("Invalid Request URI. Request URI: [{}]", requestUri);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid Request URI");
            return;
        }
    }

    /**
     * 파일 다운로드 처리
     * @param request
     * @param response
     */
    private void fileDownload(HttpServletRequest request, HttpServletResponse response) throws IOException {

        this.logger.info("File Download Start");

        String filePath = request.getParameter(FILE_PATH);

        if (StringUtils.isEmpty(filePath)) {
            this.logger.error("Download request has no [{}] parameter.", FILE_PATH);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No File Path");
            return;
        }

        // Used as given; a relative path resolves against the JVM working directory when
        // isInsideDir canonicalizes it.
        File downloadFile = new File(filePath);

        String baseDirStr = System.getProperty(this.uploadDirKey);

        // An unset or empty property rejects every download with 403, not only ones outside the
        // directory.
        if (StringUtils.isEmpty(baseDirStr) || !isInsideDir(new File(baseDirStr), downloadFile)) {
            this.logger.error("Target file is NOT located in the configured directory [{}]", this.uploadDirKey);
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid File Path");
            return;
        }

        // A missing target or a directory is answered with a 404.
        if (!downloadFile.exists() || !downloadFile.isFile()) {
            this.logger.error("Target file is NOT exist or is NOT a file.");
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "File Not Found");
            return;
        } else {

            // Splits the raw parameter, not the canonical path, e.g. "/data/up/a.txt" gives
            // fileDir "/data/up" and fileName "a.txt".
            int fileSeparatorIdx = filePath.lastIndexOf(File.separator);

            String fileDir = filePath.substring(0, fileSeparatorIdx);
            String fileName = filePath.substring(fileSeparatorIdx + 1);

            this.logger.info("Target File Info: Dir [{}] / File [{}]", fileDir, fileName);

            // 24시간 이전 파일 삭제
            final long dayTime = 1000 * 60 * 60 * 24;
            final long currentTime = System.currentTimeMillis();

            File targetDir = new File(fileDir);

            // Every entry in the target's directory but the target itself, directories included, is
            // selected once its last modification is more than 24 hours before currentTime.
            File[] files = targetDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // File.lastModified returns 0 for an entry it cannot read, so such an entry
                    // always counts as older than a day.
                    long modifyTime = pathname.lastModified();
                    return (currentTime - modifyTime) > dayTime && !pathname.getName().equals(fileName);
                }
            });

            if (files.length > 0) {

                int deleteCount = 0;

                for (File oldFile : files) {
                    // Deleting a non-empty directory returns false, so the success count can be
                    // lower than files.length.
                    boolean deleteResult = oldFile.delete();
                    this.logger.debug("Deleted File Info: Name: [{}] / Result: [{}]", oldFile.getName(), deleteResult);

                    if (deleteResult) {
                        ++deleteCount;
                    }
                }

                this.logger.info("Old Files Delete Result: Target Count [{}] / Success Count[{}]", files.length, deleteCount);
            }

            // 파일 전송 시작
            response.addHeader("Content-Type", "application/octet-stream");
            response.addHeader("Content-Transfer-Encoding", "binary");
            response.addHeader("Content-Disposition", "attachment; filename=" + fileName);
            // Length is taken from the file on disk before streaming, so it must not change during
            // the copy.
            response.addHeader("Content-Length", "" + downloadFile.length());

            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(downloadFile));
            BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());

            byte[] buf = new byte[1024];

            try {

                int readCount = 0;

                // Copies in 1 KB chunks until read signals end of stream with -1.
                while ((readCount = bis.read(buf)) != -1) {
                    bos.write(buf, 0, readCount);
                }

                // Pushes buffered bytes to the response before the streams are closed below.
                bos.flush();

            } finally {
                // 파일 전송 종료
                if (bis != null) {
                    bis.close();
                }

                if (bos != null) {
                    bos.close();
                }
            }

            this.logger.info("File Download Servlet normally terminated.");
        }
    }

    /**
     * 파일 업로드 처리
     * @param request
     * @param response
     * @throws IOException
     */
    private void uploadFile(HttpServletRequest request, HttpServletResponse response) throws IOException {

        this.logger.info("File Upload Start");

        // 업로드 디렉토리 확인
        String uploadDirStr = System.getProperty(this.uploadDirKey);

        if (StringUtils.isEmpty(uploadDirStr)) {
            this.logger.error("Upload Directory has to be configured with key [{}]", this.uploadDirKey);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Upload Directory has to be configured");
            return;
        }

        File uploadDir = new File(uploadDirStr);

        if (!uploadDir.exists()) {
            // mkdir creates only the last path level; if the parent is missing this fails and the
            // request gets a 500.
            boolean mkdirResult = uploadDir.mkdir();

            if (!mkdirResult) {
                this.logger.error("Upload Directory does NOT exist and FAILED to make. DIR: [{}]", uploadDirStr);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No Upload Directory");
                return;
            }
        }

        List<FileInfo> uploadFileList = new ArrayList<>();

        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Items too large to keep in memory are buffered as temporary files in the upload
        // directory.
        factory.setRepository(uploadDir);

        ServletFileUpload upload = new ServletFileUpload(factory);

        // A request that yields no item answers this empty FileInfo with uploadResult=false.
        FileInfo targetFileInfo = new FileInfo();

        try {

            // 파싱된 파일 리스트 취득
            List<FileItem> items = upload.parseRequest(request);

            for (FileItem uploadFile : items) {

                // Plain form fields carry no file.
                if (uploadFile.isFormField()) {
                    continue;
                }

                // The stored name comes from the client's multipart part, resolved against the
                // upload directory.
                File targetFile = new File(uploadDir, uploadFile.getName());

                // A fresh FileInfo per file item; only the last file item's info is reported.
                targetFileInfo = new FileInfo();
                targetFileInfo.setFileName(targetFile.getName());
                targetFileInfo.setFilePath(targetFile.getAbsolutePath());

                // Checked after the info is filled in, so a rejected name still reports its name
                // and path with uploadResult false.
                if (!isInsideDir(uploadDir, targetFile)) {
                    throw new IOException("Invalid upload file name: " + uploadFile.getName());
                }

                uploadFile.write(targetFile);

                targetFileInfo.setUploadResult(true);
            }

        } catch (Exception e) {
            this.logger.error("File Upload Parse Failed. [{}]", e.getMessage());
            // Any failure, parsing included, marks the current info false; files written earlier
            // in the loop stay on disk but go unreported.
            targetFileInfo.setUploadResult(false);
        } finally {
            // Runs on success and failure alike, so the list gets exactly one entry.
            uploadFileList.add(targetFileInfo);
        }

        FileInfo uploadedFile = null;

        if (!uploadFileList.isEmpty()) {
            uploadedFile = uploadFileList.get(0);

            this.logger.info("File Upload Process Ending. Result: [{}]", uploadedFile);

            // The body is written without setting a content type.
            response.getOutputStream().write(uploadedFile.getSimpleFileInfo().getBytes("UTF-8"));
        }
    }

    /**
     * 대상 파일이 기준 디렉토리 하위에 있는지 확인
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        // Canonical paths resolve "." and ".." segments, e.g. base "/data/up" and target
        // "/data/up/../etc/x" compare as "/data/up" and "/data/etc/x".
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/upload2/x" from passing for base
        // "/data/up"; the base itself never matches.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }
}
