// Stand-in for the gateway host: the Wicket application that shows the modules' config pages.
package standin;

import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.IgnitionSession;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.wicket.Page;
import org.apache.wicket.RuntimeConfigurationType;
import org.apache.wicket.Session;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.WicketFilter;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.Response;

/**
 * The gateway's web application: its home page is the config page, its sessions are the gateway's
 * sessions, and through it the pages reach the gateway context.
 */
public class StandinWebApplication extends WebApplication implements IgnitionWebApp {

    /** The URL path the config page is served under on the gateway's web server. */
    public static final String PATH = "/config";

    private final GatewayContext context;

    public StandinWebApplication(GatewayContext context) {
        this.context = context;
    }

    /** Registers the host's own texts the pages name, such as the titles of new and edit panels. */
    @Override
    protected void init() {
        super.init();
        BundleUtil.get().addBundle("RecordActionTable", StandinWebApplication.class, "RecordActionTable");
    }

    @Override
    public Class<? extends Page> getHomePage() {
        return StandinConfigPage.class;
    }

    @Override
    public Session newSession(Request request, Response response) {
        return new IgnitionSession(request);
    }

    /**
     * Serves the application under {@link #PATH} on the web server's context, once the server
     * starts: its filter answers what it knows, the servlet behind it answers the rest as not found.
     */
    public void serveOn(Context webContext) {
        Tomcat.addServlet(webContext, "config", new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        });
        webContext.addServletMappingDecoded(PATH + "/*", "config");
        FilterDef filter = new FilterDef();
        filter.setFilterName("config");
        filter.setFilter(new WicketFilter(this));
        filter.addInitParameter(WicketFilter.FILTER_MAPPING_PARAM, PATH + "/*");
        filter.addInitParameter("configuration", RuntimeConfigurationType.DEPLOYMENT.name());
        webContext.addFilterDef(filter);
        FilterMap mapping = new FilterMap();
        mapping.setFilterName("config");
        mapping.addURLPattern(PATH + "/*");
        webContext.addFilterMap(mapping);
    }

    @Override
    public GatewayContext getContext() {
        return context;
    }
}
