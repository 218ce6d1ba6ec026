package com.garnetia.imsdk.server;

import com.drarodor.cloud2.server.HospitalServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the organization server of the IM module (it can't be had here), served at
 * /organization beside the stand-in hospital server. It reads the organization tree from
 * stubs/server/organization.json; a POST of {"organizationId": id} answers {code, data} with that
 * organization, its child organizations and its people, the top one for a null or missing id, and
 * an empty list for an unknown id.
 */
public class OrganizationServer implements HttpHandler {

    private final JSONObject root;

    public OrganizationServer() throws IOException, JSONException {
        root = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/organization.json")),
                StandardCharsets.UTF_8));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(HospitalServer.readBody(exchange.getRequestBody()));
            String id = request.isNull("organizationId") ? null : request.getString("organizationId");
            JSONObject organization = id == null ? root : find(root, id);
            JSONArray data = new JSONArray();
            if (organization != null) {
                data.put(organization);
            }
            HospitalServer.send(exchange, 200, new JSONObject().put("code", "0").put("data", data).toString());
        } catch (JSONException e) {
            HospitalServer.send(exchange, 400, "");
        }
    }

    private static JSONObject find(JSONObject organization, String id) throws JSONException {
        if (id.equals(organization.getString("organizationId"))) {
            return organization;
        }
        JSONArray children = organization.getJSONArray("organizations");
        for (int i = 0; i < children.length(); i++) {
            JSONObject found = find(children.getJSONObject(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
