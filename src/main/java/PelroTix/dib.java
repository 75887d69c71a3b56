package PelroTix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One procedure call: the procedure's parsed script, the caller's inputs under their declared
 * names, and the names of the outputs that the call answers with.
 */
public class dib {
  final ofc.Script script;
  // Declared input name to its text. Defaults are filled in; an input with no value is absent.
  final Map<String, String> inputs = new LinkedHashMap<String, String>();
  final String[] outputs;
  // The statement's query timeout, given to every request the call makes. 0 means none.
  final int timeoutSeconds;

  dib(ofc connection, String procedure, Map<String, Object> given, int timeoutSeconds) throws DriverException {
    this.script = connection.script(procedure, ".rsb");
    this.timeoutSeconds = timeoutSeconds;
    for (Map.Entry<String, Object> e : given.entrySet()) {
      Map<String, String> declared = ofc.find(script.inputs, e.getKey());
      if (declared == null) {
        throw new DriverException("Procedure " + procedure + " has no input " + e.getKey());
      }
      inputs.put(declared.get("name"), ofc.text(e.getValue()));
    }
    for (Map<String, String> declared : script.inputs) {
      String name = declared.get("name");
      // The CallbackURL setting stands in for a CallbackUrl that the call leaves out.
      String fallback = "CallbackUrl".equals(name) ? connection.setting("CallbackURL", null) : declared.get("default");
      if (!inputs.containsKey(name) && fallback != null) {
        inputs.put(name, fallback);
      }
      if (!inputs.containsKey(name) && "true".equalsIgnoreCase(declared.get("required"))) {
        throw new DriverException("Procedure " + procedure + " needs the input " + name);
      }
    }
    this.outputs = new String[script.outputs.size()];
    for (int i = 0; i < outputs.length; i++) {
      outputs[i] = script.outputs.get(i).get("name");
    }
  }

  /** The value of an input by its declared name, or null when it has none. */
  String input(String name) {
    return inputs.get(name);
  }
}
