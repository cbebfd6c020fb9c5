/*
 * Other settings component: it builds the list of miscellaneous model settings, such as business
 * rule catalogs, conversion settings, rate formulas, defined properties and internal transaction
 * types. Which adjustment catalog entity goes in depends on which entity exists in the metadata,
 * and no extra keys are added.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/***
 * 其他设置业务组件,  负责其他与模型有关的导入导出工作
 * 
 *
 */
@TransferComponent(entityNumber = "bcm_bizrulescatalog", isOptional = false)
public class OtherSettingOutComponents extends AbstractModelOutComponent {

    public OtherSettingOutComponents(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {
        // The list is rebuilt on each call; the capacity of 10 is only a starting size and grows
        // as entries are added.
        List<String> entities = new ArrayList<>(10);
        entities.add("bcm_bizrulescatalog");
        entities.add("bcm_bizrulecatalog");
        entities.add("bcm_adjustconvertset");
        entities.add("bcm_entrycvtcurrency");
        entities.add("bcm_ratecvtdiff");
        entities.add("bcm_ratecvtset");
        entities.add("bcm_rateformula");
        entities.add("bcm_definedproperty");
        entities.add("bcm_definedpropertyvalue");
        entities.add("bcm_annualaccount");
        entities.add("bcm_ajshareglobalsetting");
        // Only one catalog entity is added: bcm_adjustcatalog when it exists, otherwise
        // bcm_templatecatalog.
        if (EntityPropertyParseHelper.isExist("bcm_adjustcatalog")) {
            entities.add("bcm_adjustcatalog");
        }else {
            entities.add("bcm_templatecatalog");
        }
        entities.add("bcm_invchangetype");
        entities.add("bcm_invrelatype");
        entities.add("bcm_invsharecaseset");
        entities.add("bcm_invsharecase");
        entities.add("bcm_linkadjust_mapping");
        entities.add("bcm_invrelationset");
        return entities;
    }

}
