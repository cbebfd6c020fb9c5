package kd.fi.bcm.common.tab;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;

/** Builds tab controls at run time. */
public class TabUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Replaces the pages of the tab control with one page per tab info, in order: the page key is the
     * tab key lower-cased (English rules), the caption its name.
     */
    public static void contructMultiTab(List<AbstractTabInfo> tabs, String tabControlKey, Object view) {
        if (!(view instanceof IFormView) || tabs == null) {
            return;
        }
        TabAp tabAp = new TabAp();
        tabAp.setKey(tabControlKey);
        tabAp.setName(new LocaleString(tabControlKey));
        tabAp.setGrow(0);
        for (AbstractTabInfo tab : tabs) {
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey().toLowerCase(Locale.ENGLISH));
            page.setName(new LocaleString(tab.getTabName()));
            tabAp.getItems().add(page);
        }
        Map<String, Object> features = tabAp.createControl();
        ((IFormView) view).updateControlMetadata(tabControlKey, features);
    }
}
