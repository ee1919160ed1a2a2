// Stand-in for the gateway host: a script manager that keeps the registered script modules and calls their functions by name.
package standin;

import com.inductiveautomation.ignition.common.script.ScriptManager;
import com.inductiveautomation.ignition.common.script.hints.PropertiesFileDocProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The script modules by their dotted path, e.g. "system.valsaria.engine". A function is called by
 * its full name, e.g. "system.valsaria.engine.readConfig", with arguments turned into the
 * parameter types where they are numbers or text. Other whole numbers reach the function as the
 * host's scripting hands them: Integer where they fit in an int, Long past that, in maps and lists too.
 */
public class StandinScriptManager implements ScriptManager {

    private final Map<String, Object> modules = new ConcurrentHashMap<>();

    @Override
    public void addScriptModule(String path, Object module, PropertiesFileDocProvider docProvider) {
        // This stub drops the doc provider. Ignition's script manager keeps it to document the
        // module's functions.
        modules.put(path, module);
    }

    /** Calls the public method of that name and number of arguments; what it throws is thrown. */
    public Object call(String function, List<Object> args) throws Exception {
        int dot = function.lastIndexOf('.');
        Object module = dot < 0 ? null : modules.get(function.substring(0, dot));
        if (module == null) {
            throw new IllegalArgumentException("No script module for " + function);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(function.substring(dot + 1)) && method.getParameterCount() == args.size()
                    && !Modifier.isStatic(method.getModifiers())) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), method.getParameterTypes()[i]);
                }
                try {
                    return method.invoke(module, values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new IllegalArgumentException("No function " + function + " taking " + args.size() + " argument(s)");
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number number) {
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            } else if (type == long.class || type == Long.class) {
                return number.longValue();
            } else if (type == double.class || type == Double.class) {
                return number.doubleValue();
            } else if (type == String.class) {
                return number.toString();
            }
        } else if (value instanceof String text) {
            if (type == byte[].class) {
                return text.getBytes(StandardCharsets.UTF_8);
            } else if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(text);
            }
        }
        return scripted(value);
    }

    /** Whole numbers as Integer where they fit in an int (else as they are), in maps and lists too. */
    private static Object scripted(Object value) {
        if (value instanceof Long number && number == number.intValue()) {
            return number.intValue();
        } else if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(key, scripted(item)));
            return copy;
        } else if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(item -> copy.add(scripted(item)));
            return copy;
        }
        return value;
    }
}
