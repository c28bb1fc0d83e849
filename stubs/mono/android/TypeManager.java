/*
 * Stand-in for a type of the Mono runtime of Xamarin.Android, the host program that runs the
 * app's C# side and can't run here. It records each activation that a generated peer asks for;
 * no managed object is created.
 */
package mono.android;

import java.util.ArrayList;
import java.util.List;

public final class TypeManager {
    /** One activation a peer asked for. */
    public static final class Activation {
        public final String managedType;
        public final String signature;
        public final Object peer;
        public final Object[] arguments;

        Activation(String managedType, String signature, Object peer, Object[] arguments) {
            this.managedType = managedType;
            this.signature = signature;
            this.peer = peer;
            this.arguments = arguments;
        }
    }

    public static final List<Activation> activations = new ArrayList<>();

    private TypeManager() {
    }

    /**
     * The real Activate calls into the runtime; this one only records.
     */
    public static synchronized void Activate(String managedType, String signature, Object peer, Object[] arguments) {
        activations.add(new Activation(managedType, signature, peer, arguments));
    }
}
