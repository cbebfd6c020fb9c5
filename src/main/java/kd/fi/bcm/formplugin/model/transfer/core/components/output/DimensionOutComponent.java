/*
 * Collects the primary keys of the records that go out with a model's dimensions and their
 * members. listRelativeMainEntityNames names the entities handled as main entities.
 * fillExtraEntityPks adds the model row, the model's data source, and, for each dimension of the
 * model, the member keys stored under that dimension's member entity. The member entity is looked
 * up in the metadata cache from the dimension's membermodel value. Account and entity member trees
 * also carry the keys of the part records their members point to, and filterPks decides which
 * dimensions keep their system members.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/***
 * 维度业务组件, 负责维度以及维度成员的导入导出工作
 * 
 *
 */
@TransferComponent(entityNumber = "bcm_dimension")
public class DimensionOutComponent extends AbstractModelOutComponent {

    public DimensionOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        return Arrays.asList("bcm_cslscheme", "bcm_icmembertree", "bcm_enumitem", "bcm_enumvalue",
                "bcm_definedpropertyvalue", "bcm_dimension", "bcm_entitymember",
                "bcm_accountmember", "bcm_accountscale", "bcm_fymember", "bcm_periodmember",
                "bcm_scenemember", "bcm_processmember", "bcm_currencymember",
                "bcm_audittrialmember", "bcm_changetypemember", "bcm_intercompanymember",
                "bcm_rulemember", "bcm_userdefinedmember", "bcm_datasortmember",
                "bcm_mycompanymember", "bcm_aggshieldrule", "bcm_aggshieldruledis",
                "bcm_defaultvalue", "bcm_aggshieldruledis",
                //扩展维
                "bcm_dimension_ext", "bcm_membofextend", "bcm_structofextend","bcm_dimcustompro_value");
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks,
            Map<EntityName, Set<Object>> basicEntityPks) {
        // Every entry is keyed by an EntityName; the model row is located by its own id, so its
        // set holds at most the current model's key.
        Map<EntityName, Set<Object>> result = new HashMap<>(8);
        result.put(new EntityName("bcm_model"),
                quickLoadAllPks("bcm_model", "id", Collections.singleton(this.context.getModelId())));

        // 模型的数据源数据单独导出
        long dataSourceId = QueryServiceHelper.queryOne("bcm_model", "datasource", new QFilter[]{new QFilter("id", "=", this.context.getModelId())}).getLong("datasource");
        Set<Object> dataSourceIds = new HashSet<>(16);
        dataSourceIds.add(dataSourceId);
        result.put(new EntityName("bcm_datasourceedit"), dataSourceIds);

        // 处理维度成员
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension", "id,number,membermodel", new QFilter("model.id", "=", this.context.getModelId()).toArray());
        // Each dimension's membermodel string names the entity that stores its members, so the
        // entity queried changes from one dimension to the next.
        for (DynamicObject dimensionDy : dimensions) {
            MainEntityType dimensionEntityType = EntityMetadataCache.getDataEntityType(dimensionDy.getString("membermodel"));
            EntityName entityName = new EntityName(dimensionEntityType.getName());
            QFBuilder filterBuilder = new QFBuilder();
            filterBuilder.add("model.id", "=", this.context.getModelId());
            // When filterPks has entries and this dimension is not among them, only members with
            // issysmember = 0 are kept. For example, with filterPks = {101}, dimension 101 exports
            // all its members and dimension 102 only its non-system ones. A null or empty
            // filterPks keeps every member of every dimension.
            if(!CollectionUtils.isEmpty(filterPks) && !filterPks.contains(dimensionDy.getLong("id"))){
                filterBuilder.add("issysmember", "=", 0);
            }
            // 特殊处理科目, 同时导出科目部件
            if ("bcm_accountmembertree".equals(dimensionEntityType.getName())) {
                // Account members are read together with accountpart.id, so a single pass fills
                // both the member set and the set of referenced part keys; duplicate part ids
                // collapse in the set.
                DataSet rows = QueryServiceHelper.queryDataSet("bcm", dimensionEntityType.getName(), "id,accountpart.id",
                        filterBuilder.toArray(), null);
                Set<Object> ids = new HashSet<>(16);
                Set<Object> partIds = new HashSet<>(16);
                while (rows.hasNext()) {
                    Row member = rows.next();
                    ids.add(member.getLong("id"));
                    partIds.add(member.getLong("accountpart.id"));
                }
                // The DataSet is closed once it has been fully read.
                rows.close();
                result.put(entityName, ids);
                result.put(new EntityName("bcm_structofaccountp"), partIds);
                // continue skips the generic query below, which would otherwise run again for this
                // entity and replace the set stored here.
                continue;
            }
            // 组织, 同时导出组织部件
            if ("bcm_entitymembertree".equals(dimensionEntityType.getName())) {
                // Entity members are handled like accounts, but the part key comes from
                // entitypart.id and is stored under bcm_entitymemberpart.
                DataSet rows = QueryServiceHelper.queryDataSet("bcm", dimensionEntityType.getName(), "id,entitypart.id",
                        filterBuilder.toArray(), null);
                Set<Object> ids = new HashSet<>(16);
                Set<Object> partIds = new HashSet<>(16);
                while (rows.hasNext()) {
                    Row member = rows.next();
                    ids.add(member.getLong("id"));
                    partIds.add(member.getLong("entitypart.id"));
                }
                rows.close();
                result.put(entityName, ids);
                result.put(new EntityName("bcm_entitymemberpart"), partIds);
                continue;
            }

            DataSet rows = QueryServiceHelper.queryDataSet("bcm", dimensionEntityType.getName(), "id",
                    filterBuilder.toArray(), null);
            Set<Object> memberIds = new HashSet<>(10);
            while (rows.hasNext()) {
                Row next = rows.next();
                memberIds.add(next.getLong("id"));
            }
            rows.close();
            // Only this generic path leaves out a dimension that has no members; the account and
            // entity branches above store their sets even when they are empty.
            if (!CollectionUtils.isEmpty(memberIds)) {
                result.put(entityName, memberIds);
            }

        }
        return result;
    }

}
