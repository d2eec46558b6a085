/*
 * Wraps OkHttp so that each call builds its own client, chooses timeouts, method and body, and
 * returns a JSONObject rather than throwing. There are three possible results: a JSON object body
 * with "httpCode" added, a JSON array body wrapped under "data", or an error object with "error",
 * "httpCode" and "msg". Callers check for the "error" key to tell these apart. RedirectInterceptor
 * sends the request again to the final URL when a redirect changed the scheme or the method was
 * not GET.
 */
package com.alsatro.fms;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtility {
    public static final int ErrorCode_ConnectError = 21;
    public static final int ErrorCode_UnknownHost = 20;
    public static final int ErrorCode_UnLogin = 30;
    public static final int ErrorCode_UnknownError = 10;

    /**
     * Shortcut with no files, no Authorization token, and a multipart form body.
     */
    public JSONObject call(String urlAddr, Map<String, String> params, String userAgent, RequestMethod method) {
        return call(urlAddr, params, null, "", userAgent, method, MediaTypes.form_data);
    }

    /**
     * token must not be null; pass "" to send no Authorization header.
     */
    public JSONObject call(String urlAddr, Map<String, String> params, Map<String, String> uploadFiles, String token, String userAgent, RequestMethod method, MediaTypes mediaTypes) {
        RequestBody requestBody;
        String result = "";

        OkHttpClient httpClient;

        int conn_timeout;
        int rw_timeout;

        // Uploads get 120 s to connect and 600 s to read or write; all other calls get 10 s and 30
        // s.
        if(uploadFiles != null){
            conn_timeout = 120;
            rw_timeout = 600;
        }else{
            conn_timeout = 10;
            rw_timeout = 30;
        }

        // 构造HttpClient的实例
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(conn_timeout, TimeUnit.SECONDS)
                .readTimeout(rw_timeout, TimeUnit.SECONDS)
                .writeTimeout(rw_timeout, TimeUnit.SECONDS)
                .addInterceptor(new RedirectInterceptor())
                .build();

        Request.Builder request = new Request.Builder().url(urlAddr);

        if(!token.equals("")){
            request.addHeader("Authorization", token);
        }

        // AUTO resolves to POST unless there are no params and no files. For example, params {}
        // with uploadFiles null gives GET, while params {} with one file gives POST.
        switch(method){
            case AUTO:
                method = RequestMethod.POST;

                if (params == null || params.size() == 0) {
                    if (uploadFiles == null) {
                        method = RequestMethod.GET;
                    }
                }
                break;
        }

        // 创建Request对象。将请求头和请求体都封装在request对象中


        // HttpUtility 与服务器进行网络交互
        switch(method){
            // GET sends no body and params are not added to the URL, so any query must already be
            // in urlAddr.
            case GET:
                break;

            case POST:
                requestBody = getRequestBody(params, uploadFiles, mediaTypes);
                request.post(requestBody);
                break;

            case PUT:
                requestBody = getRequestBody(params, uploadFiles, mediaTypes);
                request.put(requestBody);
                break;

            // DELETE is sent without a body; params and files are ignored.
            case Delete:
                request.delete();
                break;
        }

        if(userAgent != null && !userAgent.isEmpty()) {
            // Removing first ensures the request carries a single User-Agent header.
            request.removeHeader("User-Agent").addHeader("User-Agent",userAgent);
        }

        final Call call = httpClient.newCall(request.build());

        int response_code = 0;
        int error = ErrorCode_UnknownError;
        String msg = "";

        try{
            //得到服务器响应的结果
            Response response = call.execute();
            response_code = response.code();
            try {
                result = response.body().string();

                // A body containing "no db" escapes the JSONException catch and reaches the
                // UnknownHostException handler, giving error 20 with msg "no db".
                if(result.contains("no db")){
                    throw new UnknownHostException("no db");
                }

                //解析成json数据结果,如果解析失败，则返回异常信息
                JSONObject jObject = new JSONObject(result);
                // httpCode is added for any status, so a 500 response with a JSON object body has
                // no "error" key unless the server included one.
                jObject.put("httpCode", response_code);
                return jObject;
            }catch (JSONException e1){
                try {
                    // An array body is wrapped under "data" and gets no httpCode.
                    JSONArray jArray = new JSONArray(result);
                    JSONObject jObject = new JSONObject();
                    jObject.put("data", jArray);
                    return jObject;
                } catch(JSONException e2) {
                    e1.printStackTrace();
                    msg = "Json Error";

                    if (response_code == HttpURLConnection.HTTP_NOT_FOUND) {
                        msg = "Domain can't be visited";
                    }
                }
            }
        }catch (ConnectException e){
            msg = e.getMessage();
            error = ErrorCode_ConnectError;
        }catch(UnknownHostException e){
            msg = e.getMessage();
            error = ErrorCode_UnknownHost;
        }catch (Exception e){
            msg = e.getMessage();
        }

        // 返回异常信息
        JSONObject jObject = new JSONObject();

        try {
            jObject.put("error", error);
            jObject.put("httpCode", response_code);
            jObject.put("msg", msg);
        }catch (JSONException e){
            e.printStackTrace();
        }

        return jObject;
    }

    /**
     * For form_data, builds a multipart body with the files added before the params. For
     * x_www_form_urlencoded, builds a "key=value&..." string and ignores files; params must be
     * non-null on that path.
     */
    public RequestBody getRequestBody(Map<String, String> params, Map<String, String> uploadFiles, MediaTypes mediaTypes) {
        MultipartBody.Builder multipartBuilder;
        RequestBody requestBody = null;
        switch (mediaTypes) {
            case form_data:
                multipartBuilder = new MultipartBody.Builder();
                multipartBuilder.setType(MultipartBody.FORM);

                if (uploadFiles != null) {
                    for (String key : uploadFiles.keySet()) {
                        if (key.equals("")) {
                            continue;
                        }

                        String value = uploadFiles.get(key);
                        // 以文件的方法加入表单
                        multipartBuilder.addFormDataPart(key
                                , value
                                , RequestBody.create(MediaType.parse("application/octet-stream")
                                        , new File(value)));
                    }
                }

                if (params != null) {
                    for (String key : params.keySet()) {
                        multipartBuilder.addFormDataPart(key, params.get(key));
                    }
                }

                requestBody = multipartBuilder.build();
                break;

            case x_www_form_urlencoded:
                StringBuilder tempParams = new StringBuilder("");
                // 处理参数
                for (String key : params.keySet()) {
                    if(tempParams.length() > 0){
                        tempParams.append("&");
                    }
                    // Only values are encoded: {a: "x y"} gives "a=x+y". Pairs follow the map's
                    // iteration order.
                    tempParams.append(key).append("=").append(URLEncoder.encode(params.get(key)));
                }

                requestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=utf-8")
                        , tempParams.toString());
                break;
        }
        return requestBody;
    }

    class RedirectInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            final HttpUrl url = request.url();
            Response response = chain.proceed(request);
            final HttpUrl newUrl = response.request().url();
            if (!url.equals(newUrl) && (!url.scheme().equals(newUrl.scheme()) || !request.method().equals("GET"))) {
                request = request.newBuilder().url(response.request().url()).build();
                response.close();
                return chain.proceed(request);
            } else {
                return response;
            }
        }
    }

    public enum MediaTypes{
        form_data,
        x_www_form_urlencoded
    }

    public enum RequestMethod{
        GET,
        POST,
        PUT,
        Delete,
        AUTO
    }
}
