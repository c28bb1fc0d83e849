/*
 * Connects the Java login-option listener to managed code. The static block registers the native
 * method table with the Mono runtime. The constructor activates the matching managed peer, and
 * loginUser and logoutUser each forward to a native method that the runtime binds. refList keeps
 * Java objects reachable on behalf of the managed side.
 */
package mono.de.rendavia.mticket.options.items;

public class LoginOptionItem_LoginOptionItemListenerImplementor
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		de.rendavia.mticket.options.items.LoginOptionItem.LoginOptionItemListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line maps a native method and its JNI signature to a managed handler. For example,
		// ()V for n_loginUser means no arguments and a void result.
		__md_methods = 
			"n_loginUser:()V:GetLoginUserHandler:DE.Rendavia.Mticket.Options.Items.LoginOptionItem/ILoginOptionItemListenerInvoker, EOSBindingRVF.Droid\n" +
			"n_logoutUser:()V:GetLogoutUserHandler:DE.Rendavia.Mticket.Options.Items.LoginOptionItem/ILoginOptionItemListenerInvoker, EOSBindingRVF.Droid\n" +
			"";
		mono.android.Runtime.register ("DE.Rendavia.Mticket.Options.Items.LoginOptionItem+ILoginOptionItemListenerImplementor, EOSBindingRVF.Droid", LoginOptionItem_LoginOptionItemListenerImplementor.class, __md_methods);
	}


	public LoginOptionItem_LoginOptionItemListenerImplementor ()
	{
		super ();
		// Activation runs only when this exact class is constructed, so subclasses skip this step.
		if (getClass () == LoginOptionItem_LoginOptionItemListenerImplementor.class)
			mono.android.TypeManager.Activate ("DE.Rendavia.Mticket.Options.Items.LoginOptionItem+ILoginOptionItemListenerImplementor, EOSBindingRVF.Droid", "", this, new java.lang.Object[] {  });
	}


	public void loginUser ()
	{
		n_loginUser ();
	}

	private native void n_loginUser ();


	public void logoutUser ()
	{
		n_logoutUser ();
	}

	private native void n_logoutUser ();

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
