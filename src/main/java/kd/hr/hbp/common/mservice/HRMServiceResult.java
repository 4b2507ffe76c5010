package kd.hr.hbp.common.mservice;

/**
 * Result of an HR microservice call.
 */
public class HRMServiceResult {
}
