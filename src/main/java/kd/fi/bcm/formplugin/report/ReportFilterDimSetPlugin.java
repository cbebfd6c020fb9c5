/*
 * Edits which members of each filter dimension of a report template are used as filter data. On
 * creation it loads the template named by the tempid parameter and builds one entry row per filter
 * dimension, prefilling member names and a JSON member list from the filterdimdata parameter.
 * Clicking the member field opens a list of that dimension's member entity, limited to the model
 * and to the member scope the template defines; the close callback writes the chosen members back
 * into the selected row. Saving gathers rows that have both a dimension and data into a JSON
 * array, returns it to the parent view and closes.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

/**
 * @produce:过滤维度过滤数据设置
 */
public class ReportFilterDimSetPlugin extends AbstractBaseFormPlugin {

    /**
     * Each row holds dimtype (the member entity to list), dim, member (comma-joined member names)
     * and data (a JSON array of id, number and name).
     */
    private static final String ENTRYENTITY = "entryentity";   //分录标识

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Multiple F7 selection and this plugin as before-select listener are set only when the
        // form has a typemember control.
        ItemClassEdit edit = this.getControl("typemember");
        if (edit != null) {
            edit.setF7MultipleSelect(true);
            edit.addBeforeF7SelectListener(this);
        }
        addClickListeners("member", "btn_cancel", "btn_save");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Clearing the shown member names also clears the data JSON of the first selected row, so
        // a later save drops that dimension.
        if ("member".equals(key)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue)) {
                int[] selectIndexs = ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getSelectRows();
                // The write is done in init mode, so the data cell is refreshed explicitly with
                // updateView afterwards.
                getModel().beginInit();
                getModel().setValue("data", null, selectIndexs[0]);
                getModel().endInit();
                this.getView().updateView("data", selectIndexs[0]);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tempid custom parameter is cast to Long and unboxed, so it must be present.
        long tempId = (Long) this.getFormCustomParam("tempid");
        DynamicObject tempDy = BusinessDataServiceHelper.loadSingle(tempId, "bcm_templateentity");
        IDataModel model = this.getModel();
        model.setValue("template", tempDy);
        buildEntry(tempDy, model);
    }

    /**
     * Rebuilds the entry from scratch: existing rows are deleted and exactly one row per template
     * filter dimension is created, in template order. Each row gets dimtype from the dimension's
     * membermodel, then member and data from the matching filterdimdata item, then dim. All writes
     * happen between beginInit and endInit, followed by a single updateView of the grid.
     */
    public void buildEntry(DynamicObject tempDy, IDataModel model) {
        TemplateModel tempModel = ModelDataProvider.getTemplateModel(tempDy.getLong("id"));
        String filterdimdata = (String) this.getFormCustomParam("filterdimdata");
        JSONArray dimMembs = new JSONArray();
        // An empty filterdimdata leaves dimMembs empty, so rows get only their dimension and type.
        if (!StringUtils.isEmpty(filterdimdata)){
            dimMembs = (JSONArray) JSONObject.parse(filterdimdata);
        }
        model.beginInit();
        model.deleteEntryData(ENTRYENTITY);
        if (!tempModel.getFilterDimensionEntries().isEmpty()) {
            DynamicObject[] dims = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name,membermodel",
                    new QFilter[]{new QFilter("model.id", "=", this.getModelId())});
            // Dimensions of the current model are loaded once and indexed by number;
            // Collectors.toMap throws if two of them share a number.
            Map<String, DynamicObject> num2Dims = Arrays.stream(dims).collect(Collectors.toMap(k -> k.getString("number"), v -> v));
            model.batchCreateNewEntryRow(ENTRYENTITY, tempModel.getFilterDimensionEntries().size());
            int index = 0 ;
            for (FilterDimensionEntry filterDim : tempModel.getFilterDimensionEntries()) {
                model.setValue("dimtype", num2Dims.get(filterDim.getDimension().getNumber()).getString("membermodel"), index);
                // Example: for filterdimdata
                // [{"number":"D1","members":[{"id":1,"number":"M1","name":"A"},{"id":2,"number":"M2","name":"B"}]}],
                // the D1 row gets member "A,B" and data with those two id/number/name objects.
                for (Object dimMemb : dimMembs) {
                    if (((JSONObject) dimMemb).getString("number").equals(filterDim.getDimension().getNumber())) {
                        JSONArray membs = ((JSONObject) dimMemb).getJSONArray("members");
                        if (membs != null) {
                            // Any other fields in a member object are dropped; only id, number and
                            // name are kept.
                            List<JSONObject> ls = membs.stream().map(r -> {
                                JSONObject object = new JSONObject();
                                object.put("id", ((JSONObject) r).getLong("id"));
                                object.put("number", ((JSONObject) r).getString("number"));
                                object.put("name", ((JSONObject) r).getString("name"));
                                return object;
                            }).collect(Collectors.toList());
                            List<String> names = ls.stream().map(o -> (String) o.get("name")).collect(Collectors.toList());
                            this.getModel().setValue("member", String.join(",", names), index);
                            this.getModel().setValue("data", JSONObject.toJSONString(ls), index);
                        }
                    }
                }
                model.setValue("dim", num2Dims.get(filterDim.getDimension().getNumber()), index);
                index++;
            }
        }
        model.endInit();
        this.getView().updateView(ENTRYENTITY);
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("member".equals(key)) {
            // With no row selected, the click does nothing.
            int[] selectIndexs = ((EntryGrid) (this.getView().getControl(ENTRYENTITY))).getSelectRows();
            if (selectIndexs.length <= 0) {
                return;
            }
            try {
                // The row's dimtype names the entity shown in the list, and the dim number selects
                // the template's member scope.
                String entityModel = this.getModel().getEntryEntity(ENTRYENTITY).get(selectIndexs[0]).getString("dimtype");
                String dimNum = ((DynamicObject) (this.getModel().getEntryEntity(ENTRYENTITY).get(selectIndexs[0])).get("dim")).getString("number");
                CloseCallBack closeCallBack = new CloseCallBack(this, key);
                ListShowParameter parameter = ShowFormHelper.createShowListForm(entityModel, true);
                String filterdimdata = this.getModel().getEntryEntity(ENTRYENTITY).get(selectIndexs[0]).getString("data");
                JSONArray membs = new JSONArray();
                // Members already stored in data are passed as preselected rows, so reopening the
                // list shows the current choice.
                if (!StringUtils.isEmpty(filterdimdata)) {
                    membs = (JSONArray) JSONObject.parse(filterdimdata);
                    List<Long> ls = membs.stream().map(r -> ((JSONObject) r).getLong("id")).collect(Collectors.toList());
                    parameter.setSelectedRows(ls.toArray());
                }
                // 设置过滤参数
                parameter.getListFilterParameter().setFilter(new QFilter("model.id", "=", this.getModelId())
                        .and(getF7MemberScope(entityModel, dimNum)));
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
            } catch (Exception e) {
                // Any exception while preparing the list is logged, and no form opens.
                log.error(e);
            }
        } else if ("btn_save".equals(key)) {
            DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRYENTITY);
            JSONArray dims = new JSONArray(16);
            for (DynamicObject dy : doc) {
                JSONObject object = new JSONObject();
                // Rows without a dimension or with empty data are left out. Each kept row gives an
                // object with the dimension id, number and name plus its members, the same
                // number/members shape that buildEntry reads from filterdimdata.
                if (dy.getDynamicObject("dim") != null && !StringUtils.isEmpty(dy.getString("data"))) {
                    object.put("id", dy.getDynamicObject("dim").getLong("id"));
                    object.put("number", dy.getDynamicObject("dim").getString("number"));
                    object.put("name", dy.getDynamicObject("dim").getString("name"));
                    if (!StringUtils.isEmpty(dy.getString("data"))) {
                        JSONArray membs = (JSONArray) JSONObject.parse(dy.getString("data"));
                        object.put("members", membs);
                    }
                    dims.add(object);
                }
            }
            // The result goes back to the parent as a JSON string before this view closes.
            this.getView().returnDataToParent(JSONObject.toJSONString(dims));
            this.getView().close();
        }
    }

    /**
     * 按模板中过滤维度成员的范围构建F7过滤条件
     *
     * @param entityModel 维度成员实体标识
     * @param dimNum      维度编码
     * @return 过滤条件，没有匹配成员时为null
     */
    private QFilter getF7MemberScope(String entityModel, String dimNum) {
        // Reloads the template from tempid. Only the filter dimension entry whose number matches
        // dimNum and whose member entity matches entityModel contributes. Each of its members adds
        // one scope filter, and these are joined with or.
        long tempId = (long) this.getFormCustomParam("tempid");
        TemplateModel tempModel = ModelDataProvider.getTemplateModel(tempId);
        QFilter filter = null;
        for (FilterDimensionEntry fe : tempModel.getFilterDimensionEntries()) {
            if (fe.getDimension().getNumber().equals(dimNum)) {
                List<FilterDimMember> members = fe.getMembers();
                if (fe.getDimension().getMemberEntityNumber().equals(entityModel)) {
                    for (FilterDimMember member : members) {
                        if (!member.isCustom()) {
                            String entity = member.getDataEntityNumber();
                            Long memberid = member.getId();
                            int range = member.getScope();
                            MembRangeItem item = new MembRangeItem(entity, memberid, member.getNumber(), range, false, this.getModelId());
                            if (filter == null) {
                                filter = item.buildFilterByScope();
                            } else {
                                filter.or(item.buildFilterByScope());
                            }
                        } else {
                            // Custom members take entity, id, number and scope from their
                            // dimension and member property, and pass true where the non-custom
                            // branch passes false.
                            Dimension dim = member.getDimension();
                            String entity = dim.getMemberEntityNumber();
                            MembProperty membPro = member.getMembProperty();
                            Long memberid = membPro.getId();
                            int range = (int) membPro.get("scope");
                            MembRangeItem item = new MembRangeItem(entity, memberid, membPro.getNumber(), range, true, this.getModelId());
                            if (filter == null) {
                                filter = item.buildFilterByScope();
                            } else {
                                filter.or(item.buildFilterByScope());
                            }
                        }
                    }
                }
            }
        }
        return filter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only a ListSelectedRowCollection result is handled; any other return data, including
        // null, leaves the row unchanged.
        if (event.getReturnData() != null &&
                event.getReturnData() instanceof ListSelectedRowCollection) {
            int[] selectIndexs = ((EntryGrid) (this.getView().getControl(ENTRYENTITY))).getSelectRows();
            // The first row selected when the callback runs is the one written.
            int selectedRow = selectIndexs[0];
            List<JSONObject> ls = (((ListSelectedRowCollection) event.getReturnData())).
                    stream().map(r -> {
                JSONObject object = new JSONObject();
                // The list's primary key becomes the id, giving the same id/number/name shape that
                // buildEntry writes.
                object.put("id", r.getPrimaryKeyValue());
                object.put("number", r.getNumber());
                object.put("name", r.getName());
                return object;
            }).collect(Collectors.toList());
            List<String> names = ls.stream().map(o -> (String) o.get("name")).collect(Collectors.toList());
            this.getModel().setValue("member", String.join(",", names), selectedRow);
            // An empty selection gives an empty member string and data "[]", which is not empty,
            // so save still returns that dimension with no members.
            this.getModel().setValue("data", JSONObject.toJSONString(ls), selectedRow);
        }
    }

    /**
     * This override and the two that follow only run the base handling.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
    }
}
