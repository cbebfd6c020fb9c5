// Stand-in for the host platform: the kind of a piece of designer metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
