/*
 * Builds calls to the formula manager's parameter test path. The input data is either passed in
 * ready-made or built from a logic and a parameter map.
 */
package net.galsazo.restapiclient.calls.formulamanager;

import java.time.LocalDate;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.calls.CallWrapper;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;

/**
 *  This api allows you to execute a formula passed in arguments, and output the parameters used during execution
 */
public class TestParams extends CallWrapper
{
    public TestParams(PfxClient client, Map<String, Object> inputData)
    {
        super(client, "formulamanager.testparams", new BaseRequest(inputData));
    }

    public TestParams(PfxClient client, Object logic, Map<String, Object> params)
    {
        this(client, getInputData(logic, params));
    }

    private static BaseMap getInputData(Object logic, Map<String, Object> params)
    {
        BaseMap data = new BaseMap();
        Object targetDate = params.get("targetDate");
        // A missing or empty targetDate falls back to today's date in ISO form, as
        // LocalDate.toString gives it. Any other value is sent as its string form.
        data.put("targetDate", (targetDate != null && !"".equals(targetDate)) ? targetDate.toString() : LocalDate.now().toString());
        data.put("item", params.get("item"));
        data.put("testFormula", logic);
        return data;
    }

}
