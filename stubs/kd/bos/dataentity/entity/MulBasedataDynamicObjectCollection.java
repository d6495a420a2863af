// Stand-in for the host platform's MulBasedataDynamicObjectCollection: the rows of a multi-basedata
// field, each holding the referenced object under "fbasedataid".
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
