// Stand-in for the host platform: signs the stand-in user in, opens the app home and runs typed commands against the open pages.
package kd.bos.launcher;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.AbstractFormView;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportConfig;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.EntityStore;
import kd.bos.report.ReportList;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Usage: java kd.bos.launcher.Launcher [commandFile] [homeForm]. Without a file it reads standard input.
 * The home form (default bcm_apphome) opens for the application "app" of the settings file (default cm, the app number the code gives the consolidation app).
 * Commands (one a line, words split by blanks, '#' starts a comment; "help" lists them).
 */
public class Launcher {
    private static final String HELP = String.join("\n",
        "open <form> [key=value ...]      open a form by number (custom parameters) from the current page",
        "list <entity> [form]             open the list of an entity",
        "bill <form> <pkId>               open a stored bill for editing",
        "use <pageId|form>                make an open page the current one",
        "set <field> <value> [row]        set a field (of an entry row when row is given); set <codeedit> \"text\" types into a code editor",
        "paste <field> <file>             type a text file's content into a field, as a user pastes it",
        "f7 <field> [id [row]]            a base data field: without id its pick list opens (select rows, click btnok);",
        "                                 with id (ids,comma-separated, on a multi-select): picked in what the click shows",
        "newrow <entry>                   add a row to an entry",
        "click <control>                  click a control",
        "item <toolbar> <item> [opKey]    click a toolbar item (then run its operation)",
        "op <operationKey>                run an operation",
        "select <row> [row ...]           click rows of the current list (listRowClick)",
        "unselect <row> [row ...]         untick ticked rows of the current list, as a click on a ticked row's check box does",
        "dblclick <row>                   double-click a row of the current list",
        "search <control> [text]          type a text into a search box and press enter",
        "link <field> <row> [entry|key=k] click a hyperlink cell of the current list (or of an entry grid; key=: the cell's link k)",
        "node <tree> <nodeId|text>        click a node of a tree view (found by its id or its text); node treeview <id>: of a tree list's pane",
        "check <tree> <nodeId|text>       tick a node of a tree with check boxes",
        "uncheck <tree> <nodeId|text>     untick a node of a tree with check boxes",
        "row <entry> <row> [dblclick [field]|expand] click (or double-click, or expand) a row of an entry grid (entryRowClick; with a field, a double click on its cell); row <entry> <row> <row> ... ticks several rows of an entry grid; row <reportlist> <row> [row ...] picks rows of a report",
        "spread <control> <action> [k=v]  a spreadsheet control sends an action with its invoke parameters (cell=row,col,value: a value typed, a number as one; data=[i,...]: the indexes of a row or column action; sel=row,col[,row2,col2]: a cell selected (or the area to the second); sels=row,col,rowCount,colCount: the selected area; action showFormulaPanel r=row c=col: the sheet's f(x) on a cell)",
        "custom <control> <event> [args]  a custom control event (customEvent)",
        "tab <tab> [page]                 choose a page of a tab container (its select listeners hear of it; no page: the one shown)",
        "query                            search the report of the current page",
        "confirm <yes|no|ok|cancel> [v]   answer the newest confirm box",
        "close                            close the current page (closedCallBack to its opener)",
        "task <class> [key=value ...]     run a scheduled task class (task schedule id=<id|number|name>: a saved schedule's job)",
        "bgtask [index]                   list the user's background tasks; with an index click that task (its click class)",
        "api <class> [key=value ...|{json}]  call a web-API plug-in with parameters; prints its ApiResult",
        "upload <file> [control]          upload a file onto a control of the current page (default btnupload, e.g. of an",
        "                                 import start page: then click btnok to import it with the page's import plug-in;",
        "                                 onto a multi-select attachment field: a new bd_attachment of the field)",
        "download <file>                  save the file the current page last sent the user to download (an .xlsx: its sheets' cells shown)",
        "import <class> <form> <file.xlsx> [option=value ...]",
        "                                 import an Excel file into the form's data with an import plug-in; prints the log",
        "event <class> <eventNumber> [entity=<entity> operation=<op> keys=<id,id>]",
        "                                 hand a business event to an event-service plug-in; prints its answer",
        "source <system> [{json row}, ...]  the rows the remote source system (a product number) answers collections with; source <url> <phone> <password> a user it signs in",
        "property <name> <value>          set a JVM system property, as the host's operator starts it with one (e.g. bcm.watchlog.debug)",
        "tick [progressbar]               the browser's poll of the current page's started progress bars (or of the one named)",
        "print                            print the current page",
        "pages                            list the open pages",
        "Values: null, true/false, whole numbers (Long), decimals, dates (2030-06-30T18:00:00), else text; a \"quoted value\" stays text.");
    private final PrintStream out;
    private IFormView current;
    private final Map<IFormView, Integer> shownMessages = new HashMap<>();
    private Object lastAnswer;

