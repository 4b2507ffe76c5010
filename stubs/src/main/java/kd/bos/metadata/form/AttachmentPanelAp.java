// Stand-in for the platform: the design-time description of an attachment panel.
package kd.bos.metadata.form;

public class AttachmentPanelAp extends ControlAp {
}
