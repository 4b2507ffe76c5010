/*
 * Rewrites a KSQL filter expression so each field reference becomes a physical
 * tableAlias.fieldAlias pair. parseFilterString first rejects expressions holding a semicolon or a
 * space-delimited delete, truncate or update. It then has getSplitPropList tokenize on spaces to
 * collect field names, getFieldAliasByProp resolve each one through entity metadata and the
 * IKsqlConfig table alias map, and replaceFilterProp substitute every whole-token occurrence.
 * Whole-token matching in getPositionList relies on isSplitString, which treats only spaces,
 * brackets and the single characters >, < and = as boundaries.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

public class CustomConditionFilterBuilder {
    private final static Log LOGGER = LogFactory.getLog(CustomConditionFilterBuilder.class);
    public static final String MULTI_ENTITY_QUERY_TRANSFORM_EXPRESS_CODE = "MultiEntityQueryTransformExpressCode";

    /**
     * codeString的数据结构，一共有四种
     * 1.基本字段和逻辑判断 a = 10
     * 2.逻辑判断 比如 and or
     * 3.左括号 (
     * 4.右括号 )
     * <p>
     * 可能的数据结构有：
     * a.a = 10
     * b.a = 10 and b like 10%
     * c.(b like xxx
     * d.)
     * e.1 = 1
     * 暂时不考虑 运算符+函数的情况
     */
    public String parseFilterString(QueryEntityType queryEntity, IKsqlConfig kSqlConfig, String expressString) {
        // Null is returned both for empty input and for rejected input, so callers cannot tell the
        // two apart by the result.
        if (HRStringUtils.isEmpty(expressString)) {
            return null;
        }
        if (checkBadExpressString(expressString)) {
            LOGGER.info("bad expressString : {} ", expressString);
            return null;
        }
        LOGGER.info("expressStrBuilder input : {} ", expressString);

        // Example: "name = 'x' and age >= 10" gives [name, age]. The tokens =, >= and and are
        // skipped as operators or keywords, while 'x' and 10 are dropped because they do not start
        // with a letter or underscore.
        List<String> propList = getSplitPropList(expressString);
        Map<String, String> expressMap = new HashMap<>(16);

        // All aliases are resolved before any text is changed, so lookups see the original prop
        // names; a prop that appears twice is stored once in the map.
        for (String prop : propList) {
            String tableFieldStr = getFieldAliasByProp(queryEntity, kSqlConfig, prop);
            expressMap.put(prop, tableFieldStr);
        }
        StringBuilder expressStrBuilder = new StringBuilder(expressString);
        for (String prop : propList) {
            String replaceProp = expressMap.get(prop);
            this.replaceFilterProp(expressStrBuilder, prop, replaceProp);
        }

        LOGGER.info("expressStrBuilder output : {} ", expressStrBuilder);
        return expressStrBuilder.toString();
    }

    /**
     * 循环替换字段，直到没有可以替换的字段
     */
    private void replaceFilterProp(StringBuilder stringBuilder, String srcProp, String replaceProp) {

        // Each call replaces only the first whole-token occurrence and then recurses, so the
        // recursion depth equals the number of occurrences.
        String expressString = stringBuilder.toString();

        List<int[]> positionList = this.getPositionList(srcProp, expressString);
        if (positionList.size() > 0) {
            int[] positionArray = positionList.get(0);
            expressString = expressString.substring(0, positionArray[0]) + replaceProp + expressString.substring(positionArray[1]);

            // The builder is cleared and refilled in place (append returns the same object), which
            // is how the caller's builder receives the rewritten text.
            stringBuilder.setLength(0);
            stringBuilder = stringBuilder.append(expressString);

            this.replaceFilterProp(stringBuilder, srcProp, replaceProp);
        }
    }

    /**
     * 找到 targetStr 在express中第一次完整出现的位置
     * 结果的数据结构为 [[begin,end]]，未找到时为空列表
     */
    private List getPositionList(String targetStr, String expressString) {


        // Example: target "age" in "page = 1 and age > 2" matches its characters at index 1 but is
        // rejected because 'p' precedes it, then matches at 13, giving [[13,16]]. At most one pair
        // is ever returned.
        List<int[]> positionList = new ArrayList<>();

        char[] targetChars = targetStr.toCharArray();
        char[] expressChars = expressString.toCharArray();

        StringBuilder currentVal = new StringBuilder();

        for (int i = 0; i < expressChars.length; i++) {


            // The length check keeps curPos inside the array. targetChars[0] needs a non-empty
            // target, which holds because getSplitPropList keeps only tokens starting with a
            // letter or underscore.
            if (targetChars[0] == expressChars[i] && i + targetChars.length <= expressChars.length) {

                int curPos = i;
                boolean isMatched = true;
                for (int j = 0; j < targetChars.length; j++) {

                    currentVal.append(expressChars[curPos]);
                    if (targetChars[j] != expressChars[curPos]) {
                        isMatched = false;
                        break;
                    }
                    curPos++;
                }
                if (isMatched) {

                    if (this.isFullMatched(expressChars, i, curPos)) {
                        int[] matchedPosition = new int[2];
                        matchedPosition[0] = i;
                        matchedPosition[1] = i + targetStr.length();
                        positionList.add(matchedPosition);
                        currentVal = new StringBuilder();
                        return positionList;
                    } else {
                        currentVal = new StringBuilder();
                    }
                }
            }
        }
        return positionList;
    }

    private boolean isFullMatched(char[] expressChars, int i, int curPos) {

        // A match is whole when the character before it is absent or a boundary and the character
        // after it is absent or a boundary, so "age" does not match inside "page" or "age2".
        return (i == 0 || this.isSplitString(String.valueOf(expressChars[i - 1]))) &&
                (curPos == expressChars.length ||
                        !(curPos >= expressChars.length) && this.isSplitString(String.valueOf(expressChars[curPos])));
    }

    private boolean isSplitString(String charStr) {

        if (this.isOperateChar(charStr)) {
            return true;
        }
        if (this.isBracketChar(charStr)) {
            return true;
        }

        if (this.isBlankSpace(charStr)) {
            return true;
        }
        return false;

    }

    private String getFieldAliasByProp(QueryEntityType queryEntity, IKsqlConfig ksqlConfig, String queryFieldAlias) {

        // Collectors.toMap throws IllegalStateException if two join entities share an alias.
        Map<String, String> joinEntityAliasMap = queryEntity.getJoinEntitys().stream().collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));

        String[] queryFields = queryFieldAlias.split("\\.");
        String entityAlias = QueryEntityUtil.getFieldEntityAlias(queryFieldAlias, queryEntity);

        String entityName;
        // A two-part prop such as "b.name" is looked up on the joined entity registered under its
        // alias; any other prop is read from the main entity.
        if (queryFields.length == 2) {
            entityName = joinEntityAliasMap.get(entityAlias);
        } else {
            entityName = queryEntity.getEntityName();
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        String tableName = entityType.getAlias();
        String queryField = queryFieldAlias;
        if (queryFields.length == 2) {
            queryField = queryFields[1];
        }
        DynamicProperty property = entityType.getProperty(queryField);
        String tableGroup = property.getTableGroup();
        String fieldAlias = property.getAlias();

        String tableAlias;
        // The alias map is keyed first by entity alias, then by table name, or by table name plus
        // "_" plus table group for grouped fields. For example, table t_x with group g uses key
        // "t_x_g", and the result looks like "t1.fname".
        if (HRStringUtils.isEmpty(tableGroup)) {
            tableAlias = ksqlConfig.getTableAliasMap(queryEntity.getName()).get(entityAlias).get(tableName);
        } else {
            tableAlias = ksqlConfig.getTableAliasMap(queryEntity.getName()).get(entityAlias).get(tableName + "_" + tableGroup);
        }

        return tableAlias + "." + fieldAlias;
    }

    /***
     * 将codeString 中的所有字段提取出来
     * Only tokens that start with a letter or "_" are fields; literals such as 10, 1 or 'abc' are not,
     * nor the words of a quoted text with spaces, nor the words like, not, in, is, null and between.
     */
    private List<String> getSplitPropList(String expressString) {

        String[] codeStrings = expressString.split(" ");

        List<String> allPropList = new ArrayList<>();
        boolean inQuote = false;
        for (String codeString : codeStrings) {

            // quoted is read before the toggle, so the token that opens a quote is still examined
            // (and then dropped by the letter test), while tokens inside the quote are skipped. An
            // odd count of single quotes flips the state, e.g. "'a" opens and "b'" closes.
            boolean quoted = inQuote;
            inQuote ^= codeString.chars().filter(c -> c == '\'').count() % 2 == 1;
            if (quoted) {
                continue;
            }
            codeString = codeString.trim();
            String propStr = this.replaceDiscardString(codeString);

            // Keywords such as like would otherwise pass the letter test and be collected as
            // fields.
            if (this.isAndOrString(propStr) || propStr.matches("(?i)like|not|in|is|null|between") || this.isOperateChar(propStr)) {
                continue;
            }

            List<String> propList = this.getSplitProp(propStr);
            allPropList.addAll(propList.stream().filter(prop -> prop.matches("[\\p{L}_].*")).collect(Collectors.toList()));
        }

        return allPropList;

    }

    /**
     * 去除右括号，左括号，空格
     */
    private String replaceDiscardString(String charStr) {
        charStr = charStr.replace("(", "");
        charStr = charStr.replace(")", "");
        charStr = charStr.replace(" ", "");

        charStr = charStr.replace(" ", "");
        return charStr;
    }

    /**
     * 判断是否为and 或者 or
     */
    private boolean isAndOrString(String charStr) {
        return charStr.equalsIgnoreCase("and") || charStr.equalsIgnoreCase("or");
    }

    private List<String> getSplitProp(String propStr) {

        // Operators are tried in list order, two-character ones first, so "a>=10" splits at ">="
        // into a and 10 rather than at ">" into a and =10. The first split that gives exactly two
        // parts wins.
        List<String> operateList = this.getOperateList();
        List<String> propList = new ArrayList<>();

        for (String operate : operateList) {

            if (propStr.contains(operate) || propStr.length() > 2) {

                String[] propStars = propStr.split(operate);
                if (propStars.length == 2) {
                    if (!operateList.contains(propStars[0]) && !HRStringUtils.isEmpty(propStr)) {
                        propList.add(propStars[0]);
                    }
                    if (!operateList.contains(propStars[1]) && !HRStringUtils.isEmpty(propStr)) {
                        propList.add(propStars[1]);
                    }
                    return propList;
                }
            }

        }

        // Reached when no split gave two parts. A token that still holds an operator, such as
        // "a=", yields nothing; any other non-empty token is returned whole.
        boolean isOperateStr = false;
        for (String operate : operateList) {
            if (propStr.contains(operate)) {
                isOperateStr = true;
            }
        }

        if (!isOperateStr && !HRStringUtils.isEmpty(propStr)) {
            propList.add(propStr);
        }

        return propList;

    }

    /**
     * A new list is built on each call, and its order matters to getSplitProp.
     */
    private List<String> getOperateList() {
        List<String> operateList = new ArrayList<>();
        operateList.add(">=");
        operateList.add("<=");
        operateList.add("!=");
        operateList.add("<>");
        operateList.add(">");
        operateList.add("<");
        operateList.add("=");
        return operateList;
    }

    private boolean isOperateChar(String charStr) {
        List<String> operateList = this.getOperateList();
        return operateList.contains(charStr.trim());
    }

    private boolean isBracketChar(String charStr) {
        Set<String> bracketSet = new HashSet<>();
        bracketSet.add("(");
        bracketSet.add(")");
        return bracketSet.contains(charStr.trim());
    }

    private boolean isBlankSpace(String charStr) {
        // Exact match on one space only, so tabs and other whitespace are not boundaries.
        return charStr.equals(" ");
    }

    private boolean checkBadExpressString(String expressString) {
        // Matching is case-insensitive, and the three words count only with a space on each side.
        String checkString = expressString.toLowerCase();
        if (checkString.contains(" delete ")
                || checkString.contains(" truncate ")
                || checkString.contains(" update ")
                || checkString.contains(";")) {
            return true;
        }
        return false;

    }


}
