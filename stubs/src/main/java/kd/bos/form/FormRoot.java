// Stand-in for the platform: the root control of a form.
package kd.bos.form;

import kd.bos.form.container.Container;

public class FormRoot extends Container {
}
