// Stand-in for the platform: a type named in extension-point signatures.
package kd.bos.form.field.events;

public class BeforeF7SelectEvent {
}
