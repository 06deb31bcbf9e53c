// Stand-in for a journal server: a small working server of the plain-text "flat"
// client protocol at /interface/flat, with users from users.txt beside it and
// entries kept in memory for the server's run. Not the real service.
//
// Start: java stubs/JournalServer.java PORT [USERS_FILE]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JournalServer {
    static class User {
        String password, name;
        List<String> journals = new ArrayList<>();
        Map<String, String> groups = new LinkedHashMap<>(), moods = new LinkedHashMap<>();
    }

    static final Map<String, User> users = new HashMap<>();
    // journal name -> its entries, oldest first; each entry maps field names to values
    static final Map<String, List<Map<String, String>>> journals = new HashMap<>();
    static int lastItemId = 0;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/users.txt"))) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            User user = new User();
            user.password = f[1];
            user.name = f[2];
            for (String journal : f[3].split(",")) if (!journal.isEmpty()) user.journals.add(journal);
            pairs(f[4], user.groups);
            pairs(f[5], user.moods);
            users.put(f[0], user);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/interface/flat", JournalServer::handle);
        server.start();
        System.out.println("journal stand-in listening on http://127.0.0.1:" + port + "/interface/flat");
    }

    static void pairs(String text, Map<String, String> into) {
        for (String pair : text.split(",")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(kv[0], kv[1]);
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String field : body.split("&")) {
            if (field.isEmpty()) continue;
            String[] kv = field.split("=", 2);
            request.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        Map<String, String> reply = new LinkedHashMap<>();
        String error = "POST".equals(exchange.getRequestMethod()) ? answer(request, reply) : "POST only";
        if (error != null) {
            reply.clear();
            reply.put("success", "FAIL");
            reply.put("errmsg", error);
        }
        StringBuilder text = new StringBuilder();
        reply.forEach((name, value) -> text.append(name).append('\n').append(value).append('\n'));
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // fills the reply for a request; returns the error text of a refused one
    static synchronized String answer(Map<String, String> request, Map<String, String> reply) throws IOException {
        String name = request.getOrDefault("user", "");
        User user = users.get(name);
        if (user == null) return "Unknown user: " + name;
        if (!user.password.equals(request.get("password"))) return "Invalid password";
        String mode = request.getOrDefault("mode", "");
        reply.put("success", "OK");
        if (mode.equals("login")) {
            reply.put("name", user.name);
            reply.put("access_count", Integer.toString(user.journals.size()));
            for (int i = 0; i < user.journals.size(); i++) reply.put("access_" + (i + 1), user.journals.get(i));
            int max = 0;
            for (Map.Entry<String, String> group : user.groups.entrySet()) {
                reply.put("frgrp_" + group.getKey() + "_name", group.getValue());
                max = Math.max(max, Integer.parseInt(group.getKey()));
            }
            reply.put("frgrp_maxnum", Integer.toString(max));
            reply.put("mood_count", Integer.toString(user.moods.size()));
            int i = 0;
            for (Map.Entry<String, String> mood : user.moods.entrySet()) {
                i++;
                reply.put("mood_" + i + "_id", mood.getKey());
                reply.put("mood_" + i + "_name", mood.getValue());
            }
            return null;
        }
        String journal = request.getOrDefault("usejournal", name);
        if (!journal.equals(name) && !user.journals.contains(journal)) return "You may not post to " + journal;
        List<Map<String, String>> entries = journals.computeIfAbsent(journal, j -> new ArrayList<>());
        if (mode.equals("postevent")) {
            // Item ids come from one counter shared across every journal, so ids posted to
            // different journals never repeat here.
            Map<String, String> entry = entry(request, Integer.toString(++lastItemId));
            entries.add(entry);
            reply.put("itemid", entry.get("itemid"));
        } else if (mode.equals("getevents")) {
            // Only single-entry fetches are served; the real protocol also answers other select
            // types such as lastn, day and syncitems, which get a FAIL reply here.
            if (!"one".equals(request.get("selecttype"))) return "Only selecttype=one is served";
            String itemId = request.getOrDefault("itemid", "-1");
            Map<String, String> entry = itemId.equals("-1")
                    ? (entries.isEmpty() ? null : entries.get(entries.size() - 1)) : find(entries, itemId);
            reply.put("events_count", entry == null ? "0" : "1");
            if (entry == null) return null;
            for (String field : new String[] {"itemid", "eventtime", "event", "subject", "security", "allowmask"}) {
                String value = entry.get(field);
                reply.put("events_1_" + field, field.equals("event") ? URLEncoder.encode(value, "UTF-8") : value);
            }
            int count = 0;
            for (Map.Entry<String, String> prop : entry.entrySet()) {
                if (!prop.getKey().startsWith("prop_")) continue;
                count++;
                reply.put("prop_" + count + "_itemid", entry.get("itemid"));
                reply.put("prop_" + count + "_name", prop.getKey().substring(5));
                reply.put("prop_" + count + "_value", prop.getValue());
            }
            reply.put("prop_count", Integer.toString(count));
        } else if (mode.equals("editevent")) {
            String itemId = request.getOrDefault("itemid", "");
            Map<String, String> entry = find(entries, itemId);
            if (entry == null) return "Unknown itemid: " + itemId;
            int at = entries.indexOf(entry);
            if (request.getOrDefault("event", "").isEmpty()) entries.remove(at);
            else entries.set(at, entry(request, itemId));
            reply.put("itemid", itemId);
        } else {
            return "Unknown mode: " + mode;
        }
        return null;
    }

    static Map<String, String> entry(Map<String, String> request, String itemId) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("itemid", itemId);
        entry.put("eventtime", String.format("%04d-%02d-%02d %02d:%02d:00",
                number(request, "year"), number(request, "mon"), number(request, "day"),
                number(request, "hour"), number(request, "min")));
        entry.put("event", request.getOrDefault("event", ""));
        entry.put("subject", request.getOrDefault("subject", ""));
        entry.put("security", request.getOrDefault("security", "public"));
        entry.put("allowmask", request.getOrDefault("allowmask", "0"));
        request.forEach((name, value) -> { if (name.startsWith("prop_")) entry.put(name, value); });
        return entry;
    }

    static Map<String, String> find(List<Map<String, String>> entries, String itemId) {
        for (Map<String, String> entry : entries) if (entry.get("itemid").equals(itemId)) return entry;
        return null;
    }

    static int number(Map<String, String> request, String name) {
        return Integer.parseInt(request.getOrDefault(name, "0"));
    }
}
