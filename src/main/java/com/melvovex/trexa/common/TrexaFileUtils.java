/*
 * Lays out the app's storage folders and provides stream copy, download, zip and delete helpers.
 * The per-user paths take the current user's id: internal files dir, then the app folder name,
 * then that id, then templates/<templateId>, documents/<uniqueId>/attachments, the read-only
 * folder or TEMP/bundle. Generated PDFs go under the same user id on external storage, and
 * temporary PDFs go in the shared cache dir. Most getters create the directories they return but
 * not the files inside them. Zipping and unzipping are passed on to TrexaZipUtils.
 */
package com.melvovex.trexa.common;

import android.content.Context;
import android.os.Environment;

import com.melvovex.trexa.R;
import com.melvovex.trexa.database.tables.Document;
import com.melvovex.trexa.database.tables.TrexaUser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.ResponseBody;

public class TrexaFileUtils {
    private static final String DOCUMENTS_ROOT_DIR_NAME="documents";
    private static final String TEMPLATE_ROOT_DIR_NAME="templates";
    private static final String GENERATED_PDF_DIR="generated_pdf";
    private static final String TEMP_DIR="TEMP";
    public static final String DOC_ATTACHMENT_DIR="attachments";
    public static final String DOC_READ_ONLY="read_olny_documents";
    private Context context;
    /**
     * Read from Prefs once in the constructor, so this instance keeps the same user if the current
     * user later changes. The per-user getters call get_id() on it with no null check.
     */
    private TrexaUser currentUser;

    public TrexaFileUtils(Context context) {
        this.context=context;
        currentUser=new Prefs(context).getCurrentUser();
    }
    /**
     * Streams the body into toSaveFile in 8 KB chunks, overwriting any existing content, and
     * returns the same File object.
     */
    public static File downloadFile(ResponseBody body, File toSaveFile) throws IOException {
        byte[]fileReader = new byte[4096*2];
        OutputStream outputStream = new FileOutputStream(toSaveFile);
        InputStream inputStream = new BufferedInputStream(body.byteStream());

        while (true) {
            int read = inputStream.read(fileReader);

            if (read == -1) {
                break;
            }

            outputStream.write(fileReader, 0, read);
        }

        outputStream.flush();
        outputStream.close();
        inputStream.close();
        return toSaveFile;
    }

    /**
     * Same copy loop as the two-argument version, but it also reports progress to the listener
     * after chunks are written.
     */
    public static File downloadFile(ResponseBody body, File toSaveFile, DownloadListener listener) throws IOException {
        long fileSize=body.contentLength();
        byte[]fileReader = new byte[4096*2];
        OutputStream outputStream = new FileOutputStream(toSaveFile);
        InputStream inputStream = new BufferedInputStream(body.byteStream());
        //report the same percentage at most once per second
        long lastMillSec=System.currentTimeMillis();
        int perToSend=0;int per;long downloadedSize=0;
        while (true) {
            int read = inputStream.read(fileReader);
            if (read == -1) {
                break;
            }
            outputStream.write(fileReader, 0, read);
            downloadedSize+=read;
            // Multiplying before dividing keeps integer precision, and long arithmetic avoids
            // overflow: 3000 of 12000 bytes gives 300000 / 12000 = 25.
            per=(int)((downloadedSize*100)/fileSize);
            if(!(perToSend==per) || ((System.currentTimeMillis()-lastMillSec)>=1000)){
                //update the old value
                lastMillSec=System.currentTimeMillis();
                perToSend=per;
                //send to download listener
                listener.onUpdate(new DownloadProgress(fileSize,downloadedSize,per));

            }

        }

        outputStream.flush();
        outputStream.close();
        inputStream.close();
        return toSaveFile;
    }

