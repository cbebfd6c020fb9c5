// Stand-in for the host platform: the view of a list page; its bill list queries after the page is bound.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    public static final String BILL_LIST_KEY = "billlistap";
    private TreeListView treeListView;

    public ListView() {
    }

    @Override
    public String getEntityId() {
        String bill = getBillFormId();
        kd.bos.form.FormConfig billConfig = bill == null ? null : kd.bos.form.FormMetadataCache.getFormConfig(bill);
        // the list's entity is its bill form's (a menu's list named with its bill form, e.g. the DI source models)
        return billConfig != null && billConfig.getEntityTypeId() != null ? billConfig.getEntityTypeId() : bill != null ? bill : super.getEntityId();
    }

    @Override
    public String getBillFormId() {
        if (formShowParameter instanceof ListShowParameter) {
            String bill = ((ListShowParameter) formShowParameter).getBillFormId();
            if (bill != null) {
                return bill;
            }
        }
        return formConfig == null ? null : formConfig.getEntityTypeId();
    }

    /** A list page's own model: the list entity's fields, a (multi-select) base data field where the registry names its control so. */
    @Override
    protected kd.bos.entity.datamodel.IDataModel createModel() {
        kd.bos.entity.datamodel.IDataModel model = super.createModel();
        kd.bos.entity.MainEntityType listed = model.getDataEntityType();
        if (formConfig == null || listed == null) {
            return model;
        }
        try {
            kd.bos.entity.MainEntityType own = (kd.bos.entity.MainEntityType) listed.clone();
            formConfig.getControlTypes().forEach((key, type) -> {
                if (type.endsWith("MulBasedataEdit") && !(own.getProperty(key) instanceof kd.bos.entity.property.MulBasedataProp)) {
                    kd.bos.entity.EntryType rows = new kd.bos.entity.EntryType(key); // rows whose fbasedataid is the base data the field's name refers to
                    kd.bos.entity.property.BasedataProp ref = new kd.bos.entity.property.BasedataProp();
                    ref.setName("fbasedataid");
                    ref.setBaseEntityId(kd.bos.orm.EntityStore.refTarget(listed, key));
                    rows.addProperty(ref);
                    kd.bos.entity.property.MulBasedataProp field = new kd.bos.entity.property.MulBasedataProp();
                    field.setName(key);
                    field.setBaseEntityId(ref.getBaseEntityId());
                    field.setItemType(rows);
                    own.addProperty(field);
                } else if (type.endsWith(".BasedataEdit") && own.getProperty(key) != null && String.class.equals(own.getProperty(key).getPropertyType())) {
                    // a base data field of the page's own (a header member it filters by) over the listed text column of its name
                    kd.bos.entity.property.BasedataProp field = new kd.bos.entity.property.BasedataProp();
                    field.setName(key);
                    field.setBaseEntityId(kd.bos.orm.EntityStore.refTarget(listed, key));
                    own.addProperty(field);
                }
            });
            ((kd.bos.entity.datamodel.AbstractFormDataModel) model).setDataEntityType(own);
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        return model;
    }

    public BillList getBillList() {
        return getControl(BILL_LIST_KEY);
    }

    /** The list shown; the rows its opener passes as chosen (setSelectedRows) start ticked, those of them the list shows. */
    @Override
    protected void bindData() {
        super.bindData();
        getBillList().refresh();
        if (formShowParameter instanceof ListShowParameter && !((ListShowParameter) formShowParameter).getSelectedRows().isEmpty()) {
            java.util.Set<String> chosen = new java.util.HashSet<>();
            ((ListShowParameter) formShowParameter).getSelectedRows().forEach(pk -> chosen.add(String.valueOf(pk)));
            ListSelectedRowCollection shown = getBillList().getCurrentListAllRowCollection();
            getBillList().selectRows(java.util.stream.IntStream.range(0, shown.size())
                    .filter(row -> chosen.contains(String.valueOf(shown.get(row).getPrimaryKeyValue()))).toArray(), -1);
        }
    }

    /** On a lookup (F7) list, the OK button returns the selected rows to the opener and closes the list. */
    @Override
    public void click(String key) {
        boolean lookUp = formShowParameter instanceof ListShowParameter && ((ListShowParameter) formShowParameter).isLookUp()
                || ShowFormHelper.LIST_F7_FORM.equals(getFormId());
        super.click(key);
        if (lookUp && "btnok".equals(key) && !isClosed()) {
            returnDataToParent(new ListSelectedRowCollection(getSelectedRows()));
            close();
        }
    }

    /** A delete done on the list shows the list again without the deleted rows, as the platform does. */
    @Override
    public kd.bos.entity.operate.result.OperationResult invokeOperation(String operationKey, kd.bos.dataentity.OperateOption option) {
        kd.bos.entity.operate.result.OperationResult result = super.invokeOperation(operationKey, option);
        if ("delete".equals(operationKey) && result.isSuccess()) {
            getBillList().refresh();
        }
        return result;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    @Override
    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return getBillList().getSelectedRows();
    }

    @Override
    public void refresh() {
        getBillList().refresh();
    }

    @Override
    public void clearSelection() {
        getBillList().clearSelection();
    }

    /** The tree pane, when the page has one (a tree list plug-in or the registry type treelist). */
    @Override
    public ITreeListView getTreeListView() {
        if (treeListView == null) {
            boolean tree = formConfig != null && "treelist".equals(formConfig.getModelType());
            for (IFormPlugin plugin : getPlugins()) {
                tree |= plugin instanceof AbstractTreeListPlugin;
            }
            if (tree) {
                treeListView = new TreeListView();
            }
        }
        return treeListView;
    }
}
