/*
 * The service is bound in-process and returns itself through LocalBinder; a caller opens one link
 * per remote with connectGatt and then queues reads, writes and notification enables against the
 * BluetoothGatt it got back. Each Link is both the platform callback and that client's request
 * queue: add appends, next starts the head only when nothing is in flight, and each GATT callback
 * finishes the current request, posts its message and starts the next one. The links map is the
 * shared state between the public methods and the callbacks. Once a link is closed or disconnected
 * it leaves the map, so any later request for that gatt fails at once with GATT_FAILURE.
 */
package com.alrerex.conexumOne.connection.bluetoothutil;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Owns the GATT links to the remotes. Each link runs its requests (characteristic reads and
 * writes, notification enables) one at a time in the order they were asked for, and reports the
 * outcome of each to the Handler that asked: MESSAGE_CHARACTERISTIC_VALUE for a read reply,
 * MESSAGE_WRITE_COMPLETE, MESSAGE_REQUEST_SUCCESS for an enabled notification, or
 * MESSAGE_REQUEST_FAILED with the GATT status as CVALUE. Notifications go to the Handler that
 * enabled them as MESSAGE_CHARACTERISTIC_VALUE. The Handler given to connectGatt gets
 * MESSAGE_DEVICE_FOUND and MESSAGE_DISCOVER_SERVICES when the device answers (the caller starts
 * the service discovery), MESSAGE_CONNECTED once the services are known,
 * MESSAGE_REDISCOVER_SERVICES when the discovery failed, and MESSAGE_DISCONNECTED when the link
 * drops.
 */
public class BtSmartService extends Service {

    /**
     * A receiving Handler tells outcomes apart only by these Message.what values, so they must
     * stay distinct from each other.
     */
    public static final int MESSAGE_CONNECTED = 2;
    public static final int MESSAGE_CHARACTERISTIC_VALUE = 3;
    public static final int MESSAGE_DISCONNECTED = 4;
    public static final int MESSAGE_REQUEST_FAILED = 5;
    public static final int MESSAGE_WRITE_COMPLETE = 11;
    public static final int MESSAGE_DEVICE_FOUND = 19;
    public static final int MESSAGE_DISCOVER_SERVICES = 36;
    public static final int MESSAGE_REDISCOVER_SERVICES = 37;
    public static final int MESSAGE_REQUEST_SUCCESS = 51;

    /**
     * EXTRA_VALUE holds a byte array on value messages but an int GATT status on failure messages.
     * EXTRA_CLIENT_REQUEST_ID echoes the caller's requestId, and notifications carry 0 there.
     */
    public static final String EXTRA_SERVICE_UUID = "SERVUUID";
    public static final String EXTRA_CHARACTERISTIC_UUID = "CHARUUID";
    public static final String EXTRA_VALUE = "CVALUE";
    public static final String EXTRA_CLIENT_REQUEST_ID = "CLIENTREQUESTID";

    // The remote's own service; its UUID is the one the remote advertises.
    public static final UUID REMOTE_SERVICE = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d01");
    public static final UUID STATUS_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d02");
    public static final UUID DATA_NOTIFY_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d03");
    public static final UUID MASTER_KEY_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d04");
    public static final UUID DATA_ACCESS_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d05");
    public static final UUID DATA_BODY_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d06");
    public static final UUID IR_CODE_LIST_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d07");
    public static final UUID SETTINGS_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d08");
    public static final UUID ACTIVE_DEVICE_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d09");
    public static final UUID KEY_PRESS_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d0a");
    public static final UUID CUSTOM_IR_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d0b");

    // Firmware update: a write on OTA_ENTER restarts the remote into its update mode, which
    // serves OTA_SERVICE.
    public static final UUID OTA_ENTER_SERVICE = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d10");
    public static final UUID OTA_ENTER_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d11");
    public static final UUID OTA_SERVICE = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d12");
    public static final UUID OTA_CONTROL_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d13");
    public static final UUID OTA_IMAGE_CHARACTERISTIC = UUID.fromString("52656d6f-7465-6320-436f-6e6578756d14");

