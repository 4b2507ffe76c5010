package kd.sdk.hr.hrmp.hbpm.extpoint;

/**
 * Result of comparing two position entry rows.
 */
public class PositionCompareEntryResult {
}
