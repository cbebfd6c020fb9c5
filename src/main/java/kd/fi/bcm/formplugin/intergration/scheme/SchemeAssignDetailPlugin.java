/*
 * Builds two read-only views of scheme assignments when the form opens. One view has a row per
 * scheme and organisation, grouped by scheme; the other has a row per organisation for each scheme
 * that reaches it. Assignment records, whose ids arrive as a JSON custom parameter, are loaded
 * ordered by scheme and reduced to a list of distinct scheme ids with a parallel list of
 * number/name/catalog arrays. Each scheme's organisation set is then resolved through
 * QueryMemberDetailsHelper and cached in a map, and the organisation view is built afterwards from
 * that cache. A combo value decides which of the two entries is visible, both at load time and
 * whenever the combo changes.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;

/**
 * 废弃的代码，不用看了
 */
@Deprecated
public class SchemeAssignDetailPlugin extends AbstractFormPlugin {

    /**
     * Fills both entries. tlist and tmlist stay index-aligned because both are appended only when
     * a scheme id is seen for the first time, so tmlist.get(i) holds the info for tlist.get(i).
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取当前选中单据的id
        Object[] ids = SerializationUtils.fromJsonString(
                (String) this.getView().getFormShowParameter().getCustomParam("ids"), Object[].class);
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
        String selectFields = "scheme,scheme.name,scheme.number,scheme.templatecatalog.name," +
                "entity,range,propertyvalue.id,propertyvalue.number";
        String orderBys = "scheme";
        DynamicObjectCollection doc = querCollectionByParams("bcm_schemeassignentity", ids, selectFields, orderBys);
        List<Map<Long, String[]>> tmlist = new ArrayList<>();
        List<Long> tlist = new ArrayList<>();
        Set<Long> set = new HashSet<>();
        for (DynamicObject d : doc) {
            Long tid = d.getLong("scheme");
            // Set.add returns false for a repeated scheme, so assignment rows for schemes 5, 5 and
            // 7 yield tlist [5, 7] and two info maps.
            if (set.add(tid)) {
                tlist.add(tid);
                Map<Long, String[]> tmap = new HashMap<>();
                tmap.put(tid, new String[]{d.getString("scheme.number"),
                        d.getString("scheme.name"), d.getString("scheme.templatecatalog.name")});
                tmlist.add(tmap);
            }
        }
        //获取下层的组织集合
        Set<Long> allOrgSet = new HashSet<>();
        //用Map去存储对应的组织集合
        Map<Long, DynamicObjectCollection> dmap = new HashMap<>(16);
        // For each distinct scheme, the organisation ids from all of its assignment rows are
        // merged into one set, so overlapping ranges do not produce duplicate rows.
        for (int i = 0; i < tlist.size(); i++) {
            Set<Long> orgSet = new HashSet<>(16);
            Long id = tlist.get(i);
            for (DynamicObject dd : doc) {
                if (id == dd.getLong("scheme")) {
                    // An entity of 0 means the row names a property value rather than a single
                    // organisation, so members are resolved from the property value, its number
                    // and the range instead.
                    if (dd.getLong("entity") == 0) {
                        //按所选属性获取组织信息
                        orgSet.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(
                                "bcm_entitymembertree", dd.getLong("propertyvalue.id"), dd.getString("propertyvalue.number"),
                                dd.getInt("range"), modelid, DetailTypeEnum.TEMPLATEDIS));
                    } else {
                        //直接根据所选组织及范围获取组织信息
                        orgSet.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange("bcm_entitymembertree",
                                dd.getLong("entity"), dd.getInt("range"), modelid, DetailTypeEnum.TEMPLATEDIS));
                    }
                }
            }
            selectFields = "id,number,name";
            orderBys = "longnumber";
            // Runs before the query, so the ids used to fetch names, and those later merged into
            // allOrgSet, are in the form this helper leaves in the set.
            QueryMemberDetailsHelper.change2BaseMember(orgSet);
            DynamicObjectCollection orgdoc = querCollectionByParams("bcm_entitymembertree", orgSet.toArray(), selectFields, orderBys);
            // Caches each scheme's organisations so the organisation view can test coverage
            // without querying again.
            dmap.put(id, orgdoc);
            //列出模板视角
            setEntryForTemplate(tmlist.get(i).get(id), orgdoc, "entryentity1", new String[]{"schemenumber1", "scheme1", "schemecatalog1"}, "entity1");
            allOrgSet.addAll(orgSet);
        }
        //列出组织视角
        setDetailsCollectionForOrg(allOrgSet.toArray(), tlist, tmlist, dmap);
        //根据下拉框设置分录的visible
        setEntityVisibleByCombo();
    }

    /**
     * 根据参数返回动态集合结果
     *
     * @param entitytype   实体名称
     * @param ids          id数组
     * @param selectFields 查询字段
     * @param orderBys     排序字段
     * @return 查询结果
     */
    private DynamicObjectCollection querCollectionByParams(String entitytype, Object[] ids, String selectFields, String orderBys) {
        QFilter filter = new QFilter("id", "in", ids);
        return QueryServiceHelper.query(entitytype, selectFields, new QFilter[]{filter}, orderBys);
    }

