package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

/**
 * Configuration of a plug-in field: the service that supplies its column function, either a
 * remote service (cloud, app, service name) or a class name.
 */
public class PluginFieldCommonBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean mService;

    private String cloud;

    private String app;

    private String servicePath;

    public boolean isMService() {
        return mService;
    }

    public void setMService(boolean mService) {
        this.mService = mService;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getServicePath() {
        return servicePath;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }
}
