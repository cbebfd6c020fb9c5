// Stand-in for the host platform: the side of a split container's panel.
package kd.bos.form.control;

public enum SplitDirection {
    up, down, left, right
}
