/*
 * An AppCompatActivity that is only a Java shell for the widget configuration screen: its static
 * block registers the native onCreate handler with mono.android.Runtime, each constructor
 * activates the managed type, and onCreate passes the Bundle to n_onCreate, where all behaviour
 * lives.
 */
package crc64cfe0781b72cfcf5d;


public class CompanionDepartureWidgetConfigureActivity
	extends androidx.appcompat.app.AppCompatActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		// The registration runs once when the class is loaded, before any instance exists, so the
		// method table is bound before the first onCreate arrives.
		mono.android.Runtime.register ("Belteria.Common.Droid.Widget.CompanionDepartureWidgetConfigureActivity, Belteria.Common.Droid", CompanionDepartureWidgetConfigureActivity.class, __md_methods);
	}


	public CompanionDepartureWidgetConfigureActivity ()
	{
		super ();
		// The check skips activation for a subclass instance; only this exact class activates
		// here.
		if (getClass () == CompanionDepartureWidgetConfigureActivity.class)
			mono.android.TypeManager.Activate ("Belteria.Common.Droid.Widget.CompanionDepartureWidgetConfigureActivity, Belteria.Common.Droid", "", this, new java.lang.Object[] {  });
	}


	public CompanionDepartureWidgetConfigureActivity (int p0)
	{
		super (p0);
		// The type string "System.Int32, mscorlib" matches the one argument in the array, so the
		// managed constructor that takes an int is chosen.
		if (getClass () == CompanionDepartureWidgetConfigureActivity.class)
			mono.android.TypeManager.Activate ("Belteria.Common.Droid.Widget.CompanionDepartureWidgetConfigureActivity, Belteria.Common.Droid", "System.Int32, mscorlib", this, new java.lang.Object[] { p0 });
	}


	@Override
	public void onCreate (android.os.Bundle p0)
	{
		// The saved state, or null on a first start, goes unchanged to the native handler.
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);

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
