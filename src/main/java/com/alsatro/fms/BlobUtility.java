package com.alsatro.fms;

import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Downloads of blob: URLs, which DownloadManager can't fetch: the page reads the blob itself and
 * hands its data to saveBlob, registered on MainActivity's WebView under JS_NAME.
 */
public class BlobUtility {

    public static final String JS_NAME = "BlobUtility";

    /**
     * Returns "" for a URL that is not a blob: URL.
     */
    public static String getDownloadJs(String url) {
        if (url == null || !url.startsWith("blob:")) {
            return "";
        }
        return "javascript:(function(){var xhr=new XMLHttpRequest();"
                + "xhr.open('GET','" + url + "',true);xhr.responseType='blob';"
                + "xhr.onload=function(){var reader=new FileReader();"
                + "reader.onloadend=function(){var data=reader.result;"
                + JS_NAME + ".saveBlob(data.substring(data.indexOf(',')+1),xhr.response.type);};"
                + "reader.readAsDataURL(xhr.response);};xhr.send();})()";
    }

    /**
     * Saves the blob's bytes (base64) in the root folder, named with the MIME type's extension,
     * and hands the file to MainActivity as a finished download.
     */
    @JavascriptInterface
    public void saveBlob(String base64Data, String mimeType) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension == null) {
            extension = "bin";
        }
        File file = new File(Utility.getRootFolder(), "blob_" + System.currentTimeMillis() + "." + extension);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(Base64.decode(base64Data, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("downloadFilePath", file.getAbsolutePath());
        data.put("fileType", extension);
        MainActivity.notifyUI(MainActivity.MSG_downloadFinish, data);
    }
}
