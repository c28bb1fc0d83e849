/*
 * Relays product sync outcomes from a listener interface to managed code: a failure carrying an
 * int code, or a finish with no data. Registration with the runtime runs once at class
 * initialization, which precedes any constructor call. The constructor then activates the managed
 * peer.
 */
package mono.de.rendavia.mticket;

public class TickeosLibraryProductSyncEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		de.rendavia.mticket.TickeosLibraryProductSyncEventListener
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onProductSyncFailed:(I)V:GetOnProductSyncFailed_IHandler:DE.Rendavia.Mticket.ITickeosLibraryProductSyncEventListenerInvoker, EOSBindingRVF.Droid\n" +
			"n_onProductSyncFinished:()V:GetOnProductSyncFinishedHandler:DE.Rendavia.Mticket.ITickeosLibraryProductSyncEventListenerInvoker, EOSBindingRVF.Droid\n" +
			"";
		mono.android.Runtime.register ("DE.Rendavia.Mticket.ITickeosLibraryProductSyncEventListenerImplementor, EOSBindingRVF.Droid", TickeosLibraryProductSyncEventListenerImplementor.class, __md_methods);
	}


	public TickeosLibraryProductSyncEventListenerImplementor ()
	{
		super ();
		if (getClass () == TickeosLibraryProductSyncEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("DE.Rendavia.Mticket.ITickeosLibraryProductSyncEventListenerImplementor, EOSBindingRVF.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onProductSyncFailed (int errorCode)
	{
		// The error code passes through as is; nothing here checks or maps its value.
		n_onProductSyncFailed (errorCode);
	}

	private native void n_onProductSyncFailed (int errorCode);


	@Override
	public void onProductSyncFinished ()
	{
		n_onProductSyncFinished ();
	}

	private native void n_onProductSyncFinished ();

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
