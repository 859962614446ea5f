package com.torvenex.stub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server: the driver's vehicle assignments (schedules), a vehicle's latest position and the links that share
 * it for a few hours. A vehicle is named by its AmberAuthToken; the driver must be assigned to it. A schedule row is
 * live-tracked while it is in progress on a vehicle with LiveTrackFlag "Y".
 */
public final class VehiclesApi {

    private VehiclesApi() { }

    public static void register(Map<String, ApiServer.Handler> routes) {
        routes.put("driver/driverappsheduledlists", VehiclesApi::schedules);
        routes.put("dashboard/getcurrentlocation", VehiclesApi::location);
        routes.put("sharing/getsharing", VehiclesApi::getSharing);
        routes.put("sharing/postsharing", VehiclesApi::postSharing);
        routes.put("sharing/stopsharing", VehiclesApi::stopSharing);
    }

    static boolean inProgress(JSONObject s, String now) throws Exception {
        return s.getString("StartTime").compareTo(now) <= 0 && (s.getString("EndTime").isEmpty() || s.getString("EndTime").compareTo(now) >= 0);
    }

    /** The driver's schedules starting within CustomStartDate..CustomEndDate ("yyyy-MM-dd" or ""), newest first, paged. */
    static JSONObject schedules(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        JSONObject fleet = r.store.find("fleets", "FleetId", d.getString("FleetId"));
        String from = r.get("CustomStartDate"), to = r.get("CustomEndDate");
        if (to.length() == 10) to += " 23:59:59";
        String now = Store.now();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject s : r.store.rows("schedules")) {
            if (s.getString("DriverId").equals(d.getString("DriverId")) && Store.within(s.getString("StartTime"), from, to)) mine.add(s);
        }
        mine.sort((a, b) -> b.optString("StartTime").compareTo(a.optString("StartTime")));
        int limit = Integer.parseInt(r.get("Limit")), first = (Integer.parseInt(r.get("Page")) - 1) * limit;
        JSONArray items = new JSONArray();
        for (JSONObject s : mine.subList(Math.min(first, mine.size()), Math.min(first + limit, mine.size()))) {
            JSONObject v = r.store.find("vehicles", "Vin", s.getString("Vin"));
            items.put(new JSONObject().put("FleetId", fleet.getString("FleetId")).put("StartTime", s.getString("StartTime"))
                    .put("EndTime", s.getString("EndTime")).put("CreatedDate", s.getString("CreatedDate")).put("UserType", d.getString("UserType"))
                    .put("DriverId", d.getString("DriverId")).put("AmberAuthToken", v.getString("AmberAuthToken"))
                    .put("UserToken", fleet.getString("UserToken")).put("UserId", fleet.getString("UserId")).put("Vin", v.getString("Vin"))
                    .put("DriverName", d.getString("DriverName")).put("Scheduledby", s.getString("Scheduledby")).put("CarName", v.getString("CarName"))
                    .put("LiveTrackFlag", v.getString("LiveTrackFlag").equals("Y") && inProgress(s, now) ? "Y" : "N")
                    .put("SubscriptionFlag", v.getString("SubscriptionFlag")).put("CarImage", v.optString("CarImage"))
                    .put("DriverLicenceNo", d.getString("LicenseNo")).put("DriverPhoto", d.getString("Photo"))
                    .put("DriverMappingId", s.getString("Id")).put("DriverAssignedFlag", "Y").put("SheduledFlag", "Y"));
        }
        return new JSONObject().put("success", "Y").put("ServerTz", Store.TZ).put("ServerCurrentTime", now).put("Items", items);
    }

    /** The vehicle named by AmberAuthToken when the request's driver is authorised and assigned to it (and, where sent, UserToken is its fleet's); else null. */
    static JSONObject vehicle(ApiServer.Request r, boolean userToken) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        JSONObject v = r.store.find("vehicles", "AmberAuthToken", r.get("AmberAuthToken"));
        if (d == null || v == null || !v.getString("FleetId").equals(d.getString("FleetId"))) return null;
        if (userToken && !r.store.find("fleets", "FleetId", d.getString("FleetId")).getString("UserToken").equals(r.get("UserToken"))) return null;
        for (JSONObject s : r.store.rows("schedules")) {
            if (s.getString("DriverId").equals(d.getString("DriverId")) && s.getString("Vin").equals(v.getString("Vin"))) return v;
        }
        return null;
    }

    static JSONObject location(ApiServer.Request r) throws Exception {
        JSONObject v = vehicle(r, true);
        if (v == null) return AccountApi.fail("Not authorised");
        JSONObject details = new JSONObject();
        for (String k : new String[] {"Latitude", "Longitude", "ParkingFlag", "Speed", "Address", "DateTime"}) details.put(k, v.getString(k));
        return new JSONObject().put("success", "Y").put("ServerCurrentTime", Store.now()).put("Details", details);
    }

    /** The vehicle's share that has not expired (or been stopped), or null. */
    static JSONObject activeShare(ApiServer.Request r, JSONObject v) throws Exception {
        for (JSONObject s : r.store.rows("shares")) {
            if (s.getString("Vin").equals(v.getString("Vin")) && s.getString("ExpiryDate").compareTo(Store.now()) > 0) return s;
        }
        return null;
    }

    static JSONObject getSharing(ApiServer.Request r) throws Exception {
        JSONObject v = vehicle(r, false);
        if (v == null) return AccountApi.fail("Not authorised");
        JSONObject s = activeShare(r, v);
        JSONObject out = new JSONObject().put("success", "Y").put("ServerCurrentTime", Store.now());
        if (s == null) return out.put("SharingFlag", "N");
        return out.put("SharingFlag", "Y").put("ExpiryDate", s.getString("ExpiryDate")).put("Url", s.getString("Url"));
    }

    /** A new link for 1, 8, 12 or 24 hours of the vehicle that AmberAuthToken and Vin name; it replaces the vehicle's live one. */
    static JSONObject postSharing(ApiServer.Request r) throws Exception {
        JSONObject v = vehicle(r, true);
        if (v == null || !v.getString("Vin").equals(r.get("Vin"))) return AccountApi.fail("Not authorised");
        String hours = r.get("Hours");
        if (!hours.matches("1|8|12|24")) return AccountApi.fail("Hours must be 1, 8, 12 or 24");
        JSONObject old = activeShare(r, v);
        String now = Store.now();
        if (old != null) old.put("ExpiryDate", now);
        Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone(Store.TZ));
        expiry.add(Calendar.HOUR_OF_DAY, Integer.parseInt(hours));
        String id = UUID.randomUUID().toString();
        JSONObject s = new JSONObject().put("Id", id).put("Vin", v.getString("Vin")).put("DriverId", r.get("DriverId")).put("Hours", hours)
                .put("CreatedDate", now).put("ExpiryDate", Store.format(expiry)).put("Url", "https://track.torvenex.example/share/" + id);
        r.store.insert("shares", s);
        return new JSONObject().put("success", "Y").put("Url", s.getString("Url")).put("ExpiryDate", s.getString("ExpiryDate"))
                .put("ServerCurrentTime", now);
    }

    /** Ends the vehicle's live link now. */
    static JSONObject stopSharing(ApiServer.Request r) throws Exception {
        JSONObject v = vehicle(r, true);
        if (v == null) return AccountApi.fail("Not authorised");
        JSONObject s = activeShare(r, v);
        if (s == null) return AccountApi.fail("Not shared");
        s.put("ExpiryDate", Store.now());
        return new JSONObject().put("success", "Y");
    }
}
