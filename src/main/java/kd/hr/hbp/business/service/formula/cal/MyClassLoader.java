package kd.hr.hbp.business.service.formula.cal;

/**
 * A fresh class loader for each generated formula class, so classes of the same name can be
 * defined again and dropped with their template.
 */
public class MyClassLoader extends ClassLoader {

    public MyClassLoader(ClassLoader parent) {
        super(parent);
    }
}
