/*
 * Exports a consolidation model as serialized entity files and imports such files into a target
 * model, using one TransferContext shared by every component it creates. On export, parseModelData
 * keeps the enabled output component classes, builds each one by reflection and merges the primary
 * keys they report per EntityName. serializeAllModelData then drops filtered entities, writes one
 * file per entity and a model.meta index into a temp directory. On import, buildPkExchanger must
 * run first to produce the old-to-new key mapping that importModel needs. importModel then
 * rewrites keys and references, attaches entry rows to their parents, fills multi-basedata values
 * and saves. importModelOLAPData separately either restores the target cube from a file or
 * initializes an empty OLAP base.
 */
package kd.fi.bcm.formplugin.model.transfer.core.service;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferProgress;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.IModelOutputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.formplugin.model.transfer.core.TransferSerializeUtils;
import kd.fi.bcm.formplugin.model.transfer.core.TransferServiceVersionInfo;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AdjsettingInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AnalysiShelperInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AnalyticsSolutionInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AnnualAccountInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.AuthInfoInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.BizRuleAllProcessInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.BizRuleScopeInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CHKFormulaInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CarryMapInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CheckRecordInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CheckRecordLinkInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CheckRecordSumInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CheckTemplateInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CommonBillInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ConvertDiffentityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CurrencyInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.CustomProValueInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.DefaultValueInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.DimensionAccountInComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.DimensionMapInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.EntityMemTreeInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.EntryCvtCurrencyInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.EnumItemInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExchangeRateInComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtModelDimInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtModelFieldInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtendDataBusInputComponnet;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtendDataInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ExtendDataInvInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.FlowTaskInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.GuideMenuInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.InvSheetTtplEntrysInputComponnent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.InvchangeStatusInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.InvchangecaseInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.LinkAdjustMapInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.LinkageUserDefinedComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.MemberListInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.MemberPermInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ModelInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.OlapDataSourceInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.PageSelectInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.PapertemplateInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.PermClassEntityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RateCvtDiffInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RateCvtSetInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ReportDataCustSetingInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ReportEntityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustDataInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustQueryPlanInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.RptAdjustShareInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.ShieldRuleInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.SpecialRateInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.input.TemplateEntityInputComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.AnalysisHelperOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.BizruleOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.CHKFormulaOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.CheckrecordOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ConvertDiffOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ConvertSettingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.DataPermOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.DimensionOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ExchangeOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.ExtendsOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.FlowStepSettingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.GuideMenuOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.InvelimtemplateOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.InvestigateOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.LinkageMappingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.MemberPermOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.MergeControlOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.OtherSettingOutComponents;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.PaperTemplateOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.RptadjustOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.SystemConfigsOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.TaskSettingOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.components.output.TemplateOutComponent;

import org.apache.commons.io.FileUtils;

/**
 * 模型文件的导入导出服务类
 */
@TransferServiceVersionInfo(version = 1.0)
public class ModelTransferServiceImpl implements IModelTransferService {

    protected static final Set<Class<? extends IModelOutputComponent>> OUT_COMPONENTS = new HashSet<>(Arrays.asList(DimensionOutComponent.class,
            RptadjustOutComponent.class,
            CHKFormulaOutComponent.class,
            ConvertDiffOutComponent.class,
            FlowStepSettingOutComponent.class,
            SystemConfigsOutComponent.class,
            BizruleOutComponent.class,
            CheckrecordOutComponent.class,
            InvelimtemplateOutComponent.class,
            TemplateOutComponent.class,
            InvestigateOutComponent.class,
            ExchangeOutComponent.class,
            MemberPermOutComponent.class,
            DataPermOutComponent.class,
            OtherSettingOutComponents.class,
            LinkageMappingOutComponent.class,
            ConvertSettingOutComponent.class,
            GuideMenuOutComponent.class,
            TaskSettingOutComponent.class,
            ExtendsOutComponent.class,
            PaperTemplateOutComponent.class,
            MergeControlOutComponent.class,
            AnalysisHelperOutComponent.class));


