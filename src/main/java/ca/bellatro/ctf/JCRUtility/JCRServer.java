/*
 * Runs a JCR command service that reads one JSON command naming a workspace, an action and its
 * data. It then opens or reuses a session on an Oak segment store for that workspace and either
 * runs a JCR-SQL2 query or adds a batch of nodes. main starts one RequestHandler thread per
 * accepted socket, or a single handler for -cmd whose output goes to stdout. Sessions are cached
 * by workspace name in a static map that all handlers share. Requests on the same workspace run
 * one at a time because each action holds that session's lock.
 */
package ca.bellatro.ctf.JCRUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.apache.jackrabbit.oak.plugins.segment.SegmentNodeStore;
import org.apache.jackrabbit.oak.plugins.segment.file.FileStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JCRServer {

    /**
     * Each handler serves exactly one command and then closes its socket.
     */
    private static class RequestHandler extends Thread {

        private Socket m_socket = null;
        private JSONObject m_request = null;
        private PrintWriter m_printWriter = null;
        private static ConcurrentHashMap<String,Session> sessions = new ConcurrentHashMap<String,Session>();

        public RequestHandler(Socket socket) throws IOException {
            m_socket = socket;

            m_printWriter = new PrintWriter(m_socket.getOutputStream(), true);
        }

        /**
         * The command is parsed here, so malformed JSON throws before any thread starts; replies
         * go to stdout with autoflush.
         */
        public RequestHandler(String _request) {
            JSONTokener tokener = new JSONTokener(_request);
            m_request = new JSONObject(tokener);

            m_printWriter = new PrintWriter(new OutputStreamWriter(System.out), true);
        }

        /**
         * One JSON line is always printed, because the finally block writes the result even after
         * a failure; the failure appears as "error" set to e.toString(). With "props" given, the
         * positional row mode is used; without it, the node mode is used.
         */
        private void QueryAction(Session _session, JSONObject query) throws IOException {
            JSONObject result = new JSONObject();

            try {
                if (query.has("query") == false)
                    throw new IllegalArgumentException("Missing query property");

                JCRSQL2Query queryManager = new JCRSQL2Query(_session.getWorkspace().getQueryManager());
                if (query.has("props")) {
                    result.put("results", queryManager.execute(query.getString("query"), query.getJSONArray("props").toList()));
                } else {
                    result.put("results", queryManager.execute(query.getString("query")));
                }

            } catch (Exception e) {
                result.put("error", e.toString());
            } finally {
                m_printWriter.println(result.toString());
            }
        }

        /**
         * All specs are added before a single save, so a bad spec aborts the batch before saving.
         * The refresh(false) in finally drops any unsaved changes, so the cached session starts
         * clean for the next request. Property values are stored as strings.
         */
        private void AddNodes(Session _session, JSONArray _nodeSpec) throws PathNotFoundException, JSONException, RepositoryException {
            try {
                for (int i = 0; i < _nodeSpec.length(); ++i) {
                    JSONObject _spec = _nodeSpec.getJSONObject(i);
                    if (_spec.has("parent") == false || _spec.has("name") == false || _spec.has("type") == false)
                        throw new IllegalArgumentException("Missing either one of the following properties : parent, name or type");

                    Node parent = _session.getNode(_spec.getString("parent"));
                    Node current = parent.addNode(_spec.getString("name"), _spec.getString("type"));

                    if (_spec.has("properties")) {
                        for(String name : _spec.getJSONObject("properties").keySet()){
                            current.setProperty(name, _spec.getJSONObject("properties").getString(name));
                        }
                    }
                }
                _session.save();
            } finally {
                _session.refresh(false);
            }
        }

        /**
         * Both paths are made canonical first, so ".." and symlinks are resolved before the check.
         * For example, "../x" resolves outside the working directory and is rejected.
         * Path.startsWith compares whole name elements, so "/app2" does not count as inside
         * "/app".
         */
        private static File resolveWorkspace(String _workspace) throws IOException {
            File base = new File(".").getCanonicalFile();
            File dir = new File(_workspace).getCanonicalFile();
            if (!dir.toPath().startsWith(base.toPath()))
                throw new IllegalArgumentException("Invalid workspace: " + _workspace);
            return dir;
        }

        private void InitSession(String _workspace) throws LoginException, NoSuchWorkspaceException, RepositoryException, IOException {
            FileStore fs = new FileStore(resolveWorkspace(_workspace), 4092);
            // The shutdown hook closes the store when the JVM exits, since sessions stay open for
            // the life of the process.
            Runtime.getRuntime().addShutdownHook(new Thread(fs::close));
            Repository repository = new Jcr(new SegmentNodeStore(fs)).createRepository();

            // The session is stored under the workspace string exactly as the request gave it.
            Session session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
            sessions.put(_workspace, session);
        }

        @Override
        public void run() {

            JSONObject root = null;
            BufferedReader in;

            String workspace = null;
            String action = null;

            try {
                // In socket mode only the first line read is taken as the command.
                if (m_socket != null) {
                    in = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));

                    JSONTokener tokener = new JSONTokener(in.readLine());
                    root = new JSONObject(tokener);
                } else if (m_request != null){
                    root = m_request;
                } else {
                    return;
                }

                // Usage is printed to stdout, not to the client, which gets no reply before the
                // socket closes.
                if (root.has("workspace") == false || root.has("action") == false || root.has("data") == false) {
                    System.out.println("Missing command parameters");
                    System.out.println("Command format: {'workspace' : '', 'action' : '', 'data' : ...}");
                    return;
                }

                workspace = root.getString("workspace");
                // Locking the map makes the check and the initialisation one step, so two handlers
                // asking for the same new workspace cannot both open a store.
                synchronized (sessions) {
                    if (sessions.containsKey(workspace) == false)
                        InitSession(workspace);
                }

                action = root.getString("action");
                // Locking the session keeps one Session from being used by two handlers at once.
                synchronized (sessions.get(workspace)) {
                    // An unknown action does nothing and sends no reply; bulkindex sends no reply
                    // when it succeeds.
                    switch (action) {
                        case "query":
                            QueryAction(sessions.get(workspace), root.getJSONObject("data"));
                            break;
                        case "bulkindex":
                            AddNodes(sessions.get(workspace), root.getJSONArray("data"));
                            break;
                    }
                }

            } catch (Exception e) {
                // Failures in parsing, initialisation or AddNodes are logged, and in socket mode
                // they are also sent to the client as {"error": ...}.
                System.out.println(e.toString());
                if (m_socket != null)
                    m_printWriter.println(new JSONObject().put("error", e.toString()));
            } finally {
                try {
                    if (m_socket != null)
                        m_socket.close();
                } catch (IOException e) {
                    System.out.println("Couldn't close a socket, what's going on?");
                }
            }
        }
    }

    private static Options cliOptionsDefinition() {
        Options opts = new Options();
        opts.addOption("help", "Print this message");
        opts.addOption("port", true, "The port for the daemon");
        opts.addOption("cmd", true, "Command to execute without starting the daemon");
        return opts;
    }

    /**
     * The port defaults to 9898 and is parsed as base 10. With -cmd, main returns right after
     * starting the handler, and the JVM keeps running until that non-daemon thread ends.
     */
    public static void main(String[] args) throws Exception {
        int port = 9898;

        Options options = cliOptionsDefinition();
        CommandLineParser parser = new DefaultParser();

        CommandLine cmd = parser.parse(options, args);
        if (cmd.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("ant", options);
            return;
        } else if (cmd.hasOption("cmd")) {
            System.out.println(cmd.getOptionValue("cmd"));
            new RequestHandler(cmd.getOptionValue("cmd")).start();
            return;
        }

        if (cmd.hasOption("port")) {
            port = Integer.parseInt(cmd.getOptionValue("port"), 10);
        }

        ServerSocket listener = new ServerSocket(port);
        System.out.println("The server is running.");
        try {
            // The loop ends only when accept throws, and the finally block then closes the
            // listener.
            while (true) {
                new RequestHandler(listener.accept()).start();
            }
        } finally {
            listener.close();
        }
    }
}
