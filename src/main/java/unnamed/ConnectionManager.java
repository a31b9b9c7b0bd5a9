package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

/**
 * Singleton that queues envelopes and sends them over HTTP on a send worker, while a second worker
 * fails any send that has been busy for more than 90 s.
 */
public final class ConnectionManager {

    public static boolean stopped = true;

    private WorkerTask parseWorker; // Watches the parse queue and the sending worker
    private WorkerTask sendWorker; // Sends queued requests
    private Vector requestQueue = null; // Data to be transmitted
    private Vector parseQueue = null;   // Data received and to be parsed
    private short connMode;        // Connection mode
    private String lastUrl;           // Last url used
    private Connection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    public static short primaryMode = 0;
    public static short fallbackMode = 0;
    private static ConnectionManager instance;
    public Account account = null;
    private short state = 0;
    private Object queueLock = new Object();
    public Envelope currentRequest = null;


    /**
     * Creates the connection manager and reads the connection modes
     * from the settings.
     * @param account Account to be used.
     */
    private ConnectionManager(Account account) {
        this.account = account;
        requestQueue = new Vector(1,1);
        parseQueue = new Vector(2,2);

        // The setting has the form "fallback;primary", with the current static values as defaults.
        // For example, "0;4" gives fallbackMode 0 and primaryMode 4. Both fields are static, so
        // each new instance overwrites them.
        String parts[] = AppResources.split(
                AppResources.getSetting("NetConnMode", fallbackMode + ";" + primaryMode));
        fallbackMode = (short)AppResources.toIntOr(parts[0], fallbackMode);
        primaryMode =  (short)AppResources.toIntOr(parts[1], primaryMode);
    }

    /**
     * Gets the singleton instance of the ConnectionManager.
     * Uses the given account.
     * @param account Account to be used.
     * @return Connection manager
     */
    public static final synchronized ConnectionManager getInstance(Account account) {
        if (instance != null) {
            // An existing instance keeps its queues and workers; only the account changes.
            instance.account = account;
        } else {
            instance = new ConnectionManager(account);
        }
        return instance;
    }

    /**
     * Starts worker threads for communications.
     * @return true if started correctly or already started.
     */
    public final boolean start() {
        // state 1 means the workers were created. stop() sets it back to 0.
        if (state == 1) {
            return true;
        }
        // addRequest ignores requests while stopped is true.
        stopped = false;
        if(parseWorker == null){
            parseWorker = createWorker(1);
        }
        if (sendWorker == null) {
            sendWorker = createWorker(2);
        }
        state = 1;
        return true;
    }

    /**
     * Stops network connections preventing further processing until
     * start() is called. Flushes the request queues.
     */
    public final void stop() {
        // Nothing is flushed, terminated or closed unless the account allows it.
        if (account.allClosed()) {
            parseQueue.removeAllElements();
            requestQueue.removeAllElements();
            stopped = true;
            if (parseWorker != null) {
                parseWorker.terminate();
                parseWorker = null;
            }
            if (sendWorker != null) {
                sendWorker.terminate();
                sendWorker = null;
            }
            closeConnections();
            state = 0;
        }
    }

    /**
     * Creates a worker threaded task to process.
     * Priority of this thread is the lowest.
     * @param workerType Type of worker: 1 runs the parse loop, 2 the send loop
     * @return worker object
     */
    private WorkerTask createWorker(int workerType) {
        Thread t;
        WorkerTask worker = new WorkerTask(workerType) {
            private final ConnectionManager owner = ConnectionManager.this;

            public final void run() {

                try {
                    // An exception escaping either loop ends the thread without notice.
                    if (type == 1) {
                        ConnectionManager.runParse(owner, this);
                    } else if (type == 2) {
                        ConnectionManager.runSend(owner, this);
                    }
                } catch (Exception e) {
                }
            }
        };
        t = new Thread(worker);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        try {
            // Gives the new thread a chance to start before the worker is returned.
            Thread.sleep(100);
        } catch (InterruptedException ie) {
        }
        return worker;
    }

    public static final void runSend(ConnectionManager owner, WorkerTask worker) {
        owner.runSendLoop(worker);
    }

