/*
 * An Android Application whose onCreate hands straight to the native n_onCreate, so the app's
 * startup work runs on the managed side; the constructor activates the managed counterpart named
 * in the TypeManager call, and refList keeps Java objects that the runtime adds reachable until it
 * clears them.
 */
package commonapp;


public class CommonApplication
	extends android.app.Application
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Registered by mono.android.app.ApplicationRegistration, not here.
		__md_methods = 
			"n_onCreate:()V:GetOnCreateHandler\n" +
			"";
	}


	public CommonApplication ()
	{
		super ();
		// Only an instance of exactly this class activates here; a subclass instance skips the
		// call.
		if (getClass () == CommonApplication.class)
			mono.android.TypeManager.Activate ("Com.Belteria.Common.Droid.CommonApplication, Belteria.Common.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onCreate ()
	{
		n_onCreate ();
	}

	private native void n_onCreate ();

	private java.util.ArrayList refList;
	/**
	 * The list is made on first use, so a peer that never gets a reference allocates nothing.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
