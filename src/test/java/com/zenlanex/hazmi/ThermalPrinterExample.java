package com.zenlanex.hazmi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: React Native's host cannot run here, so this example does its part under
 * Robolectric (the Android host). It creates and resumes the React context, takes the module from
 * BlueToothPrinterPackage, sets up Robolectric's Bluetooth stand-ins as a paired printer, and
 * calls the module as JavaScript would.
 * Run: mvn test -Dtest=ThermalPrinterExample -Djob=example-job.json [-Dprinter=NAME] [-Dmac=MAC] [-Dimage=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalPrinterExample {

    @Test
    public void run() throws Exception {
        // The path is resolved against the working directory and read as UTF-8. A missing file
        // fails the run before anything starts.
        String job = new String(Files.readAllBytes(Paths.get(System.getProperty("job", "example-job.json"))),
                StandardCharsets.UTF_8);
        String printer = System.getProperty("printer", "BlueTooth Printer");
        String mac = System.getProperty("mac", "00:11:22:33:AA:BB");
        String image = System.getProperty("image");

        // 1. the host's part: the React context over the application, resumed with an Activity
        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);

        // 2. the module as the package creates it
        BlueToothPrinter module = (BlueToothPrinter) new BlueToothPrinterPackage().createNativeModules(context).get(0);
        System.out.println("module: " + module.getName());
        System.out.println("constants: " + module.getConstants());

        // 3. the stand-in printer: adapter on, one bonded serial-port device, a reader on its socket
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The only bonded device, so getPairedDevices lists just this printer.
        shadowOf(adapter).setBondedDevices(Collections.singleton(standInPrinter(adapter, mac, printer)));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = readPrinter(received);

        // 4. the calls, as JavaScript makes them
        module.getPairedDevices(args -> System.out.println("getPairedDevices: " + Arrays.toString(args)));
        module.printFromJSON(job, mac, printer, args -> System.out.println("printFromJSON: " + Arrays.toString(args)));
        // With no socket, the reader never leaves its wait loop, so joining would just stall for
        // 10 s.
        if (BlueToothPrinter.bt_socket != null) {
            reader.join(10000);
        }
        // Files.write does not create directories, so target must already exist.
        Files.write(Paths.get("target", "printer.bin"), received.toByteArray());
        if (image != null) {
            module.getBase64String(image, new PromiseImpl(
                    args -> System.out.println("getBase64String resolved: " + cut(String.valueOf(args[0]))), null) {
                @Override
                public void reject(String code, String message) {
                    System.out.println("getBase64String rejected: " + code + ", " + message);
                }
            });
        }
        module.launchBluetoothSettings();
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        System.out.println("printer received " + received.size() + " bytes (target/printer.bin)");
    }

    /** The adapter's device at mac, named name, reporting the serial-port UUID as a printer does. */
    static BluetoothDevice standInPrinter(BluetoothAdapter adapter, String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        return device;
    }

    /**
     * Starts a thread that waits for the module's next socket and copies all that printOut writes
     * to it into received, until the module closes it.
     */
    static Thread readPrinter(ByteArrayOutputStream received) {
        // Cleared first so the thread waits for the next socket, not one left from an earlier
        // print.
        BlueToothPrinter.bt_socket = null;
        Thread reader = new Thread(() -> {
            try {
                // Polls every 5 ms. If no socket is ever opened, this never ends, which is why the
                // thread is a daemon.
                while (BlueToothPrinter.bt_socket == null) {
                    Thread.sleep(5);
                }
                InputStream sink = shadowOf(BlueToothPrinter.bt_socket).getOutputStreamSink();
                // read() returns -1 only once the module closes the socket, so one thread captures
                // a whole job.
                for (int b = sink.read(); b != -1; b = sink.read()) {
                    received.write(b);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // A daemon thread cannot keep the JVM alive when a job opens no socket.
        reader.setDaemon(true);
        reader.start();
        return reader;
    }

    private static String cut(String text) {
        // Long Base64 output is cut to 40 characters plus its total length, e.g. "...(5000
        // chars)".
        return text.length() > 40 ? text.substring(0, 40) + "... (" + text.length() + " chars)" : text;
    }
}
