/*
 * Exposes the managed Tracking.Android.Function0Handler as a Kotlin Function0, so Kotlin code that
 * calls invoke runs the managed handler and gets its result. The static block registers n_invoke
 * with the mono.android runtime, and the constructor activates the managed peer.
 */
package syvatix;

public class Function0Handler
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		kotlin.jvm.functions.Function0,
		kotlin.Function
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_invoke:()Ljava/lang/Object;:GetInvokeHandler:Kotlin.Jvm.Functions.IFunction0Invoker, Xamarin.Kotlin.StdLib\n" +
			"";
		mono.android.Runtime.register ("Tracking.Android.Function0Handler, Tracking.Android", Function0Handler.class, __md_methods);
	}


	public Function0Handler ()
	{
		super ();
		if (getClass () == Function0Handler.class) {
			mono.android.TypeManager.Activate ("Tracking.Android.Function0Handler, Tracking.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public java.lang.Object invoke ()
	{
		// Takes no argument and returns whatever object the managed handler produces.
		return n_invoke ();
	}

	private native java.lang.Object n_invoke ();

	/**
	 * Holds objects that the managed side adds so that they stay reachable.
	 */
	private java.util.ArrayList refList;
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
