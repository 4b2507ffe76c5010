// Stand-in for the platform: builds the query of a list page from what its data provider was given.
package kd.bos.mvc.list;

import kd.bos.entity.list.QueryBuilder;

public final class QueryBuilderFactory {

    private QueryBuilderFactory() {
    }

    public static QueryBuilder createQueryBuilder(ListDataProvider provider, int start, int limit, boolean selectAll) {
        QueryBuilder builder = new QueryBuilder();
        builder.setEntityType(provider.getEntityType());
        builder.setFilters(provider.getQFilters());
        builder.setOrderBys(provider.getOrderByExpr());
        builder.setReturnEntityType(provider.getReturnEntityType());
        builder.setLimit(limit);
        return builder;
    }
}
