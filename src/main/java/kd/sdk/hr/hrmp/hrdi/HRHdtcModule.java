package kd.sdk.hr.hrmp.hrdi;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * Description HRHdtc元数据模块
 */
@SdkModule(cloud = "hrmp", app = "hbp", name = "kd.hbp.hdtc", desc = "交付工具",
        includePackages = {"kd.sdk.hr.hrmp.hrdi", "kd.hr.hbp.business.init"})
public class HRHdtcModule implements Module {
}
