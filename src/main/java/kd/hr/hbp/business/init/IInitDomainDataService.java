package kd.hr.hbp.business.init;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import kd.hr.hbp.common.init.InitInParam;

/**
 * Handles one init-data task message of a domain.
 */
public interface IInitDomainDataService {

    void handle(InitInParam initInParam) throws InvocationTargetException, IOException;
}
