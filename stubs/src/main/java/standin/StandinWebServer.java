// Stand-in for the gateway host's web server: the modules' data routes and mounted resources over HTTP.
package standin;

import com.inductiveautomation.ignition.gateway.dataroutes.RequestContext;
import com.inductiveautomation.ignition.gateway.dataroutes.RouteGroup;
import com.inductiveautomation.ignition.gateway.model.GatewayModuleHook;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An embedded Tomcat on localhost. Each mounted module's data routes answer under
 * /data/&lt;alias&gt;, and the files of its mounted resource folder (on its class path) under
 * /res/&lt;alias&gt;, the alias being the module's mount path alias, else its id. More servlets
 * and filters may be added to the context before the server starts.
 */
public class StandinWebServer {

    /** The system property that sets the port. */
    public static final String PORT_PROPERTY = "gateway.web.port";

    /** The port when the property is not set. */
    public static final int DEFAULT_PORT = 8088;

    private static final Logger logger = LoggerFactory.getLogger(StandinWebServer.class);

    /** Tomcat logs through java.util.logging: its notes at start and stop stay off the console. */
    private static final List<java.util.logging.Logger> TOMCAT_LOGGERS = List.of(
            java.util.logging.Logger.getLogger("org.apache.catalina"),
            java.util.logging.Logger.getLogger("org.apache.coyote"),
            java.util.logging.Logger.getLogger("org.apache.tomcat"));

    private final Tomcat tomcat = new Tomcat();
    private final Connector connector = new Connector();
    private final Context context;
    private final Map<String, Module> modules = new ConcurrentHashMap<>();

    /** A mounted module: its hook and the routes it mounted. */
    private record Module(GatewayModuleHook hook, RouteGroup routes) {
    }

    /** A server on localhost at the port, with its working files in the folder. */
    public StandinWebServer(File baseDir, int port) {
        TOMCAT_LOGGERS.forEach(tomcatLogger -> tomcatLogger.setLevel(Level.WARNING));
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        connector.setPort(port);
        connector.setProperty("address", "localhost");
        tomcat.setConnector(connector);
        context = tomcat.addContext("", null);
        // Requests see the program's classes; its context holds no web application of its own to clean up after.
        context.setParentClassLoader(StandinWebServer.class.getClassLoader());
        ((StandardContext) context).setClearReferencesObjectStreamClassCaches(false);
        ((StandardContext) context).setClearReferencesRmiTargets(false);
        ((StandardContext) context).setClearReferencesThreadLocals(false);
        Tomcat.addDefaultMimeTypeMappings(context);
        Tomcat.addServlet(context, "data", new DataServlet());
        context.addServletMappingDecoded("/data/*", "data");
        Tomcat.addServlet(context, "res", new ResourceServlet());
        context.addServletMappingDecoded("/res/*", "res");
    }

    /** The servlet context everything is served from. */
    public Context getContext() {
        return context;
    }

    /** The port the server listens on once started. */
    public int getPort() {
        return connector.getLocalPort();
    }

    /** Has the hook mount its data routes, once, and serves them and its resources under its alias. */
    public void mount(String moduleId, GatewayModuleHook hook) {
        String alias = hook.getMountPathAlias().orElse(moduleId);
        RouteGroup routes = new RouteGroup();
        hook.mountRouteHandlers(routes);
        modules.put(alias, new Module(hook, routes));
    }

    public void start() throws LifecycleException {
        tomcat.start();
        if (connector.getState() != LifecycleState.STARTED) {
            stop();
            throw new LifecycleException("The web server could not listen on localhost:" + connector.getPort());
        }
        logger.info("Web server on http://localhost:{}", getPort());
    }

    public void stop() {
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (LifecycleException e) {
            logger.warn("Stopping the web server failed", e);
        }
    }

    /** The module whose alias starts the path ("/alias/rest"), or null. */
    private Module module(String path) {
        int slash = path == null ? -1 : path.indexOf('/', 1);
        return slash < 0 ? null : modules.get(path.substring(1, slash));
    }

    /** Hands a request under /data to the route mounted for its method and path. */
    private class DataServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo();
            Module module = module(path);
            Optional<RouteGroup.Route> route = module == null ? Optional.empty()
                    : module.routes().find(request.getMethod(), path.substring(path.indexOf('/', 1)));
            if (route.isEmpty()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No route " + request.getMethod() + " " + path);
                return;
            }
            // The body is read first, so the parameters are the query's alone, even for a form post.
            Charset charset = request.getCharacterEncoding() != null ? Charset.forName(request.getCharacterEncoding()) : StandardCharsets.UTF_8;
            String body = new String(request.getInputStream().readAllBytes(), charset);
            Map<String, String> parameters = new HashMap<>();
            request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
            try {
                route.get().answer(new RequestContext(parameters, body), response);
            } catch (Exception e) {
                logger.warn("Route {} {} failed", request.getMethod(), path, e);
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
                }
            }
        }
    }

    /** Serves a file of a module's mounted resource folder, after the hook has seen the request. */
    private class ResourceServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getPathInfo();
            Module module = module(path);
            Optional<String> folder = module == null ? Optional.empty() : module.hook().getMountedResourceFolder();
            if (folder.isEmpty()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String resourcePath = path.substring(path.indexOf('/', 1) + 1);
            module.hook().onMountedResourceRequest(resourcePath, response);
            if (response.isCommitted()) {
                return;
            }
            URL url = resourcePath.isEmpty() || resourcePath.contains("..") ? null
                    : module.hook().getClass().getClassLoader().getResource(folder.get() + "/" + resourcePath);
            if (url == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String type = context.getServletContext().getMimeType(resourcePath);
            response.setContentType(type != null ? type : "application/octet-stream");
            try (InputStream in = url.openStream()) {
                in.transferTo(response.getOutputStream());
            }
        }
    }
}
