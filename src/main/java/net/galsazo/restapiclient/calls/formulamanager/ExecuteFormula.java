/*
 * Builds calls that run a named logic on the formula manager, with the input data wrapped in a
 * request body.
 */
package net.galsazo.restapiclient.calls.formulamanager;

import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.calls.CallWrapper;
import net.galsazo.restapiclient.model.BaseRequest;

/**
 *  Executes a logic by name with the given input data, optionally rendering the result
 *  in the requested output format and template.
 */
public class ExecuteFormula extends CallWrapper
{

    public ExecuteFormula(PfxClient client, String logic, Map<String, Object> inputData)
    {
        // The path is the command plus the logic name, e.g. "formulamanager.executeformula/Calc"
        // for logic "Calc".
        super(client, String.format("%s/%s", "formulamanager.executeformula", logic), new BaseRequest(inputData));
    }

    public ExecuteFormula(PfxClient client, String logic, Map<String, Object> inputData, String output)
    {
        // Puts the output format in a query after a trailing slash, e.g.
        // "formulamanager.executeformula/Calc/?output=PDF".
        super(client, String.format("%s/%s/?output=%s", "formulamanager.executeformula", logic, output), new BaseRequest(inputData));
    }

    public ExecuteFormula(PfxClient client, String logic, Map<String, Object> inputData, String output, String templateName)
    {
        // Same path as above, with a templateName parameter appended after the output one.
        super(client, String.format("%s/%s/?output=%s&templateName=%s", "formulamanager.executeformula", logic, output, templateName), new BaseRequest(inputData));
    }
}
