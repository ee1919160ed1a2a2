/*
 * Builds a form panel for editing a list of namespace and subscription pairs. ListEditor is a
 * RepeatingView that copies its model list into a working list on first render and creates one
 * ListItem per entry. The page's onPopulateItem fills each item with a namespace dropdown, a
 * required subscriptions field and a delete link. Each ListItem finds its entry by its index in
 * the parent editor's working list, so DeleteLink renumbers the following items before it removes
 * one. When the form updates its models, the working list is written back through the listview
 * model into entries, which also drives the "no mappings" message.
 */
package com.valsaria.mqtt.engine.gateway.web;

import com.valsaria.mqtt.engine.gateway.record.EngineServerRecord;
import com.inductiveautomation.ignition.gateway.web.components.ConfigPanel;
import com.inductiveautomation.ignition.gateway.web.models.LenientResourceModel;
import com.inductiveautomation.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.IFormModelUpdateListener;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.form.SubmitLink;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerNamespacePage extends ConfigPanel {
    private static final long serialVersionUID = 1L;

    private static Logger logger = LoggerFactory.getLogger(ServerNamespacePage.class.getName());

    static final String[] PATH = {"mqttengine", "settings"};

    private final IModel<String> titleModel = (IModel)new Model("MQTT Server Namespaces");

    protected IConfigPage configPage;

    protected ConfigPanel destinationPanel;

    protected EngineServerRecord record;

    /**
     * Backing list shared by the listview model, the seed entry and the no-mappings visibility
     * check; the model's setObject refills it in place, so this list object is never replaced.
     */
    private List<ServerNamespace> entries = new ArrayList<>();

    /**
     * Kept as a field so the add-row link can append to the same editor that renders the rows.
     */
    private ListEditor<ServerNamespace> listview;

    public ServerNamespacePage(IConfigPage configPage, ConfigPanel destinationPanel, EngineServerRecord record) {
        this.configPage = configPage;
        this.destinationPanel = destinationPanel;
        this.record = record;
        addComponents();
    }

    public String[] getMenuPath() {
        return this.destinationPanel.getMenuPath();
    }

    /**
     * Takes the first two elements of the destination panel's menu path, so that path must have at
     * least two entries.
     */
    public Pair<String, String> getMenuLocation() {
        return Pair.of(this.destinationPanel.getMenuPath()[0], this.destinationPanel.getMenuPath()[1]);
    }

    public IModel<String> getTitleModel() {
        return this.titleModel;
    }

    private void addComponents() {
        logger.info("addComponents()");

        // A normal submit runs validation and model updates, including ListEditor.updateModel,
        // before this handler runs; the handler itself only logs.
        Form<Object> form = new Form<Object>("form") {
            private static final long serialVersionUID = 1L;
            protected void onSubmit() {
                logger.info("onSubmit()");
            }
        };
        form.add(new Component[]{(Component)new FeedbackPanel("feedback")});

        WebMarkupContainer tableContainer = new WebMarkupContainer("table-container");
        tableContainer.setOutputMarkupId(true);

        // Runs on every construction, so each new panel starts with one Sparkplug A row subscribed
        // to "spA1.0/#".
        this.entries.add(new ServerNamespace(ServerNamespace.Namespace.SparkplugA, "spA1.0/#"));
        this.listview = new ListEditor<ServerNamespace>("config-listview", getListviewModel()) {
            private static final long serialVersionUID = 1L;
            protected void onPopulateItem(ListItem<ServerNamespace> item) {
                // The entry comes from the working list at this item's index; the dropdown and
                // text field bind to that object through PropertyModel, so edits change the entry
                // in place.
                ServerNamespace configEntry = (ServerNamespace)item.getModelObject();
                item.add(new Component[]{(Component)ServerNamespacePage.this.newNamespaceDropdown(configEntry)});
                item.add(new Component[]{(Component)ServerNamespacePage.this.newSubscriptionsTextField(configEntry)});
                item.add(new Component[]{(Component)new DeleteLink("delete-link")});
            }
        };

        // Checks entries, not the editor's working list, so added or deleted rows only change this
        // message after updateModel has written them back.
        WebMarkupContainer noMappingsContainer = new WebMarkupContainer("no-mappings-container") {
            private static final long serialVersionUID = 1L;
            public boolean isVisible() {
                return (ServerNamespacePage.this.entries.size() == 0);
            }
        };
        noMappingsContainer.add(new Component[]{(Component)new Label("no-mappings-label",
                (IModel)new LenientResourceModel("nomappings", "No mappings."))});
        tableContainer.add(new Component[]{(Component)noMappingsContainer});
        tableContainer.add(new Component[]{(Component)this.listview});
        form.add(new Component[]{(Component)tableContainer});
        // Default form processing is off, so validation and model updates are skipped and a blank
        // row can be added while required fields are still empty.
        form.add(new Component[]{(Component)new SubmitLink("add-row-link") {
            private static final long serialVersionUID = 1L;
            {
                setDefaultFormProcessing(false);
            }

            public void onSubmit() {
                // Appends an entry made with the no-argument constructor and creates its row
                // immediately.
                ServerNamespacePage.this.listview.addItem(new ServerNamespace());
            }
        }});
        // Submits with default processing, so required fields are validated and the editor's
        // updateModel copies the rows back into entries.
        form.add(new Component[]{(Component)new Button("save")});
        add(new Component[]{(Component)form});
    }

    /**
     * load hands out the live entries list; setObject copies its argument before clearing entries
     * because the argument may be that same list, and clearing it first would also empty the
     * source, leaving entries empty.
     */
    private IModel<List<ServerNamespace>> getListviewModel() {
        return (IModel<List<ServerNamespace>>) new LoadableDetachableModel<List<ServerNamespace>>() {
            private static final long serialVersionUID = 1L;
            protected List<ServerNamespace> load() {
                return ServerNamespacePage.this.entries;
            }

            public void setObject(List<ServerNamespace> object) {
                List<ServerNamespace> copy = new ArrayList<>(object);
                ServerNamespacePage.this.entries.clear();
                ServerNamespacePage.this.entries.addAll(copy);
                super.setObject(object);
            }
        };
    }

    private DropDownChoice<ServerNamespace.Namespace> newNamespaceDropdown(ServerNamespace namespace) {
        List<ServerNamespace.Namespace> namespaceChoices = getNamespaceChoices();
        // The option ids are list positions (SparkplugA 0, SparkplugB 1, Kura 2, Custom 3), so a
        // submitted id is mapped back by the order in getNamespaceChoices.
        DropDownChoice<ServerNamespace.Namespace> dropDown = new DropDownChoice("namespace",
                (IModel)new PropertyModel(namespace, "namespace"), namespaceChoices, new IChoiceRenderer<ServerNamespace.Namespace>() {
            private static final long serialVersionUID = 1L;
            public Object getDisplayValue(ServerNamespace.Namespace namespace) {
                return namespace.toString();
            }

            public String getIdValue(ServerNamespace.Namespace object, int index) {
                return String.valueOf(index);
            }
        });
        dropDown.setRequired(true);
        return dropDown;
    }

    private TextField<String> newSubscriptionsTextField(ServerNamespace configEntry) {
        // Bound to the entry's subscriptions property; an empty value fails validation on a normal
        // submit.
        RequiredTextField<String> textField = new RequiredTextField("subscriptions", (IModel)new PropertyModel(configEntry, "subscriptions"));

        return (TextField<String>)textField;
    }

    /**
     * Builds a new list on each call; its order fixes the dropdown's option ids.
     */
    private List<ServerNamespace.Namespace> getNamespaceChoices() {
        List<ServerNamespace.Namespace> choices = new ArrayList<>();
        choices.add(ServerNamespace.Namespace.SparkplugA);
        choices.add(ServerNamespace.Namespace.SparkplugB);
        choices.add(ServerNamespace.Namespace.Kura);
        choices.add(ServerNamespace.Namespace.Custom);
        return choices;
    }

    public abstract class ListEditor<T> extends RepeatingView implements IFormModelUpdateListener {
        private static final long serialVersionUID = 1L;
        /**
         * Working copy of the model list. It is created on first render, and addItem,
         * ListItemModel and EditorLink all rely on it existing.
         */
        List<T> items;

        public ListEditor(String id, IModel<List<T>> model) {
            super(id, model);
        }

        protected abstract void onPopulateItem(ServerNamespacePage.ListItem<T> param1Item);

        public void addItem(T value) {
            this.items.add(value);

            // After the add, size minus one is the new value's index, so the item's model resolves
            // to that value.
            ServerNamespacePage.ListItem<T> item = new ServerNamespacePage.ListItem<>(newChildId(), this.items.size() - 1);
            add(new Component[]{(Component)item});
            onPopulateItem(item);
        }

        public void clear() {
            this.items.clear();
            removeAll();
        }

        protected void onBeforeRender() {
            // The model is copied only before the first render; later renders keep the working
            // list and child rows, so added or deleted rows that have not been saved survive later
            // requests.
            if (!hasBeenRendered()) {
                this.items = new ArrayList<>(
                        (List<? extends T>)getDefaultModelObject());
                for (int i = 0; i < this.items.size(); i++) {
                    ServerNamespacePage.ListItem<T> li = new ServerNamespacePage.ListItem<>(newChildId(), i);
                    add(new Component[] { (Component)li });
                    onPopulateItem(li);
                }
            }
            super.onBeforeRender();
        }

        /**
         * Called during form processing on a submit that uses default processing, such as the save
         * button, but not from the add-row or delete links.
         */
        public void updateModel() {
            // Writes the working list back as the model object, whose setObject copies it into
            // this.entries.
            setDefaultModelObject(this.items);
        }
    }

    public class ListItem<T> extends Item<T> {
        private static final long serialVersionUID = 1L;

        public ListItem(String id, int index) {
            super(id, index);
            // The model looks up its object by index on each access instead of holding the value.
            setModel(new ListItemModel());
        }

        private class ListItemModel extends AbstractReadOnlyModel<T> {
            private static final long serialVersionUID = 1L;

            /**
             * Requires the parent to be a ListEditor and the index to be within its working list.
             */
            public T getObject() {
                return ((ServerNamespacePage.ListEditor<T>)ServerNamespacePage.ListItem.this.getParent()).items.get(ServerNamespacePage.ListItem.this.getIndex());
            }
        }
    }

    public abstract class EditorLink extends SubmitLink {
        private static final long serialVersionUID = 1L;

        /**
         * Transient cache of the enclosing row; it is cleared on detach and found again by walking
         * up the component tree.
         */
        private transient ServerNamespacePage.ListItem<?> parent;

        public EditorLink(String id) {
            super(id);
        }

        protected final ServerNamespacePage.ListItem<?> getItem() {
            if (this.parent == null)
                this.parent = (ServerNamespacePage.ListItem)findParent(ServerNamespacePage.ListItem.class);
            return this.parent;
        }

        protected final List<?> getList() {
            return getEditor().items;
        }

        protected final ServerNamespacePage.ListEditor<?> getEditor() {
            return (ServerNamespacePage.ListEditor)getItem().getParent();
        }

        protected void onDetach() {
            this.parent = null;
            super.onDetach();
        }
    }

    public class DeleteLink extends ServerNamespacePage.EditorLink {
        private static final long serialVersionUID = 1L;

        public DeleteLink(String id) {
            super(id);
            // Skips form processing so a row can be removed even when other rows hold invalid
            // input.
            setDefaultFormProcessing(false);
        }

        public void onSubmit() {
            // Example: rows [a, b, c] and delete index 0: b becomes 0 and c becomes 1, then a is
            // removed from both the list and the view, so each ListItemModel still points at its
            // own entry.
            int idx = getItem().getIndex();

            // Shift the indexes of the following items down by one
            for (int i = idx + 1; i < getItem().getParent().size(); i++) {
                ServerNamespacePage.ListItem<?> item = (ServerNamespacePage.ListItem<?>)getItem().getParent().get(i);
                item.setIndex(item.getIndex() - 1);
            }
            getList().remove(idx);
            getEditor().remove(getItem());
        }
    }
}
