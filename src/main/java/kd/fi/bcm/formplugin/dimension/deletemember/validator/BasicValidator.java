/*
 * Applies the basic deletion rules to the selected members of the tree named by the context's
 * entity id, and returns the first matching error text or empty when none applies. The my-company
 * tree is refused outright. For other trees it queries the selected members and checks each
 * against rules chosen by tree: level-1 members, system members, built-in numbers, members used by
 * organisations, rate-view members and sequence members. For the organisation tree under a
 * non-legal view it finally checks that no stored parent would be left without children.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * 删除成员校验器
 *
 */
public class BasicValidator extends AbstractDeleteMemberValidator {

    public BasicValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        String entityName = ctx.getEntityId();
        // My-company members are refused before any query, whatever members are selected.
        if("bcm_mycompanymembertree".equals(entityName)){
            return Optional.of(ResManager.loadKDString("我方组织成员不可删除，请删除相应的组织成员。","DimensionDisplayList_153", SYSTEM_TYPE , new Object[0]));
        }
        //查询出要删除成员的相关信息
        String selectFields = "number,level,issysmember,longnumber,name,parent,parent.number,parent.storagetype";
        List<Long> memberIds = ctx.getSelectMemberIds();
        QFilter[] filters = {new QFilter("id","in", memberIds)};
        // An empty or null result skips every rule and returns empty.
        DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, selectFields, filters);
        // Model filter shared by the currency and internal-company lookups below.
        QFilter mFilter = new QFilter("model","=",ctx.getModelId());
        if (dcs != null && dcs.size() >0){
            for (DynamicObject dc : dcs) {
                String number = dc.getString("number");
                String parentNumber = dc.getString("parent.number");
                String name = dc.getString("name");
                int systemMember = dc.getInt("issysmember");
                int level = dc.getInt("level");

                // Level-1 members are refused in every tree, before any tree-specific rule.
                if(level == 1){
                    return Optional.of(ResManager.loadKDString("不可删除预置成员。","DimensionDisplayList_151", SYSTEM_TYPE , new Object[0]));
                }

                //不能删除通过组织属性生成的成员
                if(systemMember == 9 && "bcm_processmembertree".equals(entityName)){
                    return Optional.of(String.format(ResManager.loadKDString("“%s”是通过组织属性生成的，不能被删除。","DimensionDisplayList_152", SYSTEM_TYPE , new Object[0]),name));
                }
                //币种成员是否被引用
                if("bcm_currencymembertree".equals(entityName)){
                    //内置币种
                    if("OC".equals(number)){
                        return Optional.of(ResManager.loadKDString("不可删除预置成员。","DimensionDisplayList_151", SYSTEM_TYPE , new Object[0]));
                    }

                    // A currency that an organisation of the same model still uses as its currency
                    // cannot be removed.
                    QFilter filter = new QFilter("currency.number","=",number);
                    if(QueryServiceHelper.exists("bcm_entitymembertree",new QFilter[]{ mFilter, filter })){
                        return Optional.of(String.format(ResManager.loadKDString("“%s”已被组织使用，不能被删除。","DimensionDisplayList_208", SYSTEM_TYPE , new Object[0]),name));
                    }
                }
                //组织下汇率组织视图
                if("bcm_entitymembertree".equals(entityName)){
                    if("RateEntity".equals(parentNumber)){
                        return Optional.of(ResManager.loadKDString("汇率组织视图不可删除成员，请前往汇率管理删除。","DimensionDisplayList_41",SYSTEM_TYPE, new Object[0]));
                    }
                }
                //年初自定义汇率
                if("bcm_accountmembertree".equals(entityName)){
                    // Only numbers with other text around the marker are refused. For
                    // BOYUserdefinedRate itself the remaining length is 0 and the rule passes,
                    // while BOYUserdefinedRate1 leaves 1 and is refused.
                    if (number.contains("BOYUserdefinedRate")){
                        int i = number.replace("BOYUserdefinedRate", "").length();
                        if (i > 0){
                            return Optional.of(ResManager.loadKDString("年初自定义汇率不允许直接删除，需要通过自定义汇率联动删除。","DimensionDisplayList_150",SYSTEM_TYPE, new Object[0]));
                        }
                    }
                }
                //数据来源维度的预置成员
                if("bcm_datasortmembertree".equals(entityName)){
                    // The comparison ignores case, so actual or DSNONE are refused as well.
                    if("Actual".equalsIgnoreCase(number) || "DSNone".equalsIgnoreCase(number)){
                        return Optional.of(ResManager.loadKDString("不可删除预置成员。","DimensionDisplayList_151", SYSTEM_TYPE , new Object[0]));
                    }
                }
                //内部公司
                if ("bcm_icmembertree".equals(entityName)){
                    // Only internal-company members whose number also exists in the model's Entity
                    // dimension are checked further.
                    if (IDNumberTreeNode.NotFoundTreeNode != MemberReader.findMemberByNumber(ctx.getModelNum(), DimEntityNumEnum.ENTITY.getNumber(), number)){
                        QFilter nFilter = new QFilter("number", "=", number);
                        nFilter.and(new QFilter("storagetype", "!=",StorageTypeEnum.SHARE.index));
                        QFilter filter = new QFilter("isinnerorg", "=", "1");
                        filter.or(new QFilter("entitypart.isouterorg","=","1"));
                        // Refused when a non-shared organisation of the model with this number is
                        // flagged as an inner organisation or as an outer organisation.
                        if (QueryServiceHelper.exists("bcm_entitymembertree",new QFilter[]{mFilter,nFilter,filter})){
                            return Optional.of(ResManager.loadKDString("已与组织关联，不允许删除。","DimensionDisplayList_156", SYSTEM_TYPE , new Object[0]));
                        }
                    }
                }
                //自定义维度
                if ("bcm_userdefinedmembertree".equals(entityName)){
                    // The rule looks at the parent: a member is refused when its parent
                    // user-defined member has isseq set.
                    Long parent = dc.getLong("parent");
                    //序号成员不允许删除
                    if (QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter[]{new QFilter("id", "=", parent),new QFilter("isseq", "=", true)})){
                        return Optional.of(ResManager.loadKDString("自定义维度下的序号不允许删除。","DimensionDisplayList_149",SYSTEM_TYPE, new Object[0]));
                    }
                }
                //判断是否是预置成员
                if (systemMember == 1){
                    // System members (issysmember 1) are refused in every tree except account and
                    // rule. In those two trees only the listed built-in numbers are refused, and
                    // other system members fall through.
                    switch (entityName){
                        case "bcm_accountmembertree":
                            if ("ExchangeRate".equals(number) || "ExchangeRate".equals(parentNumber)){
                                return Optional.of(ResManager.loadKDString("不可删除预置成员。","DimensionDisplayList_151", SYSTEM_TYPE , new Object[0]));
                            }
                            break;
                        case "bcm_rulemembertree":
                            if ("MultiGAAP".equals(number) || "MGNone".equals(number)){
                                return Optional.of(ResManager.loadKDString("不可删除预置成员。","DimensionDisplayList_151", SYSTEM_TYPE , new Object[0]));
                            }
                            break;
                        default:
                            return Optional.of(ResManager.loadKDString("不可删除预置成员。","DimensionDisplayList_151", SYSTEM_TYPE , new Object[0]));
                    }

                }
            }
            //非法定视图下，删除成员后不能使存储类型为存储的母组织变为明细成员
            if("bcm_entitymembertree".equals(entityName) && ctx.getSchemeId()!=0L){
                // Runs only after every selected member has passed the rules above, and only for
                // the organisation tree with a non-zero scheme.
                DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(ctx.getSchemeId(),"bcm_cslscheme");
                if(scheme != null){
                    boolean islegalorgview = scheme.getBoolean("islegalorgview");
                    if(!islegalorgview){
                        //找到全部父级,没在当前列表中的且为存储类型
                        Set<Long> parentIds = dcs.stream()
                                .filter(d->!memberIds.contains(d.getLong("parent")) && StorageTypeEnum.STORAGE.index.equals(d.getString("parent.storagetype")))
                                .mapToLong(m->m.getLong("parent")).boxed().collect(Collectors.toSet());
                        // parentIds holds parents outside the selection whose storage type is
                        // STORAGE. Selected parents are left out because they are deleted too.
                        QFilter qModel = new QFilter("model", "=", ctx.getModelId());
                        QFilter qDimension = new QFilter("dimension", "=", ctx.getDimensionId());
                        QFilter qMembers = new QFilter("id", "not in", memberIds);
                        // For example, if stored parent P has children A and B and both are
                        // selected, no child outside the selection remains, the query finds
                        // nothing and the deletion is refused. Selecting only A leaves B, so the
                        // deletion passes.
                        for (long parent : parentIds) {
                            QFilter qParent = new QFilter("parent", "=", parent);
                            if (!QueryServiceHelper.exists(entityName, new QFilter[]{qModel, qDimension, qParent, qMembers})) {
                                return Optional.of(ResManager.loadKDString("非法定视图不允许删除成员后产生存储类型为存储的明细成员。","DimensionDisplayList_198", SYSTEM_TYPE, new Object[0]));
                            }
                        }
                    }
                }
            }
        }

        // Reached when no rule matched any member.
        return Optional.empty();
    }
}
