package kd.hr.hbp.business.service.query.es.storage;

/**
 * Named in the ES storage signatures.
 */
public class EsFilterField {
}
