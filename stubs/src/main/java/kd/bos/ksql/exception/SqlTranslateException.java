// Stand-in for the platform: a KSQL statement that cannot be translated.
package kd.bos.ksql.exception;

public class SqlTranslateException extends Exception {

    private static final long serialVersionUID = 1L;

    public SqlTranslateException(String message) {
        super(message);
    }
}