    /**
     * 根据组织列出方案编码,方案名称，方案目录
     * tmlist中Map的key是方案id，value是方案的编码、名称和目录
     *
     * @param ids 组织id数组
     */
    private void setDetailsCollectionForOrg(Object[] ids, List<Long> tlist, List<Map<Long, String[]>> tmlist
            , Map<Long, DynamicObjectCollection> dmap) {
        String selectFields = "id,number,name";
        String orderBys = "longnumber";
        // The union of all organisations is queried once, ordered by longnumber, so
        // organisation-view rows follow that order.
        DynamicObjectCollection orgdoc = querCollectionByParams("bcm_entitymembertree", ids, selectFields, orderBys);
        List<String[]> temlist = new ArrayList<>();
        for (DynamicObject all : orgdoc) {
            // Every scheme's cached organisation list is scanned for the current organisation, and
            // break stops at the first match, so a scheme is added at most once per organisation;
            // an organisation in schemes 5 and 7 gets two rows.
            for (int i = 0; i < tlist.size(); i++) {
                Long tid = tlist.get(i);
                for (DynamicObject dd : dmap.get(tid)) {
                    if (all.getLong("id") == dd.getLong("id")) {
                        temlist.add(tmlist.get(i).get(tid));
                        break;
                    }
                }
            }
            for (String[] ss : temlist) {
                setEntryForOrg(all.getString("name"), ss);
            }
            // Cleared per organisation so scheme info collected for one organisation is not
            // written again for the next.
            temlist.clear();
        }
    }

    /**
     * 以模板为视角，显示编码，名称，目录，组织
     *
     * @param t      模板相关信息的数组
     * @param doc    组织动态集合
     * @param entry  分录名称
     * @param temcol 模板对应字段名称数组
     * @param orgcol 组织对应字段名称
     */
    private void setEntryForTemplate(String[] t, DynamicObjectCollection doc, String entry, String[] temcol, String orgcol) {
        IDataModel model = getModel();
        for (DynamicObject dd : doc) {
            int index = model.createNewEntryRow(entry);
            // Copies number, name and catalog into the three template columns, so temcol and t
            // must each have at least three elements.
            for (int i = 0; i < 3; i++) {
                model.setValue(temcol[i], t[i], index);
                model.setValue(orgcol, dd.get("name"), index);
            }
        }
    }

    /**
     * 以组织为视角，显示方案编码，方案名称，方案目录，组织
     *
     * @param oname 组织名称
     * @param temp  方案编码、名称、目录
     */
    private void setEntryForOrg(String oname, String[] temp) {
        IDataModel model = getModel();
        // Each call appends one row; temp must hold number, name and catalog in that order to land
        // in the matching columns.
        int index = model.createNewEntryRow("entryentity2");
        model.setValue("schemenumber2", temp[0], index);
        model.setValue("scheme2", temp[1], index);
        model.setValue("schemecatalog2", temp[2], index);
        model.setValue("entity2", oname, index);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the temororgcombo property triggers a visibility change; other properties are
        // ignored.
        switch (key) {
            case "temororgcombo":
                setEntityVisibleByCombo();
                break;
        }
    }

    /**
     * 根据当前选择的模板或组织视角设置分录的visible
     */
    private void setEntityVisibleByCombo() {
        String value = String.valueOf(getModel().getValue("temororgcombo"));
        // Only "1" shows the scheme view; any other value, including null, which String.valueOf
        // turns into "null", shows the organisation view.
        if ("1".equals(value)) {
            this.getView().setVisible(false, new String[]{"entryentity2"});
            this.getView().setVisible(true, new String[]{"entryentity1"});
        } else {
            this.getView().setVisible(false, new String[]{"entryentity1"});
            this.getView().setVisible(true, new String[]{"entryentity2"});
        }
    }
}
