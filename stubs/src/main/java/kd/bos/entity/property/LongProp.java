// Stand-in for the platform: a long integer field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
