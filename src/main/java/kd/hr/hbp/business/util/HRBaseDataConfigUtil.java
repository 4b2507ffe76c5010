/*
 * Resolves per-form base data switches (enable status, audit check, change check) plus the HR
 * shared-service switch. Defaults come from the cached app parameters of the request's
 * organisation, and getStatus then lets a non-empty per-entity result from the hbss microservice
 * replace all three. getEnableStatus, getAudit and getRecordLog each call getStatus afresh, so
 * every call repeats the parameter load and the remote call.
 */
package kd.hr.hbp.business.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class HRBaseDataConfigUtil {

	private static final String OPENHRSSC = "openhrssc";

	public static String getEnableStatus(String formId) {
		Map<String, Object> params = getStatus(formId);
		return (String)params.get("enablestatus");
	}

	/**
	 * 获得状态参数
	 * 
	 * @param formId
	 * @return
	 */

	public static Map<String, Object> getStatus(String formId) {
		Map<String, Object> systemParam = getConfigParams();
		// Used only when the app parameters hold no enablestatus value.
		String enablestatus = "1";
		if (!Objects.isNull(systemParam.get("enablestatus"))) {
			enablestatus = (String)systemParam.get("enablestatus");
		}
		boolean auditcheck = false;
		if (!Objects.isNull(systemParam.get("auditcheck"))) {
			auditcheck = (boolean)systemParam.get("auditcheck");
		}
		boolean changeLog = false;
		if (!Objects.isNull(systemParam.get("changecheck"))) {
			changeLog = (boolean)systemParam.get("changecheck");
		}

		Map<String, Object> params =
				HRMServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSService",
						"getParamByEntity", formId);
		// A non-empty service result wins for all three values, so it must carry each key, because
		// the boolean casts unbox and cannot take null.
		if (!CollectionUtils.isEmpty(params)) {
			enablestatus = (String)params.get("enablestatus");
			auditcheck = (boolean)params.get("auditcheck");
			changeLog = (boolean)params.get("changecheck");
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("enablestatus", enablestatus);
		result.put("auditcheck", auditcheck);
		result.put("changecheck", changeLog);
		return result;
	}

	/**
	 * 审核校验
	 *
	 * @param formId
	 * @return
	 */
	public static boolean getAudit(String formId) {
		Map<String, Object> params = getStatus(formId);
		return (boolean)params.get("auditcheck");
	}

	/**
	 * 获取变更记录
	 *
	 * @param formId
	 * @return
	 */
	public static boolean getRecordLog(String formId) {
		Map<String, Object> params = getStatus(formId);
		return (boolean)params.get("changecheck");
	}

	/**
	 * 获取系统参数
	 * 
	 * @return
	 */
	private static Map<String, Object> getConfigParams() {
		// An org id of 0 in the request falls back to the HR root organisation.
		long orgId = RequestContext.get().getOrgId() == 0 ? OrgServiceUtil.getHRRootOrgId() : RequestContext.get().getOrgId();
		AppParam appParam = new AppParam("XYRL3+A8Z+Z", orgId);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
	}

	/**
	 * Returns false unless the cached app parameters hold an openhrssc value.
	 */
	public static boolean getOpenhrssc() {
		Map<String, Object> systemParam = getConfigParams();
		boolean openhrssc = false;
		if (!Objects.isNull(systemParam.get(OPENHRSSC))) {
			openhrssc = (boolean)systemParam.get(OPENHRSSC);
		}
		return openhrssc;
	}
}
