/*
 * Keeps Android Handler objects in a two-level map, keyed first by service UUID and then by
 * characteristic UUID, so callers can register, look up and drop one handler per service and
 * characteristic pair.
 */
package com.alrerex.conexumOne.connection.bluetoothutil;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class HandlerRegistry {

    /**
     * Inner maps are created on first add and stay in place when emptied. A lookup with an unknown
     * service and one with an unknown characteristic both return null.
     */
    private HashMap<UUID, HashMap<UUID, Handler>> handlers = new HashMap<UUID, HashMap<UUID, Handler>>();

    public void addHandler(UUID service, UUID characteristic, Handler handler) {
        HashMap<UUID, Handler> service_map = handlers.get(service);
        if(service_map == null) {
            service_map = new HashMap<UUID, Handler>();
            handlers.put(service, service_map);
        }
        // Adding again for an existing pair replaces the earlier handler.
        service_map.put(characteristic, handler);
    }

    public Handler getHandler(UUID service, UUID characteristic) {
        HashMap<UUID, Handler> service_map = handlers.get(service);
        if(service_map == null)
            return null;
        return service_map.get(characteristic);
    }

    public void removeHandler(UUID service, UUID characteristic) {
        HashMap<UUID, Handler> service_map = handlers.get(service);
        if(service_map != null)
            service_map.remove(characteristic);
    }

}
