/*
 * Holds the entity numbers of the tree history templates in a list that cannot be changed. The
 * private constructor prevents instances.
 */
package kd.hr.hbp.common.constants.newhismodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants of the history model.
 */
public class HisSysConstants {

    /** 树型历史模板 */
    public static final List<String> Tree_TPL = Collections.unmodifiableList(
            Arrays.asList("hbp_histreetimeseqtpl", "hbp_hisbutreetimeseqtpl"));

    private HisSysConstants() {
    }
}
