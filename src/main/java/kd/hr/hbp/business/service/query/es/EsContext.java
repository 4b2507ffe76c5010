package kd.hr.hbp.business.service.query.es;

/**
 * Named in the ES storage signatures.
 */
public class EsContext {
}
