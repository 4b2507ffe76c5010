// Stand-in for the platform: a sub-entry (rows under an entry row).
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {

    private static final long serialVersionUID = 1L;
}
