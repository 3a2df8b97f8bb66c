/*
 * Maps Bluetooth states to the fixed integer codes 0 to 5 and back.
 */
package com.tools.netgel.blueway;

import java.util.HashMap;
import java.util.Map;

public enum BluetoothStatus {
    DisabledNoForce(0),
    Enabled(1),
    ConnectedNoForce(2),
    DisabledForce(3),
    ConnectedForce(4),
    Unknown(5);


    private int code;
    BluetoothStatus(int code){
        this.code = code;
    }

    /**
     * A lookup table from code to constant, filled once when the class loads.
     */
    private static Map<Integer, BluetoothStatus> statesByCode = new HashMap<>();

    static{
        for(BluetoothStatus bs : BluetoothStatus.values()){
            statesByCode.put(bs.code,bs);
        }
    }

    /**
     * Looks the code up in the table. A code with no constant, such as 6 or -1, returns null
     * rather than Unknown.
     */
    public static BluetoothStatus fromCode(int code){
        return statesByCode.get(code);
    }

    public int getCode() {
        return code;
    }
}
