/*
 * Plain holder for a file offered for download: its name, its content type and an InputStream of
 * its body. The object only keeps the stream, without reading or closing it.
 */
package io.github.belrotra.smart.framework.core.support.io;

import java.io.InputStream;

/**
 * DESCRIPTION: 供下载的文件：文件名、类型和内容
 */

public class FileToDownload {

    private String fileName;

    private String contentType;

    private InputStream content;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }
}
