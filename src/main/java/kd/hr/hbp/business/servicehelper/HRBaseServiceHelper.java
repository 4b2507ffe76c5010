package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Data access bound to one entity.
 *
 * <p>{@code query}, {@code queryOne}, {@code loadDynamicObject*} and {@code loadSingle} return data
 * objects of the entity, references included, so paths such as {@code org.id} can be read.
 * {@code queryOriginal*} and {@code queryDataSet} return flat rows of the selected fields, where a
 * dotted field such as {@code cloud.id} is one column. A null filter array selects every row; an
 * order is written as {@code "field asc, other desc"}.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** A new object of the entity with its default values. */
    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /** The matching objects with all their properties. */
    public DynamicObject[] query(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters);
    }

    /** The first matching object with the selected properties, or null. */
    public DynamicObject queryOne(String selectProperties, QFilter... filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    /** The first matching object with all its properties, or null. */
    public DynamicObject queryOne(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, null, filters);
    }

    /** The object with this primary key, or null. */
    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /** The object with this primary key, or null. */
    public DynamicObject loadSingle(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    /** The first matching object with all its properties, or null. */
    public DynamicObject loadDynamicObject(QFilter... filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters);
    }

    /** The objects with these primary keys. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
    }

    /** The first row, or null. */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return queryOriginalOne(selectFields, filters, null);
    }

    /** The first row in the given order, or null. */
    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DataSet queryDataSet(String algoKey, String selectFields) {
        return queryDataSet(algoKey, selectFields, null, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
    }

    /** Inserts or updates the objects; objects without a primary key get a new id. */
    public Object[] save(DynamicObject[] dynamicObjects) {
        return SaveServiceHelper.save(dynamicObjects);
    }

    public Object[] save(DynamicObjectCollection dynamicObjects) {
        return save(dynamicObjects.toArray(new DynamicObject[0]));
    }

    /** Deletes the matching objects and returns how many were deleted. */
    public int deleteByFilter(QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    /** Deletes the objects with these primary keys. */
    public void delete(Object[] pks) {
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), pks);
    }

    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    /** The number of matching objects of the named entity. */
    public int count(String entityName, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, "id", filters).size();
    }
}
