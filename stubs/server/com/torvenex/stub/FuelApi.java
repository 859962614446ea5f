package com.torvenex.stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server: a driver's scheduled trips (table "fuelschedules") and the fuel logs of each vehicle (table
 * "fuellogs"): list, add, delete, and the image upload that a log's receipt goes through. A vehicle is named by its
 * AmberAuthToken, the token the schedule list hands the app.
 */
public final class FuelApi {

    private FuelApi() { }

    public static void register(Map<String, ApiServer.Handler> routes) {
        routes.put("driver/driversheduledlists", FuelApi::schedules);
        routes.put("driver/getdriverfuellogs", FuelApi::fuelLogs);
        routes.put("driver/adddriverfuellog", FuelApi::addFuelLog);
        routes.put("carmanage/removelogs", FuelApi::removeLog);
        routes.put("driver/addimage", FuelApi::addImage);
    }

    /** The driver's schedules, newest first, one page of Limit rows. */
    static JSONObject schedules(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject s : r.store.rows("fuelschedules")) if (s.getString("DriverId").equals(d.getString("DriverId"))) mine.add(s);
        mine.sort((a, b) -> b.optString("StartTime").compareTo(a.optString("StartTime")));
        JSONArray items = new JSONArray();
        for (JSONObject s : page(mine, r)) {
            JSONObject v = r.store.find("vehicles", "Vin", s.getString("Vin"));
            items.put(new JSONObject().put("FleetId", d.getString("FleetId")).put("StartTime", s.getString("StartTime"))
                    .put("EndTime", s.getString("EndTime")).put("CreatedDate", s.getString("CreatedDate"))
                    .put("UserType", d.getString("UserType")).put("DriverId", d.getString("DriverId"))
                    .put("UserId", d.getString("UserId")).put("DriverName", d.getString("DriverName"))
                    .put("AmberAuthToken", s.getString("AmberAuthToken")).put("Scheduledby", s.getString("Scheduledby"))
                    .put("CarName", v.getString("CarName")).put("CarImage", v.optString("CarImage"))
                    .put("DriverPhoto", d.getString("Photo")).put("DriverMappingId", s.getString("DriverMappingId"))
                    .put("DriverAssignedFlag", s.getString("DriverAssignedFlag")).put("SheduledFlag", s.getString("SheduledFlag")));
        }
        return new JSONObject().put("success", "Y").put("ServerTz", Store.TZ).put("Items", items);
    }

    /**
     * The driver's logs for the vehicle between CustomStartDate and CustomEndDate (the app's display text
     * "MMM d yyyy, hh:mm aa" in the device's zone, or "In progress" for an open end), grouped by month, newest
     * first; a page is Limit months.
     */
    static JSONObject fuelLogs(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        JSONObject v = r.store.find("vehicles", "AmberAuthToken", r.get("AmberAuthToken"));
        if (d == null || v == null) return AccountApi.fail("Not authorised");
        TimeZone zone = deviceZone(r);
        String from = shown(r.get("CustomStartDate"), zone), to = shown(r.get("CustomEndDate"), zone);
        List<JSONObject> logs = new ArrayList<>();
        for (JSONObject l : r.store.rows("fuellogs")) {
            if (l.getString("DriverId").equals(d.getString("DriverId")) && l.getString("Vin").equals(v.getString("Vin"))
                    && Store.within(l.getString("Date"), from, to)) logs.add(l);
        }
        logs.sort((a, b) -> b.optString("Date").compareTo(a.optString("Date")));
        SimpleDateFormat month = format("MMMM yyyy", zone), day = format("MMM d yyyy, hh:mm aa", zone), year = format("yyyy", zone);
        Map<String, List<JSONObject>> months = new LinkedHashMap<>();
        for (JSONObject l : logs) months.computeIfAbsent(month.format(utc(l.getString("Date"))), m -> new ArrayList<>()).add(l);
        JSONArray out = new JSONArray();
        for (String m : page(new ArrayList<>(months.keySet()), r)) {
            BigDecimal total = BigDecimal.ZERO;
            JSONArray rows = new JSONArray();
            for (JSONObject l : months.get(m)) {
                total = total.add(new BigDecimal(l.getString("Amount")));
                Date at = utc(l.getString("Date"));
                rows.put(new JSONObject().put("Id", l.getString("Id")).put("Amount", l.getString("Amount")).put("Date", day.format(at))
                        .put("Year", year.format(at)).put("Image", image(r.store, l)).put("Quantity", l.getString("Quantity"))
                        .put("OdometerMileage", l.getString("OdometerMileage")));
            }
            out.put(new JSONObject().put("MonthName", m).put("Total", total.stripTrailingZeros().toPlainString()).put("LogData", rows));
        }
        JSONObject fleet = r.store.find("fleets", "FleetId", d.getString("FleetId"));
        return new JSONObject().put("success", "Y").put("CurrencyCode", fleet.getString("CurrencyCode"))
                .put("FleetPermissionType", fleet.getString("FleetPermissionType")).put("FleetAuthMessage", fleet.getString("FleetAuthMessage"))
                .put("FuelLogs", out);
    }

    /** A log for a vehicle the driver is scheduled on; Date is "yyyy-MM-dd HH:mm:ss" in the device's zone. */
    static JSONObject addFuelLog(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        JSONObject v = r.store.find("vehicles", "AmberAuthToken", r.get("AmberAuthToken"));
        if (d == null || v == null) return AccountApi.fail("Not authorised");
        boolean scheduled = false;
        for (JSONObject s : r.store.rows("fuelschedules")) {
            scheduled |= s.getString("DriverId").equals(d.getString("DriverId")) && s.getString("Vin").equals(v.getString("Vin"));
        }
        if (!scheduled || r.get("Amount").isEmpty()) return AccountApi.fail("No such schedule or no amount");
        Date at = format("yyyy-MM-dd HH:mm:ss", deviceZone(r)).parse(r.get("Date"));
        r.store.insert("fuellogs", new JSONObject().put("Id", "FL-" + UUID.randomUUID().toString().substring(0, 8))
                .put("DriverId", d.getString("DriverId")).put("Vin", v.getString("Vin")).put("Date", format("yyyy-MM-dd HH:mm:ss", utcZone()).format(at))
                .put("Amount", new BigDecimal(r.get("Amount")).toPlainString()).put("Quantity", r.get("Quantity"))
                .put("OdometerMileage", r.get("OdometerMileage")).put("Image", r.get("Imageurl")).put("CreatedDate", Store.now()));
        return new JSONObject().put("success", "Y");
    }

    /** Deletes one of the driver's logs of the vehicle named by AmberAuthToken. */
    static JSONObject removeLog(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        JSONObject v = r.store.find("vehicles", "AmberAuthToken", r.get("AmberAuthToken"));
        JSONObject l = r.store.find("fuellogs", "Id", r.get("LogId"));
        if (d == null || v == null || l == null || !l.getString("DriverId").equals(d.getString("DriverId"))
                || !l.getString("Vin").equals(v.getString("Vin"))) return AccountApi.fail("No such log");
        r.store.delete("fuellogs", "Id", l.getString("Id"));
        return new JSONObject().put("success", "Y");
    }

    /** Multipart: the part "file" is kept and served back at the URL returned (no AuthKey is sent with it). */
    static JSONObject addImage(ApiServer.Request r) throws Exception {
        byte[] file = r.files.get("file");
        if (file == null || r.store.find("drivers", "DriverId", r.get("DriverId")) == null) return AccountApi.fail("No file");
        return new JSONObject().put("success", "Y").put("ImageUrl", r.store.putImage(r.get("file.filename"), file));
    }

    /** The seed names its receipts instead of uploading them: a named one becomes a plain PNG, served, on first use. */
    private static String image(Store store, JSONObject log) throws Exception {
        String image = log.getString("Image");
        if (!image.isEmpty() && !image.contains("://")) log.put("Image", store.putImage(image, Store.png(120, 160, 0xE8E2C8)));
        return log.getString("Image");
    }

    private static <T> List<T> page(List<T> all, ApiServer.Request r) {
        int limit = Integer.parseInt(r.get("Limit")), from = (Integer.parseInt(r.get("Page")) - 1) * limit;
        return all.subList(Math.min(from, all.size()), Math.min(from + limit, all.size()));
    }

    /** The device's zone from the DeviceOffset (seconds) that every call carries. */
    private static TimeZone deviceZone(ApiServer.Request r) {
        return new SimpleTimeZone(Integer.parseInt(r.get("DeviceOffset")) * 1000, "device");
    }

    /** The app's display text of a date as a store date (UTC); "In progress" or "" is an open bound. */
    private static String shown(String text, TimeZone zone) throws Exception {
        if (text.isEmpty() || text.equals("In progress")) return "";
        return format("yyyy-MM-dd HH:mm:ss", utcZone()).format(format("MMM d yyyy, hh:mm aa", zone).parse(text));
    }

    private static Date utc(String date) throws Exception {
        return format("yyyy-MM-dd HH:mm:ss", utcZone()).parse(date);
    }

    private static TimeZone utcZone() {
        return TimeZone.getTimeZone(Store.TZ);
    }

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        return f;
    }
}
