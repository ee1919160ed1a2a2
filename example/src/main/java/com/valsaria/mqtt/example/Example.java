/*
 * Runs a command console over a gateway kept in a data folder. start installs each hook by
 * reflection and runs each phase (setup, script registration, startup) over all hooks before the
 * next phase begins; stop then walks startup order backwards. run splits a line into a command
 * word and the rest, args cuts the rest into spans so JSON with spaces stays whole, and value
 * reads each span as JSON or keeps it as text. Tag commands resolve a full path to its provider
 * and use its async read, write and browse under the system security context, while call, client,
 * event and alarm go to the script managers, event streams and alarm manager.
 */
package com.valsaria.mqtt.example;

import com.valsaria.mqtt.distributor.client.DistributorClientHook;
import com.valsaria.mqtt.engine.client.EngineClientHook;
import com.valsaria.mqtt.transmission.client.TransmissionClientHook;
import com.valsaria.mqtt.transmission.designer.TransmissionDesignerHook;
import com.inductiveautomation.eventstream.EventPayload;
import com.inductiveautomation.ignition.common.browsing.BrowseFilter;
import com.inductiveautomation.ignition.common.gson.GsonBuilder;
import com.inductiveautomation.ignition.common.gson.JsonElement;
import com.inductiveautomation.ignition.common.gson.JsonParser;
import com.inductiveautomation.ignition.common.gson.ToNumberPolicy;
import com.inductiveautomation.ignition.common.gson.stream.JsonReader;
import com.inductiveautomation.ignition.common.gson.stream.JsonToken;
import com.inductiveautomation.ignition.common.model.Version;
import com.inductiveautomation.ignition.common.model.values.BasicQualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.model.SecurityContext;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.model.TagProvider;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;
import com.inductiveautomation.ignition.gateway.model.GatewayModuleHook;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandinAlarmManager;
import standin.StandinGateway;
import standin.StandinScriptManager;

/**
 * Does the host's part for the three modules in the stand-in gateway: builds the gateway on a data
 * folder, loads the gateway hooks by class name, sets each up and then starts each, starts the
 * client and designer hooks, and reads commands from stdin until "quit", when it shuts every hook
 * down.
 */
public class Example {

    /** Module id, name and gateway hook class of each module, in start order. */
    static final String[][] MODULES = {
            {"com.valsaria.mqtt.distributor.gateway", "MQTT Distributor", "com.valsaria.mqtt.distributor.gateway.DistributorGwHook"},
            {"com.valsaria.mqtt.engine.gateway", "MQTT Engine", "com.valsaria.mqtt.engine.gateway.EngineGwHook"},
            {"com.valsaria.mqtt.transmission.gateway", "MQTT Transmission", "com.valsaria.mqtt.transmission.gateway.TransmissionGwHook"}};

    /**
     * Printed at start and appended to the unknown-command error.
     */
    static final String HELP = "commands: browse <path> | read <path> | write <path> <value> | "
            + "call <function> <args...> | client <function> <args...> | event <type> <config> <events> | "
            + "alarm <raise|ack|clear> <path> [name] | quit";

    /**
     * Built in the constructor; start, stop and every command work through it.
     */
    final StandinGateway gateway;
    /**
     * Gateway hooks in MODULES order: startup pairs index i with MODULES[i], and stop walks the
     * list backwards.
     */
    final List<GatewayModuleHook> hooks = new ArrayList<>();

    Example(File dataFolder) {
        // mkdirs returns false for a folder that already exists; the result is ignored, and the
        // log path inside the folder is set before the gateway is built.
        dataFolder.mkdirs();
        System.setProperty("gateway.log", new File(dataFolder, "gateway.log").getPath());
        gateway = new StandinGateway(dataFolder);
    }

