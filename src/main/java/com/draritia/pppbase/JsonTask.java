/*
 * Sends one JSON request over HTTP on an AsyncTask worker thread, hands the outcome to an
 * ApiResultHandler callback and also returns the response body. A JsonData subclass carries the
 * resolved URL, extra headers and callback. doInBackground chooses GET or POST by that subclass
 * and calls sendRequest with one retry. sendRequest builds the connection, writes any body, then
 * branches on the status code: a 504 or a network exception is retried after a five-second sleep,
 * while other statuses and successes are delivered at once. Each path that ends the loop calls
 * deliver once before returning.
 */
package com.draritia.pppbase;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.draritia.PPPWashtenawLivingstonMCA.R;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/*
    Get json data asynchronously using an HTTP request
 */

public class JsonTask extends AsyncTask<JsonTask.JsonData, Integer, String>
{
    /**
     * Common request description; the subclass type alone decides the HTTP method in
     * doInBackground.
     */
    abstract static class JsonData
    {
        protected URL url;
        protected HashMap<String, String> headers;
        protected ApiResultHandler.Callback callback;

        /**
         * A urlStr starting with "http" (which also covers "https") is used as is; any other
         * string is appended to serverUrl by plain concatenation, so "/items" becomes serverUrl +
         * "/items" and the caller must supply the joining slash.
         */
        JsonData(String urlStr,
                 HashMap<String, String> headers,
                 ApiResultHandler.Callback callback)
                throws MalformedURLException
        {
            AppState appState = AppState.getInstance();

            if(urlStr.startsWith("http")) {
                url = new URL(urlStr);
            } else {
                url = new URL(appState.serverUrl + urlStr);
            }

            this.headers = headers;
            this.callback = callback;
        }
    }

    /**
     * Adds nothing to JsonData; its type only marks the request as a GET.
     */
    static class GetData extends JsonData
    {
        GetData(String urlStr,
                HashMap<String, String> headers,
                ApiResultHandler.Callback callback)
                throws MalformedURLException
        {
            super(urlStr, headers, callback);
        }
    }

    static class PostData extends JsonData
    {
        /**
         * Serialized with toString when sent; if null, the POST goes out without a body and
         * without output mode.
         */
        private final JsonObject body;

        PostData(String urlStr,
                 HashMap<String, String> headers,
                 JsonObject body,
                 ApiResultHandler.Callback callback)
                throws MalformedURLException
        {
            super(urlStr, headers, callback);
            this.body = body;
        }
    }

    JsonTask()
    {
        super();
    }

