/*
 * Serves the driver's proofs of delivery from the store's "proofs" table. The list checks the auth
 * key, turns any seed challan "seed:<name>" into a stored image, keeps the rows of the request's
 * DriverId, sorts them by delivery date, newest first, and pages them by Page and Limit. Create
 * requires a signature, a delivery date and a location, and inserts a row with a random ProofId.
 */
package com.torvenex.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/** Stand-in server: proofs of delivery (list, create); their image upload is FuelApi's driver/addimage. */
public final class ProofApi {

    private ProofApi() { }

    public static void register(Map<String, ApiServer.Handler> routes) {
        routes.put("driver/listproofofdelivery", ProofApi::list);
        routes.put("driver/createproofofdelivery", ProofApi::create);
    }

    /** The driver's proofs, newest delivery first, one page of Limit rows; Count is the driver's total. */
    static JSONObject list(ApiServer.Request r) throws Exception {
        if (AccountApi.authorised(r) == null) return AccountApi.fail("Not authorised");
        seedImages(r.store);
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject p : r.store.rows("proofs")) if (p.getString("DriverId").equals(r.get("DriverId"))) mine.add(p);
        mine.sort((a, b) -> b.optString("ManualDeliveryDate").compareTo(a.optString("ManualDeliveryDate")));
        int limit = Integer.parseInt(r.get("Limit"));
        int from = (Integer.parseInt(r.get("Page")) - 1) * limit;
        JSONArray items = new JSONArray();
        for (int i = from; i < Math.min(from + limit, mine.size()); i++) {
            JSONObject p = mine.get(i);
            items.put(new JSONObject().put("ProofId", p.getString("ProofId")).put("FirstName", p.getString("FirstName"))
                    .put("LastName", p.getString("LastName"))
                    .put("ManualDeliveryDate", new JSONObject().put("date", p.getString("ManualDeliveryDate") + ".000000")
                            .put("timezone_type", 3).put("timezone", Store.TZ))
                    .put("Chellan", p.getString("Chellan")).put("Signature", p.getString("Signature"))
                    .put("Location", p.getString("Location")).put("Latitude", p.getString("Latitude"))
                    .put("Longitude", p.getString("Longitude")));
        }
        return new JSONObject().put("success", "Y").put("Count", mine.size()).put("Items", items);
    }

    /** A new proof from the form; the signature is required, the challan may be "". */
    static JSONObject create(ApiServer.Request r) throws Exception {
        if (AccountApi.authorised(r) == null) return AccountApi.fail("Not authorised");
        if (r.get("Signature").isEmpty() || r.get("ManualDeliveryDate").isEmpty() || r.get("Location").isEmpty()) {
            return AccountApi.fail("Signature, delivery date and location are required");
        }
        JSONObject p = new JSONObject().put("ProofId", "P" + UUID.randomUUID().toString().substring(0, 8))
                .put("DriverId", r.get("DriverId")).put("FirstName", r.get("FirstName")).put("LastName", r.get("LastName"))
                .put("ManualDeliveryDate", r.get("ManualDeliveryDate")).put("Chellan", r.get("Chellan"))
                .put("Signature", r.get("Signature")).put("Location", r.get("Location"))
                .put("Latitude", r.get("Latitude")).put("Longitude", r.get("Longitude"))
                .put("DeviceLatitude", r.get("DeviceLatitude")).put("DeviceLongitude", r.get("DeviceLongitude"))
                .put("DateCreated", Store.now());
        r.store.insert("proofs", p);
        return new JSONObject().put("success", "Y").put("ProofId", p.getString("ProofId"));
    }

    /** A seed row's Chellan "seed:<name>" becomes a stored solid image, served like an upload. */
    private static void seedImages(Store store) throws Exception {
        for (JSONObject p : store.rows("proofs")) {
            String c = p.getString("Chellan");
            if (c.startsWith("seed:")) p.put("Chellan", store.putImage(c.substring(5) + ".png", Store.png(48, 64, 0xC8A060)));
        }
    }
}
