/*
 * Contract for getting a SpreadManager model and caching one for later gets.
 */
package kd.fi.bcm.formplugin.template.model;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 用于获取和缓存SpreadManager模型
 **/
public interface ISpreadModelSupplier {

    public SpreadManager getSpreadModel();

    public void cacheSpreadModel(final SpreadManager model);

}