    /**
     * Loads, sets up and starts the gateway hooks and the web server on their routes, then starts
     * the client and designer hooks.
     */
    void start() throws Exception {
        // Every hook is installed before any hook is set up, so all modules are known to the
        // gateway when the first setup runs.
        for (String[] module : MODULES) {
            GatewayModuleHook hook = (GatewayModuleHook) Class.forName(module[2]).getDeclaredConstructor().newInstance();
            gateway.installModule(module[0], module[1], Version.parse("1.0.0"), hook);
            hooks.add(hook);
        }
        for (GatewayModuleHook hook : hooks) {
            hook.setup(gateway);
        }
        // Script functions are registered after every setup and before any startup.
        for (GatewayModuleHook hook : hooks) {
            hook.initializeScriptManager(gateway.getScriptManager());
        }
        // An indexed loop, so each hook receives the license state of its own module id.
        for (int i = 0; i < hooks.size(); i++) {
            hooks.get(i).startup(gateway.getLicenseState(MODULES[i][0]));
        }
        // The web server starts only after all gateway hooks have started.
        gateway.startWebServer();
        // Client hooks are given only the shared client script manager; they are neither installed
        // nor started here.
        new DistributorClientHook().initializeScriptManager(gateway.getClientScriptManager());
        new EngineClientHook().initializeScriptManager(gateway.getClientScriptManager());
        new TransmissionClientHook().initializeScriptManager(gateway.getClientScriptManager());
        TransmissionDesignerHook designerHook = new TransmissionDesignerHook();
        // The designer hook is installed under the transmission module's id, MODULES[2], before
        // its startup, which takes the gateway's designer context.
        gateway.installDesignerModule(MODULES[2][0], designerHook);
        designerHook.startup(gateway.getDesignerContext(), gateway.getLicenseState(MODULES[2][0]));
        // It gets a new script manager of its own, not one of the gateway's.
        designerHook.initializeScriptManager(new StandinScriptManager());
    }

    /** Shuts the gateway hooks down, last started first, then the gateway. */
    void stop() {
        // The reverse of the order in hooks; the gateway shuts down only after every hook has.
        for (int i = hooks.size() - 1; i >= 0; i--) {
            hooks.get(i).shutdown();
        }
        gateway.shutdown();
    }

    /** Runs one command line and returns what it prints. */
    String run(String line) throws Exception {
        // Splits at the first run of whitespace. For "write [default]A B 5", split[0] is "write"
        // and rest is "[default]A B 5", with inner spaces kept. A blank line gives an empty
        // command, which falls to the default case.
        String[] split = line.trim().split("\\s+", 2);
        String rest = split.length > 1 ? split[1].trim() : "";
        switch (split[0]) {
            case "browse":
                return browse(rest);
            case "read":
                return describe(read(rest));
            case "write": {
                // Only the last span is the value, so the path may contain spaces. For
                // "[default]MQTT Tags/PLC 1/Example Tag 42", the value is 42 and everything before
                // it, trimmed, is the path.
                List<int[]> args = args(rest);
                if (args.size() < 2) {
                    throw new IllegalArgumentException("usage: write <path> <value>");
                }
                int[] last = args.get(args.size() - 1);
                TagPath path = path(rest.substring(0, last[0]).trim());
                QualifiedValue value = new BasicQualifiedValue(value(rest.substring(last[0], last[1])));
                // writeAsync takes parallel lists of one path and one value; the text of the
                // single result is returned.
                return provider(path).writeAsync(List.of(path), List.of(value), SecurityContext.systemContext()).get().get(0).toString();
            }
            case "call":
            case "client": {
                List<int[]> args = args(rest);
                // Span 0 is the function name; each later span becomes an argument through value,
                // so 0 becomes a Long and a JSON object a map.
                if (args.isEmpty()) {
                    throw new IllegalArgumentException("usage: " + split[0] + " <function> <args...>");
                }
                List<Object> values = new ArrayList<>();
                for (int[] arg : args.subList(1, args.size())) {
                    values.add(value(rest.substring(arg[0], arg[1])));
                }
                // call uses the gateway scope's script manager, and client the client scope's.
                StandinScriptManager scripts = "call".equals(split[0]) ? gateway.getScriptManager() : gateway.getClientScriptManager();
                Object result = scripts.call(rest.substring(args.get(0)[0], args.get(0)[1]), values);
                // A null result prints "done".
                return result == null ? "done" : result.toString();
            }
            case "event": {
                List<int[]> args = args(rest);
                if (args.size() != 3) {
                    throw new IllegalArgumentException("usage: event <type> <config-json> <events-json>");
                }
                // The third span holds the events: a JSON array gives one payload per element, and
                // any other value gives a single payload.
                JsonElement given = JsonParser.parseString(rest.substring(args.get(2)[0], args.get(2)[1]));
                List<EventPayload> events = new ArrayList<>();
                for (JsonElement event : given.isJsonArray() ? given.getAsJsonArray().asList() : List.of(given)) {
                    // Objects stay JSON objects and JSON strings become their bare text; numbers,
                    // booleans, arrays and null become their JSON text. For example, ["one", {"n":
                    // 2}] gives the text one and an object.
                    Object data = event.isJsonObject() ? event.getAsJsonObject()
                            : event.isJsonPrimitive() && event.getAsJsonPrimitive().isString() ? event.getAsString() : event.toString();
                    events.add(new EventPayload(data, Map.of()));
                }
                String type = rest.substring(args.get(0)[0], args.get(0)[1]);
                // The second span must be a JSON object, passed as the handler's config along with
                // the fixed text "Example Stream".
                gateway.getEventStreams().handle(type, "Example Stream",
                        JsonParser.parseString(rest.substring(args.get(1)[0], args.get(1)[1])).getAsJsonObject(), events);
                return "handed " + events.size() + " event(s) to the " + type + " handler";
            }
            case "alarm":
                return alarm(rest);
            default:
                throw new IllegalArgumentException("unknown command '" + split[0] + "'; " + HELP);
        }
    }

