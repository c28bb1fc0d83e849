/*
 * Exposes the managed Tracking.Android.Function1Handler as a Kotlin Function1, so Kotlin code that
 * calls invoke with one argument runs the managed handler and gets its result. The static block
 * registers n_invoke with the mono.android runtime, and the constructor activates the managed
 * peer.
 */
package syvatix;

public class Function1Handler
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		kotlin.jvm.functions.Function1,
		kotlin.Function
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_invoke:(Ljava/lang/Object;)Ljava/lang/Object;:GetInvoke_Ljava_lang_Object_Handler:Kotlin.Jvm.Functions.IFunction1Invoker, Xamarin.Kotlin.StdLib\n" +
			"";
		mono.android.Runtime.register ("Tracking.Android.Function1Handler, Tracking.Android", Function1Handler.class, __md_methods);
	}


	public Function1Handler ()
	{
		super ();
		if (getClass () == Function1Handler.class) {
			mono.android.TypeManager.Activate ("Tracking.Android.Function1Handler, Tracking.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public java.lang.Object invoke (java.lang.Object p0)
	{
		// The single argument goes unchanged to the managed handler, and its result is returned as
		// is.
		return n_invoke (p0);
	}

	private native java.lang.Object n_invoke (java.lang.Object p0);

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
