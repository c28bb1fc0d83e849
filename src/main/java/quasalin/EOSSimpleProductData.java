package quasalin;

/**
 * Java peer for a managed .NET type exposing a single identifier plus the base product fields; all
 * values come from registered native methods.
 */
public class EOSSimpleProductData
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		de.rendavia.mticket.TICKeosMobileShopSimpleProductData,
		de.rendavia.mticket.TICKeosMobileShopBaseProductData
{
/** @hide */
	public static final String __md_methods;
	static {
		// Same entry format as the other peer: name, JNI signature, managed handler and invoker,
		// newline-terminated. Every native method below needs an entry whose signature matches
		// exactly.
		__md_methods = 
			"n_getTMSIdentifier:()Ljava/lang/String;:GetGetTMSIdentifierHandler:DE.Rendavia.Mticket.ITICKeosMobileShopSimpleProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSCurrency:()Ljava/lang/String;:GetGetTMSCurrencyHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSDestinationLocation:()Lde/rendavia/mticket/TICKeosMobileShopLocation;:GetGetTMSDestinationLocationHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSPrice:()Ljava/math/BigDecimal;:GetGetTMSPriceHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSQuantity:()I:GetGetTMSQuantityHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSStartLocation:()Lde/rendavia/mticket/TICKeosMobileShopLocation;:GetGetTMSStartLocationHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSTariffZoneIdentifiers:()Ljava/util/List;:GetGetTMSTariffZoneIdentifiersHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSValidityBegin:()Ljava/util/Date;:GetGetTMSValidityBeginHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSViaLocations:()Ljava/util/List;:GetGetTMSViaLocationsHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"";
		// Must run before any n_ method is called; registration binds the native methods to the
		// managed type named here.
		mono.android.Runtime.register ("EOSRVF.Droid.EOSSimpleProductData, EOSRVF.Droid", EOSSimpleProductData.class, __md_methods);
	}


	public EOSSimpleProductData ()
	{
		super ();
		// The exact-class check leaves activation of a Java subclass to that subclass, so the
		// managed peer is created once per object.
		if (getClass () == EOSSimpleProductData.class)
			mono.android.TypeManager.Activate ("EOSRVF.Droid.EOSSimpleProductData, EOSRVF.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * A pure delegate; what it returns, null included, depends only on the managed side.
	 */
	public java.lang.String getTMSIdentifier ()
	{
		return n_getTMSIdentifier ();
	}

	private native java.lang.String n_getTMSIdentifier ();


	public java.lang.String getTMSCurrency ()
	{
		return n_getTMSCurrency ();
	}

	private native java.lang.String n_getTMSCurrency ();


	public de.rendavia.mticket.TICKeosMobileShopLocation getTMSDestinationLocation ()
	{
		return n_getTMSDestinationLocation ();
	}

	private native de.rendavia.mticket.TICKeosMobileShopLocation n_getTMSDestinationLocation ();


	public java.math.BigDecimal getTMSPrice ()
	{
		return n_getTMSPrice ();
	}

	private native java.math.BigDecimal n_getTMSPrice ();


	public int getTMSQuantity ()
	{
		return n_getTMSQuantity ();
	}

	private native int n_getTMSQuantity ();


	public de.rendavia.mticket.TICKeosMobileShopLocation getTMSStartLocation ()
	{
		return n_getTMSStartLocation ();
	}

	private native de.rendavia.mticket.TICKeosMobileShopLocation n_getTMSStartLocation ();


	public java.util.List getTMSTariffZoneIdentifiers ()
	{
		return n_getTMSTariffZoneIdentifiers ();
	}

	private native java.util.List n_getTMSTariffZoneIdentifiers ();


	public java.util.Date getTMSValidityBegin ()
	{
		return n_getTMSValidityBegin ();
	}

	private native java.util.Date n_getTMSValidityBegin ();


	public java.util.List getTMSViaLocations ()
	{
		return n_getTMSViaLocations ();
	}

	private native java.util.List n_getTMSViaLocations ();

	/**
	 * Allocated only when the first reference is added.
	 */
	private java.util.ArrayList refList;
	/**
	 * Anchors obj from Java so it stays alive while the managed side depends on it.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Safe to call before any reference was added; clearing keeps the list allocated.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
