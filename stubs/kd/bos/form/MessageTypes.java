// Stand-in for the host platform: the kind of a confirm message.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Delete, Save
}
