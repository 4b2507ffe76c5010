/*
 * Turns a filter on a multi-select base data field into a filter on that field's values, which are
 * read from its multi-value table. getHRMulBaseBaseDataFilterInfo writes a subquery template whose
 * value lists are the literal tag "$hrMultiBaseDataInTag$" and stores it in an
 * HRMulBaseDataQueryFilterInfo together with the query info's pk list.
 * reAssembleMulBaseDataQFilter later takes that object from the filter's value, swaps each tag for
 * a "?" list built by getParamString, runs the subquery and puts the selected values back into the
 * same object. getMulBaseData separately reads FPKID, field value and FBASEDATAID rows for given
 * field values.
 */
package kd.hr.hbp.business.service.query.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.model.mulbasedata.HRMulBaseData;
import kd.hr.hbp.business.service.query.model.mulbasedata.HRMulBaseDataQueryInfo;

/**
 * Never instantiated; all members are static and package-private.
 */
class HRMulBaseDataQuery {


	private HRMulBaseDataQuery() {
	}

	/**
	 * 处理多选筛选类型的筛选逻辑。
	 * <p>将基于多选多值表的筛选条件，改成基于基础资料id的子查询，
	 * 将子查询放到对应筛选值的值部分即可</p>
	 * <p>eg,筛选条件为：多选维度xx（ fieldName = 'fAssignTypeID'）in （a,b）</p>
	 * <p>改成："fAssignTypeID" in (SELECT "fAssignTypeID" FROM T_ASS_ASSIGNRELATION where FBASEDATAID IN (a,b))</p>
	 * @param mulBaseDataQueryInfo 处理需要的核心数据信息
	 * @param qFilter 原始qFilter
	 * @return {@link HRMulBaseDataQueryFilterInfo} 处理好的qFilter
	 */
	static HRMulBaseDataQueryFilterInfo getHRMulBaseBaseDataFilterInfo(
			HRMulBaseDataQueryInfo mulBaseDataQueryInfo, QFilter qFilter) {
		//先使用占位值，用占位值代表的子查询，来构造sql模板
		StringBuilder sqlBuilder = new StringBuilder();
		// For "not in", a field value is kept when it has a row outside the list and no row inside
		// it. Example: with the list (a,b), a value linked to {a,c} is removed by the nested
		// clause because of a, and a value linked to {c} stays. The template has two tags.
		if ("not in".equals(qFilter.getCP())) {

			sqlBuilder.append("SELECT ").append(mulBaseDataQueryInfo.getFieldName()).append(" FROM ")
					.append(mulBaseDataQueryInfo.getTableName())
					.append("  WHERE ");

			//not in的子句，过滤条件
			sqlBuilder.append("FBASEDATAID NOT IN (")
					.append("$hrMultiBaseDataInTag$")
					.append(") ");
			//排除同时关联了筛选值的多选主字段
			sqlBuilder.append(" AND ").append(mulBaseDataQueryInfo.getFieldName()).append(" NOT IN (")
					.append("SELECT ").append(mulBaseDataQueryInfo.getFieldName()).append(" FROM ")
					.append(mulBaseDataQueryInfo.getTableName())
					.append("  WHERE ").append("FBASEDATAID IN (")
					.append("$hrMultiBaseDataInTag$").append(") ")
					.append(")"); //not in 子查询结尾的右括号
		} else if ("not like".equals(qFilter.getCP())) {

			// For "not like", a field value is kept when every linked base data id is in the list.
			// With the list (a,b), a value linked to {a,b} stays and one linked to {a,c} is
			// removed. This template also has two tags.
			sqlBuilder.append("SELECT ").append(mulBaseDataQueryInfo.getFieldName()).append(" FROM ")
					.append(mulBaseDataQueryInfo.getTableName())
					.append("  WHERE ");

			sqlBuilder.append("FBASEDATAID IN (")
					.append("$hrMultiBaseDataInTag$")
					.append(") ");
			//排除同时关联了非筛选值的多选主字段
			sqlBuilder.append(" AND ").append(mulBaseDataQueryInfo.getFieldName()).append(" NOT IN (")
					.append("SELECT ").append(mulBaseDataQueryInfo.getFieldName()).append(" FROM ")
					.append(mulBaseDataQueryInfo.getTableName())
					.append("  WHERE ").append("FBASEDATAID NOT IN (")
					.append("$hrMultiBaseDataInTag$").append(") ")
					.append(")"); //not in 子查询结尾的右括号
		}else {

			// Any other operator gives a plain membership subquery with one tag.
			sqlBuilder.append("SELECT ").append(mulBaseDataQueryInfo.getFieldName()).append(" FROM ")
					.append(mulBaseDataQueryInfo.getTableName())
					.append("  WHERE ").append("FBASEDATAID IN (")
					.append("$hrMultiBaseDataInTag$").append(")");
		}
		HRMulBaseDataQueryFilterInfo hrMulBaseDataQueryFilterInfo = new HRMulBaseDataQueryFilterInfo();
		hrMulBaseDataQueryFilterInfo.setSelectFieldFilterSql(sqlBuilder.toString());
		// These ids are what reAssembleMulBaseDataQFilter later binds to every tag.
		hrMulBaseDataQueryFilterInfo.setIdList(mulBaseDataQueryInfo.getPkList());
		return hrMulBaseDataQueryFilterInfo;
	}

