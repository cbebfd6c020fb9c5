/*
 * Offers maintenance tools: three debug flags that are loaded from and saved through
 * DebugServiceHelper, and five buttons that each clear a different cache. The form is filled in
 * afterCreateNewData, and the flags are written only when the toolbar's confirm item is clicked.
 * Each button reads its own input field and throws a business exception with a message when that
 * input is empty or cannot be resolved. Otherwise it clears the matching cache and shows a success
 * notice.
 */
package kd.fi.bcm.formplugin.debug;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.DebugSwitcher;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DebugSwitcherPlugin extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
        addClickListeners("btn_localcache", "btn_redisclear","btn_tmpldispenseclear","btn_entitydataclear","btn_tmplmodelcacheclear");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The checkboxes start from the currently saved flags, so pressing confirm without changes
        // writes the same values back.
        DebugSwitcher ds = DebugServiceHelper.getDebugSwitcher();
        this.getModel().setValue("invelim_switcher",ds.isDebug_InvElim());
        this.getModel().setValue("log_switcher",ds.isDebug_Log());
        this.getModel().setValue("sql_switcher",ds.isDebugDML());
        
        ComboEdit combo = (ComboEdit) getControl("cachetype");
        List<ComboItem> items = new ArrayList<>(10);
        for (CacheTypeEnum item : CacheTypeEnum.values()) {
          // The enum name is both caption and value, which lets click rebuild the constant with
          // CacheTypeEnum.valueOf.
          items.add(new ComboItem(new LocaleString(item.name()), item.name()));
        }
        combo.setComboItems(items);
    }


    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opkey = evt.getItemKey();
        if ("confirm".equals(opkey)) {
            // A fresh switcher is filled from the three checkboxes, so the saved flags follow what
            // is on screen rather than any earlier state.
            DebugSwitcher ds = new DebugSwitcher();
            ds.setDebug_InvElim(this.getModel().getDataEntity().getBoolean("invelim_switcher"));
            ds.setDebug_Log(this.getModel().getDataEntity().getBoolean("log_switcher"));
            ds.setDebugDML(this.getModel().getDataEntity().getBoolean("sql_switcher"));
            
            DebugServiceHelper.saveDebugSwitcher(ds);
            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功","DebugSwitcherPlugin_0","fi-bcm-formplugin",new Object[0]));
        }
    }
    
    
    
    @Override
    public void click(EventObject evt) {
      String opkey = ((Control) evt.getSource()).getKey();
      if ("btn_localcache".equals(opkey)) {
        String cacheType = this.getModel().getDataEntity().getString("cachetype");
        if (StringUtils.isNotEmpty(cacheType)) {
          // valueOf succeeds because the combo values are enum names; an empty choice is rejected
          // in the else branch.
          MQMessagePublisherServiceHelper.publishClearAllCacheByType(CacheTypeEnum.valueOf(cacheType));
        } else {
          throw new KDBizException(
              ResManager.loadKDString("缓存类型不能为空","DebugSwitcherPlugin_1","fi-bcm-formplugin",new Object[0]));
        }
      } else if ("btn_redisclear".equals(opkey)) {
        String key = this.getModel().getDataEntity().getString("txt_key");
        if (StringUtils.isNotEmpty(key)) {
          // The word all, in any letter case, clears the whole app cache; any other text is
          // removed as a single key.
          if ("all".equalsIgnoreCase(key))
            AppCacheServiceHelper.clear();
          else
            AppCacheServiceHelper.remove(key);
        } else {
          throw new KDBizException(ResManager.loadKDString("请填写key。","DebugSwitcherPlugin_2","fi-bcm-formplugin",new Object[0]));
        }
      } else if ("btn_entitydataclear".equals(opkey)) {
        String key = this.getModel().getDataEntity().getString("txt_tablekey");
        if (StringUtils.isNotEmpty(key)) {
          // The key is trimmed before lookup, so stray spaces around an entity number do not cause
          // the not-found error.
          IDataEntityType dt = EntityMetadataCache.getDataEntityType(key.trim());
          if (dt == null)
            throw new KDBizException(String.format(
                ResManager.loadKDString("根据编码[%s]找不到具体的实体","DebugSwitcherPlugin_3","fi-bcm-formplugin",new Object[0]),
                key));
          DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
          cacheManager.removeByDt();
        } else {
          throw new KDBizException(ResManager.loadKDString("请填写key。","DebugSwitcherPlugin_2","fi-bcm-formplugin",new Object[0]));
        }

      } else if ("btn_tmpldispenseclear".equals(opkey)) {
        // Each row of the model collection wraps the chosen model under fbasedataid. Both a null
        // value and an empty collection are rejected.
        if (this.getModel().getValue("model") == null || this.getModel().getDataEntity().getDynamicObjectCollection("model").isEmpty()) {
          throw new KDBizException(ResManager.loadKDString("体系不能为空","DebugSwitcherPlugin_4","fi-bcm-formplugin",new Object[0]));
        }

        DynamicObjectCollection models = this.getModel().getDataEntity().getDynamicObjectCollection("model");

        for (DynamicObject model : models) {
          // The template dispense cache is removed per model, by model number.
          AppCacheServiceHelper
              .removeTemplateDispenseCache(model.getDynamicObject("fbasedataid").getString("number"));
        }

      } else if ("btn_tmplmodelcacheclear".equals(opkey)) {
        if (this.getModel().getValue("model4template") == null || this.getModel().getDataEntity().getDynamicObjectCollection("model4template").isEmpty()) {
          throw new KDBizException(ResManager.loadKDString("体系不能为空","DebugSwitcherPlugin_4","fi-bcm-formplugin",new Object[0]));
        }

        DynamicObjectCollection models = this.getModel().getDataEntity().getDynamicObjectCollection("model4template");
        for (DynamicObject model : models) {
          // Template cache entries are removed by template id, so each model's template ids are
          // queried and removed one by one; a model with no templates removes nothing.
          DynamicObjectCollection tmpls = QueryServiceHelper.query("bcm_templateentity",
              "id",
              new QFilter("model", "=",model.getDynamicObject("fbasedataid").getLong("id")).toArray());
            
          for (DynamicObject d : tmpls)
            AppCacheServiceHelper.remove(d.getString("id"));
        }
      }
      // Every button that gets past its checks ends here, so one success message covers all five.
      this.getView().showSuccessNotification(ResManager.loadKDString("清理成功","DebugSwitcherPlugin_5","fi-bcm-formplugin",new Object[0]));
    }

}
