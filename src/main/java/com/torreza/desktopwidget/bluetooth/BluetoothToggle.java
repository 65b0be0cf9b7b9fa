/*
 * Reads and sets the on/off state of the device's default Bluetooth adapter, fetching it lazily on
 * first use and caching it in a field that all three methods share.
 */
package com.torreza.desktopwidget.bluetooth;

import android.bluetooth.BluetoothAdapter;

public final class BluetoothToggle {

    /**
     * Null until first use, and stays null when the device reports no adapter, so each method
     * repeats the lookup.
     */
    private BluetoothAdapter adapter;

    public boolean isEnabled() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        return adapter != null && adapter.isEnabled();
    }

    // True while the adapter is switching on or off.
    public final boolean isStateChanging() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        return adapter != null && (adapter.getState() == BluetoothAdapter.STATE_TURNING_ON
                || adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF
        );
    }

    public void setEnabled(boolean isChecked) {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (null == adapter) {
            return; // no bluetooth adapter
        }

        // A call is made only when the requested state differs from the current one, so asking for
        // the current state does nothing.
        final boolean btAdapterEnabled = (adapter != null && adapter.isEnabled());
        if (!isChecked && btAdapterEnabled) {
            if (adapter != null) {
                adapter.disable();
            }
        } else if (isChecked && !btAdapterEnabled) {
            if (adapter != null) {
                adapter.enable();
            }
        }
    }

}
