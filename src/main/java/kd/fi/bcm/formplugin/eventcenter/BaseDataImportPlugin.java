/*
 * Receives a business event and, when it is an entity event, passes the event's entity number,
 * incremental sync operation and business keys to BaseDataImportHelper, which creates temporary
 * data.
 */
package kd.fi.bcm.formplugin.eventcenter;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BaseDataImportPlugin implements IEventServicePlugin {
	
	private static final Log logger = LogFactory.getLog(BaseDataImportPlugin.class);
	@Override
	public Object handleEvent(KDBizEvent evt) {
		logger.info("Base data import,event id:{},number:{}",evt.getEventId(),evt.getEventNumber());
		// Events of any other type are skipped. An exception during the import is only logged and
		// not rethrown, so the event id is still returned afterwards.
		try {
			if(evt instanceof EntityEvent) {
	            EntityEvent event=(EntityEvent) evt;
	            //基础数据标识
	            String entityNumber = event.getEntityNumber();
	            //增量同步操作标识
	            String operation = event.getOperation();
	            List<String> ids = event.getBusinesskeys();
	            BaseDataImportHelper importHelper = new BaseDataImportHelper(entityNumber, operation, ids);
	            importHelper.createTempData();
	        }
		} catch (Exception ex) {
			logger.error("Base data import error."+ex.getMessage(),ex);
		}
		return evt.getEventId();
	}
}
