package kd.hr.hbp.business.service.formula.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;

/**
 * Converts between the display form of a formula ({@code #category.name#}) and its unique-code
 * form ({@code #uniquecode#}), which survives renames.
 */
public class FormulaReplaceHelper {

    private FormulaReplaceHelper() {
    }

    /**
     * Fills the formula's unique-key code from its nodes: every item, function and data grade is
     * written as its unique code; everything else stays as written.
     */
    public static void replaceToUniqueKey(FormulaInfo formula) {
        Map<String, String> map = new HashMap<>(32);
        formula.getCalItemMap().forEach((key, item) -> map.put(key, uniqueKeyText(item.getUniqueCode())));
        formula.getResultItemMap().forEach((key, item) -> map.put(key, uniqueKeyText(item.getUniqueCode())));
        formula.getFcMap().forEach((key, item) -> map.put(key, uniqueKeyText(item.getUniqueCode())));
        formula.getDataGradeMap().forEach((key, item) -> map.put(key, uniqueKeyText(item.getUniqueCode())));
        formula.setUniqueKeyCode(transfer(formula.getOriginalNodes(), map));
    }

    /**
     * Maps each unique-code text to the display text of the same element.
     */
    public static Map<String, String> getUniqueCodeToDisplayNameMap(DynamicObject formula,
                                                                    Collection<FunctionItem> functionItems,
                                                                    List<TreeNodeItem> dataGrades,
                                                                    List<TreeNodeItem> treeNodes) {
        Map<String, String> map = new HashMap<>(32);
        addAll(map, functionItems);
        addAll(map, dataGrades);
        addAll(map, treeNodes);
        DynamicObject resultItem = formula == null ? null : formula.getDynamicObject("resultitem");
        if (resultItem != null) {
            map.put(uniqueKeyText(resultItem.getString("uniquecode")),
                    FormulaUtils.getItemMapKey(resultItem.getString("itemcategory"), resultItem.getString("name")));
        }
        return map;
    }

    /**
     * Rebuilds the text from nodes, replacing node texts found in the map; nodes keep their lines,
     * and are separated by one space on a line.
     */
    public static String transfer(List<OriginalNode> nodes, Map<String, String> replaceMap) {
        StringBuilder text = new StringBuilder();
        int line = 0;
        boolean lineStart = true;
        for (OriginalNode node : nodes) {
            while (line < node.getLineIndex()) {
                text.append('\n');
                line++;
                lineStart = true;
            }
            if (!lineStart) {
                text.append(' ');
            }
            String nodeText = node.getNodeText();
            text.append(replaceMap.getOrDefault(nodeText, nodeText));
            lineStart = false;
        }
        return text.toString();
    }

    private static void addAll(Map<String, String> map, Collection<? extends TreeNodeItem> items) {
        if (items == null) {
            return;
        }
        for (TreeNodeItem item : items) {
            map.put(uniqueKeyText(item.getUniqueCode()), FormulaUtils.getItemMapKey(item.getItemCategory(), item.getName()));
        }
    }

    private static String uniqueKeyText(String uniqueCode) {
        return "#" + uniqueCode + "#";
    }
}
