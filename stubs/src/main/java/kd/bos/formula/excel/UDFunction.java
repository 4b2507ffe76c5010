// Stand-in for the platform: a user-defined function that the formula engine can call by name.
package kd.bos.formula.excel;

/**
 * A function a formula may call: {@link #getName()} is the name used in the formula text,
 * {@link #exec(Object[])} receives the evaluated arguments.
 */
public interface UDFunction {

    String getName();

    Object exec(Object[] params);
}
