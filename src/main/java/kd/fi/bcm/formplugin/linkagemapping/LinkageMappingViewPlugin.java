/*
 * Shows a read-only list of linkage mappings limited to the ids passed in the "linkageIds" form
 * parameter, ordered by number, modify time and entry group number. afterCreateNewData copies the
 * "modelid" parameter into the page cache, and beforeCreateListColumns reads it back to caption
 * the user-defined dimension columns and to decide whether the my-company column appears. The
 * custom data provider adds a localized "all subordinate detail members" suffix to the names of
 * non-leaf members before rows are shown. Hyperlink clicks and row double-clicks are cancelled, so
 * rows cannot be opened from this list.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class LinkageMappingViewPlugin extends AbstractBaseListPlugin {


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parameter is unboxed as a Long, so it must be present; it is stored as text because
        // the page cache holds strings, and setUserDefinedFeildsVisble parses it back.
        getPageCache().put("modelid", Long.toString((Long) this.getFormCustomParam("modelid")));
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        setUserDefinedFeildsVisble(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Keeps the list to the mapping ids chosen by the caller; the base filters stay in place
        // and this one is added to them.
        e.getQFilters().add(buildListQfilter());
        e.setOrderBy("number,modifytime,entryentity.groupnum");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling here keeps the list view-only, so clicking a link opens no record.
        args.setCancel(true);
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        evt.setCancel(true);
    }


    /**
     * The "linkageIds" parameter must be a non-null comma-separated id string. Collecting into a
     * set removes duplicates, so "12,12,7" becomes the filter id in {12, 7}.
     */
    private QFilter buildListQfilter() {
        String linkageIds = (String) this.getFormCustomParam("linkageIds");
        String[] linkageId = linkageIds.split(",");
        return new QFilter("id", "in", Arrays.stream(linkageId).map(p -> LongUtil.toLong(p)).collect(Collectors.toSet()));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so each page of rows is read normally first and then has its
        // member names rewritten in place.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection doc = super.getData(start, limit);
                if (doc.isEmpty()) {
                    return doc;
                }
                // The property set is taken from the first row, since every row on the page has
                // the same entity type. It is used to skip the my-company and user-defined fields
                // when the list entity does not carry them.
                DataEntityPropertyCollection properties = doc.get(0).getDataEntityType().getProperties();
                // The localized format has a %s placeholder for the member name; removing the
                // placeholder leaves a marker text used to detect names that already carry the
                // suffix.
                String suffix = ResManager.loadKDString("%s的所有下级明细成员", "LinkageMappingListPlugin_32", "fi-bcm-formplugin", new Object[0]);
                String marker = suffix.replace("%s", "");
                for (DynamicObject d : doc) {
                    DynamicObject ic = (DynamicObject) d.get("entryentity.intercompany");
                    // Only non-leaf members get the suffix, and the marker check stops a name that
                    // already has it from getting it a second time.
                    if (ic != null && !ic.getBoolean("isleaf") && !ic.getString("name").contains(marker)) {
                        ic.set("name", String.format(suffix, ic.getString("name")));
                    }
                    if (properties.containsKey("entryentity.mycompany")) {
                        DynamicObject mc = (DynamicObject) d.get("entryentity.mycompany");
                        if (mc != null && !mc.getBoolean("isleaf") && !mc.getString("name").contains(marker)) {
                            mc.set("name", String.format(suffix, mc.getString("name")));
                        }
                    }
                    // Up to six user-defined member fields, userdefined1 to userdefined6, get the
                    // same treatment, each only if the entity type has it.
                    for (int i = 1; i <= 6; i++) {
                        if (properties.containsKey("entryentity.userdefined" + i)) {
                            DynamicObject udf = (DynamicObject) d.get("entryentity.userdefined" + i);
                            if (udf != null && !udf.getBoolean("isleaf") && !udf.getString("name").contains(marker)) {
                                udf.set("name", String.format(suffix, udf.getString("name")));
                            }
                        }
                    }
                }
                return doc;
            }
        });
    }

    /**
     * Pairs each column whose key contains "userdefined", in column order, with the model's
     * non-system dimensions sorted by fieldmapped. The first min(dimension count, 6) such columns
     * are shown with the dimension name as caption, and the rest are hidden. For example, with 2
     * custom dimensions and 6 userdefined columns, the first two are captioned and shown, and the
     * other four are hidden. The index only advances for shown columns. The "mycompany.name"
     * column is shown only when the model has a my-company dimension.
     */
    private void setUserDefinedFeildsVisble(BeforeCreateListColumnsArgs args) {
        List<IListColumn> list = args.getListColumns();
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("modelid")));
        filter.and(new QFilter("issysdimension", "=", "0"));
        DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension", "number, name, fieldmapped", new QFilter[]{filter}, "fieldmapped");
        int size = dimensionCollection == null ? 0 : dimensionCollection.size();
        int i = 0;
        // Depends on afterCreateNewData having already put a numeric "modelid" into the page
        // cache; Long.parseLong fails otherwise.
        boolean isSpptMyCompany = DimensionServiceHelper.existsMyCompanyDim(Long.parseLong(getPageCache().get("modelid")));
        if (list != null) {
            for (IListColumn iListColumn : list) {
                if (iListColumn.getListFieldKey().contains("userdefined")) {
                    if (i < size && i < 6) {
                        iListColumn.setVisible(1);
                        iListColumn.setCaption(new LocaleString(dimensionCollection.get(i).getString("name")));
                    } else {
                        iListColumn.setVisible(0);
                        continue;
                    }
                    i++;
                } else {
                    if (iListColumn.getListFieldKey().equals("mycompany.name")) {
                        if (isSpptMyCompany) {
                            iListColumn.setVisible(1);
                        } else {
                            iListColumn.setVisible(0);
                        }
                    }
                }
            }
        }
        args.setListColumns(list);
    }

}
