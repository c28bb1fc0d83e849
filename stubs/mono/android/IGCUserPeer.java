/*
 * Stand-in for a type of the Mono runtime of Xamarin.Android, the host program that runs the
 * app's C# side and can't run here. Only the members that the generated peers call.
 */
package mono.android;

/** A Java peer of a managed object: the runtime hands it the references it must keep alive. */
public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
