/*
 * Lets the user pick a Bluetooth device for the caller that started it for a result. onCreate
 * presets a cancelled result, fills the paired list from bonded devices and registers a receiver.
 * The scan button starts discovery. The receiver adds each unbonded device that is found to the
 * second list, and retitles the screen when discovery finishes. Both lists share one click
 * listener, which stops discovery and returns the tapped row's address. onDestroy stops discovery
 * and unregisters the receiver.
 */
package extras;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilafen.R;

/**
 * Lists the paired devices, and the new ones a scan finds. A tap returns RESULT_OK with the
 * device's MAC address under EXTRA_DEVICE_ADDRESS; leaving without a tap returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Config.setLang(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Set before anything else, so leaving by Back, or by any route other than a tap, reports
        // cancelled.
        setResult(Activity.RESULT_CANCELED);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Config.playBeep(DeviceListActivity.this);
                doDiscovery();
                // The button hides itself after one press, so a scan can be started only once per
                // screen.
                v.setVisibility(View.GONE);
            }
        });

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // Registered here and unregistered in onDestroy, so the pair stays balanced over the
        // activity's life.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            // Each row is the name, a newline and then the address; the click listener depends on
            // this by taking the row's last characters.
            pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        if (pairedDevicesArrayAdapter.getCount() == 0) {
            ((TextView) findViewById(R.id.title_paired_devices)).setText("No devices have been paired");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mBtAdapter is assigned only partway through onCreate, hence the check.
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        setTitle("Scanning for devices...");
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // A running discovery is cancelled and started again, so each call begins a fresh scan.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            Config.playBeep(DeviceListActivity.this);
            // Discovery would otherwise keep running into the caller's next connection attempt.
            mBtAdapter.cancelDiscovery();
            // The row's last 17 characters are the MAC address
            String info = ((TextView) v).getText().toString();
            // A MAC address is six two-digit hex pairs joined by five colons, 12 + 5 = 17
            // characters.
            String address = info.substring(info.length() - 17);
            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, address));
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices already appear in the paired list; each ACTION_FOUND adds a row,
                // and nothing checks whether that address is already listed.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // Only the title changes; the new-device list keeps every row found.
                setTitle("Select a device to connect");
            }
        }
    };
}
