/*
 * STAND-IN, not a real server: a small CAS server (protocol 3), the platform's organisation,
 * access-log and online-user services, and an in-memory MongoDB, so that the filters can be tried
 * on this machine. Settings (system properties): stubs.httpPort (9000), stubs.mongoPort (27017),
 * stubs.people (a people JSON file; by default the people.json shipped beside this class).
 */
package net.garvolor.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class StubServer {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static List<Map<String, Object>> people;
    /** ticket-granting cookie -> login name */
    private static final Map<String, String> SIGN_INS = new ConcurrentHashMap<>();
    /** service ticket not validated yet -> {service, login name} */
    private static final Map<String, String[]> TICKETS = new ConcurrentHashMap<>();
    /** ticket-granting cookie -> service tickets issued under it -> their services */
    private static final Map<String, Map<String, String>> ISSUED = new ConcurrentHashMap<>();
    /** path -> the JSON bodies posted to it */
    private static final Map<String, ArrayNode> RECEIVED = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        String file = System.getProperty("stubs.people");
        try (InputStream in = file == null ? StubServer.class.getResourceAsStream("/people.json")
            : Files.newInputStream(Path.of(file))) {
            people = JSON.readValue(in, new TypeReference<List<Map<String, Object>>>() {});
        }
        int mongoPort = Integer.getInteger("stubs.mongoPort", 27017);
        new MongoServer(new MemoryBackend()).bind("localhost", mongoPort);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.getInteger("stubs.httpPort", 9000)), 0);
        server.createContext("/cas/login", StubServer::login);
        server.createContext("/cas/p3/serviceValidate", StubServer::validate);
        server.createContext("/cas/serviceValidate", StubServer::validate);
        server.createContext("/cas/logout", StubServer::logout);
        server.createContext("/org/services/rest/person/getPersonById.json", StubServer::person);
        server.createContext("/log/services/rest/accessLog/save", e -> received(e, "accessLogJson"));
        server.createContext("/online/services/rest/save", e -> received(e, "jsonString"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-ins started: HTTP " + server.getAddress() + ", MongoDB on port "
            + mongoPort);
    }

    /**
     * Unlike a CAS server, this stub ignores the renew and gateway parameters. An existing cookie
     * always signs in again, and a missing sign-in always shows the form.
     */
    private static void login(HttpExchange e) throws IOException {
        Map<String, String> p = params(e);
        String service = p.getOrDefault("service", "");
        String cookie = cookie(e);
        String loginName = cookie == null ? null : SIGN_INS.get(cookie);
        if (loginName == null && "POST".equals(e.getRequestMethod())) {
            if (find(x -> x.get("loginName").equals(p.get("username")) && x.get("password").equals(p.get("password"))) == null) {
                send(e, 200, "text/html", form(service, "Wrong user name or password."));
                return;
            }
            loginName = p.get("username");
            cookie = "TGT-" + UUID.randomUUID();
            SIGN_INS.put(cookie, loginName);
            e.getResponseHeaders().add("Set-Cookie", "CASTGC=" + cookie + "; Path=/cas; HttpOnly");
        }
        if (loginName == null) {
            send(e, 200, "text/html", form(service, ""));
        } else if (service.isEmpty()) {
            send(e, 200, "text/html", "<p>Signed in as " + escape(loginName) + ".</p>");
        } else {
            // Service tickets here never expire while unvalidated, whereas a CAS server expires an
            // unvalidated service ticket after a short time.
            String ticket = "ST-" + UUID.randomUUID();
            TICKETS.put(ticket, new String[] {service, loginName});
            ISSUED.computeIfAbsent(cookie, k -> new ConcurrentHashMap<>()).put(ticket, service);
            e.getResponseHeaders().add("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
            send(e, 302, "text/html", "");
        }
    }

    private static String form(String service, String message) {
        return "<html><body><p>" + message + "</p><form method=\"post\" action=\"/cas/login\">"
            + "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\">"
            + "User <input name=\"username\"> Password <input type=\"password\" name=\"password\">"
            + " <button>Sign in</button></form></body></html>";
    }

    /**
     * Any pgtUrl is ignored, so no proxy-granting ticket is ever issued, unlike a CAS server.
     */
    private static void validate(HttpExchange e) throws IOException {
        Map<String, String> p = params(e);
        String ticket = p.getOrDefault("ticket", "");
        String[] issued = TICKETS.remove(ticket);
        StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">");
        // A CAS server answers a missing ticket or service with INVALID_REQUEST and a service
        // mismatch with INVALID_SERVICE. This stub answers all of them with INVALID_TICKET.
        if (issued == null || !issued[0].equals(p.get("service"))) {
            xml.append("<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket ").append(escape(ticket))
                .append(" not recognized</cas:authenticationFailure>");
        } else {
            xml.append("<cas:authenticationSuccess><cas:user>").append(escape(issued[1])).append("</cas:user><cas:attributes>");
            find(x -> x.get("loginName").equals(issued[1])).forEach((name, value) -> {
                if (!"password".equals(name)) {
                    xml.append("<cas:").append(name).append('>').append(escape(String.valueOf(value)))
                        .append("</cas:").append(name).append('>');
                }
            });
            xml.append("</cas:attributes></cas:authenticationSuccess>");
        }
        send(e, 200, "application/xml", xml.append("</cas:serviceResponse>").toString());
    }

    private static void logout(HttpExchange e) throws IOException {
        String cookie = cookie(e);
        Map<String, String> issued = cookie == null ? null : ISSUED.remove(cookie);
        if (cookie != null) {
            SIGN_INS.remove(cookie);
        }
        if (issued != null) {
            issued.forEach((ticket, service) -> {
                String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                    + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"LR-" + UUID.randomUUID()
                    + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\"><saml:NameID>@NOT_USED@</saml:NameID>"
                    + "<samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>";
                try {
                    HTTP.send(HttpRequest.newBuilder(URI.create(service))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .POST(HttpRequest.BodyPublishers.ofString("logoutRequest=" + URLEncoder.encode(request, UTF_8)))
                        .build(), HttpResponse.BodyHandlers.discarding());
                } catch (IOException | InterruptedException ex) {
                    System.out.println("logoutRequest to " + service + " failed: " + ex);
                }
            });
        }
        e.getResponseHeaders().add("Set-Cookie", "CASTGC=; Path=/cas; Max-Age=0");
        send(e, 200, "text/html", "<p>Signed out.</p>");
    }

    private static void person(HttpExchange e) throws IOException {
        Map<String, String> p = params(e);
        Map<String, Object> person = find(x -> x.get("personID").equals(p.get("personUID")) && x.get("tenantID").equals(p.get("tenantId")));
        if (person == null) {
            send(e, 404, "application/json", "{}");
            return;
        }
        Map<String, Object> json = new LinkedHashMap<>(person);
        json.remove("password");
        json.put("id", person.get("personID"));
        send(e, 200, "application/json", JSON.writeValueAsString(json));
    }

    private static void received(HttpExchange e, String field) throws IOException {
        ArrayNode list = RECEIVED.computeIfAbsent(e.getHttpContext().getPath(), k -> JSON.createArrayNode());
        synchronized (list) {
            if ("POST".equals(e.getRequestMethod())) {
                String body = params(e).get(field);
                System.out.println(e.getHttpContext().getPath() + " " + body);
                if (body == null) {
                    send(e, 400, "application/json", "{\"error\":\"no " + field + "\"}");
                    return;
                }
                list.add(JSON.readTree(body));
                send(e, 200, "application/json", "{\"success\":true}");
            } else {
                send(e, 200, "application/json", JSON.writeValueAsString(list));
            }
        }
    }

    private static Map<String, Object> find(Predicate<Map<String, Object>> test) {
        return people.stream().filter(test).findFirst().orElse(null);
    }

    /** The query string's and the form body's parameters. */
    private static Map<String, String> params(HttpExchange e) throws IOException {
        String query = e.getRequestURI().getRawQuery();
        String body = new String(e.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                params.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return params;
    }

    private static String cookie(HttpExchange e) {
        for (String header : e.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith("CASTGC=")) {
                    return c.trim().substring(7);
                }
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange e, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        e.getResponseHeaders().add("Content-Type", type + ";charset=UTF-8");
        e.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        e.getResponseBody().write(bytes);
        e.close();
    }
}
