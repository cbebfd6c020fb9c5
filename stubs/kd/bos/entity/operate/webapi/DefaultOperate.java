// Stand-in for the host platform: the web API of an operation that does the default work.
package kd.bos.entity.operate.webapi;

public class DefaultOperate {
}
