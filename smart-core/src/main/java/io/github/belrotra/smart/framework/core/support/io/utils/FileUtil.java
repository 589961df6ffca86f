/*
 * Static helpers for file paths and copies: turning separators into '/', adding or trimming
 * slashes, finding and creating a file's parent directory, buffered file copying, and deleting
 * files or whole directory trees. Copying builds on the path helpers: a missing target gets its
 * parent directories via mkDirsByFile, getFileDirPath and mkDirsByPath before it is written.
 * Deletion recurses bottom-up through subdirectories.
 */
package io.github.belrotra.smart.framework.core.support.io.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DESCRIPTION: 文件工具类
 */

public class FileUtil {
    private static Log log = LogFactory.getLog(FileUtil.class);

    /** slash of the  right*/
    public static final String SLASH_RIGHT = "/";

    /** slash of the  left*/
    public static final String SLASH_LEFT = "\\";

    /**
     * 替换路径Slash
     * @param path
     * @return
     */
    public static String changeSlash(String path){
        // The regex is a character class holding a backslash and '*', so each of those becomes
        // '/'; e.g. C:\dir\f.txt becomes C:/dir/f.txt.
        return path.replaceAll("[\\\\*]", SLASH_RIGHT);
    }

    /**
     * 路径补齐尾部 /
     * @param path
     * @return 返回末尾追加/的路径字符串
     */
    public static String appendEndSlash(String path){
        if(!StringUtils.isEmpty(path)){
            // Appends '/' only when the path ends with neither '/' nor '\'; e.g. a/b becomes a/b/,
            // while a\ stays as is. lastIndexOf returns -1 when the separator is absent, and that
            // never equals length-1 for a non-empty path. Null or empty input gives an empty
            // string.
            if(path.lastIndexOf(SLASH_RIGHT) != path.length() - SLASH_RIGHT.length() && path.lastIndexOf(SLASH_LEFT) != path.length() - SLASH_LEFT.length()){
                path = path + SLASH_RIGHT;
            }
        }else{
            path = "";
        }
        return path;
    }

    /**
     * remove path startSlash
     * @param path
     * @return
     */
    public static String removeStartSlash(String path){
        if(!StringUtils.isEmpty(path)){
            // Strips at most one leading separator, with '/' checked before '\'; e.g. //a becomes
            // /a. Null or empty input gives an empty string.
            if(SLASH_RIGHT.equals(path.substring(0,SLASH_RIGHT.length()))){
                return path.substring(SLASH_RIGHT.length(),path.length());
            }
            if(SLASH_LEFT.equals(path.substring(0,SLASH_LEFT.length()))){
                return path.substring(SLASH_LEFT.length(),path.length());
            }
        }else{
            path = "";
        }
        return path;
    }

    /**
     * 获取文件路径中最后一级目录的路径
     * @param filePath
     * @return
     */
    public static String getFileDirPath(String filePath){
        String fileDirPath = null;
        // The text before the last '/' is used. The last '\' counts only when there is no '/' or
        // the '/' part is empty. E.g. C:\dir\f.txt gives C:/dir after changeSlash, and a/b\c gives
        // a.
        if(filePath.lastIndexOf(SLASH_RIGHT) >= 0){
            fileDirPath = filePath.substring(0,filePath.lastIndexOf(SLASH_RIGHT));
        }
        if(StringUtils.isEmpty(fileDirPath) && filePath.lastIndexOf(SLASH_LEFT) >= 0){
            fileDirPath = filePath.substring(0,filePath.lastIndexOf(SLASH_LEFT));
        }
        return changeSlash(fileDirPath);
    }

    /**
     * mkdirs dirPath on fileParent
     * @param file
     * @return
     */
    public static File mkDirsByFile(File file){
        return mkDirsByFilePath(file.getAbsolutePath());
    }

    /**
     * mkdirs dirPath on filePath
     * @param filePath
     * @return
     */
    public static File mkDirsByFilePath(String filePath){
        String dirPath = getFileDirPath(filePath);
        log.info("FileUtil.mkDirsByFilePath = " + dirPath);
        return mkDirsByPath(dirPath);
    }

