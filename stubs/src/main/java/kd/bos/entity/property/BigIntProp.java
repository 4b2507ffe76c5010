// Stand-in for the platform: a bigint field.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
