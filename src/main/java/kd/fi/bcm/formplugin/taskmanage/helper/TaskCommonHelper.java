/*
 * Opens the task-template pages of a consolidation model and hands them their parameters. Modal
 * dialogs (basic info, report-template picker) report back to the calling plugin through a close
 * callback keyed by an action id. Tab pages (template list, per-template settings) are reused when
 * a page with the same id is already open. The user-task info list opens either as a floating form
 * or as a client slide panel. The slide panel's parameters go through a session-keyed app-cache
 * entry: openUsertaskinfolistBySlide writes it, and getUsertaskListParam reads it once, copies
 * part of it into the page cache for getParentPageId, and deletes it. The helpers also turn a
 * done/total pair into a 0–20 progress step and caption columns with dimension titles.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListColumn;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;

public class TaskCommonHelper {

	// 新增基本信息
	public static void openNew(AbstractFormPlugin plugin, String actionId, Long modelId, boolean isDefault) {
		// Opens the basic-info form for a new template as a modal child of the plugin's view; on
		// close the result comes back to the plugin under actionId.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_tasktemplate");
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
		formShowParameter.setCustomParam("default", isDefault);
		formShowParameter.setParentPageId(plugin.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		formShowParameter.setCaption(ResManager.loadKDString("基本信息", "TaskCommonHelper_5", "fi-bcm-formplugin"));
		plugin.getView().showForm(formShowParameter);
	}

	public static void openEdit(AbstractFormPlugin plugin, String actionId, Object pkId, Long modelId) {
		// Loads the same basic-info form as a bill by pkId in edit status; unlike openNew it
		// passes no "default" flag.
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("bcm_tasktemplate");
		formShowParameter.setPkId(pkId);
		formShowParameter.setStatus(OperationStatus.EDIT);
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
		formShowParameter.setParentPageId(plugin.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
		formShowParameter.setCaption(ResManager.loadKDString("基本信息", "TaskCommonHelper_5", "fi-bcm-formplugin"));
		plugin.getView().showForm(formShowParameter);
    }

    /**
     * The list page id is read from this view's custom params, which openSettingPage fills in; if
     * absent nothing is opened.
     */
    public static void openList(IFormView formView, Long modelId) {
        String pageId = (String) formView.getFormShowParameter().getCustomParam("bcm_tasktemplatelist_pageid");
        if (StringUtils.isEmpty(pageId)) {
            return;
        }

        // An already open list tab is brought to front instead of opening a second copy.
        if (activatePage(formView, pageId)) {
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // Reopening under the remembered page id lets later calls find the page again through
        // activatePage.
        formShowParameter.setPageId(pageId);
        formShowParameter.setFormId("bcm_tasktemplatelist");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        openTabPage(formView, formShowParameter, formView.getParentView());

    }

	public static void openSettingPage(IFormView formView, Long modelId, Long taskTemplateId, String taskTemplateName) {
		// The page id concatenates this view's page id with the template id, e.g. "p1" and 42 give
		// "p142", so each template gets one settings tab per list page.
		String pageId = formView.getPageId() + taskTemplateId;
		if(activatePage(formView, pageId))  return;
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setPageId(pageId);
		formShowParameter.setFormId("bcm_tasktemplateconfig");
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
		formShowParameter.setCustomParam("taskTemplateId", taskTemplateId);
		// Passing this page id lets the settings page return to this list through openList.
		formShowParameter.setCustomParam("bcm_tasktemplatelist_pageid",formView.getPageId());
        formShowParameter.setCaption(String.format(ResManager.loadKDString("任务模板设置-%s", "TaskCommonHelper_3", "fi-bcm-formplugin"), taskTemplateName));
		openTabPage(formView, formShowParameter, formView.getParentView());
	}

    /**
     * Looks the page up in the main view, falling back to the parent view; returns false when
     * neither view exists or the page is not open, telling the caller to open it.
     */
    private static boolean activatePage(IFormView formView, String pageId) {
		IFormView mainPageView = formView.getMainView();

		IFormView view = mainPageView != null ? mainPageView : formView.getParentView();

		if (view != null && view.getView(pageId) != null) {
			IFormView page = view.getView(pageId);
            page.activate();
            // The activation is sent through the calling view's response so the client acts on it.
            formView.sendFormAction(page);
            return true;
		}

        return false;
	}

	public static void openTabPage(IFormView formView, FormShowParameter formShowParameter, IFormView parentView) {
		// Any show type already set is overridden: the form always opens as a new tab in the
		// "_submaintab_" container.
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
		// Without a parent the calling view shows the tab itself.
		if (null == parentView) {
			formView.showForm(formShowParameter);
		} else {
			formShowParameter.setParentPageId(parentView.getPageId());
			formShowParameter.setParentFormId(parentView.getEntityId());
			parentView.showForm(formShowParameter);
			// The form is shown by the parent view, so the parent's pending actions are sent
			// through the calling view's response.
			formView.sendFormAction(parentView);
		}
	}

    public static void openReportTemplate(AbstractFormPlugin plugin, String actionId, Long modelId,
                                          List<String> templateNumbers, List<Long> sceneIds, boolean iscycletable, boolean readonly,
                                          Map<String, Long> f7IdMap) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tasktpl_acttplf7");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("rows", templateNumbers);
        formShowParameter.setCustomParam("pagememberids", sceneIds);
        formShowParameter.setCustomParam("iscycletable", iscycletable);
        formShowParameter.setCustomParam("readonly", readonly);
        // The map is only set when given, so the picker sees no "f7IdMap" parameter rather than a
        // null one.
        if (null != f7IdMap) {
            formShowParameter.setCustomParam("f7IdMap", f7IdMap);
        }
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        formShowParameter.setCaption(ResManager.loadKDString("报表模板", "TaskCommonHelper_2", "fi-bcm-formplugin"));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * @param formView 父页面
     * @param pageId pageid
     * @param modelId 模型
     * @param usertaskId 用户任务
     * @param activityId 报表填报活动
     */
    public static void openUsertaskinfolist(IFormView formView, String pageId, Long modelId,
            Long usertaskId, Long activityId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		// The caller chooses the page id, so it controls whether repeated opens target the same
		// page.
		formShowParameter.setPageId(pageId);
		formShowParameter.setFormId("bcm_usertaskinfolist");
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
		formShowParameter.setCustomParam("usertaskId", usertaskId);
		formShowParameter.setCustomParam("activityId", activityId);
		formShowParameter.setParentPageId(formView.getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
        formView.showForm(formShowParameter);
	}

    public static void openUsertaskinfolistBySlide(IFormView formView, Long modelId, Long usertaskId,
            Long activityId, Long orgId) {

        // Parameters travel through the app cache because the slide panel is opened by client
        // actions that carry only the form id; the entry is read back by getUsertaskListParam.
        Map<String, Object> params = new HashMap<>(4);
        params.put("usertaskId", usertaskId);
        params.put("activityId", activityId);
        params.put("orgId", orgId);
        params.put("parentPageId", formView.getPageId());
        params.put("appId", formView.getFormShowParameter().getAppId());
        params.put("KEY_MODEL_ID", modelId);

        // 放入缓存
        AppCacheServiceHelper.put(getUsertaskListParamKey(), JacksonUtils.toJson(params), 300);
        // 设置滑动弹窗 组件bcm_usertaskinfolist
        String formId = "bcm_usertaskinfolist";

        // The slide form is configured first (slides from the right, offset 10 on the right), then
        // "showSlideBill" shows it by the same form id.
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>(4);
        map.put("direction", "right");
        map.put("formId", formId);
        map.put("offsetInAllDC", new HashMap<String, Integer>(4) {
            {
                put("right", 10);
            }
        });
        proxy.addAction("setSlideBillFormId", map);

        Map<String, Object> slideParams = new HashMap<>(1);
        slideParams.put("formId", formId);
        proxy.addAction("showSlideBill", slideParams);

    }

    public static void closeUsertaskinfolistBySlide(IFormView formView) {

        // Closes the panel by sending the same "showSlideBill" action with show set to false.
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        Map<String, Object> closeParams = new HashMap<>(2);
        closeParams.put("formId", "bcm_usertaskinfolist");
        closeParams.put("show", Boolean.FALSE);
        proxy.addAction("showSlideBill", closeParams);
    }

    public static String getUsertaskListParamKey() {
        // The writer and the reader both use this key, so they must run in the same global
        // session.
        return "bcm_usertaskinfolist_" + RequestContext.get().getGlobalSessionId();
    }

    public static Tuple<Long, Long, Long> getUsertaskListParam(IPageCache pageCache) {
        // The entry is read once: it is removed below, and a later call falls through to the (0,
        // 0, 0) result.
        String seria = AppCacheServiceHelper.getString(getUsertaskListParamKey());
        if (StringUtils.isNotEmpty(seria)) {
            Map<String, Object> params = JacksonUtils.fromJson(seria, Map.class);
            // parentPageId, appId and the model id are kept in the page cache because the
            // app-cache entry is gone after this call.
            pageCache.put("parentPageId", String.valueOf(params.get("parentPageId")));
            pageCache.put("appId", String.valueOf(params.get("appId")));
            pageCache.put("KEY_MODEL_ID", String.valueOf(params.get("KEY_MODEL_ID")));
            AppCacheServiceHelper.remove(getUsertaskListParamKey());
            return Tuple.create(Long.valueOf(String.valueOf(params.get("usertaskId"))),
                    Long.valueOf(String.valueOf(params.get("activityId"))),
                    LongUtil.toLong(params.get("orgId")));
        }

        // No cached entry yields all-zero ids.
        return Tuple.create(0L, 0L, 0L);
    }

    public static String getParentPageId(IPageCache pageCache) {
        // Returns null until getUsertaskListParam has stored a cache entry for this page.
        return pageCache.get("parentPageId");
    }

    /**
     * Maps done (p1) of total (p2) to a step from 0 to 20, one step per 5 percent. Zero in either
     * value gives "0", and equal values give 20. Any other pair is clamped to 1..19, so partial
     * progress never shows as empty or full.
     */
    public static String convertProgress(Pair<Integer, Integer> num) {
        int percent;
        int progressValue = 0;
        if (num.p1 == 0 || num.p2 == 0) {
            return String.valueOf(progressValue);
        }
        if (num.p1.intValue() == num.p2.intValue()) {
            progressValue = 20;
        } else {
            // Integer division truncates the percent first: 1 of 3 gives 33.
            percent = num.p1 * 100 / num.p2;
            int remainder = percent % 5;
            // A remainder of 0–2 rounds down and 3–4 rounds up: 33 has remainder 3, so ceil(6.6) =
            // 7.
            if (remainder < 3) {
                progressValue = BigDecimal.valueOf(Math.floor(percent / 5d)).intValue();
            } else {
                progressValue = BigDecimal.valueOf(Math.ceil(percent / 5d)).intValue();
            }
            // 1 of 100 gives percent 1 and floor 0, which is raised to 1.
            if (progressValue == 0) {
                progressValue++;
            }
            // 99 of 100 gives remainder 4 and ceil(19.8) = 20, which is lowered to 19.
            if (progressValue == 20) {
                progressValue--;
            }
        }
        return String.valueOf(progressValue);
    }

    public static String getSceneTitle(Long modelId) {
        // The scenario caption wraps the model's scenario dimension title in the localized "适用%s"
        // pattern.
        return String.format(ResManager.loadKDString("适用%s", "TaskCommonHelper_4", "fi-bcm-formplugin"),
                TaskCardHelper.getDimTitle(modelId, "scenario"));
    }

    public static void setColumnDimName(IFormView formView, Long modelId, String colKey, String dimKey) {
		// Only list columns and text fields get the caption; a missing control or any other
		// control type is left untouched.
		Object column = formView.getControl(colKey);
		if (null == column) {
			return;
		}
		String columnCaption = Objects.equals(dimKey, "scenario") ? TaskCommonHelper.getSceneTitle(modelId)
				: TaskCardHelper.getDimTitle(modelId, dimKey);
		if (column instanceof ListColumn) {
			((ListColumn) column).setCaption(new LocaleString(columnCaption));
		}
		if (column instanceof TextEdit) {
			((TextEdit) column).setCaption(new LocaleString(columnCaption));
		}
	}

	public static void setColumnDimNumAndName(IFormView formView, Long modelId, String[] colKeys, String dimKey) {
		// The dimension title is looked up even when neither control exists. colKeys must have at
		// least two entries: index 0 is the number column and index 1 is the name column.
		String dimName = TaskCardHelper.getDimTitle(modelId, dimKey);
		Object number = formView.getControl(colKeys[0]);
		Object name = formView.getControl(colKeys[1]);
		if (null != number) {
			// Captions take the form "<dimension>编码" for the number column and "<dimension>名称" for
			// the name column.
			LocaleString numberL = new LocaleString(
					String.format(ResManager.loadKDString("%s编码", "TaskCommonHelper_6", "fi-bcm-formplugin"), dimName));
			if (number instanceof ListColumn) {
				((ListColumn) number).setCaption(numberL);
			}
			if (number instanceof TextEdit) {
				((TextEdit) number).setCaption(numberL);
			}
		}
		if (null != name) {
			LocaleString nameL = new LocaleString(
					String.format(ResManager.loadKDString("%s名称", "TaskCommonHelper_7", "fi-bcm-formplugin"), dimName));
			if (name instanceof ListColumn) {
				((ListColumn) name).setCaption(nameL);
			}
			if (name instanceof TextEdit) {
				((TextEdit) name).setCaption(nameL);
			}
		}
	}

}
