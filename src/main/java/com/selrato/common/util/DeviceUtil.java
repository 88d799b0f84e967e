/*
 * Wraps Android device services and file access in static helpers: API-level and screen-size
 * checks, Wi-Fi connection state, vibration, the external storage path, asset listing, and
 * whole-file read, write and copy. The file helpers are layered: file2str decodes the bytes
 * file2data returns, and str2file encodes a string for data2file. Both data methods use the app's
 * private files area when a Context is given and treat the name as a filesystem path when it is
 * null. Failures are logged or swallowed and come back as null, an empty string or false rather
 * than exceptions.
 */
package com.selrato.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.view.Display;
import android.view.WindowManager;

import com.selrato.common.ApiHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * ハードウェアをWrapして、ハードウェア固有の機能をカプセル化するクラス
 */
public final class DeviceUtil {

    /**
     * Honeycomb以降かどうかを判定する
     *
     * @return Honeycomb以降の場合はtrue、未満はfalseを返す
     */
    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * HoneyCombのTabletで動作しているかを判定する
     *
     * @param context Context
     * @return HoneyCombのTabletで動作している場合はtrue、それ以外はfalseを返す
     */
    public static boolean isHoneycombTablet(final Context context) {
        // The mask keeps only the screen size class from screenLayout, so a large but not xlarge
        // screen, or any device below Honeycomb, gives false.
        return isHoneycomb()
                && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * @param context context
     * @return Wi-Fi通信状態フラグ
     */
    public static boolean isWifiEnabled(final Context context) {
        // A null Context reports false without touching the system service.
        if (context == null) {
            return false;
        }
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi being switched on is not enough: the state must be enabled and the connection must
        // have an SSID and a non-zero IP address, which holds once the device has joined a network
        // and been given an address.
        if (wifiManager.isWifiEnabled()) {
            final WifiInfo info = wifiManager.getConnectionInfo();
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
                    && info.getSSID() != null && info.getIpAddress() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vibratorを実行する。
     * 単位：ミリ秒
     *
     * @param context          Context
     * @param milliseconds long
     */
    public static void vibrate(final Context context, final long milliseconds) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    /**
     * SDカードのパスを返却する
     *
     * @return String SDカードマウントパス
     */
    public static String getSdcardPath() {
        final String state = Environment.getExternalStorageState();
        final File file = Environment.getExternalStorageDirectory();
        String ret = null;
        // Only a writable mount yields a path; a read-only mount, an absent card or any other
        // state returns null, so callers check for null before use.
        if (state.equals(Environment.MEDIA_MOUNTED) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            ret = file.toString();
        }

        return ret;
    }

    /**
     * Lists the names under dir in the app's assets; any failure is logged and gives null rather
     * than an exception.
     */
    public static String[] getAssetFileList(final Context context, final String dir) {
        String[] ret = null;
        try {
            final AssetManager assetManager = context.getAssets();
            ret = assetManager.list(dir);
        } catch (Exception e) {
            LogUtil.e("error", "getAssetFileList", e);
        }
        return ret;
    }

    /**
     * アプリのfileをreadして文字列として返す
     *
     * @param context  Context
     * @param filename String
     * @return String
     */
    public static String file2str(final Context context, final String filename) {
        String ret;

        byte[] buffer = file2data(context, filename);
        // A null from file2data, for a missing or unreadable file, becomes an empty string, so an
        // empty string covers both an empty file and a failed read.
        if (buffer == null) {
            ret = "";
        } else {
            // Decodes with the platform default charset, the same one str2file encodes with, so a
            // round trip gives back the same text.
            ret = new String(buffer);
        }

        return ret;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks and returns its bytes, or null on any
     * failure after logging it.
     */
    public static byte[] file2data(final Context context, final String filename) {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        byte[] buffer = new byte[1024];
        byte[] ret = null;
        try {
            // With a Context the name resolves in the app's private files directory; without one
            // it is opened as a filesystem path.
            if (context != null) {
                in = context.openFileInput(filename);
            } else {
                final File file = new File(filename);
                in = new FileInputStream(file);
            }
            out = new ByteArrayOutputStream();
            int len;
            // Copies until read reports end of stream with -1; a 1500-byte file takes one full
            // chunk and then one of 476 bytes.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            // Taken only once the copy and both closes have succeeded, so any failure before this
            // leaves ret null.
            ret = out.toByteArray();

        } catch (Exception e) {
            LogUtil.e("DeviceUtil", "Fail to open file:" + filename, e);
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e1) {
                LogUtil.e("DeviceUtil", "Fail to open file:" + filename, e1);
            }
        }

        return ret;
    }

    public static boolean str2file(final Context context, final String str, final String filename) {
        return data2file(context, str.getBytes(), filename);
    }

    /**
     * Writes data in full, replacing earlier content, to the private files area when context is
     * set or to the path otherwise; returns true only when write and close both succeed, and false
     * after a quiet close on any failure.
     */
    public static boolean data2file(final Context context, final byte[] data, final String filename) {
        boolean ret = false;
        OutputStream out = null;
        try {
            if (context != null) {
                // MODE_PRIVATE replaces any existing file.
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            } else {
                final File file = new File(filename);
                // FileOutputStream without the append flag truncates an existing file, matching
                // MODE_PRIVATE in the other branch.
                out = new FileOutputStream(file);
            }
            out.write(data, 0, data.length);
            out.close();
            ret = true;
        } catch (Exception e) {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e1) {
                // do nothing.
            }
        }
        return ret;
    }

    /**
     * fileを上書きコピーするメソッド
     *
     * @param srcFile  File
     * @param distFile File
     * @return boolean
     */
    public static boolean copyFile(final File srcFile, final File distFile) {
        boolean ret = false;
        // An existing destination is deleted first; if that fails the method returns false before
        // opening either file.
        if (distFile.exists()) {
            if (!distFile.delete()) {
                LogUtil.e("DeviceUtil", "can't delete dist file for overwrite");
                return ret;
            }
        }

        try {
            FileChannel srcChannel = new FileInputStream(srcFile).getChannel();
            FileChannel dstChannel = new FileOutputStream(distFile).getChannel();
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
            srcChannel.close();
            dstChannel.close();
            ret = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // True only after both channels close; a missing source or any I/O error is printed and
        // gives false.
        return ret;
    }

    @SuppressLint("NewApi")
    public static Point getDisplaySize(final Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        final Point size = new Point();
        // getSize is used where ApiHelper reports it available, otherwise the older width and
        // height getters; either way the Point holds the default display's width and height.
        if (ApiHelper.HAS_GET_SIZE) {
            display.getSize(size);
        } else {
            size.set(display.getWidth(), display.getHeight());
        }

        return size;
    }

    /**
     * 表示のサイズを取得する。
     *
     * @param activity アクティビティ
     * @return サイズ
     */
    @SuppressLint("NewApi")
    public static Point getDisplaySize(final Activity activity) {
        final Display display = activity.getWindowManager().getDefaultDisplay();

        final Point size = new Point();
        // Same choice as the Context overload, but made by an API level check against
        // HONEYCOMB_MR2 and using the activity's own window manager.
        if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB_MR2)) {
            display.getSize(size);
        } else {
            size.set(display.getWidth(), display.getHeight());
        }

        return size;
    }

}