    public static final UUID DEVICE_INFO_SERVICE = StandardUuid.DEVICE_INFORMATION_SERVICE.uuid;
    public static final UUID FIRMWARE_REVISION_CHARACTERISTIC = StandardUuid.FIRMWARE_REVISION.uuid;

    /**
     * Bluetooth SIG assigned numbers, in the Bluetooth base UUID.
     */
    public enum StandardUuid {
        IMMEDIATE_ALERT(0x1802),
        ALERT_LEVEL(0x2A06),
        BATTERY_SERVICE(0x180F),
        BATTERY_LEVEL(0x2A19),
        DEVICE_INFORMATION_SERVICE(0x180A),
        MODEL_NUMBER(0x2A24),
        FIRMWARE_REVISION(0x2A26),
        CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902);

        public final UUID uuid;

        /**
         * The 16-bit number is padded to eight hex digits in front of the Bluetooth base UUID, so
         * 0x2902 gives 00002902-0000-1000-8000-00805f9b34fb.
         */
        StandardUuid(int number) {
            uuid = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", number));
        }
    }

    private static final String TAG = "BtSmartService";
    /**
     * start checks only READ and WRITE, so any other type takes its default branch and becomes a
     * notification enable.
     */
    private static final int REQUEST_READ = 0;
    private static final int REQUEST_WRITE = 1;
    private static final int REQUEST_NOTIFICATION = 2;

    private final IBinder binder = new LocalBinder();
    /**
     * Keyed by the BluetoothGatt that connectGatt returned, so every request must pass that same
     * object or it finds no link.
     */
    private final HashMap<BluetoothGatt, Link> links = new HashMap<>();

    public class LocalBinder extends Binder {
        public BtSmartService getService() {
            return BtSmartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Iterates over a copy because disconnectGatt removes entries from links, which would
        // break iteration over the live key set.
        for (BluetoothGatt gatt : new ArrayList<>(links.keySet())) {
            disconnectGatt(gatt);
        }
        super.onDestroy();
    }

    /**
     * autoConnect is false, so this makes one direct connection attempt. From Android M on, the LE
     * transport is forced. A null gatt stores no link and is returned as is.
     */
    public BluetoothGatt connectGatt(BluetoothDevice device, Handler handler) {
        Link link = new Link(handler);
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(this, false, link, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, false, link);
        }
        if (gatt != null) {
            links.put(gatt, link);
        }
        return gatt;
    }

    /**
     * Drops the link and releases the client; no further message comes from it.
     */
    public void disconnectGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        // The link is closed before disconnect(), so the disconnect callback finds closed set and
        // sends no MESSAGE_DISCONNECTED to the caller.
        Link link = links.remove(gatt);
        if (link != null) {
            link.close();
        }
        gatt.disconnect();
        gatt.close();
    }

    /**
     * Like disconnectGatt, but calls close() without disconnect(). Unlike disconnectGatt, gatt
     * must not be null here.
     */
    public void closeGatt(BluetoothGatt gatt) {
        Link link = links.remove(gatt);
        if (link != null) {
            link.close();
        }
        gatt.close();
    }

    /**
     * requestId is only echoed back in the reply so the caller can match it. Ordering comes from
     * the link's queue alone.
     */
    public void readCharacteristic(int requestId, UUID service, UUID characteristic, Handler handler, BluetoothGatt gatt) {
        request(new Request(REQUEST_READ, requestId, service, characteristic, null, handler, gatt));
    }

    public void writeCharacteristic(int requestId, UUID service, UUID characteristic, byte[] value, Handler handler, BluetoothGatt gatt) {
        request(new Request(REQUEST_WRITE, requestId, service, characteristic, value, handler, gatt));
    }

    public void enableNotification(int requestId, UUID service, UUID characteristic, Handler handler, BluetoothGatt gatt) {
        request(new Request(REQUEST_NOTIFICATION, requestId, service, characteristic, null, handler, gatt));
    }

    /**
     * With no link the failure is posted straight away to the request's Handler, which therefore
     * must not be null.
     */
    private void request(Request request) {
        Link link = links.get(request.gatt);
        if (link == null) {
            Log.d(TAG, "no link for request " + request.id);
            request.handler.sendMessage(failureMessage(request.id, BluetoothGatt.GATT_FAILURE));
            return;
        }
        link.add(request);
    }

    private static Message valueMessage(int what, int requestId, BluetoothGattCharacteristic characteristic, byte[] value) {
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_SERVICE_UUID, new ParcelUuid(characteristic.getService().getUuid()));
        data.putParcelable(EXTRA_CHARACTERISTIC_UUID, new ParcelUuid(characteristic.getUuid()));
        // The value is cloned so the message keeps a snapshot, and later changes to the
        // characteristic's value do not reach a message still waiting in the queue.
        if (value != null) {
            data.putByteArray(EXTRA_VALUE, value.clone());
        }
        data.putInt(EXTRA_CLIENT_REQUEST_ID, requestId);
        Message message = Message.obtain();
        message.what = what;
        message.setData(data);
        return message;
    }

    /**
     * Failure messages carry no service or characteristic UUID, only the status and the request
     * id.
     */
    private static Message failureMessage(int requestId, int status) {
        Bundle data = new Bundle();
        data.putInt(EXTRA_VALUE, status);
        data.putInt(EXTRA_CLIENT_REQUEST_ID, requestId);
        Message message = Message.obtain();
        message.what = MESSAGE_REQUEST_FAILED;
        message.setData(data);
        return message;
    }

    private static class Request {
        final int type;
        final int id;
        final UUID service;
        final UUID characteristic;
        final byte[] value;
        final Handler handler;
        final BluetoothGatt gatt;

        Request(int type, int id, UUID service, UUID characteristic, byte[] value, Handler handler, BluetoothGatt gatt) {
            this.type = type;
            this.id = id;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
            this.handler = handler;
            this.gatt = gatt;
        }
    }

    /**
     * One GATT client: its callback, its queue of requests and the Handlers of its notifications.
     */
    private static class Link extends BluetoothGattCallback {
        private final Handler handler;
        private final HandlerRegistry notificationHandlers = new HandlerRegistry();
        private final ArrayList<Request> requests = new ArrayList<>();
        /**
         * The request whose GATT operation is in flight, with null meaning idle. Keeping at most
         * one in flight matters because the platform rejects a new GATT operation while another is
         * pending.
         */
        private Request current;
        /**
         * Volatile because the GATT callbacks read it on the platform's callback thread without
         * taking the lock.
         */
        private volatile boolean closed;

        Link(Handler handler) {
            this.handler = handler;
        }

        /**
         * Requests still queued are dropped without any reply to their Handlers.
         */
        synchronized void close() {
            closed = true;
            requests.clear();
            current = null;
        }

        /**
         * next takes the lock itself, and start runs outside it, so a GATT call never holds this
         * monitor.
         */
        void add(Request request) {
            synchronized (this) {
                requests.add(request);
            }
            next();
        }

        /**
         * If start fails, finish posts the failure and calls next again, so a run of failing
         * requests drains in order. For example, three queued requests on an undiscovered service
         * each produce one MESSAGE_REQUEST_FAILED, one after another.
         */
        private void next() {
            Request request;
            synchronized (this) {
                if (closed || current != null || requests.isEmpty()) {
                    return;
                }
                request = requests.remove(0);
                current = request;
            }
            if (!start(request)) {
                finish(request, failureMessage(request.id, BluetoothGatt.GATT_FAILURE));
            }
        }

        private boolean start(Request request) {
            // getService finds nothing until the caller's service discovery has completed, so
            // requests made before MESSAGE_CONNECTED fail here.
            BluetoothGattService service = request.gatt.getService(request.service);
            BluetoothGattCharacteristic characteristic =
                    service == null ? null : service.getCharacteristic(request.characteristic);
            if (characteristic == null) {
                Log.d(TAG, "request " + request.id + ": characteristic not found");
                return false;
            }
            switch (request.type) {
                case REQUEST_READ:
                    return request.gatt.readCharacteristic(characteristic);
                case REQUEST_WRITE:
                    // The value is set on the shared characteristic object just before the write,
                    // using the characteristic's current write type.
                    characteristic.setValue(request.value);
                    return request.gatt.writeCharacteristic(characteristic);
                default:
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                            StandardUuid.CLIENT_CHARACTERISTIC_CONFIGURATION.uuid);
                    // setCharacteristicNotification only enables delivery on this side; the
                    // descriptor write with ENABLE_NOTIFICATION_VALUE is what asks the remote to
                    // send. The Handler is registered before that write, so it stays registered
                    // even if the write later fails.
                    if (descriptor == null || !request.gatt.setCharacteristicNotification(characteristic, true)) {
                        return false;
                    }
                    notificationHandlers.addHandler(request.service, request.characteristic, request.handler);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    return request.gatt.writeDescriptor(descriptor);
            }
        }

        private void finish(Request request, Message message) {
            synchronized (this) {
                // The identity check ignores callbacks for a request that is no longer current,
                // for example after close or a disconnect cleared it, so a late callback cannot
                // send a stale reply or start the queue twice.
                if (current != request) {
                    return;
                }
                current = null;
            }
            request.handler.sendMessage(message);
            next();
        }

        private synchronized Request current() {
            return current;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (closed) {
                return;
            }
            // Service discovery is not started here. The caller starts it on
            // MESSAGE_DISCOVER_SERVICES, and requests fail until it completes.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                handler.sendEmptyMessage(MESSAGE_DEVICE_FOUND);
                handler.sendEmptyMessage(MESSAGE_DISCOVER_SERVICES);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (this) {
                    requests.clear();
                    current = null;
                }
                handler.sendEmptyMessage(MESSAGE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (closed) {
                return;
            }
            handler.sendEmptyMessage(status == BluetoothGatt.GATT_SUCCESS ? MESSAGE_CONNECTED : MESSAGE_REDISCOVER_SERVICES);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The reply is matched to the current request without checking which characteristic it
            // is for; this relies on only one operation being in flight.
            Request request = current();
            if (request == null) {
                return;
            }
            finish(request, status == BluetoothGatt.GATT_SUCCESS
                    ? valueMessage(MESSAGE_CHARACTERISTIC_VALUE, request.id, characteristic, characteristic.getValue())
                    : failureMessage(request.id, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Request request = current();
            if (request == null) {
                return;
            }
            // A write success carries the UUIDs but no value.
            finish(request, status == BluetoothGatt.GATT_SUCCESS
                    ? valueMessage(MESSAGE_WRITE_COMPLETE, request.id, characteristic, null)
                    : failureMessage(request.id, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Request request = current();
            if (request == null) {
                return;
            }
            Message message;
            // A successful enable carries only the request id, with no UUIDs.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                message = Message.obtain();
                message.what = MESSAGE_REQUEST_SUCCESS;
                Bundle data = new Bundle();
                data.putInt(EXTRA_CLIENT_REQUEST_ID, request.id);
                message.setData(data);
            } else {
                message = failureMessage(request.id, status);
            }
            finish(request, message);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (closed) {
                return;
            }
            // The lookup uses the service and characteristic UUIDs. A notification with no
            // registered Handler is dropped, and delivered ones carry request id 0.
            Handler notificationHandler = notificationHandlers.getHandler(
                    characteristic.getService().getUuid(), characteristic.getUuid());
            if (notificationHandler != null) {
                notificationHandler.sendMessage(valueMessage(MESSAGE_CHARACTERISTIC_VALUE, 0, characteristic, characteristic.getValue()));
            }
        }
    }
}
