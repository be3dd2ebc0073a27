// Stands in for the execution server (the "super node" of the agent network): it answers what
// CommunicationNetwork sends, for agents listed in a file, and asks the user on its own console.
package com.beldevex.platform.shared.standin;

import com.beldevex.platform.shared.agent.AgentDetails;
import com.beldevex.platform.shared.agent.AgentRequest;
import com.beldevex.platform.shared.agent.AgentResponse;
import com.beldevex.platform.shared.assignment.AssignmentChange;
import com.beldevex.platform.shared.assignment.GetServerTypeAssignmentResponse;
import com.beldevex.platform.shared.assignment.ModifyServerTypeAssignmentResponse;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentErrorMessage;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentErrorMessage.ErrorType;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentRequest;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentResponse;
import com.beldevex.platform.shared.communication.CommunicationNetwork;
import com.beldevex.platform.shared.communication.CommunicationNetwork.Message;
import com.beldevex.platform.shared.communication.CommunicationNetwork.Reply;
import com.beldevex.platform.shared.files.service.FileTranferRequest;
import com.beldevex.platform.shared.files.service.FileTransferCommunicationService;
import com.beldevex.platform.shared.userinput.InputRequest;
import com.beldevex.platform.shared.userinput.InputRequest.OptionalValue;
import com.beldevex.platform.shared.userinput.InputRequestType;
import com.beldevex.platform.shared.userinput.UserInputManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The execution server stand-in. It listens on 127.0.0.1 and serves, one request per connection:
 * agent lists, office-id look-ups, ping and file transfers of the agents in its network file (the
 * agents all live on this machine, so a transfer is a local copy), the servers assigned to
 * server types of application environments (its own table, in memory), and user input, which it
 * asks on its console; a LOG request appends a line to the named file.
 * <p>
 * The network file has one entry a line ('#' starts a comment):
 * <pre>
 * agent &lt;nodeId&gt; &lt;ip&gt; &lt;hostName&gt; &lt;executionServerNodeId&gt; reachable|unreachable
 * environment &lt;application&gt; &lt;environment&gt; &lt;serverType&gt; [&lt;serverType&gt; ...]
 * user &lt;asapUser&gt; &lt;password&gt;
 * </pre>
 * Start: <code>java -cp ... com.beldevex.platform.shared.standin.ExecutionServerStandIn &lt;network file&gt; [port]</code>
 * (the port defaults to the one {@link CommunicationNetwork} uses).
 */
public class ExecutionServerStandIn implements Closeable {
    private static final Logger _log = LoggerFactory.getLogger(ExecutionServerStandIn.class);

    private final Map<String, Agent> agents = new LinkedHashMap<String, Agent>();
    /** application -> environment -> server type -> node ids assigned */
    private final Map<String, Map<String, Map<String, Set<String>>>> environments = new HashMap<String, Map<String, Map<String, Set<String>>>>();
    private final Map<String, String> users = new HashMap<String, String>();
    private final BufferedReader console;
    private final PrintStream consoleOut;
    private ServerSocket serverSocket;

    private static final class Agent {
        final String nodeId, ip, hostName, executionServer;
        final boolean reachable;

        Agent(String nodeId, String ip, String hostName, String executionServer, boolean reachable) {
            this.nodeId = nodeId;
            this.ip = ip;
            this.hostName = hostName;
            this.executionServer = executionServer;
            this.reachable = reachable;
        }
    }

