// Stand-in for the gateway host API: only the members this project calls, with plain working bodies.
package com.inductiveautomation.ignition.gateway.web.nav;

import com.inductiveautomation.ignition.gateway.web.systemjs.SystemJsModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The navigation of the gateway web interface: sections hold categories, categories hold pages.
 */
public class NavigationModel {

    private final Section connections = new Section();

    /** The section for connections to other systems. */
    public Section getConnections() {
        return connections;
    }

    /** A section of the navigation, holding categories by id. */
    public static class Section {
        private final Map<String, Category> categories = new LinkedHashMap<>();

        /** Adds (or extends) the category of this id, configured by the given consumer. */
        public Section addCategory(String id, Consumer<Category> configurer) {
            configurer.accept(categories.computeIfAbsent(id, Category::new));
            return this;
        }
    }

    /** A category of pages with its label. */
    public static class Category {
        private final String id;
        private String label;
        private final List<Page> pages = new ArrayList<>();

        private Category(String id) {
            this.id = id;
        }

        public Category label(String label) {
            this.label = label;
            return this;
        }

        public Category addPage(String name, Consumer<Page> configurer) {
            Page page = new Page(name);
            configurer.accept(page);
            pages.add(page);
            return this;
        }
    }

    /** A page: its position in the category and the component mounted at its path. */
    public static class Page {
        private final String name;
        private int position;
        private String path;
        private String component;
        private SystemJsModule module;

        private Page(String name) {
            this.name = name;
        }

        public Page position(int position) {
            this.position = position;
            return this;
        }

        public Page mount(String path, String component, SystemJsModule module) {
            this.path = path;
            this.component = component;
            this.module = module;
            return this;
        }
    }
}
