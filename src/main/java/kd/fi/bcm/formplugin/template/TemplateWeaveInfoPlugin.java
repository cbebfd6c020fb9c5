/*
 * Edits the weave-info formula of one spreadsheet cell, located by the form's selectrow and
 * selectcol params. On open it splits the cell formula into a kind held in weavefield ("1" unit,
 * "2" date, "3" currency) and the inner text in weavetext. Save rebuilds kind prefix + text + ')'
 * and returns [formula, text] to the parent; clear returns [null, null]; each of these closes the
 * view. click and itemClick run the same logic, so buttons and toolbar items act alike.
 */
package kd.fi.bcm.formplugin.template;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 模板编制信息插件
 */
public class TemplateWeaveInfoPlugin extends AbstractTemplateBasePlugin {

    private final static String WEAVE_TEXT = "weavetext";
    private final static String WEAVE_FIELD = "weavefield";
    private final static String BAR_ITEM_CLEAR = "baritemclear";
    private final static String BAR_ITEM_SAVE = "baritemsave";
    private final static String BAR_ITEM_CLOSE = "baritemclose";

    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(BAR_ITEM_CLEAR, BAR_ITEM_SAVE, BAR_ITEM_CLOSE);

    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Both custom params must be Integer; the cell comes from the effective sheet of the base
        // plugin.
        Cell cell = this.getEffectiveSheet().getCell((Integer) this.getFormCustomParam("selectrow"), (Integer) this.getFormCustomParam("selectcol"));
        String formula = cell.getFormula();
        if (formula != null) {
            String ss;
            // Each branch drops the first 5 characters (9 for currency) and the last one, which
            // save writes as ')', then trims. A formula matching no prefix leaves both fields as
            // they were.
            if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                ss = formula.substring(5, formula.length() - 1);
                this.getModel().setValue(WEAVE_TEXT, ss.trim());
                this.getModel().setValue(WEAVE_FIELD, WeaveInfoEnum.UNIT.getWeavefiled());
            } else if (formula.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                ss = formula.substring(5, formula.length() - 1);
                this.getModel().setValue(WEAVE_TEXT, ss.trim());
                this.getModel().setValue(WEAVE_FIELD, WeaveInfoEnum.DATE.getWeavefiled());
            } else if (formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                ss = formula.substring(9, formula.length() - 1);
                this.getModel().setValue(WEAVE_TEXT, ss.trim());
                this.getModel().setValue(WEAVE_FIELD, WeaveInfoEnum.CURRENCY.getWeavefiled());
            }
        } else {
            // With no formula the dialog opens empty with the unit kind preselected.
            this.getModel().setValue(WEAVE_TEXT, null);
            this.getModel().setValue(WEAVE_FIELD, "1");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        String weaveinfo;
        StringBuilder sb;
        // Example: weavefield "2" and text "abc" return the DATE prefix followed by "abc)",
        // together with "abc". Close returns nothing to the parent.
        switch (key) {
            case BAR_ITEM_SAVE:
                Object weavetext = this.getModel().getValue(WEAVE_TEXT);
                weaveinfo = null;
                sb = new StringBuilder();
                String weavefiled = (String) this.getModel().getValue(WEAVE_FIELD);
                // If the value is not "1", "2" or "3", weaveinfo stays null and the literal "null"
                // is appended. A null field value throws in the switch, and a null weavetext
                // is saved as empty text.
                switch (weavefiled) {
                    case "1":
                        weaveinfo = WeaveInfoEnum.UNIT.getFormlua();
                        break;
                    case "2":
                        weaveinfo = WeaveInfoEnum.DATE.getFormlua();
                        break;
                    case "3":
                        weaveinfo = WeaveInfoEnum.CURRENCY.getFormlua();
                        break;
                }

                String text = weavetext == null ? "" : weavetext.toString();
                sb.append(weaveinfo).append(text).append(')');
                this.setFmlua(new String[]{sb.toString(), text});
                break;
            case BAR_ITEM_CLEAR:
                this.setFmlua(new String[]{null, null});
                break;
            case BAR_ITEM_CLOSE:
                this.getView().close();
        }

    }

    /**
     * Same handling as click, for the toolbar items registered on "toolbarap".
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        String weaveinfo;
        StringBuilder sb;
        switch (key) {
            case BAR_ITEM_SAVE:
                Object weavetext = this.getModel().getValue(WEAVE_TEXT);
                weaveinfo = null;
                sb = new StringBuilder();
                String weavefiled = (String) this.getModel().getValue(WEAVE_FIELD);
                switch (weavefiled) {
                    case "1":
                        weaveinfo = WeaveInfoEnum.UNIT.getFormlua();
                        break;
                    case "2":
                        weaveinfo = WeaveInfoEnum.DATE.getFormlua();
                        break;
                    case "3":
                        weaveinfo = WeaveInfoEnum.CURRENCY.getFormlua();
                        break;
                }

                String text = weavetext == null ? "" : weavetext.toString();
                sb.append(weaveinfo).append(text).append(')');
                this.setFmlua(new String[]{sb.toString(), text});
                break;
            case BAR_ITEM_CLEAR:
                this.setFmlua(new String[]{null, null});
                break;
            case BAR_ITEM_CLOSE:
                this.getView().close();
        }
    }

    /**
     * Element 0 is the full formula and element 1 the bare text; both are null when clearing.
     */
    private void setFmlua(String[] strings) {
        this.getView().returnDataToParent(strings);
        this.getView().close();
    }

}
