// Stand-in for the platform: an open form page.
package kd.bos.form;

public interface IFormView {

    String getPageId();
}
