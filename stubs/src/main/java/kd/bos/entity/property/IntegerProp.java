// Stand-in for the platform: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
