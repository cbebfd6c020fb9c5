package kd.fi.bcm.formplugin.cslscheme;

import kd.bos.form.control.events.RowClickEventListener;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 各实体的落地期间对应关系(主表单)
 */
public class EntityPeriodMapping extends AbstractBaseFormPlugin implements RowClickEventListener {
}
