package kd.hr.hbp.business.function;

import kd.bos.formula.excel.UDFunction;

/**
 * Base of the user-defined functions built at run time: the generated subclass supplies
 * {@link #getName()} and {@link #exec(Object[])} and may use the formula runtime functions.
 */
public abstract class HRBaseFunction extends HRDefineFunction implements UDFunction {

    public HRBaseFunction() {
    }
}
