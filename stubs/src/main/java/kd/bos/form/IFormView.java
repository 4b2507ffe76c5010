// Stand-in for the platform: an open form page.
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    void showTipNotification(String message);

    /** A service of the view, e.g. its {@link IClientViewProxy}. */
    <T> T getService(Class<T> serviceClass);

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();
}
