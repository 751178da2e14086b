/*
 * Builds a call that posts the given input data, wrapped in a request body, to the workflow
 * builder manager's test-execution path, which ends in a slash.
 */
package net.galsazo.restapiclient.calls.formulamanager;

import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.calls.CallWrapper;
import net.galsazo.restapiclient.model.BaseRequest;

/**
 *  Test-executes a workflow logic with the given input data.
 */
public class WorkflowTestExecute extends CallWrapper
{

    public WorkflowTestExecute(PfxClient client, Map<String, Object> inputData)
    {
        super(client, "workflowbuildermanager.testexec/", new BaseRequest(inputData));
    }

}
