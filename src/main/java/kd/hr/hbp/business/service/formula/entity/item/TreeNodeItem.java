package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;

/**
 * An element offered in the formula editor's tree: a calculation item, a function or a data grade.
 * In a formula it is written as {@code #category.name#}.
 */
public class TreeNodeItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String itemCategory;
    private String uniqueCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(String itemCategory) {
        this.itemCategory = itemCategory;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }
}
