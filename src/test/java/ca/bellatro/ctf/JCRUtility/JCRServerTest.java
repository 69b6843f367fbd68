/*
 * Exercises JCRServer end to end: a daemon thread runs it once on a free port, and each test sends
 * one JSON request line over a fresh socket, then checks the answer line or a follow-up query. All
 * tests share that one server and keep their nodes apart by using workspace names built from the
 * per-run WORKSPACE prefix. One test instead runs the server in a separate JVM with -cmd and reads
 * its result back through the daemon, and another calls main with -help while capturing
 * System.out.
 */
package ca.bellatro.ctf.JCRUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class JCRServerTest {
    /**
     * The timestamp suffix gives every run fresh workspace names under target.
     */
    private static final String WORKSPACE = "target/ws-" + System.currentTimeMillis();
    private static int s_port;

    @BeforeClass
    public static void startDaemon() throws Exception {
        // Port 0 asks the OS for a free port, which is read and then released so the server can
        // bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            s_port = probe.getLocalPort();
        }
        Thread daemon = new Thread(() -> {
            try {
                JCRServer.main(new String[] {"-port", String.valueOf(s_port)});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread does not keep the test JVM alive once the tests finish.
        daemon.setDaemon(true);
        daemon.start();
    }

    private static String request(String _workspace, String _action, Object _data) {
        return new JSONObject().put("workspace", _workspace).put("action", _action).put("data", _data).toString();
    }

    // Sends one request line; returns the answer line, or null when the daemon answers nothing.
    private static String send(String _workspace, String _action, Object _data) throws Exception {
        String request = request(_workspace, _action, _data);
        // The server thread may not be listening yet when the first test runs, so refused
        // connections are retried up to 101 times, 100 ms apart (about 10 seconds); any other
        // exception propagates at once.
        for (int tries = 0; ; ++tries) {
            try (Socket socket = new Socket("localhost", s_port)) {
                socket.getOutputStream().write((request + "\n").getBytes("UTF-8"));
                // readLine returns null when the server closes the socket without writing a line,
                // which is what the assertNull checks rely on.
                return new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine();
            } catch (ConnectException e) {
                if (tries == 100)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    // A node under the root; a null title leaves the title out.
    private static JSONObject node(String _name, String _title) {
        // JSONObject.put with a null value removes the key, so node("c", null) has no title; k
        // repeats the name so queries can select it.
        return new JSONObject().put("parent", "/").put("name", _name).put("type", "nt:unstructured")
                .put("properties", new JSONObject().put("title", _title).put("k", _name));
    }

    private static JSONArray query(String _workspace, String _query) throws Exception {
        return new JSONObject(send(_workspace, "query", new JSONObject().put("query", _query))).getJSONArray("results");
    }

    @Test
    public void bulkindexThenQueryReturnsProperties() throws Exception {
        // Node "e" gets an empty properties object, so it has neither title nor k, and the title
        // query below can match only "a".
        assertNull(send(WORKSPACE, "bulkindex", new JSONArray().put(node("a", "one"))
                .put(node("e", null).put("properties", new JSONObject()))));

        JSONArray results = query(WORKSPACE, "SELECT * FROM [nt:unstructured] AS n WHERE n.title = 'one'");
        assertEquals(1, results.length());
        assertEquals("a", results.getJSONObject(0).getString("k"));
        assertEquals("nt:unstructured", results.getJSONObject(0).getString("jcr:primaryType"));
    }

    @Test
    public void queryWithPropsNamesTheColumns() throws Exception {
        String workspace = WORKSPACE + "-props";
        send(workspace, "bulkindex", new JSONArray().put(node("b", "two")).put(node("c", null)));

        JSONObject data = new JSONObject().put("props", new JSONArray().put("name").put("label"))
                .put("query", "SELECT n.k, n.title FROM [nt:unstructured] AS n WHERE n.k IS NOT NULL ORDER BY n.k");
        JSONArray results = new JSONObject(send(workspace, "query", data)).getJSONArray("results");
        // The props names replace the selected columns in order, so n.k becomes name and n.title
        // becomes label; c has no title and is expected as an empty string. similar ignores key
        // order.
        assertTrue(results.toString(), new JSONArray("[{'name':'b','label':'two'},{'name':'c','label':''}]").similar(results));
    }

    @Test
    public void cmdBulkindexKeepsNodesForTheNextRun() throws Exception {
        String workspace = WORKSPACE + "-cmd";
        // The child JVM gets the same class path with target/stubs appended to the boot class
        // path; its output is discarded and only its exit code is checked.
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xbootclasspath/a:target/stubs",
                "-cp", System.getProperty("java.class.path"), JCRServer.class.getName(), "-cmd",
                request(workspace, "bulkindex", new JSONArray().put(node("d", "kept"))))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, run.waitFor());

        // The daemon finds node d in the same workspace, so the -cmd run must have saved it.
        assertEquals(1, query(workspace, "SELECT * FROM [nt:unstructured] AS n WHERE n.title = 'kept'").length());
    }

    @Test
    public void concurrentBulkindexesOnANewWorkspaceSaveOnlyTheWholeOnes() throws Exception {
        String workspace = WORKSPACE + "-concurrent";
        List<Callable<String>> bulks = new ArrayList<>();
        // There are 8 batches of 10 nodes each; the odd ones (i = 1, 3, 5, 7) also carry a node
        // whose parent /missing does not exist.
        for (int i = 0; i < 8; ++i) {
            JSONArray nodes = new JSONArray();
            for (int j = 0; j < 10; ++j)
                nodes.put(node("n" + i + "_" + j, "t"));
            if (i % 2 == 1)
                nodes.put(node("bad", "t").put("parent", "/missing"));
            bulks.add(() -> send(workspace, "bulkindex", nodes));
        }
        ExecutorService pool = Executors.newFixedThreadPool(bulks.size());
        // get waits for every batch and rethrows any exception from send.
        for (Future<String> answer : pool.invokeAll(bulks))
            answer.get();
        pool.shutdown();
        // 40 = 4 even batches × 10, so a batch holding a bad node must store none of its nodes.
        assertEquals(40, query(workspace, "SELECT * FROM [nt:unstructured] AS n WHERE n.k IS NOT NULL").length());
    }

    @Test
    public void helpPrintsTheOptions() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            JCRServer.main(new String[] {"-help"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("-port <arg>"));
        assertTrue(out.toString().contains("-cmd <arg>"));
    }

    @Test
    public void refusesIncompleteRequests() throws Exception {
        // A query request without a query property is answered with an error object holding the
        // exception text.
        assertEquals("{\"error\":\"java.lang.IllegalArgumentException: Missing query property\"}",
                send(WORKSPACE, "query", new JSONObject()));

        JSONObject untyped = node("untyped", "untyped");
        untyped.remove("type");
        send(WORKSPACE, "bulkindex", new JSONArray().put(untyped));
        // A node without a type is not stored, even when searching the base type nt:base.
        assertEquals(0, query(WORKSPACE, "SELECT * FROM [nt:base] AS n WHERE n.title = 'untyped'").length());

        // This relative name points outside the workspace directory; the server must reject it and
        // must not create the directory.
        String outside = "../jcr-outside-" + System.currentTimeMillis();
        assertTrue(send(outside, "query", new JSONObject().put("query", "SELECT * FROM [nt:base]")).contains("Invalid workspace"));
        assertFalse(new File(outside).exists());
    }
}
