// Stand-in for the host platform: a field that references a user.
package kd.bos.entity.property;


public class UserProp extends BasedataProp {
}
