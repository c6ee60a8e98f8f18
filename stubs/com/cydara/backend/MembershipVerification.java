package com.cydara.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the membership sign-in service (not rebuilt): the email verification that ends an
 * account's migration, mounted under /membership/ on the backend stand-in.
 *
 * POST /membership/email_verification with a JSON body
 * {"email": "...", "session_token": "...", "consent": {"acceptance_of_tos": true, ...}}
 * checks that the email is an address, that a session token is given and that the consent opts in
 * to the terms of service; it then issues a new session token for the verified account and
 * answers 200 {"status": "verified", "email": ..., "session_token": <new token>, "consent": ...}.
 * A failed check answers 400 {"error": "..."}; another path 404, another method 405.
 */
public class MembershipVerification implements HttpHandler {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Gson gson = new Gson();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals("/membership/email_verification")) {
                answer(exchange, 404, error("not found"));
            } else if (!exchange.getRequestMethod().equals("POST")) {
                answer(exchange, 405, error("method not allowed"));
            } else {
                verify(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void verify(HttpExchange exchange) throws IOException {
        JsonObject request;
        try {
            JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            request = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) {
            answer(exchange, 400, error("body is not JSON"));
            return;
        }
        String email = text(request, "email");
        String sessionToken = text(request, "session_token");
        JsonObject consent = request.has("consent") && request.get("consent").isJsonObject()
                ? request.getAsJsonObject("consent") : null;
        if (email == null || !EMAIL.matcher(email).matches()) {
            answer(exchange, 400, error("invalid email"));
        } else if (sessionToken == null || sessionToken.isEmpty()) {
            answer(exchange, 400, error("no session token"));
        } else if (consent == null || !consent.has("acceptance_of_tos")
                || !consent.get("acceptance_of_tos").isJsonPrimitive() || !consent.get("acceptance_of_tos").getAsBoolean()) {
            answer(exchange, 400, error("terms of service not accepted"));
        } else {
            String newToken = UUID.randomUUID().toString();
            JsonObject result = new JsonObject();
            result.addProperty("status", "verified");
            result.addProperty("email", email);
            result.addProperty("session_token", newToken);
            result.add("consent", consent);
            answer(exchange, 200, result);
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
