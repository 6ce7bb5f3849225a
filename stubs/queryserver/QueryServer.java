/*
 * Stand-in for the query server that queryapi.Api posts to, for tests and tries on this machine:
 * it answers Api's requests from a JSON data file of tables, {"table":[{"column":value,...},...]}.
 * Start: QueryServer <port> <apikey> <data file>; it listens on loopback only.
 */
package queryserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

public class QueryServer {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Query server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    public static HttpServer start(int port, String apikey, String dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(dataFile))).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/query/api/", exchange -> {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            boolean allowed = new JsonPrimitive(apikey).equals(request.get("apikey"));
            JsonElement answer = allowed ? answer(data, exchange.getRequestURI().getPath(), request) : null;
            byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(!allowed ? 403 : answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    // The answer computed from the data for one request, or null for an unknown path or table.
    private static JsonElement answer(JsonObject data, String path, JsonObject request) {
        if (path.equals("/query/api/schema/get")) {
            JsonArray schema = new JsonArray();
            for (Map.Entry<String, JsonElement> table : data.entrySet()) {
                JsonArray columns = new JsonArray();
                for (JsonElement row : table.getValue().getAsJsonArray())
                    for (String column : row.getAsJsonObject().keySet())
                        if (!columns.contains(new JsonPrimitive(column)))
                            columns.add(column);
                JsonObject entry = new JsonObject();
                entry.add(table.getKey(), columns);
                schema.add(entry);
            }
            return schema;
        }
        String job = path.replace("/query/api/data/", "");
        if (!job.matches("getall|get|getwithexactvalues|getwithexactnames"))
            return null;
        JsonArray rows = data.getAsJsonArray(request.get("table").getAsString());
        if (rows == null)
            return null;
        JsonArray checked = request.has("columnsToCheck") ? request.getAsJsonArray("columnsToCheck") : new JsonArray();
        JsonArray values = request.getAsJsonArray("valuesToCheck");
        JsonArray returned = request.getAsJsonArray(job.equals("get") ? "columns" : "columnsToReturn");
        JsonArray result = new JsonArray();
        for (JsonElement element : rows) {
            JsonObject row = element.getAsJsonObject();
            boolean matches = true;
            for (int i = 0; i < checked.size(); i++)
                matches &= values.get(i).equals(row.get(checked.get(i).getAsString()));
            if (!matches)
                continue;
            if (returned == null) {
                result.add(row);
                continue;
            }
            JsonObject only = new JsonObject();
            for (JsonElement column : returned)
                only.add(column.getAsString(), row.get(column.getAsString()));
            result.add(only);
        }
        return result;
    }
}
