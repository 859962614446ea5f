/*
 * Answers the account calls against the in-memory store: login checks fleet, login id and password
 * and issues a key, summary and registerPush first need the AuthKey's driver to be the DriverId
 * sent (authorised), while refreshKey checks password and login id and logout looks the driver up
 * by DriverId only. The summary adds up the driver's trips whose StartTime lies in the date range
 * and rounds to two places, so 3.14159 hours gives "3.14".
 */
package com.torvenex.stub;

import java.util.Map;
import org.json.JSONObject;

/** Stand-in server: log-in, the dashboard summary, the push token, re-authorisation and log-out. */
public final class AccountApi {

    private AccountApi() { }

    public static void register(Map<String, ApiServer.Handler> routes) {
        routes.put("driver/driverlogin", AccountApi::login);
        routes.put("driver/driversummary", AccountApi::summary);
        routes.put("driver/Driverregisterpush", AccountApi::registerPush);
        routes.put("driver/getdriverrefreshkey", AccountApi::refreshKey);
        routes.put("driver/driverlogout", AccountApi::logout);
    }

    static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("success", "N").put("Message", message);
    }

    /** The driver the request's AuthKey was issued to, when it is the DriverId sent; else null. */
    static JSONObject authorised(ApiServer.Request r) throws Exception {
        String id = r.store.driverOf(r.get("AuthKey"));
        return id != null && id.equals(r.get("DriverId")) ? r.store.find("drivers", "DriverId", id) : null;
    }

    static JSONObject login(ApiServer.Request r) throws Exception {
        JSONObject d = r.store.find("drivers", "LoginId", r.get("DriverLoginId"));
        if (d == null || !d.getString("FleetId").equals(r.get("FleetId")) || !d.getString("Password").equals(r.get("Password"))) {
            return fail("Invalid fleet id, login id or password");
        }
        JSONObject answer = new JSONObject().put("success", "Y").put("DriverId", d.getString("DriverId")).put("UserId", d.getString("UserId"))
                .put("UserType", d.getString("UserType")).put("Phone", d.getString("Phone"))
                .put("Message_Id", r.store.issueKey(d.getString("DriverId"))).put("DriverName", d.getString("DriverName"))
                .put("Photo", d.getString("Photo"));
        for (String k : new String[] {"EmergencyContacts", "SOSMessage", "KingAlarmMessage", "KingAlarmText", "KingAlarmImage"}) {
            answer.put(k, d.get(k));
        }
        return answer;
    }

    /** The driver's figures over the trips that start within CustomStartDate..CustomEndDate. */
    static JSONObject summary(ApiServer.Request r) throws Exception {
        JSONObject d = authorised(r);
        if (d == null) return new JSONObject().put("success", "Y").put("ForceLogoutFlag", "Y");
        JSONObject fleet = r.store.find("fleets", "FleetId", d.getString("FleetId"));
        int count = 0, top = 0, sudden = 0, brakes = 0, speeding = 0;
        double hours = 0, distance = 0, idle = 0;
        for (JSONObject t : r.store.rows("trips")) {
            if (!t.getString("DriverId").equals(d.getString("DriverId"))
                    || !Store.within(t.getString("StartTime"), r.get("CustomStartDate"), r.get("CustomEndDate"))) continue;
            JSONObject w = t.getJSONObject("Warning");
            count++;
            hours += t.getDouble("Duration");
            distance += t.getDouble("Distance");
            idle += t.getDouble("Idle");
            top = Math.max(top, t.getInt("TopSpeed"));
            sudden += w.getInt("SuddenAccels");
            brakes += w.getInt("HardBrakes");
            speeding += w.getInt("Speeding");
        }
        JSONObject items = new JSONObject().put("TripCount", "" + count).put("TotalDrivingTime", round(hours))
                .put("TotalDistance", round(distance)).put("TotalIdleTime", round(idle)).put("TopSpeed", "" + top)
                .put("SuddenAcceleration", "" + sudden).put("HardBreaking", "" + brakes).put("Speeding", "" + speeding);
        return new JSONObject().put("success", "Y").put("ForceLogoutFlag", "N").put("DistanceUnit", fleet.getString("DistanceUnit"))
                .put("FuelUnit", fleet.getString("FuelUnit")).put("CurrencyCode", fleet.getString("CurrencyCode")).put("items", items);
    }

    static String round(double v) {
        return String.valueOf(Math.round(v * 100) / 100.0);
    }

    static JSONObject registerPush(ApiServer.Request r) throws Exception {
        JSONObject d = authorised(r);
        if (d == null) return fail("Not authorised");
        d.put("PushToken", r.get("PushToken"));
        return new JSONObject().put("success", "Y");
    }

    /** A new key for the right password; a wrong one is a forced log-out. */
    static JSONObject refreshKey(ApiServer.Request r) throws Exception {
        JSONObject d = r.store.find("drivers", "DriverId", r.get("DriverId"));
        if (d == null || !d.getString("Password").equals(r.get("Password")) || !d.getString("LoginId").equals(r.get("DriverLoginId"))) {
            return new JSONObject().put("success", "N").put("ForceLogoutFlag", "Y");
        }
        return new JSONObject().put("success", "Y").put("ForceLogoutFlag", "N").put("Message_Id", r.store.issueKey(d.getString("DriverId")));
    }

    static JSONObject logout(ApiServer.Request r) throws Exception {
        JSONObject d = r.store.find("drivers", "DriverId", r.get("DriverId"));
        if (d == null) return fail("Unknown driver");
        r.store.revokeKeys(d.getString("DriverId"));
        d.put("PushToken", "");
        return new JSONObject().put("success", "Y");
    }
}