    /*
       Fetch the JSON over HTTP and return the JSON string
     */
    private String sendRequest(URL url,
                               HashMap<String, String> headers,
                               JsonObject body,
                               ApiResultHandler.Callback callback,
                               boolean isPost,
                               int retries)
    {
        // The parameter counts extra attempts, so the loop makes retries + 1 tries; with 1 from
        // doInBackground it decrements 2 to 1, tries, sleeps on failure, then decrements 1 to 0
        // and tries once more.
        retries++;

        while( retries > 0 )
        {
            retries--;
            HttpURLConnection connection = null;
            String errorMessage = null;

            try
            {
                Util.logDebug((isPost ? "POSTing " : "GETting JSON ") +
                        url.toString());

                if(url.getProtocol().equals("https")) {
                    connection = (HttpsURLConnection) url.openConnection();
                } else {
                    connection = (HttpURLConnection) url.openConnection();
                }

                // This is a static, process-wide default for connections created later. A 3xx that
                // is not followed falls into the unexpected-status branch below.
                HttpURLConnection.setFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod(isPost ? "POST" : "GET");

                if (body != null) {
                    connection.setDoOutput(true);
                    // The fixed length must be set before connect. It uses the same
                    // default-charset bytes that are written later, so the declared length matches
                    // the body.
                    connection.setFixedLengthStreamingMode(body.toString()
                            .getBytes().length);
                }

                connection.setUseCaches(false);
                connection.setRequestProperty("Content-Type", "application/json");

                // Any headers passed in
                if(headers != null) {
                    for( String key : headers.keySet() ) {
                        // Caller headers are applied after Content-Type, so a caller may replace
                        // it.
                        connection.setRequestProperty(key, headers.get(key));
                    }
                }

                // Add our token if we have it
                String token = UserAccount.getToken();
                // This is set after the caller headers, so it overrides any X-Auth-Token the
                // caller passed.
                if(token != null) {
                    connection.setRequestProperty("X-Auth-Token",
                            "Token " + token);
                    Util.logDebug("Found token, setting in headers.");
                }

                connection.connect();

                // Write POST data if needed
                if(body != null) {
                    OutputStream outStream = connection.getOutputStream();
                    outStream.write(body.toString().getBytes());
                    outStream.flush();
                    outStream.close();
                }

                int responseCode = connection.getResponseCode();

                // On a 504, retry after a delay while retries remain.

                if (responseCode == 504) {
                    // retries was already decremented at the top of the loop, so a value above
                    // zero means another attempt remains. On the last attempt the callback gets
                    // the gateway-timeout message and break leads to the final return null.
                    if(retries > 0) {
                        SystemClock.sleep(5000);
                        continue;
                    } else {
                        errorMessage = Util.getString(R.string.gatewayTimeout);
                        ApiResultHandler.deliver(callback, null,
                                responseCode, errorMessage);
                        break;
                    }

                } else if (responseCode >= 400) {
                    // For any status of 400 or more, the error body is passed to the callback as
                    // the result with a null message. If reading fails, errorMessage stays null,
                    // so the callback sees only the status code.
                    errorMessage = null;

                    try {
                        ByteArrayOutputStream out =
                                new ByteArrayOutputStream(512);

                        // An error status without a body has no error stream; that counts as a
                        // failed read.
                        if (connection.getErrorStream() == null)
                            throw new IOException("No error body");

                        BufferedReader reader =
                                new BufferedReader(new InputStreamReader(
                                        connection.getErrorStream(),
                                        StandardCharsets.UTF_8));

                        String line;

                        // readLine drops line separators, so a multi-line error body arrives
                        // joined into one line.
                        while ((line = reader.readLine()) != null) {
                            byte[] lineBytes = line.getBytes();
                            out.write(lineBytes, 0, lineBytes.length);
                        }

                        reader.close();
                        errorMessage = out.toString();
                        Util.logDebug("Result JSON:\n" + errorMessage);
                    } catch (IOException ignored) {
                    }

                    ApiResultHandler.deliver(callback, errorMessage,
                                responseCode, null);
                    return null;
                } else if (responseCode != 200 && responseCode != 201) {
                    errorMessage = Util.getString(
                            R.string.unexpectedHttpStatusCode, responseCode);
                    ApiResultHandler.deliver(callback, null, responseCode,
                            errorMessage);
                    return null;
                } else {
                    CharArrayWriter writer = new CharArrayWriter(512);

                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(),
                                    StandardCharsets.UTF_8));

                    // Reads in 1024-char chunks rather than by line, so the success body keeps its
                    // newlines.
                    char[] temp = new char[1024];
                    int length;

                    while ((length = reader.read(temp, 0, temp.length)) != -1) {
                        writer.write(temp, 0, length);
                    }

                    reader.close();
                    writer.flush();

                    String result = writer.toString();
                    Util.logDebug("Result JSON:\n" + result);

                    ApiResultHandler.deliver(callback, result,
                            responseCode, null);
                    return result;
                }
            }
            catch(UnknownHostException e)
            {
                // The three specific network exceptions subclass IOException, so they must be
                // caught before the general IOException handler. Each of them leaves retries
                // unchanged, so it is retried.
                errorMessage =
                        Util.getString(R.string.connectionErrorUnableToResolveHostMessage);
            } catch(ConnectException e) {
                errorMessage =
                        Util.getString(R.string.connectionErrorUnknownMessage,
                        "Exception: " + e.getMessage());
            } catch(SocketTimeoutException e) {
                errorMessage =
                        Util.getString(R.string.connectionErrorTimedOutMessage);
            } catch (IOException e) {
                errorMessage =
                        Util.getString(R.string.connectionErrorUnknownMessage,
                        "IOException: " + e.getMessage());
            } catch(Exception e) {
                // Anything other than an IOException is logged and ends the loop after this
                // attempt.
                Util.logException(e);
                errorMessage = e.getLocalizedMessage();
                // Unexpected exceptions are not retried
                retries = 0;
            } finally {
                // Runs on continue and return too, so each attempt releases its connection before
                // any sleep or retry.
                if(connection != null){
                    connection.disconnect();
                    connection = null;
                }
            }

            if(retries > 0) {
                Util.logDebug("Failed due to an exception: "
                        + errorMessage + ". Will retry in 5 seconds...");
                SystemClock.sleep(5000);
            }
            else {
                Util.logDebug("Failed due to an exception: "
                        +errorMessage + ". Out of retries.");
                // Status 0 tells the callback that no HTTP response was received.
                ApiResultHandler.deliver(callback, null, 0, errorMessage);
                return null;
            }
        }

        // Reached only after a 504 on the last attempt, whose callback has already been delivered.
        return null;
    }

    private String getJson(URL url,
                           HashMap<String, String> headers,
                           ApiResultHandler.Callback callback,
                           int retries) {
        return sendRequest(url, headers, null, callback, false, retries);
    }

    private String postJson(URL url,
                            HashMap<String, String> headers,
                            JsonObject body,
                            ApiResultHandler.Callback callback,
                            int retries)
    {
        return sendRequest(url, headers, body, callback, true, retries);
    }

    /*
       The  doInBackground method runs on a worker thread
     */
    @Override
    protected String doInBackground(JsonData... params)
    {
        // Exactly one JsonData is expected per execute call; any other count delivers nothing to a
        // callback.
        if(params.length != 1)  {
            Util.logError("Invalid number of JSONData in JSONTask: " +
                    params.length);
            return null;
        }

        // Only PostData sends a body. Any other JsonData is cast to GetData, so a third subclass
        // would throw ClassCastException.
        if(params[0] instanceof PostData) {
            PostData data = (PostData)params[0];
            // Passing 1 gives each request two attempts, with five seconds between them.
            return postJson(data.url, data.headers, data.body, data.callback,
                    1);
        } else {
            GetData data = (GetData)params[0];
            return getJson(data.url, data.headers, data.callback, 1);
        }
    }
}
