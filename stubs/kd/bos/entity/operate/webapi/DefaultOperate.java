// Stand-in for the host platform: the web API of an operation that does the default work.
package kd.bos.entity.operate.webapi;

import kd.bos.form.operate.webapi.AbstractOperateWebApi;

public class DefaultOperate extends AbstractOperateWebApi {
    public DefaultOperate() {
    }
}
