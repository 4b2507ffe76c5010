/*
 * Calls HRDefineFunction's divide and rounding and the shared HRLongValueParseService instance
 * from main, and prints each result after a label showing the call.
 */
import java.math.BigDecimal;

import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.function.HRDefineFunction;

/**
 * Calls the library as a caller would and prints what comes back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        HRDefineFunction function = new HRDefineFunction();
        System.out.println("divide(2, 3)      = " + function.divide(new BigDecimal(2), new BigDecimal(3)));
        // The string constructor keeps 2.345 exact; a double literal would bring binary error into
        // the rounding.
        System.out.println("rounding(2.345,2) = " + function.rounding(new BigDecimal("2.345"), 2));
        System.out.println("parseLong(\"12\")   = " + HRLongValueParseService.getInstance().parseLong("12"));
    }
}
