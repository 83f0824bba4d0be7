/*
 * Holds one static BluetoothSerialService reference that any class can read or replace.
 */
package extras;

public class BluetoothServiceObject {

    public static BluetoothSerialService obj;
}
