/*
 * Forwards string and file encryption calls unchanged to native routines in the DRMWrapper
 * library.
 */
package com.fennolor.drm;

import com.dorlavio.dict.ccstudent.AppLog;

public class DrmNativeCalls {
    private static final String NATIVEFILENAME = "drmdiv";
    static {
        // A load failure is only logged, so the class still initializes. Any later native call
        // then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("DRMWrapper");
        } catch (Throwable t) {
            AppLog.logWarning("MyLog", "RunDrmMedia :DrmNativeCalls : t : " + t);
        }
    }

    private native String DecryptString(String a, String b );
    private native String EncryptString(String a, String b );
    private native int EncryptFile(String a, String b );
    private native int DecryptFile(String a, String b );


    public int encryptfile(String a, String b) {
        return EncryptFile(a, b );
    }
    public int decryptfile(String a, String b) {
        return DecryptFile(a, b );
    }
    public String encryptstring(String a, String b){
        return EncryptString(a, b );
    }
    public String decryptstring(String a, String b){
        return DecryptString(a, b );
    }
}
