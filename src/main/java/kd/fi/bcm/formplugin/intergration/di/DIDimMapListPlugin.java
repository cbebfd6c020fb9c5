/*
 * Lets a user edit the dimension mappings of one DI integration scheme in a grid and save them. In
 * each row, one or more target dimensions (or one extension field) are fed from source base
 * entities, or are given fixed target default members. Loading runs schemeChanged, then
 * queryDimMapping, then doFillMappingData, which builds the rows and each row's priority edit
 * state. Clicks on the target, source and default cells open modal pickers, and closedCallBack
 * writes their results into the current row and derives its mapped type. Saving checks the rows
 * and copies them into DIMappingDTOs, then compares each DTO with its database record to mark it
 * add, modify or same. When member mappings or table route data would be lost, the DTOs wait in
 * the page cache until confirmCallBack clears that data and calls doSave, which deletes and saves
 * inside one transaction and then reloads the grid.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityCollection;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.model.SrcDimCommonModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.util.DISchemeUtil;

public class DIDimMapListPlugin extends DIAbstractListPlugin {

    /**
     * Key of the mapping grid; every row read, write, enable toggle and row-index lookup in this
     * class goes through it.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * TAG_DIM holds the display names joined by CAESURA_SIGN, while TAG_DIM_IDS holds the ids
     * joined by commas; closedCallBackDimMap writes both together, and comparisons between rows
     * use only the ids string.
     */
    private static final String TAG_DIM = "tagdim";

    private static final String TAG_DIM_IDS = "tagdimids";
    /**
     * Custom parameter key that passes the row's current target or source ids to the
     * di_setdimmapping picker.
     */
    private static final String DIM_IDS = "dimids";
    /**
     * 源系统
     */
    private static final String SRC_DIM = "srcdim";

    /**
     * 源系统Ids
     */
    private static final String SRC_DIM_IDS = "srcdimids";

    /**
     * 目标系统维度缺省值
     */
    private static final String TAG_DIM_DEF_VALUE = "tagdimdefvalue";
    /**
     * 目标系统维度缺省值Ids
     */
    private static final String TAG_DIM_DEF_VALUE_IDS = "tagdimdefvalueids";

    /**
     * 设置维度映射
     */
    private static final String SET_DIM_MAP = "setDimMap";

    /**
     * 类型
     */
    private static final String TYPE = "type";

    /**
     * 名称
     */
    public static final String NAME = "mname1";

    /**
     * 编号
     */
    public static final String NUMBER = "mnum1";

    /**
     * id
     */
    public static final String ID = "mid1";

    /**
     * Used as the grid field key, as the custom parameter name sent to the source picker, and as
     * the key checked in beforeF7Select.
     */
    private static final String SCHEME = "scheme";

    private static final String MODEL = "model";

    /**
     * 维度多选框分隔符
     */
    private static final String CAESURA_SIGN = "、";

    /**
     * 保存维度映射逻辑数据的三种类型：映射内容编辑，新增维度映射，无逻辑变化
     */
    private static final String SAVE_TYPE_MODIFY = "modify";
    /**
     * Rows marked same are skipped by saveDimMappings, modify rows are reloaded and rewritten, and
     * add rows are created with new sequence numbers.
     */
    private static final String SAVE_TYPE_SAME = "same";
    private static final String SAVE_TYPE_ADD = "add";

    /**
     * Page cache key for the serialized DTO list; itemClick stores it, and confirmCallBack reads
     * it back once the user answers the prompt.
     */
    private static final String DI_MAPPING_DTOS = "diMappingDTOs";

    /**
     * 优先级
     */
    private static final String PRIORITY = "priority";

    /**
     * 目标拓展维度类型
     */
    private static final String DATATYPE = "datatype";

    /**
     * 继承方案
     */
    private static final String INHERITANCE_SCHEME = "inheritancescheme";

    /**
     * 目标拓展字段值
     */
    private static final String SELECT_FIELD = "selectField";

    /**
     * 记录需不需要清除表路由
     */
    private static final String NEED_CLEAR_TABLE_ROUTE = "needcleartableroute";

    /**
     * 映射类型
     */
    private static final String MAPPED_TYPE = "mappedtype";

    /**
     * 必须维护目标默认成员值的维度
     */
    private static final List<String> MUST_TAG_DIM_DEF_LIST =
            Arrays.asList(DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(),
                    DimTypesEnum.SCENARIO.getNumber());


    /**
     * The scheme F7 listener is added only when that control exists, but the inheritance scheme
     * control is used without a null check. Clicks on the target, source and default cells go to
     * click(), and a row click refreshes the delete button through rowClick.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit bdEdit = this.getControl(SCHEME);
        if (bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }
        super.registerListener(e);
        addClickListeners(TAG_DIM, SRC_DIM, TAG_DIM_DEF_VALUE);
        EntryGrid entry = this.getControl(ENTRY_ENTITY);
        entry.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent evt) {
                rowClick();
            }
        });
        BasedataEdit edit = this.getControl(INHERITANCE_SCHEME);
        edit.addBeforeF7SelectListener(this);
    }

    /**
     * 点击分录中的某一行
     */
    private void rowClick() {
        // Decides whether the delete button is enabled for the focused row. A system row with no
        // data type stays locked; one with a data type is locked only if its extension field is
        // unique-checked or required. A non-system row is locked only when its mapped type is
        // SPECIAL. Example: an issys row with an empty datatype disables delete.
        int rowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        // A negative index means no row is focused, so the button keeps its current state.
        if (rowIndex < 0) {
            return;
        }
        DynamicObject rowObj = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        if (rowObj.getBoolean("issys")) {
            if (isOlapDim(rowObj)) {
                setDeleteBtnDisable();
            } else if (isUniqueEXTFiled(rowObj.getLong("tagdimids"))) {
                setDeleteBtnDisable();
            } else {
                setDeleteBtnEnable();
            }
        } else {
            if (rowObj.getString("mappedtype") != null && rowObj.getString("mappedtype").equals(DimMappTypeEnum.SPECIAL.getCode())) {
                setDeleteBtnDisable();
            } else {
                setDeleteBtnEnable();
            }
        }
    }

    /**
     * 根据方案查询对应扩展模型id
     *
     * @return
     */
    private Long getExtendsModelId(Long schemeId) {
        // Reads the extendsmodel of the given scheme from bcm_isscheme; isUniqueEXTFiled needs it
        // to look up the extension field settings.
        QFBuilder qfBuilder = new QFBuilder("id", "=", schemeId);
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_isscheme", "extendsmodel", qfBuilder.toArray());
        return dyn.getLong("extendsmodel");
    }

    /**
     * 是否没有拓展数据类型
     *
     * @param rowObj
     * @return
     */
    private boolean isOlapDim(DynamicObject rowObj) {
        // Only a null or empty data type reports true.
        if (StringUtils.isNotEmpty(rowObj.getString(DATATYPE))) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }


    /**
     * 是否是唯一校验的或必填的扩展字段
     *
     * @param extField
     * @return
     */
    private Boolean isUniqueEXTFiled(Long extField) {
        // Needs the scheme to be set on the model, because its id is read without a null check. It
        // returns true when any bcm_extmodelfield row matches the filter built by the chained
        // QFBuilder.
        Long schemeId = ((DynamicObject) getModel().getValue("scheme")).getLong("id");
        Long extModelId = getExtendsModelId(schemeId);
        QFBuilder qfBuilder = new QFBuilder("extmodelid", "=", extModelId).add("extfield", "=", extField).add("uniquecheck", "=", "1").or("isnecessary", "=", "1");
        return QueryServiceHelper.exists("bcm_extmodelfield", qfBuilder.toArray());
    }

    /**
     * 删除按钮可操作
     */
    private void setDeleteBtnEnable() {
        this.getView().setEnable(Boolean.TRUE, "delete");
    }

    /**
     * 删除按钮不可操作
     */
    private void setDeleteBtnDisable() {
        this.getView().setEnable(Boolean.FALSE, "delete");
    }


    /**
     * 设置优先级置灰状态
     */
    private void setPriorityState() {
        // Recomputes the priority edit state of all rows after a deletion. Priority is first
        // disabled everywhere, then enabled on default-free rows whose target occurs more than
        // once, and finally reset to 0 on rows whose target occurs once. The blanket disable must
        // run first, or rows that no longer share a target would stay editable. Example: targets
        // A, A, B leave rows 0 and 1 editable, and row 2 is disabled with its priority set to 0.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        //拿到目标维度列表
        Map<String, Integer> tagDimCountMap = getTagDimMap(entryEntity);
        //获取相同的目标系统维度
        Set<String> isSameTagDim = getSameTagDim(tagDimCountMap);
        //获取只有一个的目标系统维度
        Set<String> onlyOneTagDim = getOneTagDim(tagDimCountMap);

        setAllPriorityDisable(entryEntity);
        //相同目标系统维度的行优先级可编辑
        setPriorityEnable(isSameTagDim, entryEntity);
        //只有一个目标系统维度的优先级置空
        emptyPriorityState(onlyOneTagDim, entryEntity);

    }

    /**
     * 获取分录的信息
     *
     * @param entryEntity
     * @return
     */
    private Map<String, Integer> getTagDimMap(DynamicObjectCollection entryEntity) {
        // Counts rows per tagdimids string, leaving out TARGET_DEFAULT and SPECIAL rows. The key
        // is the whole comma-joined string, so a combo row "5,6" is counted apart from a row "5".
        // Example: rows "5", "5", "5,6" give {5=2, 5,6=1}.
        Map<String, Integer> tagDimCountMap = new HashMap<>(entryEntity.size());
        for (DynamicObject d : entryEntity
        ) {//筛选掉缺省值维度
            if (!DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(d.getString(MAPPED_TYPE)) && (!DimMappTypeEnum.SPECIAL.getCode().equals(d.getString(MAPPED_TYPE)))) {
                tagDimCountMap.put(d.getString(TAG_DIM_IDS), tagDimCountMap.getOrDefault(d.getString(TAG_DIM_IDS), 0) + 1);
            }
        }
        return tagDimCountMap;

    }

    /**
     * 提取唯一的目标系统维度
     *
     * @param tagDimCountMap
     * @return
     */
    private Set<String> getOneTagDim(Map<String, Integer> tagDimCountMap) {
        //只有一个的目标系统维度
        Set<String> onlyOneTagDim = new HashSet<>(8);
        // Keeps the targets counted exactly once; emptyPriorityState resets the priority of those
        // rows.
        Set<Map.Entry<String, Integer>> set = tagDimCountMap.entrySet();
        for (Map.Entry<String, Integer> integerEntry : set
        ) {
            //存在一个的维度
            if (integerEntry.getValue() == 1) {
                onlyOneTagDim.add(integerEntry.getKey());
            }
        }
        return onlyOneTagDim;

    }

    /**
     * 提取存在两个及以上的目标系统维度
     *
     * @param tagDimCountMap
     * @return
     */
    private Set<String> getSameTagDim(Map<String, Integer> tagDimCountMap) {
        //存在多个的目标系统维度
        Set<String> isSameTagDim = new HashSet<>(8);
        // Keeps targets counted more than once. Empty keys are skipped, so unfilled rows never
        // count as sharing a target.
        Set<Map.Entry<String, Integer>> set = tagDimCountMap.entrySet();
        for (Map.Entry<String, Integer> integerEntry : set
        ) {
            //存在两个及以上的维度
            if (integerEntry.getValue() > 1 && StringUtils.isNotEmpty(integerEntry.getKey())) {
                isSameTagDim.add(integerEntry.getKey());
            }
        }
        return isSameTagDim;

    }

    /**
     * 设置所有优先级置灰
     *
     * @param entryEntity
     */
    private void setAllPriorityDisable(DynamicObjectCollection entryEntity) {
        // Disables the priority cell of every row by index, including default and SPECIAL rows.
        for (int k = 0; k < entryEntity.size(); k++) {
            this.getView().setEnable(Boolean.FALSE, k, PRIORITY);
        }

    }

    /**
     * 单个维度优先级置空
     *
     * @param onlyOneTagDim
     * @param entryEntity
     */
    private void emptyPriorityState(Set<String> onlyOneTagDim, DynamicObjectCollection entryEntity) {
        // The counter j keeps the row index alongside the iteration, because setValue needs an
        // index. Only rows whose priority is not already 0 are written, so rows at 0 are not
        // touched.
        for (String s : onlyOneTagDim) {
            int j = 0;
            for (DynamicObject d : entryEntity) {
                if (s.equals(d.getString(TAG_DIM_IDS)) && d.getLong(PRIORITY) != 0L) {
                    this.getModel().setValue(PRIORITY, 0, j);

                }
                j++;
            }

        }

    }


    /**
     * 是否存在同一目标系统维度
     *
     * @param isSameTagDim
     * @param entryEntity
     */
    private void setPriorityEnable(Set<String> isSameTagDim, DynamicObjectCollection entryEntity) {
        // For each shared target, enables priority only on rows without default value ids. Default
        // rows keep the disabled state set by setAllPriorityDisable.
        if (isSameTagDim.size() > 0) {
            for (String s : isSameTagDim
            ) {
                int j = 0;
                for (DynamicObject d : entryEntity
                ) {//设置优先级可编辑，不浅灰
                    if (s.equals(d.getString(TAG_DIM_IDS)) && StringUtils.isEmpty(d.getString(TAG_DIM_DEF_VALUE_IDS))) {
                        this.getView().setEnable(Boolean.TRUE, j, PRIORITY);
                    }
                    j++;
                }
            }

        }

    }

    /**
     * A new row has no target yet, so its priority starts disabled. After a deletion the states
     * are recomputed and rowClick is rerun, so the delete button matches the row that now has
     * focus.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object type = e.getSource();
        if (type instanceof NewEntry) {
            int index = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            this.getView().setEnable(Boolean.FALSE, index, PRIORITY);
        }
        if (type instanceof DeleteEntry) {
            setPriorityState();
            rowClick();
        }
    }


    /**
     * When the form opens with a scheme already set, its mappings are loaded at once; a scheme id
     * of 0 is treated as no scheme.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        this.refreshBillByUserSelect(Collections.emptyList(),false);
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        if (scheme != null) {
            Long schemeId = scheme.getLong("id");
            if (schemeId != 0L) {
                schemeChanged(schemeId);
            }
        }
    }

    /**
     * validate runs for every toolbar item and blocks all of them except btn_exit while the model
     * or scheme is missing. Saving runs checkEntryEntity, copies rows into DTOs, lets
     * checkDataModify classify them, adds the ids of deleted rows, and then either prompts or
     * saves at once.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        //非法校验
        if (!validate() && !"btn_exit".equals(itemKey)) {
            return;
        }
        //刷新
        if ("btn_refresh".equals(itemKey)) {
            refreshEntity();
        }
        //保存维度映射
        if ("btn_save".equals(itemKey)) {
            //输入校验
            String errorMsg = checkEntryEntity();
            if (errorMsg != null) {
                this.getView().showErrorNotification(errorMsg);
                return;
            }
            //将实体信息赋值到DTO中获取，后边不再直接使用实体信息
            List<DIMappingDTO> diMappingDTOs = getDIMappingDTOs();
            // Filled by checkDataModify with the ids of existing rows whose structure differs from
            // the database, then merged with the ids of deleted rows; needConfirm looks up member
            // mappings for these ids.
            Set<Long> checkIds = new HashSet<>(8);//有影响的数据
            Set<String> allPageDims = new HashSet<>(diMappingDTOs.size() * 2);//页面映射关系中的所有维度
            Set<String> allDBDims = new HashSet<>(diMappingDTOs.size() * 2);//db中的所有维度
            //获取本次保存数据中逻辑改变的数据
            checkDataModify(diMappingDTOs, checkIds, allPageDims, allDBDims);
            //获取需要删除的维度分录，并合并到需要校验的数据中
            Set<Long> deleteIds = getNeedDeleteDimMapIds(diMappingDTOs);
            checkIds.addAll(deleteIds);
            DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
            Long schemeId = scheme.getLong("id");
            //校验本次保存的数据是否有逻辑影响
            String prompt = showConfirm(checkIds, allPageDims, allDBDims, schemeId);
            // Kept as the string "1" or "0" because the page cache stores strings; confirmCallBack
            // compares it with "1".
            String needClearTableRoute = needClearTableRoute(allPageDims, allDBDims, schemeId) ? "1" : "0";//是否需要清除表路由
            // A non-empty prompt means member mappings or route data would be lost. Nothing is
            // saved yet: the DTOs, with the save types and delete flags set by checkDataModify,
            // are cached for confirmCallBack.
            if (StringUtils.isNotEmpty(prompt)) {
                this.getView().showConfirm(prompt, MessageBoxOptions.YesNo, new ConfirmCallBackListener("change", this));
                //暂存未保存的数据信息
                getPageCache().put(DI_MAPPING_DTOS, ObjectSerialUtil.toByteSerialized(diMappingDTOs));
                getPageCache().put(NEED_CLEAR_TABLE_ROUTE, needClearTableRoute);
                return;
            }
            //无逻辑影响，直接保存
            this.doSave(diMappingDTOs, deleteIds);
        }
    }

    /**
     * 保存时的提示信息
     *
     * @param checkIds
     * @param allPageDims
     * @param allDBDims
     * @param schemeId
     * @return
     */
    private String showConfirm(Set<Long> checkIds, Set<String> allPageDims, Set<String> allDBDims, Long schemeId) {
        // Picks one of three messages: member mappings only, both member mappings and scheme
        // history, or history only. It returns the empty string when neither applies, and
        // itemClick reads that as "save without asking". The member mapping lookup is skipped when
        // no ids are affected.
        String prompt = "";
        Boolean needClearTableRoute = needClearTableRoute(allPageDims, allDBDims, schemeId);//是否需要清除表路由
        Boolean needConfirmFlag = Boolean.FALSE;
        Boolean checkIdsFlag = checkIds.size() > 0;
        if (checkIdsFlag) {
            needConfirmFlag = needConfirm(checkIds);//是否需要清除成员映射
        }
        if (needConfirmFlag && !needClearTableRoute) {//需要清除成员映射，不需要清除表路由
            prompt = ResManager.loadKDString("修改当前维度映射将会清除已存在的成员映射配置，是否确认修改？", "ISDimMappingAddPlugin_6", "fi-bcm-formplugin", new Object[0]);
        }
        if (needConfirmFlag && needClearTableRoute) {//需要清除成员映射，需要清除表路由
            prompt = ResManager.loadKDString("修改当前维度映射将会清除已存在的集成方案历史数据及成员映射配置，是否确认修改？", "ISDimMappingAddPlugin_9", "fi-bcm-formplugin", new Object[0]);
        }
        if (!needConfirmFlag && needClearTableRoute) {//不需要清除成员映射，需要清除表路由
            prompt = ResManager.loadKDString("修改当前维度映射将会清除集成方案历史数据，是否确认修改？", "ISDimMappingAddPlugin_10", "fi-bcm-formplugin", new Object[0]);
        }
        return prompt;
    }

    /**
     * 是否需要清除表路由，即存在表路由数据且页面维度与数据库中维度不一致
     *
     * @param allPageDims 页面维度列表
     * @param allDBDims   数据库中维度列表
     * @param schemeId    当前方案
     * @return
     */
    private Boolean needClearTableRoute(Set<String> allPageDims, Set<String> allDBDims, Long schemeId) {
        // True only when the scheme has table route data and the set of dimension ids on the page
        // differs from the set read from the database. allDBDims is filled only from rows still on
        // the page that exist in the database. Example: page {1,2,7} and database {1,2}, with
        // route data present, give true.
        if (DIIntegrationUtil.existTableRouteData(schemeId)) {//存在表路由数据
            return allPageDims != null && !allPageDims.equals(allDBDims);
        }
        return Boolean.FALSE;
    }

    /**
     * 保存维度映射方法
     *
     * @param diMappingDTOs
     * @param deleteIds
     */
    private void doSave(List<DIMappingDTO> diMappingDTOs, Set<Long> deleteIds) {
        // Deletions run before saves, and both run inside a TX.requiresNew block. Any exception
        // marks the transaction for rollback, is logged, and is rethrown as a KDBizException with
        // a generic message. The grid reload and the success notice run only after the block
        // closes without error.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                //删除维度映射
                deleteDimMapById(deleteIds);
                //保存维度映射
                saveDimMappings(diMappingDTOs);
            } catch (Exception e) {
                tx.markRollback();
                log.error("doSave failed,information:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30), e);
                throw new KDBizException(ResManager.loadKDString("保存维度映射失败。", "DIDimMapListPlugin_7", "fi-bcm-formplugin", new Object[0]));
            }
        }

        // Reloading gives newly added rows their database ids. The next save relies on these,
        // because checkDataModify treats a mapping id of 0 as a new row.
        refreshEntity();
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DISchemeEditPlugin_17", "fi-bcm-formplugin", new Object[0]), 5000);

    }

    /**
     * 是否需要进行提示，是否会影响成员映射配置
     *
     * @param modifyMappingIds
     * @return
     */
    private Boolean needConfirm(Set<Long> modifyMappingIds) {
        // Returns true when loadSingle finds a bcm_isgroupmap record whose dimmapid is one of the
        // given ids, meaning member mappings hang on them.
        DynamicObject groupDys = BusinessDataServiceHelper.loadSingle("bcm_isgroupmap", "data", new QFilter[]{new QFilter("dimmapid", "in", modifyMappingIds)});
        if (groupDys != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "change": {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            List<DIMappingDTO> diMappingDTOs = (List<DIMappingDTO>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(DI_MAPPING_DTOS));
                            String needClearTableRoute = getPageCache().get(NEED_CLEAR_TABLE_ROUTE);//是否需要清除表路由
                            if ("1".equals(needClearTableRoute)) {
                                DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
                                Long schemeId = scheme.getLong("id");
                                //清除表路由
                                DIIntegrationUtil.clearTableRoute(schemeId);
                            }
                            //清除成员映射
                            Set<Long> deleteIds = getNeedDeleteDimMapIds(diMappingDTOs);
                            // Only modified rows flagged by checkDataModify lose their member
                            // mappings. A row where only priority or inheritance scheme changed
                            // keeps them, because that comparison leaves both values out.
                            Set<Long> checkIds = diMappingDTOs.stream().filter(dto -> SAVE_TYPE_MODIFY.equals(dto.getDataSaveType()) && dto.getDataDeleteMemberMap())
                                            .map(DIMappingDTO::getMappingid).collect(Collectors.toSet());
                            if (deleteIds.size() > 0) {
                                checkIds.addAll(deleteIds);//添加删除的维度映射id
                            }
                            DISchemeUtil.deleteMemberMap(checkIds);
                            doSave(diMappingDTOs, deleteIds);

                        } catch (Exception e) {
                            tx.markRollback();
                            log.error("confirmCallBack change failed,information:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30), e);
                            throw new KDBizException(ResManager.loadKDString("保存维度映射失败。", "DIDimMapListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {//清除缓存，不保存
                    getPageCache().remove(DI_MAPPING_DTOS);
                    getModel().setDataChanged(false);
                }
                break;
            }
            default:break;
        }

    }

    /**
     * 校验
     *
     * @return
     */
    private boolean validate() {
        // Checks model first, then scheme. It shows a tip on the first one missing and returns
        // false; callers stop on false.
        if (this.getModel().getValue(MODEL) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DISBaseEntQueryListPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (this.getModel().getValue(SCHEME) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "DISBaseEntQueryListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 删除该维度分录id下的所有信息
     *
     * @param ids
     */
    private void deleteDimMapById(Set<Long> ids) {
        // An empty set returns at once. Default value mappings are removed through DISchemeUtil
        // before the bcm_isdimmap records, and any failure is rethrown as a KDBizException, so
        // doSave's catch marks the rollback.
        try {
            if (ids.size() == 0) {
                return;
            }
            //删除缺省值
            DISchemeUtil.deleteDefMapping(ids);
            //删除维度分录
            DeleteServiceHelper.delete("bcm_isdimmap", new QFilter("id", "in", ids).toArray());
        } catch (Exception e) {
            log.error("deleteDimMapById failed,information:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30), e);
            throw new KDBizException(ResManager.loadKDString("删除维度映射分录失败。", "DIDimMapListPlugin_5", "fi-bcm-formplugin", new Object[0]));

        }

    }

    /**
     * 获取需要删除的维度映射信息id集合
     *
     * @param diMappingDTOs
     * @return
     */
    private Set<Long> getNeedDeleteDimMapIds(List<DIMappingDTO> diMappingDTOs) {
        // Takes the database ids minus the ids on the page. Example: database {10,11,12} and page
        // {10,12} plus one new row with id 0 give {11}. Because getDBDimMapIds leaves out SPECIAL
        // rows when special mapping is off, those rows are never deleted here in that case.
        Set<Long> pageIds = getPageDimMapIds(diMappingDTOs);
        DynamicObject scheme = (DynamicObject) this.getModel().getValue(SCHEME);
        Long schemeId = scheme.getLong("id");
        Set<Long> DBIds = getDBDimMapIds(schemeId);
        DBIds.removeAll(pageIds);
        return DBIds;
    }

    /**
     * 获取集成方案下未删除的维度映射
     *
     * @param schemeId
     * @return
     */
    private Set<Long> getDBDimMapIds(Long schemeId) {
        // Applies the same SPECIAL rule as queryDimMapping, so the rows that can be shown and the
        // rows that can be deleted are the same set.
        QFBuilder filter = new QFBuilder("scheme", "=", schemeId);
        if (!DIIntegrationUtil.getSpecialMappingStatus(schemeId)) {
            filter.add(MAPPED_TYPE, "!=", DimMappTypeEnum.SPECIAL.getCode());//不查询特殊的映射
        }
        return QueryServiceHelper
                .query("bcm_isdimmap", "id", filter.toArray()).stream()
                .map(t -> t.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获取页面维度映射Id集合
     *
     * @param diMappingDTOs 所有页面维度映射id
     * @return
     */
    private Set<Long> getPageDimMapIds(List<DIMappingDTO> diMappingDTOs) {
        // Rows with a null or 0 mapping id are new and not yet in the database, so they are left
        // out.
        Set<Long> pageIds = new HashSet<>(diMappingDTOs.size());
        for (DIMappingDTO mappingDTO : diMappingDTOs) {
            if (null != mappingDTO.getMappingid() && mappingDTO.getMappingid() != 0L) {
                pageIds.add(mappingDTO.getMappingid());
            }
        }
        return pageIds;
    }

    /**
     * 保存维度分录
     *
     * @param mappingDTOs m
     */
    private void saveDimMappings(List<DIMappingDTO> mappingDTOs) {
        // Only add rows get sequence numbers, starting at the scheme's highest sequence plus one
        // (or 1 when no row exists) and following page order. Example: highest 5 and two new rows
        // give 6 and 7. Modify rows are saved before add rows, rows marked same are not saved, and
        // enableScheme is called on every save.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        Long schemeId = scheme.getLong("id");
        Long modelId = getSchemeModelId(scheme.getLong("id"));
        List<DynamicObject> dimMappingsModify = new ArrayList<>(mappingDTOs.size());
        List<DynamicObject> dimMappingsAdd = new ArrayList<>(mappingDTOs.size());
        QFilter filter = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection maxSeq = QueryServiceHelper.query("bcm_isdimmap", "sequence", filter.toArray(), "sequence desc", 1);
        // The highest sequence is read after deleteDimMapById has run in the same doSave call.
        int seq = maxSeq.size() > 0 ? maxSeq.get(0).getInt("sequence") + 1 : 1;
        for (DIMappingDTO mappingDTO : mappingDTOs) {
            if (SAVE_TYPE_MODIFY.equals(mappingDTO.getDataSaveType())) {
                dimMappingsModify.add(saveModifyDimMapping(mappingDTO, currUserId, date));
            } else if (SAVE_TYPE_ADD.equals(mappingDTO.getDataSaveType())) {
                DynamicObject dynamicObject = saveAddDimMapping(mappingDTO, currUserId, date, modelId, schemeId);
                dynamicObject.set("sequence", seq);
                seq++;
                dimMappingsAdd.add(dynamicObject);
            }
        }
        SaveServiceHelper.save(dimMappingsModify.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(dimMappingsAdd.toArray(new DynamicObject[0]));
        DISchemeUtil.enableScheme(schemeId);
    }



    /**
     * 保存新增维度映射数据的维度分数
     *
     * @param mappingDTO m
     * @param currUserId c
     * @param date       d
     * @return d
     */
    private DynamicObject saveAddDimMapping(DIMappingDTO mappingDTO, Long currUserId, Date date, Long modelId, Long schemeId) {
        // Chooses the record builder by mapped type: TARGET_DEFAULT builds a target-only record,
        // and COMBO or SIMPLE builds a target-plus-source record. Any other type returns the plain
        // new DynamicObject created at the start.
        DynamicObject dynamicObject = new DynamicObject();
        if (mappingDTO.getMappingType().equals(DimMappTypeEnum.TARGET_DEFAULT.getCode())) {
            dynamicObject = saveAddTagDimMapping(mappingDTO, currUserId, date, modelId, schemeId);
        } else if (mappingDTO.getMappingType().equals(DimMappTypeEnum.COMBO.getCode()) || mappingDTO.getMappingType().equals(DimMappTypeEnum.SIMPLE.getCode())) {
            dynamicObject = saveAddCobmoDimMapping(mappingDTO, currUserId, date, schemeId);
        }
        return dynamicObject;

    }

    /**
     * Builds a new bcm_isdimmap record with one target entry for the single target dimension.
     * Under that entry it adds one default member row per comma-separated member id, numbered
     * 1..n. The record's number and name are the dimension's. Members are looked up in the
     * scheme's model through the dimension's membermodel. tagDimDefValueIds must be non-null,
     * because it is split without a check.
     */
    private DynamicObject saveAddTagDimMapping(DIMappingDTO mappingDTO, Long currUserId, Date date, Long modelId, Long schemeId) {
        DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
        dimMapping.set("scheme", schemeId);
        dimMapping.set("creator", currUserId);
        dimMapping.set("createtime", date);
        dimMapping.set("mappedtype", mappingDTO.getMappingType());
        dimMapping.set("priority", mappingDTO.getPriority());
        dimMapping.set("number", MemberReader.getDimensionNumById(LongUtil.toLong(mappingDTO.getTagDimIds())));
        dimMapping.set("name", MemberReader.getDimensionNameById(LongUtil.toLong(mappingDTO.getTagDimIds())));
        DynamicObjectCollection tagCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        DynamicObject dimMappingtag = tagCollections.addNew();
        dimMappingtag.set("tagbyfrom", "1");
        dimMappingtag.set("tagdimtype", "bcm_dimension");
        dimMappingtag.set("tagdimension", mappingDTO.getTagDimIds());
        dimMappingtag.set("seq", 1);
        // Example: "101,102" gives two default rows, with seq 1 and 2.
        List<String> tagDimDefValueIds = Arrays.asList(mappingDTO.getTagDimDefValueIds().split(","));
        int index = 1;
        String memberModel = MemberReader.getDimensionDynById(LongUtil.toLong(mappingDTO.getTagDimIds())).getString("membermodel");
        for (String memberId : tagDimDefValueIds) {
            DynamicObjectCollection tagDefaultCollections = dimMappingtag.getDynamicObjectCollection("isdimmaptargdefval");
            DynamicObject dimMappingDefaultTag = tagDefaultCollections.addNew();
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, memberModel, LongUtil.toLong(memberId));
            dimMappingDefaultTag.set("tagmemname", member.getName());
            dimMappingDefaultTag.set("tagmemb", memberId);
            dimMappingDefaultTag.set("targetmemnum", member.getNumber());
            dimMappingDefaultTag.set("seq", index);
            index++;
        }
        return dimMapping;
    }

    /**
     * Adds one target entry per target id and one source entry per source id, each numbered from 1
     * in page order. Without a data type, targets are bcm_dimension; with one, they are
     * bcm_structofextend and the data type is stored on the header. The number is the target
     * numbers joined by commas, a dash, then the source numbers. Example: targets E and A with
     * source S1 give "E,A-S1".
     */
    private DynamicObject saveAddCobmoDimMapping(DIMappingDTO mappingDTO, Long currUserId, Date date, Long schemeId) {
        DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
        dimMapping.set("scheme", schemeId);
        dimMapping.set("creator", currUserId);
        dimMapping.set("createtime", date);
        dimMapping.set("mappedtype", mappingDTO.getMappingType());
        dimMapping.set("priority", mappingDTO.getPriority());
        dimMapping.set(INHERITANCE_SCHEME, mappingDTO.getInheritanceScheme());
        //目标维度
        DynamicObjectCollection tagCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        List<String> tagDimIds = Arrays.asList(mappingDTO.getTagDimIds().split(","));
        int indexTag = 1;
        StringBuilder tagNumber = new StringBuilder();
        StringBuilder tagName = new StringBuilder();
        //多目标
        for (String tagDimId : tagDimIds) {
            DynamicObject dimMappingtarg = tagCollections.addNew();
            dimMappingtarg.set("tagbyfrom", "1");
            if (StringUtils.isEmpty(mappingDTO.getDataType())) {
                dimMappingtarg.set("tagdimtype", "bcm_dimension");
                tagNumber.append(MemberReader.getDimensionNumById(LongUtil.toLong(tagDimId))).append(",");
                tagName.append(MemberReader.getDimensionNameById(LongUtil.toLong(tagDimId))).append(",");
            } else {
                dimMapping.set(DATATYPE, mappingDTO.getDataType());
                dimMappingtarg.set("tagdimtype", "bcm_structofextend");
                DynamicObject extDny = DISchemeUtil.getStructOfExtendById(LongUtil.toLong(tagDimId));
                tagNumber.append(extDny.getString("number")).append(",");
                tagName.append(extDny.getString("name")).append(",");
            }
            dimMappingtarg.set("tagdimension", tagDimId);
            dimMappingtarg.set("seq", indexTag);
            indexTag++;
        }

        DynamicObjectCollection srcCollections = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
        List<String> srcDimIds = Arrays.asList(mappingDTO.getSrcDimIds().split(","));
        int indexSrc = 1;
        StringBuilder srcNumber = new StringBuilder();
        StringBuilder srcName = new StringBuilder();
        for (String srcDimId : srcDimIds) {
            DynamicObject dimMappingsrc = srcCollections.addNew();
            dimMappingsrc.set("srcbyfrom", "2");
            dimMappingsrc.set("srcdimtype", "bcm_isbaseentlist");
            dimMappingsrc.set("srcdimension", srcDimId);
            srcNumber.append(getBaseEntNumberById(LongUtil.toLong(srcDimId))).append(",");
            srcName.append(getBaseEntNameById(LongUtil.toLong(srcDimId))).append(",");
            dimMappingsrc.set("seq", indexSrc);
            indexSrc++;
        }
        // substring with length minus one drops the comma left after the last item in each list
        // before the two parts are joined with a dash.
        dimMapping.set("number", tagNumber.substring(0, tagNumber.length() - 1) + "-" + srcNumber.substring(0, srcNumber.length() - 1));
        dimMapping.set("name", tagName.substring(0, tagName.length() - 1) + "-" + srcName.substring(0, srcName.length() - 1));
        return dimMapping;
    }

    /**
     * 获取基础实体名称
     *
     * @param id id
     * @return
     */
    private String getBaseEntNameById(Long id) {
        // One query per source id. The result of queryOne is used without a null check, so the id
        // must exist in bcm_isbaseentlist.
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("bcm_isbaseentlist", "name", filter.toArray()).getString("name");
    }

    /**
     * 获取基础实体编码
     *
     * @param id id
     * @return
     */
    private String getBaseEntNumberById(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("bcm_isbaseentlist", "number", filter.toArray()).getString("number");
    }


    /**
     * 保存分录编辑数据的替换分录方法
     *
     * @param mappingDTO m
     * @param currUserId c
     * @param date       d
     */
    private DynamicObject saveModifyDimMapping(DIMappingDTO mappingDTO, Long currUserId, Date date) {
        // Reloads the full record and rebuilds its target and source entries from the DTO, so
        // entries removed on the page disappear from the record. The model id comes from the
        // page's model_id here, while the add path reads it from the scheme. tagmemb is stored as
        // the looked-up member's id. The number and name are rebuilt by getMappingNumber.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(mappingDTO.getMappingid(), "bcm_isdimmap");
        List<String> tagIdsList = Arrays.asList(mappingDTO.getTagDimIds().split(","));
        DynamicObjectCollection tagDyn = dyn.getDynamicObjectCollection("isdimmaptargentry");
        tagDyn.clear();
        Long modelId = (Long) this.getModel().getValue("model_id");
        for (int i = 0; i < tagIdsList.size(); i++) {
            DynamicObject dimtarg = tagDyn.addNew();
            dimtarg.set("tagbyfrom", "1");
            if (StringUtils.isEmpty(mappingDTO.getDataType())) {
                dimtarg.set("tagdimtype", "bcm_dimension");
            } else {
                dimtarg.set("tagdimtype", "bcm_structofextend");
                dyn.set(DATATYPE, mappingDTO.getDataType());
            }
            dimtarg.set("tagdimension", tagIdsList.get(i));
            dimtarg.set("seq", i + 1);
            DynamicObjectCollection tagDefaultCollections = dimtarg.getDynamicObjectCollection("isdimmaptargdefval");
            //只有一个目标维度时才维护目标缺省值
            if (StringUtils.isNotEmpty(mappingDTO.getTagDimDefValueIds()) && tagIdsList.size() == 1) {
                List<String> tagDimDefValueIdsList = Arrays.asList(mappingDTO.getTagDimDefValueIds().split(","));
                String memberModel = MemberReader.getDimensionDynById(LongUtil.toLong(tagIdsList.get(i))).getString("membermodel");
                int index = 1;
                for (String memberId : tagDimDefValueIdsList) {
                    DynamicObject dimMappingDefaultTag = tagDefaultCollections.addNew();
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, memberModel, LongUtil.toLong(memberId));
                    dimMappingDefaultTag.set("tagmemname", member.getName());
                    dimMappingDefaultTag.set("tagmemb", member.getId());
                    dimMappingDefaultTag.set("targetmemnum", member.getNumber());
                    dimMappingDefaultTag.set("seq", index);
                    index++;
                }
            }
            //存在源系统维度，清空目标缺省值值，避免脏数据
            if (StringUtils.isNotEmpty(mappingDTO.getSrcDimIds()) && StringUtils.isEmpty(mappingDTO.getTagDimDefValueIds())) {
                tagDefaultCollections.clear();
            }
        }
        // Sources are always cleared and rebuilt only when present, so a row that has only
        // defaults ends up with no source entries.
        DynamicObjectCollection srcDyn = dyn.getDynamicObjectCollection("isdimmapsrcentry");
        srcDyn.clear();
        if (StringUtils.isNotEmpty(mappingDTO.getSrcDimIds())) {
            List<String> srcIdsList = Arrays.asList(mappingDTO.getSrcDimIds().split(","));
            for (int i = 0; i < srcIdsList.size(); i++) {
                DynamicObject dimsrc = srcDyn.addNew();
                dimsrc.set("srcbyfrom", "2");
                dimsrc.set("srcdimension", srcIdsList.get(i));
                dimsrc.set("srcdimtype", "bcm_isbaseentlist");
                dimsrc.set("seq", i + 1);
            }
        }
        dyn.set("mappedtype", mappingDTO.getMappingType());
        dyn.set("modifier", currUserId);
        dyn.set("modifytime", date);
        dyn.set(PRIORITY, mappingDTO.getPriority());
        dyn.set(INHERITANCE_SCHEME, mappingDTO.getInheritanceScheme());
        // getMappingNumber runs once for the number and once for the name, and each call queries
        // the target and source tables.
        dyn.set("number", getMappingNumber(mappingDTO.getTagDimIds(), mappingDTO.getDataType(), mappingDTO.getSrcDimIds()).get("number"));
        dyn.set("name", getMappingNumber(mappingDTO.getTagDimIds(), mappingDTO.getDataType(), mappingDTO.getSrcDimIds()).get("name"));
        return dyn;
    }

    /**
     * 对重新获取的维度信息进行排序，保证目标维度顺序无异动
     *
     * @param ids        排序字段列表
     * @param collection 原集合信息
     * @return 排序后的集合
     */
    private DynamicObjectCollection afterSortDimData(List<Long> ids, DynamicObjectCollection collection) {
        // Puts the query results back into the order of the ids list, because the query returns
        // multi-target or multi-source rows in no fixed order. Example: ids [30,10] with results
        // 10 then 30 give 30, then 10.
        Map<Long, DynamicObject> map = collection.stream().collect(Collectors.toMap(t -> t.getLong("id"), Function.identity()));
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (Long id : ids) {
            dynamicObjects.add(map.get(id));
        }
        return dynamicObjects;
    }

    /**
     * 根据目标维度和源维度重新获取名称和编码
     *
     * @param tagDimIds      目标维度，只会存在ID信息
     * @param dateType       目标拓展维度类型
     * @param srcDimIds      源维度，只会存在ID信息
     * @return
     */
    private Map<String, String> getMappingNumber(String tagDimIds, String dateType, String srcDimIds) {
        // Builds "tagNumbers-srcNumbers", or only "tagNumbers" when there is no source, with each
        // list comma-joined; names are built the same way. Targets come from bcm_dimension, or
        // from bcm_structofextend when a data type is given. tagDimIds must be non-empty: with no
        // targets tagName stays empty and substring(0, -1) throws. Ids are trimmed before parsing,
        // and a non-numeric id throws NumberFormatException.
        Map<String, String> nameNumberMap = new HashMap<>(2);
        StringBuilder tagName = new StringBuilder();
        StringBuilder tagNumber = new StringBuilder();
        if (StringUtils.isNotEmpty(tagDimIds)) {//存在目标维度
            List<String> tagIdsList = Arrays.asList(tagDimIds.split(","));
            List<Long> tagIdsLong = tagIdsList.stream().mapToLong(t -> Long.parseLong(t.trim())).boxed().collect(Collectors.toList());
            QFBuilder tagqf = new QFBuilder("id", "in", tagIdsLong);
            DynamicObjectCollection tagcollection;
            if (StringUtils.isEmpty(dateType)) {//普通维度
                tagcollection = QueryServiceHelper.query("bcm_dimension", "id,name,number", tagqf.toArray());
            } else {//拓展系统维度
                tagcollection = QueryServiceHelper.query("bcm_structofextend", "id,name,number", tagqf.toArray());
            }

            //由于获取多目标维度时无序，需要按照页面数据顺序处理
            DynamicObjectCollection sortCollection = afterSortDimData(tagIdsLong, tagcollection);
            //获取目标编码和名称
            for (DynamicObject dynamicObject : sortCollection) {
                tagName.append(dynamicObject.getString("name")).append(",");
                tagNumber.append(dynamicObject.getString("number")).append(",");
            }
        }
        if (StringUtils.isNotEmpty(srcDimIds)) {//存在源维度
            List<String> srcIdsList = Arrays.asList(srcDimIds.split(","));
            List<Long> srcIdsLong = srcIdsList.stream().mapToLong(t -> Long.parseLong(t.trim())).boxed().collect(Collectors.toList());
            QFBuilder srcqf = new QFBuilder("id", "in", srcIdsLong);
            DynamicObjectCollection srcCollection = QueryServiceHelper.query("bcm_isbaseentlist", "id,name,number", srcqf.toArray());
            StringBuilder srcName = new StringBuilder();
            StringBuilder srcNumber = new StringBuilder();
            //由于获取多源维度时无序，需要按照页面数据顺序处理
            DynamicObjectCollection sortCollection = afterSortDimData(srcIdsLong, srcCollection);
            for (DynamicObject dynamicObject : sortCollection) {
                srcName.append(dynamicObject.getString("name")).append(",");
                srcNumber.append(dynamicObject.getString("number")).append(",");
            }
            nameNumberMap.put("name", tagName.substring(0, tagName.length() - 1) + "-" + srcName.substring(0, srcName.length() - 1));
            nameNumberMap.put("number", tagNumber.substring(0, tagNumber.length() - 1) + "-" + srcNumber.substring(0, srcNumber.length() - 1));
        } else {
            //只存在目标维度，不需要源维度
            nameNumberMap.put("name", tagName.substring(0, tagName.length() - 1));
            nameNumberMap.put("number", tagNumber.substring(0, tagNumber.length() - 1));
        }
        return nameNumberMap;
    }

    /**
     * 检查数据是否发生了逻辑变更，主要用于校验是否存在关联的历史数据或者模板，会产生影响
     *
     * @param diMappingDTOs 本次保存数据中的维度映射信息DTO
     * @param modifyIds     可能会产生影响的关联数据id信息
     * @param allPageDims   用来记录页面维度映射关系中所有维度信息，用于表路由校验
     * @param allDBDims     用来记录数据库端维度映射分录中所有维度信息，用于表路由校验
     */
    private void checkDataModify(List<DIMappingDTO> diMappingDTOs, Set<Long> modifyIds, Set<String> allPageDims, Set<String> allDBDims) {
        // For an existing row, builds the page signature "type-tagIds[-defaultIds][-srcIds]" and
        // compares it with the database one from getDBDimData. A mismatch adds the id to modifyIds
        // and sets the delete-member-map flag. A second comparison that adds inheritance scheme
        // and priority decides between SAME and MODIFY. Example: a page SIMPLE row with target 5
        // and source 9 has the structural signature "<simple code>-5-9".
        for (DIMappingDTO diMappingDTO : diMappingDTOs) {
            if (diMappingDTO.getMappingid() != 0L) {//不是新增数据，编辑
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(diMappingDTO.getMappingid(), "bcm_isdimmap"
                        , "id, tagdimension, tagdimtype, tagbyfrom, srcdimension, srcdimtype, srcbyfrom, mappedtype, srcmemname, tagmemname, mappedtype,priority,tagmemb,inheritancescheme");
                // When the id no longer exists in the database, the DTO gets no save type, so
                // saveDimMappings skips it.
                if (dyn != null) {
                    StringBuilder pageMapping = new StringBuilder();
                    pageMapping.append(StringUtils.isNotEmpty(diMappingDTO.getMappingType()) ? diMappingDTO.getMappingType() : "");
                    pageMapping.append(StringUtils.isNotEmpty(diMappingDTO.getTagDimIds()) ? "-" + diMappingDTO.getTagDimIds() : "");
                    pageMapping.append(StringUtils.isNotEmpty(diMappingDTO.getTagDimDefValueIds()) ? "-" + diMappingDTO.getTagDimDefValueIds() : "");
                    pageMapping.append(StringUtils.isNotEmpty(diMappingDTO.getSrcDimIds()) ? "-" + diMappingDTO.getSrcDimIds() : "");
                    String withoutPriorityData = pageMapping.toString();
                    // The inheritance scheme is added only when it is non-zero, and only after the
                    // structural signature has been taken, so changing it alone never clears
                    // member mappings.
                    pageMapping.append(diMappingDTO.getInheritanceScheme() != 0L ? "-" + diMappingDTO.getInheritanceScheme() : "");
                    String DBMappingWithoutPriority = getDBDimData(dyn, Boolean.FALSE, allDBDims);
                    if (withoutPriorityData.equals(DBMappingWithoutPriority)) {
                        //不影响成员映射
                        diMappingDTO.setDataDeleteMemberMap(Boolean.FALSE);
                    } else {
                        //可能会影响
                        modifyIds.add(diMappingDTO.getMappingid());
                        diMappingDTO.setDataDeleteMemberMap(Boolean.TRUE);
                    }
                    //再次获取数据库中带有优先级的关联数据，用以判断保存类型
                    String DBMappingWithPriority = getDBDimData(dyn, Boolean.TRUE, allDBDims);
                    pageMapping.append("-").append(diMappingDTO.getPriority());
                    if (pageMapping.toString().equals(DBMappingWithPriority)) {
                        diMappingDTO.setDataSaveType(SAVE_TYPE_SAME);
                    } else {
                        diMappingDTO.setDataSaveType(SAVE_TYPE_MODIFY);
                    }
                }
            } else {//新增
                diMappingDTO.setDataSaveType(SAVE_TYPE_ADD);
                diMappingDTO.setDataDeleteMemberMap(Boolean.FALSE);//新增不存在映射已关联的问题
            }
            //记录所有的维度信息
            allPageDims.addAll(getDimList(diMappingDTO.getTagDimIds()));
            allPageDims.addAll(getDimList(diMappingDTO.getSrcDimIds()));
        }
    }

    /**
     * 拆分维度，获取维度列表
     *
     * @param dim
     * @return
     */
    private List<String> getDimList(String dim) {
        // Null or empty input gives an empty list, so rows without sources add nothing to the set.
        if (StringUtils.isNotEmpty(dim)) {
            return Arrays.asList(dim.split(","));
        }
        return Collections.emptyList();
    }

    /**
     * 拼接获取数据库中的维度映射关系
     *
     * @param dyn          数据库中维度映射的详情信息
     * @param withPriority 拼接时是否携带优先级
     */
    private String getDBDimData(DynamicObject dyn, Boolean withPriority, Set<String> allDBDims) {
        // Builds "mappedtype-tagIds[-defaultIds]-srcIds", followed by "-inheritance-priority" when
        // withPriority is true, to line up with the page signature in checkDataModify. As a side
        // effect, every target and source id goes into allDBDims. It is called twice per row, and
        // the set absorbs the repeats.
        StringBuilder mappingFromDB = new StringBuilder();
        DynamicObjectCollection tagDyns = dyn.getDynamicObjectCollection("isdimmaptargentry");
        DynamicObjectCollection srcDyns = dyn.getDynamicObjectCollection("isdimmapsrcentry");
        if (dyn.getString(MAPPED_TYPE) != null) {
            mappingFromDB.append(dyn.getString(MAPPED_TYPE));
        }
        if (tagDyns != null && tagDyns.size() > 0) {
            String tagMappingIds = getTagMappingIds(tagDyns, allDBDims);
            if (StringUtils.isNotEmpty(tagMappingIds)) {
                mappingFromDB.append("-").append(tagMappingIds);
            }
        }
        if (srcDyns != null && srcDyns.size() > 0) {
            String srcMappingIds = getSrcMappingIds(srcDyns, allDBDims);
            if (StringUtils.isNotEmpty(srcMappingIds)) {
                mappingFromDB.append("-").append(srcMappingIds);
            }
        }
        if (withPriority) {
            if (dyn.getString(INHERITANCE_SCHEME) != null) {
                mappingFromDB.append("-").append(dyn.getString(INHERITANCE_SCHEME));
            }
            mappingFromDB.append("-").append(dyn.getString(PRIORITY));
        }
        return mappingFromDB.toString();
    }

    /**
     * 获取源系统信息
     *
     * @param srcDyns 源系统维度
     * @return 按照维度id使用逗号拼接
     */
    private String getSrcMappingIds(DynamicObjectCollection srcDyns, Set<String> allDBDims) {
        // Joins the ids of the source entries with commas and records each one in allDBDims; it
        // returns null when no entry has an id.
        StringBuilder srcIds = new StringBuilder();
        for (DynamicObject srsDyn : srcDyns
        ) {
            String srcId = srsDyn.getDynamicObject("srcdimension").getString("id");
            if (StringUtils.isNotEmpty(srcId)) {
                allDBDims.add(srcId);
                srcIds.append(srcId).append(",");
            }
        }
        if (srcIds.length() > 0) {
            return srcIds.substring(0, srcIds.length() - 1);
        }
        return null;
    }

    /**
     * 获取目标系统信息，将目标信息与目标缺省值信息拼接
     *
     * @param tagDyns 目标系统维度
     * @return 目标和目标缺省值
     */
    private String getTagMappingIds(DynamicObjectCollection tagDyns, Set<String> allDBDims) {
        // Puts all target ids first, then the default member ids of all targets, with a dash
        // between the two lists. Example: target 5 with defaults 101 and 102 gives "5-101,102",
        // which matches the page's "-5-101,102" part. It returns null when no target has an id.
        StringBuilder tagIds = new StringBuilder();
        StringBuilder tagMembIds = new StringBuilder();
        for (DynamicObject tagDyn : tagDyns
        ) {
            String tagId = tagDyn.getDynamicObject("tagdimension").getString("id");
            if (StringUtils.isNotEmpty(tagId)) {
                allDBDims.add(tagId);
                tagIds.append(tagId).append(",");
            }
            DynamicObjectCollection tagDynDefCollection = tagDyn.getDynamicObjectCollection("isdimmaptargdefval");
            for (DynamicObject tagDyndef : tagDynDefCollection
            ) {
                if (StringUtils.isNotEmpty(tagDyndef.getString("tagmemb"))) {
                    tagMembIds.append(tagDyndef.getString("tagmemb")).append(",");
                }
            }
        }
        if (tagIds.length() > 0) {
            if (tagMembIds.length() != 0) {
                return tagIds.substring(0, tagIds.length() - 1) + "-" + tagMembIds.substring(0, tagMembIds.length() - 1);
            }
            return tagIds.substring(0, tagIds.length() - 1);
        }
        return null;
    }

    /**
     * 是否为拓展字段
     *
     * @param schemeId
     * @return
     */
    private Boolean isExtendProduct(Long schemeId) {
        // True when the scheme's targtype is "2". Such schemes pick targets from extension fields,
        // check those fields for duplicates, and pick sources one at a time.
        QFilter filter = new QFilter("id", "=", schemeId);
        filter.and("targtype", "=", "2");
        return QueryServiceHelper.exists("bcm_isscheme", filter.toArray());
    }

    /**
     * 校验设置的维度映射关系是否存在问题。
     *
     * @return
     */
    private String checkEntryEntity() {
        //已启用不能保存
        Long schemeId = ((DynamicObject) getModel().getValue(SCHEME)).getLong("id");
        if (checkSchemeEnable(schemeId)) {
            return ResManager.loadKDString("当前集成方案已启用，不可执行该操作。", "ISDimMappingV2Plugin_0", "fi-bcm-formplugin", new Object[0]);
        }
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        if (DIIntegrationUtil.getSpecialMappingStatus(schemeId)) {
            //校验特殊映射是否存在
            if (entryEntity.stream().noneMatch(mappedData -> DimMappTypeEnum.SPECIAL.getCode().equals(mappedData.getString(MAPPED_TYPE)))) {
                return ResManager.loadKDString("当前集成方案配置已发生改变，请刷新后再保存。", "DIDimMapListPlugin_10", "fi-bcm-formplugin", new Object[0]);
            }
        } else {
            //校验映射中是否存在特殊映射
            if (entryEntity.stream().anyMatch(mappedData -> DimMappTypeEnum.SPECIAL.getCode().equals(mappedData.getString(MAPPED_TYPE)))) {
                return ResManager.loadKDString("当前集成方案配置已发生改变，请刷新后再保存。", "DIDimMapListPlugin_10", "fi-bcm-formplugin", new Object[0]);
            }
        }
        // combinationIndex counts COMBO rows and fails on the second. i is the 1-based row number
        // used in messages, and it is increased only after that row's null check.
        int combinationIndex = 0;
        int i = 1;
        if (isExtendProduct(schemeId)) {
            Set<Object> duplicateProperties = duplicateProperties(entryEntity);
            if (!duplicateProperties.isEmpty()) {
                // The set of duplicate values is formatted with its toString form, for example
                // "[Amount]".
                return String.format(ResManager.loadKDString("目标系统维度拓展字段%s重复，请修改后重试。", "DIDimMapListPlugin_11", "fi-bcm-formplugin", new Object[0]), duplicateProperties);
            }
        }
        for (DynamicObject dynamicObject : entryEntity
        ) {
            //非空校验
            String nullError = checkNotNull(dynamicObject, i);
            if (StringUtils.isNotEmpty(nullError)) {
                return nullError;
            }
            i++;
            // Reached only after checkNotNull has shown the mapped type is non-empty, so the
            // equals call has a value to work on.
            if (dynamicObject.getString(MAPPED_TYPE).equals(DimMappTypeEnum.COMBO.getCode())) {
                combinationIndex++;
            }
            //组合映射
            if (combinationIndex > 1) {
                return ResManager.loadKDString("维度映射中只能存在一个组合映射，请修改后保存。", "DISetDimPlugin_3", "fi-bcm-formplugin", new Object[0]);
            }

        }
        //检查存在同一目标的优先级是否合法
        Map<String, Integer> tagDimCountMap = getTagDimMap(entryEntity);
        //获取相同的目标系统维度
        Set<String> isSameTagDim = getSameTagDim(tagDimCountMap);
        List<String> dimNameList = new ArrayList<>(1);
        if (isSameTagDim.size() > 0) {
            if (checkSameTagDimPriority(isSameTagDim, entryEntity, dimNameList)) {
                return String.format(ResManager.loadKDString("目标系统维度%s存在多个，需要维护优先级。", "DISetDimPlugin_7", "fi-bcm-formplugin", new Object[0]), dimNameList.get(0));
            }
            //检查同一目标系统维度的优先级
            List<String> samePriorityList = new ArrayList<>(1);
            if (checkSameTagDimPriorityValue(isSameTagDim, entryEntity, samePriorityList)) {
                return String.format(ResManager.loadKDString("目标系统维度%s存在相同的优先级，请修改。", "DISetDimPlugin_12", "fi-bcm-formplugin", new Object[0]), samePriorityList.get(0));
            }
        }
        return null;
    }

    /**
     * 获取重复的目标拓展字段
     *
     * @param entryEntity
     * @return
     */
    private Set<Object> duplicateProperties(DynamicObjectCollection entryEntity) {
        // Groups rows that have a data type by their tagdim display value and returns the values
        // seen more than once; rows without a data type are ignored.
        return entryEntity.stream()
                .filter(obj -> StringUtils.isNotEmpty(obj.getString("datatype")))
                .map(obj -> obj.get("tagdim"))
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()))
                .entrySet().stream().filter(entry -> entry.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    /**
     * 存在同一个目标的优先级是否为0
     *
     * @param isSameTagDim
     * @param entryEntity
     * @return
     */
    private Boolean checkSameTagDimPriority(Set<String> isSameTagDim, DynamicObjectCollection entryEntity, List<String> dimName) {
        // Reports the first default-free row of a shared target whose priority is 0, adding its
        // tagdim name to dimName for the message. Iteration order follows the HashSet, so with
        // several offenders any one of them may be named.
        for (String s : isSameTagDim) {
            for (DynamicObject dyn : entryEntity
            ) {
                //优先级为0，没有设置目标缺省值
                if (s.equals(dyn.getString(TAG_DIM_IDS)) && dyn.getInt(PRIORITY) == 0 && StringUtils.isEmpty(dyn.getString(TAG_DIM_DEF_VALUE_IDS))) {
                    dimName.add(dyn.getString(TAG_DIM));
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 同一目标区分优先级是否合理
     *
     * @param isSameTagDim
     * @param entryEntity
     * @param samePriorityList
     * @return
     */
    private Boolean checkSameTagDimPriorityValue(Set<String> isSameTagDim, DynamicObjectCollection entryEntity, List<String> samePriorityList) {
        // Counts non-default rows per "tagIds-priority" key; a key seen twice means two rows for
        // one target share a priority. Example: two rows for target 5 with priority 1 both give
        // "5-1", count 2, so the check fails. split("-")[0] recovers the ids part for the name
        // lookup.
        Map<String, Integer> sameTagDimPriorityValue = new HashMap<>(2);//存在相同目标系统维度和优先级值的map
        //检查存在同一目标list是否优先级合理
        for (String s : isSameTagDim) {
            for (DynamicObject dyn : entryEntity
            ) {
                if (s.equals(dyn.getString(TAG_DIM_IDS)) && !DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(dyn.getString(MAPPED_TYPE))) {
                    String key = dyn.getString(TAG_DIM_IDS) + "-" + dyn.getString(PRIORITY);
                    sameTagDimPriorityValue.put(key, sameTagDimPriorityValue.getOrDefault(key, 0) + 1);
                }
            }
        }
        Set<Map.Entry<String, Integer>> set = sameTagDimPriorityValue.entrySet();
        for (Map.Entry<String, Integer> entry : set) {
            if (entry != null && entry.getValue() > 1) {
                String id = entry.getKey().split("-")[0];
                samePriorityList.add(getTagNameById(entryEntity, id));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 获取目标系统维度的名称
     *
     * @param entryEntity
     * @param id
     * @return
     */
    private String getTagNameById(DynamicObjectCollection entryEntity, String id) {
        // Returns the tagdim name of the first row with exactly this ids string, or null when none
        // matches.
        for (DynamicObject tag : entryEntity
        ) {
            if (id.equals(tag.getString(TAG_DIM_IDS))) {
                return tag.getString(TAG_DIM);
            }
        }
        return null;
    }

    /**
     * 是否已经启用 已经启用返回true
     *
     * @param schemeId 方案Id
     * @return Booolean
     */
    private Boolean checkSchemeEnable(Long schemeId) {
        // True when the scheme's status is "1"; checkEntryEntity then refuses to save.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", schemeId);
        qfBuilder.add("status", "=", "1");
        return QueryServiceHelper.exists("bcm_isscheme", qfBuilder.toArray());
    }

    /**
     * Checks in order: target ids present, then at least one of source ids or default ids, then
     * mapped type. The first failure is returned with the 1-based row number i.
     */
    private String checkNotNull(DynamicObject dynamicObject, int i) {
        if (StringUtils.isEmpty(dynamicObject.getString(TAG_DIM_IDS))) {
            return String.format(ResManager.loadKDString("第%s行存在未录入的维度或维度缺省成员，请修改后重试。", "DISetDimPlugin_14", "fi-bcm-formplugin", new Object[0]), i);
        }
        if (StringUtils.isEmpty(dynamicObject.getString(SRC_DIM_IDS)) && StringUtils.isEmpty(dynamicObject.getString(TAG_DIM_DEF_VALUE_IDS))) {
            return String.format(ResManager.loadKDString("目标缺省值和源系统维度不能同时为空，请设置第%s行的目标缺省值或者源系统维度。", "DISetDimPlugin_5", "fi-bcm-formplugin", new Object[0]), i);
        }
        if (StringUtils.isEmpty(dynamicObject.getString(MAPPED_TYPE))) {
            return String.format(ResManager.loadKDString("第%s行映射类型为空，请修改后保存。", "DISetDimPlugin_13", "fi-bcm-formplugin", new Object[0]), i);
        }
        return null;
    }


    /**
     * The scheme F7 needs a model and lists only schemes of that model whose source product number
     * matches "DI%", leaving out schemes the current user has no permission for. The inheritance
     * scheme F7 needs a scheme and is limited to the ids from getSchemeIds.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (SCHEME.equals(key)) {
            if (getModel().getValue(MODEL) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter qf = new QFilter("model", "=", this.getModelId());
            qf.and("issrc.number", "like", "DI%");
            qf.and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qf));

        }
        // Without a scheme, a tip is shown and the F7 is cancelled.
        if (INHERITANCE_SCHEME.equals(key)) {
            if (getModel().getValue(SCHEME) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "DISBaseEntQueryListPlugin_4", "fi-bcm-formplugin", new Object[0]), 3000);
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // scheme_id reads the id of the scheme basedata value, which is already known to be
            // non-null.
            Long schemeId = (Long) getModel().getValue("scheme_id");
            QFilter qf = new QFilter("id", "in", getSchemeIds(getModelId(), schemeId));
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qf));

        }

    }

    /**
     * 查出体系下除当前方案外所有类型为DI的产品方案ID
     *
     * @return
     */
    private List<Long> findSchemeIds(Long modelId, Long schemeId) {
        // Lists the schemes of the same model, other than the current one, whose source product is
        // a DI product.
        QFilter filter = new QFilter("model", "in", modelId)
                .and("id", "!=", schemeId)
                .and("issrc", "in", getDIProductId());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_isscheme", "id", filter.toArray());
        return dynamicObjects.stream()
                .map(dyn -> dyn.getLong("id"))
                .collect(Collectors.toList());
    }


    /**
     * 查出DI产品的编码对应的产品Id
     *
     * @return
     */
    private Set<Long> getDIProductId() {
        // Returns the ids of bcm_isproduct records whose number starts with "DI".
        DynamicObjectCollection productSrc = QueryServiceHelper.query("bcm_isproduct", "id",
                new QFilter[]{new QFilter("number", "like", "DI%")});
        return productSrc.stream()
                .map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
    }


    /**
     * 获取方案Id
     *
     * @param modelId  体系ID
     * @param schemeId 不需要校验的方案ID
     * @return 方案IDs
     */
    private List<Long> getSchemeIds(Long modelId, Long schemeId) {
        // Candidate inheritance schemes are the other DI schemes of the model that hold a mapping
        // with the same computed number and mapped type as the selected row. Each selected row
        // replaces the list, so the last selected row decides. With no selection the list stays
        // empty. Schemes without permission are removed at the end.
        List<Long> schemeIds = new ArrayList<>(8);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (selectRows != null && selectRows.length > 0) {//选中行数存在
            for (int selectRow : selectRows
            ) {
                Long dimMapId = (Long) (entity.get(selectRow)).get("dimmappingid");
                String mappedType = (String) (entity.get(selectRow)).get("mappedtype");
                String tagDimIds = (String) (entity.get(selectRow)).get("tagdimids");
                String dateType = (String) (entity.get(selectRow)).get("datatype");
                String srcDimIds = (String) (entity.get(selectRow)).get("srcdimids");
                String dimMapNumber = getDimMapNameByPage(tagDimIds, dateType, srcDimIds);
                schemeIds = getDimMapSchemeIds(findSchemeIds(modelId, schemeId), dimMapNumber, mappedType);
            }
        }
        schemeIds.removeAll(DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelId));
        return schemeIds;
    }


    /**
     * 根据页面的编码获取维度映射名称拼接的编码
     *
     * @param tagDimIds
     * @param dateType
     * @param srcDimIds
     * @return
     */
    private String getDimMapNameByPage(String tagDimIds, String dateType, String srcDimIds) {
        // Returns the number part of getMappingNumber, which matches the number format saved on
        // bcm_isdimmap records.
        return getMappingNumber(tagDimIds, dateType, srcDimIds).get("number");
    }

    /**
     * 根据Id获取维度映射编码
     *
     * @param id id
     * @return number
     */
    private String getDimMapNumberById(Long id) {
        // Reads the stored number of one bcm_isdimmap record; queryOne's result is used without a
        // null check.
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("bcm_isdimmap", "number", filter.toArray()).getString("number");
    }


    /**
     * 获取维度映射编码相同的方案ID
     *
     * @param schemeIds     方案Id
     * @param dimMapNumber  维度编码
     * @param mappedType    映射方式
     * @return 方案Ids
     */
    private List<Long> getDimMapSchemeIds(List<Long> schemeIds, String dimMapNumber, String mappedType) {
        // Returns one scheme id per matching mapping record, so a scheme can appear more than once
        // in the list.
        QFilter filter = new QFilter("scheme", "in", schemeIds);
        QFilter filterNumber = new QFilter("number", "=", dimMapNumber);
        // Schemes must match on both number and mapped type.
        QFilter filterMappedType = new QFilter("mappedtype", "=", mappedType);
        DynamicObjectCollection dyn = QueryServiceHelper.query("bcm_isdimmap", "scheme", new QFilter[]{filter, filterNumber, filterMappedType});
        return dyn.stream()
                .map(k -> k.getLong("scheme"))
                .collect(Collectors.toList());
    }


    /**
     * 获取页面数据对应的DTO信息
     *
     * @return 维度映射DTO列表
     */
    private List<DIMappingDTO> getDIMappingDTOs() {
        // A mapping id of 0 marks a row not yet saved, which checkDataModify turns into an add.
        // The inheritance scheme is taken by its id field, and its value decides whether it joins
        // the page signature.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        List<DIMappingDTO> diMappingTDOList = new ArrayList<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            DIMappingDTO dto = new DIMappingDTO();
            dto.setTagDimIds(dynamicObject.getString(TAG_DIM_IDS));
            dto.setSrcDimIds(dynamicObject.getString(SRC_DIM_IDS));
            dto.setTagDimDefValueIds(dynamicObject.getString(TAG_DIM_DEF_VALUE_IDS));
            dto.setPriority(dynamicObject.getInt(PRIORITY));
            dto.setMappingid(dynamicObject.getLong("dimmappingid"));
            dto.setDataType(dynamicObject.getString(DATATYPE));
            dto.setMappingType(dynamicObject.getString(MAPPED_TYPE));
            dto.setInheritanceScheme(dynamicObject.getLong("inheritancescheme_id"));
            diMappingTDOList.add(dto);
        }
        return diMappingTDOList;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The focused row is read before dispatch; the target and source cells share setDim, and
        // the default cell has its own picker.
        String item = ((Control) evt.getSource()).getKey();
        int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        switch (item) {
            case TAG_DIM:
            case SRC_DIM:
                setDim(currentRowIndex, item);
                break;
            case TAG_DIM_DEF_VALUE:
                //设置目标系统维度缺省值
                setTargDimDefValue(currentRowIndex);
                break;

            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        // Results go to the row that has focus when the dialog closes, and null return data from a
        // cancelled dialog is ignored. SET_DIM_MAP returns SelectDimDTOs, TAG_DIM_DEF_VALUE
        // returns SrcDimCommonModels, and SELECT_FIELD returns a serialized string that is turned
        // back into a DynamicObject.
        String actionId = cb.getActionId();
        int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (cb.getReturnData() != null) {
            if (SET_DIM_MAP.equals(actionId)) {
                List<SelectDimDTO> selectDimDTOList = (List<SelectDimDTO>) cb.getReturnData();
                //维度多选框回调
                closedCallBackDimMap(selectDimDTOList, currentRowIndex);
            } else if (TAG_DIM_DEF_VALUE.equals(actionId)) {
                List<SrcDimCommonModel> selectdimList = (List<SrcDimCommonModel>) cb.getReturnData();
                //目标维度默认值维度多选框回调
                closedCallBackTag(selectdimList, currentRowIndex);
            } else if (SELECT_FIELD.equals(actionId) && cb.getReturnData() != null) {
                //目标拓展字段回调
                DynamicObject field = (DynamicObject) deSerializedBytes((String) cb.getReturnData());
                closedCallBankExtFiled(field, currentRowIndex);
            }
        }
    }

    /**
     * 拓展字段回调处理，对页面信息同步
     *
     * @param field
     * @param currentRowIndex
     */
    private void closedCallBankExtFiled(DynamicObject field, int currentRowIndex) {
        // Fills the row with the chosen extension field's name, id and data type and makes it
        // SIMPLE; priority becomes editable when another default-free row already uses that field
        // id.
        if (field != null) {
            getModel().setValue(TAG_DIM, field.getString("name"), currentRowIndex);
            getModel().setValue(TAG_DIM_IDS, field.getString("id"), currentRowIndex);
            getModel().setValue(DATATYPE, field.getString("datatype"), currentRowIndex);
            getModel().setValue(MAPPED_TYPE, DimMappTypeEnum.SIMPLE.getCode(), currentRowIndex);
            String tagDimId = field.getString("id");
            //维度为一个，根据维度id获取
            setPriorityEnable(tagDimId, currentRowIndex);
        }

    }

    /**
     * 维度多选框回调
     *
     * @param selectDimDTOList 维度信息
     * @param currentRowIndex  操作行
     */
    private void closedCallBackDimMap(List<SelectDimDTO> selectDimDTOList, int currentRowIndex) {
        // The type on the first DTO tells which column was picked. Names are joined with
        // CAESURA_SIGN and ids with commas. For a target pick, a single id may enable priority and
        // the mapped type is derived from the id count. For a source pick, priority is checked
        // against the row's single target, if it has one. An empty list changes nothing.
        if (selectDimDTOList.size() > 0) {
            List<Map<String, String>> list = new ArrayList<>(selectDimDTOList.size());
            for (int i = 0; i < selectDimDTOList.size(); i++) {
                Map<String, String> map = new HashMap<>(16);
                SelectDimDTO selectDimDTO = selectDimDTOList.get(i);
                map.put(ID, selectDimDTO.getId());
                map.put(NUMBER, selectDimDTO.getNumber());
                map.put(NAME, selectDimDTO.getName());
                map.put(TYPE, selectDimDTO.getType());
                list.add(map);
            }
            // Despite its name, this list holds display names, not numbers.
            List<String> numbers = list.stream().map(v -> v.get(NAME)).collect(Collectors.toList());
            List<String> ids = list.stream().map(v -> v.get(ID)).collect(Collectors.toList());
            String type = selectDimDTOList.get(0).type;
            if (TAG_DIM.equals(type)) {
                if (ids.size() == 1) {//维度为一个，根据维度id获取
                    String id = ids.get(0);
                    setPriorityEnable(id, currentRowIndex);
                }
                setTargMappedType(currentRowIndex, ids);
                getModel().setValue(TAG_DIM, String.join(CAESURA_SIGN, numbers), currentRowIndex);
                getModel().setValue(TAG_DIM_IDS, String.join(",", ids), currentRowIndex);

            } else if (SRC_DIM.equals(type)) {
                if (getModel().getValue(TAG_DIM_IDS, currentRowIndex) != null) {
                    String id = getModel().getValue(TAG_DIM_IDS, currentRowIndex).toString();
                    if (StringUtils.isNotEmpty(id) && !id.contains(",")) {
                        setPriorityEnable(id, currentRowIndex);
                    }
                }
                setSrcMappedType(currentRowIndex);
                getModel().setValue(SRC_DIM, String.join(CAESURA_SIGN, numbers), currentRowIndex);
                getModel().setValue(SRC_DIM_IDS, String.join(",", ids), currentRowIndex);

            }
        }

    }

    /**
     * 设置目标映射类型
     * @param currentRowIndex
     * @param ids
     */
    private void setTargMappedType(int currentRowIndex, List<String> ids) {
        // One id makes the row SIMPLE when the type is empty or COMBO; other types such as SPECIAL
        // or TARGET_DEFAULT are kept. More than one id makes it COMBO unless it is SPECIAL.
        // Example: a SIMPLE row that picks two targets becomes COMBO. An empty list leaves the
        // type alone.
        if (ids.size() == 1) {
            if (getModel().getValue(MAPPED_TYPE, currentRowIndex) == null) {
                getModel().setValue(MAPPED_TYPE, DimMappTypeEnum.SIMPLE.getCode(), currentRowIndex);
            } else {
                if (getModel().getValue(MAPPED_TYPE, currentRowIndex).toString().equals(DimMappTypeEnum.COMBO.getCode())) {
                    getModel().setValue(MAPPED_TYPE, DimMappTypeEnum.SIMPLE.getCode(), currentRowIndex);
                }
            }
        } else if (ids.size() > 1) {
            if (getModel().getValue(MAPPED_TYPE, currentRowIndex) == null) {
                getModel().setValue(MAPPED_TYPE, DimMappTypeEnum.COMBO.getCode(), currentRowIndex);
            } else {
                String mappedType = getModel().getValue(MAPPED_TYPE, currentRowIndex).toString();
                if (!(mappedType.equals(DimMappTypeEnum.SPECIAL.getCode()))) {
                    getModel().setValue(MAPPED_TYPE, DimMappTypeEnum.COMBO.getCode(), currentRowIndex);
                }
            }
        }
    }

    /**
     * 设置组合映射或简单映射
     * @param currentRowIndex
     */
    private void setSrcMappedType(int currentRowIndex) {
        // With no type yet, a comma in the target ids gives COMBO and otherwise SIMPLE. With a
        // type set, SPECIAL and COMBO are kept and anything else becomes SIMPLE. openDimForm
        // refuses a source pick on rows that have defaults.
        if (getModel().getValue(MAPPED_TYPE, currentRowIndex) == null) {
            if (!(getModel().getValue(TAG_DIM_IDS) == null) && !(getModel().getValue(TAG_DIM_IDS) == "")) {
                if (getModel().getValue(TAG_DIM_IDS).toString().contains(",")) {
                    getModel().setValue(MAPPED_TYPE, DimMappTypeEnum.COMBO.getCode(), currentRowIndex);
                } else {
                    getModel().setValue(MAPPED_TYPE, DimMappTypeEnum.SIMPLE.getCode(), currentRowIndex);
                }
            }
        } else {
            String mappedType = getModel().getValue(MAPPED_TYPE, currentRowIndex).toString();
            //特殊映射或组合映射保持原映射类型
            if (!mappedType.equals(DimMappTypeEnum.SPECIAL.getCode()) && !mappedType.equals(DimMappTypeEnum.COMBO.getCode())) {
                getModel().setValue(MAPPED_TYPE, DimMappTypeEnum.SIMPLE.getCode(), currentRowIndex);
            }
        }
    }


    /**
     * 设置优先级是否为可编辑
     *
     * @param id              目标Id
     * @param currentRowIndex 目标操作行
     */
    private void setPriorityEnable(String id, int currentRowIndex) {
        // Only ever enables. When checkSameTagDim finds another default-free row with the same id,
        // every non-default row with that id gets an editable priority, and so does the current
        // row. Example: row 0 has target "5"; setting row 2 to "5" enables priority on both rows.
        if (checkSameTagDim(id, currentRowIndex)) {
            DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
            int i = 0;
            for (DynamicObject dynamicObject : entryEntity
            ) {
                if (id.equals(dynamicObject.getString(TAG_DIM_IDS))) {
                    if (!DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(dynamicObject.getString(MAPPED_TYPE))) {
                        this.getView().setEnable(Boolean.TRUE, i, PRIORITY);
                    }
                }
                i++;
            }
            this.getView().setEnable(Boolean.TRUE, currentRowIndex, PRIORITY);
        }
    }


    /**
     * 检查相同目标系统维度
     *
     * @param tagDimId
     * @param currentRowIndex
     * @return
     */
    private boolean checkSameTagDim(String tagDimId, int currentRowIndex) {
        // Builds a copy of the grid without the current row and collects the target ids of rows
        // without defaults. The match uses the exact string, so "5" does not match "5,6".
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        //去除掉当前行数据的dyn
        DynamicObjectCollection excludedCurrentRow =
                IntStream.range(0, entryEntity.size()).filter(index -> index != currentRowIndex)
                        .mapToObj(entryEntity::get)
                        .collect(DynamicObjectCollection::new, DataEntityCollection::add, DynamicObjectCollection::addAll);
        //获取目标缺省值为空的目标id集合
        List<String> tagIds = excludedCurrentRow.stream().filter(dyn -> StringUtils.isEmpty(dyn.getString(TAG_DIM_DEF_VALUE_IDS)))
                .map(dyn -> dyn.getString(TAG_DIM_IDS)).collect(Collectors.toList());
        if (tagIds.contains(tagDimId)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    /**
     * 目标维度默认值维度多选框回调
     *
     * @param selectdimList   维度信息
     * @param currentRowIndex 操作行
     */
    private void closedCallBackTag(List<SrcDimCommonModel> selectdimList, int currentRowIndex) {
        // Joins names and ids with plain commas, then marks the row TARGET_DEFAULT with priority 0
        // and the priority cell disabled, since default rows never take part in priority ordering.
        // Null or empty selections are ignored.
        if (selectdimList != null && selectdimList.size() > 0) {
            String ids = "";
            String names = "";
            int index = 0;

            for (SrcDimCommonModel selectDim : selectdimList) {
                String name = selectDim.getName();
                String id = selectDim.getId();
                if (index == 0) {
                    names = name;
                    ids = id;
                } else {
                    names = names + "," + name;
                    ids = ids + "," + id;
                }
                index++;
            }
            this.getModel().setValue(MAPPED_TYPE, DimMappTypeEnum.TARGET_DEFAULT.getCode(), currentRowIndex);
            this.getModel().setValue(TAG_DIM_DEF_VALUE, names, currentRowIndex);
            this.getModel().setValue(TAG_DIM_DEF_VALUE_IDS, ids, currentRowIndex);
            this.getModel().setValue(PRIORITY, 0, currentRowIndex);
            this.getView().setEnable(Boolean.FALSE, currentRowIndex, PRIORITY);
        }
    }


    /**
     * 设置目标系统默认值,拓展字段不存在目标缺省值,存在多个目标同样不会存在默认值
     *
     * @param currentRowIndex 当前行
     */
    private void setTargDimDefValue(int currentRowIndex) {
        // Opens the default member picker only when the row has a target, has a single target (no
        // CAESURA_SIGN in the names), is not an extension field, and has no source. Each failed
        // check shows its own error.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object value = getModel().getValue(TAG_DIM, currentRowIndex);
        if (value == null || value == "") {
            view.showErrorNotification(ResManager.loadKDString("请选择目标维度再进行默认值的设定。", "ISDimMappingAddPlugin_12", "fi-bcm-formplugin", new Object[0]));
        } else {
            if (value.toString().contains(CAESURA_SIGN)) {
                view.showErrorNotification(ResManager.loadKDString("目标维度存在多个，不允许设置默认值。", "DIDimMapListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Object datatype = getModel().getValue(DATATYPE, currentRowIndex);
            if (datatype != null && StringUtils.isNotEmpty(datatype.toString())) {
                view.showErrorNotification(ResManager.loadKDString("目标系统维度是拓展字段成员，不允许设置默认值。", "DIDimMapListPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Object srcValue = getModel().getValue(SRC_DIM_IDS, currentRowIndex);
            if (srcValue != null && srcValue != "") {
                view.showErrorNotification(ResManager.loadKDString("已设置源系统维度，不允许设置默认值。", "DIDimMapListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            String dimId = (String) getModel().getValue(TAG_DIM_IDS, currentRowIndex);
            DynamicObject tagDim = MemberReader.getDimensionDynById(LongUtil.toLong(dimId));
            // The target dimension is stored in the form's custom parameter dimDyn first, because
            // getDimDetailQFilter reads it back from there.
            view.getFormShowParameter().setCustomParam("dimDyn", tagDim);
            DynamicObject scheme = (DynamicObject) model.getValue(SCHEME);
            Long modelId = getSchemeModelId(scheme.getLong("id"));
            QFilter filters = getDimDetailQFilter(modelId, view);
            String entityName = getDimEntityName(tagDim.getLong("id"));
            //单选
            boolean isMulti = Boolean.FALSE;
            List<String> selectNumbers = getSelectNumbers(currentRowIndex, entityName);
            openMultiF7Select(filters.toArray(), entityName, isMulti, selectNumbers);
        }


    }

    /**
     * 获取目标系统缺省值维度编码列表
     *
     * @param focusRow   数据行
     * @param entityName 编码实体名称
     * @return 目标系统缺省值维度编码列表
     */
    private List<String> getSelectNumbers(int focusRow, String entityName) {
        // Turns the row's stored default ids into member numbers from the member entity, so the
        // picker receives numbers. Ids are trimmed before parsing, and the result follows query
        // order. Empty ids give an empty list.
        List<String> selectNumber = new ArrayList<>();
        String tagDimDefValueIDs = (String) getModel().getValue(TAG_DIM_DEF_VALUE_IDS, focusRow);
        if (StringUtils.isNotEmpty(tagDimDefValueIDs)) {
            List<String> tagDimDefValueIDsList = Arrays.asList(tagDimDefValueIDs.split(","));
            List<Long> tagDimDefValueIDsListLong = tagDimDefValueIDsList.stream().mapToLong(t -> Long.parseLong(t.trim())).boxed().collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", tagDimDefValueIDsListLong);
            QueryServiceHelper.query(entityName, "number", qFilter.toArray()).forEach(e -> selectNumber.add(e.getString("number")));
        }
        return selectNumber;
    }

    /**
     * 根据维度ID获取维度成员实体
     *
     * @param id
     * @return
     */
    public String getDimEntityName(Long id) {
        // Returns the dimension's membermodel, which names the entity its members live in, or null
        // when the dimension is not found.
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id, membermodel", new QFilter[] { new QFilter("id", "=", id) });
        if (queryOne != null) {
            return queryOne.getString("membermodel");
        }
        return null;
    }

    /**
     * Every branch keeps members of the model and dimension whose storage type is not SHARE. Audit
     * trail members must also have datasource '1', and process members are limited to a fixed list
     * of numbers. All other dimensions offer only leaf members (isleaf "1").
     */
    public QFilter getDimDetailQFilter(Long modelId, IFormView formView) {
        DynamicObject dim = (DynamicObject) formView.getFormShowParameter().getCustomParam("dimDyn");
        if (DimEntityNumEnum.AUDITTRIAL.getNumber().equalsIgnoreCase(dim.getString("number"))) {
            return QFilter.of("model = ? and dimension = ? and storagetype <> ? and (datasource = '1')", new Object[] { modelId, dim.getLong("id"), StorageTypeEnum.SHARE.index });
        } else if (DimEntityNumEnum.PROCESS.getNumber().equalsIgnoreCase(dim.getString("number"))) {
            return QFilter.of("model = ? and dimension = ? and storagetype <> ? and number in ('IRpt','EIRpt','CSTE','Process')", new Object[] { modelId, dim.getLong("id"), StorageTypeEnum.SHARE.index });
        } else {
            return QFilter.of("model = ? and dimension = ? and storagetype <> ?  and isleaf = ?", new Object[] { modelId, dim.getLong("id"), StorageTypeEnum.SHARE.index, "1" });
        }
    }


    /**
     * 获取方案所属体系
     *
     * @param schemeId 方案Id
     * @return model
     */
    private Long getSchemeModelId(Long schemeId) {
        // Reads the model of the scheme; add-path member lookups use this model id.
        QFBuilder qfBuilder = new QFBuilder("id", "=", schemeId);
        return QueryServiceHelper.queryOne("bcm_isscheme", "model", qfBuilder.toArray()).getLong("model");
    }


    /**
     * 根据过滤条件打开F7选择页面
     *
     * @param filters      F7过滤条件
     * @param entityName   实体名称
     * @param isMulti      是否是多选
     * @param selectNumber 选定的项目
     */
    private void openMultiF7Select(QFilter[] filters, String entityName, boolean isMulti, List<String> selectNumber) {
        // Opens the di_multiselect_f7 form as a modal. Filters and preselected numbers are passed
        // as serialized bytes, and the TAG_DIM_DEF_VALUE callback sends the result to
        // closedCallBackTag.
        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "di_multiselect_f7");
        FormShowParameter formShowParameter;
        formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("ismulti", String.valueOf(isMulti));
        formShowParameter.setCustomParam("entitynumber", entityName);
        formShowParameter.setCustomParam("filters", ObjectSerialUtil.toByteSerialized(filters));
        formShowParameter.setCustomParam("selectNumber", ObjectSerialUtil.toByteSerialized(selectNumber));
        formShowParameter.setCustomParam("parentClassName", "default_class");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCaption(ResManager.loadKDString("缺省值选择", "ISDimMappingAddPlugin_5", "fi-bcm-formplugin", new Object[0]));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, TAG_DIM_DEF_VALUE));
        getView().showForm(formShowParameter);
    }

    /**
     * 设置维度
     *
     * @param rowIndex 行号
     * @param type     目标系统维度或者源系统维度
     */
    private void setDim(int rowIndex, String type) {
        // The target column of an extension scheme opens the extension field picker, whose result
        // comes back through SELECT_FIELD. Every other case opens the dimension picker.
        Long schemeId = (Long) this.getModel().getValue("scheme_id");
        //存在拓展字段方案，打开拓展字段界面
        if (type.equals(TAG_DIM) && isExtendProduct(schemeId)) {
            openExtFieldForm(schemeId);
        } else {
            //维度多选框
            openDimForm(rowIndex, type, schemeId);
        }


    }

    private void openDimForm(int rowIndex, String type, Long schemeId) {

        // A target pick is refused while defaults exist, and the current target ids are passed in.
        // A source pick needs a target and no defaults. On extension schemes it becomes
        // single-select and is refused for dimensions that must use defaults. The result returns
        // through SET_DIM_MAP.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("di_setdimmapping");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", getModel().getValue("model_id").toString());
        param.setCustomParam(TYPE, type);
        // Becomes the ismulti parameter: multi-select unless this is a source pick on an extension
        // scheme.
        Boolean flag = Boolean.TRUE;
        //目标缺省值
        Object tagDefaultValue = getModel().getValue(TAG_DIM_DEF_VALUE_IDS, rowIndex);
        Object tagDimtValue = getModel().getValue(TAG_DIM_IDS, rowIndex);
        if (TAG_DIM.equals(type)) {//目标系统维度
            if (tagDefaultValue != null && tagDefaultValue != "") {//目标默认值不为空
                getView().showErrorNotification(ResManager.loadKDString("修改目标系统维度，请先清空目标默认值。", "DIDimMapListPlugin_8", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                param.setCaption(ResManager.loadKDString("设置目标系统维度", "DISetDimPlugin_8", "fi-bcm-formplugin", new Object[0]));
                param.setCustomParam(DIM_IDS, getModel().getValue(TAG_DIM_IDS, rowIndex));
            }
        } else if (SRC_DIM.equals(type)) {//源系统维度
            if (tagDimtValue == null || tagDimtValue == "") {
                getView().showErrorNotification(ResManager.loadKDString("请先设置目标系统维度，再进行源系统维度的设置。", "DIDimMapListPlugin_9", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                if (tagDefaultValue != null && tagDefaultValue != "") {
                    getView().showErrorNotification(ResManager.loadKDString("已设置目标缺省值，不允许设置源系统维度。", "DIDimMapListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                Boolean isExtend = isExtendProduct(schemeId);
                if (isExtend) {
                    flag = Boolean.FALSE;
                    String error = checkMustTagDefaultMember(rowIndex);
                    if (StringUtils.isNotEmpty(error)) {
                        getView().showErrorNotification(error);
                        return;
                    }
                }
                param.setCaption(ResManager.loadKDString("设置源系统维度", "DISetDimPlugin_9", "fi-bcm-formplugin", new Object[0]));
                param.setCustomParam(DIM_IDS, getModel().getValue(SRC_DIM_IDS, rowIndex));
                param.setCustomParam(SCHEME, getModel().getValue("scheme_id").toString());

            }
        }
        param.setCustomParam("ismulti", String.valueOf(flag));
        CloseCallBack closeCallBack = new CloseCallBack(this, SET_DIM_MAP);
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    /**
     * 必须维护目标缺省值信息的维度校验
     *
     * @param rowIndex
     * @return
     */
    private String checkMustTagDefaultMember(int rowIndex) {
        // Applies only to rows without a data type. When the target's number is in
        // MUST_TAG_DIM_DEF_LIST it returns an error naming the dimension; otherwise, or when the
        // dimension is not found, it returns "".
        Object dataType = getModel().getValue(DATATYPE, rowIndex);
        if (dataType == null || StringUtils.isEmpty(dataType.toString())) {//存在必须维护目标缺省值成员的只能是普通拓展维度
            //校验是否需要维护目标默认值成员
            Long tagDim = LongUtil.toLong(getModel().getValue(TAG_DIM_IDS, rowIndex));
            DynamicObject dim = MemberReader.getDimensionDynById(tagDim);
            if (dim != null && MUST_TAG_DIM_DEF_LIST.contains(dim.getString("number"))) {
                return String.format(ResManager.loadKDString("拓展维映射%s维度只能设置目标默认值。", "DISetDimPlugin_11", "fi-bcm-formplugin", new Object[0]), dim.getString("name"));
            }
        }
        return "";
    }

    /**
     * Opens the extension target field setting form for the scheme; closedCallBack receives the
     * chosen field as a serialized string.
     */
    private void openExtFieldForm(Long schemeId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_exttargfieldsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("scheme", schemeId);
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_FIELD);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * The grid is cleared before validate, so when the model or scheme is missing the grid stays
     * empty instead of keeping stale rows.
     */
    private void refreshEntity() {
        getModel().deleteEntryData(ENTRY_ENTITY);
        if (validate()) {
            DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
            schemeChanged(scheme.getLong("id"));
        }
    }

    /**
     * 页面填充数据
     */
    private void fillMappingData(Long schemeId) {
        // Queries the scheme's mappings and rebuilds the grid rows from them.
        DynamicObject[] dimMappings = queryDimMapping(schemeId);
        doFillMappingData(dimMappings);
    }

    /**
     * 查询方案下所有维度映射信息
     */
    public static DynamicObject[] queryDimMapping(Long schemeId) {
        // Static, sorted by sequence. SPECIAL mappings are left out unless the scheme's special
        // mapping status is on, the same rule used by getDBDimMapIds.
        QFBuilder filter = new QFBuilder("scheme", "=", schemeId);
        if (!DIIntegrationUtil.getSpecialMappingStatus(schemeId)) {
            //不查询特殊映射
            filter.add(MAPPED_TYPE, "!=", DimMappTypeEnum.SPECIAL.getCode());
        }
        return BusinessDataServiceHelper.load("bcm_isdimmap",
               "id, tagdimension, tagdimtype, tagbyfrom, srcdimension, srcdimtype, srcbyfrom, mappedtype, srcmemname, tagmemname, mappedtype,priority,tagmemb,issys,datatype,inheritancescheme",
                filter.toArray(), "sequence asc");
    }

    /**
     * 填充维度映射信息
     *
     * @param dimmappings d
     */
    private void doFillMappingData(DynamicObject[] dimmappings) {
        // A TARGET_DEFAULT record expands into one row per target entry, while any other record
        // gives one row. The rows replace the grid content, each row gets its priority state, and
        // updateView redraws the grid.
        List<DIMappingVO> datas = new ArrayList<>();
        for (DynamicObject dimmapping : dimmappings) {
            String dimType = dimmapping.getString(MAPPED_TYPE);
            if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(dimType)) {
                datas.addAll(this.generateTagVO(dimmapping));
            } else {
                datas.addAll(this.generateDefaultVO(dimmapping));
            }

        }
        int size = datas.size();
        //获取重复的目标维度列表
        List<String> tagdimIds = getRepeatTagDim(datas);
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        entryEntity.clear();
        for (int i = 0; i < size; i++) {
            DynamicObject addNew = entryEntity.addNew();
            DIMappingVO dvo = datas.get(i);
            addNew.set(TAG_DIM, dvo.getTagDim());
            addNew.set(TAG_DIM_IDS, dvo.getTagDimIds());
            addNew.set(TAG_DIM_DEF_VALUE, dvo.getTagDimDefValue());
            addNew.set(TAG_DIM_DEF_VALUE_IDS, dvo.getTagDimDefValueIds());
            addNew.set(SRC_DIM, dvo.getSrcDim());
            addNew.set("srcdimids", dvo.getSrcDimIds());
            addNew.set("dimmappingid", dvo.getMappingid());
            addNew.set(PRIORITY, dvo.getPriority());
            addNew.set("issys", dvo.getIssys());
            addNew.set(DATATYPE, dvo.getDataType());
            addNew.set(MAPPED_TYPE, dvo.getMappedType());
            // A non-zero inheritance scheme id is loaded into the row as the scheme object; null
            // or 0 clears the field.
            if (dvo.getInheritanceScheme() != null && dvo.getInheritanceScheme() != 0L) {
                addNew.set(INHERITANCE_SCHEME, DISchemeUtil.getSchemeById(dvo.getInheritanceScheme()));
            } else {
                addNew.set(INHERITANCE_SCHEME, null);
            }
            setPriorityEnable(tagdimIds, dvo, i);
        }
        this.getView().updateView(ENTRY_ENTITY);

    }

    /**
     * Unlike the String overload, this one also disables the cell, and it is used only while the
     * grid is being filled.
     */
    private void setPriorityEnable(List<String> tagdimIds, DIMappingVO dvo, int i) {
        if (!tagdimIds.contains(dvo.getTagDimIds()) || (StringUtils.isNotEmpty(dvo.getTagDimDefValueIds())) || ((DimMappTypeEnum.SPECIAL.getCode().equals(dvo.getMappedType())) || DimMappTypeEnum.COMBO.getCode().equals(dvo.getMappedType()))) {
            //目标维度不重复、已设缺省值、特殊或组合映射时，优先级置灰
            this.getView().setEnable(Boolean.FALSE, i, PRIORITY);
        } else {
            this.getView().setEnable(Boolean.TRUE, i, PRIORITY);

        }
    }

    /**
     * 获取重复的目标维度列表
     *
     * @param datas datas
     * @return 重复的id
     */
    private List<String> getRepeatTagDim(List<DIMappingVO> datas) {
        // Counts rows without defaults by their exact target ids string and returns those seen
        // more than once. SPECIAL and COMBO rows are counted here, and setPriorityEnable excludes
        // them on its own.
        List<String> tagDimIds = new ArrayList<>();
        Map<String, Integer> map = new HashMap<>();
        datas.stream().filter(dto -> StringUtils.isEmpty(dto.getTagDimDefValueIds())).forEach(dto -> {
            Integer integer = map.put(dto.getTagDimIds(), map.getOrDefault(dto.getTagDimIds(), 0) + 1);
        });
        Set<Map.Entry<String, Integer>> entrySet = map.entrySet();
        for (Map.Entry<String, Integer> s : entrySet
        ) {
            if (s.getValue() > 1) {
                tagDimIds.add(s.getKey());
            }
        }
        return tagDimIds;

    }

    /**
     * 目标系统缺省值
     *
     * @param dataEntity 单条数据
     * @return 维度映射vo
     */
    public List<DIMappingVO> generateTagVO(DynamicObject dataEntity) {
        // Gives one VO per target entry. They all share the record's id, priority, issys flag and
        // type, and carry that target's default names and ids joined by commas. No source, data
        // type or inheritance scheme is set.
        DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
        List<DIMappingVO> returnData = new ArrayList<>();
        for (DynamicObject tagDyn : tagDynCollection
        ) {
            DIMappingVO dvo = new DIMappingVO();
            String tagname = tagDyn.getDynamicObject("tagdimension").getString("name");
            dvo.setTagDim(tagname);
            dvo.setTagDimIds(tagDyn.getDynamicObject("tagdimension").getString("id"));
            dvo.setPriority(dataEntity.getInt(PRIORITY));
            dvo.setMappingid(dataEntity.getLong("id"));
            dvo.setIssys(dataEntity.getBoolean("issys"));
            dvo.setMappedType(dataEntity.getString(MAPPED_TYPE));
            DynamicObjectCollection tagDynDefCollection = tagDyn.getDynamicObjectCollection("isdimmaptargdefval");
            String defaultValue = "";
            String membids = "";
            int index = 0;
            for (DynamicObject tagDyndef : tagDynDefCollection
            ) {
                String name = tagDyndef.getString("tagmemname");
                String membid = tagDyndef.getString("tagmemb");
                if (index == 0) {
                    defaultValue = name;
                    membids = membid;
                } else {
                    defaultValue = defaultValue + "," + name;
                    membids = membids + "," + membid;
                }
                index++;
            }
            dvo.setTagDimDefValue(defaultValue);
            dvo.setTagDimDefValueIds(membids);
            returnData.add(dvo);

        }
        return returnData;
    }

    /**
     * 目标维度和源维度
     *
     * @param dataEntity d
     * @return list
     */
    public List<DIMappingVO> generateDefaultVO(DynamicObject dataEntity) {
        // Gives a single VO whose names are joined with CAESURA_SIGN and ids with commas, the same
        // format closedCallBackDimMap writes. The inheritance scheme is read from
        // inheritanceScheme_id.
        DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");

        List<DIMappingVO> returnData = new ArrayList<>();
        DIMappingVO dvo = new DIMappingVO();
        String srcname = getDimName(srcDynCollection, "srcdimension");
        String srcDimIds = getDimId(srcDynCollection, "srcdimension");
        String tagname = getDimName(tagDynCollection, "tagdimension");
        String tagDimIds = getDimId(tagDynCollection, "tagdimension");
        dvo.setSrcDim(srcname);
        dvo.setSrcDimIds(srcDimIds);
        dvo.setTagDim(tagname);
        dvo.setTagDimIds(tagDimIds);
        dvo.setPriority(dataEntity.getInt(PRIORITY));
        dvo.setMappingid(dataEntity.getLong("id"));
        dvo.setIssys(dataEntity.getBoolean("issys"));
        dvo.setDataType(dataEntity.getString(DATATYPE));
        dvo.setMappedType(dataEntity.getString(MAPPED_TYPE));
        dvo.setInheritanceScheme(dataEntity.getLong("inheritanceScheme_id"));
        returnData.add(dvo);
        return returnData;
    }


    /**
     * 拼装维度信息
     *
     * @param srcDynCollection 维度collect
     * @param columnName       维度
     * @return 多个维度名称使用顿号拼接
     */
    private String getDimName(DynamicObjectCollection srcDynCollection, String columnName) {
        String srcname = "";
        int size = srcDynCollection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject src = srcDynCollection.get(i);
            DynamicObject dynamicObject = src.getDynamicObject(columnName);
            if (dynamicObject != null) {
                String name = dynamicObject.getString("name");
                // No separator goes before the first name actually added, so a first child
                // without a dimension does not start the result with one.
                if ("".equals(srcname)) {
                    srcname = name;
                } else {
                    srcname = srcname + CAESURA_SIGN + name;
                }
            }

        }
        return srcname;
    }

    /**
     * 拼装各维度的Id
     *
     * @param srcDynCollection 维度集合
     * @param columnName       维度字段
     * @return 多个维度Id字符串使用逗号拼接
     */
    private String getDimId(DynamicObjectCollection srcDynCollection, String columnName) {
        // Ids are read as longs and written in decimal. Entries without a dimension are skipped,
        // and the separator depends on the entry's index.
        String srcId = "";
        int size = srcDynCollection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject src = srcDynCollection.get(i);
            DynamicObject dynamicObject = src.getDynamicObject(columnName);
            if (dynamicObject != null) {
                String id = Long.valueOf(dynamicObject.getLong("id")).toString();
                if (i == 0) {
                    srcId = id;
                } else {
                    srcId = srcId + "," + id;
                }
            }

        }
        return srcId;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case SCHEME: {
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                //未选择体系
                if (getModelId() == 0L) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
                    break;
                }
                // Choosing the same scheme again does not reload, so unsaved edits in the grid are
                // kept.
                if (newValue != null && !newValue.getPkValue().equals(oldValue == null ? null : oldValue.getPkValue())) {
                    schemeChanged(newValue.getLong("id"));
                    propertyChangedUse(SCHEME, newValue, false, false);
                }
                break;
            }
            case MODEL: {
                //切换体系时刷新分录
                DynamicObject newValueModel = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldValueModel = (DynamicObject) e.getChangeSet()[0].getOldValue();
                if (newValueModel != null && !newValueModel.getPkValue().equals(oldValueModel == null ? null : oldValueModel.getPkValue())) {
                    this.propertyChangedModelUse(Collections.emptyList());
                    refreshEntity();
                }
                break;
            }
            default:
                break;
        }



    }

    /**
     * 方案切换
     *
     * @param schemeId m
     */
    protected void schemeChanged(Long schemeId) {

        // Loads only when validate passes and the id is not 0. The grid is not cleared here, but
        // doFillMappingData empties the entry collection before adding rows.
        if (validate()) {
            if (schemeId != 0L) {
                fillMappingData(schemeId);
            }
        }
    }
}
