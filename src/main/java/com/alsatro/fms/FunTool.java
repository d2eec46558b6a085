/*
 * Static helpers shared across the app. They look up a value in a cookie string, store and read
 * strings in the private SharedPreferences file "config", and fetch a URL with plain HTTP GET.
 * callURL makes up to three attempts and returns the response body as text, or "" when every
 * attempt fails.
 */
package com.alsatro.fms;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONObject;

public class FunTool {

    /**
     * URL-decodes the whole cookie string, then scans its ";"-separated pairs. Unlike the
     * service's token loop, it keeps the last match: "k=1; k=2" gives "2". It returns "" for a
     * null cookie string or when no pair matches. Because decoding happens first, an encoded ";"
     * or "=" inside a value also acts as a separator.
     */
    public static String getNavData(String strCookie, String key) {
        String ret = "";

        try {
            if (strCookie != null) {
                strCookie = URLDecoder.decode(strCookie);
                String[] strCookies = strCookie.split(";");
                for (int i = 0; i < strCookies.length; i++) {
                    String[] strVars = strCookies[i].split("=");
                    if (strVars.length == 2) {
                        if (key.equals(strVars[0].trim())) {
                            ret = strVars[1]; // last
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * commit() writes synchronously, so readConfig sees the new value as soon as this returns.
     * Both methods use the same "config" file.
     */
    public static void writeConfig(Context context, String key, String value){
        SharedPreferences.Editor editor = context.getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static String readConfig(Context context, String key, String default_value){
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        return prefs.getString(key, default_value);
    }

    /**
     * Returns null when the fetch is empty or the body is not a JSON object; no User-Agent header
     * is sent.
     */
    private static JSONObject loadURL(String url){
        JSONObject json = null;
        String result = callURL(url, 30, "");
        if(!result.equals("")) {
            try {
                json = new JSONObject(result);
            } catch (Exception e) {
            }
        }
        return json;
    }

    /**
     * Tries up to three times and stops at the first non-empty body. A non-200 status, an
     * exception, or an empty 200 body all lead to another attempt. The timeout applies to
     * connecting and to reading separately, so one attempt can take up to about twice timeout_sec.
     */
    public static String callURL(String url, int timeout_sec, String ua){
        String result = "";

        for(int i=0; i<3; i++) {
            try {
                URL httpUrl = new URL(url);					//建立一个远程连接句柄，此时尚未真正连接
                HttpURLConnection conn = (HttpURLConnection) //建立一个连接
                        httpUrl.openConnection();

                conn.setRequestMethod("GET");		//设置请求的方法类型

                if(!ua.equals("")){
                    conn.setRequestProperty("User-agent", ua);
                }

                int timeout = timeout_sec * 1000;

                conn.setConnectTimeout(timeout);	//设置连接超时时间

                conn.setReadTimeout(timeout);		//设置读取的超时时间
                conn.connect();						//连接

                int responseCode = conn.getResponseCode();	//获取返回的代码

                if (HttpURLConnection.HTTP_OK == responseCode) {					//正常响应
                    InputStream      is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader   br = new BufferedReader(isr);

                    String line;
                    while ((line = br.readLine()) != null) {
                        // readLine strips line breaks, so a body of "a", newline, "b" comes back
                        // as "ab".
                        result += line;
                    }
                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(!result.equals("")){
                break;
            }
        }

        return result;
    }
}
