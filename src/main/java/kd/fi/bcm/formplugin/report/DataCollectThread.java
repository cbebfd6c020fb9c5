/*
 * Runs one batch data collection for a template and organization and reports its outcome through
 * the page cache named by pageId. It first marks progress 50 and zeroes the success, failure and
 * tip counts, then calls DataCollectUtil.doCollect. On success it stores the resulting spread
 * manager as JSON under "sm" together with the context's counts. On failure it saves a log record
 * and stores the original spread manager with one failure. In both paths progress 100 is written
 * last, after "sm" and the counts are already in place.
 */
package kd.fi.bcm.formplugin.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

class DataCollectThread<V> implements Runnable {
  /**
   * Progress value kept as text: "50" while collecting, "100" once results or the failure counts
   * are stored.
   */
  protected static final String CACHEKEY_PROGRESS = "datacollect_progress";
  private Long templateId;
  private Long orgId;
  private String modelnumber;
  private Long modelId;
  private Map<String, String> mapViewPoint;
  private boolean hasdim;
  private SpreadManager sm;
  private String pageId;
  private static final String SUCCUNUMS="succnums";
  private static final String FAILNUMS="failnums";
  private static final String TIPNUMS="tipnums";

  public DataCollectThread(Long templateId, Long orgId, String modelnumber, Long modelId, Map<String, String> mapViewPoint,
                           boolean hasdim, SpreadManager sm,String pageId) {
    this.templateId = templateId;
    this.orgId = orgId;
    this.modelnumber = modelnumber;
    this.modelId = modelId;
    this.mapViewPoint = mapViewPoint;
    this.hasdim = hasdim;
    this.sm = sm;
    this.pageId=pageId;
  }


  @Override
  public void run() {
    // A page cache bound to pageId lets this runnable write to the originating page's cache
    // without holding the form.
    PageCache pageCache = new PageCache(pageId);
    pageCache.put(CACHEKEY_PROGRESS, String.valueOf(50));
    pageCache.put(SUCCUNUMS,"0");
    pageCache.put(FAILNUMS,"0");
    pageCache.put(TIPNUMS,"0");
    OrgDCContext con=null;
    // Resolved before collecting because the failure log is keyed by the base member id, not the
    // organization id passed in.
    long baseOrgId = TreeStructureServiceHelper.getEntityBaseMemberId(this.orgId);
    try {
      con = DataCollectUtil.doCollect(this.templateId, this.orgId, this.modelnumber, this.modelId,
              this.mapViewPoint, this.hasdim, this.sm);
    } catch (Exception e) {
      // Scenario, year and period are resolved from the viewpoint numbers so the failure log
      // record carries their ids along with the error message and status 0.
      IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(this.modelnumber, this.mapViewPoint.get(DimTypesEnum.SCENARIO.getNumber()));
      IDNumberTreeNode fy = MemberReader.findFyMemberByNum(this.modelnumber,this.mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
      IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(this.modelnumber,this.mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()));
      String msg= String.format(ResManager.loadKDString("批量取数失败：%s",
              "OrgDataCollectService_0", "fi-bcm-business", new Object[0]),kd.fi.bcm.business.util.DataCollectUtil.getErrorMsg(e));
      DynamicObject dy=DataCollectServiceHelper.getLog("",this.templateId,Long.valueOf(baseOrgId),Integer.valueOf(0),this.modelId,
              period.getId(),scenario.getId(),fy.getId(),msg,"");
      SaveServiceHelper.save(new DynamicObject[]{dy});
      // The unchanged input spread manager is stored so the page still has a sheet to show, with
      // counts 0 success, 1 failure, 0 tips.
      pageCache.put("sm", JsonSerializerUtil.toJson(sm));
      pageCache.put(SUCCUNUMS,"0");
      pageCache.put(FAILNUMS,"1");
      pageCache.put(TIPNUMS,"0");
      pageCache.put(CACHEKEY_PROGRESS, String.valueOf(100));
      return ;
    }
    pageCache.put("sm", JsonSerializerUtil.toJson(con.getSpreadManager()));
    pageCache.put(SUCCUNUMS,String.valueOf(con.getSuccessacctSum()));
    pageCache.put(FAILNUMS,String.valueOf(con.getFailacctSum()));
    pageCache.put(TIPNUMS,String.valueOf(con.getTipLogSum()));
    pageCache.put(CACHEKEY_PROGRESS,String.valueOf(100));
  }
}
