/*
 * Gives hisversion labels to the non-current rows of a batch that are not stored yet, counting per
 * boid from the highest number already stored, then copies those labels onto current rows through
 * sourcevid. One query loads the stored non-current rows of every boid in the batch. From them
 * three shared structures are built: a per-boid maximum, an id-to-label map and the set of stored
 * ids. The numbering pass and the copy pass then both work from these.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Numbers the versions of each business object (hisversion): V0001, V0002, … in order of their
 * start date, continuing after the highest number already stored for the boid.
 */
public class HisVersionNumberService {

    private static final String PREFIX = "V";

    private static volatile HisVersionNumberService service = null;

    public static HisVersionNumberService getInstance() {
        if (service == null) {
            synchronized (HisVersionNumberService.class) {
                if (service == null) {
                    service = new HisVersionNumberService();
                }
            }
        }
        return service;
    }

    public void calcVersionNumber(String entityNumber, DynamicObject[] dynamicObjects) {
        calcVersionNumber(entityNumber, dynamicObjects, false);
    }

    /**
     * Gives a number to each version (non-current row) that is not stored yet, and gives each
     * current row the number of the version it carries (sourcevid). The numbering is the same
     * whether or not cancelling is supported.
     */
    public void calcVersionNumber(String entityNumber, DynamicObject[] dynamicObjects, boolean cancelNotSupported) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        Set<Long> boIds = new HashSet<>(8);
        for (DynamicObject dynamicObject : dynamicObjects) {
            boIds.add(dynamicObject.getLong("boid"));
        }
        // Only stored rows whose iscurrentversion equals "0" are loaded, so current rows never
        // count toward the highest number.
        QFilter filter = new QFilter("boid", QCP.in, boIds).and(new QFilter("iscurrentversion", QCP.equals, "0"));
        DynamicObject[] stored = serviceHelper.queryOriginalArray("id,boid,hisversion", new QFilter[]{filter});
        Map<Long, Integer> maxNumber = new HashMap<>(8);
        Map<Long, String> versionById = new HashMap<>(8);
        Set<Long> storedIds = new HashSet<>(8);
        for (DynamicObject dy : stored) {
            storedIds.add(dy.getLong("id"));
            versionById.put(dy.getLong("id"), dy.getString("hisversion"));
            // merge with Math::max keeps the highest parsed number per boid; e.g. stored V0002 and
            // V0005 give 5, and labels that parse to 0 cannot lower it.
            maxNumber.merge(dy.getLong("boid"), parse(dy.getString("hisversion")), Math::max);
        }

        List<DynamicObject> newVersions = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Rows whose id is already stored keep their label; only non-current rows not yet in
            // storage are numbered.
            if (!dynamicObject.getBoolean("iscurrentversion") && !storedIds.contains(dynamicObject.getLong("id"))) {
                newVersions.add(dynamicObject);
            }
        }
        // Earlier start dates are numbered first; rows without bsed go last and get the highest
        // numbers.
        newVersions.sort(Comparator.comparing(dy -> dy.getDate("bsed"), Comparator.nullsLast(Comparator.naturalOrder())));
        for (DynamicObject dynamicObject : newVersions) {
            // Example: boid with stored maximum 5 and two new rows starting in January and March
            // gives V0006 to January and V0007 to March; a boid with nothing stored starts at
            // V0001.
            int number = maxNumber.getOrDefault(dynamicObject.getLong("boid"), 0) + 1;
            maxNumber.put(dynamicObject.getLong("boid"), number);
            // %04d pads to four digits only; number 10000 prints as V10000.
            String hisVersion = String.format("%s%04d", PREFIX, number);
            dynamicObject.set("hisversion", hisVersion);
            // Recording the new label here lets a current row in the same batch pick it up in the
            // pass below.
            versionById.put(dynamicObject.getLong("id"), hisVersion);
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The containsProperty check skips entities without a sourcevid field; a current row
            // whose sourcevid matches no known version keeps its label.
            if (dynamicObject.getBoolean("iscurrentversion") && dynamicObject.containsProperty("sourcevid")) {
                String hisVersion = versionById.get(dynamicObject.getLong("sourcevid"));
                if (hisVersion != null) {
                    dynamicObject.set("hisversion", hisVersion);
                }
            }
        }
    }

    private int parse(String hisVersion) {
        // Yields 0 for null, a missing "V" prefix or a non-numeric tail, e.g. "V0012" gives 12
        // while "X12" and "Vabc" give 0.
        if (hisVersion == null || !hisVersion.startsWith(PREFIX)) {
            return 0;
        }
        try {
            return Integer.parseInt(hisVersion.substring(PREFIX.length()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
