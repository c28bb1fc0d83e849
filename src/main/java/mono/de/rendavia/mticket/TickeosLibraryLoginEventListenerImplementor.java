/*
 * Relays login and logout events from a listener interface to managed code. Class loading
 * registers both handlers in the method table, and the constructor activates the managed peer for
 * exact instances. Each override forwards to its native method with no arguments.
 */
package mono.de.rendavia.mticket;

public class TickeosLibraryLoginEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		de.rendavia.mticket.TickeosLibraryLoginEventListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onUserLoggedIn:()V:GetOnUserLoggedInHandler:DE.Rendavia.Mticket.ITickeosLibraryLoginEventListenerInvoker, EOSBindingRVF.Droid\n" +
			"n_onUserLoggedOut:()V:GetOnUserLoggedOutHandler:DE.Rendavia.Mticket.ITickeosLibraryLoginEventListenerInvoker, EOSBindingRVF.Droid\n" +
			"";
		mono.android.Runtime.register ("DE.Rendavia.Mticket.ITickeosLibraryLoginEventListenerImplementor, EOSBindingRVF.Droid", TickeosLibraryLoginEventListenerImplementor.class, __md_methods);
	}


	public TickeosLibraryLoginEventListenerImplementor ()
	{
		super ();
		// The getClass test keeps a subclass from activating under this type name.
		if (getClass () == TickeosLibraryLoginEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("DE.Rendavia.Mticket.ITickeosLibraryLoginEventListenerImplementor, EOSBindingRVF.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onUserLoggedIn ()
	{
		n_onUserLoggedIn ();
	}

	private native void n_onUserLoggedIn ();


	@Override
	public void onUserLoggedOut ()
	{
		n_onUserLoggedOut ();
	}

	private native void n_onUserLoggedOut ();

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it, so later adds reuse it; clearing before any add
		// does nothing.
		if (refList != null)
			refList.clear ();
	}
}
