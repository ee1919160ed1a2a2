// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The routes a module mounts under its mount path. newRoute starts a route; mount adds it to the
 * group.
 */
public class RouteGroup {

    private final List<Route> routes = new ArrayList<>();

    public Route newRoute(String path) {
        return new Route(path);
    }

    /** The mounted route of this method and path, if any. */
    public Optional<Route> find(String method, String path) {
        return routes.stream().filter(route -> route.method.name().equals(method) && route.path.equals(path)).findFirst();
    }

    /** Answers a request: returns the rendered body, or null when the handler returned null. */
    @FunctionalInterface
    public interface RouteHandler {
        Object handle(RequestContext request, HttpServletResponse response) throws Exception;
    }

    /** Turns a handler's return value into the response body. */
    @FunctionalInterface
    public interface ResponseRenderer {
        String render(Object value) throws Exception;
    }

    /**
     * One route, configured by its builder methods and added to the group by mount.
     */
    public class Route {
        private final String path;
        private HttpMethod method = HttpMethod.GET;
        private PermissionType permission;
        private ResponseRenderer renderer = String::valueOf;
        private String type;
        private RouteHandler handler;

        private Route(String path) {
            this.path = path;
        }

        public Route method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Route requirePermission(PermissionType permission) {
            this.permission = permission;
            return this;
        }

        public Route renderer(ResponseRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Route type(String type) {
            this.type = type;
            return this;
        }

        public Route handler(RouteHandler handler) {
            this.handler = handler;
            return this;
        }

        public void mount() {
            routes.add(this);
        }

        /**
         * Answers a request: a value the handler returns is rendered into the body, with the route's
         * content type; null, or an error the handler sent, leaves the body to the handler.
         */
        public void answer(RequestContext request, HttpServletResponse response) throws Exception {
            Object value = handler.handle(request, response);
            if (value != null && !response.isCommitted()) {
                if (type != null) {
                    response.setContentType(type);
                }
                response.setCharacterEncoding("UTF-8");
                response.getWriter().write(renderer.render(value));
            }
        }
    }
}
