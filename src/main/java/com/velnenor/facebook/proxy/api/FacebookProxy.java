package com.velnenor.facebook.proxy.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Class used to interact with the Facebook Proxy
 */
public class FacebookProxy {

    private static final String GRAPH_BASE_URI = System.getProperty("facebook.graph.url", "https://graph.facebook.com/");
    private static final String GRAPH_PICTURE_URI = "/picture";
    private static final String TYPE_EQUALS_STRING = "?type=";
    private static final String TOKEN = "access_token";
    private static final String ENCODING = "utf-8";
    private static final String CRLF = "\r\n";
    private static final String SMALL_STRING = "small";
    private static final String NORMAL_STRING = "normal";
    private static final String LARGE_STRING = "large";
    private static final String SQUARE_STRING = "square";
    /**
     * Read timeout in milliseconds, 10 seconds; applied in sendPost and request, not to picture or
     * multipart requests.
     */
    private static final int TIMEOUT = 10000;

    /**
     * 1kb
     */
    private static final int BUFFER_SIZE = 1024;


    /**
     * Gets a profile picture with given ID
     *
     * @param id     of the picture
     * @param picSettings the size of the returned picture
     * @return A Bitmap with the profile picture of the given user id
     * @throws IOException if the link is not pointing to a real location
     */
    public Bitmap getProfilePicture(String id, Datatype.PictureType picSettings) throws IOException {
        // Rejects any thread named "main", not only the UI thread; the same check opens every
        // public request method.
        if (Thread.currentThread().getName().equals("main"))
            throw new IllegalStateException("Cannot call this from main thread!");
        if(null == id || id.isEmpty())
            throw new IllegalArgumentException("No user ID supplied");
        if(null == picSettings)
            throw new IllegalArgumentException("No picture size supplied");

        String settings;
        switch (picSettings) {
            case SMALL:
                settings = SMALL_STRING;
                break;
            case NORMAL:
                settings = NORMAL_STRING;
                break;
            case LARGE:
                settings = LARGE_STRING;
                break;
            case SQUARE:
                settings = SQUARE_STRING;
                break;
            default:
                throw new IllegalArgumentException("Wrong profile picture type");
        }

        URL url = new URL(GRAPH_BASE_URI + id + GRAPH_PICTURE_URI + TYPE_EQUALS_STRING + settings);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Returns null when the body cannot be decoded as an image.
        return getBitmap(urlConnection);
    }

    /**
     * This method is used to submit a generic get request (GraphResponse)
     *
     * @param path    The Graph API path (for instance "me" or "me/friends")
     * @param data the request specific parameters to be append to the request
     * @param etag      The maintained value of the etag
     * @return GraphResponse from server, not null
     * @throws java.net.MalformedURLException if the url is not valid
     * @throws IOException                    if the request failed completely
     */
    public GraphResponse getGraphRequest(String path, Map<String, String> data,
                                         String etag, String token)
            throws MalformedURLException, IOException {
        if (Thread.currentThread().getName().equals("main"))
            throw new IllegalStateException("Cannot call this from main thread!");
        if(null == path)
            throw new IllegalArgumentException("No path supplied!");
        if(null == token || token.isEmpty())
            throw new IllegalArgumentException("Token is null or empty!");

        // A null map is replaced; a map passed in is modified in place, gaining the access_token
        // and format entries.
        if (data == null) {
            data = new HashMap<>();
        }
        data.put(TOKEN, token);
        data.put("format", "json");
        URL url;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            url = new URL(path + "?" + encodeParameters(data));
        } else {
            url = new URL(GRAPH_BASE_URI + path + "?" + encodeParameters(data));
        }
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        return request(urlConnection, etag);
    }

    /**
     * This method is used to submit a generic post request. This means to
     * upload a non-binary object through https.
     *
     * @param path   The Graph API path (for instance "me" or "me/albums" or "me/friends")
     * @param data the request specific parameters to be append to the request
     * @return GraphResponse from server, not null
     * @throws java.net.MalformedURLException if the url is not valid
     * @throws IOException                    if the request failed completely
     */
    public GraphResponse post(String path, Map<String, String> data, String token) throws IOException {

        if (Thread.currentThread().getName().equals("main"))
            throw new IllegalStateException("Cannot call this from main thread!");
        if(null == path)
            throw new IllegalArgumentException("No path supplied!");
        if(null == token || token.isEmpty())
            throw new IllegalArgumentException("Token does not exist!");

        if(null == data)
            data = new HashMap<String,String>();

        // As in getGraphRequest, the caller's map gains the token entry. The parameters travel in
        // the body, so the URL carries no query string.
        data.put(TOKEN,token);

        URL url;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            url = new URL(path);
        } else {
            url = new URL(GRAPH_BASE_URI + path);
        }
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        return sendPost(httpConnection,data);
    }

    /**
     * This method is used to submit a generic multipart/form request.
     * By using this method data may be attached to the request as an {@link InputStream}
     * which is streamed using HTTP chunked transfer encoding.
     *
     * @param path      The Graph API path (for instance "me", "me/photos" or "me/albums")
     * @param data      The request specific parameters to be append to the request
     * @param fieldName The name of the field to associate the stream with (for instance "source")
     * @param stream    An {@link InputStream} instance that holds the data
     * @return GraphResponse from server, not null
     * @throws IOException If the request could not reach the server or if
     *                     no connection could be established.
     * @see InputStream
     */
    public GraphResponse postMultipart(String path, Map<String, String> data,
                                       String fieldName, InputStream stream,String token) throws IOException {
        if (Thread.currentThread().getName().equals("main"))
            throw new IllegalStateException("Cannot call this from main thread!");
        if(null == path)
            throw new IllegalArgumentException("No path supplied!");
        if(null == token || token.isEmpty())
            throw new IllegalArgumentException("Token does not exist!");
        if(null == data)
            data = new HashMap<String,String>();

        data.put(TOKEN,token);

        URL url;

        if (path.startsWith("http://") || path.startsWith("https://")) {
            url = new URL(path);
        } else {
            url = new URL(GRAPH_BASE_URI + path);
        }

        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        // Here the token is sent as a form field in the multipart body.
        return sendMultipartPost(httpConnection,data,fieldName,stream);
    }