    /**
     * mkdirs dirPath
     * @param dirPath
     * @return
     */
    public static File mkDirsByPath(String dirPath){
        File fileDir = new File(dirPath);
        if(!fileDir.exists()){
            // The mkdirs result is not checked, so the returned File may still not exist if
            // creation fails.
            fileDir.mkdirs();
        }
        return fileDir;
    }

    /**
     * copy Files To Dir
     * @param sourceFile
     * @param targetDir
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static boolean copyFileToDir(File sourceFile,String targetDir) throws FileNotFoundException, IOException {
        File targetDirFile = new File(targetDir);
        // The target directory is created first if needed; the copy keeps the source's file name
        // under it.
        if(!targetDirFile.isDirectory() || !targetDirFile.exists()){
            targetDirFile.mkdirs();
        }
        return copyFileToFile(sourceFile,new File(appendEndSlash(targetDir) + sourceFile.getName()));
    }

    /**
     * copy file
     * @param sourceFile
     * @param targetFile
     * @return return true if copy success,false otherwise
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static boolean copyFileToFile(String sourceFile,String targetFile) throws FileNotFoundException, IOException {
        return copyFileToFile(new File(sourceFile),new File(targetFile));
    }

    /**
     * copy file
     * @param sourceFile
     * @param targetFile
     * @return return true if copy success,false otherwise
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static boolean copyFileToFile(File sourceFile,File targetFile) throws FileNotFoundException, IOException{
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        // The source stream is opened before the target is touched, so a missing source throws
        // FileNotFoundException without creating directories or an empty target file.
        try {
            // 新建文件输入流并对它进行缓冲
            inBuff = new BufferedInputStream(new FileInputStream(sourceFile));

            //判断targetFile是否存在，否则先生成
            if (!targetFile.exists()) {
                // Parent directories must exist first, or createNewFile fails on a new path.
                mkDirsByFile(targetFile);
                targetFile.createNewFile();
            }

            // 新建文件输出流并对它进行缓冲
            outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));

            // 缓冲数组
            byte[] b = new byte[1024 * 5];
            int len;
            // Copies in 5 KB chunks until read returns -1. It writes only len bytes, so the last
            // partial chunk adds no stale data.
            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }
            // Failures surface as exceptions; this method never returns false.
            return true;
        } finally {
            // 关闭流
            if (inBuff != null)
                inBuff.close();
            if (outBuff != null) {
                // The nested try makes close run even when flush throws.
                try {
                    outBuff.flush();
                } finally {
                    outBuff.close();
                }
            }
        }
    }

    /**
     * delete file or dir by path
     * @param absolutePath
     * @return
     */
    public static boolean deleteFileOrDir(String absolutePath){
        return deleteFileOrDir(new File(absolutePath));
    }

    /**
     * delete file or dir
     * @param fileOrDir
     * @return
     */
    public static boolean deleteFileOrDir(File fileOrDir){
        // Holds the result of the last delete attempted, not of every one; a path that does not
        // exist returns false.
        boolean flag = false;
        // 判断目录或文件是否存在
        if (fileOrDir.exists()) { // 不存在返回 false
            // 判断是否是目录
            if (fileOrDir.isDirectory()) {
                // 判断目录是否存在文件，有文件先删除目录内的文件
                if (fileOrDir.listFiles().length > 0) {
                    // 返回目录下的所有文件
                    File[] delFile = fileOrDir.listFiles();
                    // 遍历目录下所有的文件
                    int i = fileOrDir.listFiles().length;
                    // Each child is removed bottom-up: a subdirectory is emptied by recursion
                    // first, because File.delete fails on a non-empty directory.
                    for (int j = 0; j < i; j++) {
                        // 判断是否存在目录
                        if (delFile[j].isDirectory()) {
                            // 递归调用del方法并取得子目录路径
                            deleteFileOrDir(delFile[j]);
                        }
                        // 删除文件
                        flag = delFile[j].delete();
                    }
                }else{
                    flag = fileOrDir.delete();
                }
            }else if(fileOrDir.isFile()){
                flag = fileOrDir.delete();
            }
        }

        // Once its children are gone, the directory itself is deleted here and the flag takes that
        // result. A directory left non-empty by a failed child delete stays.
        if(fileOrDir.exists() && fileOrDir.isDirectory() && fileOrDir.listFiles().length == 0){
            flag = fileOrDir.delete();
        }
        return flag;
    }
}
