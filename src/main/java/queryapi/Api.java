/*
 * Sends JSON POST requests to a query server and returns each response body as a string.
 * getAvailableTables must run first on each instance: it fetches the schema and loads the shared
 * static table-to-columns map, and connect refuses any request until then. The query methods check
 * table and column names against that map, build a parameter map, and pass it to buildJson, which
 * adds the api key and table name before connect posts it. The api key and schema map are static,
 * so every instance shares them.
 */
package queryapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Api {
    /**
     * Maps each table name to its column names, as loaded by fillMap and read by validTable and
     * validParams.
     */
    private static Map<String, List<String>> tables;
    private static String APIKEY;
    private String address = System.getProperty("queryapi.address", "http://query-server.example:28082/");
    private static final String PATH = "query/api/data/";
    /**
     * Set per instance, so a new instance must call getAvailableTables again even when the shared
     * schema is already loaded.
     */
    private boolean tablesQueried;
    
    public static final int INNER = 1;
    
    public Api(String apikey) {
        // The first non-null key wins, so a later instance built with a different key still sends
        // the earlier one.
        APIKEY = APIKEY == null ? apikey : APIKEY;
        tablesQueried = false;
        // The schema is shared, so a new instance keeps the one that an earlier instance loaded.
        tables = tables == null ? new HashMap<>() : tables;
    }

    public Api(String apikey, Integer connection){
        APIKEY = APIKEY == null ? apikey : APIKEY;
        tablesQueried = false;
        tables = tables == null ? new HashMap<>() : tables;
        // Only a connection value of 49 switches to the alternate address from its own system
        // property; any other value keeps the default, and a null value throws when unboxed.
        address = connection.intValue() == 49 ? System.getProperty("queryapi.address49", "http://172.20.16.134:8082/") : address;
    }

    private List<String> getColumns(JsonArray arr){
        List<String> cols = new ArrayList<>();
        for (JsonElement jsonElement : arr) {
            cols.add(jsonElement.getAsString());
        }
        return cols;
    }

    private void fillMap(String json){
        // Each array element is an object whose first key is a table name, e.g.
        // [{"users":["id","name"]}] stores users -> [id, name]. A repeated name overwrites the
        // earlier entry, and tables that are absent from a later schema stay in the map.
        JsonArray arr = new JsonParser().parse(json).getAsJsonArray();
        for (JsonElement jsonElement : arr) {
            String key = jsonElement.getAsJsonObject().entrySet().iterator().next().getKey();
            tables.put(key,getColumns(jsonElement.getAsJsonObject().get(key).getAsJsonArray()));
        }
    }
    
    private String connect(String path, String json) {
        // getAvailableTables sets the flag before calling this, so the schema request itself
        // passes this check.
        if(!tablesQueried)
            throw new RuntimeException("You have to use getAvailableTables method first!");
        try {
            URL url = new URL(address + path);
            URLConnection conn = url.openConnection();

            // Enabling output makes the HTTP connection send the JSON as a POST body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // A failed write is only logged, and the code still tries to read a response.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
                os.flush();
            } catch (IOException ex) {
                Logger.getLogger(Api.class.getName()).log(Level.SEVERE, null, ex);
            }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine drops line breaks, so a multi-line response comes back joined into one
                // line.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException ex) {
                Logger.getLogger(Api.class.getName()).log(Level.SEVERE, null, ex);
                throw new RuntimeException("The request to the query server failed", ex);
            }
            return sb.toString();
        } catch (MalformedURLException ex) {
            Logger.getLogger(Api.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(Api.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Any I/O failure is logged and ends in an exception, so no caller takes an empty response
        // for an answer.
        throw new RuntimeException("The request to the query server failed");
    }
    
    // Serializes the parameters and appends the api key and table name as the last fields.
    private String buildJson(Map<String, List<?>> params) {
        // Removing the table entry keeps it out of the serialized parameters, e.g. {table:[t],
        // columns:[a]} becomes {"columns":["a"],"apikey":...,"table":"t"}. It also changes the
        // caller's map.
        Object table = params.remove("table").get(0);
        Gson gson = new Gson();
        JsonObject obj = gson.toJsonTree(params).getAsJsonObject();
        obj.addProperty("apikey", APIKEY);
        obj.addProperty("table", String.valueOf(table));
        return gson.toJson(obj);
    }

    private static String getAPIKEY() {
        return APIKEY;
    }
    
    private void validParams(String table, String[] params) {
        // Callers run validTable first so this lookup finds a column list; an empty params array
        // always passes.
        if(!tables.get(table).containsAll(Arrays.asList(params)))
            throw new RuntimeException("At least one column name is invalid");
    }

    private void validTable(String table) {
        if(!tables.containsKey(table))
            throw new RuntimeException("That table does not exist");
    }
    
    public String getAvailableTables(){
        // This must be set before connect runs, or connect rejects the schema request.
        tablesQueried = true;
        JsonObject request = new JsonObject();
        request.addProperty("apikey", APIKEY);
        String tableStruct = connect("query/api/schema/get", new Gson().toJson(request));
        fillMap(tableStruct);
        return tableStruct;
    }
    
    public String getAll(String fromTable) {
        validTable(fromTable);
        Map<String, List<?>> params = new HashMap<>();
        params.put("table", Arrays.asList(fromTable));
        return connect(PATH + "getall", buildJson(params));
    }
    
    public String get(String fromTable, String ... cols) {
        validTable(fromTable);
        validParams(fromTable, cols);
        Map<String, List<?>> params = new HashMap<>();
        params.put("table", Arrays.asList(fromTable));
        params.put("columns", Arrays.asList(cols));
        return connect(PATH + "get", buildJson(params));
    }

    public String getWithValues(String fromTable, String[] columnsToCheck, Number[] values, String ... cols) {
        if(columnsToCheck.length != values.length)
            throw new RuntimeException("The second parameter -String[] columnsToCheck- must have the same"
                    + " size with the third parameter -Number[] values-.");
        Map<String, List<?>> params = new HashMap<>();
        params.put("table", Arrays.asList(fromTable));
        // The check columns and values are paired by position, so the length check above keeps
        // each column matched with one value.
        params.put("columnsToReturn", Arrays.asList(cols));
        params.put("columnsToCheck", Arrays.asList(columnsToCheck));
        params.put("valuesToCheck", Arrays.asList(values));
        return connect(PATH + "getwithexactvalues", buildJson(params));
    }
    
    public String getWithNames(String fromTable, String[] columnsToCheck, String[] values, String ... cols) {
        // The table check comes before both column checks so validParams can look up the table's
        // column list.
        validTable(fromTable);
        validParams(fromTable, cols);
        validParams(fromTable, columnsToCheck);
        if(columnsToCheck.length != values.length)
            throw new RuntimeException("The second parameter -String[] columnsToCheck- must have the same"
                    + " size with the third parameter -String[] values-.");
        Map<String, List<?>> params = new HashMap<>();
        params.put("table", Arrays.asList(fromTable));
        params.put("columnsToReturn", Arrays.asList(cols));
        params.put("columnsToCheck", Arrays.asList(columnsToCheck));
        params.put("valuesToCheck", Arrays.asList(values));
        return connect(PATH + "getwithexactnames", buildJson(params));
    }
}
