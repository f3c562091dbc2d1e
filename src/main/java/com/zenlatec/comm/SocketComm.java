/*
 * Keeps one TCP connection that exchanges text lines with a server, whose address is either found
 * by ServerLookup or passed in, and reports to the UI through uihandler messages. go() starts a
 * reader thread that connects, starts a writer thread whose Looper Handler sends outgoing lines,
 * and publishes that Handler with HANDLER_READY. The reader then forwards each received line as
 * INPUT_STRING until the socket ends. An optional keep-alive runnable sends numbered KA lines and
 * closes the socket when replies stop. The socket and flags such as connected and ka_received are
 * shared by the caller's thread, both worker threads and the keep-alive handler.
 */
package com.zenlatec.comm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenlatec.vautils.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;

public class SocketComm implements ServerLookup.OnServerFoundListener {
    /**
     * Connects and then reads on its own thread so blocking calls never hold the UI, and orders
     * the teardown once reading ends.
     */
    private class SocketThread extends Thread {

        public SocketThread(String threadName){
            this.setName(threadName);
        }

        @Override
        public void run() {

            ConnectionFailures res = Connect();

            // cancelled is checked only once Connect() returns, so a socket opened during a
            // cancelled connect is closed here.
            if (cancelled){
                connected = false;
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }

            // Notify the UI about the result and connect or close thread
            if (res == ConnectionFailures.NO_FAILURE) {
                // Start the Write side of the thread
                SocketWriteThread sock_write_t;
                // The writer thread assigns handler inside its own run, so this thread polls in 1
                // ms sleeps until it is set; go() resets handler to null first, so a Handler left
                // from an earlier connection is not taken for the new one.
                sock_write_t = new SocketWriteThread("SocketWrite");
                sock_write_t.start();
                while (handler == null)
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    };

                // Notify the handler of each UI fragment that the Looper for
                // the SocketComm Thread is ready
                uihandler.sendMessage(uihandler.obtainMessage(HANDLER_READY, handler));

                // Notify the UI that we proceeded to connection and wait for
                // data
                uihandler.sendMessage(uihandler.obtainMessage(CONNECT_SUCCESS,
                        res));

                // Received data
                res = ReadLoop();

                // Stop the KA thread
                if (kaHandler != null)
                    stopKeepAlive();


                // After a user disconnect, MSG_DISCONNECT has already quit the writer's Looper and
                // nothing is reported; otherwise the writer is told to quit and CONNECT_FAIL with
                // the read loop's reason follows one second later.
                if (!disconnectingFromUI) {
                    // Send MSG_QUIT to the handler (which lives in the other
                    // thread) so that its Looper quits.

                    handler.sendMessage(handler.obtainMessage(MSG_QUIT, res));

                    // The user did not disconnect by clicking on the button
                    // The UI is still running and should be notified of the
                    // connection fail
                    uihandler.sendMessageDelayed(
                            uihandler.obtainMessage(CONNECT_FAIL, res), 1000);
                }

                // Ensure connected will be set to false
                disconnectingFromUI = false;
                // Cleared however reading ended, so isConnected and the writer's MSG_WRITE check
                // stop treating the socket as usable.
                connected = false;
            } else {
                // A failed connect is reported at once, and the keep-alive that go() may have
                // started is stopped.
                uihandler.sendMessage(uihandler.obtainMessage(CONNECT_FAIL, res));
                stopKeepAlive();
            }
        }

    }

    /**
     * Message codes for uihandler: HANDLER_READY carries the writer Handler, INPUT_STRING a
     * received line, CONNECT_SUCCESS and CONNECT_FAIL a ConnectionFailures value, and
     * AUTODISCOVERY_FAIL no object.
     */
    public static final int CONNECT_FAIL = 2;
    public static final int CONNECT_SUCCESS = 1;
    public static final int INPUT_STRING = 0;
    public static final int HANDLER_READY = 3;
    public static final int AUTODISCOVERY_FAIL = 4;

    // This KEEP ALIVE message is related to the keep_alive implementation
    public static final int KEEP_ALIVE = 3;

    /**
     * Unanswered keep-alive checks tolerated before the socket is closed.
     */
    static final int MAX_RETRIES = 5;

    /**
     * Message codes for the writer thread's Handler; MSG_WRITE carries the line to send, without
     * its newline.
     */
    public static final int MSG_DISCONNECT = 1;
    public static final int MSG_QUIT = 2;
    public static final int MSG_WRITE = 0;

    String apptag;
    Handler kaHandler;
    boolean ka_timedout;

    InetSocketAddress serverIp;
    Socket socket;
    BufferedReader socket_input;
    BufferedWriter socket_output;
    SocketThread sockt = null;
    boolean connected = false;
    boolean cancelled = false;
    String ipaddress = "";
    Integer port = 9000;
    Handler uihandler = null, handler = null;
    AsyncTask<Context, Void, InetSocketAddress> serverLookup = null;
    boolean disconnectingFromUI = false;

    // Keep alive: "KA" messages are sent periodically and the socket is
    // closed when the other side stops answering them.
    boolean keep_alive_enabled = false;
    /**
     * Starts true so the first check passes; ReadLoop or setKeepAliveOK set it when a reply
     * arrives, and each check clears it again.
     */
    boolean ka_received = true;
    int keep_alive_timer = 5000;
    /**
     * Delay in ms before the first keep-alive run and between runs, since the runnable reposts
     * itself with this value.
     */
    int keep_alive_to = 2000;
    Timer ka_timer = null;

    private Runnable sendAndCheckKeepAliveRun = new Runnable() {
        // Counts consecutive unanswered checks and is also the suffix of the KA line sent. With
        // default timing a run happens every 2000 ms: five unanswered runs raise the counter from
        // 0 to 5, the sixth unanswered run sees 5 and closes the socket, and any answered run
        // resets it to 0.
        int kaCounter = 0;

        public void run() {
            // Send msg_keep_alive message
            if (connected && handler != null)
                handler.sendMessage(handler.obtainMessage(MSG_WRITE, "KA"
                                + String.valueOf(kaCounter)));

            // Verify response
            if (ka_received == false) {
                if (kaCounter >= MAX_RETRIES) {
                    // notify time out and close socket
                    ka_timedout = true;
                    try {
                        // Closing the socket makes the readLine blocked in ReadLoop fail, which
                        // ends the connection; ka_timedout lets the caller tell this case apart
                        // through keepAliveTimeOut.
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    stopKeepAlive();
                } else {
                    kaCounter++;
                    Log.e(apptag, "sendAndCheckKeepAliveRun: kaCounter = "
                            + String.valueOf(kaCounter));
                    // A reminder was sent. We'll wait again for keep_alive_to
                    kaHandler.postDelayed(this, keep_alive_to);
                }
            } else {
                ka_received = false;
                kaCounter = 0;
                // We are OK. Send again after keep_alive_to
                kaHandler.postDelayed(this, keep_alive_to);
            }
        }
    };

    Context context;

    /**
     * With this constructor no thread starts until ServerLookup finishes and onServerFound calls
     * go().
     */
    public SocketComm(Context context, Handler uihandler, boolean keep_alive) {
        this.uihandler = uihandler;
        this.context = context;
        keep_alive_enabled = keep_alive;

        // Launch server lookup attempt
        ServerLookup server = new ServerLookup(this);
        // Kept so cancel() can stop discovery.
        serverLookup = server.execute(context);

    }

    /**
     * Connects at once to the given host and port, without discovery.
     */
    public SocketComm(Context context, String ipaddress, Integer port,
                      Handler uihandler, boolean keep_alive) {
        this.ipaddress = ipaddress;
        this.port = port;
        this.uihandler = uihandler;
        this.keep_alive_enabled = keep_alive;
        this.context = context;

        go();
    }

    /**
     * Null until the writer thread has started; the UI receives the same Handler in the
     * HANDLER_READY message.
     */
    public Handler getWriteHandler() {
        return handler;
    }

    /**
     * A connect already in progress is abandoned only after Connect returns, because SocketThread
     * checks the flag then.
     */
    public void cancel() {
        if (serverLookup != null)
            // Cancel Server Lookup
            serverLookup.cancel(true);

        cancelled = true;

    }

    public void enableKeepAlive() {
        keep_alive_enabled = true;
    }

    public void disableKeepAlive() {
        keep_alive_enabled = false;
    }

    public void setKeepAliveTimer(int timer) {
        keep_alive_timer = timer;
    }

    public void setKeepAliveTO(int timer) {
        this.keep_alive_to = timer;
    }

    /**
     * Has the same effect as a KA line read in ReadLoop, for callers that see the reply elsewhere.
     */
    public void setKeepAliveOK() {
        ka_received = true;
    }

    public boolean keepAliveTimeOut() {
        return ka_timedout;
    }

    public boolean isConnected() {
        return connected;
    }

    private void go() {
        apptag = context.getString(R.string.log_tag);

        handler = null;
        connected = false;
        sockt = new SocketThread("SocketRead");
        sockt.start();

        if (keep_alive_enabled)
            startKeepAlive();

        ka_timedout = false;
    }

    private void startKeepAlive() {
        // new Handler() binds to the Looper of the thread calling go, so keep-alive runs execute
        // on that thread, which must have a Looper, as the UI thread does.
        if (kaHandler == null)
            kaHandler = new Handler();
        else
            Log.e(apptag, "startKeepAlive: handler already created.");
        kaHandler.postDelayed(sendAndCheckKeepAliveRun, keep_alive_to);
    }

    private void stopKeepAlive() {
        // removeCallbacks drops the pending run, so the chain stops even though the runnable
        // reposts itself.
        if (kaHandler != null)
            kaHandler.removeCallbacks(sendAndCheckKeepAliveRun);
    }

    /**
     * Blocks on readLine until the socket fails or the stream ends (readLine returns null). A
     * SocketException, which closing the socket from another thread causes, maps to
     * VA_NOT_RESPONDING; other errors and end of stream map to UNKOWN_FAILURE.
     */
    private ConnectionFailures ReadLoop() {
        String in_string = null;
        String failuremsg = null;
        ConnectionFailures failure = ConnectionFailures.UNKOWN_FAILURE;

        // Reading loop
        while (socket.isConnected() && !(socket.isClosed())) {

            try {

                in_string = socket_input.readLine();

            } catch (SocketException se) {
                Log.e(apptag, "ReadLoop - SocketException");
                failure = ConnectionFailures.VA_NOT_RESPONDING;
                failuremsg = se.toString();
                break;
            } catch (IOException e) {
                Log.e(apptag, "ReadLoop - IOException");
                failure = ConnectionFailures.UNKOWN_FAILURE;
                failuremsg = e.toString();
                break;
            } catch (Exception e2) {
                Log.e(apptag, "ReadLoop - Exception");
                failure = ConnectionFailures.UNKOWN_FAILURE;
                failuremsg = e2.toString();
                break;
            }

            if (in_string == null) {
                Log.e(apptag, "ReadLoop - Null string");
                failure = ConnectionFailures.UNKOWN_FAILURE;
                failuremsg = "Empty string";
                break;
            }

            // Keep alive answers are consumed here and not passed to the UI
            if (in_string.length() >= 2
                    && in_string.substring(0, 2).compareTo("KA") == 0) {
                // Any line starting with KA, such as "KA3", counts as a keep-alive reply.
                ka_received = true;

            } else {
                // 0 - String received
                uihandler.sendMessage(uihandler.obtainMessage(INPUT_STRING, in_string));
            }
        }

        Log.e(apptag, "ReadLoop - Disconnected: " + failure.toString() + " - "
                + failuremsg + " String = " + in_string);
        // The socket is closed however the loop ended.
        if (!socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        return failure;
    }

    /**
     * Opens the socket with a 5000 ms connect timeout and builds the line reader and writer on it;
     * connected is set only when no exception occurred and the socket reports connected.
     */
    private ConnectionFailures Connect() {

        ConnectionFailures res = ConnectionFailures.NO_FAILURE;
        String failuremsg;

        // UnknownHostException and SocketTimeoutException are both subclasses of IOException, so
        // they must be caught before it to get their own failure codes.
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ipaddress, port), 5000);

            // Write side
            socket.setTcpNoDelay(true);
            socket_output = new BufferedWriter(new OutputStreamWriter(
                    socket.getOutputStream()), 10);

            // Read side
            socket_input = new BufferedReader(new InputStreamReader(
                    socket.getInputStream()));

        } catch (UnknownHostException e) {
            res = ConnectionFailures.UNKOWN_FAILURE;
            failuremsg = e.getMessage();
        } catch (SocketTimeoutException e) {
            res = ConnectionFailures.VA_UNREACHABLE;
            failuremsg = e.getMessage();
            Log.e(apptag, "Connect - SocketTimeoutException -> " + failuremsg);
        } catch (IOException e) {
            res = ConnectionFailures.WRONG_IP;
            failuremsg = e.getMessage();
            Log.e(apptag, "Connect - IOException ->" + failuremsg);
        } catch (Exception e) {
            res = ConnectionFailures.UNKOWN_FAILURE;
            failuremsg = e.getMessage();
            Log.e(apptag, "Connect - Exception -> " + failuremsg);
        }

        if (res != ConnectionFailures.NO_FAILURE) {
            Log.e(apptag, "Connect - Fail to connect");
        } else if (!socket.isConnected()) {
            Log.e(apptag, "Connect - Unknown failure");
            res = ConnectionFailures.UNKOWN_FAILURE;
        } else {
            connected = true;
        }

        return res;
    }

    /**
     * Each failure carries a string resource for its message and flags telling the UI whether to
     * show the IP field (WRONG_IP) or the port field (WRONG_PORT, VA_UNREACHABLE).
     */
    public static enum ConnectionFailures {
        WRONG_IP(R.string.wrong_ip, true, false), WRONG_PORT(
                R.string.wrong_port, false, true), LOST_CONNECTION(
                R.string.lost_connection, false, false), VA_NOT_RESPONDING(
                R.string.va_not_responding, false, false), UNKOWN_FAILURE(
                R.string.unknown_failure, false, false), VA_UNREACHABLE(
                R.string.va_unreachable, false, true), NO_FAILURE(
                R.string.connection_ok, false, false);

        private int resource;
        private boolean showIp;
        private boolean showPort;

        private ConnectionFailures(int _resource, boolean _showIp,
                                   boolean _showPort) {
            resource = _resource;
            showIp = _showIp;
            showPort = _showPort;
        }

        public int getErrorResource() {
            return resource;
        }

        public boolean showIp() {
            return showIp;
        }

        public boolean showPort() {
            return showPort;
        }

    }

    private class SocketWriteThread extends Thread {
        public SocketWriteThread(String threadName) {
            this.setName(threadName);
        }

        public void run() {

            // prepare must come before the Handler is created so the Handler binds to this thread;
            // loop then handles messages until MSG_QUIT or MSG_DISCONNECT calls quit.
            Looper.prepare();

            handler = new Handler() {
                public void handleMessage(Message msg) {

                    // This kills the Looper
                    if (msg.what == MSG_QUIT)
                        Looper.myLooper().quit();

                    // This closes the connection
                    if (msg.what == MSG_DISCONNECT) {
                        // Set before closing, so the reader thread, woken by the close, does not
                        // report CONNECT_FAIL.
                        disconnectingFromUI = true;
                        if (!socket.isClosed()) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Looper.myLooper().quit();
                    }

                    if (msg.what == MSG_WRITE && connected){
                        String str = (String) msg.obj;
                        try {
                            // Writes str followed by one newline (length + 1 characters), so the
                            // server reads each message as one line.
                            socket_output.write(str + '\n', 0, str.length() + 1);
                            socket_output.flush();
                        } catch (Exception e) { // SocketException or
                            // IOException
                            Log.e(apptag,
                                    "SocketWriteThread.handleMessage: -Exception - write: "
                                            + e.toString());
                            // Closing the socket after a failed write also ends the read loop and
                            // so the connection.
                            try {
                                socket.close();
                            } catch (IOException closeException) {
                                closeException.printStackTrace();
                            }
                        }
                    }
                }
            };

            Looper.loop();
        }
    }

    @Override
    public void onServerFound(InetSocketAddress foundServerInfo) {

        if(foundServerInfo != null){
            // Parse host name and port number from String received with
            // format similar to "/192.168.0.1:9000"
            String[] strings = foundServerInfo.toString()
                    .split(":");
            //Remove the leading '/'
            ipaddress = strings[0].substring(1);
            // The port comes from getPort, not from the split text.
            port = foundServerInfo.getPort();

            go();
        } else {
            // Without a server no thread is started, and the UI gets only AUTODISCOVERY_FAIL.
            uihandler.sendMessage(uihandler.obtainMessage(AUTODISCOVERY_FAIL,
                    null));
        }

    }
}
