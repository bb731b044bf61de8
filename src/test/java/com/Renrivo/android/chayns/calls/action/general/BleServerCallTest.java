/*
 * Tests the BleServer page call with two server variants. A BleServerService bound from a
 * WebActivity page exchanges binary packets with a client; a server owned by the main screen
 * exchanges JSON text. Each test drives both sides by hand: the page through PageCalls.call and
 * answer, and the client by invoking the GATT server callback directly, then idling the main
 * looper so the app's answer reaches the page. Private server fields are read by reflection to
 * reach the Robolectric shadow of the GATT server. Commands sent to the client are read back from
 * the characteristic's value. In the tests' calls, action 1 starts the server, 2 scans, 3 connects
 * and 0 stops.
 */
package com.Renrivo.android.chayns.calls.action.general;

import static com.Renrivo.android.chayns.calls.action.general.PageCalls.answer;
import static com.Renrivo.android.chayns.calls.action.general.PageCalls.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.Renrivo.android.slitte.AppRunner;
import com.Renrivo.android.slitte.Ble.BleServerService;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The BLE server for the Wi-Fi set-up of a BLE client, run by a page of a WebActivity or of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BleServerCallTest {

    @Test
    public void aPageStartsTheServerSetsUpAClientsWifiAndStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly and its binder registered with the shadow application.
        // The activity's bindService then connects to this very instance, whose gattServer field
        // the test reads later.
        BleServerService service = Robolectric.buildService(BleServerService.class).create().get();
        Intent bind = new Intent(app, BleServerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleServerService.class), service.onBind(bind));
        // The activity loads the external URL given in the intent extra; only its page is used.
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("INTENT_EXTRA_URL_EXTERN", "https://setup.example/")).setup().get();
        ChaynsWebView page = PageCalls.pageOf(activity);

        call(page, "{\"call\":\"BleServer\",\"value\":{\"action\":1},\"callback\":\"onServer\"}");
        // Right after the start the device list is empty.
        assertEquals("onServer({\"bleStatus\":1,\"devices\":[]});", answer(page));

        // a client connects and reports about itself: location "L", setup key "K1"
        BluetoothGattServer gattServer = (BluetoothGattServer) field(service, "gattServer");
        ShadowBluetoothGattServer shadowServer = shadowOf(gattServer);
        BluetoothGattServerCallback client = shadowServer.getGattServerCallback();
        // The first characteristic of the first service is the one both sides exchange packets
        // through.
        BluetoothGattCharacteristic characteristic = gattServer.getServices().get(0).getCharacteristics().get(0);
        // In this variant only encrypted writes are allowed; no read permission is granted.
        assertEquals(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, characteristic.getPermissions());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowServer.notifyConnection(device);
        // After this single write the page's callback lists a device named L, with the client's
        // MAC address and setup key K1. The write helper idles the looper, so the answer is
        // already there.
        write(client, device, characteristic, 1, 0, 0, 0b001, 0b11, 0xAA, 0xBB, 0xCC, 0xDD, 0xEE, 0x01, 0, 1, 'L', 2, 'K', '1');
        assertTrue(answer(page), answer(page).startsWith("onServer({\"bleStatus\":1,\"devices\":[{\"name\":\"L\",\"macAddress\":\"AA:BB:CC:DD:EE:01\""));
        assertTrue(answer(page), answer(page).contains("\"setupKey\":\"K1\""));

        // Wi-Fi scan: the scan command goes to the client, the access point it reports reaches the page
        call(page, "{\"call\":\"BleServer\",\"value\":{\"action\":2,\"setupKey\":\"K1\"},\"callback\":\"onScan\"}");
        // The scan command that went to the client is what the characteristic's value now holds.
        assertArrayEquals(new byte[]{1, 1}, characteristic.getValue());
        // The notification is reported as delivered before the client replies.
        client.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
        write(client, device, characteristic, 1, 2, 0, 0b100, 1, 3, -60, 4, 'H', 'o', 'm', 'e');
        // The access point's ssid, trust and signal in the answer come from the client's packet.
        assertEquals("onScan({\"command\":2,\"result\":0,\"accessPoint\":{\"ssid\":\"Home\",\"trust\":3,\"signal\":-60,\"btOn\":true}});", answer(page));

        // connecting: the credentials go to the client, its status reaches the page
        call(page, "{\"call\":\"BleServer\",\"value\":{\"action\":3,\"setupKey\":\"K1\",\"ssid\":\"Home\",\"security\":2,\"key\":\"pw\"},\"callback\":\"onConnect\"}");
        // The ssid and key sent by the page appear in the packet as plain bytes.
        assertArrayEquals(new byte[]{1, 2, 2, 4, 'H', 'o', 'm', 'e', 2, 'p', 'w', 0, 0}, characteristic.getValue());
        client.onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
        // The client's status reply reaches the page as command 3 with result 1.
        write(client, device, characteristic, 1, 3, 1, 0);
        assertEquals("onConnect({\"command\":3,\"result\":1});", answer(page));

        call(page, "{\"call\":\"BleServer\",\"value\":{\"action\":0},\"callback\":\"onStop\"}");
        assertEquals("onStop({\"bleStatus\":0});", answer(page));
        // Stopping the server also unbinds the page's screen from the service.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aScanForASetupKeyNoConnectedClientHasAnswersNoDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BleServerService service = Robolectric.buildService(BleServerService.class).create().get();
        // Bound the same way as in the first test, so the reflection below finds this service's
        // GATT server.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleServerService.class),
                service.onBind(new Intent(app, BleServerService.class)));
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("INTENT_EXTRA_URL_EXTERN", "https://setup.example/")).setup().get();
        ChaynsWebView page = PageCalls.pageOf(activity);
        call(page, "{\"call\":\"BleServer\",\"value\":{\"action\":1},\"callback\":\"onServer\"}");
        BluetoothGattServer gattServer = (BluetoothGattServer) field(service, "gattServer");
        // This client connects but never writes a packet, so it never reports a setup key.
        shadowOf(gattServer).notifyConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02"));

        call(page, "{\"call\":\"BleServer\",\"value\":{\"action\":2,\"setupKey\":\"other\"},\"callback\":\"onScan\"}");
        // A scan for a key no client has reported answers command 1 with result -1, with no device
        // or access point.
        assertEquals("onScan({\"command\":1,\"result\":-1});", answer(page));
    }

    @Test
    public void aPageOfTheMainScreenRunsItsBleServerWithJsonCommands() throws Exception {
        // Here the real launch plus the started services bring up the main screen, which owns its
        // own BLE server.
        BackendServer server = AppRunner.startServer();
        SlitteActivity main = (SlitteActivity) AppRunner.launch();
        AppRunner.runStartedServices();
        ChaynsWebView page = PageCalls.pageOf(main);
        call(page, "{\"call\":\"BleServer\",\"value\":{\"action\":1},\"callback\":\"onServer\"}");

        // a client subscribes to the server's characteristic: connected
        BluetoothGattServer gattServer = (BluetoothGattServer) field(main.getBleServer(), "mBluetoothGattServer");
        BluetoothGattServerCallback client = shadowOf(gattServer).getGattServerCallback();
        BluetoothGattCharacteristic characteristic = gattServer.getServices().get(0).getCharacteristics().get(0);
        // only a paired (encrypted) client may read, write or subscribe: the Wi-Fi password goes to it
        assertEquals(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, characteristic.getPermissions());
        assertEquals(BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED, characteristic.getDescriptors().get(0).getPermissions());
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:03");
        // The bytes {1, 0} are the standard enable-notification value for a client characteristic
        // configuration descriptor. The looper is idled so the page's answer gets posted.
        client.onDescriptorWriteRequest(device, 1, characteristic.getDescriptors().get(0), false, true, 0, new byte[]{1, 0});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onServer(3);", answer(page));

        call(page, "{\"call\":\"BleServer\",\"value\":{\"action\":2},\"callback\":\"onScan\"}");
        // In this variant a command goes out as text: a one-character mark, then JSON. The page's
        // action 2 is sent as command 1.
        assertEquals("1{\"command\":1}", new String(characteristic.getValue()));
        // the client reads the characteristic: it is answered the packet sent
        client.onCharacteristicReadRequest(device, 3, 0, characteristic);
        List<byte[]> responses = shadowOf(gattServer).getResponses();
        assertEquals("1{\"command\":1}", new String(responses.get(responses.size() - 1)));
        // a payload cut short is dropped
        writeJson(client, device, characteristic, "{\"command\":2,\"result\"");
        writeJson(client, device, characteristic, "{\"command\":2,\"result\":0,\"accessPoint\":{\"ssid\":\"Home\"}}");
        assertTrue(answer(page), answer(page).startsWith("onScan({\"command\":2,\"result\":0,\"accessPoint\":{\"ssid\":\"Home\""));

        // the credentials go in packets, the last one marked "3"
        call(page, "{\"call\":\"BleServer\",\"value\":{\"action\":3,\"ssid\":\"Home\",\"security\":2,\"key\":\"pw\"},\"callback\":\"onConnect\"}");
        // Only the last packet stays in the characteristic, so only that one is checked: its mark
        // and its ending with the password.
        String last = new String(characteristic.getValue());
        assertTrue(last, last.startsWith("3") && last.endsWith("\"password\":\"pw\"}}"));
        writeJson(client, device, characteristic, "{\"command\":3,\"result\":1}");
        // Result 1 reaches the page as the bare number.
        assertEquals("onConnect(1);", answer(page));
        // a password of non-ASCII letters: the packets are cut by bytes, at most 20 each
        call(page, "{\"call\":\"BleServer\",\"value\":{\"action\":3,\"ssid\":\"Home\",\"security\":2,\"key\":\"" + "\u00e4".repeat(20) + "\"},\"callback\":\"onConnect\"}");
        assertTrue(characteristic.getValue().length <= 20);

        // No callback is given here; the stop is reported through onServer, the callback of the
        // start call.
        call(page, "{\"call\":\"BleServer\",\"value\":{\"action\":0}}");
        assertEquals("1{\"command\":0}", new String(characteristic.getValue()));
        assertEquals("onServer(0);", answer(page));
        // Stopping also closes the GATT server itself.
        assertTrue(shadowOf(gattServer).isClosed());
        server.stop();
    }

    private static void writeJson(BluetoothGattServerCallback client, BluetoothDevice device, BluetoothGattCharacteristic characteristic, String json) {
        // One write holding the whole UTF-8 text, with request id 2, at offset 0 and with
        // responseNeeded true. The looper is then idled so posted work runs before the caller
        // asserts.
        client.onCharacteristicWriteRequest(device, 2, characteristic, false, true, 0, json.getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The client writes one packet to the server's characteristic. */
    private static void write(BluetoothGattServerCallback client, BluetoothDevice device, BluetoothGattCharacteristic characteristic, int... bytes) {
        // Each int is narrowed to a byte, so 0xAA wraps to a negative byte and -60 stays -60.
        // Taking ints lets callers mix hex, binary and chars without casts.
        byte[] packet = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        // Request id 1 with responseNeeded false, unlike writeJson.
        client.onCharacteristicWriteRequest(device, 1, characteristic, false, false, 0, packet);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, not its superclasses. A field
        // declared higher up, or misnamed, throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
