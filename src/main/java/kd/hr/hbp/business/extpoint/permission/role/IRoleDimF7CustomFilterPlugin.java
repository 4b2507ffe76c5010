package kd.hr.hbp.business.extpoint.permission.role;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.sdk.annotation.SdkPlugin;
import kd.sdk.annotation.SdkPublic;

/**
 * 角色维度范围基础资料数据过滤扩展接口
 * 
 * 
 */
@SdkPlugin(name = "角色维度范围自定义过滤埋点")
@SdkPublic
public interface IRoleDimF7CustomFilterPlugin {

    /**
     * 角色维度范围，基础资料F7选择时，添加相应的自定义过滤面板（注意过滤属性在总部已经存在）
     * @param dimEntityNumber 需要扩展的角色维度实体
     */
    void addBDDimCustomFilters(BeforeF7SelectEvent event, String menuEntityNumber, String dimEntityNumber);
    
    /**
     * 构造角色维度过滤属性与扩展方法
     * 
     * @param menuEntityNumber
     *            当前etie实体
     * @param dimEntityNumber
     *            待拓展的角色维度实体
     * @param customparam
     *            附加属性
     * @return 角色维度过滤属性+扩展方法:{key:标识(用于区别不同租户),value:属性+扩展方法（多，分隔）}
     */
    Map<String, String> addEnumDimCustomFilters(String menuEntityNumber, String dimEntityNumber,
        Map<String, String> customparam);

    /**
     * 
     * 判断是否需要显示“不限”复选框,由调用方自行判断，默认调用方显示]
     * 
     * @param menuEntityNumber
     *            当前etie实体
     * @param dimEntityNumber
     *            待拓展的角色维度实体
     * @param isNotLimitDimType
     *            是否枚举维度
     * 
     * @return Boolean value，显示(true)， 不显示(false)
     */
    boolean enableNotLimitCheckBox(String menuEntityNumber, String dimEntityNumber, boolean isNotLimitDimType);
    /**
     * 后置处理树节点数据，默认原样返回
     */
    default List<TreeNode> postProcessTreeNode(List<TreeNode> treeNodes,Map<String,Object> customParams) {
        // The default returns the same list object it received, so the caller's nodes stay as they
        // are unless an implementation overrides this; customParams is ignored here, and a null
        // list comes back as null.
        return treeNodes;
    }
    
}
