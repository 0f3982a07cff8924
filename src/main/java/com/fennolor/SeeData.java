/*
 * Declares native encryption and decryption routines for byte arrays and files. It also loads the
 * library behind them once, through initialize. initialize must return true before any native
 * method here is called, or those calls fail to link.
 */
package com.fennolor;

import java.io.File;

public class SeeData {
    private static final String s_strName = "cklrd_soft_SeeData";
    private static final String TAG = SeeData.class.getSimpleName();

    /**
     * Load state: -1 means not tried yet, 0 means failed, 1 means loaded. Later initialize calls
     * return the cached result and never retry.
     */
    private static int s_nLoad = -1;


    public static native byte[] SeeEncryptData(
            byte[] btSrcData,
            String strPassword,
            int nAlgID );

    public static native byte[] SeeDecryptData(
            byte[] btSrcData );

    public static native byte[] SeeEncryptFile(
            String strSrcDataFile,
            String strPassword,
            int nAlgID );

    public static native byte[] SeeDecryptFile(
            String strSrcDataFile );

    public static native String SeeGetVersion();

    public static native int SeeEncryptFileEx(
            String strSrcDataFile,
            String strDesDataFile,
            int nAlgID, String strPassWord);

    public static native int SeeDecryptFileEx(
            String strSrcDataFile,
            String strDesDataFile);

    static public boolean initialize(String strLibDir) {
        if (s_nLoad >= 0) {
            return s_nLoad != 0;
        }

        boolean bFindLib = false;
        String strLibPath = "";

        // A non-empty directory gives the path dir + "/lib" + name + ".so". For example,
        // "/data/libs" yields "/data/libs/lib", then the name, then ".so".
        if (null != strLibDir && strLibDir.length() > 0) {
            strLibPath = strLibDir + "/lib" + s_strName + ".so";
            if ((new File(strLibPath)).exists())
                bFindLib = true;
            else
                bFindLib = false;
        }

        try {
            // An existing file is loaded by its absolute path. A null or empty directory, or a
            // missing file, falls back to a by-name search of the system library path.
            if (bFindLib) {
                System.load(strLibPath);
            } else {
                System.loadLibrary(s_strName);
            }
            s_nLoad = 1;
        } catch (UnsatisfiedLinkError e) {
            s_nLoad = 0;
        }

        return (s_nLoad != 0);
    }
}
