package kd.hr.hbp.common.ext;

/**
 * Request of the platform position validation extension.
 */
public class BosPositionValidateReq {
}
