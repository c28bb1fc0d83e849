/*
 * Connects an Android activity to a managed type in the Mono runtime. A static block registers
 * that type with its native method table. Constructors activate the managed peer only for this
 * exact class, onCreate is forwarded to native code, and a list holds references for the managed
 * side.
 */
package com.belteria.companion;

public class CompanionDepartureWidgetConfigureActivity
	extends crc64cfe0781b72cfcf5d.CompanionDepartureWidgetConfigureActivity
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		// Each entry in the method string gives the native name, its JNI signature and a handler
		// name, separated by colons.
		mono.android.Runtime.register ("RVFCompanion.Droid.Widget.BELTERIADepartureWidgetConfigureActivity, RVFCompanion.Droid", CompanionDepartureWidgetConfigureActivity.class, __md_methods);
	}
	
	
	public CompanionDepartureWidgetConfigureActivity ()
	{
		super ();
		// Subclass instances skip activation here, leaving it to their own constructors.
		if (getClass () == CompanionDepartureWidgetConfigureActivity.class)
			mono.android.TypeManager.Activate ("RVFCompanion.Droid.Widget.BELTERIADepartureWidgetConfigureActivity, RVFCompanion.Droid", "", this, new java.lang.Object[] {  });
	}
	
	
	public CompanionDepartureWidgetConfigureActivity (int p0)
	{
		super (p0);
		if (getClass () == CompanionDepartureWidgetConfigureActivity.class)
			mono.android.TypeManager.Activate ("RVFCompanion.Droid.Widget.BELTERIADepartureWidgetConfigureActivity, RVFCompanion.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}
	
	
	@Override
	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}
	
	private native void n_onCreate (android.os.Bundle p0);
	
	/**
	 * Created on first add; clearing empties it without discarding it.
	 */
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
