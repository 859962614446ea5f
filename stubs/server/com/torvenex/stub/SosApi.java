package com.torvenex.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server: the SOS screen's calls. The driver's scheduled vehicles (a "schedules" table joined with the
 * vehicles and drivers; also My vehicles' list, which pages it), the security-provider and recovery notifications
 * for a scheduled vehicle, and the driver's free-text emergency to the admin.
 */
public final class SosApi {

    private SosApi() { }

    public static void register(Map<String, ApiServer.Handler> routes) {
        routes.put("driver/driverappsheduledlists", SosApi::schedules);
        routes.put("alerts/sosnotify", r -> notify(r, "SOS", "The security provider has been alerted about "));
        routes.put("alerts/recoverynotify", r -> notify(r, "RECOVERY", "The recovery provider has been asked to recover "));
        routes.put("driver/driversosapp", SosApi::emergency);
    }

    /** The driver's schedules, latest start first, one page of Limit rows, each with its vehicle's and driver's fields. */
    static JSONObject schedules(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject s : r.store.rows("schedules")) if (s.getString("DriverId").equals(d.getString("DriverId"))) mine.add(s);
        mine.sort((a, b) -> b.optString("StartTime").compareTo(a.optString("StartTime")));
        int limit = Integer.parseInt(r.get("Limit"));
        int from = (Integer.parseInt(r.get("Page")) - 1) * limit;
        JSONArray items = new JSONArray();
        for (int i = from; i < Math.min(from + limit, mine.size()); i++) {
            JSONObject s = mine.get(i);
            JSONObject v = r.store.find("vehicles", "Vin", s.getString("Vin"));
            items.put(new JSONObject().put("FleetId", v.getString("FleetId")).put("StartTime", s.getString("StartTime"))
                    .put("EndTime", s.getString("EndTime")).put("CreatedDate", s.getString("CreatedDate"))
                    .put("UserType", d.getString("UserType")).put("DriverId", d.getString("DriverId"))
                    .put("AmberAuthToken", v.getString("AmberAuthToken")).put("UserToken", d.getString("UserId"))
                    .put("UserId", s.getString("UserId")).put("Vin", v.getString("Vin")).put("DriverName", d.getString("DriverName"))
                    .put("Scheduledby", s.getString("Scheduledby")).put("CarName", v.getString("CarName"))
                    .put("LiveTrackFlag", v.getString("LiveTrackFlag")).put("SubscriptionFlag", v.getString("SubscriptionFlag"))
                    .put("CarImage", v.optString("CarImage")).put("DriverLicenceNo", d.getString("LicenseNo"))
                    .put("DriverPhoto", d.getString("Photo")).put("DriverMappingId", s.getString("DriverMappingId"))
                    .put("DriverAssignedFlag", "Y").put("SheduledFlag", "Y"));
        }
        return new JSONObject().put("success", "Y").put("ServerTz", Store.TZ).put("ServerCurrentTime", Store.now()).put("Items", items);
    }

    /** Records an alert for a vehicle the driver is scheduled on, when its tokens are the ones the schedule list gave. */
    static JSONObject notify(ApiServer.Request r, String type, String reason) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        JSONObject v = r.store.find("vehicles", "Vin", r.get("Vin"));
        JSONObject s = null;
        for (JSONObject row : r.store.rows("schedules")) {
            if (row.getString("DriverId").equals(d.getString("DriverId")) && row.getString("Vin").equals(r.get("Vin"))) s = row;
        }
        if (v == null || s == null || !v.getString("AmberAuthToken").equals(r.get("AmberAuthToken"))
                || !s.getString("UserId").equals(r.get("AdminUserToken")) || !d.getString("UserId").equals(r.get("UserToken"))) {
            return new JSONObject().put("success", "N").put("Reason", "No vehicle is scheduled for you");
        }
        r.store.insert("sosalerts", new JSONObject().put("Type", type).put("DriverId", d.getString("DriverId"))
                .put("Vin", v.getString("Vin")).put("AdminUserId", s.getString("UserId")).put("CreatedDate", Store.now()));
        return new JSONObject().put("success", "Y").put("Reason", reason + v.getString("CarName"));
    }

    /** Keeps the driver's message for the fleet's admin. */
    static JSONObject emergency(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        r.store.insert("sosmessages", new JSONObject().put("DriverId", d.getString("DriverId")).put("FleetId", d.getString("FleetId"))
                .put("Content", r.get("Content")).put("CreatedDate", Store.now()));
        return new JSONObject().put("success", "Y");
    }
}