    private TagPath path(String text) {
        // parseSafe gives null rather than throwing on bad text. A path with no [provider] part is
        // refused as well, because the provider is looked up by that source.
        TagPath path = TagPathParser.parseSafe(text);
        if (path == null || path.getSource().isEmpty()) {
            throw new IllegalArgumentException("give a full tag path such as [MQTT Engine]Edge Nodes");
        }
        return path;
    }

    private TagProvider provider(TagPath path) {
        // Unknown provider names are reported as a usage error instead of failing later on null.
        TagProvider provider = gateway.getTagManager().getTagProvider(path.getSource());
        if (provider == null) {
            throw new IllegalArgumentException("no tag provider '" + path.getSource() + "'");
        }
        return provider;
    }

    private QualifiedValue read(String text) throws Exception {
        TagPath path = path(text);
        QualifiedValue value = provider(path).readAsync(List.of(path), SecurityContext.systemContext()).get().get(0);
        // A missing tag comes back as a value of quality Bad_NotFound, not as an error. It becomes
        // an IllegalArgumentException, which alarm relies on to try a shorter path.
        if (value.getQuality() == QualityCode.Bad_NotFound) {
            throw new IllegalArgumentException("no tag at " + path);
        }
        return value;
    }

    /**
     * Raises, acknowledges or clears an alarm of a tag (named "Alarm" unless a name follows the path;
     * the last word is the name when the whole text is no tag) and returns the alarm's new state.
     */
    private String alarm(String text) throws Exception {
        // split[0] is the action; the rest is the path, possibly followed by an alarm name.
        String[] split = text.split("\\s+", 2);
        String tag = split.length > 1 ? split[1].trim() : "";
        String name = "Alarm";
        try {
            // If the whole text is a tag it is used with the name "Alarm". Otherwise the last word
            // is the name and the text before it must be a tag: "[default]A/B Hi" with no tag
            // there gives tag [default]A/B and name Hi.
            read(tag);
        } catch (IllegalArgumentException e) {
            int cut = tag.lastIndexOf(' ');
            // With no space left there is no name to split off, so the first error stands.
            if (cut < 0) {
                throw e;
            }
            name = tag.substring(cut + 1);
            tag = tag.substring(0, cut).trim();
            // A second failure propagates to the caller.
            read(tag);
        }
        TagPath path = path(tag);
        StandinAlarmManager alarms = gateway.getAlarmManager();
        // The action is checked only after the tag resolves, so a wrong action with a wrong path
        // reports the path.
        switch (split[0]) {
            case "raise":
                return alarms.raise(path, name).getState().toString();
            case "ack":
                return alarms.acknowledge(path, name, "example").getState().toString();
            case "clear":
                return alarms.clear(path, name).getState().toString();
            default:
                throw new IllegalArgumentException("usage: alarm <raise|ack|clear> <path> [name]");
        }
    }