	/**
	 * 获取多选信息
	 *
	 * @param mulBaseDataQueryInfo   多选字段信息
	 * @return {@link List<HRMulBaseData>} 每行为 多值表主键、多选字段值、基础资料id
	 */
	static List<HRMulBaseData> getMulBaseData(HRMulBaseDataQueryInfo mulBaseDataQueryInfo) {
		// A null or empty pk list returns an empty list without going to the database.
		if (mulBaseDataQueryInfo.getPkList() == null || mulBaseDataQueryInfo.getPkList().isEmpty()) {
			return new ArrayList<>();
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// select fpkid, fieldName, fbasedataid
		// from tableName
		// where fieldName in (?,?)
		sqlBuilder.append("SELECT FPKID, " + mulBaseDataQueryInfo.getFieldName() + " , FBASEDATAID FROM " + mulBaseDataQueryInfo.getTableName(), new Object[0])
				.append("  WHERE ", new Object[0])
				.appendIn(mulBaseDataQueryInfo.getFieldName(), mulBaseDataQueryInfo.getPkList().toArray());

		try {
			// Column positions follow the SELECT order: 1 is FPKID, 2 is the field value and 3 is
			// FBASEDATAID.
			return DB.query(new DBRoute(mulBaseDataQueryInfo.getDbRouteKey()), sqlBuilder, rs -> {
				List<HRMulBaseData> mulBaseDatas = new ArrayList<>();
				HRMulBaseData mulBaseData = null;
				try {
					while (rs.next()) {
						Object pkId;
						Object fid;
						// One flag decides the type of both the row pk and the field value. When
						// it is set, both are read as BigDecimal and narrowed to long; otherwise
						// both are read as strings.
						if (mulBaseDataQueryInfo.isIDLongType()) {
							pkId = rs.getBigDecimal(1).longValue();
							fid = rs.getBigDecimal(2).longValue();
						} else {
							pkId = rs.getString(1);
							fid = rs.getString(2);
						}

						Object fBaseDataId;
						if (mulBaseDataQueryInfo.isBaseDataPkLongType()) {
							fBaseDataId = rs.getBigDecimal(3).longValue();

						} else {
							fBaseDataId = rs.getString(3);
						}
						mulBaseData = new HRMulBaseData(pkId, fid, fBaseDataId);
						mulBaseDatas.add(mulBaseData);
					}
				} catch (SQLException e) {
					throw new KDException(e, BosErrorCode.sQL, String.format(Locale.ROOT, "Error:%s", e.getMessage()));
				}
				return mulBaseDatas;
			});
		} catch (Exception e) {
			// The outer wrapper adds the SQL text to the message, including for errors already
			// wrapped inside the callback.
			String msg = String.format("error:%s;  sql:%s", e.getMessage(), sqlBuilder);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}

	}


	/**
	 * Builds a comma-separated placeholder list, for example size 3 gives "?,?,?". A size of 0 or
	 * less gives an empty string.
	 */
	static String getParamString(int size) {
		StringBuilder string = new StringBuilder();
		for (int i = 0; i < size; i++) {
			if (i == 0) {
				string = new StringBuilder("?");
			} else {
				string.append(",?");
			}
		}
		return string.toString();
	}

	/**
	 * 将多选筛选的sql替换成筛选具体的字段id服务
	 *
	 * @param entityName         实体名称
	 * @param mulBaseDataFilter 原始的多选筛选qFilter
	 * @return {@link QFilter}
	 */
	static QFilter reAssembleMulBaseDataQFilter(String entityName, QFilter mulBaseDataFilter) {
		HRMulBaseDataQueryFilterInfo hrMulBaseDataQueryFilterInfo = (HRMulBaseDataQueryFilterInfo) mulBaseDataFilter.getValue();
		String multiDataFilterSql = hrMulBaseDataQueryFilterInfo.getSelectFieldFilterSql();
		String inTag = "$hrMultiBaseDataInTag$";
		List<?> filterIds = hrMulBaseDataQueryFilterInfo.getIdList();
		Object[] params = new Object[0];
		// With no ids, the tags are replaced by whatever QFilterUtilHR.parametertoString returns,
		// and no parameters are bound.
		if (filterIds == null || filterIds.isEmpty()) {
			multiDataFilterSql = multiDataFilterSql.replace(inTag, QFilterUtilHR.parametertoString(filterIds));
		} else {
			// Counts the tags from how much the text shrinks when they are removed. Two tags
			// shrink it by twice the tag length, so tagCount is 2.
			int tagCount = (multiDataFilterSql.length() - multiDataFilterSql.replace(inTag, "").length()) / inTag.length();
			multiDataFilterSql = multiDataFilterSql.replace(inTag, getParamString(filterIds.size()));
			List<Object> paramList = new ArrayList<>();
			// Each "?" list binds the same ids in order, so the ids are repeated once per tag.
			// With ids [a,b] and two tags, params is [a,b,a,b].
			for (int i = 0; i < tagCount; i++) {
				paramList.addAll(filterIds);
			}
			params = paramList.toArray();
		}

		List<Object> idList = new ArrayList<>();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
		// Runs on the entity's DB route and collects the first column of each row.
		try (DataSet dataSet = DB.queryDataSet("getMulBaseDataPKList", new DBRoute(dataEntityType.getDBRouteKey()), multiDataFilterSql, params)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				idList.add(row.get(0));
			}
		} catch (Exception e) {
			String msg = String.format("error:%s;  sql:%s", e.getMessage(), multiDataFilterSql);
			throw new KDException(e, BosErrorCode.sQL, msg);
		}
		// Mutates the filter's value object in place. The returned filter is the same instance as
		// the one passed in.
		hrMulBaseDataQueryFilterInfo.setIdList(idList);
		//标准替换地拼接成相应的id
		hrMulBaseDataQueryFilterInfo.setSelectFieldFilterSql("$hrMultiBaseDataInTag$");
		return mulBaseDataFilter;

	}


}
