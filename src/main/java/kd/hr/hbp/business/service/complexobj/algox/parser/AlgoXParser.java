package kd.hr.hbp.business.service.complexobj.algox.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

/**
 * Gives every field of a complex object its AlgoX column alias: the field alias with each
 * character other than a letter, digit or '_' replaced by '_' (so "e.org.name" becomes
 * "e_org_name"). Calculated fields (field type "2") are also listed apart, in field order.
 */
public class AlgoXParser implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String CALCULATE_FIELD_TYPE = "2";

    public static final String PLUGIN_FIELD_ALIAS_PREFIX = "PLUGIN_FIELD_ALIAS_PREFIX_";

    private final Map<String, AlgoXFieldInfo> aliasMap = new LinkedHashMap<>();

    private final Map<String, AlgoXFieldInfo> algoXAliasMap = new LinkedHashMap<>();

    private final Map<String, AlgoXFieldInfo> calculateFieldInfoMap = new LinkedHashMap<>();

    public AlgoXParser(HRComplexObjContext context) {
        for (HRComplexObjFieldInfo fieldInfo : context.getComplexObjFieldInfoList()) {
            AlgoXFieldInfo algoXFieldInfo = new AlgoXFieldInfo(fieldInfo, toAlgoXAlias(fieldInfo.getAlias()));
            aliasMap.put(fieldInfo.getAlias(), algoXFieldInfo);
            algoXAliasMap.put(algoXFieldInfo.getAlgoXAlias(), algoXFieldInfo);
            if (CALCULATE_FIELD_TYPE.equals(fieldInfo.getFieldType())) {
                calculateFieldInfoMap.put(fieldInfo.getAlias(), algoXFieldInfo);
            }
        }
    }

    public static String toAlgoXAlias(String alias) {
        return alias.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * Calculated fields keyed by alias.
     */
    public Map<String, AlgoXFieldInfo> getCalculateFieldInfoMap() {
        return calculateFieldInfoMap;
    }

    /**
     * The fields named by the aliases, calculated ones included; a plug-in field is also found by
     * its alias without the plug-in prefix. Unknown aliases are left out.
     */
    public List<AlgoXFieldInfo> getAlgoXFieldInfoListWithCalculate(Set<String> refAliases) {
        List<AlgoXFieldInfo> result = new ArrayList<>(refAliases.size());
        for (String refAlias : refAliases) {
            AlgoXFieldInfo fieldInfo = aliasMap.get(refAlias);
            if (fieldInfo == null) {
                fieldInfo = aliasMap.get(PLUGIN_FIELD_ALIAS_PREFIX + refAlias);
            }
            if (fieldInfo != null) {
                result.add(fieldInfo);
            }
        }
        return result;
    }

    public AlgoXFieldInfo getAlgoXFieldInfoByAlgoXAlias(String algoXAlias) {
        return algoXAliasMap.get(algoXAlias);
    }
}
