/*
 * Contract pairing a page-cache getter with pushCache.
 */
package kd.fi.bcm.formplugin.template.model;

import kd.bos.form.IPageCache;

/**
 * 支持IPageCacheProxy
 **/
public interface ISupportPageCacheProxy {

    IPageCache getPageCache();

    void pushCache();

}
