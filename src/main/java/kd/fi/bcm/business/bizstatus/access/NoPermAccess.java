package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class NoPermAccess {

    private final BizStatusContext statusContext;

    public NoPermAccess(BizStatusContext statusContext) {
        this.statusContext = statusContext;
    }

    /** Masks ("******") the data cells of the report's first sheet whose organisation the user has no permission on. */
    public void encryptedSpreadModel(SpreadManager spreadModel) {
        kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo command = statusContext.getQueryCommandInfo();
        command.setBizStatusQueryTypes(java.util.Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()));
        java.util.List<kd.fi.bcm.spread.domain.Cell> cells = new java.util.ArrayList<>(16);
        spreadModel.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                command.getCrossDimensions().forEach(dim -> command.getCrossMembers().add(members.get(dim)));
                cells.add(cell);
            }
        });
        Map<String, kd.fi.bcm.business.bizstatus.model.StatusResult> noPerm = kd.fi.bcm.business.bizstatus.BizStatusServer.queryStatus(statusContext);
        if (noPerm.isEmpty()) {
            return; // nothing to mask (a command without a key packer finds no status)
        }
        for (kd.fi.bcm.spread.domain.Cell cell : cells) {
            Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
            if (noPerm.containsKey(command.getKeyPacker().apply(members))) {
                cell.setValue("******");
            }
        }
    }
}
