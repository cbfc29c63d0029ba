/*
 * Implements a React Native module, registered under the name ThermalPrinter, that builds an
 * ESC/POS byte stream and sends it to a paired Bluetooth printer. printFromJSON reads a JSON array
 * of items and handles each by type. Text items become size and alignment commands followed by the
 * raw text. Logo, image, Qr and arabic items are drawn onto bitmaps, and decodeBitmap turns those
 * into GS v 0 raster commands. printOut then opens an RFCOMM socket to the given address and
 * writes the whole buffer in timed chunks. Errors reach JavaScript through the static
 * callback_method, so each entry point stores its callback before calling printOut.
 * getPairedDevices lists bonded devices, and getBase64String returns an image as JPEG Base64.
 */
package com.zenlanex.hazmi;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the context, every print-related value here is static, so the adapter, device, socket
 * and callback are shared by all instances and replaced on each call.
 */
public class BlueToothPrinter extends ReactContextBaseJavaModule {

    /**
     * Used only by getBase64String to reach the content resolver; the other methods go through
     * getReactApplicationContext().
     */
    private final ReactApplicationContext reactContext;

    /**
     * These select one of cc, bb, bb2 or bb3 in SetFormatting and printText, and a pixel text size
     * from 22 to 28 for arabic items. getConstants exports them to JavaScript.
     */
    public static final int FONT_NORMAL = 0;
    public static final int FONT_BOLD_AND_NORMAL_SIZE = 1;
    public static final int FONT_BOLD_AND_MEDIUM_SIZE = 2;
    public static final int FONT_BOLD_AND_LARGE_SIZE = 3;

    public static final byte LF = 0x0A;
    public static final byte FF = 0x0C;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * Always the first argument passed to callback_method, followed by a message string.
     */
    public static final int STATUS_COMPLETED = 0;
    public static final int STATUS_ERROR = 1;

    /**
     * Holds the callback of the most recent entry point. printOut reports its errors through it,
     * so printOut must only run after the caller has assigned it.
     */
    public static Callback callback_method = null;

    /**
     * Sent as the error message after the enable-Bluetooth dialog has been launched, so JavaScript
     * can compare it with the exported constant and retry later.
     */
    public static String BT_TURNED_ON = "BT_TURNED_ON";

    /**
     * The adapter, device and socket are overwritten on each printOut and only used within that
     * call.
     */
    public static BluetoothAdapter bluetoothAdapter = null;
    public static BluetoothDevice chosen_printer = null;
    public static BluetoothSocket bt_socket = null;
    /**
     * Reassigned at the start of every printOut and used as the second socket UUID when the
     * device's own UUID cannot be used.
     */
    public static UUID DEFAULT_UUID = null;

    public static int REQUEST_ENABLE_BT = 1122;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * printText encodes its message with this charset before sending it.
     */
    private static final Charset ISO = Charset.forName("ISO-8859-6");

    public static final byte[] ESC_ALIGN_LEFT = new byte[] { 0x1b, 'a', 0x00 };
    public static final byte[] ESC_ALIGN_RIGHT = new byte[] { 0x1b, 'a', 0x02 };
    public static final byte[] ESC_ALIGN_CENTER = new byte[] { 0x1b, 'a', 0x01 };
    /**
     * An ESC D command that sets horizontal tab stops at columns 20 and 28, with 0 ending the
     * list.
     */
    public static final byte[] ESC_HORIZONTAL_CENTERS = new byte[] { 0x1b, 'D', 20, 28, 0 };

    /**
     * Setting HT position is cancelled
     */
    public static final byte[] ESC_CANCEL_HORIZONTAL_CENTERS = new byte[] { 0x1b, 0x44, 0x00 };

    /**
     * Printing and paper
     */
    public static final byte[] ESC_ENTER = new byte[] { 0x1B, 0x4A, 0x40 };

    public static byte[] FEED_LINE = { LF };
    /**
     * Index i holds the 4-bit binary form of i. A matching entry's index is therefore the nibble's
     * value, and the same index in hexStr gives its hex digit.
     */
    private static String[] binaryArray = { "0000", "0001", "0010", "0011",
            "0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011",
            "1100", "1101", "1110", "1111" };
    /**
     * charToByte and myBinaryStrToHexString both map a hex digit to its value through its position
     * in this string.
     */
    private static String hexStr = "0123456789ABCDEF";

