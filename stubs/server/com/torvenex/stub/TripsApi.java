package com.torvenex.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server: the driver's trip timeline (newest first, filtered by the dates sent and paged by the
 * TimelineId/LastDateTime cursor of the last row the app holds) and one trip's detail. The detail of a trip
 * older than six months is kept on the archive host only; the timeline lists every trip.
 */
public final class TripsApi {

    public static final String DRIVING_QUOTE = "Eyes on the road, the timeline will wait.";

    private TripsApi() { }

    public static void register(Map<String, ApiServer.Handler> routes) {
        routes.put("driver/driverapptripsreport", TripsApi::timeline);
        routes.put("driver/gettripdetail", TripsApi::detail);
    }

    /** The driver's trips, newest first, each with the timeline fields worked out against its neighbours. */
    static List<JSONObject> timelineOf(Store store, String driverId) throws Exception {
        List<JSONObject> trips = new ArrayList<>();
        for (JSONObject t : store.rows("trips")) if (t.getString("DriverId").equals(driverId)) trips.add(t);
        trips.sort((a, b) -> (b.optString("StartTime") + b.optString("Id")).compareTo(a.optString("StartTime") + a.optString("Id")));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < trips.size(); i++) {
            JSONObject t = trips.get(i);
            JSONObject newer = i > 0 ? trips.get(i - 1) : null;
            JSONObject older = i + 1 < trips.size() ? trips.get(i + 1) : null;
            JSONObject v = store.find("vehicles", "Vin", t.getString("Vin"));
            String parked = "";
            if (newer != null) parked = "" + seconds(t.getString("EndTime"), newer.getString("StartTime"));
            else if (v.getString("ParkingFlag").equals("Y")) parked = "" + seconds(t.getString("EndTime"), Store.now());
            boolean joined = older != null && older.getString("TripEndPoint").equals(t.getString("TripStartPoint"));
            out.add(row(store, t).put("CarName", v.getString("CarName")).put("TimelineId", t.getString("Id"))
                    .put("TimelineName", t.getString("TripEndPoint")).put("TimelineEndName", joined ? "" : t.getString("TripStartPoint"))
                    .put("ParkedTimeDuration", parked).put("StartFlag", older == null ? "Y" : "N")
                    .put("TripIntermediatePoints", t.optJSONArray("TripIntermediatePoints") == null ? new JSONArray() : t.getJSONArray("TripIntermediatePoints")));
        }
        return out;
    }

    /** The fields the timeline and the detail share. */
    static JSONObject row(Store store, JSONObject t) throws Exception {
        if (!t.has("MapsImage")) t.put("MapsImage", store.putImage(t.getString("Id") + "_map.png", Store.png(96, 64, 0xD8E4C8)));
        JSONObject r = new JSONObject();
        for (String k : new String[] {"Id", "TripStartPoint", "TripEndPoint", "StartTime", "EndTime", "Distance", "Fuel", "TopSpeed",
                "Duration", "Mileage", "Idle", "Polyline", "TripType", "ShowDetailsFlag", "TripExistStartPoint", "TripExistEndPoint"}) {
            r.put(k, t.optString(k));
        }
        return r.put("FuelConume", AccountApi.round(t.getDouble("Distance") / t.getDouble("Mileage")))
                .put("LatLong", new JSONObject().put("MapsImage", t.getString("MapsImage"))).put("Warning", t.getJSONObject("Warning"));
    }

    static long seconds(String from, String to) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone(Store.TZ));
        return (f.parse(to).getTime() - f.parse(from).getTime()) / 1000;
    }

    /**
     * One page of the timeline: the trips starting within CustomStartDate..CustomEndDate that come after the cursor
     * (LastDateTime, TimelineId) in newest-first order; an empty cursor starts at the newest.
     */
    static JSONObject timeline(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        JSONObject fleet = r.store.find("fleets", "FleetId", d.getString("FleetId"));
        List<JSONObject> all = timelineOf(r.store, d.getString("DriverId"));
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject t : all) {
            if (Store.within(t.getString("StartTime"), r.get("CustomStartDate"), r.get("CustomEndDate"))) chosen.add(t);
        }
        String last = r.get("LastDateTime"), id = r.get("TimelineId");
        int from = last.isEmpty() ? 0 : chosen.size();
        for (int i = 0; !last.isEmpty() && i < chosen.size(); i++) {
            String start = chosen.get(i).getString("StartTime");
            if (start.equals(last) && chosen.get(i).getString("TimelineId").equals(id)) { from = i + 1; break; }
            if (start.compareTo(last) < 0) { from = i; break; }
        }
        int limit = r.get("Limit").isEmpty() ? chosen.size() : Integer.parseInt(r.get("Limit"));
        JSONArray page = new JSONArray();
        for (int i = from; i < chosen.size() && i < from + limit; i++) page.put(chosen.get(i));
        JSONObject newest = all.isEmpty() ? null : all.get(0);
        JSONObject vehicle = newest == null ? null : r.store.find("vehicles", "Vin", r.store.find("trips", "Id", newest.getString("Id")).getString("Vin"));
        JSONObject parking = new JSONObject().put("ParkingFlag", vehicle == null ? "Y" : vehicle.getString("ParkingFlag"))
                .put("DateTime", newest == null ? "" : newest.getString("EndTime")).put("DrivingQuotes", DRIVING_QUOTE);
        return new JSONObject().put("success", "Y").put("DistanceUnit", fleet.getString("DistanceUnit"))
                .put("SubscriptionFlag", vehicle == null ? "" : vehicle.getString("SubscriptionFlag")).put("SubscriptionText", "")
                .put("SubscriptionLink", "").put("CarProfileImage", "").put("count", "" + chosen.size()).put("end", "" + (from + page.length()))
                .put("Trips", page).put("ParkingDetails", parking).put("ServerCurrentTime", Store.now()).put("ServerTz", Store.TZ)
                .put("LastStartTime", page.length() == 0 ? last : page.getJSONObject(page.length() - 1).getString("StartTime"));
    }

    /** One of the driver's trips; the live host keeps the last six months, the archive host what is older. */
    static JSONObject detail(ApiServer.Request r) throws Exception {
        JSONObject d = AccountApi.authorised(r);
        if (d == null) return AccountApi.fail("Not authorised");
        JSONObject t = r.store.find("trips", "Id", r.get("TripId"));
        if (t == null || !t.getString("DriverId").equals(d.getString("DriverId"))) return AccountApi.fail("No such trip");
        Calendar sixMonths = Calendar.getInstance(TimeZone.getTimeZone(Store.TZ));
        sixMonths.add(Calendar.MONTH, -6);
        if (r.archive != t.getString("StartTime").compareTo(Store.format(sixMonths)) < 0) {
            return AccountApi.fail(r.archive ? "Trip is not archived" : "Trip is archived");
        }
        JSONObject fleet = r.store.find("fleets", "FleetId", d.getString("FleetId"));
        return new JSONObject().put("success", "Y").put("ServerTz", Store.TZ).put("CurrencyCode", fleet.getString("CurrencyCode"))
                .put("Trips", row(r.store, t));
    }
}
