/*
 * Holds the five kinds of forbidden function-permission rules as one serializable value. The
 * constructor stores the given sets and maps as they are, and each getter returns that same
 * instance, so a change made through the builder's references or a reader's shows in every later
 * read. Null arguments are kept as null.
 */
package kd.hr.hbp.business.service.funcentity.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The function-permission forbid rules, sorted by kind: forbidden entities, forbidden apps,
 * app to forbidden entities, entity to forbidden permission items, and app to entity to forbidden
 * permission items.
 */
public class ControlPermNotAuthorize implements Serializable {

    /**
     * Java serialization also needs the sets and maps passed in to be serializable at run time,
     * because the fields are declared only as Set and Map.
     */
    private static final long serialVersionUID = 1L;

    private final Set<String> notAuthEntityNumbers;

    private final Set<String> notAuthAppIds;

    private final Map<String, Set<String>> notAuthAppEntities;

    private final Map<String, Set<String>> notAuthEntityPerms;

    private final Map<String, Map<String, Set<String>>> notAuthAppEntityPerms;

    public ControlPermNotAuthorize(Set<String> notAuthEntityNumbers, Set<String> notAuthAppIds,
                                   Map<String, Set<String>> notAuthAppEntities, Map<String, Set<String>> notAuthEntityPerms,
                                   Map<String, Map<String, Set<String>>> notAuthAppEntityPerms) {
        this.notAuthEntityNumbers = notAuthEntityNumbers;
        this.notAuthAppIds = notAuthAppIds;
        this.notAuthAppEntities = notAuthAppEntities;
        this.notAuthEntityPerms = notAuthEntityPerms;
        this.notAuthAppEntityPerms = notAuthAppEntityPerms;
    }

    public Set<String> getNotAuthEntityNumbers() {
        return notAuthEntityNumbers;
    }

    public Set<String> getNotAuthAppIds() {
        return notAuthAppIds;
    }

    public Map<String, Set<String>> getNotAuthAppEntities() {
        return notAuthAppEntities;
    }

    public Map<String, Set<String>> getNotAuthEntityPerms() {
        return notAuthEntityPerms;
    }

    public Map<String, Map<String, Set<String>>> getNotAuthAppEntityPerms() {
        return notAuthAppEntityPerms;
    }
}