    private void runSendLoop(WorkerTask worker) {
        byte dataSend[] = null;
        while (!worker.terminated) {
            Envelope trRequest = null;
            Event trData = null;
            try {
                if (!requestQueue.isEmpty()) {
                    Thread.sleep(200);
                    if (null != requestQueue.firstElement()) {
                        // Peeks without removing, so the request stays queued until its listener
                        // has been called. dataSend is reset so the envelope is encoded afresh.
                        trRequest = (Envelope) requestQueue.firstElement();
                        dataSend = null;
                    }
                    // While this is set, removeRequestsFor leaves the request alone.
                    currentRequest = trRequest;
                    // Marks the start of this request. checkSendTimeout fails the request once
                    // this mark is more than 90000 ms old. It is reset to 0 after each pass.
                    worker.busySince = System.currentTimeMillis();
                    if (dataSend == null) {
                        try {
                            dataSend = ResponseRouter.route(trRequest.items, trRequest.format);
                        } catch (Exception e) {
                            dataSend = null;
                        }
                    }
                    // Encoding failed, or the items were not Requests, so the request is dropped
                    // and reported with 2004.
                    if (dataSend == null) {
                        removeRequest(trRequest);
                        if (trRequest.listener != null) {
                            trRequest.listener.onResult(2004, "", null, trRequest.tag);
                        }
                    } else {
                        byte[] data;
                        String timeStamp = "";
                        int errCode = 0;
                        try {
                            data = sendRequest(dataSend, trRequest, false);
                        } catch (Exception e) {
                            data = null;
                            if (!worker.terminated) {
                                // A SecurityException is reported as 2008. Other failures are
                                // reported as 2009 once canRetry returns false.
                                if (e instanceof SecurityException) {
                                    errCode = 2008;
                                } else if (!canRetry(trRequest)) {
                                    errCode = 2009;
                                }
                                if (errCode != 0) {
                                    removeRequest(trRequest);
                                    if (trRequest.listener != null) {
                                        trRequest.listener.onResult(errCode, timeStamp, null, trRequest.tag);
                                    }
                                }
                            }
                            // A request still queued is sent again on the next pass; a reported or
                            // replaced one is not reported again.
                            continue;
                        }

                        // If the worker has been replaced while sending
                        // request, just exit and let the old worker die
                        if (worker.terminated) {
                            break;
                        }

                        System.currentTimeMillis();

                        // If data was received, parse the server response
                        trData = null;
                        if (data != null && data.length > 0) {
                            // Parse data synchronously
                            trData = Event.parse(data, trRequest.items);
                        }
                        if (trRequest.progressListener != null) {
                            trRequest.progressListener.handle(null, 80, null, trRequest.tag);
                        }

                        // Give data to callback immediately, but remove it later
                        currentRequest = trRequest;
                        if (trRequest.listener != null) {
                            trRequest.listener.onResult(0, timeStamp, trData, trRequest.tag);
                        }
                        currentRequest = null;
                        removeRequest(trRequest);
                    }
                } else {
                    trData = null;
                    trRequest = null;
                    dataSend = null;
                }
            } catch (Exception e) {
                currentRequest = null;
                removeRequest(trRequest);
                // Any failure in this pass drops the request and reports 2009. Exceptions from the
                // listener are ignored.
                if (trRequest != null && trRequest.listener != null) {
                    try {
                        trRequest.listener.onResult(2009, "", null, trRequest.tag);
                    } catch (Exception ee) {
                    }
                }
            }
            // If the worker has been replaced, just exit and let the old worker die
            if (worker.terminated) {
                break;
            }
            worker.busySince = 0;
            // Sleep when there is no more requests to process
            if (!worker.terminated && requestQueue.isEmpty()) {
                // Pauses only when the queue is drained. addRequest calls wakeUp on this worker.
                worker.pause(0);
            }
        }
    }


    public final static void runParse(ConnectionManager owner, WorkerTask worker) {
        owner.runParseLoop(worker);
    }

    private void runParseLoop(WorkerTask worker) {
        Event data = null;
        while (!worker.terminated) {
            try {
                if (!parseQueue.isEmpty()) {
                    data = (Event) parseQueue.firstElement();
                    parseQueue.removeElement(data);
                }
                // Unless this worker has been replaced, check whether
                // the sending worker has timed out

                if(!worker.terminated){
                    // The timeout check runs once per pass of this loop.
                    checkSendTimeout();
                }
            } catch (Exception e) {
            }
            if (!worker.terminated && parseQueue.isEmpty()) {
                worker.pause(parseQueue.isEmpty() ? 10000 : 200);
            }
        }
    }

