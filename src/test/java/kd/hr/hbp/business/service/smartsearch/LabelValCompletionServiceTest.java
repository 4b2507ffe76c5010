/*
 * Tests LabelValCompletionService.completion, which takes a label number, a keyword and a count
 * and answers through the HRSS label completion service registered under
 * "hrmp.hrss"/"IHRSSLabelCompService". setUp clears the ORM store, registers that service and
 * saves four "skill" values as hrss_labelvalue rows. tearDown unregisters the service so it does
 * not leak between tests.
 */
package kd.hr.hbp.business.service.smartsearch;

import static kd.hr.hbp.business.domain.repository.HisRestTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.remote.HrssLabelCompService;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.enums.smartsearch.SearchRespCodeEnum;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompParam;
import kd.hr.hbp.common.model.smartsearch.search.LabelValCompResp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LabelValCompletionServiceTest {

    @BeforeEach
    void setUp() {
        ORM.clear();
        HrssLabelCompService.register();
        // Three of these four values start with "Ja", which lets the count of 2 in the first test
        // cut the list.
        for (String value : new String[] {"Java", "JavaScript", "Go", "Jakarta"}) {
            save("hrss_labelvalue", null, "labelnumber", "skill", "value", value);
        }
    }

    @AfterEach
    void tearDown() {
        DispatchServiceHelper.unregister("hrmp.hrss", "IHRSSLabelCompService");
    }

    @Test
    void completesTheLabelValuesTheHrssServiceGives() {
        HrApiResponse<List<LabelValCompResp>> response =
            LabelValCompletionService.completion(new LabelValCompParam("skill", "Ja", 2));

        assertTrue(response.isSuccess());
        List<String> values = new ArrayList<>();
        response.getData().forEach(resp -> values.add(resp.getValue()));
        // Jakarta also starts with "Ja" but falls outside the count of 2. The order asserted is
        // the order the service returns.
        assertEquals(List.of("Java", "JavaScript"), values);
    }

    @Test
    void noAnswerIsNotFoundAndAParameterErrorKeepsItsMessage() {
        HrApiResponse<List<LabelValCompResp>> none =
            LabelValCompletionService.completion(new LabelValCompParam("color", "Re", 5));
        assertFalse(none.isSuccess());
        assertEquals(SearchRespCodeEnum.NOT_FOUND.getCode(), none.getCode());

        HrApiResponse<List<LabelValCompResp>> paramError =
            LabelValCompletionService.completion(new LabelValCompParam("skill", "", 5));
        assertEquals(SearchRespCodeEnum.PARAM_ERROR.getCode(), paramError.getCode());
        assertEquals("labelNumber and keyword are required", paramError.getErrorMessage());

        // Once the HRSS service is unregistered, even a valid request is expected to report
        // NOT_FOUND instead of throwing.
        DispatchServiceHelper.unregister("hrmp.hrss", "IHRSSLabelCompService");
        assertEquals(SearchRespCodeEnum.NOT_FOUND.getCode(),
            LabelValCompletionService.completion(new LabelValCompParam("skill", "Ja", 5)).getCode());
    }
}
