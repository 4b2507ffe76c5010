package kd.hr.hbp.business.service.query.ksql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.hr.hbp.business.servicehelper.HREntityHelper;

/**
 * A query entity as the KSQL builders see it: its type and working copies of its joins, join
 * relations and select fields. The copies start as the type's own; a caller may set others (the
 * split query sets one group of joins at a time). The select fields of the main entity are derived
 * from the working select fields when first asked for, and again after being set to null.
 */
public class QueryEntityInfo {
    private final String queryEntityNum;

    private final QueryEntityType queryEntityType;

    private List<JoinEntity> joinEntitys;

    private List<QuerySourceJoinRelation> joinRelations;

    private List<QuerySelectField> selectFields;

    private EntitySelectField editEntitySelectField;

    private Map<String, EntitySelectField> joinEntitySelectField;

    public QueryEntityInfo(String queryEntityNum) {
        this.queryEntityNum = queryEntityNum;
        this.queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntityNum);
    }

    public String getQueryEntityNum() {
        return queryEntityNum;
    }

    public QueryEntityType getQueryEntityType() {
        return queryEntityType;
    }

    public String getEditEntityNum() {
        return queryEntityType.getEditEntityName();
    }

    public String getEditEntityTable() {
        return HREntityHelper.getTableName(getEditEntityNum());
    }

    public List<JoinEntity> getQueryJoinEntitys() {
        return getJoinEntitys();
    }

    public List<JoinEntity> getJoinEntitys() {
        if (joinEntitys == null) {
            joinEntitys = new ArrayList<>(queryEntityType.getJoinEntitys());
        }
        return joinEntitys;
    }

    public void setJoinEntitys(List<JoinEntity> joinEntitys) {
        this.joinEntitys = joinEntitys;
    }

    /**
     * The working joins by their alias.
     */
    public Map<String, JoinEntity> getJoinEntityMap() {
        Map<String, JoinEntity> joins = new HashMap<>(16);
        for (JoinEntity joinEntity : getJoinEntitys()) {
            joins.put(joinEntity.getAlias(), joinEntity);
        }
        return joins;
    }

    public List<QuerySourceJoinRelation> getJoinRelations() {
        if (joinRelations == null) {
            joinRelations = new ArrayList<>(queryEntityType.getJoinRelations());
        }
        return joinRelations;
    }

    public void setJoinRelations(List<QuerySourceJoinRelation> joinRelations) {
        this.joinRelations = joinRelations;
    }

    public List<QuerySelectField> getQuerySelectFields() {
        return getSelectFields();
    }

    public List<QuerySelectField> getSelectFields() {
        if (selectFields == null) {
            selectFields = new ArrayList<>(queryEntityType.getSelectFields());
        }
        return selectFields;
    }

    public void setSelectFields(List<QuerySelectField> selectFields) {
        this.selectFields = selectFields;
    }

    /**
     * The select fields of the main entity, those whose first segment is no join alias.
     */
    public EntitySelectField getEditEntitySelectField() {
        if (editEntitySelectField == null) {
            editEntitySelectField = mainSelectFields();
        }
        return editEntitySelectField;
    }

    public void setEditEntitySelectField(EntitySelectField editEntitySelectField) {
        this.editEntitySelectField = editEntitySelectField;
    }

    public void setJoinEntitySelectField(Map<String, EntitySelectField> joinEntitySelectField) {
        this.joinEntitySelectField = joinEntitySelectField;
    }

    private EntitySelectField mainSelectFields() {
        Set<String> joinAliases = getJoinEntityMap().keySet();
        EntitySelectField edit = new EntitySelectField();
        for (QuerySelectField selectField : getSelectFields()) {
            String alias = selectField.getAlias();
            if (!joinAliases.contains(alias.split("\\.")[0])) {
                edit.getQueryFields().add(new QueryField(alias));
            }
        }
        return edit;
    }

    /**
     * The select fields of one entity of the query.
     */
    public static class EntitySelectField {
        private final List<QueryField> queryFields = new ArrayList<>();

        public List<QueryField> getQueryFields() {
            return queryFields;
        }
    }
}
