import java.util.HashMap;
import java.util.Map;

import org.ow2.bonita.definition.activity.ConnectorExecutor;

// The start: does the engine's part, running the connector through the engine's own executor.
// Arguments: host port user password folder_path
public class DeleteFolder {

	public static void main(String[] args) throws Exception {
		Map<String, Object[]> parameters = new HashMap<String, Object[]>();
		parameters.put("setAlfresco_host", new Object[] { args[0] });
		parameters.put("setAlfresco_port", new Object[] { args[1] });
		parameters.put("setAlfresco_username", new Object[] { args[2] });
		parameters.put("setAlfresco_password", new Object[] { args[3] });
		parameters.put("setFolder_path", new Object[] { args[4] });
		System.out.println("outputs: " + ConnectorExecutor.executeConnector(new Delete_object_with_children(), parameters));
	}
}
