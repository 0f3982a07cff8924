/*
 * Static helpers for an Android dictionary app. They look up package versions and free storage,
 * style text spans and convert between hex, bytes and UTF-16 code units. They copy, decrypt or cut
 * files from assets and Piclib.zip into MainActivity.dataDir, check network state, send a form
 * POST and read a URL out of XML-wrapped JSON. The class keeps no state of its own; the file
 * methods share only MainActivity.dataDir. createSerifText relies on removeDigits and
 * isChineseChar, which in turn relies on getUnicodeValue, and postStrKey goes through httpPost.
 */
package com.dorlavio.dict.ccstudent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import com.fennolor.drm.DrmNativeCalls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CcStudentUtils {

    /**
     * Returns the installed version code of the named package, or -1 when the package manager does
     * not know that name, since NameNotFoundException is swallowed.
     */
    public static int getVersionCode(Context ctx, String packageName) {
        int versionCode = -1;
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Returns the free bytes on external storage as computed by getAvailableSpace, or 0 when the
     * storage is not mounted or has no directory.
     */
    public static long getSdCardAvailableSize() {
        long availableSize = 0;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File dataDirectory = Environment.getExternalStorageDirectory();
            if (dataDirectory != null) {
                availableSize = getAvailableSpace(dataDirectory.getPath());
            }
        }
        return availableSize;
    }

    /**
     * Appends the text one UTF-16 unit at a time and gives each unit that isChineseChar accepts
     * its own serif NewTypefaceSpan, leaving all other units unstyled; text must not be null.
     */
    public static SpannableStringBuilder createSerifText(String text, Typeface serifTypeface) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int strLen = text.length();
        // Only text longer than one unit is stripped of digits and square brackets and trimmed, so
        // a lone "1" is kept rather than becoming empty; for example "ni3[x]" becomes "nix".
        if (strLen > 1) {
            text = removeDigits(text);
            strLen = text.length();
        }
        String s;
        for (int i = 0; i < strLen; i++) {
            s = text.substring(i, i + 1);
            if (isChineseChar(s)) {
                // A fresh span is made for every character because setting an existing span object
                // again moves it instead of adding a second copy.
                NewTypefaceSpan span = new NewTypefaceSpan("serif", serifTypeface);
                // The start is taken before appending so the span covers exactly the one appended
                // character, and EXCLUSIVE_EXCLUSIVE keeps text appended later at either edge
                // unstyled.
                int start = ssb.length();
                ssb.append(s);
                ssb.setSpan(span, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ssb.append(s);
            }
        }
        return ssb;
    }

    // Builds a one-character string from a UTF-16LE code unit prefixed with a byte order mark.
    public static String intToUnicodeString(int intValue) {
        byte[] unicodeBytes = new byte[4];
        unicodeBytes[0] = (byte) 0xFF;
        unicodeBytes[1] = (byte) 0xFE;
        // Low byte first, then high byte, to match the FF FE little-endian mark; for example
        // 0x4E2D gives FF FE 2D 4E, which decodes to U+4E2D, and any bits above 16 are dropped.
        unicodeBytes[2] = (byte) (intValue & 0xFF);
        unicodeBytes[3] = (byte) ((intValue >> 8) & 0xFF);
        // Fallback built with the default charset, replaced when decoding with the "unicode"
        // charset succeeds.
        String result = new String(unicodeBytes);
        try {
            result = new String(unicodeBytes, "unicode");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the asset decoded as GBK, or null when assetManager is null or the asset cannot be
     * opened or read.
     */
    public static String readAssetText(AssetManager assetManager, String fileName) {
        String txtContent = null;
        if (TextUtils.isEmpty(txtContent) && assetManager != null) {
            try {
                InputStream iStream = assetManager.open(fileName);
                if (iStream != null) {
                    // The content is limited to this 128 KiB buffer; a longer asset is cut there.
                    byte[] buffer = new byte[131072];
                    int readCount = 0;
                    int position = 0;
                    int alreadyRead = 0;
                    int maxBytes = buffer.length;
                    // Each read is limited to the space left. A zero-length read returns 0 rather
                    // than -1, so reading stops once the buffer is full.
                    while (maxBytes > 0 && (readCount = iStream.read(buffer, alreadyRead, maxBytes)) != -1) {
                        alreadyRead += readCount;
                        maxBytes -= readCount;
                    }
                    position = alreadyRead;
                    if (position <= buffer.length) {
                        txtContent = EncodingUtils.getString(buffer, 0, position, "GBK");
                    }
                    iStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return txtContent;
    }

    /**
     * Posts strKey as the single form field "strKey" and returns the response body; a null key is
     * sent as the text "null" by String.valueOf.
     */
    public static String postStrKey(String url, String strKey) {
        String result = null;
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            NameValuePair keyPair = new BasicNameValuePair("strKey", String.valueOf(strKey));
            params.add(keyPair);
            result = httpPost(url, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses a new client per call and returns "" for any status other than 200 or for any
     * exception, so callers cannot tell an empty body from a failure.
     */
    private static String httpPost(String url, List<NameValuePair> params) {
        String result = "";
        HttpPost httpPost = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(url);
            if (params != null) {
                // The parameters are sent as a form-encoded UTF-8 body; a null list sends the POST
                // with no body.
                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            }
            // Allows 3 seconds to connect and 30 seconds between reads of the response.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
            HttpResponse response = httpClient.execute(httpPost);
            if ((response != null) && (response.getStatusLine() != null) && (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
                result = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpPost != null) {
                // Aborting in finally releases the request's connection on every path, after the
                // body has already been read into result.
                httpPost.abort();
            }
        }
        return result;
    }

    /**
     * Reads two characters per byte after uppercasing, so "0a1F" gives {0x0A, 0x1F}; an odd final
     * character is ignored, and null or "" returns null.
     */
    public static byte[] hexToBytes(String hexString) {
        byte[] buf = null;
        if ((hexString != null) && (!hexString.equals(""))) {
            hexString = hexString.toUpperCase();
            int bytesCount = hexString.length() / 2;
            char[] hexCharsArr = hexString.toCharArray();
            buf = new byte[bytesCount];
            for (int i = 0; i < bytesCount; i++) {
                int pos = i * 2;
                buf[i] = (byte) ((hexDigitValue(hexCharsArr[pos]) << 4) | hexDigitValue(hexCharsArr[pos + 1]));
            }
        }
        return buf;
    }

    /**
     * Returns the character's position in the uppercase digit string, so 'A' gives 10 and 'F'
     * gives 15; lowercase or any other character gives -1.
     */
    public static byte hexDigitValue(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Writes two uppercase hex characters per byte, so {0x0A, (byte) 0xFF} gives "0AFF"; null or
     * an empty array returns null, not "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder("");
        if ((bytes != null) && (bytes.length > 0)) {
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes "FF" instead
                // of "FFFFFFFF".
                String hexByte = Integer.toHexString(bytes[i] & 0xFF).toUpperCase();
                // A single digit such as "A" is padded to "0A" so that every byte takes exactly
                // two characters.
                if (hexByte.length() < 2) {
                    hexString.append(0);
                }
                hexString.append(hexByte);
            }
            return hexString.toString();
        } else {
            return null;
        }
    }

    public static void showToast(Context ctx, int resid) {
        Toast.makeText(ctx, resid, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context ctx, String content) {
        Toast.makeText(ctx, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the asset into the data directory and decrypts it there. If a file with that name
     * already exists, it is kept as it is and counts as success. A copy that fails or can't be
     * decrypted is removed, so a later call tries again.
     */
    public static boolean decryptAssetToFile(AssetManager am, String assetFileName, String destFileName) {
        boolean success = false;
        try {
            if (am != null) {
                // The destination is resolved inside MainActivity.dataDir, the same directory
                // copyAsset and extractPicFromZip use.
                File destFile = new File(MainActivity.dataDir, destFileName);
                if ((destFile.exists()) && (destFile.isFile())) {
                    success = true;
                    return success;
                }
                InputStream iStream = am.open(assetFileName);
                if (iStream != null) {
                    int i = 0;
                    byte[] buffer = new byte[131072];
                    FileOutputStream outputStream = new FileOutputStream(destFile);
                    try {
                        // Copies in 128 KiB chunks until read reports no more bytes.
                        while ((i = iStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, i);
                        }
                    } finally {
                        // Closing both streams in finally runs even when a read or write throws,
                        // so the catch below can delete the partial file.
                        iStream.close();
                        outputStream.flush();
                        outputStream.close();
                    }
                    DrmNativeCalls decryptor = new DrmNativeCalls();
                    // A nonzero return is treated as failure and the call is made once more.
                    success = decryptor.decryptfile(destFile.getAbsolutePath(), "") == 0
                            || decryptor.decryptfile(destFile.getAbsolutePath(), "") == 0;
                    if (!success) {
                        destFile.delete();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // only a copy this call began can be here, as an existing file returns above
            new File(MainActivity.dataDir, destFileName).delete();
        }
        return success;
    }

    /**
     * Copies the asset into MainActivity.dataDir unless a file of the same length is already
     * there; the asset's size is taken from available() on the opened stream.
     */
    public static void copyAsset(AssetManager am, String assetFileName, String destFileName) {
        if (am != null) {
            try {
                InputStream iStream = am.open(assetFileName);
                File destFile = new File(MainActivity.dataDir, destFileName);
                if ((destFile.exists()) && (destFile.isFile())) {
                    if (iStream != null) {
                        // An existing file of equal length counts as current and is kept; a file
                        // of any other length is deleted and written again.
                        if (iStream.available() == destFile.length()) {
                            iStream.close();
                            return;
                        }
                    }
                    destFile.delete();
                }
                if (iStream != null) {
                    // The whole asset goes into one buffer through a single read call; if that
                    // read returns fewer bytes than available() reported, nothing is written.
                    int size = iStream.available();
                    byte[] buffer = new byte[size];
                    int alreadyRead = iStream.read(buffer, 0, size);
                    if (alreadyRead == size) {
                        FileOutputStream outputStream = new FileOutputStream(destFile);
                        outputStream.write(buffer);
                        outputStream.flush();
                        outputStream.close();
                    }
                    iStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // The picture name encodes the offset and length of its bytes inside Piclib.zip.
    public static void extractPicFromZip(File dir, String picName) {
        // The path is joined without a separator, so MainActivity.dataDir must end with one.
        String zipFilePath = MainActivity.dataDir + "Piclib.zip";
        if (new File(zipFilePath).exists()) {
            picName = picName.replace("\"", "");
            // For example "jpg_1024_2048.jpg" becomes "1024_2048", which gives position 1024 and
            // length 2048, so bytes 1024 to 3071 of the zip are written to dir/jpg_1024_2048.jpg.
            String offset = picName.replace("jpg_", "").replace(".jpg", "");
            String[] offsets = offset.split("_");
            if ((offsets != null) && (offsets.length == 2)) {
                // A part that is not a decimal number makes parseInt throw NumberFormatException,
                // which is not caught here and reaches the caller.
                int position = Integer.parseInt(offsets[0]);
                int contentLength = Integer.parseInt(offsets[1]);
                // A negative position or a length of zero or less extracts nothing.
                if ((position >= 0) && (contentLength > 0)) {
                    byte[] blockBytes = new byte[contentLength];
                    File destFile = new File(dir, picName);
                    // A file already present with exactly contentLength bytes is reused; one of
                    // any other length is replaced.
                    if ((destFile.exists()) && (destFile.isFile())) {
                        if (destFile.length() == contentLength) {
                            return;
                        } else {
                            destFile.delete();
                        }
                    }
                    try {
                        RandomAccessFile reader = new RandomAccessFile(zipFilePath, "r");
                        FileOutputStream outStream = new FileOutputStream(destFile);
                        // When the zip is shorter than position plus length, no bytes are copied,
                        // and the destination opened above stays empty, so a later call sees a
                        // length mismatch and tries again.
                        if ((reader != null) && (reader.length() >= position + contentLength)) {
                            reader.seek(position);
                            reader.read(blockBytes, 0, contentLength);
                            outStream.write(blockBytes);
                            outStream.flush();
                            outStream.close();
                            reader.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // Renames the file to a unique name before deleting it.
    public static void deleteFile(File file) {
        if (file != null && file.exists() && file.isFile()) {
            File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(to);
            to.delete();
        }
    }

    /**
     * Takes the destination first and the source second, and overwrites the destination; nothing
     * happens when the source is null, missing or not a regular file.
     */
    public static void copyFile(File newFile, File srcFile) {
        if (srcFile != null && srcFile.exists() && srcFile.isFile()) {
            try {
                int byteread = 0;
                FileInputStream in = new FileInputStream(srcFile);
                FileOutputStream fos = new FileOutputStream(newFile);
                byte[] buffer = new byte[1024 * 128];
                while ((byteread = in.read(buffer)) > 0) {
                    fos.write(buffer, 0, byteread);
                }
                fos.flush();
                fos.close();
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true when any network that getAllNetworkInfo reports is in the CONNECTED state, not
     * only the active one.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Compares the number of chars with the number of bytes in the default charset, so "abc" gives
     * false, while under UTF-8 a Chinese character adds extra bytes and gives true; str must not
     * be null.
     */
    public static boolean hasMultibyteChars(String str) {
        boolean hasMultibyteChars = false;
        if (str.length() != str.getBytes().length) {
            hasMultibyteChars = true;
        }
        return hasMultibyteChars;
    }

    /**
     * The "unicode" encoder writes a big-endian FE FF mark and then two bytes, so bytes 2 and 3
     * are the high and low halves; for example U+4E2D gives FE FF 4E 2D and returns 0x4E2D.
     */
    public static int getUnicodeValue(String charString) {
        int intUnicode = 0;
        // Null, empty or longer strings, and a character that needs a surrogate pair (six bytes),
        // all return 0.
        if (charString != null && charString.length() == 1) {
            try {
                byte[] unicodeBytes = charString.getBytes("unicode");
                if (unicodeBytes.length == 4) {
                    intUnicode = ((unicodeBytes[2] & 0xFF) << 8) + (unicodeBytes[3] & 0xFF);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return intUnicode;
    }

    /**
     * Checks only the type of the active network, Wi-Fi or Ethernet, and returns false when there
     * is no active network.
     */
    public static boolean isWifiOrEthernetConnected(Context ctx) {
        ConnectivityManager connMgr = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connMgr != null) {
            NetworkInfo info = connMgr.getActiveNetworkInfo();
            if (info != null) {
                int connType = info.getType();
                if ((connType == ConnectivityManager.TYPE_WIFI) || (connType == ConnectivityManager.TYPE_ETHERNET)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isExecutable(File file) {
        // Below Gingerbread, File.canExecute is not available, so every file is reported as
        // executable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return file.canExecute();
        } else {
            return true;
        }
    }

    public static boolean isLargeScreen(Context context) {
        // Keeps only the size bits of screenLayout, so both large and xlarge screens count as
        // large.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // True for a single three-byte character in the range U+E700..U+FAFF.
    public static boolean isChineseChar(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        byte[] bytes = str.getBytes();
        if (bytes[0] == 0) {
            return false;
        }
        // Under UTF-8 three bytes means either one character from U+0800 upward or, for example,
        // an ASCII letter plus a two-byte letter; in the second case getUnicodeValue returns 0,
        // which is out of range.
        int charLen = bytes.length;
        if (charLen <= 0 || charLen != 3) {
            return false;
        }
        int value = getUnicodeValue(str);
        if (value >= 0xE700 && value < 0xFB00) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes a single character of three or more bytes and checks it against the ranges
     * U+2010..U+2FFB, U+3000..U+303F, U+FE10..U+FE1F, U+FE30..U+FE4F and U+FF00..U+FFEF; for
     * example the fullwidth comma U+FF0C matches but U+4E2D does not.
     */
    public static boolean isCjkPunctuation(String str) {
        boolean isChinesePunc = false;
        byte[] bytes = str.getBytes();
        if (bytes != null && bytes.length >= 3) {
            // A string of more than one character gives 0 from getUnicodeValue and so never
            // matches; str must not be null.
            int value = getUnicodeValue(str);
            if ((0x2010 <= value && value <= 0x2FFB) || (0x3000 <= value && value <= 0x303F) || (0xFE10 <= value && value <= 0xFE1F) ||
                    (0xFE30 <= value && value <= 0xFE4F) || (0xFF00 <= value && value <= 0xFFEF)) {
                isChinesePunc = true;
            }
        }
        return isChinesePunc;
    }

    private static long getAvailableSpace(String path) {
        long availableSpace = 0;
        if (!TextUtils.isEmpty(path)) {
            StatFs sf = new StatFs(path);
            // Both values are held as long before multiplying, so the product does not overflow
            // int on volumes larger than 2 GiB.
            long blockSize = sf.getBlockSize();
            long availableBlocks = sf.getAvailableBlocks();
            availableSpace = availableBlocks * blockSize;
        }
        return availableSpace;
    }

    // Reads the JSON text of the first <string> element and returns its "URL" value.
    public static String parseUrlFromXml(String xmlContent) {
        String urlString = null;
        try {
            if (TextUtils.isEmpty(xmlContent)) {
                return null;
            }
            XmlPullParser parser = null;
            try {
                ByteArrayInputStream iStream = new ByteArrayInputStream(xmlContent.getBytes("utf-8"));
                parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(iStream, "utf-8");
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If parser setup failed above, parser is still null here, and the exception this
            // raises is caught below, so the method returns null.
            int eventType = parser.getEventType();
            int startTagIndex = 1;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // The tag name is matched without regard to case, and the counter makes
                        // sure only the first string element is read; the loop still runs to the
                        // end of the document.
                        if ("string".equalsIgnoreCase(tag) && startTagIndex == 1) {
                            // nextText leaves the parser on the end tag, so the next call to
                            // next() moves on past this element.
                            String jsonContent = parser.nextText();
                            if (!TextUtils.isEmpty(jsonContent)) {
                                JSONObject jsonObject = new JSONObject(jsonContent);
                                // A missing "URL" key or invalid JSON throws and ends parsing with
                                // null; an XML error after the URL was found still returns that
                                // URL, for example "x" from {"URL":"x"}.
                                urlString = jsonObject.getString("URL");
                            }
                            startTagIndex++;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return urlString;
    }

    public static String removeDigits(String text) {
        // Removes every ASCII digit and square bracket and then trims, so " [ni3] " becomes "ni";
        // the pattern is compiled again on every call.
        Pattern pattern = Pattern.compile("[0-9\\[\\]]");
        return pattern.matcher(text).replaceAll("").trim();
    }
}
