package kd.hr.hbp.business.service.complexobj.model;

/**
 * Where one field of a complex-object join condition is stored.
 */
public class JoinFieldDetail extends AbstractJoinFieldDetail<EntityFieldInfo> {
}
