/*
 * Runs a Bluetooth serial connection on two worker threads. connect cancels any current threads
 * and starts a ConnectThread. That thread blocks on the socket and then hands it to connected,
 * which starts a ConnectedThread that reads in a loop and posts each chunk to the current handler.
 * sends writes only while the state is connected. State, thread fields and handler are guarded by
 * the instance's monitor, and connectionEnded drops reports from replaced threads, so an old
 * connection cannot reset the state of a newer one.
 */
package extras;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial link to the OBD adapter over Bluetooth RFCOMM. One instance is shared by the screens
 * through BluetoothServiceObject.obj; each screen points it at its own handler with
 * setNewHandler. States: 0 none, 1 listening, 2 connecting, 3 connected. Messages: what 1 is a
 * state change (arg1 the new state), 2 data read (obj the bytes, arg1 their count), 4 the device
 * name ("device_name"), 5 a toast text ("toast").
 */
public class BluetoothSerialService {

    /**
     * The service record UUID, used for both secure and insecure RFCOMM sockets.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mAdapter;
    private Handler mHandler;
    private Context mContext;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState;
    /**
     * Read only when a ConnectThread builds its socket, so a change affects only later connect
     * calls.
     */
    private boolean mAllowInsecureConnections;

    public BluetoothSerialService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = 0;
        mContext = context;
        mHandler = handler;
    }

    /**
     * Later messages go to the new handler; messages already queued keep the old handler as their
     * target.
     */
    public synchronized void setNewHandler(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Each change is posted as a what 1 message to whichever handler is current at that moment.
     */
    private synchronized void setState(int state) {
        Log.e("BluetoothSerialService", "setState() " + mState + " -> " + state);
        mState = state;
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    public void setAllowInsecureConnections(boolean allowInsecureConnections) {
        mAllowInsecureConnections = allowInsecureConnections;
    }

    /**
     * Drops any connection and waits, listening, for connect().
     */
    public synchronized void start() {
        cancelThreads();
        setState(1);
    }

    /**
     * Because this method holds the lock, the new thread cannot reach connected or connectionEnded
     * until state 2 is set, so the order is always 2 then 3 or 0.
     */
    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(2);
    }

    /**
     * Called by ConnectThread after the socket connects; the device name message is sent before
     * state 3.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        mConnectThread = null;
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
        }
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(3);
    }

    /**
     * Not synchronized itself, but its only callers are the synchronized start and connect.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Takes the thread under the lock but writes outside it, so a slow write does not block state
     * changes; outside state 3 the bytes are dropped without notice.
     */
    public void sends(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != 3) {
                return;
            }
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * getBytes uses the platform default charset; ASCII command text gives one byte per character.
     */
    public void sendText(String text) {
        sends(text.getBytes());
    }

    /**
     * ConnectThread passes null here, having already checked under the lock that it is still the
     * current attempt.
     */
    private synchronized void connectionEnded(ConnectedThread thread, String toast) {
        // A thread that was already replaced or cancelled no longer speaks for the link.
        if (thread != null && thread != mConnectedThread) {
            return;
        }
        mConnectedThread = null;
        // Back to none, so that the next screen to resume offers the device list again.
        setState(0);
        Message msg = mHandler.obtainMessage(5);
        Bundle bundle = new Bundle();
        bundle.putString("toast", toast);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Not cancelable, so OK is the only way out, and it finishes the given activity.
     */
    public void finishDialogNoBluetooth(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Bluetooth")
                .setMessage("This device has no Bluetooth, which the application needs.")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                })
                .show();
    }

    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;
            try {
                tmp = mAllowInsecureConnections
                        ? device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
                        : device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            } catch (IOException e) {
                Log.e("BluetoothSerialService", "create() failed", e);
            }
            mmSocket = tmp;
        }

        public void run() {
            // A running discovery slows the connection down, so it is stopped first.
            mAdapter.cancelDiscovery();
            try {
                mmSocket.connect();
            } catch (Exception e) {
                Log.e("BluetoothSerialService", "connect() failed", e);
                // The failed socket is closed; then only a ConnectThread that is still current
                // reports the failure, so one replaced by a newer connect ends quietly.
                cancel();
                synchronized (BluetoothSerialService.this) {
                    if (mConnectThread != this) {
                        return;
                    }
                    mConnectThread = null;
                }
                connectionEnded(null, "Unable to connect device");
                return;
            }
            connected(mmSocket, mmDevice);
        }

        void cancel() {
            try {
                mmSocket.close();
            } catch (Exception e) {
                Log.e("BluetoothSerialService", "close() of connect socket failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("BluetoothSerialService", "temp sockets not created", e);
            }
        }

        public void run() {
            // Each read returns whatever has arrived, up to 1024 bytes, so one reply from the
            // adapter may come in over several what 2 messages.
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int bytes = mmInStream.read(buffer);
                    // -1 means the remote side closed, and it is handled like a read error.
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    // Each read goes out in its own copy, as the buffer is read into again.
                    mHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                } catch (IOException e) {
                    Log.e("BluetoothSerialService", "disconnected", e);
                    connectionEnded(this, "Device connection was lost");
                    break;
                }
            }
        }

        /**
         * Runs on the caller's thread. A failed write reports the loss and closes the socket; the
         * blocked read in run then fails, and connectionEnded ignores that second report because
         * mConnectedThread is already null.
         */
        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.e("BluetoothSerialService", "Exception during write", e);
                connectionEnded(this, "Device connection was lost");
                cancel();
            }
        }

        /**
         * Closing the socket is what ends the blocking read in run.
         */
        void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e("BluetoothSerialService", "close() of connected socket failed", e);
            }
        }
    }
}
