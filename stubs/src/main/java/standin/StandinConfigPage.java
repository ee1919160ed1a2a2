// Stand-in for the gateway host: its config page, which shows one config panel of an installed module at a time.
package standin;

import com.inductiveautomation.ignition.common.BundleUtil;
import com.inductiveautomation.ignition.gateway.model.GatewayModule;
import com.inductiveautomation.ignition.gateway.model.IgnitionWebApp;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.models.ConfigCategory;
import com.inductiveautomation.ignition.gateway.web.models.IConfigTab;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.BookmarkablePageLink;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;

/**
 * The menu of the installed modules' config categories, by order, each with its config panels
 * (titles from the bundles), linked as {@code ?category=<name>&tab=<name>}; the feedback of the
 * pages; and the chosen panel, which the panels may swap for another through
 * {@link #setConfigPanel}.
 */
public class StandinConfigPage extends WebPage implements IConfigPage {

    private static final long serialVersionUID = 1L;

    public StandinConfigPage(PageParameters parameters) {
        super(parameters);
        Map<String, ConfigCategory> categories = new LinkedHashMap<>();
        List<IConfigTab> tabs = new ArrayList<>();
        for (GatewayModule module : ((IgnitionWebApp) getApplication()).getContext().getModuleManager().getGatewayModules()) {
            module.getHook().getConfigCategories().forEach(category -> categories.putIfAbsent(category.getName(), category));
            tabs.addAll(module.getHook().getConfigPanels());
        }
        String chosenCategory = parameters.get("category").toOptionalString();
        String chosenTab = parameters.get("tab").toOptionalString();
        IConfigTab chosen = null;
        RepeatingView menu = new RepeatingView("categories");
        List<ConfigCategory> ordered = new ArrayList<>(categories.values());
        ordered.sort(Comparator.comparingInt(ConfigCategory::getOrder));
        for (ConfigCategory category : ordered) {
            WebMarkupContainer item = new WebMarkupContainer(menu.newChildId());
            item.add(new Label("title", BundleUtil.i18n(category.getTitleKey())));
            RepeatingView links = new RepeatingView("tabs");
            for (IConfigTab tab : tabs) {
                if (tab.getCategory().getName().equals(category.getName())) {
                    BookmarkablePageLink<Void> link = new BookmarkablePageLink<>(links.newChildId(), StandinConfigPage.class,
                            new PageParameters().add("category", category.getName()).add("tab", tab.getName()));
                    link.setBody(Model.of(BundleUtil.i18n(tab.getTitleKey())));
                    links.add(link);
                    if (category.getName().equals(chosenCategory) && tab.getName().equals(chosenTab)) {
                        chosen = tab;
                    }
                }
            }
            item.add(links);
            menu.add(item);
        }
        add(menu);
        add(new FeedbackPanel("feedback"));
        add(chosen == null ? new WebMarkupContainer("panel") : newPanel(chosen));
    }

    /** The config panel of the menu entry, made as the host makes it: from its class, given this page. */
    private ConfigPanel newPanel(IConfigTab tab) {
        try {
            return tab.getPanelClass().getConstructor(IConfigPage.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make the config panel " + tab.getPanelClass().getName(), e);
        }
    }

    @Override
    public void setConfigPanel(ConfigPanel panel) {
        replace(panel);
    }
}
