/*
 * Relays torch on and off events from the barcode view's listener interface to managed code.
 * Loading the class registers it and its method table with the runtime. The constructor activates
 * the managed peer, and each override calls its native twin.
 */
package mono.com.journeyapps.barcodescanner;

public class DecoratedBarcodeView_TorchListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.journeyapps.barcodescanner.DecoratedBarcodeView.TorchListener
{
	public static final String __md_methods;
	static {
		// Each line describes one native method, giving its Java name, JNI signature, handler
		// getter and invoker type; the trailing empty string only ends the concatenation.
		__md_methods = 
			"n_onTorchOff:()V:GetOnTorchOffHandler:Com.Journeyapps.Barcodescanner.DecoratedBarcodeView/ITorchListenerInvoker, zxing\n" +
			"n_onTorchOn:()V:GetOnTorchOnHandler:Com.Journeyapps.Barcodescanner.DecoratedBarcodeView/ITorchListenerInvoker, zxing\n" +
			"";
		mono.android.Runtime.register ("Com.Journeyapps.Barcodescanner.DecoratedBarcodeView+ITorchListenerImplementor, zxing", DecoratedBarcodeView_TorchListenerImplementor.class, __md_methods);
	}


	public DecoratedBarcodeView_TorchListenerImplementor ()
	{
		super ();
		// Instances of a subclass skip activation here.
		if (getClass () == DecoratedBarcodeView_TorchListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Journeyapps.Barcodescanner.DecoratedBarcodeView+ITorchListenerImplementor, zxing", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onTorchOff ()
	{
		n_onTorchOff ();
	}

	private native void n_onTorchOff ();


	@Override
	public void onTorchOn ()
	{
		n_onTorchOn ();
	}

	private native void n_onTorchOn ();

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