    /**
     * Matches names ending in ".pdf" or ".PDF" only. The order of listFiles is not defined, so
     * with several PDFs any one may be returned. Returns null when nothing matches or when
     * listFiles returns null, for example when dir is not a directory.
     */
    public static  File findPDFFileFromDir(File dir){
        File[]fileList=dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if(name.endsWith(".pdf") || name.endsWith(".PDF")){
                    return true;
                }
                return false;
            }
        });
        if(fileList!=null && fileList.length>0){
            return fileList[0];
        }

        return null;
    }
    public static void unzip(File zippedFile, File unzipTo)throws Exception{
        TrexaZipUtils zipUtils=new TrexaZipUtils();
        zipUtils.unzip(zippedFile,unzipTo);
    }


    /**
     * Creates the user's directory, which may belong to any user id, but not the picture file
     * itself.
     */
    public File getProfilePicFile(Long userId) {
        File dir=getUserDir(userId);
        return  new File(dir,"user_"+userId+"_pic"+".jpeg");
    }
    /**
     * The mkdirs result is not checked, so the same File is returned whether or not creation
     * succeeded.
     */
    private File createDir(File file){
        if(!file.exists()){
            file.mkdirs();
        }
        return file;
    }
    /**
     * Uses the current user's id, not a parameter, under the public external storage root.
     */
    public File getExternalStorageDir() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + context.getString(R.string.app_folder_name)+"/"+currentUser.get_id());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;

    }
    private File getAppDir(){
       return  createDir(new File(context.getFilesDir(),context.getString(R.string.app_folder_name)));
    }

    private File getUserDir(long userId){
        return createDir(new File( getAppDir(),userId+""));
    }

    public  File getTemplateDir(long templateId){
        File f=createDir(new File( getUserDir(currentUser.get_id()),TEMPLATE_ROOT_DIR_NAME));
        File templateDir=createDir(new File(f,templateId+""));
        return templateDir;
    }
    /**
     * The folder is keyed by the document's unique id, while getDocumentZIPFile names the zip
     * inside it by server id.
     */
    public  File getDocumentDIR(Document document){
        File f=createDir(new File( getUserDir(currentUser.get_id()),DOCUMENTS_ROOT_DIR_NAME));
        String docIdentifier=document.getUniqueId();
        File documentDir=createDir(new File(f,docIdentifier));
        return documentDir;
    }
    /**
     * Names have second resolution, so two calls with the same prefix within one second return the
     * same path.
     */
    public  File getSignatureFile(Document document,String prefix){
        File rootDir=getDocAttachmentDir(document);
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmmss");
        String name=prefix+"_"+sdf.format(new Date())+".png";
        return new File(rootDir,name);
    }

    public  File getImageFile(Document document,String prefix){
        File rootDir=getDocAttachmentDir(document);
        SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmmss");
        String name=prefix+"_"+sdf.format(new Date())+".jpg";
        return new File(rootDir,name);
    }


    public File getGeneratedPDFDIR(){
        File dir=new File(getExternalStorageDir(),GENERATED_PDF_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }
        return dir;
    }
    /**
     * Sits in the cache dir and is shared by all users, unlike the per-user folders.
     */
    public File getTempPDFFile(String name){
            String pdfName="PDF_"+name+".pdf";
            File pdfDir=new File(context.getCacheDir(), "pdf");
            if(!pdfDir.exists()){
                pdfDir.mkdirs();
            }
            return new File(pdfDir,pdfName);
    }

    public File getTemplateZipFile(long templateId) {
        String zipName="ZIP_"+templateId+".zip";
         File dir=getTemplateDir(templateId);
         return new File(dir,zipName);
    }
    public File getDocumentZIPFile(Document document) {
        String zipName="ZIP_"+document.getServerId()+".zip";
        File dir=getDocumentDIR(document);
        return new File(dir,zipName);
    }

    /**
     * The file name comes from documentId, and the folder is created under the current user's
     * directory.
     */
    public File getReadOnlyDocumentFile(Long documentId) {
        File documentDir=createDir(new File( getUserDir(currentUser.get_id()),DOC_READ_ONLY));
        return new File(documentDir,documentId+"_document.pdf");
    }
    public  File getDocAttachmentDir(Document document){
        return createDir(new File(getDocumentDIR(document),DOC_ATTACHMENT_DIR));
    }
    public File getDocAttachmentFile(Document document, String fileName){
        return new File(getDocAttachmentDir(document),fileName);
    }


    public File getTemplateThumbFile(long templateId) {
         String name="THUMB_"+templateId+".jpeg";
         File dir=getTemplateDir(templateId);
         return   new File(dir,name);
    }

    /**
     * Returns cache/TEMP, which all users share and which is separate from the per-user TEMP
     * folder returned by getTempDIR.
     */
    public File getExternalTempDir() {
        File tempDir=new File(context.getCacheDir(),TEMP_DIR);
        if(!tempDir.exists()){
            tempDir.mkdirs();
        }
        return tempDir;
    }

    /**
     * File.createTempFile inserts generated characters between prefix and suffix, so each call
     * creates a new, empty, unique file in the app-specific external Pictures folder.
     */
    public File getTempImageFile()throws IOException {
        String imageFileName = "JPEG_"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        return File.createTempFile(
                imageFileName,".jpg",
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));

    }

    public File getTempAudioFile() {
        SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd_HHmmss");
        String audioName=sdf.format(new Date())+".aac";
        return new File(getTempDIR(),audioName);
    }

    public File getTempDIR(){
        return createDir(new File(getUserDir(currentUser.get_id()),TEMP_DIR));
    }
    public File getBundleDIR(){
        return createDir(new File(getTempDIR(),"bundle"));
    }

    /**
     * The zip is placed in the parent folder so that it is not inside the tree being zipped.
     */
    public File createZip(File directoryToZip,String zipFileName) throws  Exception{
        File zippedFile=new File(directoryToZip.getParent(),zipFileName);
        TrexaZipUtils zipUtils=new TrexaZipUtils();
        zipUtils.zipDirectory(directoryToZip,zippedFile);
        return zippedFile;
    }

    /**
     * Overwrites destFile if it already exists and returns the same File.
     */
    public File copyFile(File src,File destFile) throws  IOException{
        OutputStream outputStream=new FileOutputStream(destFile);
        InputStream inputStream=new FileInputStream(src);
        byte []buffer=new byte[8*1024];
        int totalByteRead;
        while ((totalByteRead=inputStream.read(buffer))!=-1){
            outputStream.write(buffer,0,totalByteRead);
        }
        outputStream.flush();
        outputStream.close();
        inputStream.close();
        return destFile;
    }
    /**
     * Copies recursively. mkdir creates only one level, so destDir's parent must already exist,
     * but each deeper level is created by the recursion before its children are copied. When
     * source is a plain file, destDir is used as the target file path.
     */
    public void copyDirectory(File source,File destDir) throws IOException{
            if(source.isDirectory()){
                if(!destDir.exists()){
                    destDir.mkdir();
                }
                File[]children=source.listFiles();
                if(children!=null && children.length>0){
                    for (File file:children){
                         File destFile=new File(destDir,file.getName());
                         copyDirectory(file,destFile);
                    }
                }
            }else {
                copyFile(source,destDir);
            }
    }

    /**
     * Children are deleted before their directory because File.delete does not remove non-empty
     * directories. The delete results are ignored.
     */
    public  void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    /**
     * Returns a fixed authority string that does not depend on the context.
     */
    public String getFileProviderId(){
        return "com.trexa.eform.fileprovider";
    }
}
