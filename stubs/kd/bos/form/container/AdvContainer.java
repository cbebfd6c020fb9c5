// Stand-in for the host platform: a container that folds open and shut.
package kd.bos.form.container;

public class AdvContainer extends Container {
}
