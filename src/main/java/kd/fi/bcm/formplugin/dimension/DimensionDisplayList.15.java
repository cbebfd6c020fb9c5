package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int offset, int limit) {
                DynamicObjectCollection rows = super.getData(offset, limit);
                String dimMemberSign = DimensionDisplayList.this.getPageCache().get(DimensionDisplayList.memberformCacheKey);

                // Only the table page of the entity, account and user-defined member trees is
                // rewritten; other pages get the provider rows unchanged.
                if ("show_table".equals(DimensionDisplayList.this.getPageCache().get("pageItem"))
                        && ("bcm_entitymembertree".equals(dimMemberSign) || "bcm_accountmembertree".equals(dimMemberSign) || "bcm_userdefinedmembertree".equals(dimMemberSign))) {
                    // 对多选的自定义扩展属性进行拼接
                    if (rows.isEmpty()) {
                        return rows;
                    }

                    for (DynamicObject row : rows) {
                        StringBuilder dpropertyId = new StringBuilder();
                        // Joins the names in slots dpropertyid1 to dpropertyid10 as "A;B;", with a
                        // trailing separator; a name that already contains ";" ends the scan, so
                        // later slots are dropped.
                        for (int i = 1; i <= 10; i++) {
                            if (Objects.isNull(row.get("dpropertyid" + i + ".name"))) {
                                continue;
                            }
                            String str = row.getString("dpropertyid" + i + ".name");
                            if (StringUtils.isNotEmpty(str)) {
                                if (!str.contains(";")) {
                                    dpropertyId.append(str).append(";");
                                } else {
                                    break;
                                }
                            }
                        }
                        // An empty result still writes "", so the status column never keeps its
                        // loaded value on these pages.
                        if (StringUtils.isNotEmpty(dpropertyId.toString())) {
                            row.set("status", dpropertyId.toString());
                        } else {
                            row.set("status", "");
                        }
                    }

                    return rows;
                }

                return rows;
            }
        });
    }


    /**
     * Any member model other than these three returns null, and setBillListFormId passes that on
     * as the bill form id.
     */
    private String mappedList2TreeOfDim(String membermodel){
        switch(membermodel){
            case "bcm_entitymembertree":
                return "bcm_entitymember_list";
            case "bcm_accountmembertree":
                return "bcm_accountmember_list";
            case "bcm_userdefinedmembertree":
                return "bcm_udefinedmember_list";
        }
        return null;
    }

    protected  void setBillListFormId() {
        String memberModel = getCacheSource();
        //切换list模式，成员界面的页面id
        String memberList=mappedList2TreeOfDim(memberModel);
        BillList billList = (BillList) this.getView().getControl("billlistapcom");
        billList.setBillFormId(memberList);
        // Clears the entry definitions left from the previous entity before the entity id and
        // entry entity are switched.
        billList.getContext().getEntryEntityDtos().clear();
        billList.setEntityId(memberModel);
        billList.setEntryEntity(memberModel);
    }

    /**
     * The first call stores the entity member tree as the default, so later calls return the same
     * source until "presource" changes.
     */
    protected String getCacheSource() {
        if (this.getPageCache().get("presource") != null) {
            //缓存中已经存在默认打开的list
            return this.getPageCache().get("presource");
        }
        // 首次打开list
        this.getPageCache().put("presource", "bcm_entitymembertree");
        return "bcm_entitymembertree";
    }


    private void setStatusOfBaritem() {
        String cslSchemeId = this.getPageCache().get("csltreenodeclick");
        String dimId = this.getPageCache().get(dimensionCacheKey);
        DynamicObject dimension = getDimension(dimId);
        String number = dimension.getString("number");
        //判断是否是法人视图
        if (cslSchemeId != null && DimTypesEnum.ENTITY.getNumber().equals(number)) {
            DynamicObject org = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", new QFilter("id", "=", Long.valueOf(Long.parseLong(cslSchemeId))).toArray());
            // Schemes that are not legal-organisation views cannot add sub members or levels;
            // adding shares follows the model's isAllowImpNonStatutoryView parameter.
            if (org != null && !org.getBoolean("islegalorgview")) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"baritemaddsub", "baritemaddlevel"});
                if (ConfigServiceHelper.getBoolParam(this.getModelId(), "isAllowImpNonStatutoryView")) {
                    this.getView().setEnable(Boolean.valueOf(true), new String[]{"baritemaddshare"});
                } else {
                    this.getView().setEnable(Boolean.valueOf(false), new String[]{"baritemaddshare"});
                }
            }
        }

    }
    protected void downloadCusProTmp() {
        String entityName = getPageCache().get(memberformCacheKey);
        // Only the entity member tree supports custom property templates; every other member form
        // gets a tip and stops.
        if (!"bcm_entitymembertree".equals(entityName)) {
            getView().showTipNotification(ResManager.loadKDString("当前维度暂不支持该操作", "DimensionDisplayList_216",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // The cached dimension id must be present; a missing value makes parseLong throw.
        long dimId = Long.parseLong(getPageCache().get(dimensionCacheKey));

        DynamicObject dimDy = BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
        DynamicObjectCollection entryentitys = dimDy.getDynamicObjectCollection("entryentity");

        // With no custom properties the template would hold only the four fixed columns, so the
        // user is asked to maintain them first.
        if (entryentitys.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("当前维度没有维护自定义扩展属性，请维护后重新下载",
                    "DimensionDisplayList_217", "fi-bcm-formplugin", new Object[0]));
            return;
        }
         this.exportTmpOfCusPro(dimDy);

    }
    private void exportTmpOfCusPro(DynamicObject dimDy) {
        DynamicObjectCollection entryentitys = dimDy.getDynamicObjectCollection("entryentity");

        int size = entryentitys.size();
        // Four fixed columns come first, then one column per custom property; with 3 properties
        // both arrays hold 7 entries and the properties fill indices 4 to 6.
        String[] fieldNumList = new String[size + 4];
        String[] fieldNameList = new String[size + 4];
        List<String[]> captions = Arrays.asList(fieldNumList, fieldNameList);

        fieldNumList[0] = "dimension.number";
        fieldNumList[1] = "dimension.name";
        fieldNumList[2] = "member.number";
        fieldNumList[3] = "member.name";

        fieldNameList[0] = ResManager.loadKDString("维度编码", "", "fi-bcm-formplugin", new Object[0]);
        fieldNameList[1] = ResManager.loadKDString("维度名称", "", "fi-bcm-formplugin", new Object[0]);
        fieldNameList[2] = ResManager.loadKDString("成员编码", "", "fi-bcm-formplugin", new Object[0]);
        fieldNameList[3] = ResManager.loadKDString("成员名称", "", "fi-bcm-formplugin", new Object[0]);
        //缓存自定义行索引和自定义id
        Map<Integer, Long> cusId2Indexs = new HashMap<>(16);
        for (int i = 0; i < entryentitys.size(); i++) {
            final DynamicObject entryDy = (DynamicObject) entryentitys.get(i);

            fieldNumList[i + 4] = (entryDy.getString("entrynumber"));
            fieldNameList[i + 4] = (entryDy.getString("entryname"));
            cusId2Indexs.put(i + 4, entryDy.getLong("id"));

        }

        List<DynamicObject> entryTreeEntity = getSelectedRows();
        Set<Long> memIds = entryTreeEntity.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        //自定义属性的值
        Map<Long, Map<Long, String>> cusValuesOfMems = DimensionServiceHelper.getCusValuesOfMems(getModelId(), memIds);

        // 构建内容数据
        String dimNum = dimDy.getString("number");
        String dimName = dimDy.getString("name");
        String title = String.format(ResManager.loadKDString("%s维度自定义扩展属性模板", "DimensionDisplayList_218",
                "fi-bcm-formplugin", new Object[0]), dimName);

        List<String[]> excelList = new ArrayList<>(entryTreeEntity.size());


        for (DynamicObject dynamicObject : entryTreeEntity) {
            String[] values = new String[fieldNumList.length];
            values[0] = dimNum;
            values[1] = dimName;
            values[2] = dynamicObject.getString("number");
            values[3] = dynamicObject.getString("name");

            Map<Long, String> cusId2Values = cusValuesOfMems
                    .get(dynamicObject.getLong("id"));
            // A member with no custom values keeps null in every column from index 4 on.
            if (!CollectionUtils.isEmpty(cusId2Values)) {
                for (int i = 4; i < fieldNumList.length; i++) {
                    values[i] = cusId2Values.get(cusId2Indexs.get(i));
                }
            }
            excelList.add(values);
        }


        ThreeTuple<String, List<String[]>, List<String[]>> tuple = new ThreeTuple(title,
                captions, excelList);
        String url = ImportAndExportUtil.exportDefinde(title, tuple);
        // The download is offered only when the export returns a URL.
        if (url != null) {
            getClientViewProxy().addAction("download", url);
        }
    }

    private List<DynamicObject> getSelectedRows() {
        List<DynamicObject> dys = new ArrayList<>(10);

        EntryGrid control = (EntryGrid)this.getControl("treeentryentity");
        int[] selectRows = control.getSelectRows();
        // Grid selection wins; with nothing selected, every member of the dimension in this model
        // with status "C" is exported.
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                dys.add(this.getModel().getEntryRowEntity("treeentryentity", selectRow));
            }
        } else {
            long modelId = getModelId();
            QFilter filterModel = new QFilter("model", "=", modelId);
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("dimension", "=", Long.parseLong(getPageCache().get(dimensionCacheKey))));
            String entityName = getPageCache().get(memberformCacheKey);
            String schemeId = null;

            // CM takes the scheme from the focused tree node, RPT uses the model's default scheme,
            // and anything else applies no scheme filter.
            if (isCM()) {
                TreeView treeView = this.getControl("cslschemetree");
                schemeId = treeView.getTreeState().getFocusNodeId();
            } else if (isRPT()) {
                schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
            }
            if ("bcm_entitymembertree".equals(entityName)) {
                // Exchange-rate entities are left out of entity exports.
                filter.and(new QFilter("isexchangerate", "=", false));
                if(StringUtils.isNotEmpty(schemeId)){
                    QFilter qf=new QFilter("id","=",Long.parseLong(schemeId));
                    DynamicObject schemeRoot=QueryServiceHelper.queryOne("bcm_cslscheme","longnumber",qf.toArray());
                    // The longnumber prefix match takes the chosen scheme and all schemes under
                    // it; the chosen id is added again, and a repeated id does not change the "in"
                    // result.
                    QFilter cslFilter=new QFilter("longnumber","like",schemeRoot.getString("longnumber")+"%");
                    DynamicObjectCollection schemes=QueryServiceHelper.query("bcm_cslscheme","id",new QFilter[]{cslFilter,filterModel});
                    List<Long> schemeIds =(List<Long>) schemes.stream().map(x->x.getLong("id")).collect(Collectors.toList());
                    schemeIds.add(LongUtil.toLong(schemeId));
                    filter.and(new QFilter("cslscheme", "in", schemeIds));
                }
            }
            dys = QueryServiceHelper.query(entityName, "id, number, name", filter.toArray());

        }
        //对结果数据进行去重和排序
        dys = dys.stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(x -> x.getString("number")))),
                        ArrayList::new));
        return dys;
    }


    protected void downloadCusProImp() {
        String entityName = getPageCache().get(memberformCacheKey);
        if (!"bcm_entitymembertree".equals(entityName)) {
            getView().showTipNotification(ResManager.loadKDString("当前维度暂不支持该操作", "DimensionDisplayList_216",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_custompro_imp");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("dimId", getPageCache().get(dimensionCacheKey));
        showParameter.setCustomParam("entityName", getPageCache().get(memberformCacheKey));
        showParameter.setCustomParam("modelId", getModelId());
        // The key "custom_pro_imp_cb" marks the import dialog's return in the close callback.
        CloseCallBack closeCallBack = new CloseCallBack(this, "custom_pro_imp_cb");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    protected void showRrportOfMemberRefer() {
        long modelId = this.getModelId();
        long dimId = Long.parseLong(this.getPageCache().get(dimensionCacheKey));
        String entityName = this.getPageCache().get(memberformCacheKey);

        Set<Long> ids = new HashSet<>(10);
        IDataModel model = this.getModel();
        // IC members are read from the bill list's primary keys; other dimensions read the "id" of
        // the selected tree grid rows.
        if ("bcm_icmembertree".equals(this.getPageCache().get(memberformCacheKey))) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            ids = selectedRows.stream().map((x) -> {
                return Long.parseLong(x.getPrimaryKeyValue().toString());
            }).collect(Collectors.toSet());
        } else {
            TreeEntryGrid control = (TreeEntryGrid)this.getControl("treeentryentity");
            int[] selectRows = control.getSelectRows();
            // When no row is selected or the grid holds no data, ids stays empty and the report
            // opens with an empty member set.
            if (selectRows != null && selectRows.length != 0 && control.getEntryData().getEndIndex() != 0) {
                for (int selectRow : selectRows) {
                    DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", selectRow);
                    ids.add(entryRowEntity.getLong("id"));
                }
            } else {
                new ArrayList<>(10);
            }
        }

        FormShowParameter form = new FormShowParameter();
        form.setFormId("bcm_memreferreport");
        form.setCustomParam("memIds", ids);
        form.setCustomParam("model", modelId);
        form.setCustomParam("dimension", dimId);
        form.setCustomParam("entityName", entityName);
        form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(form);
    }

    protected void newEnum() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_enum_manager");
        // The page id is built from this page's id, so each host page always opens its enum
        // manager under the same id.
        showParameter.setPageId(this.getView().getPageId() + "bcm_enum_manager");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        showParameter.setCaption(ResManager.loadKDString("枚举设置", "EnumList_31", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }
}
