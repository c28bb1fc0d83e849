/*
 * Forwards the tracking controller listener's onUpdate callback to the managed
 * Tracking.Android.Controller type through the mono.android runtime. The static block registers
 * the native method, and each constructor activates the managed instance. refList keeps objects
 * added by the managed side reachable.
 */
package syvatix;

public class Controller
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		net.belteria.tracking.Controller.Listener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onUpdate:(Lnet/belteria/tracking/Event;)V:GetOnUpdate_Lnet_belteria_tracking_Event_Handler:Net.Belteria.Tracking.IControllerListenerInvoker, Tracking.Android.Binding\n" +
			"";
		// Binds n_onUpdate to its managed handler; this has to run before any native call.
		mono.android.Runtime.register ("Tracking.Android.Controller, Tracking.Android", Controller.class, __md_methods);
	}


	public Controller ()
	{
		super ();
		// The managed type is activated only for an exact Controller instance; a subclass is left
		// to its own constructor.
		if (getClass () == Controller.class) {
			mono.android.TypeManager.Activate ("Tracking.Android.Controller, Tracking.Android", "", this, new java.lang.Object[] {  });
		}
	}

	public Controller (net.belteria.tracking.Controller p0)
	{
		super ();
		if (getClass () == Controller.class) {
			mono.android.TypeManager.Activate ("Tracking.Android.Controller, Tracking.Android", "Net.Belteria.Tracking.IController, Tracking.Android.Binding", this, new java.lang.Object[] { p0 });
		}
	}


	public void onUpdate (net.belteria.tracking.Event p0)
	{
		n_onUpdate (p0);
	}

	private native void n_onUpdate (net.belteria.tracking.Event p0);

	/**
	 * Created on the first monodroidAddReference call and only emptied by
	 * monodroidClearReferences.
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
