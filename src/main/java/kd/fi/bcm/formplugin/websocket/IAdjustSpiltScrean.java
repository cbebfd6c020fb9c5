/*
 * Lets a form plugin keep its main page id and its split-screen page id in the page cache under
 * two fixed keys. Implementers supply the view, the cache and the mode flag. The default methods
 * read, set or clear both ids, and saveChanges runs after every change.
 */
package kd.fi.bcm.formplugin.websocket;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public interface IAdjustSpiltScrean {
    public static final String PAGEID_SPILTSCREAN = "spiltscrean_pageId";
    public static final String PAGEID_MAINVIEW = "mainview_pageId";

    IFormView getView();

    IPageCache getPageCache();

    boolean isSpiltScreanModel();

    default String getMainPageId(){
        return getPageCache().get(PAGEID_MAINVIEW);
    }

    default String getSpiltScreanPageId(){
        return getPageCache().get(PAGEID_SPILTSCREAN);
    }

    default void setPageRelation(String mainPageId, String spiltScreanPageId){
        getPageCache().put(PAGEID_MAINVIEW, mainPageId);
        getPageCache().put(PAGEID_SPILTSCREAN, spiltScreanPageId);
        getPageCache().saveChanges();
    }

    default void clearSpiltPageRelation(){
        getPageCache().remove(PAGEID_MAINVIEW);
        getPageCache().remove(PAGEID_SPILTSCREAN);
        getPageCache().saveChanges();
    }
}
