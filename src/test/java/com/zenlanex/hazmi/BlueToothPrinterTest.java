package com.zenlanex.hazmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.Settings;
import android.util.Base64;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BlueToothPrinterTest {

    private static final String MAC = "00:11:22:33:AA:BB";
    private static final String FAST_PRINTER = "BlueTooth Printer";

    private Application app;
    private ReactApplicationContext context;
    private BlueToothPrinter module;
    private BluetoothAdapter adapter;
    private HttpServer server;
    /**
     * Holds one entry per callback invocation, with its arguments in call order, so results.get(0)
     * is the first answer a test received.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        context = new ReactApplicationContext(app);
        // Resumes the context with a Robolectric activity, as a React host would, before the
        // module is used.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        module = (BlueToothPrinter) new BlueToothPrinterPackage().createNativeModules(context).get(0);
        // Grants the scan and connect permissions before any Bluetooth call reaches the module.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ThermalPrinterExample.standInPrinter(adapter, MAC, FAST_PRINTER);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        // bt_socket is static and outlives a test, so it is cleared here; the fetch-failure test's
        // null check then sees only its own job.
        BlueToothPrinter.bt_socket = null;

        // Port 0 lets the system choose a free port, and url() reads it back. A path with no
        // context, such as /missing.png, gets an error response.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/photo.png", png(400, 300));
        // The 50x50 QR image is scaled up to 200x200 in the JSON job.
        serve("/qr.png", png(50, 50));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void packageRegistersTheModuleWithItsNameAndConstants() {
        assertEquals(1, new BlueToothPrinterPackage().createNativeModules(context).size());
        assertTrue(new BlueToothPrinterPackage().createViewManagers(context).isEmpty());
        assertEquals("ThermalPrinter", module.getName());
        Map<String, Object> constants = module.getConstants();
        assertEquals(1, constants.get("ALIGN_CENTER"));
        assertEquals(3, constants.get("FONT_BOLD_AND_LARGE_SIZE"));
        assertEquals(1, constants.get("STATUS_ERROR"));
        // LF is exported as a byte, not an int, so the expected value is cast to match.
        assertEquals((byte) 10, constants.get("LF"));
        assertEquals("BT_TURNED_ON", constants.get("BT_TURNED_ON"));
        assertArrayEquals(new byte[] {0x1b, 'a', 0x02}, (byte[]) constants.get("ESC_ALIGN_RIGHT"));
    }

    @Test
    public void launchBluetoothSettingsStartsTheSettingsScreen() {
        module.launchBluetoothSettings();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void getPairedDevicesListsBondedDevicesOrAsksForBluetooth() throws Exception {
        // The quotes in this name check JSON escaping: the re-serialized object must contain them
        // backslash-escaped.
        BluetoothDevice second = ThermalPrinterExample.standInPrinter(adapter, "66:77:88:99:CC:DD", "Kitchen \"2\"");
        // Replaces the bonded set with the setUp printer, fetched again by MAC, plus this second
        // device.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(MAC), second)));
        module.getPairedDevices(this::record);
        assertEquals(0, results.get(0)[0]);
        JSONArray devices = new JSONArray((String) results.get(0)[1]);
        assertEquals(2, devices.length());
        String listed = devices.getJSONObject(0).toString() + devices.getJSONObject(1).toString();
        assertTrue(listed, listed.contains(FAST_PRINTER) && listed.contains(MAC));
        assertTrue(listed, listed.contains("Kitchen \\\"2\\\"") && listed.contains("66:77:88:99:CC:DD"));

        // With the adapter off, the callback gets status 1 and the enable request is started
        // instead of a device list.
        shadowOf(adapter).setEnabled(false);
        module.getPairedDevices(this::record);
        assertArrayEquals(new Object[] {1, "BT_TURNED_ON"}, results.get(1));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());

        // Unsupported Bluetooth is checked after the disabled case and yields a plain message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        module.getPairedDevices(this::record);
        assertArrayEquals(new Object[] {1, "Bluetooth not available in this phone."}, results.get(2));
    }

    @Test
    public void printFromJSONSendsEveryItemInOneJob() throws Exception {
        // One item of each type: text with alignment and size, the built-in logo, Arabic text
        // drawn as an image, and two fetched images.
        String json = "[{\"type\":\"text\",\"content\":\"Hi\\n\",\"align\":1,\"size\":3},"
                + "{\"type\":\"logo\"},"
                + "{\"type\":\"arabic\",\"content\":\"\u0634\u0643\u0631\u0627\",\"align\":0,\"size\":1},"
                + "{\"type\":\"image\",\"url\":\"" + url("/photo.png") + "\"},"
                + "{\"type\":\"Qr\",\"url\":\"" + url("/qr.png") + "\"}]";
        byte[] sent = print(() -> module.printFromJSON(json, MAC, FAST_PRINTER, this::record));

        assertArrayEquals(new Object[] {0, "Print completed successfully"}, results.get(0));
        // The size command 1B 21 carries 0x10 for size 3, then 1B 61 01 sets alignment 1. The
        // content follows unchanged, including its newline.
        assertArrayEquals(new byte[] {0x1B, 0x21, 0x10, 0x1B, 'a', 0x01, 'H', 'i', '\n'}, Arrays.copyOf(sent, 9));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(24);
        // Reproduces the Arabic raster size expected from the module: text width and
        // ascent-plus-descent height at text size 24, each rounded to the nearest pixel, with
        // width rounded up to whole bytes. For the other images, 200 px plus 80 px padding gives
        // 280 px, which is 35 bytes.
        int arabicWidth = (int) (paint.measureText("\u0634\u0643\u0631\u0627") + 0.5f);
        int arabicHeight = (int) (-paint.ascent() + paint.descent() + 0.5f);
        // logo 96x48 and photo 400x300 scale to 200 wide, the Qr to 200x200; all get 80 px padding
        assertEquals(Arrays.asList("35x100", (arabicWidth + 7) / 8 + "x" + arabicHeight, "35x150", "35x200"),
                rasters(sent));
        // The job ends with two line feeds.
        assertEquals('\n', sent[sent.length - 1]);
        assertEquals('\n', sent[sent.length - 2]);
    }

    @Test
    public void printFromJSONStopsWhenAnImageCannotBeFetched() throws Exception {
        String json = "[{\"type\":\"text\",\"content\":\"Hi\",\"align\":0,\"size\":0},"
                + "{\"type\":\"image\",\"url\":\"" + url("/missing.png") + "\"}]";
        // The image URL is not served, so the job fails on that item.
        module.printFromJSON(json, MAC, FAST_PRINTER, this::record);
        assertArrayEquals(new Object[] {1, "error:Cannot fetch image"}, results.get(0));
        // The text item before the failing image must not leave a socket behind in bt_socket.
        assertNull(BlueToothPrinter.bt_socket);
    }

    @Test
    public void printTextSendsFormattingAndTheMessageInArabicCharset() throws Exception {
        byte[] sent = print(() -> module.printText("Total \u0628", BlueToothPrinter.FONT_BOLD_AND_MEDIUM_SIZE,
                BlueToothPrinter.ALIGN_RIGHT, MAC, this::record));
        // 0x20 is FONT_BOLD_AND_MEDIUM_SIZE, 1B 61 02 is ALIGN_RIGHT, and the Arabic letter is
        // encoded as the single byte 0xC8. Two line feeds follow.
        assertArrayEquals(new byte[] {0x1B, 0x21, 0x20, 0x1B, 'a', 0x02, 'T', 'o', 't', 'a', 'l', ' ', (byte) 0xC8,
                '\n', '\n'}, sent);
        // A successful printText invokes no callback.
        assertTrue(results.isEmpty());
    }

    @Test
    public void printPhotoSendsTheLogoCentredAtItsOwnSize() throws Exception {
        byte[] sent = print(() -> module.printPhoto(MAC, this::record));
        assertArrayEquals(new byte[] {0x1B, 'a', 0x01}, Arrays.copyOf(sent, 3));
        assertEquals(Arrays.asList("12x48"), rasters(Arrays.copyOfRange(sent, 3, sent.length)));
        // The expected length is 3 alignment bytes, an 8-byte raster header, 12 bytes per row
        // times 48 rows, and 2 trailing bytes: 589 in all.
        assertEquals(3 + 8 + 12 * 48 + 2, sent.length);
    }

    @Test
    public void getBase64StringResolvesAJpegOrRejects() {
        List<String> answers = new ArrayList<>();
        // Resolve goes through the callback with args[0]; reject is overridden so that only the
        // code is recorded.
        PromiseImpl promise = new PromiseImpl(args -> answers.add((String) args[0]), null) {
            @Override
            public void reject(String code, String message) {
                answers.add("rejected " + code);
            }
        };
        module.getBase64String(url("/photo.png"), promise);
        byte[] jpeg = Base64.decode(answers.get(0), Base64.DEFAULT);
        // FF D8 is the JPEG start marker, so the answer is a JPEG, not the served PNG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The decoded image keeps its 400x300 source size.
        assertEquals(400, decoded.getWidth());
        assertEquals(300, decoded.getHeight());

        module.getBase64String(url("/missing.png"), promise);
        // A failed fetch rejects with the code "Error".
        assertEquals("rejected Error", answers.get(1));
    }

    @Test
    public void decodeBitmapSetsABitForEachDarkPixelAndPadsRows() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        // Gray 161 in every channel stays light, while a single channel at 160 makes a pixel dark.
        // Row 0 therefore reads 1,0,1,1,1 in its first five bits, which is 0xB8.
        bitmap.setPixel(1, 0, Color.rgb(161, 161, 161));
        bitmap.setPixel(2, 0, Color.rgb(160, 255, 255));
        bitmap.setPixel(3, 0, Color.rgb(255, 160, 255));
        bitmap.setPixel(4, 0, Color.rgb(255, 255, 160));
        // Pixel 9 is bit 1 of the second byte in row 1, so that byte is 0x40. Each row of 10
        // pixels takes 2 bytes, the last 6 bits being padding.
        bitmap.setPixel(9, 1, Color.BLACK);
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0x00, 0x02, 0x00, 0x02, 0x00,
                (byte) 0xB8, 0x00, 0x00, 0x40}, BlueToothPrinter.decodeBitmap(bitmap));
        // A bitmap 256 rows high gives null.
        assertNull(BlueToothPrinter.decodeBitmap(Bitmap.createBitmap(8, 256, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void hexAndBinaryHelpersConvertDigits() {
        assertNull(BlueToothPrinter.hexStringToBytes(null));
        // Both null and empty input give null.
        assertNull(BlueToothPrinter.hexStringToBytes(""));
        // Two hex digits make one byte, read case-insensitively.
        assertArrayEquals(new byte[] {0x1D, 0x76}, BlueToothPrinter.hexStringToBytes("1d76"));
        // 1010 becomes A and 0011 becomes 3, in upper case.
        assertEquals("A3", BlueToothPrinter.myBinaryStrToHexString("10100011"));
    }

    private interface Job {
        void run() throws Exception;
    }

    /** Runs a print job while another thread reads what reaches the printer's socket. */
    private byte[] print(Job job) throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = ThermalPrinterExample.readPrinter(received);
        job.run();
        // The reader finishes when the module closes the socket; the 10-second join bounds the
        // wait if it never does.
        reader.join(10000);
        return received.toByteArray();
    }

    /** The width in bytes and height of each GS v 0 raster, in order. */
    private static List<String> rasters(byte[] sent) {
        List<String> found = new ArrayList<>();
        // Reads only the low bytes of width and height, which is enough for images under 256 rows.
        for (int i = 0; i + 8 <= sent.length; i++) {
            if (sent[i] == 0x1D && sent[i + 1] == 0x76 && sent[i + 2] == 0x30 && sent[i + 3] == 0) {
                int width = sent[i + 4] & 0xff;
                int height = sent[i + 6] & 0xff;
                found.add(width + "x" + height);
                // The loop's i++ adds one more, so the scan resumes right after the 8-byte header
                // and width*height data bytes.
                i += 7 + width * height;
            }
        }
        return found;
    }

    private void record(Object... args) {
        results.add(args);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // The length is sent up front, so the body must be exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** A white PNG with a black square in its middle half. */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // For 400x300 the square covers x 100 to 299 and y 75 to 224.
        for (int y = height / 4; y < height * 3 / 4; y++) {
            for (int x = width / 4; x < width * 3 / 4; x++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
