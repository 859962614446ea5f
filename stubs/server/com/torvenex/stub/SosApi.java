package com.torvenex.stub;

import java.util.Map;
import org.json.JSONObject;

/**
 * Stand-in server: the SOS screen's calls (its vehicle list is VehiclesApi's): the security-provider and recovery
 * notifications for a vehicle the driver is assigned to, and the driver's free-text emergency to the admin.
 */
public final class SosApi {

    private SosApi() { }

    public static void register(Map<String, ApiServer.Handler> routes) {
        routes.put("alerts/sosnotify", r -> notify(r, "SOS", "The security provider has been alerted about "));
        routes.put("alerts/recoverynotify", r -> notify(r, "RECOVERY", "The recovery provider has been asked to recover "));
        routes.put("driver/driversosapp", SosApi::emergency);
    }

    /** Records an alert for a vehicle the driver is assigned to, when its tokens are the ones the vehicle list gave. */
    static JSONObject notify(ApiServer.Request r, String type, String reason) throws Exception {
        JSONObject v = VehiclesApi.vehicle(r, true);
        String admin = v == null ? "" : r.store.find("fleets", "FleetId", v.getString("FleetId")).getString("UserId");
        if (v == null || !v.getString("Vin").equals(r.get("Vin")) || !admin.equals(r.get("AdminUserToken"))) {
            return new JSONObject().put("success", "N").put("Reason", "No vehicle is scheduled for you");
        }
        r.store.insert("sosalerts", new JSONObject().put("Type", type).put("DriverId", r.get("DriverId"))
                .put("Vin", v.getString("Vin")).put("AdminUserId", admin).put("CreatedDate", Store.now()));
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
