package kd.hr.hbp.business.service.query.es.storage;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.query.es.EsBatchValue;
import kd.hr.hbp.business.service.query.es.EsMappingProperty;
import kd.hr.hbp.business.service.query.es.EsPropertyValue;

import org.elasticsearch.cluster.metadata.AliasMetaData;

/**
 * @description Es存储对象
 */
public interface EsStorage {

    /**
     * 新建索引
     * @param indexName
     * @param typeName
     * @param settings
     */
    void createIndex(String indexName, String typeName, Map<String, Object> settings);

    /**
     * 更新索引的settings
     * @param indexName
     * @param typeName
     * @param settings
     */
    void updateIndexSetting(String indexName, String typeName, Map<String, Object> settings);

    /**
     * 添加字段
     * @param indexName
     * @param typeName
     * @param esMappingProperties
     */
    void addMappingIndex(String indexName, String typeName,
                         EsMappingProperty... esMappingProperties);

    /**
     * 添加字段，可指定dynamic映射策略
     * @param indexName
     * @param typeName
     * @param dynamic
     * @param esMappingProperties
     */
    default void addMappingIndex(String indexName, String typeName, String dynamic,
                         EsMappingProperty... esMappingProperties) {}

    /**
     * 删除字段
     * @param indexName
     * @param typeName
     * @param esMappingProperties
     */
    void delMappingIndex(String indexName, String typeName,
                         EsMappingProperty... esMappingProperties);

    /**
     * 保存或覆盖所有字段
     * @param indexName
     * @param id
     * @param esPropertyValues
     */
    void saveStorage(String indexName, Object id,
                     EsPropertyValue[] esPropertyValues);

    /**
     * 批量保存索引数据
     * @param indexName
     * @param typeName
     * @param esBatchValues 索引数据
     */
    void batchSave(String indexName, String typeName,
                   EsBatchValue... esBatchValues);

    /**
     * 根据过滤条件更新
     * @param indexName
     * @param typeName
     * @param filterFields
     * @param esPropertyValues
     */
    void updateByQuery(String indexName, String typeName,
                       List<EsFilterField> filterFields, EsPropertyValue[] esPropertyValues);

    /**
     * 根据id删除
     * @param indexName
     * @param typeName
     * @param idValue
     */
    void delete(String indexName, String typeName, String idValue);

    /**
     * Deletes every document that matches filterFields. It takes the same filter list as
     * updateByQuery and exist, whereas delete removes a single document by id.
     */
    void deleteByQuery(String indexName, String typeName,
                       List<EsFilterField> filterFields);

    /**
     * 查询接口
     * @param indexName
     * @param typeName
     * @param dataProperties
     * @param filterFields
     * @param sortFields
     * @param format
     * @param from
     * @param size
     */
    EsResultVo query(String indexName, String typeName,
                     String[] dataProperties, List<EsFilterField> filterFields,
                     SortField[] sortFields, boolean format, int from, int size);

    /**
     * Takes the same parameters as query, plus searchAfter. searchAfter holds the sort values of
     * the last hit of the previous page, one for each entry of sortFields and in the same order.
     * query pages with from and size, which Elasticsearch limits by index.max_result_window (see
     * getMaxWindow). Elasticsearch search_after paging is how to read past that window, and it
     * needs a stable sort so pages neither repeat nor skip hits.
     */
    EsResultVo searchAfter(String indexName, String typeName,
                           String[] dataProperties, List<EsFilterField> filterFields,
                     SortField[] sortFields, boolean format, int from, int size, Object[] searchAfter);

    
    /**
     * 判断filterFields在es中是否存在
     * @param indexName
     * @param typeName
     * @param filterFields
     */
    boolean exist(String indexName, String typeName,
                  List<EsFilterField> filterFields);

    /**
     *
     * 返回filterFields存在的数量
     * @param indexName
     * @param typeName
     * @param filterFields
     */
    int getCount(String indexName, String typeName,
                 List<EsFilterField> filterFields);

    /**
     *  刷新到ES数据文件上，让数据可以实时被搜索。
     * @param indexName
     */
    void refreshDataBase(String indexName);

    /**
     * 获取参数index.max_result_window的值
     * @param indexName 指定索引
     * @return 最大窗口值
     */
    Integer getMaxWindow(String indexName);

    /**
     * 删除索引
     * @param indexName
     */
    boolean deleteIndex(String indexName);

    /**
     * 增加别名
     * @param indexName
     * @param aliasName
     * @param tableNumber
     * @return 结果返回
     */
    boolean addAliases(String indexName, String aliasName, String tableNumber);

    /**
     * 移除老别名，添加新别名
     * @param indexName 索引
     * @param aliasName  别名
     * @return true成功 false失败
     */
    boolean removeAndAddAliases(String indexName, String aliasName);

    /**
     * 判断是否存在别名
     * @param aliasName
     */
    Boolean isAliasExists(String aliasName);


    /**
     * 查询索引在ES中是否存在
     * @param indexName
     * @return 是否存在
     */
    Boolean isIndexExist(String indexName);

    /**
     * 根据别名获取索引的名称,可能为全部的匹配该别名的索引
     * @param aliasName  别名
     * @return 索引名称与索引别名
     */
    Map<String, Set<AliasMetaData>> getAliasIndex(String aliasName);

    /**
     * 判定适配器是否正常
     * @throws IOException
     */
    boolean ping() throws IOException;

    /**
     * 根据局部索引表达式匹配索引，且全部删除
     * @param indexName 索引名称
     * @return 删除状态
     */
    boolean removeIndices(String indexName);

    /**
     * 获取全部索引
     * @return 全部索引
     */
    Map<String, Set<AliasMetaData>> getAllIndex();

}
