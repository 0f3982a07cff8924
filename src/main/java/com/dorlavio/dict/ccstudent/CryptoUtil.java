/*
 * Two helpers for the license code: hex-encoding bytes, and decrypting a DES/CBC/PKCS5 ciphertext
 * whose key and IV both come from the first eight characters of a string. LicenseManager uses
 * toHex to render HMAC output and decryptDes to read activation replies.
 */
package com.dorlavio.dict.ccstudent;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoUtil {
	
	/**
	 * Each byte is masked to 0..255 and left-padded to two lowercase hex digits, so 0x0A gives
	 * "0a" and -1 gives "ff". The output is exactly twice as long as the input.
	 */
	public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String digit = Integer.toHexString(0xFF & bytes[i]);
            if (digit.length() < 2) {
                digit = "0" + digit;
            }
            sb.append(digit);
        }
        return sb.toString();
    }
    
    public static String decryptDes(byte[] decryptString, String decryptKey)
    		throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
    			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
    			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String desString = "";
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");

        // Throws StringIndexOutOfBoundsException when the key string is shorter than eight
        // characters; an empty HMAC result from LicenseManager would hit this.
        String temp = decryptKey.substring(0, 8);
        String key = temp + temp;

        // DESKeySpec uses only the first eight bytes, which here are the same eight characters
        // used as the IV.
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

        SecretKey desKey = skf.generateSecret(desKeySpec);
        IvParameterSpec spec = new IvParameterSpec(temp.getBytes("UTF-8"));
        c.init(Cipher.DECRYPT_MODE, desKey, spec);
        
        // Decoded with the platform default charset. A wrong key or IV typically fails the padding
        // check and throws BadPaddingException.
        desString = new String(c.doFinal(decryptString));
        return desString;
    }
    
}
