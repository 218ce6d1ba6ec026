package com.drarodor.cloud2.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the hospital server that the app talks to (it can't be had here). It serves
 * services 101303, 101304, 101004 and 10040401 at /service/<code> from its data file
 * stubs/server/hospital.json, computing each answer from that data and the request, on 127.0.0.1
 * at a free port. Replies are JSON {code, message, messageOut, data}; a token not in the data
 * answers code 501.
 */
public class HospitalServer implements HttpHandler {

    private final HttpServer server;
    private final JSONObject data;
    /** The last number given out for each queue (hosId/inHosType). */
    private final Map<String, Integer> lastNumbers = new HashMap<>();
    /** The service codes asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public HospitalServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/hospital.json")),
                StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/service/", this);
        server.start();
    }

    /** The address to store as the app's serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds another stand-in under the same address. */
    public void addContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String service = exchange.getRequestURI().getPath().substring("/service/".length());
        requests.add(service);
        try {
            JSONObject request = new JSONObject(readBody(exchange.getRequestBody()));
            String token = exchange.getRequestHeaders().getFirst("token");
            JSONObject reply = contains(data.getJSONArray("tokens"), token) ? serve(service, request)
                    : reply("501", "登录已失效，请重新登录", null);
            send(exchange, 200, reply.toString());
        } catch (JSONException e) {
            send(exchange, 400, "");
        }
    }

    public static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject serve(String service, JSONObject request) throws JSONException {
        JSONObject hospital = data.getJSONObject("hospitals").optJSONObject(request.optString("hosId"));
        switch (service) {
            case "101303":
                return queryQueues(hospital, request);
            case "101304":
                return takeNumber(hospital, request);
            case "101004":
                return reportDetail(request);
            case "10040401":
                return notice(hospital, request);
            default:
                return reply("404", "未知服务 " + service, null);
        }
    }

    private JSONObject queryQueues(JSONObject hospital, JSONObject request) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray queues = hospital == null ? new JSONArray() : hospital.getJSONArray("queues");
        for (int i = 0; i < queues.length(); i++) {
            JSONObject queue = queues.getJSONObject(i);
            list.put(new JSONObject()
                    .put("inHosType", queue.getString("inHosType"))
                    .put("building", queue.getString("building"))
                    .put("curNum", queue.getString("curNum"))
                    .put("waitingNum", String.valueOf(lastNumber(request, queue) - queue.getInt("curNum")))
                    .put("attention", queue.getString("attention"))
                    .put("patName", request.optString("name"))
                    .put("queueNum", "")
                    .put("currentDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        }
        return reply("0", "", new JSONObject().put("list", list));
    }

    private static String queueKey(JSONObject request, JSONObject queue) throws JSONException {
        return request.optString("hosId") + "/" + queue.getString("inHosType");
    }

    private synchronized int lastNumber(JSONObject request, JSONObject queue) throws JSONException {
        Integer last = lastNumbers.get(queueKey(request, queue));
        return last != null ? last : queue.getInt("lastNum");
    }

    private synchronized JSONObject takeNumber(JSONObject hospital, JSONObject request) throws JSONException {
        JSONArray queues = hospital == null ? new JSONArray() : hospital.getJSONArray("queues");
        for (int i = 0; i < queues.length(); i++) {
            JSONObject queue = queues.getJSONObject(i);
            if (queue.getString("inHosType").equals(request.optString("inHosType"))) {
                int next = lastNumber(request, queue) + 1;
                lastNumbers.put(queueKey(request, queue), next);
                return reply("0", "", new JSONObject().put("result", "0")
                        .put("queueNum", String.valueOf(next)).put("resultMessage", "取号成功"));
            }
        }
        return reply("0", "", new JSONObject().put("result", "1").put("queueNum", "")
                .put("resultMessage", "没有该队列"));
    }

    private JSONObject reportDetail(JSONObject request) throws JSONException {
        JSONArray reports = data.getJSONArray("reports");
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            if (report.getString("repId").equals(request.optString("repId"))
                    && report.getString("hosId").equals(request.optString("hosId"))) {
                JSONObject scheme = new JSONObject().put("repId", report.getString("repId"))
                        .put("regTime", report.getString("regTime")).put("repTime", report.getString("repTime"))
                        .put("hisLabTestID", report.getString("hisLabTestID"));
                JSONObject entry = new JSONObject().put("repName", report.getString("repName"))
                        .put("items", report.getJSONArray("items"));
                return reply("0", "", new JSONObject().put("scheme", scheme)
                        .put("specimen", report.getString("specimen")).put("list", new JSONArray().put(entry)));
            }
        }
        return reply("1", "没有该检验报告", null);
    }

    private JSONObject notice(JSONObject hospital, JSONObject request) throws JSONException {
        String content = hospital == null ? null
                : hospital.getJSONObject("notices").optString(request.optString("typeFlag"), null);
        if (content == null) {
            return reply("1", "暂无须知", null);
        }
        return reply("0", "", new JSONObject().put("content", content));
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject reply(String code, String message, JSONObject data) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("messageOut", message)
                .put("data", data == null ? JSONObject.NULL : data);
    }
}
