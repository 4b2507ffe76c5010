package kd.hr.hbp.common.ext;

/**
 * Result of the platform position validation extension.
 */
public class BosPositionValidateResult {
}
