// Stand-in for the host platform: closes the page.
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class Close extends FormOperate {
    public Close() {
    }

    @Override
    public OperationResult execute() {
        getView().close();
        return success();
    }
}