// ************************************************
// Help methods
// ************************************************

    /*package*/ GraphResponse sendPost(HttpURLConnection conn, Map<String, String> params) throws IOException{
        // Sends params as a URL-encoded form body; setDoOutput makes HttpURLConnection use POST.
        // Any IOException is logged and rethrown wrapped, and the connection is always
        // disconnected.
        OutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        InputStream inputStream = null;

        try {
            String postBody = encodeParameters(params);

            conn.setDoInput(true);
            conn.setDoOutput(true);

            // The encoded body is ASCII, so its byte count matches what the writer sends.
            conn.setFixedLengthStreamingMode(postBody.getBytes().length);
            conn.connect();

            outputStream = conn.getOutputStream();
            outputStreamWriter = new OutputStreamWriter(outputStream);
            try {
                outputStreamWriter.write(postBody);
                outputStreamWriter.flush();
            } finally {
                if(null != outputStream)
                    outputStream.close();
                if(null != outputStreamWriter)
                    outputStreamWriter.close();
            }

            // Set after the body is written, so it limits only the wait for the response.
            conn.setReadTimeout(TIMEOUT);
            String content = null;
            boolean success = false;
            int status = conn.getResponseCode();
            // A 200 gives success and the body. A 400 or above gives the error body with success
            // false. Any other status gives null content and success false.
            if (status == HttpURLConnection.HTTP_OK) {
                success = true;
                inputStream = conn.getInputStream();
                content = readInputStream(inputStream);
            } else if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                content = readInputStream(conn.getErrorStream());
            }
            return new GraphResponse(success, content, null, status);

        } catch (IOException e) {
            Log.e(Logging.LOG_TAG, "Exception message: " + e.getMessage());
            throw new IOException(e);

        }finally {
            if(null != inputStream)
                inputStream.close();
            if (conn != null)
                conn.disconnect();
        }
    }

    /*package*/ GraphResponse sendMultipartPost(HttpURLConnection conn, Map<String, String> params,
                                               String name, InputStream stream) throws IOException {

        OutputStream out = null;
        // Body layout: each field, then the optional stream part, each opened by a boundary line,
        // and the closing boundary line.
        final String boundary = "sonymobile.facebook";
        GraphResponse reply;
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;"
                    + "boundary=" + boundary);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Chunk length 0 selects the default chunk size, so the stream goes out in chunks
            // rather than being buffered whole to learn its length.
            conn.setChunkedStreamingMode(0);
            conn.connect();

            out = new BufferedOutputStream(conn.getOutputStream());
            out.write(encodePostBody(params, boundary).getBytes());

            // The stream is read to its end but not closed; the caller keeps ownership of it.
            if(name != null && stream != null) {
                byte[] bytes = new byte[BUFFER_SIZE];
                int read = 0;
                out.write(("--" + boundary + CRLF).getBytes());
                out.write(("Content-Disposition: form-data; name=\"" + name
                        + "\"; filename=\"" + name + "\"" + CRLF).getBytes());
                out.write(("Content-Type: content/unknown" + CRLF + CRLF)
                        .getBytes());
                while ((read = stream.read(bytes, 0, bytes.length)) > -1) {
                    out.write(bytes, 0, read);
                    // Thread.interrupted also clears the interrupt flag; the upload stops after
                    // the current chunk with an IOException wrapping InterruptedException.
                    if(Thread.interrupted()) {
                        Log.w(Logging.LOG_TAG, "Interrupted while sending multi-part post");
                        throw new IOException(new InterruptedException());
                    }
                }
                out.write(CRLF.getBytes());
            }
            out.write(("--" + boundary + "--" + CRLF).getBytes());
            out.flush();
            String reason = null;
            boolean ok = false;
            // Same status rules as sendPost. Unlike there, IOExceptions here propagate unwrapped,
            // and failures while closing the output are ignored.
            int response = conn.getResponseCode();

            if (response == HttpURLConnection.HTTP_OK) {
                ok = true;
                reason = readInputStream(conn.getInputStream());
            } else if (response >= HttpURLConnection.HTTP_BAD_REQUEST) {
                reason = readInputStream(conn.getErrorStream());
            }


            reply = new GraphResponse(ok,reason, null, response);
        } finally{
            if(out != null)
                try {
                    out.close();
                } catch (Exception e) {
                }
            if(conn != null)
                conn.disconnect();
        }
        return reply;
    }

    /**
     * Each entry becomes a boundary line, a Content-Disposition header, a blank line, the value and
     * CRLF. For example, {"a":"1"} with boundary b gives --b\r\nContent-Disposition: form-data;
     * name="a"\r\n\r\n1\r\n. Null keys are skipped; a null
     * value is written as "null".
     */
    String encodePostBody(Map<String, String> parameters, String boundary){
        if(parameters == null){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String,String> entry : parameters.entrySet()){
            String key = entry.getKey();
            if(key != null){
                sb.append("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + key + "\"" + CRLF+CRLF+entry.getValue());
                sb.append(CRLF);
            }
        }
        return sb.toString();
    }

    /*package*/ Bitmap getBitmap(HttpURLConnection urlConnection) throws IOException {
        // Closes the stream and disconnects in every case; IOExceptions are logged and rethrown
        // wrapped.
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = urlConnection.getInputStream();
            bitmap = readBitmapFromStream(inputStream);
        } catch (IOException e) {
            Log.w(Logging.LOG_TAG, "IOException while getting bitmap", e);
            throw new IOException(e);
        } finally {
            if(inputStream != null)
                inputStream.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return bitmap;
    }

    /*package*/ Bitmap readBitmapFromStream(InputStream inputStream) throws IOException{
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(inputStream, BUFFER_SIZE);
            // decodeStream returns null when the data is not a decodable image; closing the buffer
            // also closes the stream passed in.
            return BitmapFactory.decodeStream(bis);
        }finally{
            if(null != bis)
                bis.close();
        }
    }

    /*package*/ GraphResponse request(HttpURLConnection connection, String etag) throws IOException {
        InputStream in = null;
        String result = null;
        String responseEtag = null;
        boolean success = false;
        int resultCode = -1;

        try {
            connection.setReadTimeout(TIMEOUT);
            // With an etag the server may answer 304 Not Modified instead of resending the body.
            if (etag != null) {
                connection.addRequestProperty("If-None-Match", etag);
            }
            connection.connect();
            responseEtag = connection.getHeaderField("ETag");
            resultCode = connection.getResponseCode();

            if (resultCode == HttpURLConnection.HTTP_OK) {
                in = connection.getInputStream();
                result = readInputStream(in);
                success = true;
            } else if (resultCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                success = true;
                if (etag != null) {
                    if (responseEtag == null) {
                        responseEtag = etag;
                    } else if (!etag.equals(responseEtag)) {
                        success = false;
                    }
                }
            } else if (resultCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                result = readInputStream(connection.getErrorStream());
            }
            // The etag returned is the server's header for every status, or the sent one as above.
            return new GraphResponse(success, result, responseEtag, resultCode);
        } catch (IOException e) {
            Log.w(Logging.LOG_TAG, "IOException while sending a request", e);
            throw new IOException(e);
        } finally {
            if (null != in)
                in.close();
            if (null != connection)
                connection.disconnect();
        }

    }

    /*package*/ String readInputStream(InputStream inputStream) throws IOException {
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new InputStreamReader(inputStream, ENCODING),BUFFER_SIZE);
            String response;
            StringBuilder data = new StringBuilder();
            // Lines are joined without separators, so "a\nb" becomes "ab". Closing the reader also
            // closes the stream passed in.
            for (response = reader.readLine(); response != null; response = reader.readLine()) {
                data.append(response);
            }
            return data.toString();
        }finally{
            if(reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Builds key=value pairs joined by '&', in the map's iteration order. For example, {"q":"a b"}
     * gives "q=a+b"; a null or empty map gives an empty string.
     */
    static String encodeParameters(Map<String, String> params) {
        if (params == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                String encodedKey = URLEncoder.encode(entry.getKey(), "utf-8");
                String encodedValue = URLEncoder.encode(entry.getValue(), "utf-8");
                result.append(encodedKey).append("=").append(encodedValue).append("&");
            } catch (UnsupportedEncodingException e) {
                Log.wtf(Logging.LOG_TAG, "Failed to encode the key using utf-8", e);
            }
        }
        // Drop the trailing "&"
        if (result.length() > 0) {
            result.setLength(result.length() - 1);
        }
        return result.toString();
    }

    /**
     * Result object which contains the response data, etag and responseCode
     */
    public static class GraphResponse {

        /**
         * Flag which defines if the response was a success or not
         */
        public final boolean success;

        /**
         * String with the content of the result. Format of the content will depend on request
         */
        public final String content;

        /**
         * String with the etag of the result
         */
        public final String etag;

        /**
         * Response code of the request
         */
        public final int responseCode;

        /**
         * Immutable holder. content is null when the status was neither 200 nor 400 and above;
         * etag is set only by request.
         */
        public GraphResponse(boolean success, String content, String etag, int responseCode) {
            this.success = success;
            this.content = content;
            this.etag = etag;
            this.responseCode = responseCode;
        }
    }

    public interface Datatype {
        public enum PictureType {
            SMALL, NORMAL, LARGE, SQUARE
        }
    }

    /**
     * Token type names passed to AccountManager.getAuthToken, as ProxyUtil does.
     */
    public interface TokenType {
        /**
         *  Use this token type when the requests is need to be done by the app or on the app's behave.
         * This token will only have permission to do post request on the "me" user
         */
        String OPEN_GRAPH = "open_graph";
        /**
         * User this type of token if the token is need for user specific task.
         * Permission to this type are generally more extensive compared to the others.
         * Default token
         */
        String ORDINARY = "ordinary";
    }

    public interface AccountInfo {
        String ACCOUNT_TYPE = "com.sonyericsson.facebook.account";
    }

    public interface Permission {
        String PROXY_PERMISSION = "com.sonyericsson.permission.FACEBOOK";
    }

    public interface BroadcastIntent {
        /**
         * Passed in when you just want to tell the FBI to reset themselves,
         * deleting application specific data, preferable to e.g. uninstalling the FBI application.<br><br>
         * Only the calling application will be reset.
         */
        String ACTION_CLEAR_FBI_DATA = "com.velnenor.facebook.intent.action.CLEAR_DATA";
        String ACTION_INVALIDATE_TOKEN = "com.sonyericsson.facebook.intent.action.INVALID_TOKEN";
        String EXTRA_SUPPRESS_LOGIN_COMPLETE_DIALOG = "com.sonyericsson.facebook.intent.extra.SUPPRESS_LOGIN_COMPLETE";
    }

    public interface Settings {
        /**
         * Passed in when you call FacebookProxy to tell it to hide/show the "Finish task" button
         * default is gone.
         */
        String EXTRA_DISPLAY_FINISH_OPTION = "com.sonyericsson.facebook.intent.extra.DISPLAY_FINISH_OPTION";
        /**
         * Passed in when you call FacebookProxy to tell it to hide/show the "Sign out" button
         * default is gone.
         */
        String EXTRA_SUPPRESS_SIGNOUT_OPTION = "com.sonyericsson.facebook.intent.extra.SUPPRESS_SIGNOUT_OPTION";
        /**
         * Action used to start settings screen
         */
        String ACTION_SHOW_APP_SETTINGS = "com.sonyericsson.facebook.intent.action.SHOW_APP_SETTINGS";
    }

}
