/*
 * Performs one HTTP GET or POST on its own thread and streams the response body to native code
 * through MurlJniBridge, tagged with the request id. startGet or startPost sets the method and
 * starts the thread, and run then calls init, createConnection, exchangeData and report in that
 * order. errorMessage is the state these steps share: once a step records a failure, exchangeData
 * does no network work, and report turns a null or non-null message into a finished or rejected
 * notification.
 */
package at.ixrelix.murl;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlRequestThread extends Thread {
    private final long request_id;
    private final String url;
    private final int timeout_ms;
    private final MurlGLView view;
    /**
     * 0 selects GET and 1 selects POST; startGet and startPost set it before start(), so run sees
     * the chosen value.
     */
    private int request_method = 0;
    /**
     * Only used for POST; a null array fails on its length in createConnection, and that Throwable
     * is stored as errorMessage.
     */
    private byte[] post_data;
    private String content_type;
    private String errorMessage = null;

    public UrlRequestThread(MurlGLView view, long requestId, String url, float timeout_s) {
        super();
        this.view = view;
        this.request_id = requestId;
        this.url = url;
        // The cast truncates, so 2.5 s gives 2500 ms, but 0.0004 s gives 0, which
        // HttpURLConnection treats as no timeout.
        this.timeout_ms = (int) (timeout_s * 1000);

        setName("UrlRequestThread");
    }

    public void startGet() {
        this.request_method = 0;
        // A Thread can be started only once, so a second startGet or startPost call throws
        // IllegalThreadStateException.
        start();
    }

    public void startPost(byte[] data, String type) {
        this.request_method = 1;
        this.post_data = data;
        this.content_type = type;
        start();
    }

    void init() {
        MurlLog.logDebug("Murl", "MurlHttpRequest::UrlRequestThread::init() begin");
        // Disable HTTP keep-alive connections.
        System.setProperty("http.keepAlive", "false");
    }

    HttpURLConnection createConnection() {
        MurlLog.logDebug("Murl", "MurlHttpRequest::UrlRequestThread::create_connection() begin");
        HttpURLConnection result = null;
        try {
            result = (HttpURLConnection) new URL(url).openConnection();
            result.setReadTimeout(timeout_ms);
            // For example, timeout_s 10 gives a 10000 ms read timeout and a 15000 ms connect
            // timeout.
            result.setConnectTimeout(timeout_ms + 5000); // 5 sec longer than the read timeout
            result.setDoInput(true);
            if (request_method == 0) {
                result.setRequestMethod("GET");
            } else {
                result.setDoOutput(true);
                result.setRequestMethod("POST");
                // Fixed-length mode sends exactly post_data.length bytes as the body, which
                // exchangeData writes in a single call.
                result.setFixedLengthStreamingMode(post_data.length);
                result.setRequestProperty("Content-Type", content_type);
            }
            result.connect();
        } catch(final Throwable t) {
            this.errorMessage = "Could not create connection:" + t.getMessage();
        }
        return result;
    }

    void exchangeData(HttpURLConnection conn) {
        MurlLog.logDebug("Murl", "MurlHttpRequest::UrlRequestThread::data_exchange() begin");
        if (this.errorMessage != null) {
            return;
        }
        if (conn == null) {
            this.errorMessage = "No valid HttpURLConnection";
            return;
        }

        InputStream responseInput = null;
        OutputStream requestOutput = null;
        int totalSize = 0;
        try {
            if (request_method == 1) {
                requestOutput = conn.getOutputStream();
                requestOutput.write(post_data);
                requestOutput.flush();
            }
            int responseCode = conn.getResponseCode();
            // Any status outside 200 to 299, such as 404, becomes an exception that the catch
            // below turns into errorMessage.
            if (responseCode < 200 || responseCode > 299) {
                throw new Exception("HTTP Status Code Error, Response Code "
                        + responseCode + ", " + conn.getResponseMessage());
            }
            responseInput = new BufferedInputStream(conn.getInputStream());

            // Stream the response to the native side in chunks
            byte[] buffer = new byte[16384];
            long startTime = System.nanoTime();
            while (true) {
                // read returns -1 at end of stream; otherwise n bytes at the start of the reused
                // buffer are valid.
                int n = responseInput.read(buffer, 0, 16384);
                if (n < 0) {
                    break;
                }
                totalSize += n;
                // If the view stops being active, reading stops early and report sends nothing to
                // native code.
                if (this.view == null || !this.view.isActive()) {
                    break;
                }
                // The same buffer is refilled on the next loop pass, so each call covers only its
                // first n bytes.
                MurlJniBridge.UrlRequestNotifyResponseData(this.view.getNativePlatform(), this.request_id, buffer, n);
            }
            double seconds = 1e-09 * (System.nanoTime() - startTime);
            MurlLog.logDebug("Murl",
                    "MurlHttpRequest::UrlRequestThread::data_exchange() finished, "
                    + totalSize + " bytes in " + seconds + " sec (" + (int) (totalSize / seconds / 1024.0)
                    + " KiB/sec)");
        } catch (Exception ex) {
            this.errorMessage = "IO exception: " + ex.getMessage();
        } catch (AssertionError err) {
            this.errorMessage = "AssertionError: " + err.getMessage();
        } finally {
            if (responseInput != null) {
                try {
                    responseInput.close();
                } catch (Exception ex) {
                }
            }
            if (requestOutput != null) {
                try {
                    requestOutput.close();
                } catch (Exception ex) {
                }
            }
            // Runs in finally so the connection is released after both success and failure.
            try {
                conn.disconnect();
            } catch (Throwable t) {
            }
        }
    }

    void report() {
        MurlLog.logDebug("Murl", "MurlHttpRequest::UrlRequestThread::report() begin");
        // A missing or inactive view gets no native notification at all, even when errorMessage is
        // set.
        if (this.view == null) {
            MurlLog.logDebug("Murl", "MurlHttpRequest::UrlRequestThread::report(), URL request view is null");
        } else if (!this.view.isActive()) {
            MurlLog.logDebug("Murl", "MurlHttpRequest::UrlRequestThread::report(), URL request IsJniBridgeActive is false");
        } else if (this.errorMessage == null) {
            MurlLog.logDebug("Murl", "MurlHttpRequest::UrlRequestThread::report(), URL request finished");
            MurlJniBridge.UrlRequestFinished(this.view.getNativePlatform(), this.request_id);
        } else {
            MurlLog.logError("Murl", "MurlHttpRequest::UrlRequestThread::report(), URL request rejected: " + this.errorMessage);
            MurlJniBridge.UrlRequestRejected(this.view.getNativePlatform(), this.request_id);
        }
    }

    @Override
    public void run() {
        HttpURLConnection conn;
        // init must run before the connection is opened so the keep-alive setting applies to it.
        init();
        // conn is null if the URL could not be opened, and exchangeData turns that into
        // errorMessage.
        conn = createConnection();
        exchangeData(conn);
        report();
    }
}
