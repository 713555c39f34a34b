/*
 * Extracts zip archives into a directory and packs a directory tree into a zip whose entry names
 * are relative to that directory. TrexaFileUtils.unzip and createZip call it. Both directions copy
 * through a 16 KB buffer.
 */
package com.melvovex.trexa.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class TrexaZipUtils {
    private static final int BUFFER_SIZE = 16*1024;

    public void unzip(File zipFile, File outputDir) throws Exception {
        if(!zipFile.isFile()){
            throw new Exception("Source file is not zip file");
        }
        if(!zipFile.exists()){
            throw new Exception("Source file is not exists!");
        }
        if(!outputDir.exists()){
           outputDir.mkdirs();
        }
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry zipEntry=zipInputStream.getNextEntry();
        while (zipEntry != null) {
                if(!zipEntry.isDirectory()){
                    String fileName = zipEntry.getName();
                    String filePath=outputDir.getAbsolutePath()+File.separator+fileName;
                    // The path is built by string concatenation, so ".." in an entry name survives
                    // until the canonical check. Inside /a/out, "../x.txt" resolves to /a/x.txt
                    // and is skipped. The separator added to the prefix also rejects a sibling
                    // such as /a/out2.
                    File newFile = new File(filePath);
                    // entries resolving outside the output directory are not written
                    if(newFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath()+File.separator)){
                        // Parent folders are made here too, as a folder entry may be missing or
                        // come after its files.
                        newFile.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(newFile);
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int len;
                        // A return of -1 marks the end of the current entry only, not of the whole
                        // archive.
                        while ((len = zipInputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                        fos.flush();
                        fos.close();
                    }
                }else {
                    new File(outputDir,zipEntry.getName()).mkdirs();
                }
                // Closing the entry moves the stream past any unread bytes so that getNextEntry
                // can read the next header.
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
        }
        zipInputStream.close();

    }

    /**
     * srcDir is passed as both root and current folder. The root stays fixed through the recursion
     * and is used to compute each entry name.
     */
    public void zipDirectory(File srcDir,File zipFile) throws  Exception{
        if(!srcDir.isDirectory()){
            throw new Exception("srcDir  is not dir file!");
        }
        if(!srcDir.exists()){
            throw new FileNotFoundException("srcDir  is not exists!");
        }
        OutputStream outputStream=new FileOutputStream(zipFile);
        ZipOutputStream zos=new ZipOutputStream(new BufferedOutputStream(outputStream));
        zipDir(srcDir,srcDir,zos);
        zos.close();
    }

    private void zipDir(File rootDir, File srcDir,ZipOutputStream zos) throws IOException {
        if(!srcDir.isDirectory()){
            return;
        }
            File[]files=srcDir.listFiles();
            for (File file:files) {
                if(file.isDirectory()){
                    // File.toURI gives existing directories a trailing "/", so with root /r,
                    // folder /r/sub becomes "sub/" and /r/sub/a.png becomes "sub/a.png". ZipEntry
                    // treats a name ending in "/" as a directory.
                    String relPath=rootDir.toURI().relativize(file.toURI()).getPath();
                    ZipEntry zipEntry=new ZipEntry(relPath);
                    // A directory entry carries no data. It is written before its contents so that
                    // empty folders are kept in the archive.
                    zos.putNextEntry(zipEntry);
                    zipDir(rootDir,file,zos);
                }else {
                    String relPath=rootDir.toURI().relativize(file.toURI()).getPath();
                    InputStream inputStream=new FileInputStream(file);
                    ZipEntry zipEntry=new ZipEntry(relPath);
                    zos.putNextEntry(zipEntry);
                    int total;
                    byte[]buffer=new byte[BUFFER_SIZE];
                    while ((total=inputStream.read(buffer))!=-1){
                        zos.write(buffer,0,total);
                    }
                    zos.flush();
                    inputStream.close();
                }

            }
        }
}
