// Stand-in for the platform: a check-box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
