/*
 * Defines what an export component provides: its main entity number, read from its
 * @TransferComponent annotation, any related main entities, and the record ids to export for each
 * full entity name.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.KDBizException;

public interface IModelOutputComponent {

    default String getMainEntityNumber() {
        // Because @TransferComponent is @Inherited, an annotation on a superclass also satisfies
        // this check. A class without one gets a business error.
        TransferComponent componentInfo = this.getClass().getAnnotation(TransferComponent.class);
        if (Objects.isNull(componentInfo)) {
            throw new KDBizException(String.format("class: %s requires @TransferComponent annotation.", getClass().getName()));
        }
        return componentInfo.entityNumber();
    }

    /**
     * 当前组件导出主表关联的其他实体列表
     *
     * @return 关联实体名列表
     */
    default List<String> listRelativeMainEntityNames() {
        // The default is an immutable empty list, so callers must not add to it.
        return Collections.EMPTY_LIST;
    }

    /**
     * 解析导出的记录，key为完整实体名，value是实体内的记录
     *
     * @param pkValues 当前实体需要导出哪些数据 可能是空
     * @return key 是带分录的完整实体名，value 是需要导出的id
     */
    Map<EntityName, Set<Object>> parseExportEntityRecords(Set<Object> pkValues);
}