    public Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        Launcher launcher = new Launcher(System.out);
        launcher.signIn(args.length > 1 ? args[1] : "bcm_apphome");
        InputStream in = args.length > 0 ? new FileInputStream(args[0]) : System.in;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                launcher.run(line);
            }
        }
    }

    /** Signs the stand-in user in (settings file) and opens the app home. */
    public void signIn(String homeForm) {
        RequestContext rc = RequestContext.getOrCreate();
        out.println("signed in: " + rc.getUserName() + " (user " + rc.getUserId() + ", account " + rc.getAccountId() + ")");
        // the signed-in user and the platform's other users (user.<id>=<name> in the settings) are users of the
        // platform (bos_user), as its user service keeps them
        Map<Long, String> users = new LinkedHashMap<>();
        users.put(rc.getCurrUserId(), rc.getUserName());
        for (String key : RequestContext.settings().stringPropertyNames()) {
            if (key.matches("user\\.\\d+")) {
                users.put(Long.valueOf(key.substring(5)), RequestContext.settings().getProperty(key).trim());
            }
        }
        for (Map.Entry<Long, String> known : users.entrySet()) {
            if (!kd.bos.servicehelper.QueryServiceHelper.exists("bos_user", known.getKey())) {
                kd.bos.dataentity.entity.DynamicObject user = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bos_user");
                user.set("id", known.getKey());
                user.set("number", known.getValue());
                user.set("name", known.getValue());
                kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{user});
            }
        }
        // the platform's preset permission items (permitem.<id>=<number>,<name> in the settings), kept under their own ids
        for (String key : RequestContext.settings().stringPropertyNames()) {
            if (key.startsWith("permitem.") && !kd.bos.servicehelper.QueryServiceHelper.exists("perm_permitem", key.substring(9))) {
                String[] numberName = RequestContext.settings().getProperty(key).split(",");
                kd.bos.dataentity.entity.DynamicObject item = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("perm_permitem");
                item.set("id", key.substring(9));
                item.set("number", numberName[0].trim());
                item.set("name", numberName[1].trim());
                kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{item});
            }
        }
        // the apps' preset roles (role.<id>=<number>,<name>,<app number>): the model administrators' roles of each app
        for (String key : RequestContext.settings().stringPropertyNames()) {
            if (key.startsWith("role.") && !kd.bos.servicehelper.QueryServiceHelper.exists("perm_role", key.substring(5))) {
                String[] numberNameApp = RequestContext.settings().getProperty(key).split(",");
                kd.bos.dataentity.entity.DynamicObject role = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("perm_role");
                role.set("id", key.substring(5));
                role.set("number", numberNameApp[0].trim());
                role.set("name", numberNameApp[1].trim());
                role.set("bizdomain", kd.bos.entity.AppMetadataCache.getAppInfo(numberNameApp[2].trim()).getId());
                kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{role});
            }
        }
        FormShowParameter home = new FormShowParameter();
        home.setFormId(homeForm);
        home.setAppId(RequestContext.settings().getProperty("app", "cm"));
        home.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        current = AbstractFormView.open(home, null);
        out.println("opened " + homeForm);
        printNewMessages();
    }

    public IFormView getCurrent() {
        return current;
    }

    /** Runs one command line and prints what the page shows afterwards. */
    public void run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        out.println("> " + text);
        String[] w = words(text);
        List<IFormView> before = SessionManager.getCurrent().getViews();
        try {
            // each command is one request of the client: what the request cached for its thread goes with it
            kd.bos.cache.ThreadCache.clear();
            for (IFormView page : before) {
                newRequest(page);
            }
            execute(w[0].toLowerCase(), Arrays.copyOfRange(w, 1, w.length));
        } catch (RuntimeException e) {
            out.println("  failed: " + e);
            if (Boolean.getBoolean("stub.trace")) {
                e.printStackTrace();
            }
        }
        awaitBackgroundWork();
        printNewMessages();
        List<IFormView> after = SessionManager.getCurrent().getViews();
        after.removeAll(before);
        if (!after.isEmpty() && after.get(after.size() - 1) != current) {
            current = after.get(after.size() - 1);
            out.println("  current: " + current.getFormId() + " (" + current.getPageId() + ")");
        }
    }

    private void execute(String cmd, String[] a) {
        AbstractFormView view = (AbstractFormView) current;
        switch (cmd) {
            case "help":
                out.println(HELP);
                break;
            case "open":
                // a base-data form opens as the platform opens base data, with a base show parameter; a bill with a bill one
                kd.bos.form.FormConfig openConfig = kd.bos.form.FormMetadataCache.getFormConfig(a[0]);
                String openType = openConfig == null ? null : openConfig.getModelType();
                FormShowParameter p = "base".equals(openType) ? new kd.bos.base.BaseShowParameter()
                        : "bill".equals(openType) ? new BillShowParameter() : new FormShowParameter();
                p.setFormId(a[0]);
                p.setCustomParams(new HashMap<>(params(a, 1)));
                // a list parameter (key=[...]) arrives as a JSON array, as a caller's list passes the page's JSON; a quoted one
                // (key="[...]") stays text, as a caller passes a JSON string
                java.util.Set<String> quoted = new java.util.HashSet<>();
                for (int i = 1; i < a.length; i++) {
                    if (a[i].indexOf('=') > 0 && a[i].startsWith("\"", a[i].indexOf('=') + 1)) {
                        quoted.add(a[i].substring(0, a[i].indexOf('=')));
                    }
                }
                p.getCustomParams().replaceAll((key, v) -> !quoted.contains(key) && v instanceof String && ((String) v).startsWith("[") && ((String) v).endsWith("]")
                        ? com.alibaba.fastjson.JSON.parseArray((String) v) : v);
                show(p);
                break;
            case "list":
                ListShowParameter lp = new ListShowParameter();
                lp.setBillFormId(a[0]);
                lp.setFormId(a.length > 1 ? a[1] : null); // no form: the list the platform shows for the entity
                show(lp);
                break;
            case "bill":
                BillShowParameter bp = new BillShowParameter();
                bp.setFormId(a[0]);
                bp.setPkId(value(a[1]));
                bp.setStatus(OperationStatus.EDIT);
                show(bp);
                break;
            case "use":
                IFormView used = null;
                for (IFormView v : SessionManager.getCurrent().getViews()) {
                    if (a[0].equals(v.getPageId()) || a[0].equals(v.getFormId())) {
                        used = v;
                    }
                }
                if (used == null) { // chosen: the launcher's own words, printed (the current page may be closed), as the client shows no such page to go to
                    out.println("  [error] use " + a[0] + ": no such page is open");
                    break;
                }
                current = used;
                out.println("  current: " + current.getFormId());
                break;
            case "set":
                kd.bos.form.FormConfig setConfig = kd.bos.form.FormMetadataCache.getFormConfig(view.getFormId());
                if (refused(view, "set", a[0], rowOf(view, a[0], a.length > 2 ? Integer.parseInt(a[2]) : -1))) {
                    break;
                } else if (!listed(view, a[0], value(a[1]))) {
                    // chosen: the launcher's own words, as the platform's combo simply has no such item to choose
                    view.showErrorNotification("set " + a[0] + ": " + value(a[1]) + " is not among the items its combo lists");
                } else if (setConfig != null && String.valueOf(setConfig.getControlTypes().get(a[0])).endsWith(".CodeEdit")) {
                    // a code editor's text is what the client sends with the control, not a field of the model
                    ((kd.bos.form.control.CodeEdit) view.getControl(a[0])).setText(String.valueOf(value(a[1])));
                } else if (a.length > 2) {
                    view.getModel().setValue(a[0], value(a[1]), Integer.parseInt(a[2]));
                } else if (view.getControl(a[0]) instanceof kd.bos.form.field.MulBasedataEdit && value(a[1]) != null) {
                    // a multi-select field set with ids (comma-separated): one row for each, as a pick gives it
                    view.getModel().setValue(a[0], Arrays.stream(a[1].split(",")).map(Launcher::value).toArray());
                } else {
                    view.getModel().setValue(a[0], value(a[1]));
                }
                break;
            case "paste":
                try {
                    view.getModel().setValue(a[0], new String(Files.readAllBytes(Paths.get(a[1])), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException("cannot read " + a[1], e);
                }
                break;
            case "f7":
                Control edit = view.getControl(a[0]);
                if (!(edit instanceof kd.bos.form.field.FieldEdit)) {
                    // chosen: the launcher's own words, as the platform's page simply has no such editor to click
                    view.showErrorNotification("f7 " + a[0] + ": the page holds no such field");
                    break;
                }
                // a field of an entry is clicked in a row: the one given, else the entry's current row, as the grid's cell sends it
                int f7Row = rowOf(view, a[0], a.length > 2 ? Integer.parseInt(a[2]) : -1);
                if (refused(view, "f7", a[0], f7Row)) {
                    break;
                }
                try {
                    if (a.length == 1 && edit instanceof kd.bos.form.field.BasedataEdit) {
                        ((kd.bos.form.field.BasedataEdit) edit).click(f7Row);
                    } else {
                        f7(view, a[0], value(a[1]), f7Row);
                    }
                } catch (kd.bos.exception.KDBizException e) { // a plug-in's refusal of the pick is shown on the page
                    view.showErrorNotification(e.getMessage());
                }
                break;
            case "newrow":
                int added = view.getModel().createNewEntryRow(a[0]);
                view.getModel().setEntryCurrentRowIndex(a[0], added); // the user works in the row added
                out.println("  row " + added);
                break;
            case "click":
                view.click(a[0]);
                break;
            case "item":
                if (Boolean.FALSE.equals(view.getVisibleStates().get(a[1])) || Boolean.FALSE.equals(view.getVisibleStates().get(a[0]))) {
                    // chosen: the launcher's own words, as the platform's toolbar simply shows no such item to click
                    view.showErrorNotification("item " + a[1] + ": the page hides it");
                    break;
                }
                kd.bos.entity.operate.result.OperationResult itemResult = view.itemClick(a[0], a[1], a.length > 2 ? a[2] : null);
                if (itemResult != null) { // the item's operation ran: its result, as op prints it
                    printResult(a[2], itemResult);
                }
                break;
            case "op":
                printResult(a[0], view.invokeOperation(a[0]));
                break;
            case "select": // select [list] <row> ...: rows of the list (billlistap unless another list is named)
                boolean listNamed = a.length > 0 && !a[0].matches("\\d+");
                BillList selectList = listNamed ? view.getControl(a[0]) : billList(view);
                for (int i = listNamed ? 1 : 0; i < a.length; i++) {
                    selectList.listRowClick(Integer.parseInt(a[i]));
                }
                break;
            case "unselect": // unselect [list] <row> ...: ticked rows of the list unticked (billlistap unless another list is named)
                boolean untickNamed = a.length > 0 && !a[0].matches("\\d+");
                BillList untickList = untickNamed ? view.getControl(a[0]) : billList(view);
                kd.bos.entity.datamodel.ListSelectedRowCollection shownRows = untickList.getCurrentListAllRowCollection();
                int[] unticked = Arrays.stream(a, untickNamed ? 1 : 0, a.length).mapToInt(Integer::parseInt).toArray();
                if (Arrays.stream(unticked).anyMatch(r -> r < 0 || r >= shownRows.size())) {
                    // chosen: the launcher's own words, as the platform's list simply shows no such row to untick
                    view.showErrorNotification("unselect " + String.join(" ", a) + ": the list has no such row");
                    break;
                }
                for (int r : unticked) { // the row's check box clicked: the box, ticked, toggles off; the list's other ticks stay
                    untickList.removeSelectRow(String.valueOf(shownRows.get(r).getPrimaryKeyValue()));
                }
                break;
            case "search":
                ((kd.bos.form.control.Search) view.getControl(a[0])).enter(a.length > 1 ? a[1] : "");
                break;
            case "dblclick":
                billList(view).listRowDoubleClick(Integer.parseInt(a[0]));
                break;
            case "link":
                int linked = Integer.parseInt(a[1]);
                if ((a.length < 3 || a[2].startsWith("key=")) && (linked < 0 || linked >= billList(view).getCurrentListAllRowCollection().size())) {
                    // chosen: the launcher's own words, as the platform's list simply shows no such row to click
                    view.showErrorNotification("link " + a[0] + " " + a[1] + ": the list has no such row");
                    break;
                }
                if (a.length > 2 && a[2].startsWith("key=")) { // link <field> <row> key=<k>: the link k of a cell showing several
                    billList(view).hyperLinkClick(a[0], Integer.parseInt(a[1]), a[2].substring(4));
                    break;
                }
                if (a.length > 2) { // link <field> <row> <entry>: a hyperlink cell of an entry grid
                    Control linkedGrid = view.getControl(a[2]);
                    String noLink = !(linkedGrid instanceof kd.bos.form.control.EntryGrid) ? "the page has no such grid"
                            : linked < 0 || linked >= ((kd.bos.form.control.EntryGrid) linkedGrid).getRowCount() ? "the grid has no such row" : null;
                    if (noLink != null) { // chosen: the launcher's own words, as the platform's page simply shows no such cell to click
                        view.showErrorNotification("link " + a[0] + " " + a[1] + " " + a[2] + ": " + noLink);
                    } else {
                        ((kd.bos.form.control.EntryGrid) linkedGrid).hyperLinkClick(a[0], linked);
                    }
                    break;
                }
                billList(view).hyperLinkClick(a[0], Integer.parseInt(a[1]));
                break;
            case "check": // check <tree> <id|text>: ticks a node of a tree with check boxes
            case "uncheck": // uncheck <tree> <id|text>: unticks a node of a tree with check boxes
                kd.bos.form.control.TreeView checkTree = view.getControl(a[0]);
                String checkId = checkTree.nodeIdOf(a[1]);
                if (!checkTree.showsNode(checkId)) { // chosen: the launcher's own words, as the platform's tree simply shows no such node to tick
                    view.showErrorNotification(cmd + " " + a[0] + " " + a[1] + ": the tree has no such node");
                    break;
                }
                checkTree.treeNodeCheck(checkTree.parentOf(checkId), checkId, "check".equals(cmd));
                break;
            case "node":
                if (view.getControl(a[0]) instanceof kd.bos.form.control.TreeMenu) { // a menu shown as a tree
                    ((kd.bos.form.control.TreeMenu) view.getControl(a[0])).clickNode(a[1]);
                    break;
                }
                if ("treeview".equals(a[0]) && view instanceof kd.bos.mvc.list.ListView && ((kd.bos.mvc.list.ListView) view).getTreeListView() != null) {
                    // the tree pane of a tree list (a node by its id: the group's row, such as a rate table)
                    ((kd.bos.mvc.list.TreeListView) ((kd.bos.mvc.list.ListView) view).getTreeListView()).clickNode(a[1], (kd.bos.mvc.list.ListView) view);
                    break;
                }
                kd.bos.form.control.TreeView tree = view.getControl(a[0]);
                String nodeId = tree.nodeIdOf(a[1]);
                if (!tree.showsNode(nodeId)) { // chosen: the launcher's own words, as the platform's tree simply shows no such node to click
                    view.showErrorNotification("node " + a[0] + " " + a[1] + ": the tree has no such node");
                    break;
                }
                tree.treeNodeClick(tree.parentOf(nodeId), nodeId);
                break;
            case "row":
                if (view.getControl(a[0]) instanceof ReportList) { // row <reportlist> <row> [row ...]: the rows picked in a report's grid
                    int[] picked = Arrays.stream(Arrays.copyOfRange(a, 1, a.length)).mapToInt(Integer::parseInt).toArray();
                    ((ReportList) view.getControl(a[0])).selectRows(picked, picked[0]);
                    break;
                }
                int clicked = Integer.parseInt(a[1]);
                Control clickedGrid = view.getControl(a[0]);
                int rowArgs = a.length > 2 && a[2].matches("\\d+") ? a.length : 2; // row <entry> <row> <row> ...: each ticked row is checked
                for (int i = 2; i < rowArgs && clickedGrid instanceof kd.bos.form.control.EntryGrid; i++) {
                    int ticked = Integer.parseInt(a[i]);
                    clicked = ticked < 0 || ticked >= ((kd.bos.form.control.EntryGrid) clickedGrid).getRowCount() ? ticked : clicked;
                }
                String noRow = !(clickedGrid instanceof kd.bos.form.control.EntryGrid) ? "the page has no such grid"
                        : clicked < 0 || clicked >= ((kd.bos.form.control.EntryGrid) clickedGrid).getRowCount() ? "the grid has no such row" : null;
                if (noRow != null) { // chosen: the launcher's own words, as the platform's page simply shows no such grid or row to click (or expand)
                    view.showErrorNotification("row " + a[0] + " " + String.join(" ", Arrays.copyOfRange(a, 1, rowArgs)) + ": " + noRow);
                    break;
                }
                if (a.length > 2 && a[2].matches("\\d+")) { // row <entry> <row> <row> ...: the rows ticked on an entry grid
                    int[] ticked = Arrays.stream(Arrays.copyOfRange(a, 1, a.length)).mapToInt(Integer::parseInt).toArray();
                    ((kd.bos.form.control.EntryGrid) view.getControl(a[0])).selectRows(ticked, ticked[0]);
                    break;
                }
                if (a.length > 3 && "dblclick".equals(a[2])) { // row <entry> <row> dblclick <field>: a double click on the row's cell of the field
                    ((kd.bos.form.control.EntryGrid) view.getControl(a[0])).cellDoubleClick(Integer.parseInt(a[1]), a[3]);
                    break;
                }
                if (a.length > 2 && "dblclick".equals(a[2])) {
                    ((kd.bos.form.control.EntryGrid) view.getControl(a[0])).entryRowDoubleClick(Integer.parseInt(a[1]));
                    break;
                }
                if (a.length > 2 && "expand".equals(a[2])) { // the expand button of a tree entry's row
                    DynamicObject expanded = view.getModel().getEntryRowEntity(a[0], Integer.parseInt(a[1]));
                    ((kd.bos.form.control.TreeEntryGrid) view.getControl(a[0])).queryTreeNodeChildren(Integer.parseInt(a[1]), expanded.get("pid"), expanded.getPkValue());
                    break;
                }
                ((kd.bos.form.control.EntryGrid) view.getControl(a[0])).entryRowClick(Integer.parseInt(a[1]));
                break;
            case "spread":
                kd.bos.form.spread.SpreadPostDataInfo posted = new kd.bos.form.spread.SpreadPostDataInfo();
                posted.setInvokeParams(new java.util.LinkedHashMap<>(params(a, 2)));
                Object indexes = posted.getInvokeParams().get("data");
                if (indexes instanceof String && ((String) indexes).matches("\\[[\\d,]*\\]")) { // data=[1,2]: the rows or columns a row or column action names
                    posted.getInvokeParams().put("data", com.alibaba.fastjson.JSON.parseArray((String) indexes, Integer.class));
                }
                Object typed = posted.getInvokeParams().remove("cell");
                if (typed != null) { // cell=row,col,value: a value typed into a cell of the sheet
                    String[] rcv = typed.toString().split(",", 3);
                    java.util.LinkedHashMap<String, Object> value = new java.util.LinkedHashMap<>();
                    value.put("r", Integer.valueOf(rcv[0]));
                    value.put("c", Integer.valueOf(rcv[1]));
                    value.put("v", rcv[2].matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(rcv[2]) : rcv[2]); // a number typed the client sends as one
                    posted.setValues(new java.util.ArrayList<>(java.util.Collections.singletonList(value)));
                }
                Object areas = posted.getInvokeParams().remove("sels");
                if (areas != null) { // sels=row,col,rowCount,colCount: the selected area the client keeps in the sheet's view state
                    String[] rc = areas.toString().split(",");
                    java.util.Map<String, Integer> area = new LinkedHashMap<>();
                    area.put("row", Integer.valueOf(rc[0]));
                    area.put("col", Integer.valueOf(rc[1]));
                    area.put("rowCount", Integer.valueOf(rc[2]));
                    area.put("colCount", Integer.valueOf(rc[3]));
                    ((kd.bos.mvc.form.ClientViewProxy) view.getService(kd.bos.form.IClientViewProxy.class)).setViewState(a[0],
                            java.util.Collections.singletonMap("selections", java.util.Collections.singletonList(area)));
                }
                Object selected = posted.getInvokeParams().remove("sel");
                if (selected != null) { // sel=row,col[,row2,col2]: the cell the user selects (to the second cell: the rows and columns between)
                    String[] rc = selected.toString().split(",");
                    posted.setSelRows(new java.util.ArrayList<>());
                    posted.setSelCols(new java.util.ArrayList<>());
                    for (int at = 0; at < rc.length; at += 2) {
                        posted.getSelRows().add(Integer.valueOf(rc[at]));
                        posted.getSelCols().add(Integer.valueOf(rc[at + 1]));
                    }
                }
                out.println("  " + a[1] + (((kd.bos.form.spread.Spread) view.getControl(a[0])).sendAction(a[1], posted) ? "" : ": not handled"));
                break;
            case "tab": // without a page: the page the tab shows now (a report tab's key ends in a random number)
                kd.bos.form.container.Tab tab = (kd.bos.form.container.Tab) view.getControl(a[0]);
                tab.tabSelected(a.length > 1 ? a[1] : tab.getCurrentTab());
                break;
            case "custom":
                view.customEvent(a[0], a[1], a.length > 2 ? String.join(" ", Arrays.copyOfRange(a, 2, a.length)) : null);
                break;
            case "query":
                ((ReportList) view.getControl("reportlistap")).submitSearch();
                break;
            case "confirm":
                // the OK button of a confirm box answers Yes, as the platform's does (its callers compare the answer with Yes)
                view.answerConfirm("ok".equalsIgnoreCase(a[0]) ? MessageBoxResult.Yes : MessageBoxResult.forName(a[0]), a.length > 1 ? a[1] : null);
                break;
            case "close":
                view.close();
                if (view.isClosed()) {
                    printNewMessages();
                    // the opener, else (closed too) the nearest page above it still open, else the first page still open (the
                    // app home): the page the host shows when the closed one goes; each closed page's opener is remembered (a
                    // page met again ends the walk: one reopened under its id by a page it had opened)
                    List<IFormView> open = SessionManager.getCurrent().getViews();
                    IFormView parent = null;
                    java.util.Set<String> walked = new java.util.HashSet<>();
                    for (String opener = AbstractFormView.openerOf(view.getPageId()); parent == null && opener != null && walked.add(opener);
                            opener = AbstractFormView.openerOf(opener)) {
                        parent = open.contains(view.getView(opener)) ? view.getView(opener) : null;
                    }
                    current = parent != null ? parent : open.isEmpty() ? view : open.get(0);
                    out.println("  current: " + current.getFormId());
                }
                break;
            case "task":
                task(a[0], params(a, 1));
                break;
            case "bgtask":
                bgtask(a);
                break;
            case "api":
                api(a[0], a.length > 1 && a[1].startsWith("{")
                        ? com.alibaba.fastjson.JSON.parseObject(text(a, 1)) : params(a, 1));
                break;
            case "source":
                if (a[0].startsWith("http")) {
                    SourceSystem.addUser(a[0], a[1], a[2]);
                    out.println("  source " + a[0] + ": user " + a[1]);
                    break;
                }
                SourceSystem.put(a[0], (List) com.alibaba.fastjson.JSON.parseArray(text(a, 1)));
                out.println("  source " + a[0] + ": " + SourceSystem.query(a[0], null).size() + " rows");
                break;
            case "download":
                String sent = null;
                for (String action : ((kd.bos.mvc.form.ClientViewProxy) view.getClientProxy()).getActions()) {
                    sent = action.startsWith("download: ") ? action.substring(10) : sent;
                }
                if (sent == null) {
                    out.println("  nothing to download");
                    break;
                }
                kd.bos.cache.TempFileCache temp = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache();
                try (java.io.OutputStream file = new java.io.FileOutputStream(a[0])) {
                    if (temp.exists(sent)) { // a temporary file, else a file of the file service
                        try (InputStream in = temp.getInputStream(sent)) {
                            in.transferTo(file);
                        }
                    } else {
                        FileServiceFactory.getAttachmentFileService().download(sent.substring(sent.indexOf("path=") + 5), file, null);
                    }
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
                out.println("  downloaded " + a[0]);
                if (a[0].endsWith(".xlsx")) { // a workbook read back: each sheet's cells that hold a text, as a reader of the file sees them
                    try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.io.File(a[0]), null, true)) {
                        for (org.apache.poi.ss.usermodel.Sheet sheet : book) {
                            out.println("  sheet " + sheet.getSheetName());
                            for (org.apache.poi.ss.usermodel.Row row : sheet) {
                                List<String> cells = new ArrayList<>();
                                row.forEach(cell -> { String text = new org.apache.poi.ss.usermodel.DataFormatter().formatCellValue(cell);
                                    if (!text.isEmpty()) { cells.add(cell.getAddress() + "=" + text); } });
                                if (!cells.isEmpty()) {
                                    out.println("    " + String.join(", ", cells));
                                }
                            }
                        }
                    } catch (IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                }
                break;
            case "upload":
                Object field = a.length > 1 ? view.getModel().getDataEntity().getDynamicObjectType().getProperty(a[1]) : null;
                if (field instanceof kd.bos.entity.property.MulBasedataProp
                        && "bd_attachment".equals(((kd.bos.entity.property.MulBasedataProp) field).getBaseEntityId())) {
                    String url = store(a[0]);
                    attach(view, a[1], a[0], url); // a multi-select attachment field
                    out.println("  uploaded " + url);
                    break;
                }
                Control target = view.getControl(a.length > 1 ? a[1] : "btnupload");
                if (!(target instanceof kd.bos.form.control.Image) && !(target instanceof kd.bos.form.control.AttachmentPanel)) {
                    // chosen: the launcher's own words, as the platform's page simply shows no such control to upload into
                    view.showErrorNotification("upload " + String.join(" ", a) + ": the page has no such upload control");
                    break;
                }
                String url = store(a[0]);
                if (target instanceof kd.bos.form.control.Image) {
                    ((kd.bos.form.control.Image) target).upload(new Object[] {url});
                } else {
                    java.util.Map<String, Object> attachment = new LinkedHashMap<>();
                    String name = new java.io.File(a[0]).getName();
                    attachment.put("uid", "rc-upload-" + url.split("/")[1]); // the id the client gives each uploaded file
                    attachment.put("name", name);
                    attachment.put("url", storeTemp(a[0])); // an attachment panel keeps the file as a temporary file
                    attachment.put("type", name.substring(name.lastIndexOf('.') + 1));
                    ((kd.bos.form.control.AttachmentPanel) target).upload(new ArrayList<>(Arrays.asList(attachment)));
                }
                out.println("  uploaded " + url);
                break;
            case "import":
                importFile(a[0], a[1], a[2], params(a, 3));
                break;
            case "event":
                event(a[0], a[1], params(a, 2));
                break;
            case "tick":
                for (Control control : new ArrayList<>(view.getControls().values())) {
                    if (control instanceof kd.bos.form.control.ProgressBar && (a.length == 0 || a[0].equals(control.getKey()))) {
                        ((kd.bos.form.control.ProgressBar) control).tick();
                    }
                }
                break;
            case "property":
                System.setProperty(a[0], a[1]);
                break;
            case "print":
                print(view);
                break;
            case "pages":
                for (IFormView v : SessionManager.getCurrent().getViews()) {
                    out.println("  " + v.getPageId() + " " + v.getFormId() + (v == current ? " (current)" : ""));
                }
                break;
            default:
                out.println("  unknown command; try help");
        }
    }

    private void show(FormShowParameter parameter) {
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (parameter.getAppId() == null && parameter.getCustomParams().get("appId") != null) {
            parameter.setAppId(String.valueOf(parameter.getCustomParams().get("appId"))); // opened from a menu of that app
        }
        printNewMessages();
        current.showForm(parameter);
    }

    /**
     * A pick with a value. A base data field is clicked (in its row, a row given), as f7 <field> does, and the ids are picked
     * in what the click shows, the rows of its pick list or a member of a member picker's tree, and OK pressed, as a user picks
     * them; an id it does not offer, or any where the list holds no base data the stand-in knows, is refused on the page. A field
     * that shows nothing to pick in (no base data field, another picker of its own) gets the value, a non-base-data field after
     * beforeF7Select from the listening plug-ins (as the platform gives it to such a field).
     */
    private void f7(AbstractFormView view, String field, Object id, int row) {
        Control control = view.getControl(field);
        Object[] ids = control instanceof kd.bos.form.field.MulBasedataEdit && id != null
                ? Arrays.stream(String.valueOf(id).split(",")).map(Launcher::value).toArray() // a multi-select pick (of a row too): the ids picked
                : new Object[] {id};
        if (control instanceof kd.bos.form.field.BasedataEdit) {
            String entry = row >= 0 && view.getModel() instanceof AbstractFormDataModel ? ((AbstractFormDataModel) view.getModel()).entryOf(field) : null;
            if (entry != null && view.getControl(entry) instanceof kd.bos.form.control.EntryGrid) { // the cell clicked in the row clicks the row first
                ((kd.bos.form.control.EntryGrid) view.getControl(entry)).entryRowClick(row);
            } else if (entry != null) {
                view.getModel().setEntryCurrentRowIndex(entry, row);
            }
            if (id == null) {
                setPicked(view, field, ids, row); // a field emptied (in its row, clicked as for a pick): no pick
                return;
            }
            List<IFormView> before = SessionManager.getCurrent().getViews();
            ((kd.bos.form.field.BasedataEdit) control).click(row);
            List<IFormView> shown = SessionManager.getCurrent().getViews();
            shown.removeAll(before);
            IFormView list = shown.isEmpty() ? null : shown.get(shown.size() - 1);
            if (list != null) { // the list opens and closes within the pick: no page is left to tell of
                view.getMessages().remove("[form] opened " + list.getFormId() + " (" + list.getPageId() + ")");
            }
            if (list == null) {
                out.println("  f7 cancelled");
            } else if (list instanceof kd.bos.mvc.list.ListView && ((kd.bos.mvc.list.ListView) list).getBillList() != null
                    && !kd.bos.form.ShowFormHelper.LIST_F7_FORM.equals(((kd.bos.mvc.list.ListView) list).getBillFormId())) {
                pick(list, ((kd.bos.mvc.list.ListView) list).getBillList(), view, field, ids);
            } else if (!(list instanceof kd.bos.mvc.list.ListView) && ((AbstractFormView) list).getControls().get("billlistap") instanceof BillList) {
                // a picker page of the program's own with a list (bcm_ltreerlist): picked in its list, its OK checks the row
                pick(list, (BillList) ((AbstractFormView) list).getControls().get("billlistap"), view, field, ids);
            } else if (ids.length == 1 && memberTree(list) != null) { // a member picker of the field's own: its member tree
                pickInTree((AbstractFormView) list, memberTree(list), view, field, id);
            } else if (list instanceof kd.bos.mvc.list.ListView) { // a list of base data the stand-in does not know: nothing to pick
                list.close();
                refuse(view, field, id);
            } else if (!shows((AbstractFormView) list, ids)) { // a picker page of the program's own: an id its trees do not show is refused
                list.close();
                refuse(view, field, id);
            } else { // a picker page of the program's own that the launcher cannot pick in: closed, then the value its tree shows
                list.close();
                setPicked(view, field, ids, row);
            }
            return;
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, row, view.getModel().getValue(field));
        event.setFormShowParameter(new kd.bos.list.ListShowParameter());
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof BeforeF7SelectListener) {
                ((BeforeF7SelectListener) plugin).beforeF7Select(event);
            }
        }
        if (event.isCancel()) {
            out.println("  f7 cancelled");
            return;
        }
        setPicked(view, field, ids, row);
    }

    /** Whether a tree of a picker page shows a node of each id. */
    private static boolean shows(AbstractFormView picker, Object[] ids) {
        for (Object id : ids) {
            if (picker.getControls().values().stream().noneMatch(c -> c instanceof kd.bos.form.control.TreeView
                    && ((kd.bos.form.control.TreeView) c).showsNode(String.valueOf(id)))) {
                return false;
            }
        }
        return true;
    }

    /** The entry whose rows hold the field (none of the header's), or null. */
    private static String entryHolding(AbstractFormView view, String field) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType header = view.getModel().getDataEntity().getDynamicObjectType();
        if (header.getProperty(field) != null) {
            return null;
        }
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : header.getProperties()) {
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
                    && ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** The rows of an entry, counted in the page's data without making the entry one of the model's (as looking makes none). */
    private static int rowsOf(AbstractFormView view, String entry) {
        return view.getModel().getDataEntity().getDynamicObjectCollection(entry).size();
    }

    /** The row a field is typed or clicked in: the one given, else its entry's current row where the entry has rows (-1: none). */
    private static int rowOf(AbstractFormView view, String field, int row) {
        String entry = entryHolding(view, field);
        return row >= 0 || entry == null || rowsOf(view, entry) == 0 ? row : view.getModel().getEntryCurrentRowIndex(entry);
    }

    /**
     * Whether a user can't type or pick in the field (in the row, rowOf's), refused on the page with the launcher's words: the
     * page hid it or locked it (the field, its column of all rows or its entry; in a row, its cell there where the code set
     * it), or it is a field of an entry without rows, or without the row given, where a user has no cell to click, or one
     * (in a row) that the page holds nowhere.
     */
    private static boolean refused(AbstractFormView view, String command, String field, int at) {
        String entry = entryHolding(view, field);
        Control control = view.getControls().get(field); // the page's own editor, where it has one (looking makes none)
        String why = null;
        if (entry != null && (rowsOf(view, entry) == 0 || at >= rowsOf(view, entry))) { // no row, or none at the row given
            why = "its entry " + entry + " has no row" + (rowsOf(view, entry) == 0 ? "" : " " + at);
        } else if (entry == null && view.getModel() instanceof kd.bos.entity.datamodel.AbstractFormDataModel
                && !((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).hasCell(field, at)) { // no entry with the row holds it
            why = ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).entryOf(field) == null ? "the page holds no such field"
                    : "no entry of the page has a row " + at + " holding it";
        } else if (Boolean.FALSE.equals(view.getVisibleStates().get(field)) || entry != null && Boolean.FALSE.equals(view.getVisibleStates().get(entry))
                || control instanceof kd.bos.form.field.FieldEdit && ((kd.bos.form.field.FieldEdit) control).isHidden()) {
            why = "the page hides it";
        } else {
            Boolean cell = at < 0 ? null : view.getEnableStates().get(field + "[" + at + "]");
            if (cell == null && at >= 0 && control instanceof kd.bos.form.field.FieldEdit) {
                cell = ((kd.bos.form.field.FieldEdit) control).getEnable(at);
            }
            if (cell == null ? Boolean.FALSE.equals(view.getEnableStates().get(field)) || entry != null && (Boolean.FALSE.equals(view.getEnableStates().get(entry))
                    || Boolean.FALSE.equals(view.getEnableStates().get(field + "[-1]"))) : !cell) {
                why = "the page locked it" + (at < 0 ? "" : " in row " + at);
            }
        }
        if (why != null) {
            // chosen: the launcher's own words, as the platform's page simply takes no typing or click there
            view.showErrorNotification(command + " " + field + ": " + why);
        }
        return why != null;
    }

    /**
     * Whether the field's combo, if it is one, offers the value (each of a multi-choice combo's values): one of the items it
     * lists, or any where it lists none; emptied stays allowed.
     */
    private static boolean listed(AbstractFormView view, String field, Object value) {
        // looking makes no control where the field is no combo of the model's
        Control combo = view.getModel().getProperty(field) instanceof kd.bos.entity.property.ComboProp ? view.getControl(field) : view.getControls().get(field);
        List<String> items = new ArrayList<>();
        if (combo instanceof kd.bos.form.field.ComboEdit) {
            ((kd.bos.form.field.ComboEdit) combo).shownItems().forEach(item -> items.add(item.getValue()));
        }
        return items.isEmpty() || value == null || Arrays.stream(String.valueOf(value).split(",")).allMatch(one -> one.isEmpty() || items.contains(one));
    }

    private static void setPicked(AbstractFormView view, String field, Object[] ids, int row) {
        Object value = view.getControl(field) instanceof kd.bos.form.field.MulBasedataEdit && ids[0] != null ? ids : ids[0];
        if (row >= 0) {
            view.getModel().setItemValueByID(field, value, row);
        } else {
            view.getModel().setItemValueByID(field, value);
        }
    }

    /** The member tree of a picker page (an entry grid whose rows are members by id), or null. */
    private static kd.bos.form.control.TreeEntryGrid memberTree(IFormView picker) {
        for (Control shown : ((AbstractFormView) picker).getControls().values()) {
            if (shown instanceof kd.bos.form.control.TreeEntryGrid && ((kd.bos.form.control.TreeEntryGrid) shown).getEntryKey() != null
                    && picker.getModel().getEntryEntity(((kd.bos.form.control.TreeEntryGrid) shown).getEntryKey()).getDynamicObjectType().getProperty("id") != null) {
                return (kd.bos.form.control.TreeEntryGrid) shown;
            }
        }
        return null;
    }

    /**
     * The member of the id found in a picker's tree (its folded members unfolded, as a user opens them), its row clicked and OK
     * pressed; a refusal of the picker's own stays on the picker. With an id the tree does not hold, the picker is closed and the pick refused.
     */
    private static void pickInTree(AbstractFormView picker, kd.bos.form.control.TreeEntryGrid tree, AbstractFormView view, String field, Object id) {
        IDataModel rows = picker.getModel();
        java.util.Set<Object> unfolded = new java.util.HashSet<>();
        for (int row = 0; row < rows.getEntryRowCount(tree.getEntryKey()); row++) {
            DynamicObject member = rows.getEntryRowEntity(tree.getEntryKey(), row);
            if (String.valueOf(id).equals(String.valueOf(member.get("id"))) && offered(view, field, id)) {
                tree.entryRowClick(row);
                picker.click("btnok");
                return;
            }
            Object leaf = member.getDynamicObjectType().getProperty("isleaf") == null ? null : member.get("isleaf");
            boolean childrenShown = false;
            for (DynamicObject shown : rows.getEntryEntity(tree.getEntryKey())) {
                childrenShown |= String.valueOf(member.get("id")).equals(String.valueOf(shown.get("pid")));
            }
            if (leaf != null && !"1".equals(String.valueOf(leaf)) && !"true".equals(String.valueOf(leaf)) && !childrenShown && unfolded.add(member.getPkValue())) {
                tree.queryTreeNodeChildren(row, member.get("pid"), member.getPkValue()); // its children come after it
            }
        }
        picker.close();
        refuse(view, field, id);
    }

    /** A pick of an id that what the click shows does not offer, refused on the page. */
    private static void refuse(AbstractFormView view, String field, Object id) {
        // chosen: the launcher's own words, as the platform's list simply has no such row to pick
        view.showErrorNotification("f7 " + field + ": " + id + " is not in the list its pick shows");
    }

    /** Whether the member meets the filters the field's listeners set (a member picker of its own offers those only). */
    private static boolean offered(AbstractFormView view, String field, Object id) {
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(((kd.bos.form.field.BasedataEdit) view.getControl(field)).getQFilters());
        String entity = view.getModel().getProperty(field) instanceof kd.bos.entity.property.BasedataProp
                ? ((kd.bos.entity.property.BasedataProp) view.getModel().getProperty(field)).getBaseEntityId()
                : EntityStore.refTarget(view.getModel().getDataEntity().getDynamicObjectType(), field);
        if (filters.isEmpty() || entity == null) {
            return true;
        }
        filters.add(new kd.bos.orm.query.QFilter("id", "=", id));
        return kd.bos.servicehelper.QueryServiceHelper.exists(entity, filters.toArray(new kd.bos.orm.query.QFilter[0]));
    }

    /** The rows of the ids picked in a pick list (all its rows shown) and OK pressed; with an id it does not offer, the list is closed and the pick refused. */
    private static void pick(IFormView list, BillList rows, AbstractFormView view, String field, Object[] ids) {
        rows.setPageRow(Integer.MAX_VALUE); // every row of the list on one page, as a user pages through it
        rows.refresh();
        kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (Object id : ids) {
            int before = picked.size();
            for (kd.bos.entity.datamodel.ListSelectedRow offered : rows.getCurrentListAllRowCollection()) {
                if (String.valueOf(id).equals(String.valueOf(offered.getPrimaryKeyValue()))) {
                    picked.add(offered);
                }
            }
            if (picked.size() == before) {
                list.close();
                refuse(view, field, id);
                return;
            }
        }
        rows.putSelectedRows(picked);
        ((AbstractFormView) list).click("btnok");
    }

    private void task(String className, Map<String, Object> params) {
        if ("schedule".equals(className)) { // task schedule id=<id|number|name>: a saved schedule's job, as its timer would run it
            String key = String.valueOf(params.get("id"));
            DynamicObject schedule = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("sch_schedule", "id,job",
                    new kd.bos.orm.query.QFilter("id", "=", key).or("number", "=", key).or("name", "=", key).toArray());
            DynamicObject job = schedule == null || schedule.getDynamicObject("job") == null ? null
                    : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(schedule.getDynamicObject("job").getPkValue(), "sch_job");
            if (job == null) { // an unknown (or stale) plan, or one whose job is gone
                out.println("  " + (schedule == null ? "unknown schedule plan " + key : "schedule plan " + key + " has no job"));
                return;
            }
            params = job.getString("params") == null ? new HashMap<>() : JSON.parseObject(job.getString("params"));
            className = job.getString("classname");
        }
        try {
            AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
            out.println("  task done: " + className);
        } catch (ReflectiveOperationException e) {
            out.println("  cannot create task " + className + ": " + e);
        }
    }

    /** The background task list: listed, or a task clicked. */
    private void bgtask(String[] a) {
        if (a.length == 0) {
            List<String> tasks = kd.bos.schedule.form.BackgroundTaskList.list();
            if (tasks.isEmpty()) {
                out.println("  no background tasks");
            }
            for (int i = 0; i < tasks.size(); i++) {
                out.println("  [" + i + "] " + tasks.get(i));
            }
            return;
        }
        if (Integer.parseInt(a[0]) >= kd.bos.schedule.form.BackgroundTaskList.list().size()) {
            out.println("  no background task " + a[0]);
            return;
        }
        try {
            kd.bos.schedule.form.BackgroundTaskList.click(Integer.parseInt(a[0]));
        } catch (ReflectiveOperationException e) {
            out.println("  cannot create the task's click class: " + e);
        }
    }

    /** As the platform does for a web API call: the plug-in's custom service gets the parameters (as the request's data when it takes only those). */
    private void api(String className, Map<String, Object> params) {
        IBillWebApiPlugin plugin = (IBillWebApiPlugin) create(className);
        ApiResult result = plugin.doCustomService(params);
        if (result == null) {
            WebApiContext request = new WebApiContext();
            request.setData(params);
            result = plugin.doCustomService(request);
        }
        lastAnswer = result;
        out.println("  api " + className + ": " + (result == null ? "no result" : (result.getSuccess() ? "success" : "failed")
                + (result.getErrorCode() == null ? "" : " " + result.getErrorCode())
                + (result.getMessage() == null ? "" : " " + result.getMessage())
                + " data=" + JSON.toJSONString(result.getData())));
    }

    /**
     * As the import start page hands a file on: the file goes to the file service (import type "new" unless given). A batch
     * import plug-in runs on the project's importing page (bcm_batch_bos_importing, as the project's start page opens it:
     * its plug-in sets the import pattern, IsDryRunPattern=true a dry run, and runs the plug-in in its workers), which is
     * closed once they are done; its log is the run's import log (bos_importlog). Any other import plug-in gets each bill
     * that the standard sheet handler reads (beforeImportData, importData, then afterImportData with the saved ids). Prints
     * the rows read and failed and the messages of each failed row.
     */
    private void importFile(String className, String formId, String file, Map<String, Object> options) {
        Object plugin = create(className);
        String url = store(file);
        String appId = RequestContext.settings().getProperty("app", "cm");
        if (plugin instanceof BatchImportPlugin) {
            FormShowParameter importing = new FormShowParameter();
            importing.setFormId("bcm_batch_bos_importing");
            importing.setCustomParams(new HashMap<>(options));
            importing.setCustomParam("Type", options.containsKey("importtype") ? options.get("importtype") : "new");
            importing.setCustomParam("IsDryRunPattern", Boolean.TRUE.equals(options.get("IsDryRunPattern")));
            importing.setCustomParam("ServiceAppId", appId);
            importing.setCustomParam("CheckRightAppId", appId);
            importing.setCustomParam("BillFormId", formId);
            importing.setCustomParam("ListName", formId);
            importing.setCustomParam("OpSave", "save");
            importing.setCustomParam("Url", url);
            importing.setCustomParam("ImportPlugin", className);
            current.showForm(importing);
            awaitBackgroundWork();
            IFormView page = SessionManager.getCurrent().getView(importing.getPageId());
            DynamicObject log = EntityStore.load("bos_importlog", Long.valueOf(page.getPageCache().get("IMPORT_PROGRESS_ID")));
            printNewMessages(); // the page's own, a failure of the run among them
            page.close();
            lastAnswer = log;
            out.println("  import " + formId + ": " + log.getInt("total") + " read, " + log.getInt("failed") + " failed");
            com.alibaba.fastjson.JSONObject result = JSON.parseObject(log.getString("data")); // none when the run failed
            for (Map.Entry<String, Object> row : result == null ? new com.alibaba.fastjson.JSONObject().entrySet()
                    : result.getJSONObject("info").getJSONObject(url).getJSONObject("logCache").entrySet()) {
                List<String> messages = new ArrayList<>();
                for (Object each : (List<?>) row.getValue()) {
                    messages.add(((com.alibaba.fastjson.JSONObject) each).getString("message"));
                }
                out.println("    row " + row.getKey() + ": " + messages);
            }
            return;
        }
        ImportContext ctx = new ImportContext(current, String.valueOf(EntityStore.genLongId()), appId, appId, formId, formId, "save", url);
        ctx.addOption("importtype", "new");
        options.forEach(ctx::addOption);
        importRows((IImportPlugin) plugin, ctx, url);
        ImportLogger logger = ctx.getLogger(url);
        lastAnswer = logger;
        out.println("  import " + formId + ": " + logger.getTotal() + " read, " + logger.getFailed() + " failed");
        for (Map.Entry<Integer, List<ImportLogger.ImportLog>> row : logger.getLogCache().entrySet()) {
            out.println("    row " + row.getKey() + ": " + row.getValue());
        }
    }

    private void importRows(IImportPlugin plugin, ImportContext ctx, String url) {
        Map<String, Object> importParams = new HashMap<>(ctx.getOption());
        importParams.put("ImportConf", new ImportConfig(current, ctx));
        plugin.init(importParams);
        MainEntityType type = EntityMetadataCache.getDataEntityType(ctx.getBillFormId());
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            new ExcelReader().read(in, new BatchImportSheetHandler(ctx, type, url, ctx.getOption(), null));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        kd.bos.form.plugin.impt.ImportDataTask.importBills(plugin, ctx, url);
    }

    /** Keeps a file of the user's in the file service, as an upload does; its path there. */
    private static String storeTemp(String file) {
        try (InputStream in = new FileInputStream(file)) {
            return kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(new java.io.File(file).getName(), in, 3600);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("cannot read " + file, e);
        }
    }

    /**
     * A file uploaded into a multi-select attachment field: as on the platform, it becomes an attachment (bd_attachment: name,
     * url, size, type) held by the field beside those it holds already.
     */
    private static void attach(AbstractFormView view, String field, String file, String url) {
        String name = new java.io.File(file).getName();
        DynamicObject attachment = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attachment.set("name", name);
        attachment.set("url", url);
        attachment.set("size", new java.io.File(file).length());
        attachment.set("type", name.substring(name.lastIndexOf('.') + 1));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {attachment});
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : view.getModel().getDataEntity().getDynamicObjectCollection(field)) {
            ids.add(row.get("fbasedataid_id"));
        }
        ids.add(attachment.getPkValue());
        view.getModel().setValue(field, ids.toArray());
    }

    private static String store(String file) {
        String name = new java.io.File(file).getName();
        try (InputStream in = new FileInputStream(file)) {
            return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "upload/" + EntityStore.genLongId() + "/" + name, in));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("cannot read " + file, e);
        }
    }

    /**
     * Waits for the work that the command started in the background (an import page's workers), then, as the
     * browser polls them, ticks the started progress bars of the open pages once.
     */
    /**
     * A new request of a page whose registry entry says so (perrequest=true): the host makes its plug-ins anew
     * for each request, so what a plug-in kept in its own fields during an earlier request is gone: the fields
     * that its project classes declare start as in a new instance and its initialize and registerListener run again (the
     * page cache keeps what lasts, as the earlier instance's destory left it). Other pages keep their plug-ins from one command to the next.
     */
    private static void newRequest(IFormView page) {
        if (page instanceof AbstractFormView) {
            ((AbstractFormView) page).newClientAnswer();
            ((AbstractFormView) page).getControls().values().stream().filter(c -> c instanceof kd.bos.form.control.TreeView)
                    .forEach(c -> ((kd.bos.form.control.TreeView) c).answerSent());
            if (!((AbstractFormView) page).isClosed() && page.getModel() instanceof kd.bos.entity.datamodel.AbstractFormDataModel) {
                ((kd.bos.entity.datamodel.AbstractFormDataModel) page.getModel()).loadReferences();
            }
        }
        kd.bos.form.FormConfig config = page instanceof AbstractFormView && !((AbstractFormView) page).isClosed()
                ? kd.bos.form.FormMetadataCache.getFormConfig(page.getFormShowParameter().getFormId()) : null;
        if (config == null || !config.isPerRequest()) {
            return;
        }
        ((AbstractFormView) page).getControls().values().stream().filter(c -> c instanceof kd.bos.list.BillList)
                .forEach(c -> ((kd.bos.list.BillList) c).dropSetFilterListeners());
        for (kd.bos.form.plugin.IFormPlugin plugin : ((AbstractFormView) page).getPlugins()) {
            try {
                plugin.destory(); // the instance of the request before ends (what it keeps for the page goes to the page cache)
            } catch (RuntimeException e) {
                // as the host goes on with the next request
            }
            Object fresh;
            try {
                java.lang.reflect.Constructor<?> make = plugin.getClass().getDeclaredConstructor();
                make.setAccessible(true);
                fresh = make.newInstance();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                continue;
            }
            for (Class<?> c = plugin.getClass(); c != null && c.getName().startsWith("kd.fi.bcm."); c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (java.lang.reflect.Modifier.isStatic(mod) || java.lang.reflect.Modifier.isFinal(mod) || f.isSynthetic()
                            || f.getType().getSimpleName().endsWith("EventChain")) { // the sheet events registerListener registered stay, as its control listeners do
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        f.set(plugin, f.get(fresh));
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // a field the stand-in cannot reach keeps its value
                    }
                }
            }
            try {
                plugin.initialize();
                plugin.registerListener(new java.util.EventObject(page)); // as the host does for each request's plug-ins
            } catch (RuntimeException e) {
                // as when the page opened
            }
        }
    }

    private void awaitBackgroundWork() {
        if (!kd.bos.threads.ThreadPool.hasPending()) {
            return;
        }
        for (Throwable failure : kd.bos.threads.ThreadPool.awaitAll()) {
            out.println("  background work failed: " + failure);
        }
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            if (v instanceof AbstractFormView) {
                for (Control control : new ArrayList<>(((AbstractFormView) v).getControls().values())) {
                    if (control instanceof kd.bos.form.control.ProgressBar) {
                        try {
                            ((kd.bos.form.control.ProgressBar) control).tick();
                        } catch (RuntimeException e) {
                            out.println("  failed: " + e);
                        }
                    }
                }
            }
        }
    }

    /** As the event center does: an entity event (when an entity is named) or a plain business event goes to the plug-in. */
    private void event(String className, String eventNumber, Map<String, Object> params) {
        IEventServicePlugin plugin = (IEventServicePlugin) create(className);
        long eventId = EntityStore.genLongId();
        KDBizEvent event;
        if (params.containsKey("entity")) {
            List<String> keys = new ArrayList<>();
            Object given = params.get("keys");
            if (given != null) {
                keys.addAll(Arrays.asList(String.valueOf(given).split(",")));
            }
            event = new EntityEvent(eventId, eventNumber, String.valueOf(params.get("entity")),
                    params.get("operation") == null ? null : String.valueOf(params.get("operation")), keys);
        } else {
            event = new KDBizEvent(eventId, eventNumber);
        }
        lastAnswer = plugin.handleEvent(event);
        out.println("  event " + eventNumber + " (id " + eventId + "): answer " + JSON.toJSONString(lastAnswer));
    }

    /** What the last api, import or event command answered: the ApiResult, the import's log, the event plug-in's answer. */
    public Object getLastAnswer() {
        return lastAnswer;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
        }
    }

    /** The words of a command line, split at blanks outside double quotes (a quoted value keeps its quotes, so it stays text). */
    static String[] words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            }
            if (Character.isWhitespace(c) && !quoted) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words.toArray(new String[0]);
    }

    private static String text(String[] a, int from) {
        return String.join(" ", Arrays.copyOfRange(a, from, a.length));
    }

    /** What an operation ended in: success, cancelled (no message) or failed, and its message. */
    private void printResult(String operationKey, kd.bos.entity.operate.result.OperationResult r) {
        out.println("  " + operationKey + ": " + (r == null ? "no result" : (r.isSuccess() ? "success" : r.getMessage() == null && r.getAllErrorOrValidateInfo().isEmpty() ? "cancelled" : "failed") + (r.getMessage() == null ? "" : " " + r.getMessage())));
    }

    private static BillList billList(AbstractFormView view) {
        return view.getControl("billlistap");
    }

    private static Map<String, Object> params(String[] a, int from) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = from; i < a.length; i++) {
            int eq = a[i].indexOf('=');
            if (eq > 0) {
                map.put(a[i].substring(0, eq), value(a[i].substring(eq + 1)));
            }
        }
        return map;
    }

    /** A typed value: null, true/false, a whole number (Long), a decimal, or else the text; a quoted value is text. */
    static Object value(String text) {
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        if ("null".equals(text)) {
            return null;
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}")) {
            return java.sql.Timestamp.valueOf(text.replace('T', ' '));
        }
        return text;
    }

    private void printNewMessages() {
        for (IFormView v : SessionManager.getCurrent().getViews()) {
            if (v instanceof AbstractFormView) {
                List<String> messages = ((AbstractFormView) v).getMessages();
                int from = shownMessages.getOrDefault(v, 0);
                for (int i = from; i < messages.size(); i++) {
                    out.println("  " + v.getFormId() + " " + messages.get(i));
                }
                shownMessages.put(v, messages.size());
            }
        }
    }

    /** The page: form, status, header values, entry rows, controls, shown states, open confirm boxes, messages. */
    public void print(AbstractFormView view) {
        out.println("  page " + view.getPageId() + " form " + view.getFormId()
                + (view.getTitle() == null ? "" : " \"" + view.getTitle() + "\"") + " status "
                + view.getFormShowParameter().getStatus() + (view.isClosed() ? " (closed)" : "")
                + (view.isLoading() ? " (loading)" : ""));
        IDataModel model = view.getModel();
        out.println("  model: " + values(model.getDataEntity()));
        if (model instanceof AbstractFormDataModel) {
            List<String> entries = ((AbstractFormDataModel) model).getEntryKeys();
            model.getDataEntity().getValueMap().forEach((key, value) -> { // and the entries the page's data was loaded with
                if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection && !((List<?>) value).isEmpty()
                        && !(value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection)
                        && entries.stream().noneMatch(key::equalsIgnoreCase)) {
                    entries.add(key);
                }
            });
            for (String entry : entries) {
                out.println("  entry " + entry + ": " + model.getEntryRowCount(entry) + " rows");
                for (int i = 0; i < model.getEntryRowCount(entry); i++) {
                    out.println("    [" + i + "] " + values(model.getEntryRowEntity(entry, i)));
                }
            }
        }
        for (Control control : new ArrayList<>(view.getControls().values())) {
            out.println("  control " + control);
            if (control instanceof ReportList) {
                int i = 0;
                for (DynamicObject row : ((ReportList) control).getReportModel().getRows()) {
                    out.println("    [" + i++ + "] " + values(row));
                }
            }
            if (control instanceof BillList) {
                int i = 0;
                for (kd.bos.entity.datamodel.ListSelectedRow row : ((BillList) control).getCurrentListAllRowCollection()) {
                    StringBuilder shown = new StringBuilder(); // the values of the list's own columns other than number and name
                    for (kd.bos.list.IListColumn column : ((BillList) control).getShowListColumns()) {
                        String key = column.getListFieldKey();
                        Object value = row.get(key); // a reference shows its id, as in the model
                        if (!"number".equals(key) && !"name".equals(key)) shown.append(" ").append(key).append("=").append(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    out.println("    [" + i++ + "] " + row.label() + shown);
                }
            }
        }
        if (view.getPageCache().get("navigation") != null) { // an app home's menus (BizAppHomePlugin)
            out.println("  navigation: " + view.getPageCache().get("navigation"));
        }
        if (!view.getVisibleStates().isEmpty()) {
            out.println("  visible: " + view.getVisibleStates());
        }
        if (!view.getEnableStates().isEmpty()) {
            out.println("  enabled: " + view.getEnableStates());
        }
        for (ConfirmCallBackListener confirm : view.getPendingConfirms()) {
            out.println("  open confirm: " + confirm.getCallBackId());
        }
        for (String message : view.getMessages()) {
            out.println("  message " + message);
        }
        if (view.isClosed() && view.getReturnData() != null) { // what a closed page handed back to its opener
            out.println("  returned: " + view.getReturnData());
        }
    }

    private static String values(DynamicObject data) {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : data.getValueMap().entrySet()) {
            Object v = value.getValue();
            if (v instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) { // a multi-select field: the ids picked
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                    Object id = row.get("fbasedataid");
                    ids.add(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
                }
                shown.put(value.getKey(), ids);
                continue;
            }
            if (v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                continue;
            }
            shown.put(value.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return shown.toString();
    }
}