    protected static final Set<Class<? extends CommonBillInputComponent>> IN_COMPONENTS = new HashSet<>(Arrays.asList(
            ModelInputComponent.class,
            DimensionAccountInComponent.class,
            OlapDataSourceInputComponent.class,
            AnalyticsSolutionInputComponent.class,
            MemberPermInputComponent.class,
            CurrencyInputComponent.class,
            EnumItemInputComponent.class,
            ShieldRuleInputComponent.class,
            PermClassEntityInputComponent.class,
            TemplateEntityInputComponent.class,
            LinkageUserDefinedComponent.class,
            ConvertDiffentityInputComponent.class,
            EntryCvtCurrencyInputComponent.class,
            RateCvtDiffInputComponent.class,
            RateCvtSetInputComponent.class,
            RptAdjustDataInputComponent.class,
            RptAdjustInputComponent.class,
            SpecialRateInputComponent.class,
            AnnualAccountInputComponent.class,
            PageSelectInputComponent.class,
            BizRuleAllProcessInputComponent.class,
            BizRuleScopeInputComponent.class,
            ReportDataCustSetingInputComponent.class,
            CheckTemplateInputComponent.class,
            InvchangeStatusInputComponent.class,
            GuideMenuInputComponent.class,
            ReportEntityInputComponent.class,
            MemberListInputComponent.class,
            RptAdjustQueryPlanInputComponent.class,
            AuthInfoInputComponent.class,
            RptAdjustShareInputComponent.class,
            CHKFormulaInputComponent.class,
            ExchangeRateInComponent.class,
            ExtModelFieldInputComponent.class,
            ExtModelDimInputComponent.class,
            ExtendDataInputComponent.class,
            ExtendDataBusInputComponnet.class,
            ExtendDataInvInputComponent.class,
            InvSheetTtplEntrysInputComponnent.class,
            DefaultValueInputComponent.class,
            PapertemplateInputComponent.class,
            EntityMemTreeInputComponent.class,
            AdjsettingInputComponent.class,
            InvchangecaseInputComponent.class,
            CarryMapInputComponent.class,
            FlowTaskInputComponent.class,
            LinkAdjustMapInputComponent.class,
            CheckRecordInputComponent.class,
            CheckRecordLinkInputComponent.class,
            CheckRecordSumInputComponent.class,
            DimensionMapInputComponent.class,
            AnalysiShelperInputComponent.class,
            CustomProValueInputComponent.class));


    /**
     * Main entity numbers accepted on import even though they lack the "bcm_" prefix.
     */
    protected static final Set<String> IN_ENTITIES_BD_LIST = new HashSet<>(Collections.singletonList("bd_currency"));