    private String browse(String text) throws Exception {
        TagPath path = path(text);
        StringBuilder out = new StringBuilder();
        // Each child prints as its name and object type. Children that have a data type are also
        // read and shown with value, quality and time, one child per line.
        for (NodeDescription node : provider(path).browseAsync(path, BrowseFilter.NONE, SecurityContext.systemContext()).get().getResults()) {
            out.append(out.length() > 0 ? "\n" : "").append(node.getName()).append("  (").append(node.getObjectType());
            if (node.getDataType() != null) {
                // One extra read per child with a data type, through its full path.
                out.append(' ').append(node.getDataType()).append(") = ").append(describe(read(node.getFullPath().toStringFull())));
            } else {
                out.append(')');
            }
        }
        // With no children the path itself is read, so a missing path raises an error; an existing
        // one with nothing under it prints (empty).
        if (out.length() == 0) {
            read(text);
            return "(empty)";
        }
        return out.toString();
    }

    private static String describe(QualifiedValue value) {
        // A value of 42 with good quality starts "42  [Good"; the tests match on this prefix.
        return value.getValue() + "  [" + value.getQuality() + ", " + value.getTimestamp() + "]";
    }

    /** The start and end of each argument: words, or JSON strings, objects and arrays with spaces in them. */
    private static List<int[]> args(String text) {
        // Returns [start, end) index pairs into text, not copies, so callers cut spans from the
        // original text and its quoting stays intact.
        List<int[]> args = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            // Whitespace between arguments is skipped.
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            int depth = 0;
            boolean quoted = false;
            // An argument ends at whitespace found outside quotes and at bracket depth 0; brackets
            // inside quotes are not counted. For Users {"a": "b c"}, the spans are Users and the
            // whole object.
            for (; i < text.length() && (quoted || depth > 0 || !Character.isWhitespace(text.charAt(i))); i++) {
                char c = text.charAt(i);
                if (quoted) {
                    if (c == '\\') {
                        // Skips the escaped character, so an escaped quote does not end the
                        // string. At the end of the text this can push i past the length, which
                        // the min below clamps.
                        i++;
                    } else if (c == '"') {
                        quoted = false;
                    }
                } else if (c == '"') {
                    quoted = true;
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if (c == '}' || c == ']') {
                    // Depth is not checked for balance: an opener that is never closed carries the
                    // argument to the end of the text.
                    depth--;
                }
            }
            // i can reach length + 1 after an escape on the last character, hence the min.
            args.add(new int[] {start, Math.min(i, text.length())});
        }
        return args;
    }

    /** A JSON value (numbers as Long or Double, objects as maps); anything else is the plain text. */
    private static Object value(String text) {
        // With LONG_OR_DOUBLE, Gson's Object adapter returns 42 as Long 42 and 1.5 as Double 1.5.
        // Objects come back as maps, arrays as lists, and strings and booleans as themselves.
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            Object value = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .getAdapter(Object.class).read(reader);
            // Only text consumed whole counts as JSON, so "42 x" stays the string "42 x". Text
            // that does not parse, such as an unquoted word, lands in the catch and is also kept
            // as text.
            return reader.peek() == JsonToken.END_DOCUMENT ? value : text;
        } catch (Exception e) {
            return text;
        }
    }

    public static void main(String[] args) throws Exception {
        // The first argument is the data folder; without one it is "data" in the working
        // directory.
        File dataFolder = new File(args.length > 0 ? args[0] : "data");
        Example example = new Example(dataFolder);
        example.start();
        System.out.println("Stand-in gateway on " + dataFolder.getAbsolutePath() + " (log in gateway.log there)");
        System.out.println("MQTT Distributor: broker on localhost:1883 (admin/changeme); MQTT Engine and MQTT Transmission"
                + " connect to it; Transmission publishes the tags under [default]MQTT Tags");
        System.out.println("Web server: http://localhost:" + example.gateway.getWebServer().getPort() + " (data routes under /data/<module>)");
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop ends at end of input or at a line that reads "quit" once trimmed; stop runs in
        // both cases.
        for (String line = in.readLine(); line != null && !"quit".equals(line.trim()); line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println(example.run(line));
            } catch (Exception e) {
                // Only the first line of the message is printed, or of the exception's text when
                // it has no message, and the loop goes on.
                System.out.println("error: " + String.valueOf(e.getMessage() != null ? e.getMessage() : e).lines().findFirst().orElse(""));
            }
        }
        example.stop();
        System.out.println("stopped");
        // Some module threads outlive their hooks' shutdown; the host ends its process here.
        System.exit(0);
    }
}
