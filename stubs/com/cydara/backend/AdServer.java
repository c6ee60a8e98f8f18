/*
 * Reads the ads file once at construction, replacing ${base} with the given base URL, and answers
 * each GET of /ads/vast from that parsed map. Any other method or path gets a plain-text 404. A
 * slot's ads are numbered by sequence from 1 in file order, and a field missing from an ad comes
 * out empty.
 */
package com.cydara.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the ad server that the player's in-stream ad tags point at (ad services are not
 * rebuilt): GET /ads/vast?slot=NAME answers a VAST 3 document with the linear ads of that slot
 * in stubs/backend-ads.json (media file, duration, skip offset, click-through, ad parameters);
 * an unknown slot gets a VAST document without ads. The backend stand-in mounts it under /ads/.
 */
public class AdServer implements HttpHandler {

    public static final String DEFAULT_ADS = "stubs/backend-ads.json";

    private final JsonObject slots;

    public AdServer(String base) throws IOException {
        this(base, Paths.get(DEFAULT_ADS));
    }

    public AdServer(String base, Path adsFile) throws IOException {
        slots = JsonParser.parseString(Files.readString(adsFile).replace("${base}", base)).getAsJsonObject();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        if (!"GET".equals(exchange.getRequestMethod()) || !"/ads/vast".equals(exchange.getRequestURI().getPath())) {
            status = 404;
            body = "No such ad endpoint";
        } else {
            body = vast(slot(exchange.getRequestURI().getRawQuery()));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/xml" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String slot(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("slot=")) {
                    return URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private String vast(String slot) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">\n");
        JsonArray ads = slots.has(slot) ? slots.getAsJsonArray(slot) : new JsonArray();
        int sequence = 1;
        for (JsonElement element : ads) {
            JsonObject ad = element.getAsJsonObject();
            xml.append("<Ad id=\"").append(escape(ad, "adId")).append("\" sequence=\"").append(sequence++).append("\"><InLine>")
                    .append("<AdSystem>Cydara stand-in</AdSystem><AdTitle>").append(escape(ad, "adId")).append("</AdTitle>")
                    .append("<Creatives><Creative id=\"").append(escape(ad, "creativeId")).append("\" AdID=\"")
                    .append(escape(ad, "creativeAdId")).append("\"><Linear")
                    .append(ad.has("skipOffset") ? " skipoffset=\"" + escape(ad, "skipOffset") + "\"" : "").append(">")
                    .append("<Duration>").append(escape(ad, "duration")).append("</Duration>")
                    .append("<AdParameters>").append(escape(ad, "adParameters")).append("</AdParameters>")
                    .append("<VideoClicks><ClickThrough>").append(escape(ad, "clickThrough")).append("</ClickThrough></VideoClicks>")
                    .append("<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\">").append(escape(ad, "mediaUrl"))
                    .append("</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>\n");
        }
        return xml.append("</VAST>\n").toString();
    }

    private static String escape(JsonObject ad, String key) {
        return ad.has(key) ? ad.get(key).getAsString().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") : "";
    }
}
