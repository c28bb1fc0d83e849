/*
 * Lets the managed Factory+VehicleScannerDelegateWrapper act as a VehicleScanner delegate by
 * passing each onVehicleUpdate call to native code. The static block registers n_onVehicleUpdate
 * with the mono.android runtime, and the constructor activates the managed peer.
 */
package syvatix;

public class Factory_VehicleScannerDelegateWrapper
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		net.belteria.tracking.VehicleScanner.Delegate
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onVehicleUpdate:(Ljava/util/List;)V:GetOnVehicleUpdate_Ljava_util_List_Handler:Net.Belteria.Tracking.VehicleScanner/IDelegateInvoker, Tracking.Android.Binding\n" +
			"";
		mono.android.Runtime.register ("Tracking.Android.Factory+VehicleScannerDelegateWrapper, Tracking.Android", Factory_VehicleScannerDelegateWrapper.class, __md_methods);
	}


	public Factory_VehicleScannerDelegateWrapper ()
	{
		super ();
		if (getClass () == Factory_VehicleScannerDelegateWrapper.class) {
			mono.android.TypeManager.Activate ("Tracking.Android.Factory+VehicleScannerDelegateWrapper, Tracking.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public void onVehicleUpdate (java.util.List p0)
	{
		// Every vehicle list the scanner delivers goes straight to the managed handler, unchanged.
		n_onVehicleUpdate (p0);
	}

	private native void n_onVehicleUpdate (java.util.List p0);

	/**
	 * Keeps objects that the managed side adds reachable from Java until monodroidClearReferences
	 * runs.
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
