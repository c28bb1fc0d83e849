/*
 * Relays ticket download events from a listener interface to managed code: one event each for a
 * ticket's start, finish and failure, each keyed by a string id, plus one when all downloads
 * finish. The class registers its four handlers with the runtime at initialization, and the
 * constructor activates the managed peer. Every override forwards its arguments unchanged to a
 * private native method. The refList lets the managed side keep Java objects reachable through
 * this peer until it clears them.
 */
package mono.de.rendavia.mticket;

public class TickeosLibraryTicketDownloadEventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener
{
	public static final String __md_methods;
	static {
		// Entries are sorted by method name, not by event order; a signature such as
		// (Ljava/lang/String;I)V means a String and an int returning void, matching the native
		// declaration it binds to.
		__md_methods = 
			"n_onAllTicketDownloadsFinished:()V:GetOnAllTicketDownloadsFinishedHandler:DE.Rendavia.Mticket.ITickeosLibraryTicketDownloadEventListenerInvoker, EOSBindingRVF.Droid\n" +
			"n_onTicketDownloadFailed:(Ljava/lang/String;I)V:GetOnTicketDownloadFailed_Ljava_lang_String_IHandler:DE.Rendavia.Mticket.ITickeosLibraryTicketDownloadEventListenerInvoker, EOSBindingRVF.Droid\n" +
			"n_onTicketDownloadFinished:(Ljava/lang/String;)V:GetOnTicketDownloadFinished_Ljava_lang_String_Handler:DE.Rendavia.Mticket.ITickeosLibraryTicketDownloadEventListenerInvoker, EOSBindingRVF.Droid\n" +
			"n_onTicketDownloadStarted:(Ljava/lang/String;)V:GetOnTicketDownloadStarted_Ljava_lang_String_Handler:DE.Rendavia.Mticket.ITickeosLibraryTicketDownloadEventListenerInvoker, EOSBindingRVF.Droid\n" +
			"";
		mono.android.Runtime.register ("DE.Rendavia.Mticket.ITickeosLibraryTicketDownloadEventListenerImplementor, EOSBindingRVF.Droid", TickeosLibraryTicketDownloadEventListenerImplementor.class, __md_methods);
	}


	public TickeosLibraryTicketDownloadEventListenerImplementor ()
	{
		super ();
		// A subclass instance skips this activation.
		if (getClass () == TickeosLibraryTicketDownloadEventListenerImplementor.class)
			mono.android.TypeManager.Activate ("DE.Rendavia.Mticket.ITickeosLibraryTicketDownloadEventListenerImplementor, EOSBindingRVF.Droid", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onAllTicketDownloadsFinished ()
	{
		n_onAllTicketDownloadsFinished ();
	}

	private native void n_onAllTicketDownloadsFinished ();


	@Override
	public void onTicketDownloadFailed (java.lang.String ticketId, int errorCode)
	{
		// The ticket id is passed on as received, null included.
		n_onTicketDownloadFailed (ticketId, errorCode);
	}

	private native void n_onTicketDownloadFailed (java.lang.String ticketId, int errorCode);


	@Override
	public void onTicketDownloadFinished (java.lang.String ticketId)
	{
		n_onTicketDownloadFinished (ticketId);
	}

	private native void n_onTicketDownloadFinished (java.lang.String ticketId);


	@Override
	public void onTicketDownloadStarted (java.lang.String ticketId)
	{
		n_onTicketDownloadStarted (ticketId);
	}

	private native void n_onTicketDownloadStarted (java.lang.String ticketId);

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
