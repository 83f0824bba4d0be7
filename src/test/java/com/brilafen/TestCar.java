package com.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import elm327.Elm327Adapter;
import extras.BluetoothServiceObject;
import extras.DeviceListActivity;

/**
 * Joins the ELM327 stand-in to Robolectric's Bluetooth shadows: the adapter is paired, and the
 * stand-in serves the other ends of the socket the app connects to.
 */
public class TestCar {

    static final String ADDRESS = "00:1D:A5:68:98:8B";

    final Elm327Adapter elm = new Elm327Adapter();
    private BluetoothSocket socket;
    private OutputStream feeder;
    private Thread server;
    private volatile boolean closed;

    /** Hands out the shared shadow socket for the insecure call too, as for the secure one. */
    @Implements(BluetoothDevice.class)
    public static class SharedSocketDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    TestCar() throws IOException {
        BluetoothServiceObject.obj = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = bluetooth.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("OBDII");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(device));
        plugIn(device);
    }

    /** Serves the socket that the device hands out next. */
    private void plugIn(BluetoothDevice device) throws IOException {
        closed = false;
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadowSocket = shadowOf(socket);
        InputStream sink = shadowSocket.getOutputStreamSink();
        feeder = shadowSocket.getInputStreamFeeder();
        InputStream appSide = socket.getInputStream();
        InputStream commands = new InputStream() {
            @Override
            public int read() throws IOException {
                while (true) {
                    try {
                        return sink.read();
                    } catch (IOException e) {
                        // The pipe reports a broken write end once the app thread that wrote
                        // last has ended; the next write from another thread mends it.
                        if (closed) {
                            throw e;
                        }
                    }
                }
            }
        };
        OutputStream replies = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                feeder.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                feeder.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                feeder.flush();
                // As on a serial link, a reply is read before the next one arrives.
                long end = System.currentTimeMillis() + 1000;
                while (appSide.available() > 0 && System.currentTimeMillis() < end) {
                    pause(1);
                }
            }
        };
        server = new Thread(() -> {
            try {
                elm.serve(commands, replies);
            } catch (IOException e) {
                // the link was closed
            }
        });
        server.setDaemon(true);
        server.start();
    }

    /** Ends the link, so that the app's service drops to none and its timers send nothing. */
    void close() throws IOException {
        unplug();
        waitFor(() -> BluetoothServiceObject.obj == null || BluetoothServiceObject.obj.getState() != 3);
        BluetoothServiceObject.obj = null;
    }

    private void unplug() throws IOException {
        closed = true;
        feeder.close();
        socket.close();
        server.interrupt();
    }

    /** The adapter ends the link from its side, then waits on a new socket for the next connect. */
    void dropLink() throws Exception {
        unplug();
        server.join();
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        plugIn(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS));
    }

    /** Sends the app a chunk of bytes as the adapter's link delivers it, such as part of a reply. */
    void send(String chunk) throws IOException {
        feeder.write(chunk.getBytes("US-ASCII"));
        feeder.flush();
        pause(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks the paired adapter in the device list that the screen opened, hands the choice back to
     * the screen, and waits until the service is connected.
     */
    void pickAdapter(ActivityController<? extends Activity> screen) {
        pickAdapter(screen, false);
    }

    /** As above; with linkFirst the link is up, and its news handled, before the screen resumes. */
    void pickAdapter(ActivityController<? extends Activity> screen, boolean linkFirst) {
        ShadowActivity shadowScreen = shadowOf(screen.get());
        ShadowActivity.IntentForResult request = shadowScreen.getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), request.intent.getComponent().getClassName());
        screen.pause();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup();
        ListView paired = list.get().findViewById(R.id.paired_devices);
        shadowOf(paired).performItemClick(0);
        ShadowActivity shadowList = shadowOf(list.get());
        // The link comes up after the screen has resumed, as it takes a moment on a device
        if (!linkFirst) {
            shadowOf(socket).blockConnect();
        }
        shadowScreen.receiveResult(request.intent, shadowList.getResultCode(), shadowList.getResultIntent());
        list.pause().stop().destroy();
        if (linkFirst) {
            waitFor(() -> BluetoothServiceObject.obj.getState() == 3);
        }
        screen.resume();
        if (!linkFirst) {
            shadowOf(socket).unblockConnect();
        }
        waitFor(() -> BluetoothServiceObject.obj.getState() == 3);
    }

    /** Starts the screen that the given one started last, as the system would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Connects through Home, which sets the adapter up, and leaves Home in the back stack. */
    ActivityController<Home> connectThroughHome() {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        pickAdapter(home);
        // Home polls the speed once the setup is through
        waitFor(() -> elm.getReceived().lastIndexOf("01 0D1") > elm.getReceived().indexOf("atsh7e0"));
        waitForReplies(1);
        home.pause().stop();
        return home;
    }

    /** Runs the main looper until the condition holds; replies come in on the service's thread. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            pause(20);
        }
    }

    /**
     * Waits until the stand-in has answered a few more commands, and their replies are handled. It
     * stops waiting once no command has come for 3 s: then no screen is polling.
     */
    void waitForReplies(int count) {
        int target = elm.getReceived().size() + count;
        long[] lastCommand = {elm.getReceived().size(), System.currentTimeMillis()};
        waitFor(() -> {
            int size = elm.getReceived().size();
            if (size != lastCommand[0]) {
                lastCommand[0] = size;
                lastCommand[1] = System.currentTimeMillis();
            }
            return size >= target || System.currentTimeMillis() - lastCommand[1] > 3000;
        });
        pause(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
