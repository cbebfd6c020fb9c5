/*
 * Provides a maintenance page for listing, creating and dropping indexes on tables that
 * di_tableroute names as import or comparison tables. A search must come first. It checks that the
 * table is in the route entity and exists in the database, then caches the name, shows the current
 * indexes in a label, caches their names as a JSON set and fills the multi-select with the table's
 * columns. Adding an index needs the cached table name to match the table field on the page.
 * Dropping an index needs its name to be in the cached index set. Both actions build DDL text and
 * run it on BCMConstant.DBROUTE.
 */
package kd.fi.bcm.formplugin.intergration.di;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.IndexInfo;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class DIAddTableIndexPlugin extends AbstractBaseFormPlugin {

    /**
     * These are page cache keys: TABLENAME holds the table confirmed by searchTable, and INDEXSET
     * holds the JSON array of that table's index names.
     */
    private String TABLENAME = "tableName";
    private String INDEXSET = "indexSet";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These button keys must match the cases in click.
        this.addClickListeners("btn_search", "btn_addindex", "btn_deleteindex");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btn_search":
                searchTable();
                break;
            case "btn_addindex":
                addIndex();
                break;
            case "btn_deleteindex":
                deleteIndex();
                break;
            default:
                break;
        }
    }

    private void deleteIndex() {

        String indexname = (String) this.getView().getModel().getValue("indexname");
        if (StringUtil.isEmptyString(indexname)) {
            this.getView().showErrorNotification("Please enter a index name");
            return;
        }

        String indexSetStr = this.getPageCache().get(INDEXSET);
        // The cached JSON is parsed back into a set. It is null until a search has run, so a drop
        // before any search is refused.
        Set<String> indexSet = JSONObject.parseObject(indexSetStr, Set.class);
        if (indexSet == null || !indexSet.contains(indexname)) {
            this.getView().showErrorNotification("Please confirm if the index exists after querying");
            return;
        }

        // The statement names the index as table.index, using the table name cached by the last
        // search.
        String sql = "DROP INDEX " + this.getPageCache().get(TABLENAME) + "." + indexname;
        DB.execute(BCMConstant.DBROUTE, sql);
        // The cached index set and the label are not refreshed here, so the dropped name stays
        // listed until the next search.
        this.getView().showSuccessNotification("Success");
    }

    private void addIndex() {
        String indexname = (String) this.getView().getModel().getValue("indexname");
        if (StringUtil.isEmptyString(indexname)) {
            this.getView().showErrorNotification("Please enter a index name");
            return;
        }
        // DDL cannot be parameterized, so only plain identifiers are accepted
        if (!indexname.matches("\\w+")) {
            this.getView().showErrorNotification("Invalid index name");
            return;
        }

        String indexColumn = (String) this.getModel().getValue("mulcombofield");
        if (StringUtil.isEmptyString(indexColumn)) {
            this.getView().showErrorNotification("Please enter a index column");
            return;
        }
        // The multi-select value is a comma-joined list of column names that may have a leading or
        // trailing comma. For example, ",a,b," becomes "a,b", which must then pass the pattern
        // below.
        if (indexColumn.startsWith(",")) {
            indexColumn = indexColumn.substring(1, indexColumn.length());
        }
        if (indexColumn.endsWith(",")) {
            indexColumn = indexColumn.substring(0, indexColumn.length() - 1);
        }
        if (!indexColumn.matches("\\w+(,\\w+)*")) {
            this.getView().showErrorNotification("Invalid index column");
            return;
        }
        // The table name comes from the page cache, which is set only after searchTable has
        // confirmed the table exists. It must match the table name currently entered on the page.
        String tableName = this.getPageCache().get(TABLENAME);
        if (StringUtil.isEmptyString(tableName) || !tableName.equals(this.getView().getModel().getValue("tablename"))) {
            this.getView().showErrorNotification("Please query the table first");
            return;
        }
        // For example, index idx1 on columns a,b of table t gives CREATE INDEX idx1 ON t ( a,b );
        String sql = "CREATE INDEX " + indexname + " ON " + tableName + " ( " + indexColumn + " );";
        DB.execute(BCMConstant.DBROUTE, sql);
        this.getView().showSuccessNotification("Success");
    }

    private void searchTable() {
        String tablename = (String) this.getView().getModel().getValue("tablename");
        if (StringUtil.isEmptyString(tablename)) {
            this.getView().showErrorNotification("Please enter a table name");
        } else {
            // The table must appear as either imptable or comptable in di_tableroute.
            QFilter qf = new QFilter("imptable", "=", tablename).or(new QFilter("comptable", "=", tablename));
            if (QueryServiceHelper.exists("di_tableroute", new QFilter[]{qf})) {
                // The name is cached only after both checks pass, and addIndex relies on that
                // cached name.
                if (DB.exitsTable(BCMConstant.DBROUTE, tablename)) {
                    this.getPageCache().put(TABLENAME, tablename);
                    setIndexText(tablename);
                    setCombo(tablename);
                }else{
                    this.getView().showErrorNotification("The table does not exist");
                }
            } else {
                this.getView().showErrorNotification("This table does not exist in the routing table");
            }
        }
    }

    private void setIndexText(String tableName) {
        List<IndexInfo> indexInfo = DB.getIndexInfo(BCMConstant.DBROUTE, tableName);
        StringBuilder sb = new StringBuilder();
        Set<String> indexSet = new HashSet<>(5);
        // Each index is written as name:col1,col2; so two indexes give, for example,
        // "i1:a;i2:b,c;" in the label.
        for (IndexInfo index : indexInfo) {
            sb.append(index.getIndexName()).append(":");
            indexSet.add(index.getIndexName());
            List<IndexInfo.IndexFieldInfo> indexFieldInfo = index.getIndexFieldInfo();
            for (int i = 0; i < indexFieldInfo.size(); i++) {
                sb.append(indexFieldInfo.get(i).getFieldName());
                if (i == indexFieldInfo.size() - 1) {
                    sb.append(";");
                } else {
                    sb.append(",");
                }
            }
        }
        this.getPageCache().put(INDEXSET, JSONObject.toJSONString(indexSet));
        Label label = getView().getControl("labelap1");
        label.setText(sb.toString());
    }

    private void setCombo(String tableName) {
        MulComboEdit mce = (MulComboEdit) this.getControl("mulcombofield");
        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, tableName);
        List<ComboItem> processComboItems = new ArrayList<>(columnNames.size());
        for (String column : columnNames) {
            ComboItem ci = new ComboItem();
            ci.setCaption(new LocaleString(column));
            ci.setValue(column);
            processComboItems.add(ci);
            // The item list is handed to the control on each pass, so after the loop the control
            // holds every column. For a table with no columns, the control is not updated.
            mce.setComboItems(processComboItems);
        }

    }

}
