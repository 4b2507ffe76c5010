// Stand-in for the platform: the main type of a base data entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}
