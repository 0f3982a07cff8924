/*
 * Copies the body of an HTTP URL into a file and returns true on success; any exception is printed
 * and yields false.
 */
package com.dorlavio.dict.ccstudent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    /**
     * A null outputFile still opens the connection but writes nothing and returns false.
     */
    public static boolean downloadFile(String strURL, File outputFile) {
        boolean downloaded = false;

        HttpURLConnection conn = null;
        // 缓冲字节的流
        BufferedInputStream bufStream = null;
        OutputStream outStream = null;
        try {
            URL url = new URL(strURL);
            conn = (HttpURLConnection) url.openConnection();
            // Connecting may take up to 5 s and each read up to 30 s before a timeout ends the
            // attempt.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);

            conn.getContentLength();
            // Other error statuses make getInputStream throw, which the catch also turns into
            // false.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("fail! HTTP_NOT_FOUND: " + strURL);
            } else {
                bufStream = new BufferedInputStream(conn.getInputStream(), 16384);
                if (outputFile != null) {
                    outStream = new FileOutputStream(outputFile);
                    byte[] buf = new byte[131072];

                    int len;
                    // read returns -1 at end of stream, which ends the copy.
                    while ((len = bufStream.read(buf)) > 0) {
                        outStream.write(buf, 0, len);
                    }
                    outStream.flush();
                    outStream.close();
                    downloaded = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path; a close failure is printed without changing the result.
            try {
                if (conn != null) {
                    conn.disconnect();
                }

                if (bufStream != null) {
                    bufStream.close();
                }

                if (outStream != null) {
                    outStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return downloaded;
    }
}
