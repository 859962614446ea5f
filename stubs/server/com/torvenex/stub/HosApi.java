package com.torvenex.stub;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server: the driver report, the duty-status (HOS) logs with their daily list, summary, create and edit
 * (a DRIVING log picks its vehicle from AlertsApi's drivertimesheetreport).
 * Duty-log dates (and the ReportingDate of a create or edit) go out and come in as "dd-MM-yyyy HH:mm:ss", as the
 * app builds them; the store keeps "yyyy-MM-dd HH:mm:ss".
 */
public final class HosApi {

    private HosApi() { }

    /** The daily-log types in the app's order, and the names the summary gives them. */
    private static final String[][] TYPES = {{"OFF DUTY", "OFFDUTY"}, {"SLEEP", "SLEEP"}, {"DRIVING", "DRIVING"},
            {"ON DUTY", "ONDUTY(NOTDRIVING)"}};

    public static void register(Map<String, ApiServer.Handler> routes) {
        routes.put("driver/driverappsummary", HosApi::report);
        routes.put("driver/driverrodslogsummary", HosApi::summary);
        routes.put("driver/getrodsdailyloglist", HosApi::dayLogs);
        routes.put("driver/createrodslog", HosApi::create);
        routes.put("driver/editrodslog", HosApi::edit);
    }

    /** The driver's figures over the trips in CustomStartDate..CustomEndDate (as the dashboard's); none → no items. */
    static JSONObject report(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        JSONObject s = AccountApi.summary(r);
        List<JSONObject> items = new ArrayList<>();
        JSONObject figures = s.getJSONObject("items");
        if (!figures.getString("TripCount").equals("0")) {
            items.add(figures.put("DriverId", d.getString("DriverId")).put("DriverName", d.getString("DriverName"))
                    .put("DriverImage", d.getString("Photo")));
        }
        return new JSONObject().put("success", "Y").put("DistanceUnit", s.getString("DistanceUnit")).put("items", page(items, r));
    }

    /** Hours per day and type of the driver's logs in CustomStartDate..CustomEndDate, newest day first. */
    static JSONObject summary(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        TreeMap<String, double[]> days = new TreeMap<>(Comparator.reverseOrder());
        for (JSONObject l : logs(r, d)) {
            if (!Store.within(l.getString("StartTime"), r.get("CustomStartDate"), r.get("CustomEndDate"))) continue;
            days.computeIfAbsent(l.getString("StartTime").substring(0, 10), k -> new double[TYPES.length])[type(l)] += hours(l);
        }
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<String, double[]> day : days.entrySet()) {
            for (int t = 0; t < TYPES.length; t++) {
                if (day.getValue()[t] == 0) continue;
                list.add(new JSONObject().put("ReportingDate", dmy(day.getKey())).put("Type", TYPES[t][1])
                        .put("TotalTime", AccountApi.round(day.getValue()[t])));
            }
        }
        return new JSONObject().put("success", "Y").put("items", new JSONObject().put("list", page(list, r)));
    }

    /** The driver's logs of one day (CustomStartDate/CustomEndDate "dd-MM-yyyy HH:mm:ss"), in time order. */
    static JSONObject dayLogs(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        String from = ymd(r.get("CustomStartDate")), to = ymd(r.get("CustomEndDate"));
        JSONArray items = new JSONArray();
        for (JSONObject l : logs(r, d)) {
            if (!Store.within(l.getString("StartTime"), from, to)) continue;
            items.put(new JSONObject().put("RodsLogId", l.getString("RodsLogId")).put("Type", l.getString("Type"))
                    .put("StartTime", dmy(l.getString("StartTime"))).put("EndTime", dmy(l.getString("EndTime")))
                    .put("TotalTime", AccountApi.round(hours(l))).put("AmberAuthToken", l.getString("AmberAuthToken"))
                    .put("DriverMappingId", l.getString("DriverMappingId")).put("Remarks", l.getString("Remarks")));
        }
        return new JSONObject().put("success", "Y").put("Items", items);
    }

    /** Adds the rows of StatusLog; none is kept if one ends before it starts or overlaps another log. */
    static JSONObject create(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        if (!dateTime(r.get("ReportingDate"))) return AccountApi.fail("ReportingDate is not a date and time");
        JSONArray in = new JSONObject(r.get("StatusLog")).getJSONArray("StatusLog");
        List<JSONObject> added = new ArrayList<>();
        for (int i = 0; i < in.length(); i++) {
            JSONObject e = in.getJSONObject(i);
            JSONObject row = new JSONObject().put("RodsLogId", "R" + (r.store.rows("rodslogs").size() + added.size() + 1))
                    .put("DriverId", d.getString("DriverId")).put("Type", e.getString("Type"))
                    .put("StartTime", ymd(e.getString("StartDateTime"))).put("EndTime", ymd(e.getString("EndDateTime")))
                    .put("AmberAuthToken", e.optString("AmberAuthToken")).put("DriverMappingId", e.optString("DriverMappingId"))
                    .put("Remarks", e.optString("Remarks"));
            String wrong = check(row, logs(r, d), added);
            if (wrong != null) return AccountApi.fail(wrong);
            added.add(row);
        }
        for (JSONObject row : added) r.store.insert("rodslogs", row);
        return new JSONObject().put("success", "Y");
    }

    /** Changes one of the driver's saved logs, under the same rules as create. */
    static JSONObject edit(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        if (!dateTime(r.get("ReportingDate"))) return AccountApi.fail("ReportingDate is not a date and time");
        JSONObject row = r.store.find("rodslogs", "RodsLogId", r.get("RodsLogId"));
        if (row == null || !row.getString("DriverId").equals(d.getString("DriverId"))) return AccountApi.fail("Unknown log");
        JSONObject changed = new JSONObject(row.toString()).put("Type", r.get("Type"))
                .put("StartTime", ymd(r.get("StartDateTime"))).put("EndTime", ymd(r.get("EndDateTime")))
                .put("AmberAuthToken", r.get("AmberAuthToken")).put("DriverMappingId", r.get("DriverMappingId"))
                .put("Remarks", r.get("Remarks"));
        List<JSONObject> others = logs(r, d);
        others.removeIf(l -> l == row);
        String wrong = check(changed, others, new ArrayList<>());
        if (wrong != null) return AccountApi.fail(wrong);
        for (String k : new String[] {"Type", "StartTime", "EndTime", "AmberAuthToken", "DriverMappingId", "Remarks"}) {
            row.put(k, changed.getString(k));
        }
        return new JSONObject().put("success", "Y");
    }

    /** Why a log can't be kept (it ends before it starts, or overlaps a kept one), or null. */
    private static String check(JSONObject row, List<JSONObject> kept, List<JSONObject> added) throws Exception {
        String start = row.getString("StartTime"), end = row.getString("EndTime");
        if (end.compareTo(start) <= 0) return "The end time must be after the start time";
        List<JSONObject> all = new ArrayList<>(kept);
        all.addAll(added);
        for (JSONObject l : all) {
            if (start.compareTo(l.getString("EndTime")) < 0 && l.getString("StartTime").compareTo(end) < 0) {
                return "The time overlaps another log";
            }
        }
        return null;
    }

    /** The driver's logs, in time order. */
    private static List<JSONObject> logs(ApiServer.Request r, JSONObject d) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject l : r.store.rows("rodslogs")) if (l.getString("DriverId").equals(d.getString("DriverId"))) out.add(l);
        out.sort(Comparator.comparing((JSONObject l) -> l.optString("StartTime")));
        return out;
    }

    private static int type(JSONObject l) throws Exception {
        for (int t = 0; t < TYPES.length; t++) if (TYPES[t][0].equals(l.getString("Type"))) return t;
        return 0;
    }

    private static double hours(JSONObject l) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone(Store.TZ));
        return (f.parse(l.getString("EndTime")).getTime() - f.parse(l.getString("StartTime")).getTime()) / 3600000.0;
    }

    /** Whether the text is a whole "dd-MM-yyyy HH:mm:ss". */
    private static boolean dateTime(String text) {
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        f.setLenient(false);
        ParsePosition at = new ParsePosition(0);
        return f.parse(text, at) != null && at.getIndex() == text.length();
    }

    /** "yyyy-MM-dd[ time]" → "dd-MM-yyyy[ time]". */
    private static String dmy(String date) {
        return date.substring(8, 10) + "-" + date.substring(5, 7) + "-" + date.substring(0, 4) + date.substring(10);
    }

    /** "dd-MM-yyyy[ time]" → "yyyy-MM-dd[ time]". */
    private static String ymd(String date) {
        return date.substring(6, 10) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2) + date.substring(10);
    }

    /** The rows of page Page (from 1) of Limit rows; without them, all. */
    private static JSONArray page(List<JSONObject> rows, ApiServer.Request r) {
        int limit = r.get("Limit").isEmpty() ? rows.size() : Integer.parseInt(r.get("Limit"));
        int from = r.get("Page").isEmpty() ? 0 : (Integer.parseInt(r.get("Page")) - 1) * limit;
        JSONArray out = new JSONArray();
        for (int i = from; i < Math.min(rows.size(), from + limit); i++) out.put(rows.get(i));
        return out;
    }
}
