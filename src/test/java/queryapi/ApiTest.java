/*
 * Drives Api over HTTP against a QueryServer started once for the class from stubs/data.json, and
 * compares each returned JSON string or exception message exactly. The server, its port-based
 * address and the system properties are shared by every test and stay set between them. Most tests
 * first go through api(), so that getAvailableTables has been called on the instance they use.
 */
package queryapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import queryserver.QueryServer;

// Runs Api against the query-server stand-in on a free loopback port. Api's key is static and the
// first one given sticks, so every test uses the same key.
public class ApiTest {
    private static final String KEY = "test-key";
    private static HttpServer server;
    private static String address;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 makes the OS pick a free port; the address below is built from the port actually
        // bound, and the data file path is resolved against the working directory.
        server = QueryServer.start(0, KEY, "stubs/data.json");
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * The property is set again on every call because connection49UsesTheSecondAddress points
     * queryapi.address at an unused port, and JUnit does not run tests in the order they are
     * written.
     */
    private static Api newApi() {
        System.setProperty("queryapi.address", address);
        return new Api(KEY);
    }

    /**
     * Other calls on an instance are expected to fail until getAvailableTables has run on it, as
     * callsBeforeGetAvailableTablesAreRejected checks.
     */
    private static Api api() {
        Api api = newApi();
        api.getAvailableTables();
        return api;
    }

    /**
     * assertThrows fails the test unless the call throws a RuntimeException or a subclass of it;
     * the message is returned for an exact comparison.
     */
    private static String failure(ThrowingRunnable call) {
        return assertThrows(RuntimeException.class, call).getMessage();
    }

    @Test
    public void getAvailableTablesReturnsTheSchema() {
        // People comes before cities, and each column appears in the order it is first met in the
        // rows, because the server walks the data file in that order.
        assertEquals("[{\"people\":[\"id\",\"name\",\"age\"]},{\"cities\":[\"id\",\"name\",\"population\"]}]",
                newApi().getAvailableTables());
    }

    @Test
    public void getAllReturnsEveryRow() {
        assertEquals("[{\"id\":1,\"name\":\"Oslo\",\"population\":709000},"
                + "{\"id\":2,\"name\":\"Lima\",\"population\":10092000}]", api().getAll("cities"));
    }

    @Test
    public void getReturnsOnlyTheColumns() {
        assertEquals("[{\"name\":\"Ann\"},{\"name\":\"Bob\"},{\"name\":\"Cid\"}]", api().get("people", "name"));
    }

    @Test
    public void getWithValuesReturnsTheMatchingRows() {
        // Only Ann (id 1) and Cid (id 3) have age 34, so Bob is left out, and just id and name are
        // kept.
        assertEquals("[{\"id\":1,\"name\":\"Ann\"},{\"id\":3,\"name\":\"Cid\"}]",
                api().getWithValues("people", new String[]{"age"}, new Number[]{34}, "id", "name"));
    }

    @Test
    public void getWithNamesReturnsTheMatchingRows() {
        assertEquals("[{\"age\":27}]",
                api().getWithNames("people", new String[]{"name"}, new String[]{"Bob"}, "age"));
    }

    @Test
    public void connection49UsesTheSecondAddress() {
        // Nothing listens on loopback port 1, so the call succeeds only if the instance made with
        // 49 uses queryapi.address49.
        System.setProperty("queryapi.address", "http://127.0.0.1:1/");
        System.setProperty("queryapi.address49", address);
        Api api = new Api(KEY, 49);
        api.getAvailableTables();
        assertEquals("[{\"age\":34}]", api.getWithValues("people", new String[]{"id"}, new Number[]{1}, "age"));
    }

    @Test
    public void callsBeforeGetAvailableTablesAreRejected() {
        api(); // another instance loads the shared schema
        // This fresh instance must still be rejected even though the schema was already loaded
        // through another instance.
        Api api = newApi();
        assertEquals("You have to use getAvailableTables method first!",
                failure(() -> api.getWithValues("people", new String[0], new Number[0], "id")));
        assertEquals("You have to use getAvailableTables method first!", failure(() -> api.getAll("people")));
    }

    @Test
    public void unknownTablesAndColumnsAreRejected() {
        Api api = api();
        // get stops at the table check, while getWithValues reaches the server, which answers 404
        // for a table it does not have.
        assertEquals("That table does not exist", failure(() -> api.get("pets", "id")));
        assertEquals("The request to the query server failed",
                failure(() -> api.getWithValues("pets", new String[0], new Number[0], "id")));
        assertEquals("At least one column name is invalid", failure(() -> api.get("people", "email")));
        assertEquals("At least one column name is invalid",
                failure(() -> api.getWithNames("people", new String[]{"email"}, new String[]{"x"}, "id")));
    }

    @Test
    public void checkedColumnsAndValuesOfDifferentLengthsAreRejected() {
        Api api = api();
        // One checked column against zero values triggers the size check.
        assertEquals("The second parameter -String[] columnsToCheck- must have the same size with the third"
                + " parameter -Number[] values-.",
                failure(() -> api.getWithValues("people", new String[]{"id"}, new Number[0], "id")));
        assertEquals("The second parameter -String[] columnsToCheck- must have the same size with the third"
                + " parameter -String[] values-.",
                failure(() -> api.getWithNames("people", new String[]{"id"}, new String[0], "id")));
    }
}
