// Stand-in for the platform: a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
