// Stand-in for the platform: loggers that write to standard error.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        String name = clazz.getName();
        return new Log() {
            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), new Object[]{e});
            }

            private void write(String level, String msg, Object[] args) {
                StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
                String text = String.valueOf(msg);
                int argIndex = 0;
                int from = 0;
                int at;
                while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIndex < args.length) {
                    sb.append(text, from, at).append(args[argIndex++]);
                    from = at + 2;
                }
                sb.append(text.substring(from));
                if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    StringWriter trace = new StringWriter();
                    ((Throwable) args[args.length - 1]).printStackTrace(new PrintWriter(trace));
                    sb.append(System.lineSeparator()).append(trace);
                }
                // Every level is printed to standard error, with no level filtering or configured
                // output, unlike the platform's logger, which routes messages through its logging
                // configuration.
                System.err.println(sb);
            }
        };
    }
}