    public ExecutionServerStandIn(File networkFile, InputStream console, PrintStream consoleOut) throws IOException {
        this.console = new BufferedReader(new InputStreamReader(console, StandardCharsets.UTF_8));
        this.consoleOut = consoleOut;
        int lineNo = 0;
        for (String line : Files.readAllLines(networkFile.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] w = line.split("\\s+");
            if (w[0].equals("agent") && w.length == 6) {
                agents.put(w[1], new Agent(w[1], w[2], w[3], w[4], w[5].equalsIgnoreCase("reachable")));
            } else if (w[0].equals("environment") && w.length >= 4) {
                Map<String, Set<String>> types = new LinkedHashMap<String, Set<String>>();
                for (int i = 3; i < w.length; i++) {
                    types.put(w[i], new LinkedHashSet<String>());
                }
                environments.computeIfAbsent(w[1], k -> new HashMap<String, Map<String, Set<String>>>()).put(w[2], types);
            } else if (w[0].equals("user") && w.length == 3) {
                users.put(w[1], w[2]);
            } else {
                throw new IOException(networkFile + ":" + lineNo + ": cannot read [" + line + "]");
            }
        }
    }

    /**
     * Starts listening on 127.0.0.1 (port 0 takes a free port).
     */
    public ExecutionServerStandIn start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread("ExecutionServerStandIn-" + getPort()) {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread handler = new Thread(() -> serve(socket), "ExecutionServerStandIn-request");
                        handler.setDaemon(true);
                        handler.start();
                    } catch (IOException e) {
                        if (!serverSocket.isClosed()) {
                            _log.error("Accept failed", e);
                        }
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        _log.info("Execution server stand-in listening on 127.0.0.1:" + getPort() + " with " + agents.size() + " agents");
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            Message message = (Message) in.readObject();
            Reply reply;
            try {
                reply = answer(message);
            } catch (RuntimeException e) {
                _log.error("Request failed", e);
                reply = new Reply(null, "The execution server failed to serve [" + message.getServiceId() + "]: " + e);
            }
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(reply);
            out.flush();
        } catch (Exception e) {
            _log.error("Cannot serve a connection", e);
        }
    }

    private Reply answer(Message m) {
        Serializable request = m.getRequest();
        if (!CommunicationNetwork.SUPER_NODE.equals(m.getTarget())) {
            return answerForAgent(m);
        }
        if (CommunicationNetwork.OFFICE_ID_BY_IP_SERVICE.equals(m.getServiceId())) {
            for (Agent a : agents.values()) {
                if (a.ip.equals(request)) {
                    return new Reply(a.nodeId, null);
                }
            }
            return new Reply(null, null);
        }
        if (CommunicationNetwork.OFFICE_ID_EXISTS_SERVICE.equals(m.getServiceId())) {
            return new Reply(agents.containsKey(request), null);
        }
        if (UserInputManager.SERVICE_ID.equals(m.getServiceId()) && request instanceof InputRequest) {
            return askUser(m.getSender(), (InputRequest) request);
        }
        if (request instanceof AgentRequest) {
            return new Reply(agents((AgentRequest) request), null);
        }
        if (request instanceof ServerTypeAssignmentRequest) {
            return new Reply(assignment((ServerTypeAssignmentRequest) request), null);
        }
        return new Reply(null, "The execution server does not serve [" + m.getServiceId() + "] requests of type "
                + (request == null ? null : request.getClass().getName()));
    }

    private Reply answerForAgent(Message m) {
        Agent agent = agents.get(m.getTarget());
        if (agent == null) {
            return new Reply(null, "Unknown agent [" + m.getTarget() + "]");
        }
        if (!agent.reachable) {
            return new Reply(null, "Agent [" + m.getTarget() + "] is not reachable");
        }
        if ("PING".equals(m.getServiceId())) {
            return new Reply("PING", null);
        }
        if (FileTransferCommunicationService.SERVICE_ID.equals(m.getServiceId()) && m.getRequest() instanceof FileTranferRequest) {
            return new Reply(FileTransferCommunicationService.transfer((FileTranferRequest) m.getRequest()), null);
        }
        return new Reply(null, "Agent [" + m.getTarget() + "] has no service [" + m.getServiceId() + "]");
    }

    private AgentResponse agents(AgentRequest request) {
        String es = request.getExecutionServerNodeId();
        if (es != null) {
            boolean known = false;
            for (Agent a : agents.values()) {
                known |= a.executionServer.equals(es);
            }
            if (!known) {
                return new AgentResponse(null, "Unknown execution server node id [" + es + "]");
            }
        }
        List<AgentDetails> found = new ArrayList<AgentDetails>();
        for (Agent a : agents.values()) {
            if (a.reachable == request.isReachable() && (es == null || a.executionServer.equals(es))) {
                found.add(new AgentDetails(a.nodeId, a.ip, a.hostName));
            }
        }
        return new AgentResponse(found, null);
    }

    private synchronized ServerTypeAssignmentResponse assignment(ServerTypeAssignmentRequest r) {
        if (r.getAsapUsername() != null && !String.valueOf(r.getAsapPassword()).equals(users.get(r.getAsapUsername()))) {
            return error(ErrorType.AUTHENTICATION, "Wrong user name or password for user [" + r.getAsapUsername() + "]");
        }
        Map<String, Map<String, Set<String>>> application = environments.get(r.getApplication());
        if (application == null) {
            return error(ErrorType.VALIDATION, "Application [" + r.getApplication() + "] does not exist");
        }
        Map<String, Set<String>> environment = application.get(r.getEnvironment());
        if (environment == null) {
            return error(ErrorType.VALIDATION, "Environment [" + r.getEnvironment() + "] does not exist in application [" + r.getApplication() + "]");
        }
        Set<String> assigned = environment.get(r.getServerType());
        if (assigned == null) {
            return error(ErrorType.VALIDATION, "Server type [" + r.getServerType() + "] does not exist in environment [" + r.getEnvironment() + "]");
        }
        if (r.getChange() == AssignmentChange.GET) {
            GetServerTypeAssignmentResponse response = new GetServerTypeAssignmentResponse();
            for (String nodeId : assigned) {
                Agent a = agents.get(nodeId);
                response.addServer(a.ip, a.hostName, a.nodeId);
            }
            return response;
        }
        if (r.getServerIdentifiers() == null || r.getServerIdentifiers().isEmpty()) {
            return error(ErrorType.VALIDATION, "No server identifiers were given");
        }
        Set<String> identified = new LinkedHashSet<String>();
        Set<String> unidentified = new TreeSet<String>();
        for (String id : r.getServerIdentifiers()) {
            Agent match = null;
            for (Agent a : agents.values()) {
                if (a.nodeId.equals(id) || a.ip.equals(id) || a.hostName.equalsIgnoreCase(id)) {
                    match = a;
                }
            }
            if (match == null) {
                unidentified.add(id);
            } else {
                identified.add(match.nodeId);
            }
        }
        if (r.getChange() == AssignmentChange.SET) {
            assigned.clear();
        }
        if (r.getChange() == AssignmentChange.REMOVE) {
            assigned.removeAll(identified);
        } else {
            assigned.addAll(identified);
        }
        _log.info(r + " -> assigned " + assigned + ", unidentified " + unidentified);
        return new ModifyServerTypeAssignmentResponse(unidentified);
    }

    private static ServerTypeAssignmentResponse error(ErrorType type, String message) {
        return new ServerTypeAssignmentResponse(new ServerTypeAssignmentErrorMessage(type, message));
    }

    /**
     * One question at a time: the console shows it and reads the answer.
     */
    private Reply askUser(String agent, InputRequest r) {
        synchronized (console) {
            return askUserNow(agent, r);
        }
    }

    private Reply askUserNow(String agent, InputRequest r) {
        if (r.getType() == InputRequestType.LOG) {
            return new Reply(log(agent, r), null);
        }
        List<OptionalValue> options = r.getOptionalInputValues();
        consoleOut.println();
        consoleOut.println("=== " + (r.getTitle() == null ? "Input request" : r.getTitle()) + " (agent " + agent + ") ===");
        consoleOut.println(toText(r.getMessage()));
        for (int i = 0; i < options.size(); i++) {
            consoleOut.println("  " + (i + 1) + ") " + options.get(i).getLabel());
        }
        try {
            while (true) {
                switch (r.getType()) {
                case ENTER_FREE_TEXT:
                    consoleOut.print("Enter a value: ");
                    return new Reply(readLine(), null);
                case MANUAL_OPERATION:
                    consoleOut.print("Choose the outcome (number): ");
                    List<Object> outcome = choose(readLine(), options, false);
                    if (outcome != null && outcome.size() == 1) {
                        return new Reply((Serializable) outcome.get(0), null);
                    }
                    break;
                case SINGLE_SELECTION_FROM_OPTIONS:
                case MULTIPLE_SELECTION_FROM_OPTIONS:
                    boolean multiple = r.getType() == InputRequestType.MULTIPLE_SELECTION_FROM_OPTIONS;
                    consoleOut.print(multiple ? "Choose options (numbers separated by commas, empty for none): "
                            : "Choose one option (number, empty for none): ");
                    List<Object> chosen = choose(readLine(), options, multiple);
                    if (chosen != null) {
                        return new Reply(chosen.toArray(new Object[0]), null);
                    }
                    break;
                default:
                    return new Reply(null, "Unknown input request type [" + r.getType() + "]");
                }
                consoleOut.println("Please answer with the number of an option.");
            }
        } catch (IOException e) {
            return new Reply(null, "No answer from the user: " + e.getMessage());
        }
    }

    private String readLine() throws IOException {
        consoleOut.flush();
        String line = console.readLine();
        if (line == null) {
            throw new IOException("the console is closed");
        }
        return line;
    }

    /** The values of the options the answer names by number; null when the answer names none rightly. */
    private static List<Object> choose(String answer, List<OptionalValue> options, boolean multiple) {
        List<Object> values = new ArrayList<Object>();
        if (answer.trim().isEmpty()) {
            return values;
        }
        Set<Integer> seen = new HashSet<Integer>();
        for (String part : answer.split(",")) {
            try {
                int n = Integer.parseInt(part.trim());
                if (n < 1 || n > options.size()) {
                    return null;
                }
                if (seen.add(n)) {
                    values.add(options.get(n - 1).getValue());
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return values.size() > 1 && !multiple ? null : values;
    }

    private static String toText(String html) {
        if (html == null) {
            return "";
        }
        String text = html.replaceAll("(?i)<br\\s*/?>|</?p>|</li>|</?pre>", "\n").replaceAll("<[^>]*>", "");
        return StringEscapeUtils.unescapeHtml(text);
    }

    /**
     * Appends [time stamp], [agent], [message] to the file the first option names, tab-separated
     * (TXT) or as quoted CSV fields (the message comes already quoted).
     */
    private static Object[] log(String agent, InputRequest r) {
        List<OptionalValue> options = r.getOptionalInputValues();
        if (options.size() < 2) {
            return new Object[] { Boolean.FALSE, "A LOG request needs a file path and a file type" };
        }
        String path = options.get(0).getLabel();
        String type = options.get(1).getLabel();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        String line;
        if ("TXT".equalsIgnoreCase(type)) {
            line = time + "\t" + agent + "\t" + r.getMessage();
        } else if ("CSV".equalsIgnoreCase(type)) {
            line = "\"" + time + "\",\"" + agent + "\"," + r.getMessage();
        } else {
            return new Object[] { Boolean.FALSE, "Unknown file type [" + type + "]" };
        }
        try {
            File file = new File(path);
            if (file.getAbsoluteFile().getParentFile() != null) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }
            try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                w.write(line + System.lineSeparator());
            }
            return new Object[] { Boolean.TRUE, null };
        } catch (IOException e) {
            return new Object[] { Boolean.FALSE, "Cannot write to [" + path + "]: " + e };
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: ExecutionServerStandIn <network file> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1])
                : Integer.getInteger(CommunicationNetwork.PORT_PROPERTY, CommunicationNetwork.DEFAULT_PORT);
        ExecutionServerStandIn server = new ExecutionServerStandIn(new File(args[0]), System.in, System.out).start(port);
        System.out.println("Execution server stand-in listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
