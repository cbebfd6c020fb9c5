// Stand-in for the host platform: base of the web API operations an import or service runs.
package kd.bos.form.operate.webapi;

public abstract class AbstractOperateWebApi {
    public AbstractOperateWebApi() {
    }
}
