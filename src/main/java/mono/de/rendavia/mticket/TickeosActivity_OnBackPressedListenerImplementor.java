/*
 * Relays back-press events from an activity's listener interface to managed code. The class
 * registers with the runtime when it loads, and the constructor activates the managed peer.
 */
package mono.de.rendavia.mticket;

public class TickeosActivity_OnBackPressedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		de.rendavia.mticket.TickeosActivity.OnBackPressedListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onBackPressed:()Z:GetOnBackPressedHandler:DE.Rendavia.Mticket.TickeosActivity/IOnBackPressedListenerInvoker, EOSBindingRVF.Droid\n" +
			"";
		mono.android.Runtime.register ("DE.Rendavia.Mticket.TickeosActivity+IOnBackPressedListenerImplementor, EOSBindingRVF.Droid", TickeosActivity_OnBackPressedListenerImplementor.class, __md_methods);
	}


	public TickeosActivity_OnBackPressedListenerImplementor ()
	{
		super ();
		if (getClass () == TickeosActivity_OnBackPressedListenerImplementor.class)
			mono.android.TypeManager.Activate ("DE.Rendavia.Mticket.TickeosActivity+IOnBackPressedListenerImplementor, EOSBindingRVF.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public boolean onBackPressed ()
	{
		// The managed handler's boolean, marked by the Z in the signature, is returned unchanged
		// to the caller.
		return n_onBackPressed ();
	}

	private native boolean n_onBackPressed ();

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, so a peer that never receives a reference holds none;
		// objects added stay reachable from Java until cleared.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
