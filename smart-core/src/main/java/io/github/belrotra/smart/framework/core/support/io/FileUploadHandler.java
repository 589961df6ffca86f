package io.github.belrotra.smart.framework.core.support.io;

import java.io.InputStream;
import java.util.List;

/**
 * DESCRIPTION: 文件上传处理器
 */

public interface FileUploadHandler {

    /**
     * 上传文件
     * @param bucketName        表名
     * @param parentDirCode     上级目录编码
     * @param fileName          文件名称
     * @param inputStream       文件流
     * @throws Exception
     */
    public void uploadFile(String bucketName, String parentDirCode, String fileName, InputStream inputStream) throws Exception;

    /**
     * 列出已上传的文件
     * @param bucketName    表名
     * @param parentDirCode 上级目录编码
     * @return
     */
    public List<FileDesc> listUploadedFiles(String bucketName, String parentDirCode);

    /**
     * 删除file目录下的文件
     * @param bucketName    表名
     * @param parentDirCode 上级目录编码
     * @param fileCode      文件编码
     */
    public void deleteUploadedFile(String bucketName, String parentDirCode, String fileCode);

    /**
     * 供下载的封装文件,直接获取,不需要写文件.
     * @param bucketName    表名
     * @param parentDirCode 上级目录编码
     * @param fileCode      文件编码
     * @return
     */
    public FileToDownload getUploadedFile(String bucketName, String parentDirCode, String fileCode);
}
