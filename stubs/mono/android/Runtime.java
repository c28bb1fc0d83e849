/*
 * Stand-in for a type of the Mono runtime of Xamarin.Android, the host program that runs the
 * app's C# side and can't run here. It records what the generated peers register; the peers'
 * native n_* methods stay unbound.
 */
package mono.android;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Runtime {
    /** Each registered Java peer class with its managed type name. */
    public static final Map<Class<?>, String> managedTypes = new LinkedHashMap<>();
    /** Each registered Java peer class with its method table (the peer's __md_methods). */
    public static final Map<Class<?>, String> methods = new LinkedHashMap<>();

    private Runtime() {
    }

    /**
     * Unlike the real native register, this one only records.
     */
    public static synchronized void register(String managedType, Class<?> javaClass, String methodTable) {
        managedTypes.put(javaClass, managedType);
        methods.put(javaClass, methodTable);
    }
}
