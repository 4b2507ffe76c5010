// Stand-in for the platform: the platform's common error codes.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "{0}");

    public static final ErrorCode render = new ErrorCode("bos.render", "{0}");

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "{0}");

    public static final ErrorCode fieldNotExist = new ErrorCode("bos.fieldNotExist", "{0}: {1}");

    public static final ErrorCode paramError = new ErrorCode("bos.paramError", "{0}");
}
