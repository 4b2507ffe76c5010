// Stand-in for the platform: a close callback addressed to a page, with the data returned to it.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBackWraper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String pageId;
    private final CloseCallBack closeCallBack;
    private final Object sourceData;
    private final boolean closeByChild;
    private Object returnData;

    public CloseCallBackWraper(String pageId, CloseCallBack closeCallBack, Object sourceData, boolean closeByChild) {
        this.pageId = pageId;
        this.closeCallBack = closeCallBack;
        this.sourceData = sourceData;
        this.closeByChild = closeByChild;
    }

    public String getPageId() {
        return pageId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }
}
