package com.zenlanex.hazmi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bonded Bluetooth device as getPairedDevices hands it to JavaScript: toString() gives one
 * JSON object with the device's name and address.
 */
public class PairedDevice {

    private final String name;
    private final String address;

    public PairedDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    @Override
    public String toString() {
        JSONObject device = new JSONObject();
        try {
            // org.json drops a key that is put with a null value, so JSONObject.NULL keeps "name"
            // present as JSON null.
            device.put("name", name == null ? JSONObject.NULL : name);
            device.put("address", address);
        } catch (JSONException e) {
            // Both keys are non-null literals, so this is not expected to throw.
            throw new IllegalStateException(e);
        }
        return device.toString();
    }
}
