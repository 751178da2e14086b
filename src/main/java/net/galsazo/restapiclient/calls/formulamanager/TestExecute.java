/*
 * Builds a call that posts the given input data, wrapped in a request body, to the formula
 * manager's test-execution path.
 */
package net.galsazo.restapiclient.calls.formulamanager;

import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.calls.CallWrapper;
import net.galsazo.restapiclient.model.BaseRequest;

public class TestExecute extends CallWrapper
{
    public TestExecute(PfxClient client, Map<String, Object> inputData)
    {
        super(client, "formulamanager.testexec/", new BaseRequest(inputData));
    }

}