    /**
     * Main entity numbers skipped on import even when they pass the prefix check. Built from an
     * empty array, so that check rejects nothing as it stands.
     */
    protected static final Set<String> IN_ENTITIES_IGNORE_LIST = new HashSet<>(Arrays.asList(new String[0]));


    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelTransferServiceImpl.class);

    /**
     * Shared with every component created here. It supplies the model id, the selected entities
     * with their ids, the OLAP flag, the filter list and the serialize id.
     */
    protected TransferContext transferContext;

    public ModelTransferServiceImpl(TransferContext transferContext) {
        this.transferContext = transferContext;
    }


    /**
     * 解析模型数据
     */
    private Map<EntityName, Set<Object>> parseModelData(final long modelId) {
        // Zero or negative model ids are rejected with an IllegalArgumentException that carries no
        // message.
        if (modelId <= 0) {
            throw new IllegalArgumentException();
        }
        /**用于模型数据解析的主对象和分录主键索引集合 **/
        Map<EntityName, Set<Object>> entityNameIdMap = Collections.synchronizedMap(new HashMap<>(10));
        /**过滤掉未启用的上下文组件 **/

        Set<Class<? extends IModelOutputComponent>> effectiveOutComponents = OUT_COMPONENTS.stream()
                .filter(c -> {
                    // A component class without the annotation aborts the whole export rather than
                    // being skipped.
                    TransferComponent componentInfo = c.getAnnotation(TransferComponent.class);
                    if (Objects.isNull(componentInfo)) {
                        throw new KDBizException(String.format("class: %s requires @TransferComponent annotation.", c.getName()));
                    }
                    // Components whose driving entity has no metadata in this environment are
                    // dropped silently.
                    if (!EntityPropertyParseHelper.isExist(componentInfo.entityNumber())) {
                        return false;
                    }
                    // A component is kept when no entity selection was given, when it is not
                    // optional, or when its entity is selected. Example: with only bcm_a selected,
                    // an optional component for bcm_b is dropped, while a mandatory one for bcm_b
                    // stays.
                    boolean isEffective = CollectionUtils.isEmpty(transferContext.getTransferEntities())
                            || !componentInfo.isOptional()
                            || transferContext.getTransferEntities().containsKey(componentInfo.entityNumber());

                    // On top of that, components marked as only for data survive only when the
                    // context asks for OLAP data transfer.
                    return isEffective && (transferContext.isTransferOLAPData() || !componentInfo.isOnlyForData());
                }).collect(Collectors.toSet());

        // Logs the serialize id and the final component class list, so a missing export can be
        // traced to the filter above.
        LOG.info(String.format("model_transfer: %s effective output components: %s",
                this.transferContext.getTransferSerializeId(),
                effectiveOutComponents.stream().map(Class::getName).collect(Collectors.toList())));


        for (Class<? extends IModelOutputComponent> componentClazz : effectiveOutComponents) {
            // A new instance is built per export, sharing the transfer context.
            IModelOutputComponent component = createOutComponentInstance(componentClazz, transferContext);
            TransferComponent componentInfo = componentClazz.getAnnotation(TransferComponent.class);

            // Null means the component exports all of its records. A kept component whose entity
            // is not in the selection, such as a mandatory one, keeps null.
            Set<Object> filterIds = null;
            if (!CollectionUtils.isEmpty(transferContext.getTransferEntities())) {
                // 过滤数据只输出指定的部分数据
                if (transferContext.getTransferEntities().containsKey(componentInfo.entityNumber())) {
                    // The key was just checked, so the component receives exactly the ids selected
                    // for its entity.
                    filterIds = transferContext.getTransferEntities().getOrDefault(componentInfo.entityNumber(), Collections.EMPTY_SET);
                }
            }
            LOG.info(String.format("model_transfer: effectiveOutComponents: current component: %s", component));

            // Each component can report several EntityName keys, for example a bill and its
            // entries, each with a set of primary keys.
            Map<EntityName, Set<Object>> subResult = component.parseExportEntityRecords(filterIds);

            // Different components may report the same EntityName. Their key sets are unioned and
            // duplicates collapse. Example: {1,2} and {2,3} for one entity give {1,2,3}.
            for (Map.Entry<EntityName, Set<Object>> entry : subResult.entrySet()) {
                if (Objects.isNull(entityNameIdMap.get(entry.getKey()))) {
                    entityNameIdMap.put(entry.getKey(), new HashSet<>(10));
                }
                entityNameIdMap.get(entry.getKey()).addAll(entry.getValue());
            }
        }
        // The map stays mutable, which checkEntityNum relies on to remove keys.
        return entityNameIdMap;
    }

    @Override
    public File serializeAllModelData(String requestSerialId, IFormView view) {
        // The output folder sits in the JVM temp directory and is named from the request serial
        // id. Two requests with the same id therefore share a folder.
        File tempDir = FileUtils.getTempDirectory();
        File genDataDir = new File(tempDir, String.format("model_transfer_gen_%s", requestSerialId));
        try {
            // forceMkdir also creates missing parents and does not fail when the folder already
            // exists as a directory.
            FileUtils.forceMkdir(genDataDir);
        } catch (IOException e) {
            // A creation failure is wrapped into a KDBizException whose localized message includes
            // the folder path.
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(
                    String.format(ResManager.loadKDString("创建解压目录失败:“%s”。", "ModelTransferServiceImpl_0", "fi-bcm-formplugin", new Object[0]), genDataDir.getAbsolutePath())));
        }
        //执行导出
        Map<EntityName, Set<Object>> modelDataIndex = this.parseModelData(transferContext.getModelId());
        // Filtering must happen before writing, so removed entities get neither a data file nor an
        // entry in model.meta.
        checkEntityNum(modelDataIndex);
        //记录进度
        new ModelTransferProgress(10, ResManager.loadKDString("获取所有实体主键完成。", "ModelTransferProcessService_15", "fi-bcm-formplugin", new Object[0])).cache(view);

        // Each entity is serialized on its own, with start and duration logged per entity to find
        // slow ones.
        for (Map.Entry<EntityName, Set<Object>> entry : modelDataIndex.entrySet()) {
            LOG.info(String.format("model_transfer_serialize_file start: %s time %s", entry.getKey(), System.currentTimeMillis()));
            long sTick = System.currentTimeMillis();
            // The key set becomes an array, and the model id from the context is passed along with
            // each entity.
            TransferSerializeUtils.singleSerializeToFile(genDataDir, entry.getKey(), entry.getValue().toArray(new Object[0]), true, transferContext.getModelId());
            LOG.info(String.format("model_transfer_serialize_file success: %s cost %s", entry.getKey(), System.currentTimeMillis() - sTick));
        }

        // The meta file is written after the data files and lists exactly the entity names that
        // survived filtering.
        File metaFile = new File(genDataDir, "model.meta");
        TransferSerializeUtils.generateModelMetaFile(modelDataIndex.keySet(), metaFile);
        // The caller receives the folder itself, not an archive.
        return genDataDir;
    }


    /**
     * getConstructor only finds public constructors. A missing one becomes IllegalStateException.
     * A constructor that throws, or any instantiation failure, becomes IllegalArgumentException
     * wrapping the cause.
     */
    private IModelOutputComponent createOutComponentInstance(Class<? extends IModelOutputComponent> clazz, TransferContext context) {
        try {
            Constructor<?> constructor = clazz.getConstructor(TransferContext.class);
            try {
                return (IModelOutputComponent) constructor.newInstance(context);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new IllegalArgumentException(e);
            }
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }


    /**
     * Same reflective pattern as for output components, with the four-argument constructor. The
     * exchanger and the record list may be null or empty, depending on the caller.
     */
    private CommonBillInputComponent createInComponentInstance(Class<? extends CommonBillInputComponent> clazz, TransferContext context, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        try {
            Constructor<?> constructor = clazz.getConstructor(TransferContext.class, EntityName.class, PKExchanger.class, List.class);
            try {
                return (CommonBillInputComponent) constructor.newInstance(context, entityName, pkExchanger, billOrEntries);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                throw new IllegalArgumentException(e);
            }
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }


    @Override
    public PKExchanger buildPkExchanger(Map<EntityName, Set<String>> entityPkMap) {
        // Starts empty and is filled only from the components created below.
        PKExchanger pkExchanger = new PKExchanger();
        // No exchanger and no data are passed, so these components are built only to compute key
        // mappings and carry empty record lists.
        List<CommonBillInputComponent> inComInstances = getBindInputComponents(entityPkMap.keySet(), null, null);
        for (CommonBillInputComponent component : inComInstances) {
            EntityName entityName = component.getEntityName();
            // Each component maps the old keys of its own entity. Entities rejected by the prefix,
            // ignore or metadata checks contribute no mapping.
            pkExchanger.putAll(entityName, component.exchangePk(entityPkMap.get(entityName)));
        }
        return pkExchanger;
    }

    @Override
    public void importModel(Map<EntityName, List<DynamicObjWrap>> transferData, PKExchanger pkExchanger) {
        // Components that received no records are dropped, so every later step only touches
        // entities that carry data.
        List<CommonBillInputComponent> inComInstances = getBindInputComponents(transferData.keySet(), pkExchanger, transferData).stream()
                .filter(x -> !CollectionUtils.isEmpty(x.getBillOrEntries()))
                .collect(Collectors.toList());
        // Every component replaces its own keys in a full pass before any reference is rewritten.
        // A reference can then resolve to the new key of another entity, whatever order the
        // components are in.
        BatchProcessHelper.handle(inComInstances, x -> {
            x.updatePk();
            return null;
        }, 600);

        // Second pass: references to other records are rewritten first, then the remaining non-key
        // properties are updated.
        BatchProcessHelper.handle(inComInstances, x -> {
            x.updateEntityReferPK();
            x.updateEntityNonPKProps();
            return null;
        }, 600);

        // Indexes every imported record, bills and entries alike, by its new key as a string.
        // Collectors.toMap throws IllegalStateException if two records end up with the same new
        // key.
        Map<String, DynamicObject> allObj = inComInstances
                .stream()
                .flatMap(x -> x.getBillOrEntries().stream())
                .collect(Collectors.toMap(x -> x.getValue().getPkValue().toString(), DynamicObjWrap::getValue));

        // Entry rows are not saved by their own components. Each one is moved into its parent's
        // entry collection so it is saved with the parent.
        inComInstances.stream().filter(x -> x.getEntityName().isBillEntry()).forEach(x -> {
            for (DynamicObjWrap billOrEntry : x.getBillOrEntries()) {
                String oldParentPk = billOrEntry.getParentPk();
                // Describes this lookup by the entry entity, a pseudo property "_entryparent" and
                // the old parent key, which are passed on to the exchanger.
                RecordLocator recordLocator = new RecordLocator(x.getEntityName(), "_entryparent", oldParentPk);
                // Translates the old parent key using the parent entity name of this entry.
                Object newParentPk = pkExchanger.getNewPK(recordLocator, Optional.of(x.getEntityName().getParentEntityName()), oldParentPk, true);
                // The parent record must itself be part of this import, since it is looked up only
                // among the records indexed above.
                DynamicObject parentDy = allObj.get(newParentPk.toString());
                // Appended to the collection named by the entry name, so the row is stored as part
                // of the parent object.
                parentDy.getDynamicObjectCollection(x.getEntityName().getEntryName()).add(billOrEntry.getValue());
            }
        });


        // Multi-basedata properties are filled here because the referenced keys only become known
        // after the exchange.
        inComInstances.forEach(x -> {
            if (!CollectionUtils.isEmpty(x.getBillOrEntries())) {
                for (DynamicObjWrap billOrEntry : x.getBillOrEntries()) {
                    for (Map.Entry<MulBasedataProp, List<String>> entry : billOrEntry.getMulBasedataIds().entrySet()) {
                        MulBasedataProp prop = entry.getKey();
                        List<String> oldPks = entry.getValue();
                        String referBasedataType = prop.getComplexType().getName();
                        // The locator names the owning entity, the property and the record's new
                        // key for this lookup.
                        RecordLocator recordLocator = new RecordLocator(x.getEntityName(), prop.getName(), billOrEntry.getValue().getPkValue());
                        // Collecting into a set removes duplicates. Example: old keys [a, b] that
                        // both map to 5 yield a single item.
                        Set<Object> newPks = oldPks.stream().map(z -> pkExchanger.getNewPK(recordLocator,
                                Optional.of(new EntityName(referBasedataType)), z, true)).collect(Collectors.toSet());

                        // Each reference becomes a new item of the property's item type, holding
                        // the target key in fbasedataid_id.
                        IDataEntityType itemType = prop.getItemType();
                        for (Object newPk : newPks) {
                            DynamicObject item = (DynamicObject) itemType.createInstance();
                            // Each item gets a fresh global id as pkid, unrelated to any key in
                            // the source file.
                            long pkId = GlobalIdUtil.genGlobalLongId();
                            item.set("pkid", pkId);
                            item.set("fbasedataid_id", newPk);
                            billOrEntry.getValue().getDynamicObjectCollection(prop).add(item);
                        }
                    }

                }
            }

        });
        // Only non-entry components save, in ascending getSaveOrder, because the entries already
        // travel inside their parents.
        try {
            inComInstances.stream().filter(x -> !x.getEntityName().isBillEntry())
                    .sorted(Comparator.comparingInt(CommonBillInputComponent::getSaveOrder))
                    .forEach(CommonBillInputComponent::saveData);
        } catch (Throwable e) {
            // Any Throwable, including errors, is logged with its stack and rethrown as a
            // KDBizException carrying the message.
            LOG.error("model_transfer save data, error:" + e.getMessage(), e);
            throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("Failed to save data: " + e.getMessage()));
        }
    }

    @Override
    public void importModelOLAPData(TransferContext context, Optional<File> olapDataFile) {
        // The target model is found by the show number in the context and must exist for the steps
        // below.
        DynamicObject targetModelDy = QueryServiceHelper.queryOne("bcm_model", "id,number,shownumber,name,datasource.id datasource_id,islockmeasure"
                , new QFilter("shownumber", "=", context.getTargetModelShowNumber()).toArray());
        // The cube is addressed by the model's number, not by its show number.
        String targetCubeName = targetModelDy.getString("number");


        // When the model has islockmeasure set, lockCM034 is called with the model id before any
        // cube work.
        if (targetModelDy.getBoolean("islockmeasure")) {
            ConfigServiceHelper.lockCM034(targetModelDy.getLong("id"));
        }
        if (olapDataFile.isPresent()) {
            // A file that is present but missing on disk raises IllegalStateException before any
            // restore.
            Preconditions.checkState(olapDataFile.get().exists());
            long datasourceId = targetModelDy.getLong("datasource_id");
            // The cube is restored into the target model's own datasource. Its caption is then set
            // to the target model's name and show number.
            OlapServiceHelper.restoreCubeFromFile(targetCubeName, datasourceId, olapDataFile.get());
            String modelName = targetModelDy.getString("name");
            OlapServiceHelper.updateCubeCaption(targetCubeName, modelName, context.getTargetModelShowNumber());
            LOG.info(String.format("model_transfer restore cube %s on datasource %s success.",
                    targetCubeName, datasourceId));
        } else {
            // Without an OLAP file, a base OLAP structure is initialized for the target model
            // instead.
            ModelInitHelper.initOLAPBase(targetModelDy.getLong("id"));
        }
    }

    @Override
    public TransferContext getContext() {
        return transferContext;
    }

    /**
     * The registry of entity number to input class is rebuilt on every call from IN_COMPONENTS.
     */
    private List<CommonBillInputComponent> getBindInputComponents(Set<EntityName> entityNames, PKExchanger exchanger, Map<EntityName, List<DynamicObjWrap>> transferData) {
        Map<String, Class<? extends CommonBillInputComponent>> mainEntityComMap = new HashMap<>(entityNames.size());
        IN_COMPONENTS.stream().forEach(c -> {
            TransferComponent componentInfo = c.getAnnotation(TransferComponent.class);
            if (Objects.isNull(componentInfo)) {
                // As on export, an input class without @TransferComponent aborts the import.
                throw new KDBizException(String.format("class: %s requires @TransferComponent annotation.", c.getName()));
            }
            String mainEntityNumber = componentInfo.entityNumber();
            Class<? extends CommonBillInputComponent> comClass = mainEntityComMap.get(mainEntityNumber);
            if (comClass != null) {
                // Two input classes for one entity number would make the choice ambiguous, so the
                // import stops.
                throw new KDBizException(String.format("Both classes %s and %s is driver by the same entity number.", c.getName(), comClass.getName()));
            }
            mainEntityComMap.put(mainEntityNumber, c);
        });


        // An entity passes only if its main entity starts with "bcm_" or is listed in
        // IN_ENTITIES_BD_LIST, is not ignored, and has metadata. Example: bd_currency passes,
        // while any other non-bcm_ main entity is logged and dropped.
        return entityNames.stream().filter(entityName -> {
                    if (!entityName.getMainEntityName().startsWith("bcm_")
                            && !IN_ENTITIES_BD_LIST.contains(entityName.getMainEntityName())) {
                        LOG.info(String.format("model_transfer - Ignore main entity data %s for not starting with 'bcm' prefix. ",
                                entityName.getMainEntityName()));
                        return false;
                    }
                    if (IN_ENTITIES_IGNORE_LIST.contains(entityName.getMainEntityName())) {
                        LOG.info(String.format("model_transfer - Ignore main entity data %s for hit ignore list. ",
                                entityName.getMainEntityName()));
                        return false;
                    }
                    if (!EntityPropertyParseHelper.isExist(entityName.getMainEntityName())) {
                        LOG.info(String.format("model_transfer - Ignore main entity data %s for metadata is not exist. ",
                                entityName.getMainEntityName()));
                        return false;
                    }
                    return true;
                })
                .map(entityName -> {
                    // Lookup uses the main entity name, so an entry EntityName gets the same class
                    // as its bill. Entities without a dedicated class fall back to the generic
                    // CommonBillInputComponent.
                    Class<? extends CommonBillInputComponent> inComClazz = mainEntityComMap.getOrDefault(entityName.getMainEntityName(), CommonBillInputComponent.class);
                    LOG.info(String.format("model_transfer - select input component type: %s on entity: %s", inComClazz, entityName));
                    // Without transfer data, as when building the exchanger, every component gets
                    // an empty list.
                    List<DynamicObjWrap> billOrEntrys = Collections.EMPTY_LIST;
                    if (Objects.nonNull(transferData)) {
                        billOrEntrys = transferData.getOrDefault(entityName, Collections.EMPTY_LIST);
                    }
                    // One instance is created per EntityName, so a bill and each of its entries
                    // get separate components.
                    return createInComponentInstance(inComClazz, transferContext, entityName, exchanger, billOrEntrys);
                }).collect(Collectors.toList());
    }

    /**
     * 按上下文中配置的过滤实体编码，从待导出的索引中移除对应实体
     */
    protected void checkEntityNum(Map<EntityName, Set<Object>> modelDataIndex) {
        // The filter is a comma-separated list of main entity numbers.
        String filterEntityNums = this.transferContext.getFilterEntityNums();
        if (StringUtils.isNotEmpty(filterEntityNums)) {
            // Items are not trimmed. "bcm_a, bcm_b" yields " bcm_b", which matches nothing.
            List<String> entityNums = Arrays.asList(filterEntityNums.split(","));
            // Removal goes through the iterator so the key set can shrink while being walked.
            // Every EntityName whose main entity matches is removed, entries included.
            Iterator<EntityName> iterator = modelDataIndex.keySet().iterator();
            while (iterator.hasNext()) {
                EntityName entry = iterator.next();
                if (entityNums.contains(entry.getMainEntityName())) {
                    iterator.remove();
                }
            }
            // Filtering bcm_extenddata_bus additionally removes the key equal to
            // EntityName("bcm_intrreportentity"), even though that entity is not in the list
            // itself.
            if (entityNums.contains("bcm_extenddata_bus")) {
                modelDataIndex.remove(new EntityName("bcm_intrreportentity"));
            }
        }
    }
}
