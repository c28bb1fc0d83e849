package quasalin;

/**
 * Java peer for a managed .NET type: every getter forwards to a native method whose body is
 * registered at class load, so this class holds no product state of its own.
 */
public class EOSProductData
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		de.rendavia.mticket.TICKeosMobileShopProductData,
		de.rendavia.mticket.TICKeosMobileShopBaseProductData
{
/** @hide */
	public static final String __md_methods;
	static {
		// One entry per native method, as name, JNI signature, managed handler and invoker type,
		// each ending in a newline; a name or signature that does not match its native declaration
		// fails to bind at runtime.
		__md_methods = 
			"n_getTMSComfortLevelIdentifier:()Ljava/lang/String;:GetGetTMSComfortLevelIdentifierHandler:DE.Rendavia.Mticket.ITICKeosMobileShopProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSCustomerTypeIdentifier:()Ljava/lang/String;:GetGetTMSCustomerTypeIdentifierHandler:DE.Rendavia.Mticket.ITICKeosMobileShopProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSProductIdentifier:()Ljava/lang/String;:GetGetTMSProductIdentifierHandler:DE.Rendavia.Mticket.ITICKeosMobileShopProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSProductOwnerIdentifier:()Ljava/lang/String;:GetGetTMSProductOwnerIdentifierHandler:DE.Rendavia.Mticket.ITICKeosMobileShopProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSTariffLevelIdentifier:()Ljava/lang/String;:GetGetTMSTariffLevelIdentifierHandler:DE.Rendavia.Mticket.ITICKeosMobileShopProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSCurrency:()Ljava/lang/String;:GetGetTMSCurrencyHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSDestinationLocation:()Lde/rendavia/mticket/TICKeosMobileShopLocation;:GetGetTMSDestinationLocationHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSPrice:()Ljava/math/BigDecimal;:GetGetTMSPriceHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSQuantity:()I:GetGetTMSQuantityHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSStartLocation:()Lde/rendavia/mticket/TICKeosMobileShopLocation;:GetGetTMSStartLocationHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSTariffZoneIdentifiers:()Ljava/util/List;:GetGetTMSTariffZoneIdentifiersHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSValidityBegin:()Ljava/util/Date;:GetGetTMSValidityBeginHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"n_getTMSViaLocations:()Ljava/util/List;:GetGetTMSViaLocationsHandler:DE.Rendavia.Mticket.ITICKeosMobileShopBaseProductDataInvoker, EOSBindingRVF.Droid\n" +
			"";
		// Runs once when the class loads and must come before any native call, otherwise the n_
		// methods have no implementation to link to.
		mono.android.Runtime.register ("EOSRVF.Droid.EOSProductData, EOSRVF.Droid", EOSProductData.class, __md_methods);
	}


	public EOSProductData ()
	{
		super ();
		// Only an exact instance activates the managed peer here; a Java subclass is expected to
		// activate its own type, so this guard keeps one object from being bound twice.
		if (getClass () == EOSProductData.class)
			mono.android.TypeManager.Activate ("EOSRVF.Droid.EOSProductData, EOSRVF.Droid", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Each getter only delegates to its native counterpart; null returns, ranges and list contents
	 * are decided entirely by the managed implementation.
	 */
	public java.lang.String getTMSComfortLevelIdentifier ()
	{
		return n_getTMSComfortLevelIdentifier ();
	}

	private native java.lang.String n_getTMSComfortLevelIdentifier ();


	public java.lang.String getTMSCustomerTypeIdentifier ()
	{
		return n_getTMSCustomerTypeIdentifier ();
	}

	private native java.lang.String n_getTMSCustomerTypeIdentifier ();


	public java.lang.String getTMSProductIdentifier ()
	{
		return n_getTMSProductIdentifier ();
	}

	private native java.lang.String n_getTMSProductIdentifier ();


	public java.lang.String getTMSProductOwnerIdentifier ()
	{
		return n_getTMSProductOwnerIdentifier ();
	}

	private native java.lang.String n_getTMSProductOwnerIdentifier ();


	public java.lang.String getTMSTariffLevelIdentifier ()
	{
		return n_getTMSTariffLevelIdentifier ();
	}

	private native java.lang.String n_getTMSTariffLevelIdentifier ();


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
	 * Created lazily on the first added reference, so instances that never receive one never
	 * allocate a list.
	 */
	private java.util.ArrayList refList;
	/**
	 * Keeps obj strongly reachable from Java for as long as this peer holds it, which stops the
	 * Java collector from freeing objects the managed side still uses.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Drops the held references but keeps the list for reuse; a call before any reference was
	 * added does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
