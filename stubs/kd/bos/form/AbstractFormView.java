// Stand-in for the host platform: an open page; holds model, controls, page cache, plug-ins and shown messages, and fires the plug-in events.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormUserConfig;

public abstract class AbstractFormView implements IFormView {
    /** Packages where a short control type name of the registry is looked up. */
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.list.", "kd.bos.filter.", "kd.bos.form.cardentry.", "kd.bos.report.",
        "kd.bos.form.chart.", "kd.bos.form.spread."};

    protected FormShowParameter formShowParameter;
    protected FormConfig formConfig;
    private String pageId;
    private IDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final java.util.Set<String> customControls = new java.util.HashSet<>();
    private final java.util.Set<String> requestControls = new java.util.HashSet<>(); // made by a request's plug-ins, for that request
    private final java.util.Set<String> earlierRequestControls = new java.util.HashSet<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, List<Object>> clickListeners = new HashMap<>();
    private final Map<String, List<Object>> itemClickListeners = new HashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<ConfirmCallBackListener> pendingConfirms = new ArrayList<>();
    private final ClientViewProxy clientProxy = new ClientViewProxy();
    private Object returnData;
    private String title;
    private boolean closed;
    private boolean loading;
    private String lastClientAction;
    /** The opener's page id of each page closed, by the closed page's id: the page shown when a page goes is found through them. */
    private static final Map<String, String> CLOSED_OPENERS = java.util.Collections.synchronizedMap(new HashMap<>());

    // ------------------------------------------------------------------ opening

    /** Opens a form: creates its view and plug-ins from the registry and fires the opening events. */
    public static IFormView open(FormShowParameter parameter, IFormView parent) {
        String formId = parameter.getFormId();
        if (formId == null && parameter instanceof kd.bos.list.ListShowParameter) {
            // a list shown by its bill form alone opens the list registered under that number
            formId = ((kd.bos.list.ListShowParameter) parameter).getBillFormId();
            // a bill form registered as a form of its own opens in the list registered over its entity, when there is one
            FormConfig bill = FormMetadataCache.getFormConfig(formId);
            for (FormConfig list : bill == null || "list".equals(bill.getModelType()) ? new ArrayList<FormConfig>()
                    : FormMetadataCache.getFormConfigs().values()) {
                if ("list".equals(list.getModelType()) && formId.equals(list.getEntityTypeId())) {
                    formId = list.getFormId();
                    break;
                }
            }
            if (bill != null && !"list".equals(bill.getModelType()) && formId.equals(bill.getFormId())) {
                // with no list of its own, the platform's standard list shows the bill's data (not the bill's own edit page)
                formId = parameter.isLookUp() ? ShowFormHelper.LIST_F7_FORM : ShowFormHelper.LIST_FORM;
            }
            parameter.setFormId(formId);
        } else if (parameter instanceof kd.bos.list.ListShowParameter && (ShowFormHelper.LIST_F7_FORM.equals(formId) || ShowFormHelper.LIST_FORM.equals(formId))) {
            // the platform's standard list of a bill form registered as a list runs that list's plug-ins over its entity
            String billFormId = ((kd.bos.list.ListShowParameter) parameter).getBillFormId();
            FormConfig bill = FormMetadataCache.getFormConfig(billFormId);
            formId = bill != null && "list".equals(bill.getModelType()) ? bill.getFormId() : formId;
            // an entity with no page of its own is shown by its own list, when the registry names one (.entitylist)
            for (FormConfig list : bill == null && billFormId != null ? FormMetadataCache.getFormConfigs().values() : new ArrayList<FormConfig>()) {
                if (list.isEntityList() && billFormId.equals(list.getEntityTypeId())) {
                    formId = list.getFormId();
                    parameter.setFormId(formId);
                    break;
                }
            }
        }
        FormConfig config = FormMetadataCache.getFormConfig(formId);
        if (parameter instanceof kd.bos.list.ListShowParameter && ((kd.bos.list.ListShowParameter) parameter).getBillFormId() == null
                && config != null && "list".equals(config.getModelType())) {
            // a list opened by its own number lists the bill form its metadata names
            ((kd.bos.list.ListShowParameter) parameter).setBillFormId(config.getEntityTypeId());
        }
        AbstractFormView view = createView(parameter, config);
        view.formShowParameter = parameter;
        view.formConfig = config == null ? new FormConfig(formId) : config;
        if (parent != null && parameter.getParentPageId() == null) {
            parameter.setParentPageId(parent.getPageId());
        }
        if (parent != null && parameter.getParentFormId() == null) {
            parameter.setParentFormId(parent.getFormId());
        }
        if (parameter.getRootPageId() == null) {
            IFormView root = parent == null ? null : parent.getMainView();
            parameter.setRootPageId(root == null ? null : root.getPageId());
        }
        view.pageId = parameter.getPageId() != null ? parameter.getPageId() : UUID.randomUUID().toString().replace("-", "");
        parameter.setPageId(view.pageId);
        view.services.put(IPageCache.class, new PageCache(view.pageId));
        view.createPlugins();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter, parameter);
        for (IFormPlugin plugin : new ArrayList<>(view.plugins)) {
            try {
                plugin.preOpenForm(pre);
            } catch (kd.bos.exception.KDBizException e) { // a page refused as it opens is not shown: the refusal goes to the page that asked
                pre.setCancel(true);
                pre.setCancelMessage(e.getMessage());
                break;
            } catch (RuntimeException e) {
                view.messages.add("[error] " + plugin.getClass().getSimpleName() + ": " + describe(e));
            }
        }
        if (pre.isCancel()) {
            if (parent != null && pre.getCancelMessage() != null) {
                parent.showErrorNotification(pre.getCancelMessage());
            }
            return null;
        }
        view.pluginProxy.registerPlugins(view.plugins);
        view.services.put(FormViewPluginProxy.class, view.pluginProxy);
        view.services.put(IClientViewProxy.class, view.clientProxy);
        view.clientProxy.setClient(view::clientAction);
        view.services.put(IFormUserConfig.class, new FormUserConfig());
        SessionManager.getCurrent().addView(view);
        view.model = view.createModel();
        view.services.put(IDataModel.class, view.model);
        if (view.model instanceof AbstractFormDataModel) {
            for (IFormPlugin plugin : view.plugins) {
                view.model.addDataModelChangeListener(plugin);
            }
        }
        if (view.model instanceof AbstractFormDataModel) { // the page's own entity type comes before its initialize, which adds fields to it
            AbstractFormDataModel dataModel = (AbstractFormDataModel) view.model;
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, dataModel.getDataEntityType());
            view.firePlugins(p -> p.getEntityType(typeArgs));
            if (typeArgs.getNewEntityType() != null) {
                dataModel.setDataEntityType(typeArgs.getNewEntityType());
            }
        }
        view.firePlugins(IFormPlugin::initialize);
        view.loadData();
        // the listeners are registered once the page's new data is made (a dynamic page makes its controls there)
        view.firePlugins(p -> p.registerListener(new EventObject(view)));
        view.bindData();
        return view;
    }

    private static AbstractFormView createView(FormShowParameter parameter, FormConfig config) {
        String type = config == null ? null : config.getModelType();
        String className;
        if ("list".equals(type) || "treelist".equals(type) || parameter instanceof kd.bos.list.ListShowParameter) {
            className = "kd.bos.mvc.list.ListView";
        } else if ("base".equals(type) || parameter instanceof kd.bos.base.BaseShowParameter) {
            className = "kd.bos.mvc.base.BaseView";
        } else if ("bill".equals(type) || parameter instanceof kd.bos.bill.BillShowParameter) {
            className = "kd.bos.mvc.bill.BillView";
        } else {
            className = "kd.bos.mvc.form.FormView";
        }
        try {
            return (AbstractFormView) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the view " + className, e);
        }
    }

    private void createPlugins() {
        List<String> classNames = new ArrayList<>(formConfig.getPlugins());
        for (String extra : formShowParameter.getCustPlugins()) {
            if (!classNames.contains(extra)) {
                classNames.add(extra);
            }
        }
        for (String className : classNames) {
            try {
                Object plugin = Class.forName(className).getDeclaredConstructor().newInstance();
                if (plugin instanceof IFormPlugin) {
                    addPlugin((IFormPlugin) plugin);
                } else {
                    messages.add("[info] " + className + " is no form plug-in; not loaded");
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                messages.add("[error] plug-in " + className + " cannot be created: " + e);
            }
        }
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugin.setPluginName(plugin.getClass().getName());
        plugins.add(plugin);
        if (model != null) {
            model.addDataModelChangeListener(plugin);
        }
    }

    /** The data model this kind of view uses. */
    protected IDataModel createModel() {
        return new kd.bos.mvc.form.FormDataModel(getEntityId());
    }

    /** Creates or loads the data and fires the create-data events. */
    protected void loadData() {
        AbstractFormDataModel dataModel = model instanceof AbstractFormDataModel ? (AbstractFormDataModel) model : null;
        Object pkId = getPkIdToLoad();
        if (pkId != null && (formShowParameter.getStatus() != OperationStatus.ADDNEW || !formShowParameter.isStatusGiven())) {
            LoadDataEventArgs loadArgs = new LoadDataEventArgs(this, pkId);
            firePlugins(p -> p.loadData(loadArgs));
            if (!loadArgs.isCancel()) {
                DynamicObject data = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pkId, getEntityId());
                model.createNewData(data);
            }
            firePlugins(p -> p.afterLoadData(new EventObject(this)));
            model.setDataChanged(false);
            return;
        }
        BizDataEventArgs bizArgs = new BizDataEventArgs(this);
        firePlugins(p -> p.createNewData(bizArgs));
        model.beginInit();
        try {
            model.createNewData(bizArgs.getDataEntity());
            if (formConfig != null) {
                formConfig.getDefaults().forEach((field, value) -> { // "entry:(row)": the entry starts with one row, "entry:(3 rows)" with three
                    if (field.contains(".")) { return; } // an entry row's default, given as each new row is made
                    if (value.matches("\\((\\d+ rows|row)\\)")) { for (int i = "(row)".equals(value) ? 1 : Integer.parseInt(value.replaceAll("\\D", "")); i > 0; i--) { model.createNewEntryRow(field); } } else { model.setValue(field, defaultValue(value)); } });
            }
        } finally {
            model.endInit();
        }
        if (dataModel != null) {
            dataModel.setCreating(true);
        }
        firePlugins(p -> p.afterCreateNewData(new EventObject(this)));
        if (dataModel != null) {
            dataModel.setCreating(false);
        }
        model.setDataChanged(false);
    }

    /** A registered default: true/false a check box, a decimal a number, else the text (a combo's value). */
    private static Object defaultValue(String text) {
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        return text.matches("-?\\d+\\.\\d+") ? new java.math.BigDecimal(text) : text;
    }

    /** The primary key a bill or base data form is opened with, or null. */
    protected Object getPkIdToLoad() {
        return null;
    }

    protected void bindData() {
        firePlugins(p -> p.beforeBindData(new EventObject(this)));
        if (formConfig != null) { // a bill list the registry gives an entity (BillList@entity) shows its rows
            formConfig.getControlTypes().forEach((key, type) -> {
                if (type.indexOf('@') > 0 && getControl(key) instanceof kd.bos.list.BillList) {
                    ((kd.bos.list.BillList) getControl(key)).refresh();
                }
            });
        }
        firePlugins(p -> p.afterBindData(new EventObject(this)));
    }

    /** Calls every plug-in; an exception a plug-in throws ends up among the messages, as the client would show it. */
    public void firePlugins(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
            try {
                event.accept(plugin);
            } catch (RuntimeException e) {
                messages.add("[error] " + plugin.getClass().getSimpleName() + ": " + describe(e));
            }
        }
    }

    private static String describe(Throwable e) {
        if (Boolean.getBoolean("stub.trace")) {
            e.printStackTrace(); // -Dstub.trace=true: where a plug-in event failed
        }
        Throwable t = e;
        while (t.getCause() != null && t.getMessage() == null) {
            t = t.getCause();
        }
        return t.getClass().getSimpleName() + (t.getMessage() == null ? "" : ": " + t.getMessage());
    }

    /** The page's plug-ins, as its plug-in proxy holds them. */
    public List<IFormPlugin> getPlugins() {
        FormViewPluginProxy proxy = getService(FormViewPluginProxy.class);
        return proxy == null ? plugins : proxy.getPlugIns();
    }

    // ------------------------------------------------------------------ identity and services

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        String entity = formConfig == null ? null : formConfig.getEntityTypeId();
        return entity == null ? getFormId() : entity;
    }

    @Override
    public String getFormId() {
        return formShowParameter == null ? null : formShowParameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    public IClientViewProxy getClientProxy() {
        return clientProxy;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(this)) {
            return (T) this;
        }
        Object service = services.get(type);
        if (service == null) {
            for (IFormPlugin plugin : plugins) {
                if (type.isInstance(plugin)) {
                    return (T) plugin;
                }
            }
            for (Object candidate : services.values()) {
                if (type.isInstance(candidate)) {
                    return (T) candidate;
                }
            }
        }
        return (T) service;
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    @Override
    public IFormView getParentView() {
        return formShowParameter == null ? null : getView(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getMainView() {
        IFormView view = this;
        // a page shown in a new window is the main page of that window
        while (view.getParentView() != null && view.getFormShowParameter().getOpenStyle().getShowType() != kd.bos.form.ShowType.NewWindow) {
            view = view.getParentView();
        }
        return view;
    }

    @Override
    public IFormView getView(String pageId) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        // the application's page in a main page (<app id><main page id>, the app named by its number or its id), where the
        // platform opens the app's menus as tabs, is the app home here, which is the main page itself
        for (IFormView main : view == null ? SessionManager.getCurrent().getViews() : new ArrayList<IFormView>()) {
            String app = main.getFormShowParameter().getAppId();
            kd.bos.entity.AppInfo info = app == null ? null : kd.bos.entity.AppMetadataCache.getAppInfo(app);
            if (SessionManager.getCurrent().getView(main.getFormShowParameter().getParentPageId()) == null && ((app + main.getPageId()).equals(pageId)
                    || info != null && (info.getId() + main.getPageId()).equals(pageId))) {
                return main;
            }
        }
        return view;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public boolean existView(String pageId) {
        return getView(pageId) != null;
    }

    // ------------------------------------------------------------------ controls

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control control = earlierRequestControls.remove(key) ? null : controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) { // a plug-in that asks for the control while it is being got gets the one being made
                controls.put(key, control);
            }
            OnGetControlArgs args = new OnGetControlArgs(this, key, control);
            firePlugins(p -> p.onGetControl(args));
            if (args.getControl() == control && customControls.contains(key)) {
                // a control of the page's own that none of its plug-ins made: the host makes a page's plug-ins anew for each
                // request, and those of a later request (given their view) make it
                for (IFormPlugin plugin : new ArrayList<>(getPlugins())) {
                    try {
                        IFormPlugin fresh = plugin.getClass().getDeclaredConstructor().newInstance();
                        fresh.setView(this);
                        fresh.onGetControl(args);
                    } catch (ReflectiveOperationException e) {
                        // a plug-in with no public no-argument constructor is not made anew
                    } catch (RuntimeException e) {
                        messages.add("[error] " + plugin.getClass().getSimpleName() + ": " + describe(e));
                    }
                }
                requestControls.add(key);
            }
            control = args.getControl();
            if (control != null) {
                control.setKey(key);
                control.setView(this);
                controls.put(key, control);
                if (control instanceof kd.bos.form.container.Tab && formConfig != null && formConfig.getTabs().containsKey(key)) {
                    ((kd.bos.form.container.Tab) control).activeTab(formConfig.getTabs().get(key)); // the page the layout shows first
                }
                if (control instanceof kd.bos.form.control.EntryGrid && formConfig != null && formConfig.getColumns().containsKey(key)) {
                    for (String column : formConfig.getColumns().get(key).split(" +")) { // the grid's column controls, as the layout holds them
                        ((kd.bos.form.control.EntryGrid) control).getItems().add(getControl(column));
                    }
                }
            }
        }
        return (T) control;
    }

    /** The control the client clicked: it is on the page, as a button, even when the registry names no type for it. */
    private Control clicked(String key) {
        if (getControl(key) == null) {
            Control control = new kd.bos.form.control.Button();
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return getControl(key);
    }

    private Control createControl(String key) {
        String type = formConfig == null ? null : formConfig.getControlTypes().get(key);
        if (type == null) {
            type = defaultControlType(key);
        }
        String listed = type == null || type.indexOf('@') < 0 ? null : type.substring(type.indexOf('@') + 1);
        if (listed != null) { // "BillList@entity": a bill list on a form page lists that entity; "ListColumn@field": a list column of that field; "Search@field field": the fields a search box searches
            type = type.substring(0, type.indexOf('@'));
        }
        if (type == null && model != null && model.getDataEntityType() != null) {
            // a field the entity metadata gives as base data is edited as base data, as the form's metadata says on the platform
            String target = kd.bos.orm.EntityStore.refTarget(model.getDataEntityType(), key);
            Object p = model.getDataEntityType().getProperty(key);
            type = p instanceof kd.bos.entity.property.MulBasedataProp ? "kd.bos.form.field.MulBasedataEdit"
                    : target != null ? "kd.bos.form.field.BasedataEdit" : p instanceof kd.bos.entity.property.ComboProp ? "kd.bos.form.field.ComboEdit"
                    : p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty ? "kd.bos.form.control.EntryGrid" : null;
        }
        if (type != null) {
            List<String> names = new ArrayList<>();
            names.add(type);
            for (String pkg : CONTROL_PACKAGES) {
                names.add(pkg + type);
            }
            for (String name : names) {
                try {
                    Class<?> c = Class.forName(name);
                    if (Control.class.isAssignableFrom(c)) {
                        Control control = (Control) c.getDeclaredConstructor().newInstance();
                        if (listed != null && control instanceof kd.bos.list.BillList) {
                            ((kd.bos.list.BillList) control).setEntityId(listed);
                        }
                        if (listed != null && control instanceof kd.bos.list.ListColumn) {
                            ((kd.bos.list.ListColumn) control).setListFieldKey(listed);
                        }
                        if (listed != null && control instanceof kd.bos.form.control.Search) {
                            ((kd.bos.form.control.Search) control).setFieldNames(java.util.Arrays.asList(listed.split(" ")));
                        }
                        return control;
                    }
                } catch (ReflectiveOperationException | LinkageError e) {
                    // try the next package
                }
            }
        }
        // A key the form does not hold (no control type, not its root, not a field of its data) has no control.
        boolean field = model != null && model.getDataEntityType() != null && model.getDataEntityType().getProperties().containsKey(key);
        return type == null && !key.equals(getFormId()) && !field ? null : new Control();
    }

    /**
     * The control type of a key the registry does not name: the keys the code uses for one kind of
     * control on every page (the bill list, the report list, the filter panel).
     */
    protected String defaultControlType(String key) {
        if ("billlistap".equals(key)) {
            return "kd.bos.list.BillList";
        }
        if ("reportlistap".equals(key)) {
            return "kd.bos.report.ReportList";
        }
        if ("filtercontainerap".equals(key)) {
            return "kd.bos.filter.FilterContainer";
        }
        return null;
    }

    @Override
    public Control getRootControl() {
        return getControl(getFormId());
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public void addClickListener(String key, Object listener) {
        List<Object> listeners = clickListeners.computeIfAbsent(key, k -> new ArrayList<>());
        if (!listeners.contains(listener)) { // registered again in a later request
            listeners.add(listener);
        }
    }

    public void addItemClickListener(String key, Object listener) {
        List<Object> listeners = itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>());
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** A click on a control: to the plug-ins listening to it (or, when none registered for it, to every plug-in). */
    public void click(String key) {
        Control control = clicked(key);
        List<Object> listeners = clickListeners.get(key);
        List<Object> targets = listeners != null ? listeners : new ArrayList<Object>(getPlugins());
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (Object target : targets) {
            if (target instanceof ClickListener) {
                try {
                    ((ClickListener) target).beforeClick(before);
                } catch (RuntimeException e) {
                    messages.add("[error] " + target.getClass().getSimpleName() + ": " + describe(e));
                }
            }
        }
        if (before.isCancel()) {
            return;
        }
        String bound = formConfig == null ? null : formConfig.getButtons().get(key);
        if (bound != null && !invokeOperation(bound).isSuccess()) {
            return; // the operation the layout binds to the button runs first; refused or cancelled, the click goes no further
        }
        for (Object target : targets) {
            if (target instanceof ClickListener) {
                try {
                    ((ClickListener) target).click(new EventObject(control));
                } catch (RuntimeException e) {
                    messages.add("[error] " + target.getClass().getSimpleName() + ": " + describe(e));
                }
            }
        }
    }

    /** A click on an item of a toolbar or menu; runs the item's operation afterwards when it names one (its result; else null). */
    public OperationResult itemClick(String toolbarKey, String itemKey, String operationKey) {
        Control toolbar = clicked(toolbarKey);
        List<Object> listeners = itemClickListeners.get(toolbarKey);
        List<Object> targets = listeners != null ? listeners : new ArrayList<Object>(getPlugins());
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
        for (Object target : targets) {
            if (target instanceof ItemClickListener) {
                try {
                    ((ItemClickListener) target).beforeItemClick(before);
                } catch (RuntimeException e) {
                    messages.add("[error] " + target.getClass().getSimpleName() + ": " + describe(e));
                }
            }
        }
        if (before.isCancel()) {
            return null;
        }
        ItemClickEvent event = new ItemClickEvent(toolbar, itemKey, operationKey);
        for (Object target : targets) {
            if (target instanceof ItemClickListener) {
                try {
                    ((ItemClickListener) target).itemClick(event);
                } catch (RuntimeException e) {
                    messages.add("[error] " + target.getClass().getSimpleName() + ": " + describe(e));
                }
            }
        }
        return operationKey != null && !operationKey.isEmpty() ? invokeOperation(operationKey) : null;
    }

    /** A custom control event (key, event name, argument string) to every plug-in. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        firePlugins(p -> p.customEvent(args));
    }

    // ------------------------------------------------------------------ showing state

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", value);
        }
    }

    public Map<String, Boolean> getVisibleStates() {
        return visible;
    }

    public Map<String, Boolean> getEnableStates() {
        return enabled;
    }

    @Override
    public void setStatus(OperationStatus status) {
        formShowParameter.setStatus(status);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.toString();
    }

    public String getTitle() {
        return title != null ? title : formShowParameter == null ? null : formShowParameter.getCaption();
    }

    @Override
    public void updateView() {
        // The stand-in has no client to push values to; printing the view shows the model as it is.
    }

    @Override
    public void updateView(String key) {
        if (controls.get(key) instanceof kd.bos.form.control.EntryGrid && model != null
                && model.getDataEntity().getDynamicObjectType().getProperty(key) != null) {
            // the grid shows the entry's rows numbered by their place in it, as the host's grid numbers them (seq: row index + 1)
            kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getDataEntity().getDynamicObjectCollection(key);
            if (rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperty("seq") != null) {
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("seq", i + 1);
                }
            }
        }
        updateView();
    }

    @Override
    public void updateView(String key, int row) {
        updateView();
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        clientProxy.updateControlMetadata(key, metadata);
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String key : keys) {
            controls.remove(key); // made by the plug-ins (onGetControl) when it is next got, as in a later request
            customControls.add(key);
        }
    }

    @Override
    public void cacheFormShowParameter() {
        getPageCache().put(FormShowParameter.class.getSimpleName(), formShowParameter.getFormId());
    }

    @Override
    public void sendFormAction(IFormView view) {
        // Actions of another page go to the client with this response; nothing to send here.
    }

    @Override
    public void activate() {
        // The stand-in has no tabs to bring to the front.
    }

    @Override
    public void openUrl(String url) {
        clientProxy.addAction("openUrl", url);
        messages.add("[url] " + url);
    }

    @Override
    public void download(String url) {
        clientProxy.addAction("download", url);
        messages.add("[download] " + url);
    }

    @Override
    public void executeClientCommand(String command, Object... args) {
        clientProxy.addAction(command, Arrays.asList(args));
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        clientProxy.invokeControlMethod(key, method, args);
    }

    // ------------------------------------------------------------------ messages

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showMessage(String message) {
        messages.add("[message] " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("[message] " + message + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options,
            ConfirmCallBackListener listener) {
        if (listener == null) {
            showMessage(message, detail, type);
        } else {
            confirm(message, detail, options, listener);
        }
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        showMessage(message, null, type, MessageBoxOptions.OK, listener);
    }

    @Override
    public void showUpload(kd.bos.upload.UploadOption option, String callbackKey) {
        clientProxy.addAction("showUpload", callbackKey);
        messages.add("[upload] " + callbackKey);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("[tip] " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("[success] " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("[error] " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        confirm(message, null, options, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirm(message, null, options, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        confirm(message, null, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        confirm(message, detail, options, listener);
    }

    @Override
    public void showConfirm(String message, List<MessageBoxLink> links, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        confirm(message, links == null || links.isEmpty() ? null : links.toString(), options, listener);
    }

    private void confirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("[confirm " + (options == null ? MessageBoxOptions.OK : options)
                + (listener == null ? "" : " " + listener.getCallBackId()) + "] " + message
                + (detail == null ? "" : " / " + detail));
        if (listener != null) {
            pendingConfirms.add(listener);
        }
    }

    /** The confirm boxes still waiting for an answer, the newest last. */
    public List<ConfirmCallBackListener> getPendingConfirms() {
        return pendingConfirms;
    }

    /** Answers the newest open confirm box: tells the plug-in that asked (or, when it named none, every plug-in). */
    public void answerConfirm(MessageBoxResult result, String customValue) {
        if (pendingConfirms.isEmpty()) {
            messages.add("[info] no confirm box is open");
            return;
        }
        ConfirmCallBackListener listener = pendingConfirms.remove(pendingConfirms.size() - 1);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, customValue);
        Object target = listener.getPlugin();
        try {
            if (target instanceof IFormPlugin && !getPlugins().contains(target)) {
                ((IFormPlugin) target).confirmCallBack(event);
            } else {
                FormViewPluginProxy proxy = getService(FormViewPluginProxy.class);
                proxy.fireConfirmedCallBack(event, listener.getClassName());
            }
        } catch (RuntimeException e) {
            messages.add("[error] confirmCallBack " + listener.getCallBackId() + ": " + describe(e));
        }
    }

    private IFormPlugin findPlugin(String className) {
        for (IFormPlugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result == null) {
            return;
        }
        messages.add((result.isSuccess() ? "[success] " : "[error] ") + result.getMessage());
    }

    @Override
    public void showLoading(LocaleString text) {
        loading = true;
    }

    @Override
    public void hideLoading() {
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    // ------------------------------------------------------------------ other forms

    /** Whether a map or list custom parameter holds, at any depth, a value that is no JSON value (a bean). */
    private static boolean holdsBean(Object value) {
        if (value instanceof java.util.Map || value instanceof java.util.Collection) {
            for (Object item : value instanceof java.util.Map ? ((java.util.Map<?, ?>) value).values() : (java.util.Collection<?>) value) {
                if (holdsBean(item)) {
                    return true;
                }
            }
            return false;
        }
        return value != null && !value.getClass().getName().startsWith("java.") && !value.getClass().isEnum();
    }

    /** A data entity's plain values (id, number, ...), as the page opened reads them; a property holding no plain value (a reference) null. */
    private static com.alibaba.fastjson.JSONObject plainValues(DynamicObject entity) {
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : entity.getDataEntityType().getProperties()) {
            Object value = entity.get(property.getName());
            json.put(property.getName(), value == null || value.getClass().getName().startsWith("java.") ? value : null);
        }
        return json;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(pageId);
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(getFormId());
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(getFormShowParameter().getAppId()); // a page that a page opens stays in its app
        }
        for (Map.Entry<String, Object> param : parameter.getCustomParams().entrySet()) { // the client's JSON makes a set (or a map's values) an array
            if (param.getValue() instanceof java.util.Collection && !(param.getValue() instanceof java.util.List)) {
                param.setValue(new com.alibaba.fastjson.JSONArray(new ArrayList<Object>((java.util.Collection<?>) param.getValue())));
            } else if (param.getValue() instanceof java.util.Date) { // a time its text, as the page opened reads it
                param.setValue(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) param.getValue()));
            } else if (param.getValue() instanceof kd.bos.dataentity.entity.DynamicObject) { // a data entity its plain values (id, number, ...)
                param.setValue(plainValues((DynamicObject) param.getValue()));
            } else if (param.getValue() != null && !param.getValue().getClass().getName().startsWith("java.") && !param.getValue().getClass().isEnum()
                    && !(param.getValue() instanceof java.util.Map) && !(param.getValue() instanceof java.util.Collection)) {
                param.setValue(com.alibaba.fastjson.JSON.toJSON(param.getValue())); // and a bean its properties
            } else if (param.getValue() instanceof java.util.Map && holdsBean(param.getValue())) { // a map holding beans their JSON (a cycle as a reference), a data entity in it its plain values
                param.setValue(com.alibaba.fastjson.JSON.parseObject(com.alibaba.fastjson.JSON.toJSONString(param.getValue(), (com.alibaba.fastjson.serializer.ValueFilter)
                        (holder, name, value) -> value instanceof DynamicObject ? plainValues((DynamicObject) value) : value)));
            }
        }
        IFormView child = open(parameter, this);
        if (child != null) {
            messages.add("[form] opened " + parameter.getFormId() + " (" + child.getPageId() + ")");
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setClientReturnData(Object data) {
        this.returnData = data;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The page id of the page that opened the closed page (null: it had no opener, or no page closed under the id). */
    public static String openerOf(String closedPageId) {
        return CLOSED_OPENERS.get(closedPageId);
    }

    /** Closes the page: beforeClosed (may cancel), pageRelease, the pages it embeds, then the opener's closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        String opener = formShowParameter.getParentPageId(); // the page that opened it (a plug-in's beforeClosed may hand its return elsewhere)
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        firePlugins(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        CLOSED_OPENERS.put(pageId, opener);
        firePlugins(p -> p.pageRelease(new EventObject(this)));
        for (IFormView embedded : SessionManager.getCurrent().getViews()) { // the pages it embeds close with it, as on the host
            if (pageId.equals(embedded.getFormShowParameter().getParentPageId())
                    && embedded.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer) {
                embedded.close();
            }
        }
        IFormView parent = getParentView();
        SessionManager.getCurrent().removeView(pageId);
        getPageCache().batchRemove(new ArrayList<>(getPageCache().getAll().keySet())); // a page opened again under this id starts anew
        CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack == null || parent == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
        Object target = callBack.getPlugin();
        AbstractFormView parentView = parent instanceof AbstractFormView ? (AbstractFormView) parent : null;
        try {
            if (target instanceof IFormPlugin && (parentView == null || !parentView.getPlugins().contains(target))) {
                ((IFormPlugin) target).closedCallBack(event);
            } else if (parentView != null && callBack.getClassName() != null) {
                parentView.getService(FormViewPluginProxy.class).fireClosedCallBack(event, callBack.getClassName());
            } else if (parentView != null && callBack.getControlKey() != null) {
                Control control = parentView.getControl(callBack.getControlKey());
                if (control instanceof kd.bos.form.field.BasedataEdit) {
                    ((kd.bos.form.field.BasedataEdit) control).closedCallBack(event);
                }
            }
        } catch (RuntimeException e) {
            if (parentView != null) {
                parentView.messages.add("[error] closedCallBack " + callBack.getActionId() + ": " + describe(e));
            }
        }
    }

    // ------------------------------------------------------------------ operations

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    /** A new request begins: what the page sends from now on goes in a new answer to the client. */
    public void newClientAnswer() {
        lastClientAction = null;
        earlierRequestControls.addAll(requestControls); // made anew by the new request's plug-ins when it gets them
    }

    /** The client's answer to an action: a slide bill the page shows (showSlideBill) opens as its child, anew each time
     *  (show=false hides it). One registered (setSlideBillFormId) in an earlier answer was loaded then, so it is told that it
     *  is shown (afterShowSlideBill); one registered just before is loaded by this show, its opening events being its load. */
    private void clientAction(String action, Object params) {
        Map<?, ?> slideParams = params instanceof Map ? (Map<?, ?>) params : null;
        boolean loadedByThisShow = "setSlideBillFormId".equals(lastClientAction);
        lastClientAction = action;
        if ("showSlideBill".equals(action) && slideParams != null && slideParams.get("formId") != null
                && !Boolean.FALSE.equals(slideParams.get("show"))) {
            String slidePageId = getPageId() + "_" + slideParams.get("formId");
            IFormView earlier = getView(slidePageId);
            if (earlier != null) {
                earlier.close();
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId((String) slideParams.get("formId"));
            parameter.setPageId(slidePageId);
            showForm(parameter);
            IFormView slide = getView(slidePageId);
            if (!loadedByThisShow && slide instanceof AbstractFormView) { // an event of the form itself
                CustomEventArgs shown = new CustomEventArgs(slide, "afterShowSlideBill", "afterShowSlideBill", null);
                ((AbstractFormView) slide).firePlugins(p -> p.customEvent(shown));
            }
        }
    }

    /** Runs an operation: beforeDoOperation (may cancel), the operation itself, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        FormOperate operate = FormOperate.create(this, operationKey, option);
        ListSelectedRowCollection selected = getSelectedRowsForOperation();
        operate.setListSelectedData(selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        boolean[] thrown = new boolean[1]; // a plug-in's exception stops the operation, as the platform's client shows it instead
        firePlugins(p -> {
            try {
                p.beforeDoOperation(before);
            } catch (RuntimeException e) {
                thrown[0] = true;
                throw e;
            }
        });
        if (before.isCancel() || thrown[0]) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage(before.getCancelMessage());
            if (before.getCancelMessage() != null) {
                messages.add("[error] " + before.getCancelMessage());
            }
            return cancelled;
        }
        OperationResult result;
        try {
            result = operate.execute();
        } catch (RuntimeException e) {
            result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(describe(e));
            messages.add("[error] " + operationKey + ": " + describe(e));
        }
        OperationResult done = result;
        if ("save".equals(operationKey) && done.isSuccess() && !done.getSuccessPkIds().isEmpty()) { // a saved bill keeps its panels' uploads
            controls.values().stream().filter(c -> c instanceof kd.bos.form.control.AttachmentPanel).forEach(c -> kd.bos.servicehelper.AttachmentServiceHelper
                    .keepPanel(getEntityId(), done.getSuccessPkIds().get(0), c.getKey(), ((kd.bos.form.control.AttachmentPanel) c).getAttachmentData()));
        }
        firePlugins(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operationKey, done, selected)));
        return result;
    }

    /** The rows an operation acts on: the selected list rows; a form has none. */
    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }
}
