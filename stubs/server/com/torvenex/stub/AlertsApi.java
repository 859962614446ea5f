package com.torvenex.stub;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server: the driver's general alerts, a vehicle's alerts (the archive host answers those older than six
 * months, the main host the newer ones), the time sheet and the schedule; each filtered by the dates sent and paged
 * by Page/Limit, newest first.
 */
public final class AlertsApi {

    private AlertsApi() { }

    public static void register(Map<String, ApiServer.Handler> routes) {
        routes.put("driver/listgeneraldriverapp", r -> alerts(r, "GENERAL"));
        routes.put("driver/listscheduledappdriver", r -> alerts(r, "VEHICLE"));
        routes.put("driver/drivertimesheetreport", r -> assignments(r, "timesheets", "LicenseNo"));
        routes.put("driver/listdriverappshedule", r -> assignments(r, "driverschedules", "LicenceNo"));
    }

    /** General alerts are the driver's own; vehicle alerts are the AmberAuthToken's vehicle's, in its driver's fleet. */
    static JSONObject alerts(ApiServer.Request r, String kind) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        if (kind.equals("VEHICLE")) {
            JSONObject v = r.store.find("vehicles", "AmberAuthToken", r.get("AmberAuthToken"));
            if (v == null || !v.getString("FleetId").equals(d.getString("FleetId"))) return AccountApi.fail("Unknown vehicle");
        }
        String from = day(r.get("StartTime"), " 00:00:00"), to = day(r.get("EndTime"), " 23:59:59");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(Store.TZ));
        c.add(Calendar.MONTH, -6);
        String archivedBefore = Store.format(c);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject a : r.store.rows("alerts")) {
            String created = a.getString("DateCreated");
            boolean mine = kind.equals("GENERAL") ? a.optString("DriverId").equals(d.getString("DriverId"))
                    : a.optString("AmberAuthToken").equals(r.get("AmberAuthToken"));
            if (a.getString("Kind").equals(kind) && mine && Store.within(created, from, to)
                    && r.archive == created.compareTo(archivedBefore) < 0) {
                JSONObject out = new JSONObject(a.toString());
                for (String k : new String[] {"AlertId", "Kind", "DriverId", "AmberAuthToken"}) out.remove(k);
                rows.add(out);
            }
        }
        return new JSONObject().put("success", "Y").put("ServerTz", Store.TZ)
                .put("Items", new JSONObject().put("LastAlerts", page(r, rows, "DateCreated")));
    }

    /** Time-sheet or schedule rows of the driver that overlap CustomStartDate..CustomEndDate (an empty EndTime: still on), with car and driver. */
    static JSONObject assignments(ApiServer.Request r, String table, String licenceKey) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject t : r.store.rows(table)) {
            String from = r.get("CustomStartDate"), to = r.get("CustomEndDate"), end = t.getString("EndTime");
            if (!t.getString("DriverId").equals(d.getString("DriverId")) || (!to.isEmpty() && t.getString("StartTime").compareTo(to) > 0)
                    || (!from.isEmpty() && !end.isEmpty() && end.compareTo(from) < 0)) continue;
            JSONObject v = r.store.find("vehicles", "Vin", t.getString("Vin"));
            rows.add(new JSONObject().put("DriverId", d.getString("DriverId")).put("StartTime", t.getString("StartTime"))
                    .put("EndTime", t.getString("EndTime")).put("DriverMappingId", t.getString("DriverMappingId"))
                    .put("DriverName", d.getString("DriverName")).put("Photo", d.getString("Photo"))
                    .put(licenceKey, d.getString("LicenseNo")).put("AmberAuthToken", v.getString("AmberAuthToken"))
                    .put("CarName", v.getString("CarName")).put("CarPlateNo", v.getString("CarPlateNo"))
                    .put("BrandImage", v.optString("BrandImage")));
        }
        return new JSONObject().put("success", "Y").put("ServerTz", Store.TZ).put("Items", page(r, rows, "StartTime"));
    }

    /** A day "yyyy-MM-dd" widened by time; a full date or "" as sent. */
    static String day(String date, String time) {
        return date.length() == 10 ? date + time : date;
    }

    /** The Page-th run of Limit rows, newest first by the date key. */
    static JSONArray page(ApiServer.Request r, List<JSONObject> rows, String dateKey) {
        rows.sort((a, b) -> b.optString(dateKey).compareTo(a.optString(dateKey)));
        int limit = r.get("Limit").isEmpty() ? 15 : Integer.parseInt(r.get("Limit"));
        int from = (Math.max(1, r.get("Page").isEmpty() ? 1 : Integer.parseInt(r.get("Page"))) - 1) * limit;
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + limit); i++) out.put(rows.get(i));
        return out;
    }
}
