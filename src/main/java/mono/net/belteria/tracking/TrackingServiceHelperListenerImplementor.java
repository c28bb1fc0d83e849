/*
 * Forwards the tracking service's Java listener callbacks to managed code. The static block
 * registers five native callbacks with the Mono runtime under the managed implementor type. The
 * constructor activates a managed peer only for this exact class. Each public callback passes its
 * argument, if it has one, straight to its native counterpart. Events and bundle strings arrive as
 * Java objects, while the service-created, service-destroyed and already-tracking signals carry no
 * data.
 */
package mono.net.belteria.tracking;

public class TrackingServiceHelperListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		net.belteria.tracking.TrackingServiceHelperListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Signatures use JNI notation: (Lnet/belteria/tracking/Event;)V means one Event argument
		// and a void result, which matches onNewEvent.
		__md_methods = 
			"n_onNewEvent:(Lnet/belteria/tracking/Event;)V:GetOnNewEvent_Lnet_belteria_tracking_Event_Handler:Net.Belteria.Tracking.ITrackingServiceHelperListenerInvoker, Tracking.Android.Binding\n" +
			"n_onNewTrackingBundleString:(Ljava/lang/String;)V:GetOnNewTrackingBundleString_Ljava_lang_String_Handler:Net.Belteria.Tracking.ITrackingServiceHelperListenerInvoker, Tracking.Android.Binding\n" +
			"n_onServiceCreated:()V:GetOnServiceCreatedHandler:Net.Belteria.Tracking.ITrackingServiceHelperListenerInvoker, Tracking.Android.Binding\n" +
			"n_onServiceDestroyed:()V:GetOnServiceDestroyedHandler:Net.Belteria.Tracking.ITrackingServiceHelperListenerInvoker, Tracking.Android.Binding\n" +
			"n_serviceIsAlreadyTracking:()V:GetServiceIsAlreadyTrackingHandler:Net.Belteria.Tracking.ITrackingServiceHelperListenerInvoker, Tracking.Android.Binding\n" +
			"";
		mono.android.Runtime.register ("Net.Belteria.Tracking.ITrackingServiceHelperListenerImplementor, Tracking.Android.Binding", TrackingServiceHelperListenerImplementor.class, __md_methods);
	}


	public TrackingServiceHelperListenerImplementor ()
	{
		super ();
		// A subclass fails this check, so this activation call is skipped for it.
		if (getClass () == TrackingServiceHelperListenerImplementor.class)
			mono.android.TypeManager.Activate ("Net.Belteria.Tracking.ITrackingServiceHelperListenerImplementor, Tracking.Android.Binding", "", this, new java.lang.Object[] {  });
	}


	public void onNewEvent (net.belteria.tracking.Event p0)
	{
		n_onNewEvent (p0);
	}

	private native void n_onNewEvent (net.belteria.tracking.Event p0);


	public void onNewTrackingBundleString (java.lang.String p0)
	{
		n_onNewTrackingBundleString (p0);
	}

	private native void n_onNewTrackingBundleString (java.lang.String p0);


	public void onServiceCreated ()
	{
		n_onServiceCreated ();
	}

	private native void n_onServiceCreated ();


	public void onServiceDestroyed ()
	{
		n_onServiceDestroyed ();
	}

	private native void n_onServiceDestroyed ();


	public void serviceIsAlreadyTracking ()
	{
		n_serviceIsAlreadyTracking ();
	}

	private native void n_serviceIsAlreadyTracking ();

	private java.util.ArrayList refList;
	/**
	 * Holds obj strongly for as long as this object lives, or until monodroidClearReferences
	 * empties the list. The list is created on the first add.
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
