/*
 * Holds the server's in-memory state: tables of JSON rows loaded when it is built, from each seed
 * file in name order with "@" relative dates resolved to UTC text; the auth keys issued to
 * drivers; and the images served under base + "images/". Rows are handed out by reference, so a
 * handler that puts into a returned row changes the table. Each key maps to one driver, and
 * issueKey drops the driver's earlier key before adding a new one. Seeded drivers get generated
 * solid-colour PNG photos, and date checks elsewhere rely on the ordering of the fixed "yyyy-MM-dd
 * HH:mm:ss" text.
 */
package com.torvenex.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in server's data: tables of JSON rows seeded from the files in stubs/server/seed/ (one per area of the API), the auth keys it has issued
 * and the images it keeps. Dates in the seed may be relative to today ("@-2 08:30:00" is two days ago at 08:30),
 * so the current month always has data; all dates are "yyyy-MM-dd HH:mm:ss" in the server zone, UTC.
 */
public final class Store {

    public static final String TZ = "UTC";
    private final Map<String, JSONArray> tables = new HashMap<>();
    private final Map<String, String> keys = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final String base;

    Store(String base) throws Exception {
        this.base = base;
        File[] files = new File("stubs/server/seed").listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        for (File file : files) {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray rows = seed.getJSONArray(name);
                for (int i = 0; i < rows.length(); i++) {
                    resolveDates(rows.getJSONObject(i));
                    insert(name, rows.getJSONObject(i));
                }
            }
        }
        for (JSONObject d : rows("drivers")) {
            images.put(d.getString("DriverId") + ".png", png(64, 64, 0x3F7FBF));
            d.put("Photo", base + "images/" + d.getString("DriverId") + ".png");
            if (!d.getString("KingAlarmImage").isEmpty()) {
                images.put(d.getString("KingAlarmImage"), png(48, 48, 0xBF3F3F));
                d.put("KingAlarmImage", base + "images/" + d.getString("KingAlarmImage"));
            }
        }
    }

    public List<JSONObject> rows(String table) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = tables.get(table);
        if (rows != null) for (int i = 0; i < rows.length(); i++) out.add(rows.getJSONObject(i));
        return out;
    }

    public JSONObject find(String table, String key, String value) throws Exception {
        for (JSONObject row : rows(table)) if (row.optString(key).equals(value)) return row;
        return null;
    }

    public void insert(String table, JSONObject row) throws Exception {
        tables.computeIfAbsent(table, t -> new JSONArray()).put(row);
    }

    public boolean delete(String table, String key, String value) throws Exception {
        JSONArray rows = tables.get(table);
        if (rows == null) return false;
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(value)) {
                rows.remove(i);
                return true;
            }
        }
        return false;
    }

    /** A new auth key for the driver; the earlier one stops working. */
    public String issueKey(String driverId) {
        keys.values().remove(driverId);
        String key = UUID.randomUUID().toString();
        keys.put(key, driverId);
        return key;
    }

    public void revokeKeys(String driverId) {
        keys.values().remove(driverId);
    }

    /** The driver an auth key was issued to, or null. */
    public String driverOf(String key) {
        return keys.get(key);
    }

    /** Keeps an uploaded image and returns the URL it is served at. */
    public String putImage(String name, byte[] data) {
        String file = UUID.randomUUID() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        images.put(file, data);
        return base + "images/" + file;
    }

    byte[] image(String name) {
        return images.get(name);
    }

    public static String now() {
        return format(Calendar.getInstance(TimeZone.getTimeZone(TZ)));
    }

    public static String format(Calendar c) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone(TZ));
        return f.format(c.getTime());
    }

    /** True when date ("yyyy-MM-dd HH:mm:ss") lies in [from, to]; an empty bound is open. */
    public static boolean within(String date, String from, String to) {
        return (from.isEmpty() || date.compareTo(from) >= 0) && (to.isEmpty() || date.compareTo(to) <= 0);
    }

    private static void resolveDates(JSONObject row) throws Exception {
        for (Iterator<String> it = row.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = row.get(k);
            if (v instanceof String && ((String) v).startsWith("@")) {
                String s = (String) v;
                int space = s.indexOf(' ');
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone(TZ));
                c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(1, space)));
                String[] hms = s.substring(space + 1).split(":");
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hms[0]));
                c.set(Calendar.MINUTE, Integer.parseInt(hms[1]));
                c.set(Calendar.SECOND, Integer.parseInt(hms[2]));
                row.put(k, format(c));
            } else if (v instanceof JSONObject) {
                resolveDates((JSONObject) v);
            } else if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                for (int i = 0; i < a.length(); i++) if (a.get(i) instanceof JSONObject) resolveDates(a.getJSONObject(i));
            }
        }
    }

    /** A solid-colour PNG, for the seed's photos. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8 & 0xFF); raw.write(rgb & 0xFF); }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(new byte[] {(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
