/*
 * run() blocks its calling thread. It opens a socket to starter.ServerIP on SERVER_PORT and passes
 * each non-blank line, trimmed, to the listener until the stream ends. stopClient() on another
 * thread closes the socket, which makes the blocked read throw; run() then logs the error and
 * returns.
 */
package arp.com.adok;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

// The push connection: reads one JSON message a line from starter.ServerIP until the server closes it
public class TcpClient {

    public static final int SERVER_PORT = 47312;

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    private OnMessageReceived mMessageListener;
    private Context mContext;
    /**
     * volatile so that stopClient, called from another thread, sees the socket run() has just
     * opened.
     */
    private volatile Socket mSocket;

    public TcpClient(OnMessageReceived listener, Context context) {
        mMessageListener = listener;
        mContext = context;
    }

    public void run() {
        try {
            Socket socket = mSocket = new Socket(starter.ServerIP, SERVER_PORT);
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().compareTo("") != 0 && mMessageListener != null)
                        mMessageListener.messageReceived(line.trim());
                }
            } finally {
                // Closing in finally ends the connection whether the loop stops at end of stream
                // or through an exception thrown by the listener.
                socket.close();
            }
        } catch (Exception e) {
            // Connect failures, a socket closed by stopClient and listener exceptions all end
            // here; run() makes no second attempt.
            Log.i("adokPlugLog", "tcp " + mContext.getPackageName() + ": " + e.getMessage());
        }
    }

    // Closes the connection, which ends run()
    public void stopClient() {
        try {
            if (mSocket != null)
                mSocket.close();
        } catch (Exception e) {
            Log.i("adokPlugLog", "tcp " + mContext.getPackageName() + ": " + e.getMessage());
        }
    }
}
