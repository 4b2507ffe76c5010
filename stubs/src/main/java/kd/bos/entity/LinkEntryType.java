// Stand-in for the platform: the row type of a link (source-tracking) entry.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    private static final long serialVersionUID = 1L;

    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }
}
