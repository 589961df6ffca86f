/*
 * Plain data holder for an uploaded file: its code, its name and its size, read and written
 * through JavaBean getters and setters, with no checks on any value.
 */
package io.github.belrotra.smart.framework.core.support.io;

/**
 * DESCRIPTION: 已上传文件的描述
 */

public class FileDesc {

    private String fileCode;

    private String fileName;

    private long fileSize;

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