    /**
     * Allows three retries per envelope. With retries at 0, 1 or 2 it increments and returns true;
     * at 3 it returns false.
     */
    private boolean canRetry(Envelope request) {
        if (request.retries < 3) {
            request.retries++;
            return true;
        }
        return false;
    }


    /**
     * Checks if the sending worker has been busy too long; if so, fails the
     * first queued request and restarts the sending worker.
     */
    private void checkSendTimeout() {
        Envelope trRequest = null;

        // Current time, compared with the start of the request in progress
        long now = System.currentTimeMillis();

        /* Fail the first request if the sending worker has been busy too long */
        if ( sendWorker != null
                && sendWorker.busySince != 0
                && now - sendWorker.busySince > 90000) {
            // Fails the request whose send began at busySince with 2001, even when a priority
            // request has been inserted before it since.
            failRequest(currentRequest);

            /* Restart the stuck worker */
            sendWorker.terminate();
            // The replaced worker sees terminated once its blocking send returns, and exits
            // without calling the listener again.
            sendWorker = createWorker(2);
        }
    }

    private void failRequest(Envelope trRequest) {
        // Exceptions from the listener are swallowed so the timeout check continues.
        removeRequest(trRequest);
        // Notify the listener of the failure
        if (trRequest.listener != null) {
            try {
                trRequest.listener.onResult(2001, "", null, trRequest.tag);
            } catch (Exception e) {
            }
        }
    }

    public final void removeRequest(Envelope tr) {
        synchronized (queueLock) {
            requestQueue.removeElement(tr);
        }
    }

    public final void addRequest(Envelope tr) {
        if (tr == null || stopped) {
            return;
        }
        synchronized (queueLock) {
            // Requests with priority go to the front of the queue
            if (tr.priority > 0) {
                requestQueue.insertElementAt(tr, 0);
            } else {
                requestQueue.addElement(tr);
            }
        }

        // If the sending thread was sleeping, it needs to be awaken; if
        // there is none, create a new thread
        if (sendWorker == null) {
            sendWorker = createWorker(2);
        } else {
            sendWorker.wakeUp();
        }
        if (tr.progressListener != null) {
            // 15 means queued. Later steps report 25 (connection opened), 40 (body sent), 60
            // (response read) and 80 (response parsed).
            tr.progressListener.handle(null, 15, null, tr.tag);
        }
    }

    public synchronized final void openSocket(String url) throws Exception {
        try {
            SocketConnection socConn;
            socConn = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
            socConn.setSocketOption(SocketConnection.LINGER, 0);
            socConn.setSocketOption(SocketConnection.DELAY, 5);
            socConn.setSocketOption(SocketConnection.KEEPALIVE, 1);
            socConn.setSocketOption(SocketConnection.SNDBUF, 4096);
            socConn.setSocketOption(SocketConnection.RCVBUF, 8192);
            // The connection is assigned before the streams are opened, so closeStreams can still
            // close it if opening a stream fails.
            connection = socConn;
            outputStream = socConn.openOutputStream();
            inputStream = socConn.openInputStream();
        } catch (IOException e) {
            closeStreams();
            throw e;
        }
    }

