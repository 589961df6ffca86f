package io.github.belrotra.smart.framework.core.support.io.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DESCRIPTION: 文件写入类
 */

public class FileWriteUtil {


    /**
     * 写字符串为文件
     * @param fileAbsolutePath
     * @param data
     * @return
     * @throws IOException
     */
    public static boolean writeFile(String fileAbsolutePath,String data) throws IOException{
        // getBytes uses the platform default charset, so the same string can give different bytes
        // on different hosts.
        return writeFile(new File(fileAbsolutePath),data.getBytes());
    }

    /**
     * 写字符串为文件，字符串转byte数组使用平台默认编码
     * @param file
     * @param data
     * @return
     * @throws IOException
     */
    public static boolean writeFile(File file,String data) throws IOException{
        return writeFile(file,data.getBytes());
    }

    /**
     * 写byte数组 为文件
     * @param fileAbsolutePath
     * @param data
     * @return
     * @throws IOException
     */
    public static boolean writeFile(String fileAbsolutePath, byte[] data) throws IOException {
        return writeFile(new File(fileAbsolutePath),data);
    }

    /**
     * 写byte数组 为文件
     * @param file
     * @param data
     * @return
     * @throws IOException
     */
    public static boolean writeFile(File file, byte[] data) throws IOException {
        OutputStream outputStream = null ;
        try{
            // FileOutputStream truncates an existing file and does not create missing parent
            // directories.
            outputStream = new FileOutputStream(file) ;
            outputStream.write(data);
            // Returns true only on success, and any failure surfaces as IOException, never false.
            return true;
        }finally{
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

}
