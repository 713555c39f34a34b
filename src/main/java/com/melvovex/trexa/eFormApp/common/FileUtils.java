/*
 * Static helpers for whole-file work: one reads a text file into a single string, the other copies
 * a file's bytes to another file.
 */
package com.melvovex.trexa.eFormApp.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {

    public static String readFile(File file) throws IOException
    {
        StringBuffer fileData = new StringBuffer();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String line;
        
        try {
            while ( (line = reader.readLine()) != null){
                // readLine strips line terminators, so lines are joined with no separator; a file
                // holding "a" then "b" on two lines yields "ab".
                fileData.append(line);
            }
        } finally {
            reader.close();
        }
        
        return fileData.toString();
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException
    {
     
        // Opening the destination creates it or truncates existing content before the source is
        // read.
        FileOutputStream out = new FileOutputStream(destFile);
        FileInputStream in = new FileInputStream(sourceFile);
        
        byte[] buf = new byte[8192];
        int len;
        
        // Only the first len bytes are written, because the final chunk usually fills less than
        // the 8192-byte buffer.
        while ( (len = in.read(buf)) != -1 ) {
            
            out.write(buf, 0, len);
            
        }
        
        out.flush();
        out.close();
        in.close();
        
    }
	

}