    private synchronized void closeStreams() throws IOException {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ioe) {
            throw ioe;
        } finally {
            // The fields are cleared even when a close throws, so a later close does not touch the
            // same objects again.
            connection = null;
            inputStream = null;
            outputStream = null;
        }
    }

    /**
     * Sends the request over HTTP and returns the response body.
     * @param dataSend Data being sent
     * @param dataReceive Request being processed
     * @param retry Not used
     * @return response body, or null if none was received
     * @throws java.lang.Exception
     */
    private byte[] sendRequest(byte[] dataSend, Envelope dataReceive, boolean retry) throws Exception {
        byte[] dataRecv = null;
        int attempts = 1;

        String url = dataReceive.url;

        int code = 0;
        Object[] ret = null;
        // attempts starts at 1, so the loop body runs exactly once.
        while (attempts > 0) {
            attempts--;
            String[] urlInfo = new String[3];
            try {
                // Only mode 0 passes both prepareConnection and the switch below. Mode 4 is
                // rejected by prepareConnection, and other modes by checkMode.
                prepareConnection(dataReceive.mode, url, urlInfo);
            } catch (SecurityException se) {
                throw se;
            } catch (Exception ioe) {
                throw ioe;
            }
            byte[] data = dataSend;
            ret = new Object[3];

            if (data == null) {
                try {
                    String method = "GET";
                    if (data != null) {
                        method = "POST";
                    }
                    switch (dataReceive.mode) {
                        case 0:
                        case 4:
                            dataRecv = doHttpRequest(data, method, dataReceive.url, dataReceive, ret);
                            break;

                        default:
                            throw new RuntimeException("Unsupported connection mode");
                    }
                } catch (Exception ex) {
                    closeQuietly();
                    throw ex;
                }
            } else {
                try {
                    // GET is used when there is no body. The method also decides the open mode in
                    // doHttpRequest.
                    String method = "GET";
                    if (data != null) {
                        method = "POST";
                    }
                    switch (dataReceive.mode) {
                        case 0:
                        case 4:
                            dataRecv = doHttpRequest(data, method, dataReceive.url, dataReceive, ret);
                            break;

                        default:
                            throw new RuntimeException("Unsupported connection mode");

                    }
                } catch (Exception ex) {
                    closeQuietly();
                    throw ex;
                }
            }

            int feResponse = 0;
            boolean feResponseOK = false;

            int httpCode = 0;
            if (ret[0] != null) {
                httpCode = ((Integer) ret[0]).intValue();
            }

            // doHttpRequest stored the connection in the fields, so this releases it after every
            // attempt.
            closeQuietly();
            // Any status but 200 fails the send.
            if (httpCode != HttpConnection.HTTP_OK) {
                throw new IOException();
            }
        }

        // Inform GUI
        if (dataReceive.progressListener != null) {
            dataReceive.progressListener.handle(null, 60, null, dataReceive.tag);
        }

        return dataRecv;
    }

    private void prepareConnection(short trMode, String url, String[] urlInfo) throws Exception {
        // If url changes it is better to reopen
        String actualUrl = checkMode(url, trMode, urlInfo);

        // A changed URL closes through closeStreams, whose IOException propagates. A changed mode
        // closes quietly.
        if (lastUrl != null && !lastUrl.equals(actualUrl)) {
            closeStreams();
        } else if (trMode != this.connMode) {
            closeQuietly();
        }
        this.connMode = trMode;
        lastUrl = actualUrl;
        // Mode 0 opens nothing here because doHttpRequest opens a connection per request. Mode 2
        // opens a socket.
        switch (connMode) {
            case 0:
                break;
            case 2:
                openSocket(actualUrl);
                break;
            default:
                throw new IllegalArgumentException("Unsupported connection mode");
        }
    }

    private void closeQuietly() {
        try {
            switch (connMode) {
                case 0:
                case 2:
                    closeStreams();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    public final void closeConnections() {
        try {
            closeStreams();
        } catch (Exception e) {
        }
    }

    private void parseUrl(String url, String[] urlInfo) {
        String base = null;
        String host = null;
        String path = null;

        // Start splitting url into base, host and path
        int startHost = url.indexOf("://");
        if (startHost != -1) {
            int startPath = url.indexOf('/', startHost + 3);
            if (startPath != -1) {
                path = url.substring(startPath);
                host = url.substring(startHost + 3, startPath);
            } else {
                host = url.substring(startHost + 3);
                path = "/";
            }
            base = url.substring(0, startHost + 3);

            urlInfo[0] = base;
            urlInfo[1] = host;
            urlInfo[2] = path;
            return;
        }
    }

    private String checkMode(String url, short mode, String[] urlInfo) {
        if (mode == 0 || mode == 4) {
            return url;
        }
        // urlInfo is filled, but the call still throws for every mode other than 0 and 4.
        parseUrl(url, urlInfo);
        throw new IllegalArgumentException("Unsupported connection mode");
    }

    private byte[] doHttpRequest(
            byte[] sendData,
            String method,
            String url,
            Envelope credentials,
            Object[] ret) throws IOException {
        HttpConnection httpConn = null;
        InputStream is = null;
        OutputStream os = null;

        int openMode;
        if ("POST".equals(method)) {
            // POST needs READ_WRITE to open the output stream; GET opens read-only.
            openMode = Connector.READ_WRITE;
        } else {
            openMode = Connector.READ;
        }

        httpConn = (HttpConnection) Connector.open(url, openMode, true);
        // Stored at once so that closeQuietly and closeStreams release this connection after the
        // call, also when a later step throws.
        connection = httpConn;

        // Inform application that connection has started
        if (credentials.progressListener != null) {
            credentials.progressListener.handle(null, 25, null, credentials.tag);
        }

        // Set up request
        httpConn.setRequestMethod(method);
        httpConn.setRequestProperty("User-Agent",
                "Profile/MIDP-2.0 Configuration/CLDC-1.0");
        httpConn.setRequestProperty("Accept", credentials.contentType);
        // Content-Type and the extra headers are sent only with POST. Accept is always sent.
        if ("POST".equals(method)) {
            httpConn.setRequestProperty("Content-Language", "en-US");
            httpConn.setRequestProperty("Content-Type", credentials.contentType);
            if (credentials.headers != null) {
                // Add headers
                Enumeration names = credentials.headers.keys();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    String value = (String) credentials.headers.get(name);
                    httpConn.setRequestProperty(name, value);
                }
            }

            // Send data as byte stream
            os = httpConn.openOutputStream();
            outputStream = os;
            os.write(sendData);

            // Inform application that data has been sent
            if (credentials.progressListener != null) {
                credentials.progressListener.handle(null, 40, null, credentials.tag);
            }
        }
        is = httpConn.openInputStream();
        inputStream = is;

        int status = httpConn.getResponseCode();
        // getLength returns -1 when the length is unknown, and readFully then reads until end of
        // stream.
        int len = (int) httpConn.getLength();
        byte[] recvData = null;
        ret[0] = new Integer(status);
        // Only a 200 body is read. Other statuses return null, with the status in ret[0].
        if (status == HttpConnection.HTTP_OK) {
            // Data normally received
            recvData = readFully(is, len);
        }
        // ret holds [0] the status, [1] the Location header or null, and [2] always true.
        ret[2] = new Boolean(true);

        // Redirect target, if any
        ret[1] = httpConn.getHeaderField("Location");

        return recvData;
    }

    private byte[] readFully(InputStream is, int len) throws IOException {
        // Unknown length, so bytes are read one at a time until -1.
        if (len < 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) != -1) {
                bos.write(ch);
            }
            return bos.toByteArray();
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 4096));
            byte buf[] = new byte[4096];
            // Exactly len bytes are read in chunks of at most 4096; 10000 arrives as 4096, 4096
            // and 1808. A stream that ends early throws EOFException, and len 0 returns an empty
            // array.
            int remaining = len;
            while (remaining > 0) {
                int read = is.read(buf, 0, Math.min(buf.length, remaining));
                if (read == -1) {
                    throw new EOFException();
                }
                bos.write(buf, 0, read);
                remaining -= read;
            }
            return bos.toByteArray();
        }
    }

    public final void removeRequestsFor(Object client) {
        if (requestQueue != null) {
            removeMatching(requestQueue, client);
        }
        if (parseQueue != null) {
            removeMatching(parseQueue, client);
        }
    }

    private void removeMatching(Vector vector, Object client) {
        // A null client removes nothing.
        if (client == null) {
            return;
        }

        int cnt = 0;
        // The index advances only when nothing was removed, since a removal shifts later elements
        // down one place. queueLock keeps the send worker's removals and additions out meanwhile.
        synchronized (queueLock) {
            while (cnt < vector.size()) {
                Envelope tr = (Envelope) vector.elementAt(cnt);

                // Matches the listener by identity and never removes the request being processed.
                if (tr.listener == client && tr != currentRequest) {
                    vector.removeElement(tr);
                } else {
                    ++cnt;
                }
            }
        }
    }

    public final int collectRequests(Object client, Vector trColl) {
        synchronized (queueLock) {
            Enumeration e = requestQueue.elements();
            while (e.hasMoreElements()) {
                Envelope req = (Envelope) e.nextElement();
                if (req.listener == client) {
                    trColl.addElement(req);
                }
            }
            // Returns the size of trColl, which includes anything it held before the call.
            return trColl.size();
        }
    }

    public final void markStopped() {
        stopped = true;
    }
}
