package kd.fi.bcm.formplugin.computing;

import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 规则版本列表插件
 */
public class BizRuleVersionsPlugin extends AbstractBaseListPlugin{
}
