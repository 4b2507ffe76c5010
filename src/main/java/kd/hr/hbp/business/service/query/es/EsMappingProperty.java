/*
 * Describes one Elasticsearch field mapping: its name, data type, index-time and search-time
 * tokenizers, optional analysis language, pinyin flag, size cap, nested child properties and a
 * list of EsContext values. The two text constructors fix the type to STRING, while the other two
 * take the type from the caller and clear the language and pinyin flag. setTokenizerType and
 * setSize return this so they can be chained after a constructor; setSearchTokenizerType returns
 * nothing.
 */
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.List;

import kd.bos.lang.Lang;

/**
 * @Description ES字段的Mapping配置类。
 */
public class EsMappingProperty {

    String propertyName;

    EsDataType dataType;

    /**
     * Stays STANDARD unless the four-argument constructor or setTokenizerType replaces it.
     */
    EsTokenizerType tokenizerType = EsTokenizerType.STANDARD;

    /**
     * Kept apart from tokenizerType and set by no constructor, so only setSearchTokenizerType
     * changes it from STANDARD.
     */
    EsTokenizerType searchTokenizerType = EsTokenizerType.STANDARD;

    //分词使用的语言。
    Lang lang;
    //是否使用拼音。
    boolean withPinyin;
    //字段长度
    long propertySize = 1024;
    //嵌套字段
    public List<EsMappingProperty> nests = new ArrayList();
    
    /**
     * Starts as null until setEsContextList is called; the getter hands back that same list
     * reference.
     */
    public List<EsContext> esContextList;
    /**
     * 文本类型字段。
     */
    public EsMappingProperty(String propertyName, Lang lang, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = EsDataType.STRING;
        this.lang = lang;
        this.withPinyin = withPinyin;
    }

    /**
     * Same as the text constructor above, but the language is left null.
     */
    public EsMappingProperty(String propertyName, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = EsDataType.STRING;
        this.lang = null;
        this.withPinyin = withPinyin;
    }
    /**
     * Used for non-text types; the tokenizers keep their STANDARD defaults.
     */
    public EsMappingProperty(String propertyName, EsDataType dataType) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.lang = null;
        this.withPinyin = false;
    }

    public EsMappingProperty(String propertyName, EsDataType dataType, EsTokenizerType tokenizerType) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.lang = null;
        this.withPinyin = false;
        this.tokenizerType = tokenizerType;
    }

    public EsMappingProperty setTokenizerType(EsTokenizerType tokenizerType) {
        this.tokenizerType = tokenizerType;
        return this;
    }
    public EsMappingProperty setSize(long propertySize){
        // Caps the size at 32766, so setSize(40000) stores 32766 and setSize(500) stores 500;
        // values at or below the cap, zero and negatives included, are stored unchanged.
        if (propertySize > 32766){
            this.propertySize = 32766;//最大32766
        }else{
            this.propertySize = propertySize;
        }
        return this;
    }
    public long getPropertySize(){
        return this.propertySize;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Lang getLang() {
        return lang;
    }

    public boolean isWithPinyin() {
        return withPinyin;
    }

    public EsTokenizerType getSearchTokenizerType() {
        return searchTokenizerType;
    }

    public void setSearchTokenizerType(EsTokenizerType searchTokenizerType) {
        this.searchTokenizerType = searchTokenizerType;
    }

    public List<EsContext> getEsContextList() {
        return this.esContextList;
    }

    public void setEsContextList(List<EsContext> esContextList) {
        this.esContextList = esContextList;
    }

    public EsTokenizerType getTokenizerType() {
        return tokenizerType;
    }

    @Override
    public String toString() {
        // Leaves out searchTokenizerType, nests and esContextList.
        return "EsMappingProperty [propertyName=" + propertyName + ", dataType=" + dataType + ", tokenizerType="
                + tokenizerType + ", lang=" + lang + ", withPinyin=" + withPinyin + ", propertySize=" + propertySize + "]";
    }

}
