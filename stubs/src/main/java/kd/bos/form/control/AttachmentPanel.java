// Stand-in for the platform: the attachment panel control of a form.
package kd.bos.form.control;

public class AttachmentPanel extends Control {
}
