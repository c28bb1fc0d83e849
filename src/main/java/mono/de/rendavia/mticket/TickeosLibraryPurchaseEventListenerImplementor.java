/*
 * Relays purchase outcomes from a listener interface to managed code: completion with two boolean
 * flags, or an interruption with none. Registration happens at class initialization and activation
 * happens in the constructor for exact instances. Each override calls a private native method.
 */
package mono.de.rendavia.mticket;

public class TickeosLibraryPurchaseEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		de.rendavia.mticket.TickeosLibraryPurchaseEventListener
{
	public static final String __md_methods;
	static {
		// The ZZ signature marks two booleans, and the handler getter name carries the same
		// suffix; each name and signature here must match the native declaration it binds to.
		__md_methods = 
			"n_onPurchaseFinished:(ZZ)V:GetOnPurchaseFinished_ZZHandler:DE.Rendavia.Mticket.ITickeosLibraryPurchaseEventListenerInvoker, EOSBindingRVF.Droid\n" +
			"n_onPurchaseInterrupted:()V:GetOnPurchaseInterruptedHandler:DE.Rendavia.Mticket.ITickeosLibraryPurchaseEventListenerInvoker, EOSBindingRVF.Droid\n" +
			"";
		mono.android.Runtime.register ("DE.Rendavia.Mticket.ITickeosLibraryPurchaseEventListenerImplementor, EOSBindingRVF.Droid", TickeosLibraryPurchaseEventListenerImplementor.class, __md_methods);
	}


	public TickeosLibraryPurchaseEventListenerImplementor ()
	{
		super ();
		if (getClass () == TickeosLibraryPurchaseEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("DE.Rendavia.Mticket.ITickeosLibraryPurchaseEventListenerImplementor, EOSBindingRVF.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onPurchaseFinished (boolean firstFlag, boolean secondFlag)
	{
		// Both flags are forwarded in their original order.
		n_onPurchaseFinished (firstFlag, secondFlag);
	}

	private native void n_onPurchaseFinished (boolean firstFlag, boolean secondFlag);


	@Override
	public void onPurchaseInterrupted ()
	{
		n_onPurchaseInterrupted ();
	}

	private native void n_onPurchaseInterrupted ();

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
		if (refList != null)
			refList.clear ();
	}
}
