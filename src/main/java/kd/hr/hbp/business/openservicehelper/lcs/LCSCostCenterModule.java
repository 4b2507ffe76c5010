/*
 * Declares an SDK module covering the human cost base service package in the hbp app.
 */
package kd.hr.hbp.business.openservicehelper.lcs;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(cloud = "hrmp", app = "hbp", name = "kd.hbp.costcenter", desc = "人力成本基础服务", includePackages = "kd.hr.hbp.business.openservicehelper.lcs")
public class LCSCostCenterModule implements Module
{
}
