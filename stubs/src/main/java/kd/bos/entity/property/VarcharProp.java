// Stand-in for the platform: a short text (reference id) field.
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
