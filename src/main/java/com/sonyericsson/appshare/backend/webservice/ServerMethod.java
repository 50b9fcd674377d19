/*
 * Base for every backend call: a subclass supplies the HTTP request and turns a parsed JSON reply
 * into its result. execute runs the shared path: send the request, require HTTP 200 and a body,
 * read the body as UTF-8 JSON and require a zero statusCode field. Any failure along the way
 * reaches the caller as a ServerMethodException wrapping the cause, so callers handle one checked
 * exception type. Each instance holds the HTTP client it was given.
 */
package com.sonyericsson.appshare.backend.webservice;

import android.net.Uri;

import com.sonyericsson.appshare.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ServerMethod {

    private static final String OUT_PARAM_MESSAGE = "message";
    private static final String OUT_PARAM_STATUS_CODE = "statusCode";
    public static final int SUCCESS = 0;

    /**
     * The backend root comes from a system property with a fixed default, and subclasses append
     * their paths to it.
     */
    protected static final String BASE_URL = Uri.parse(System.getProperty("appshare.backend.url", "https://ds-1.appshare.example/v1"))
            .toString();
    
    private final AbstractHttpClient mHttpClient;
    
    protected ServerMethod(AbstractHttpClient httpClient) {
        mHttpClient = httpClient;
    }
    
    /**
     * Returns whatever the subclass's handleResponse returns, so callers cast it, for example to
     * Boolean for AppAvailability.
     */
    public Object execute() throws ServerMethodException {
        try {
            InputStream inputStream = openServerStream();
            if (inputStream != null) {
                JSONObject reply = parseToJSON(inputStream);
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtils.logError("Failed to close stream - " + this.getClass().getName()
                            + " - " + e.getMessage());
                }
                if (reply != null) {
                    return handleResponse(reply);
                }
                throw new Exception("Failed to parse the response");
            }
            throw new Exception("Failed to open stream");
        } catch (Exception e) {
            LogUtils.logError("Excpetion while executing " + this.getClass().getName() + ": " + e.getMessage());
            throw new ServerMethodException(e);
        }
    }

    protected InputStream openServerStream() throws ClientProtocolException, IOException, Exception {
        HttpUriRequest toExecute = getHttpMethod();
        HttpResponse httpResponse = mHttpClient.execute(toExecute);

        StatusLine statusLine = httpResponse.getStatusLine();
        // Only status 200 counts: any other status, such as 404 or 500, throws with the status
        // line in the message before the body is read.
        if (statusLine.getStatusCode() == HttpURLConnection.HTTP_OK) {
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                return entity.getContent();
            } else {
                String msg = "Failed to get response - entity was null";
                LogUtils.logInfo(msg);
                throw new Exception(msg);
            }
        } else {
            String msg = "HttpRequest failed - status line: " + statusLine.toString();
            LogUtils.logInfo(msg);
            throw new Exception(msg);
        }
    }
    
    private JSONObject parseToJSON(InputStream inputStream) throws IOException, JSONException, ServerReturnCodeError {
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, Charset
                .forName("utf-8")));

        StringBuilder totalString = new StringBuilder();
        String line = null;

        // readLine drops line breaks, and JSON allows none unescaped inside strings, so the joined
        // text parses the same.
        while ((line = in.readLine()) != null) {
            totalString.append(line);
        }

        JSONObject reply = new JSONObject(totalString.toString());
        // getInt throws JSONException when statusCode is missing, so such a reply fails like
        // malformed JSON.
        int statusCode = reply.getInt(OUT_PARAM_STATUS_CODE);
        // A reply such as {"statusCode":3,"message":"x"} throws ServerReturnCodeError(3, "x"),
        // which execute wraps, so handleResponse only sees replies whose statusCode is 0.
        if (statusCode != SUCCESS) {
            String serverMessage = reply.getString(OUT_PARAM_MESSAGE);
            LogUtils.logInfo("Statuscode " + statusCode + ", message=" + serverMessage);
            throw new ServerReturnCodeError(statusCode, serverMessage);
        } else {
            return reply;
        }
    }
    
    protected abstract HttpUriRequest getHttpMethod();
    protected abstract Object handleResponse(JSONObject json) throws JSONException;

}