    // command set
    public static byte[] cc = new byte[]{0x1B,0X21,0X03};  // 0- normal size text
    /**
     * All four size constants are ESC ! n print-mode commands that differ only in n. One of them
     * is written before the text it affects.
     */
    public static byte[] bb = new byte[]{0x1B,0X21,0X08};  // 1- only bold text
    public static byte[] bb2 = new byte[]{0x1B,0X21,0X20}; // 2- bold with medium text
    public static byte[] bb3 = new byte[]{0x1B,0X21,0X10}; // 3- bold with large text

    /**
     * Logo and image items are scaled to this width, with height capped here, then drawn 80 px
     * from the left on a white canvas. The raster is therefore 280 dots wide.
     */
    public static int IMAGE_WIDTH = 200; // in px
    public static int IMAGE_HEIGHT = 200; // in px
    public static int IMAGE_PADDING = 80;  // in px

    /**
     * Qr items are stretched to exactly 200 by 200 px and drawn after the same 80 px white margin.
     */
    public static int IMAGE_WIDTH_qr = 200; // in px
    public static int IMAGE_HEIGHT_qr = 200; // in px
    public static int IMAGE_PADDING_qr =  80;  // in px

    /**
     * The whole set is requested together whenever BLUETOOTH_SCAN is not granted on Android 12 or
     * later.
     */
    private static String[] PERMISSIONS_LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_PRIVILEGED
    };

    public BlueToothPrinter(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * React Native exposes these entries to JavaScript as constants of the module, including the
     * alignment byte arrays.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("ALIGN_LEFT", ALIGN_LEFT);
        constants.put("ALIGN_CENTER", ALIGN_CENTER);
        constants.put("ALIGN_RIGHT", ALIGN_RIGHT);
        constants.put("FONT_NORMAL", FONT_NORMAL);
        constants.put("FONT_BOLD_AND_NORMAL_SIZE", FONT_BOLD_AND_NORMAL_SIZE);
        constants.put("FONT_BOLD_AND_MEDIUM_SIZE", FONT_BOLD_AND_MEDIUM_SIZE);
        constants.put("FONT_BOLD_AND_LARGE_SIZE", FONT_BOLD_AND_LARGE_SIZE);
        constants.put("ESC_ALIGN_LEFT", ESC_ALIGN_LEFT);
        constants.put("ESC_ALIGN_CENTER", ESC_ALIGN_CENTER);
        constants.put("ESC_ALIGN_RIGHT", ESC_ALIGN_RIGHT);
        constants.put("LF", LF);
        constants.put("STATUS_COMPLETED", STATUS_COMPLETED);
        constants.put("STATUS_ERROR", STATUS_ERROR);
        constants.put("BT_TURNED_ON", BT_TURNED_ON);
        return constants;
    }

    /**
     * Starts the system dialog asking the user to enable Bluetooth. FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from the application context rather than an Activity.
     * The method does not wait for the user's answer.
     */
    public void turnBluetoothON() {
        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(i);
    }

    /**
     * Opens the system Bluetooth settings screen, with FLAG_ACTIVITY_NEW_TASK for the same reason
     * as turnBluetoothON.
     */
    @ReactMethod
    public void launchBluetoothSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }

    /**
     * Reports the bonded devices as one string built from each PairedDevice's toString. The
     * callback receives either STATUS_COMPLETED with that list or STATUS_ERROR with a message.
     */
    @ReactMethod
    public void getPairedDevices(Callback success) {
        callback_method = success;
        int permissionBluetooth = ActivityCompat.checkSelfPermission(getCurrentActivity(),
        Manifest.permission.BLUETOOTH_SCAN);
        // This check applies on Android 12 (API S) and later, or on an S preview build.
        // requestPermissions is asynchronous, so the code below runs at once without waiting for
        // the user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            || "S".equals(Build.VERSION.CODENAME)) {
            if (permissionBluetooth != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                getCurrentActivity(),
                PERMISSIONS_LOCATION,
                1
                );
            }
        }
        try {
            // getDefaultAdapter returns null on hardware without Bluetooth, which is reported as
            // an error.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (bluetoothAdapter == null) {
                callback_method.invoke(STATUS_ERROR, "Bluetooth not available in this phone.");
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    // When Bluetooth is off, the enable dialog is shown and the call ends with
                    // BT_TURNED_ON; no device list is returned in that case.
                    turnBluetoothON();
                    callback_method.invoke(STATUS_ERROR, BT_TURNED_ON);
                } else {

                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    String list = "[";
                    boolean hasPaired = false;
                    for (BluetoothDevice bt : pairedDevices) {
                        PairedDevice item = new PairedDevice(bt.getName(), bt.getAddress());
                        // Each entry is followed by a comma. With two devices A and B the string
                        // becomes "[A,B," before the trim and "[A,B]" after it.
                        list += item.toString() + ",";
                        hasPaired = true;
                    }

                    // The trim runs only when at least one device was added, so with no bonded
                    // devices the result is "[]".
                    if (hasPaired) {
                        list = list.substring(0, list.length() - 1);
                    }

                    list += "]";
                    callback_method.invoke(STATUS_COMPLETED, list);
                }
            }

        } catch (Exception ex) {
            // Any exception from the block above gets the same message as a phone without
            // Bluetooth.
            callback_method.invoke(STATUS_ERROR, "Bluetooth not available in this phone.");
        }

    }

    /**
     * Connects to the device at mac, sends bytes and two trailing line feeds, then closes the
     * socket. It returns true on success. On every failure path it invokes callback_method with
     * STATUS_ERROR and returns false. synchronized stops two prints on this instance from sharing
     * the static socket at the same time.
     */
    public synchronized boolean printOut(String mac, byte[] bytes, boolean fastPrint) throws Exception {
        DEFAULT_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");
        int permissionBluetooth = ActivityCompat.checkSelfPermission(getCurrentActivity(),
        Manifest.permission.BLUETOOTH_SCAN);
        // As in getPairedDevices, the permission request does not block the connection attempt
        // that follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            || "S".equals(Build.VERSION.CODENAME)) {
            if (permissionBluetooth != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                getCurrentActivity(),
                PERMISSIONS_LOCATION,
                1
                );
            }
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            callback_method.invoke(STATUS_ERROR, "Bluetooth not available in this phone.");
            return false;
        } else {
            if (!bluetoothAdapter.isEnabled()) {
                turnBluetoothON();
                callback_method.invoke(STATUS_ERROR, BT_TURNED_ON);
                return false;
            } else {
                // getRemoteDevice is outside any try here. An invalid address throws to the
                // caller, whose own catch reports it.
                chosen_printer = bluetoothAdapter.getRemoteDevice(mac);

                try {
                    // Uses the first service UUID the device reports. If getUuids() returns null
                    // or an empty array, this line throws and the fixed UUID below is tried.
                    UUID uuid = chosen_printer.getUuids()[0].getUuid();
                    // An insecure RFCOMM socket does not require an authenticated link key for the
                    // connection.
                    bt_socket = chosen_printer.createInsecureRfcommSocketToServiceRecord(uuid);
                } catch (Exception e1) {
                    try {
                        // This is the second attempt, using the fixed UUID stored at the top of
                        // this method, and is made only when reading the reported UUID or creating
                        // the socket for it throws.
                        bt_socket = chosen_printer.createInsecureRfcommSocketToServiceRecord(DEFAULT_UUID);
                    } catch (Exception e2) {
                        // Reached only when creating the socket fails for both the reported UUID
                        // and DEFAULT_UUID.
                        callback_method.invoke(STATUS_ERROR, "Printer appears to be unsupported.");
                        return false;
                    }
                }


                // An ongoing discovery scan slows down a Bluetooth connection, so it is cancelled
                // before connect.
                bluetoothAdapter.cancelDiscovery();

                try {

                    try {
                    bt_socket.connect();
                    }catch (IOException eConnectException) {
                        // fall back to a socket on RFCOMM channel 1
                        bt_socket.close();
                        // createRfcommSocket is not part of the public BluetoothDevice API, so it
                        // is looked up by name through reflection. Any failure here is caught by
                        // the outer catch.
                        bt_socket = (BluetoothSocket) chosen_printer.getClass().getMethod("createRfcommSocket", int.class).invoke(chosen_printer, 1);
                        bt_socket.connect();
                    }
                    OutputStream opstream = bt_socket.getOutputStream();

                    // Data is sent in flushed chunks with a pause after each one. Fast mode uses
                    // 150-byte chunks and 20 ms pauses; otherwise 100-byte chunks and 100 ms
                    // pauses are used.
                    if(fastPrint){
                        int countToPrint = 150;
                        int sleepTime = 20;
                        int bytesLen = bytes.length;
                        // For 320 bytes in fast mode, the writes are 150, 150 and the last 20
                        // bytes (320 - 300), which adds about 60 ms of pauses in total.
                        for (int i=0;i<bytesLen;i+=countToPrint) {
                            if(i+countToPrint<=bytesLen){
                                opstream.write(bytes, i, countToPrint);
                            }else{
                                opstream.write(bytes, i, bytesLen-i);
                            }
                            opstream.flush();
                            TimeUnit.MILLISECONDS.sleep(sleepTime);
                        }
                    }else{
                        int countToPrint = 100;
                        int sleepTime = 100;
                        int bytesLen = bytes.length;
                        for (int i=0;i<bytesLen;i+=countToPrint) {
                            if(i+countToPrint<=bytesLen){
                                opstream.write(bytes, i, countToPrint);
                            }else{
                                opstream.write(bytes, i, bytesLen-i);
                            }
                            opstream.flush();
                            TimeUnit.MILLISECONDS.sleep(sleepTime);
                        }
                    }

                    // Two line feeds after the payload advance the paper past the last printed
                    // line.
                    opstream.write(LF);
                    opstream.write(LF);
                    opstream.flush();
                    //printing  done
                    bt_socket.close();
                    opstream.close();
                    return true;

                } catch (Exception e) {
                    // Connect, write and sleep failures all end here. The socket is closed and
                    // errors from that close are ignored.
                    e.printStackTrace();
                    try {
                        bt_socket.close();
                    } catch (Exception e3) {
                    }
                    callback_method.invoke(STATUS_ERROR, "Printer appears to be busy or OFF. Please try after restarting your printer.");
                    return false;
                }
            }
        }

    }

    /**
     * Item objects need a type field: "logo", "image", "Qr", "text" or "arabic". Other types are
     * skipped. Every item's bytes go into one buffer that is sent with a single printOut call, so
     * a failure in any item stops the whole print.
     */
    @ReactMethod
    public void printFromJSON(String json, String mac, String printerName, Callback success) throws Exception {
        // padding is true only when printerName equals exactly "BlueTooth Printer". It is passed
        // to SetFormatting and also used as printOut's fastPrint flag.
        boolean padding = printerName.equals("BlueTooth Printer");
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            callback_method = success;

            AssetManager assetManager = getReactApplicationContext().getAssets();
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String type = jsonObject.getString("type");

                if (type.equals("logo") || type.equals("image")){
                    InputStream imageStream = null;

                    if (type.equals("logo")) {
                        // The logo is read from the app's assets as logo.bmp, whatever the item's
                        // other fields.
                        imageStream = assetManager.open("logo.bmp");
                    }else if (type.equals("image")){
                        try{
                            String url = jsonObject.getString("url");
                            URL urlObject = new URL(url);
                            imageStream = urlObject.openStream();
                        } catch(IOException e){
                            callback_method.invoke(STATUS_ERROR, "error:Cannot fetch image");
                            // An unreachable image URL ends the call with this error before
                            // anything is sent to the printer.
                            return;
                        }
                    }

                    // If the data cannot be decoded, bmp is null and the getWidth call below
                    // throws. The outer catch reports that as "error in printFromJSON".
                    Bitmap bmp = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                    // 1. resize image maintain ratio

                    int newWidth = IMAGE_WIDTH;
                    int oldWidth = bmp.getWidth();
                    int oldHeight = bmp.getHeight();
                    // The multiplication and division are done in int before Math.round. A 400x300
                    // image gives 200*300/400 = 150. A 100x300 image gives 600, which the cap
                    // below reduces to 200; that image is then stretched to 200 by 200.
                    int newHeight = Math.round((newWidth * oldHeight)/ oldWidth);
                    if(newHeight> IMAGE_HEIGHT){
                        newHeight = IMAGE_HEIGHT;
                    }


                    // With filtering off, scaling uses the nearest pixel, which keeps edges sharp
                    // for the black-and-white threshold in decodeBitmap.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);

                    int totalWidth = newWidth + IMAGE_PADDING;
                    
                    // The canvas is newWidth + 80 = 280 px wide. Its height stays at most 200,
                    // below the 255-row limit decodeBitmap accepts.
                    Bitmap bitmap = Bitmap.createBitmap(totalWidth, newHeight, Bitmap.Config.RGB_565);

                    Canvas canvas = new Canvas(bitmap);
                    // The canvas is filled white first so the 80 px margin becomes 0 bits (no ink)
                    // after decodeBitmap's threshold.
                    canvas.drawARGB(255, 255, 255, 255);
                    canvas.drawBitmap(scaledBitmap, IMAGE_PADDING , 0, null);

                    if(bitmap != null){
                        // 2. write to content
                        outputStream.write(LF);
                        byte[] data = null;
                        try {
                            // Errors from decodeBitmap are swallowed here, leaving data null for
                            // the write below.
                            data = decodeBitmap(bitmap);
                        } catch (Exception e2) {
                        }
                        outputStream.write(data);
                        // print end line
                        outputStream.write(LF);
                    }else{
                        callback_method.invoke(STATUS_ERROR, "error:Image not found");
                        return;
                    }
                } else if (type.equals("Qr")){
                    InputStream imageStream = null;

                    if (type.equals("logo")) {
                        imageStream = assetManager.open("logo.bmp");
                    }else if (type.equals("Qr")){
                        try{
                            String url = jsonObject.getString("url");
                            URL urlObject = new URL(url);
                            imageStream = urlObject.openStream();
                        } catch(IOException e){
                            callback_method.invoke(STATUS_ERROR, "error:Cannot fetch image");
                            return;
                        }
                    }
                    Bitmap bmp = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();

                    // 1. resize image to the fixed QR size


                    int newWidth = IMAGE_WIDTH_qr;
                    int oldWidth = bmp.getWidth();
                    int oldHeight = bmp.getHeight();
                    // For a 300x200 source, this gives 200*200/300 = 133.
                    int newHeight = Math.round((newWidth * oldHeight)/ oldWidth);
                    if(newHeight> IMAGE_HEIGHT){
                        newHeight = IMAGE_HEIGHT;
                    }


                    // The QR image is always stretched to IMAGE_HEIGHT_qr, whatever its aspect
                    // ratio, and the canvas is as tall.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, newWidth, IMAGE_HEIGHT_qr, false);
                    // The result is 280 by 200 px, and it is drawn after the 80 px white margin
                    // like the image branch.
                    int totalWidth = newWidth + IMAGE_PADDING_qr;
                    Bitmap bitmap = Bitmap.createBitmap(totalWidth, IMAGE_HEIGHT_qr, Bitmap.Config.RGB_565);

                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawARGB(255, 255, 255, 255);
                    canvas.drawBitmap(scaledBitmap, IMAGE_PADDING_qr , 0, null);

                    if(bitmap != null){
                        // 2. write to content
                        outputStream.write(LF);

                        byte[] data = null;
                        try {
                            data = decodeBitmap(bitmap);
                        } catch (Exception e2) {
                        }
                        outputStream.write(data);
                    }else{
                        callback_method.invoke(STATUS_ERROR, "error:Image not found");
                        return;
                    }

                    // print end line
                    outputStream.write(LF);
                }
                else if (type.equals("text")){
                    // align and size must be present as integers; a missing key throws
                    // JSONException and aborts the whole print.
                    String content = jsonObject.getString("content");
                    int align = jsonObject.getInt("align");
                    int size = jsonObject.getInt("size");
                    SetFormatting(align, size, padding, outputStream);
                    // getBytes() uses the platform default charset, which is UTF-8 on Android. No
                    // line feed is added, so line breaks must come from content.
                    outputStream.write(content.getBytes());
                } else if (type.equals("arabic")){
                    // Arabic text is not sent as characters. It is drawn with Android's text
                    // rendering into a bitmap and printed as a raster image.
                    String content = jsonObject.getString("content");
                    int size = jsonObject.getInt("size");
                    int align = jsonObject.getInt("align");

                    // Sizes 0 to 3 map to 22, 24, 26 and 28 px. Any other value is used directly
                    // as the pixel text size.
                    switch (size) {
                        case FONT_NORMAL:
                            size = 22;
                            break;
                        case FONT_BOLD_AND_NORMAL_SIZE:
                            size = 24;
                            break;
                        case FONT_BOLD_AND_MEDIUM_SIZE:
                            size = 26;
                            break;
                        case FONT_BOLD_AND_LARGE_SIZE:
                            size = 28;
                            break;
                    }

                    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    textPaint.setTextSize(size);

                    float xPos = 0;
                    switch(align) {
                        case ALIGN_LEFT:
                            xPos = 0;
                            break;
                        case ALIGN_CENTER:
                            // The 350 used here is the assumed printable width in pixels. For
                            // example, text measuring 150 px is placed at x = 100 when centred and
                            // x = 200 when right-aligned. Text wider than 350 px gives a negative
                            // x, and is then placed at 0.
                            xPos = (350 - (int) (textPaint.measureText(content) + 0.5f))/2 ;
                            break;
                        case ALIGN_RIGHT:
                            xPos = 350 - (int) (textPaint.measureText(content) + 0.5f);
                            break;
                    }

                    // The baseline sits at -ascent() so the tallest glyphs start at row 0. Adding
                    // the descent gives the total bitmap height.
                    float baseline = -textPaint.ascent(); // ascent() is negative
                    int width = (int) (textPaint.measureText(content) + 0.5f); // round
                    int height = (int) (baseline + textPaint.descent() + 0.5f);

                    // The offset is clamped at 0 so text wider than 350 px is simply drawn from
                    // the left edge.
                    int intXpos = Math.max(0, Math.round(xPos));

                    // The width covers the offset plus the text, so right or centred text keeps
                    // its white space on the left in the raster.
                    Bitmap image = Bitmap.createBitmap(width + intXpos, height, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(image);
                    textPaint.setColor(Color.WHITE);
                    textPaint.setStyle(Paint.Style.FILL);
                    // A new bitmap starts with all pixels zero, which is black in RGB_565, so it
                    // is painted white before the text is drawn in black.
                    canvas.drawPaint(textPaint);

                    textPaint.setColor(Color.BLACK);
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(content, intXpos, baseline, textPaint);

                    if(image != null){
                        // 2. write to content
                        byte[] data = null;
                        try {
                            data = decodeBitmap(image);
                        } catch (Exception e2) {
                        }
                        outputStream.write(data);
                    }else{
                        callback_method.invoke(STATUS_ERROR, "error:Image not found");
                        return;
                    }
                }
            }
            
            // printOut reports its own errors through callback_method and returns false, so
            // success is invoked only when it returns true.
            boolean printed = printOut(mac, outputStream.toByteArray(), padding);
            // The buffer is reset after the bytes are copied by toByteArray, so the buffer is
            // never reused after the print.
            outputStream.reset();
            if(printed){
                callback_method.invoke(STATUS_COMPLETED, "Print completed successfully");
            }
        } catch (Exception ex) {
            // JSON errors, missing keys, asset errors and other failures from the loop all arrive
            // here with their message.
            callback_method.invoke(STATUS_ERROR, "error in printFromJSON:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    // Set formatting for text
    public static void SetFormatting(int align, int size, boolean padding, ByteArrayOutputStream outputStream) throws IOException {
        // Set size
        switch (size) {
            // The size command is written before the alignment command. A size outside 0..3 or an
            // align outside 0..2 writes no command for that setting.
            case FONT_NORMAL:
                outputStream.write(cc);
                break;
            case FONT_BOLD_AND_NORMAL_SIZE:
                outputStream.write(bb);
                break;
            case FONT_BOLD_AND_MEDIUM_SIZE:
                outputStream.write(bb2);
                break;
            case FONT_BOLD_AND_LARGE_SIZE:
                outputStream.write(bb3);
                break;
        }
        // Set alignment
        switch (align) {
            case ALIGN_LEFT:
                outputStream.write(ESC_ALIGN_LEFT);
                break;
            case ALIGN_CENTER:
                outputStream.write(ESC_ALIGN_CENTER);
                break;
            case ALIGN_RIGHT:
                outputStream.write(ESC_ALIGN_RIGHT);
                break;
        }
    }

    public void printText(String msg, int size, int align, String mac, Callback success) {
        callback_method = success;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] sizeCommand = null;

            switch (size) {
                case FONT_NORMAL:
                    sizeCommand = cc;
                    break;
                case FONT_BOLD_AND_NORMAL_SIZE:
                    sizeCommand = bb;
                    break;
                case FONT_BOLD_AND_MEDIUM_SIZE:
                    sizeCommand = bb2;
                    break;
                case FONT_BOLD_AND_LARGE_SIZE:
                    sizeCommand = bb3;
                    break;
            }

            try {
                // A size outside 0..3 leaves sizeCommand null. The write then throws a
                // NullPointerException, which this IOException catch does not handle, so the outer
                // catch reports it.
                outputStream.write(sizeCommand);
            } catch (IOException e) {
                e.printStackTrace();
            }

            switch (align) {
                case ALIGN_LEFT:
                    outputStream.write(ESC_ALIGN_LEFT);
                    break;
                case ALIGN_CENTER:
                    outputStream.write(ESC_ALIGN_CENTER);
                    break;
                case ALIGN_RIGHT:
                    outputStream.write(ESC_ALIGN_RIGHT);
                    break;
            }

            // The message is encoded as ISO-8859-6; characters that charset cannot represent are
            // replaced by its substitute byte.
            outputStream.write(msg.getBytes(ISO));
            // The boolean result is ignored; any failure has already been reported by printOut.
            printOut(mac, outputStream.toByteArray(), true);
        } catch (Exception ex) {
            callback_method.invoke(STATUS_ERROR, "error in printText:" + ex.getMessage());
        }

    }

    /**
     * Prints assets/logo.bmp at its original size, centred with ESC a 1, with no scaling or
     * margin.
     */
    public void printPhoto(String mac, Callback success) {
        callback_method = success;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            AssetManager assetManager = getReactApplicationContext().getAssets();
            InputStream imageStream = assetManager.open("logo.bmp");
            Bitmap bmp = BitmapFactory.decodeStream(imageStream);
            imageStream.close();

            if(bmp != null){
                // decodeBitmap returns null for a logo wider than 2040 px or taller than 255 rows.
                // The write of that null then throws, and the outer catch reports it.
                byte[] command = decodeBitmap(bmp);

                outputStream.write(ESC_ALIGN_CENTER);
                outputStream.write(command);
                printOut(mac, outputStream.toByteArray(), true);
            }else{
                callback_method.invoke(STATUS_ERROR, "error:Image not found");
                return;
            }
        } catch (Exception ex) {
            callback_method.invoke(STATUS_ERROR, "error in printText:" + ex.getMessage());
        }
    }

    /**
     * Any imageUri containing "http" is fetched over the network. Other values are parsed as a Uri
     * and read through the content resolver. The promise resolves with JPEG Base64 or rejects with
     * a message.
     */
    @ReactMethod
    public void getBase64String(String imageUri, Promise promise) {
        try {
            Bitmap bitmap;

            if (imageUri.contains("http")) {
                bitmap = getBitmapFromURL(imageUri);
            } else {
                bitmap = MediaStore.Images.Media.getBitmap(this.reactContext.getContentResolver(), Uri.parse(imageUri));
            }

            if (bitmap == null) {
                promise.reject("Error", "Failed to decode Bitmap, uri: " + imageUri);
            } else {
                promise.resolve(bitmapToBase64(bitmap));
            }
        } catch (Error e) {
            promise.reject("Error", "Failed to decode Bitmap: " + e);
            e.printStackTrace();
        } catch (Exception ex) {
            promise.reject("Error", "Exception: " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when the connection or read fails. BitmapFactory also returns null for data it
     * cannot decode, so callers must handle null in both cases.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            // Log exception
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 80. Base64.DEFAULT inserts line breaks into the
     * output string.
     */
    private String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * This is the name under which JavaScript finds the module in NativeModules.
     */
    @Override
    public String getName() {
        return "ThermalPrinter";
    }

    /**
     * Characters not in "0123456789ABCDEF" give indexOf -1, so they become the byte -1 (0xFF).
     * Callers must uppercase their input first.
     */
    private static byte charToByte(char c) {
        return (byte) hexStr.indexOf(c);
    }

    /**
     * Sums all lengths first so one array of the exact size is allocated, then copies each source
     * in list order. For inputs {1,2} and {3} the result is {1,2,3}.
     */
    public static byte[] sysCopy(List<byte[]> srcArrays) {
        int len = 0;
        for (byte[] srcArray : srcArrays) {
            len += srcArray.length;
        }
        byte[] destArray = new byte[len];
        int destLen = 0;
        for (byte[] srcArray : srcArrays) {
            System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
            destLen += srcArray.length;
        }
        return destArray;
    }

    /**
     * Returns null for null or empty input. With an odd length, the last character is dropped
     * because length is rounded down by /2.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // The hex strings from decodeBitmap's header use Integer.toHexString, which produces
        // lowercase digits, so they must be uppercased before charToByte.
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The high nibble is shifted left by 4 and combined with the low one. For "2300" this
            // gives 0x23 then 0x00.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }


    /**
     * Reads only the first 8 characters as two 4-bit groups. For "10100011" it returns "A3". A
     * group with a character other than 0 or 1 matches no entry and adds no digit.
     */
    public static String myBinaryStrToHexString(String binaryStr) {
        String hex = "";
        String f4 = binaryStr.substring(0, 4);
        String b4 = binaryStr.substring(4, 8);
        for (int i = 0; i < binaryArray.length; i++) {
            if (f4.equals(binaryArray[i]))
                hex += hexStr.substring(i, i + 1);
        }
        for (int i = 0; i < binaryArray.length; i++) {
            if (b4.equals(binaryArray[i]))
                hex += hexStr.substring(i, i + 1);
        }
        return hex;
    }

    /**
     * Converts a list of hex strings into one concatenated byte array.
     *
     * @return the concatenated bytes
     */
    public static byte[] hexList2Byte(List<String> list) {
        List<byte[]> commandList = new ArrayList<byte[]>();
        for (String hexStr : list) {
            commandList.add(hexStringToBytes(hexStr));
        }
        return sysCopy(commandList);
    }

    /**
     * Each row string is split into 8-character pieces, and each piece becomes two hex digits. A
     * row of 16 bits therefore yields 4 hex characters.
     */
    public static List<String> binaryListToHexStringList(List<String> list) {
        List<String> hexList = new ArrayList<String>();
        for (String binaryStr : list) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < binaryStr.length(); i += 8) {
                // substring throws if a row's length is not a multiple of 8; decodeBitmap pads
                // every row so this always holds.
                String str = binaryStr.substring(i, i+8);
                String hexString = myBinaryStrToHexString(str);
                sb.append(hexString);
            }
            hexList.add(sb.toString());
        }
        return hexList;

    }
    /**
     * Converts the bitmap into one GS v 0 raster command: an 8-byte header followed by the packed
     * rows, with 1 bits as ink and a row width in whole bytes. It returns null when the width
     * exceeds 255 bytes (2040 px) or the height exceeds 255 rows.
     */
    public static byte[] decodeBitmap(Bitmap bmp) throws Exception {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        List<String> list = new ArrayList<String>(); // Binary conversion of picture
        // k counts whole bytes per row, and j counts the leftover pixels. For a 203 px width, k =
        // 25 and j = 3, so 5 zero bits are padded and each row takes 26 bytes.
        int k = bmpWidth / 8;
        int j = bmpWidth % 8;
        String zeroStr = "";
        if (j > 0) {
            /*
                Pad each row so that the picture width
                becomes a multiple of 8
             */
            for (int i = 0; i < (8 - j); i++) {
                zeroStr = zeroStr + "0";
            }
        }

        // Each image row is read pixel by pixel, left to right, into a string of '0' and '1'.
        for (int i = 0; i < bmpHeight; i++) {
            // Every 8 bits to convert to a hex string
            StringBuffer lineBuffer = new StringBuffer();
            for (int j1 = 0; j1 < bmpWidth; j1++) {
                // Grey scale value
                int color = bmp.getPixel(j1, i);
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                // If every channel exceeds 160 it is White (0), otherwise black (1)
                if (r > 160 && g > 160 && b > 160) {
                    lineBuffer.append("0");
                } else {
                    lineBuffer.append("1");
                }

            }
            if (j > 0) {
                lineBuffer.append(zeroStr);
            }
            list.add(lineBuffer.toString());

        }

        // Every padded row now has a length that is a multiple of 8, which
        // binaryListToHexStringList requires.
        List<String> commandHexList = binaryListToHexStringList(list);

        // GS v 0 header: width in bytes and height in dots, each as a low byte followed by 00
        String hexStr = Integer.toHexString(k);
        // With leftover pixels, the byte count is rounded up, so the 203 px example gives 26,
        // which is hex "1a".
        if (j != 0) {
            hexStr = Integer.toHexString(k + 1);
        }
        // More than two hex digits means a width over 255 bytes, which this one-byte header field
        // cannot hold, so null is returned.
        if (hexStr.length() > 2) {

            return null;
        }
        if (hexStr.length() == 1) {
            hexStr = '0' + hexStr;
        }
        // The appended "00" is the high byte, so widths and heights are encoded as a low byte
        // followed by zero.
        hexStr = hexStr + "00";

        String heightStr = Integer.toHexString(bmpHeight);
        // Heights of 256 rows or more cannot be encoded in the low byte alone, so null is
        // returned.
        if (heightStr.length() > 2) {

            return null;
        }
        if (heightStr.length() == 1) {
            heightStr = '0' + heightStr;
        }
        heightStr = heightStr + "00";

        List<String> commandList = new ArrayList<String>();
        // For a 280 by 150 image, k = 35 and j = 0, so the header is "1D763000" + "2300" + "9600".
        // The packed rows of 35 bytes each follow.
        commandList.add("1D763000" + hexStr + heightStr);
        commandList.addAll(commandHexList);
        // The header and rows are concatenated into one array, so the raster command reaches the
        // printer as a single continuous block.
        return hexList2Byte(commandList);
    }
}
