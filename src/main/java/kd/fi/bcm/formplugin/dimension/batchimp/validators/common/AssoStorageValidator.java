/*
 * Validates the associated storage member named on an imported dimension row. A row with no
 * associated member passes. Otherwise model parameter CM043 must be on, and the row must have
 * share or dynamic storage type, with share rows passing at once. For a dynamic row,
 * findMemInCache first searches the rows still waiting to import: a match registers a listener
 * with AssoImportSuccessSubscriber, and no match falls back to stored members under the row. For
 * account and user-defined member trees the candidate must also fit the row's data type, where
 * type 6 is resolved through the dimension's enum items and types 0 and 1 count as equal.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.event.AssoImportSuccessSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections.CollectionUtils;

public class AssoStorageValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // The entity type name of the row's extparent decides below whether data-type matching
        // applies; it applies only to bcm_accountmembertree and bcm_userdefinedmembertree.
        String entityName = ((DynamicObject) bill.getData().get("extparent")).getDynamicObjectType().getName();
        JSONObject data = bill.getData();
        String storagetype = data.getString("storagetype");
        String number = data.getString("number");
        // An empty value means the row names no associated member and skips every later check.
        String assoStorageNum = ImportHelper.getImportBillProp(bill, "assostoremem.number").toString();
        if (StringUtils.isEmpty(assoStorageNum)) {
            return Optional.empty();

        } else if (!ConfigServiceHelper.getBoolParam(ImportContextHolder.getModelId(), "CM043")) {
            // CM043 is checked before the storage type, so a share row still fails while the
            // parameter is off.
            return Optional.of(ImportMsgUtils.paramNoOpenOfCM043());

        } else if (StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
            return Optional.empty();
        } else if (!StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype)) {
            // Only dynamic rows get past this point to the member lookup.
            return Optional.of(ImportMsgUtils.onlyDynamicMemInput());

        }

        // The map carries code, msg and member: ERROR stops with its message, SUCCESS with a
        // member links to a waiting row, and anything else falls through to the stored-member
        // search.
        Map<String, Object> result = this.findMemInCache(number, assoStorageNum, entityName, data);
        String code = (String) result.get("code");
        if (ResultCodeEnum.ERROR.getCode().equals(code)) {
            return Optional.of(result.get("msg").toString());
        }
        ImportBillData assoCacheMem = (ImportBillData) result.get("member");
        if (ResultCodeEnum.SUCCESS.getCode().equals(code) && assoCacheMem != null) {
            // The associated member is still waiting in this batch, so no stored member is
            // attached here; the dependency is registered under this row's id and the associated
            // number instead.
            AssoImportSuccessSubscriber.addDependCtrlOrgListener(RowDataExtUtil.getId(bill), assoStorageNum, bill);

        } else {
            //没找到关联记忆体，直接去DB里面找
            List<DynamicObject> dynamicObjects = PersistProxy.instance.listMemberByFilter(x -> {
                String assoLongnumber = x.getString("longnumber");
                String longnumber = data.getString("longnumber");
                // Keeps stored members whose longnumber contains the row's longnumber plus '!':
                // for a row A!B, the member A!B!C matches but A!BC does not.
                return assoLongnumber.contains(longnumber + '!');
            });
            if (!CollectionUtils.isNotEmpty(dynamicObjects)) {
                return Optional.of(ImportMsgUtils.notExistOfAssoMem());

            }
            // Candidates must carry the associated number, be leaves, and have neither label nor
            // dynamic storage type.
            List<DynamicObject> assoDys = dynamicObjects.stream()
                    .filter(x -> assoStorageNum.equals(x.getString("number")))
                    .filter(x -> x.getBoolean("isleaf"))
                    .filter(x -> !StorageTypeEnum.LABEL.getOIndex().equals(x.getString("storagetype")))
                    .filter(x -> !StorageTypeEnum.DYNAMIC.getOIndex().equals(x.getString("storagetype")))
                    .collect(Collectors.toList());
            DynamicObject dynamicObject = null;
            if ("bcm_accountmembertree".equals(entityName) || "bcm_userdefinedmembertree".equals(entityName)) {
                //校验非枚举成员的数据类型是否一致
                String datatype = data.getString("datatype");
                // Datatype 6 is replaced by the datatype of the row's enum item before comparing.
                // "-1" from that lookup means the dimension has no enum item of that name.
                if ("6".equals(datatype)) {
                    String enumDatatype = this.queryDatatypeOfEnum(data);
                    if ("-1".equals(enumDatatype)) {
                        return Optional.of(ImportMsgUtils.notExistEnumOfMem());
                    }
                    datatype = enumDatatype;
                }
                // null here means no candidate has a data type compatible with the row.
                dynamicObject = this.filterDatatypeOfMem(assoDys, datatype);

            } else {
                //不是科目自定义维度的时候不用校验，直接传递
                if (assoDys.size() > 0) {
                    dynamicObject = assoDys.get(0);
                }

            }
            if (dynamicObject == null) {
                return Optional.of(ImportMsgUtils.notExistOfAssoMem());

            }
            // Attaches the chosen stored member to the row through RowDataExtUtil.
            RowDataExtUtil.addAssoDy(bill, dynamicObject);

        }

        return Optional.empty();
    }


    /**
     * Searches ImportContextHolder's waiting rows for a row whose longnumber contains number+'!'
     * but not assoStorageNum+'!', whose number equals assoStorageNum, and whose storage type is
     * neither label nor dynamic. It returns CLASS_NOT_FOUND_EXCEPTION when nothing fits, ERROR
     * only when the row names an unknown enum item, and SUCCESS with the member otherwise.
     */
    private Map<String, Object> findMemInCache(String number, String assoStorageNum, String entityName, JSONObject data) {
        Map<String, Object> result = new HashMap<>(16);
        List<ImportBillData> assoCacheMems = ImportContextHolder.getAllWaitingImportData().stream()
                .filter(x -> StringUtils.isNotEmpty(x.getData().getString("longnumber")) &&
                        !x.getData().getString("longnumber").contains(assoStorageNum + '!'))
                .filter(x -> StringUtils.isNotEmpty(x.getData().getString("longnumber")) &&
                        x.getData().getString("longnumber").contains(number + '!'))
                .filter(x -> assoStorageNum.equals(ImportHelper.getImportBillProp(x, "number").toString()))
                .filter(x -> !StorageTypeEnum.LABEL.getOIndex().equals(x.getData().getString("storagetype")))
                .filter(x -> !StorageTypeEnum.DYNAMIC.getOIndex().equals(x.getData().getString("storagetype")))
                .collect(Collectors.toList());

        if (!CollectionUtils.isNotEmpty(assoCacheMems)) {
            result.put("code", ResultCodeEnum.CLASS_NOT_FOUND_EXCEPTION.getCode());
            result.put("msg", ImportMsgUtils.notExistSuitOfAssoMem());
            result.put("member", null);
            return result;
        } else if ("bcm_accountmembertree".equals(entityName) || "bcm_userdefinedmembertree".equals(entityName)) {
            //校验非枚举成员的数据类型是否一致
            String datatype = data.getString("datatype");
            // An unknown enum item is reported as ERROR, so validate stops without searching
            // stored members.
            if ("6".equals(datatype)) {
                String enumDatatype = this.queryDatatypeOfEnum(data);
                if ("-1".equals(enumDatatype)) {
                    result.put("msg", ImportMsgUtils.notExistEnumOfMem());
                    result.put("code", ResultCodeEnum.ERROR.getCode());
                    result.put("member", null);
                    return result;
                }
                datatype = enumDatatype;
            }
            ImportBillData importBillData = this.filterDatatypeOfCacheMem(assoCacheMems, datatype);
            if (importBillData == null) {
                // A waiting match with the wrong data type counts as not found, so validate still
                // goes on to try stored members.
                result.put("msg", ImportMsgUtils.notExistSuitOfAssoMem());
                result.put("code", ResultCodeEnum.CLASS_NOT_FOUND_EXCEPTION.getCode());
                result.put("member", null);
                return result;
            }
            result.put("msg", "");
            result.put("code", ResultCodeEnum.SUCCESS.getCode());
            result.put("member", importBillData);
            return result;

        } else {
            result.put("msg", "");
            result.put("code", ResultCodeEnum.SUCCESS.getCode());
            // Other dimensions take the first waiting match without any type check.
            result.put("member", assoCacheMems.get(0));
            return result;

        }
    }

    /**
     * Returns the first waiting row whose data type fits. Waiting rows hold the type as a
     * DataTypeEnum name, which is mapped back to its index first; a name with no enum constant
     * ends the whole search with null, even when later rows would fit.
     */
    private ImportBillData filterDatatypeOfCacheMem(List<ImportBillData> assoCacheMems, String datatype) {
        for (ImportBillData assoCacheMem : assoCacheMems) {
            //校验非枚举成员的数据类型是否一致
            String assoMemDt = assoCacheMem.getData().getString("datatype");
            assoMemDt = this.setCodeValueReverse(assoMemDt);
            if ("-1".equals(assoMemDt)) {
                return null;
            }

            if ("6".equals(assoMemDt)) {
                // A type-6 row is compared by its enum item's datatype; when the item's name is
                // not among the dimension's enum items, the value stays 6.
                String enumName = ((JSONObject) assoCacheMem.getData().get("enumitem")).getString("name");
                Map<Object, DynamicObject> enumDts = this.queryAllEnumOfDim();
                Optional<DynamicObject> enumitem = enumDts.values().stream()
                        .filter(y -> enumName.equals(y.getString("name"))).findFirst();
                if (enumitem.isPresent()) {
                    assoMemDt = enumitem.get().getString("datatype");
                }
            }
            //0,1视为同一种数据类型
            if (("0".equals(datatype) || "1".equals(datatype)) && ("0".equals(assoMemDt) || "1".equals(assoMemDt))) {
                return assoCacheMem;
            }
            if (datatype.equals(assoMemDt)) {
                return assoCacheMem;
            }
        }
        return null;
    }

    /**
     * Maps a DataTypeEnum name to its getOIndex() string, or returns "-1" when no constant has
     * that name.
     */
    private String setCodeValueReverse(String assoMemDt) {
        for (DataTypeEnum value : DataTypeEnum.values()) {
            if (value.getName().equals(assoMemDt)) {
                return value.getOIndex();
            }
        }
        return "-1";
    }

    /**
     * Stored members already hold the index code, so no name mapping is needed here; returns the
     * first fitting candidate or null. Example: a row of type 1 accepts a candidate of type 0, and
     * a type-6 candidate whose enum item has type 2 is accepted by a row of type 2.
     */
    private DynamicObject filterDatatypeOfMem(List<DynamicObject> assoMems, String datatype) {
        for (DynamicObject assoMem : assoMems) {
            //校验非枚举成员的数据类型是否一致
            String assoMemDt = assoMem.getString("datatype");
            if ("6".equals(assoMemDt)) {
                String enumName = assoMem.getString("enumitem.name");
                Map<Object, DynamicObject> enumDts = this.queryAllEnumOfDim();
                Optional<DynamicObject> enumitem = enumDts.values().stream()
                        .filter(y -> enumName.equals(y.getString("name"))).findFirst();
                if (enumitem.isPresent()) {
                    assoMemDt = enumitem.get().getString("datatype");
                }
            }
            //0,1视为同一种数据类型
            if ((("0".equals(datatype) || "1".equals(datatype)) && ("0".equals(assoMemDt) || "1".equals(assoMemDt)))) {
                return assoMem;
            }
            if (datatype != null && datatype.equals(assoMemDt)) {
                return assoMem;
            }
        }
        return null;
    }

    /**
     * Returns the datatype of the enum item named on the row, or "-1" when the dimension has no
     * enum item of that name.
     */
    private String queryDatatypeOfEnum(JSONObject data) {
        String enumName = ((JSONObject) data.get("enumitem")).getString("name");
        Map<Object, DynamicObject> datatypeDys = this.queryAllEnumOfDim();
        if (datatypeDys.size() > 0) {
            Optional<DynamicObject> enumitem = datatypeDys.values().stream()
                    .filter(x -> enumName.equals(x.getString("name"))).findFirst();
            return enumitem.map(x -> x.getString("datatype")).orElse("-1");
        }
        return "-1";
    }

    /**
     * Loads the name and datatype of every bcm_enumitem in the importing model and dimension, with
     * their ids resolved from the numbers in the import context; the filters call it again for
     * each enum-typed candidate.
     */
    private Map<Object, DynamicObject> queryAllEnumOfDim() {
        String dimNum = ImportContextHolder.getImportContext().getImportDimension().getString("number");
        String modelNum = ImportContextHolder.getImportContext().getImportModel().getString("number");
        Long modelId = MemberReader.findModelIdByNum(modelNum);
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension", "=", dimensionId);
        return BusinessDataServiceHelper.loadFromCache("bcm_enumitem", "name, datatype", qf.toArray());
    }

}
