// Stand-in for the platform: the open pages of the current session, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Adds an open page to the session (done when the page opens). */
    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        IFormView view = getViewNoPlugin(pageId);
        return view == null ? null : view.getFormShowParameter();
    }
}
