/*
 * Gives the rest of the app one place for file-path rules, position-coded file names, unpacking
 * zipped pages, stream copying and small map, bitmap and screen calculations. getFilepath places a
 * downloaded object's file by content type. getFileName writes the position-coded name that
 * FILE_POSITION parses back in getLatLngFromFileName. copyStream does the byte copying for
 * copyFile and unzip, and its close rules let unzip walk every zip entry through one stream.
 */
package dranofen.infodesk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import dranofen.infodesk.Settings;

/**
 * Helpers for file names, paths, distances, bitmaps and the screen.
 */
public class Utilities {

    /**
     * "<lat>_<lng>h<datetime><ext>", as getFileName writes it and MainActivity.StartRecording reads it.
     */
    private static final Pattern FILE_POSITION = Pattern.compile("([-+]?\\d+(?:\\.\\d+)?(?:E-?\\d+)?)_([-+]?\\d+(?:\\.\\d+)?(?:E-?\\d+)?)h");

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // The digest is read as a positive BigInteger and zero-padded to 32 hex digits, so a
            // digest that starts with a zero byte still gives a full-length string.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            // Java platforms must provide MD5 and UTF-8, so this is not expected to run; it only
            // turns the checked exceptions into an unchecked one.
            throw new RuntimeException(e);
        }
    }

    /**
     * Local path of an object's file by content type: 1 audio, 2 photo, 4 saved web page, 5 track,
     * others in the objects folder.
     */
    public static String getFilepath(String filename, String type) {
        File dir;
        // Callers pass the numeric type as a string, such as String.valueOf(tno.type); any type
        // not listed here, such as "3", goes to the objects folder.
        switch (type) {
            case "1":
                dir = Settings.local_audio_dir;
                break;
            case "2":
                dir = Settings.local_image_dir;
                break;
            // Type 4 returns a whole path, extension included: ".mht" from API 19 (KitKat) on,
            // ".webarchivexml" below it.
            case "4":
                // as IDFileExchangeService.DownloadWeb looks for the archive
                return Settings.local_web_dir + "/" + filename + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? ".mht" : ".webarchivexml");
            case "5":
                dir = Settings.local_tracks_dir;
                break;
            default:
                dir = Settings.local_objects_dir;
        }
        return dir + "/" + filename;
    }

    public static String getFileName(String lat, String lng, String datetime, String ext) {
        // For example "48.1", "-11.5", "T1" and ".mp3" give "48.1_-11.5hT1.mp3".
        return lat + "_" + lng + "h" + datetime + ext;
    }

    /**
     * The position at the start of a getFileName name, or null when the name holds none.
     */
    public static LatLng getLatLngFromFileName(String fileName) {
        if (fileName == null) return null;
        Matcher m = FILE_POSITION.matcher(fileName);
        // lookingAt anchors the match only at the start, so whatever follows the 'h' is ignored;
        // "48.1_-11.5hT1.mp3" gives 48.1 and -11.5.
        if (!m.lookingAt()) return null;
        return new LatLng(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
    }

    /**
     * Unpacks a zip into <Settings.local_web_dir>/<filename>/ and returns its index.html, else its
     * first html file (a file that does not exist when the zip holds none).
     */
    public File unzip(String filename, byte[] zipBytes) throws IOException {
        File dir = new File(Settings.local_web_dir, filename);
        File html = null;
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes));
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Entries can arrive without their directory entries first, so each file's parent
                // folders are created here.
                out.getParentFile().mkdirs();
                // copyStream closes only the FileOutputStream and leaves zis open, so getNextEntry
                // can go on to the next entry.
                copyStream(zis, new FileOutputStream(out));
                String name = out.getName().toLowerCase();
                // The first html file is kept until an index.html turns up, and an index.html
                // always replaces what was kept; a later index.html replaces an earlier one.
                if ((html == null || name.equals("index.html")) && (name.endsWith(".html") || name.endsWith(".htm")))
                    html = out;
            }
        } finally {
            zis.close();
        }
        return html != null ? html : new File(dir, filename + ".html");
    }

    public static class DistanceAlgorithm {
        /**
         * Great-circle distance in km; longitude first.
         */
        public static double DistanceBetweenPlaces(double lng1, double lat1, double lng2, double lat2) {
            double dLat = Math.toRadians(lat2 - lat1);
            double dLng = Math.toRadians(lng2 - lng1);
            double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            // This is the haversine formula with an Earth radius of 6371 km; one degree of
            // latitude gives about 111.19 km.
            return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        }
    }

    /**
     * Metres per degree of longitude at this latitude, so that ambit/ratio gives degrees.
     */
    public float getDistanceRatio(double lat, double lng) {
        // 111320 m is one degree at the equator; at 60° latitude this gives 55660.
        return (float) (111320 * Math.cos(Math.toRadians(lat)));
    }

    public static Bitmap toGrayscale(Bitmap bm) {
        if (bm == null) return null;
        Bitmap grey = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 draws the colours as grey; the result is a new ARGB_8888 bitmap, and bm is
        // not changed.
        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(grey).drawBitmap(bm, 0, 0, paint);
        return grey;
    }

    public static void copyFile(File src, File dst) throws IOException {
        // copyStream closes both streams here, since a FileInputStream is not a ZipInputStream.
        copyStream(new FileInputStream(src), new FileOutputStream(dst));
    }

    /**
     * Copies in to out and closes out; a ZipInputStream stays open for its next entry.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[Settings.BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } finally {
            // out is closed even when read or write throws, so a failed copy does not leave the
            // file open.
            out.close();
            if (!(in instanceof ZipInputStream)) in.close();
        }
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isNumeric(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    public static boolean isTabletDevice(Context context) {
        // Only the size bits of screenLayout are compared, so both large and xlarge screens count
        // as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
