/*
 * Runs SQL typed into a code editor against a database route the user picks, on top of
 * MainQueryPlugin's query tabs. afterCreateNewData lists the account's database instances in the
 * route combo and preselects fi. The execute buttons split the editor text on semicolons and pass
 * either the first statement or each one to executeSql. SELECT statements open a result tab in the
 * shared tab manager; DML and DDL are run directly through DB.execute only when both the debug DML
 * switch and the isSupportDML parameter are on, and anything else is refused. Each outcome is
 * numbered and put in front of the information text area, so the newest message is on top.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.UnitTestUtil;

/**
 * sql query plugin
 */
public class SqlQueryPlugin extends MainQueryPlugin implements ClickListener {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MainQueryPlugin.class);

    private static final String BR = "\r\n";
    private static final String INFOMATION_TEXTAREA = "infomationtextarea";

    private static final String TEXT_DBROUTE = "dbroute";
    private static final String TEXTAREA_SQLAREA = "codeeditap";


    @Override
    public void afterCreateNewData(EventObject e) {
        ComboEdit dbCombo = this.getView().getControl(TEXT_DBROUTE);
        try {
            // If loading the instance list fails, the error is shown as a notification and the
            // route still defaults to fi below.
            List<DBObject> dbInstanceList = LoginMCService.create().getDbInstanceList(RequestContext.get().getAccountId());
            if (dbInstanceList != null) {
                List<ComboItem> list = new ArrayList<>(dbInstanceList.size());
                for (DBObject dbObject : dbInstanceList) {
                    ComboItem item = new ComboItem(new LocaleString(dbObject.getName()), dbObject.getNumber());
                    list.add(item);
                }
                dbCombo.setComboItems(list);
            }
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
        this.getModel().setValue(TEXT_DBROUTE, "fi");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_execute_first", "btn_execute_all", "btn_reset1");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        switch (((Control) evt.getSource()).getKey()) {
            case "btn_execute_first":
                this.execute(false); // only first section
                break;
            case "btn_execute_all":
                this.execute(true); // all sections
                break;
            case "btn_reset1":
                this.resetSqlPage();
                break;
            default:
                break;
        }
    }

    protected void resetSqlPage() {
        this.setValue(INFOMATION_TEXTAREA, "");
        CodeEdit edit = (CodeEdit)this.getView().getControl(TEXTAREA_SQLAREA);
        // The editor and message area are cleared before the parent's reset runs.
        edit.setText((String)null);
        super.resetSqlPage();
    }

    /**
     * This overload does nothing; messages go through setMsg(int, boolean, String, Object).
     */
    protected void setMsg(String msg) {

    }

    private void execute(boolean colmn) {
        CodeEdit edit = (CodeEdit)this.getView().getControl(TEXTAREA_SQLAREA);
        // A null editor text counts as empty, which gives one empty piece that stops the loop with
        // the enter-SQL message; a trailing semicolon adds no piece, since split drops trailing
        // empty strings.
        String[] sqls = (edit.getText() == null ? "" : edit.getText()).split(";");
        // In a unit-test view the statements come from the sqlarea field instead of the editor.
        if (UnitTestUtil.checkUnitTestView(this.getView())) {
            sqls = String.valueOf(this.getModel().getValue("sqlarea")).split(";");
        }

        // The manager is reset before any statement runs; after the loop it is cached and its last
        // tab is activated.
        this.getQueryDataTabManger().resetSqlExecute(this.getView());

        for (int i = 0; i < sqls.length; ++i) {
            String sql = replaceBlank(sqls[i].trim());
            // An empty piece stops the whole run, so "select 1;;select 2" runs the first statement
            // and stops at the blank second piece.
            if (StringUtils.isEmpty(sql)) {
                this.setMsg(i + 1, false, (String)null, ResManager.loadKDString("请输入SQL语句。", "SqlQueryPlugin_0", "fi-bcm-formplugin", new Object[0]));
                break;
            }

            this.executeSql(i + 1, sql);
            // For the first-only button the loop ends after statement 1.
            if (!colmn) {
                break;
            }
        }

        this.cacheQueryDataTabManger();
        Tab tab = (Tab)this.getView().getControl("resulttab");
        tab.activeTab(this.getQueryDataTabManger().getLastTabKey());
    }

    private static String replaceBlank(String text) {
        String dest = "";
        if (text != null) {
            // Tabs and line breaks become spaces, so "select\n*" still starts with "select ".
            Pattern p = Pattern.compile("\t|\r|\n");
            Matcher m = p.matcher(text);
            dest = m.replaceAll(" ");
        }

        return dest;
    }

    private void executeSql(int index, String sql) {
        // The lower-cased copy is used only for the prefix checks; the text that is shown and run
        // keeps its case.
        String sqlCopy = sql.toLowerCase(Locale.ENGLISH);
        // Only text that starts with select followed by a space counts as a query; a leading
        // bracket or comment falls through to the DML checks.
        if (sqlCopy.startsWith("select ")) {
            // A select is not run here: a tab keyed by the hash of a random UUID is added,
            // carrying the chosen route and the SQL.
            this.getQueryDataTabManger().addSqlQueryDataTabInfo(String.valueOf(UUID.randomUUID().hashCode()), String.format(ResManager.loadKDString("数据查询结果为%s。", "SqlQueryPlugin_1", "fi-bcm-formplugin", new Object[0]), index), new HashMap<String, Object>() {
                {
                    this.put("dbRoute", SqlQueryPlugin.this.getValue(SqlQueryPlugin.TEXT_DBROUTE));
                    this.put("sql", sql);
                }
            }).showTabView(this.getView());
            this.setMsg(index, true, sql, "Please click on the corresponding query details tab");
        } else if (DebugServiceHelper.isDebugDML() && ConfigServiceHelper.getGlobalBoolParam("isSupportDML")) {
            if (!sqlCopy.startsWith("insert ") && !sqlCopy.startsWith("delete ") && !sqlCopy.startsWith("update ") && !sqlCopy.startsWith("alter ") && !sqlCopy.startsWith("drop ") && !sqlCopy.startsWith("create ") && !sqlCopy.startsWith("/*dialect*/")) {
                this.setMsg(index, false, sql, ResManager.loadKDString("无法识别该语句。", "SqlQueryPlugin_3", "fi-bcm-formplugin", new Object[0]));
            } else {
                // The route combo's current value names the DBRoute.
                this.execute(index, new DBRoute((String)this.getValue(TEXT_DBROUTE)), sql);
            }
        } else {
            this.setMsg(index, false, sql, "only support select");
        }

    }

    private void execute(int index, DBRoute rout, String sql) {
        try {
            // Any Throwable from execution is caught and reported in the message area instead of
            // propagating.
            DB.execute(rout, sql);
            this.setMsg(index, true, sql, "");
        } catch (Throwable ex) {
            this.setMsg(index, false, sql, ex);
        }

    }

    private void setMsg(int index, boolean isSucess, String sql, Object msg) {
        // The new message goes in front of the old text, so the latest result is on top.
        String oldValue = (String)this.getView().getModel().getValue("infomationtextarea");
        // A Throwable supplies its message as the failure reason; any other value is cast to
        // String, e.g. a failing statement 2 gives "2. " followed by the failure text with its SQL
        // and reason.
        msg = index + ". " + (msg instanceof Throwable ? this.getErrorMessage((Throwable)msg, sql) : this.appendMessage(isSucess, sql, (String)msg));
        this.getView().getModel().setValue("infomationtextarea", msg + "\r\n" + oldValue);
    }

    private String getErrorMessage(Throwable ex, String sql) {
        return this.appendMessage(false, sql, ex.getMessage());
    }

    private String appendMessage(boolean isSucess, String sql, String Message) {
        // Success shows only a fixed text; failure formats the SQL into %1$s and the reason into
        // %2$s.
        return isSucess ? ResManager.loadKDString("执行成功", "SqlQueryPlugin_4", "fi-bcm-formplugin", new Object[0]) : String.format(ResManager.loadKDString("执行失败: %1$s，错误原因：%2$s。", "SqlQueryPlugin_6", "fi-bcm-formplugin", new Object[0]), sql, Message);
    }

}
