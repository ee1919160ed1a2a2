// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The routes a module mounts under its mount path. newRoute starts a route; mount adds it to the
 * group.
 */
public class RouteGroup {

    private final List<Route> routes = new ArrayList<>();

    public Route newRoute(String path) {
        return new Route(path);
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
    }
}
