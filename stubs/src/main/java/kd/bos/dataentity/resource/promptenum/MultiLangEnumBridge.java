// Stand-in for the platform: a multi-language text given by its default text and resource key.
package kd.bos.dataentity.resource.promptenum;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /** The text in the current language. */
    public String getDescription() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
