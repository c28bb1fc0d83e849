/*
 * Holds one ticket's identity, transit-company, validity, pricing, device and next-action data,
 * and derives time checks from it against ServerTime plus one cached TicketStatus. The date
 * getters turn missing dates into fallbacks (0 for validity begin and end, -1 for the display
 * ends), and the effective end prefers display_valid_end over validity_end, with
 * display_ticket_template_end in front of both for template expiry. getTicketState walks an
 * ordered chain (loading, no template, future, warn, return trip, valid, expired) and keeps the
 * result in mTicketState. Only the loading, template, download-error and return-trip-date setters
 * clear that cache, so other setters change nothing shown until the cached status has ended.
 */
package de.rendavia.mticket.model.ticket;

import android.content.Context;
import android.text.TextUtils;

import de.rendavia.gson.annotations.SerializedName;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.ServerTime;
import de.rendavia.mticket.model.JsonModel;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.product.ProductKey;
import de.rendavia.mticket.model.ticket.entry.AbstractTicket;
import de.rendavia.mticket.model.ticket.status.InvalidStatus;
import de.rendavia.mticket.model.ticket.status.LoadErrorStatus;
import de.rendavia.mticket.model.ticket.status.LoadingStatus;
import de.rendavia.mticket.model.ticket.status.NotYetLoadedStatus;
import de.rendavia.mticket.model.ticket.status.ReturnTripPendingStatus;
import de.rendavia.mticket.model.ticket.status.ReturnTripValidStatus;
import de.rendavia.mticket.model.ticket.status.TicketStatus;
import de.rendavia.mticket.model.ticket.status.UnknownStatus;
import de.rendavia.mticket.model.ticket.status.ValidInFutureStatus;
import de.rendavia.mticket.model.ticket.status.ValidStatus;
import de.rendavia.mticket.model.ticket.status.WarnStatus;
import de.rendavia.mticket.model.ticket.status.WrongDeviceStatus;
import de.rendavia.mticket.model.ticket.status.WrongDeviceStatus2;
import de.rendavia.mticket.model.ticket.validity.ReturnTripInfo;
import de.rendavia.mticket.monitor.SessionMonitor;

import java.math.BigDecimal;
import java.util.Date;

/**
 * This class contains meta parameters for a ticket.
 * The parameters are divided in three parts:
 * <p/>
 * Identification & Description
 * - purchase_id
 * - title
 * - description
 * - anonymous
 * <p/>
 * VU
 * - customer_code
 * - vu_name
 * - vu_role
 * <p/>
 * Validity
 * - validity_begin
 * - validity_end
 * - display_valid_end
 * - distribution_method
 * - device_identifier
 */
public class BaseTicketMeta extends JsonModel {
    /**
     * Log tag for the warnings written when validity_begin or validity_end is null.
     */
    private static final String TAG = BaseTicketMeta.class.getSimpleName();

    /**
     * Composite id of purchase_id and backend_key, built lazily in {@link #getMetaId()} if not set.
     */
    private String meta_id;

    /**
     * Used to build the default meta id, copied into TicketIdentifier and compared in equals and
     * hashCode.
     */
    private String purchase_id;

    /**
     * Second half of the default meta id. It is not compared in equals or hashCode, so two metas
     * that differ only here count as equal.
     */
    private String backend_key;

    private String title;

    private String description;

    /**
     * Copied into TicketIdentifier and compared in equals.
     */
    private boolean anonymous;

    /**
     * Copied into TicketIdentifier together with purchase_id.
     */
    private String customer_code;

    /**
     * Name of the transit company (Verkehrsunternehmen).
     */
    private String vu_name;

    private String vu_role;

    /**
     * When null, getValidityBegin returns 0, so the ticket counts as already begun for isFuture
     * and isValid.
     */
    private Date validity_begin;

    /**
     * When null, getValidityEnd returns 0, so the ticket counts as expired for any positive server
     * time unless display_valid_end is set.
     */
    private Date validity_end;

    /**
     * If set, used instead of validity_end to decide whether the ticket is expired
     * (see {@link #getEffectiveValidityEnd()}).
     */
    private Date display_valid_end;

    /**
     * Describes the date of the last validity for an expired template ticket.
     * If the value is not set, the effective validity end will be used as fallback.
     */
    private Date display_ticket_template_end;

    /**
     * Human-readable description of validity
     */
    private String valid_datetime_string;

    /**
     * Describes how this ticket was distributed. Known values are
     * print and external_entitlement.
     */
    private String distribution_method;

    /**
     * Describes the date of purchase.
     */
    private Date purchase_datetime;

    /**
     * Not serialized because it is transient. While it is false and the ticket is unexpired,
     * getTicketState reports loading, error, device or not-yet-loaded instead of a validity
     * status.
     */
    private transient boolean hasTemplate = false;

    /**
     * When true, getTicketState returns LoadingStatus before any other check.
     */
    private transient boolean loading = false;

    /**
     * Read only in the no-template, unexpired branch of getTicketState.
     */
    private transient boolean hasDownloadError = false;

    /**
     * When set, it takes priority over the next actions in getProductIdentifier,
     * getRebuyCartProduct and getFavoriteCartProduct.
     */
    @Deprecated
    private CartProduct parameters;

    /**
     * May be null until getTicketActions replaces it with an empty list.
     */
    @SerializedName("next_actions")
    private java.util.List<AbstractTicket> ticketActions;

    private String master_type;

    /**
     * Kept as BigDecimal. The string accessors convert through the BigDecimal string constructor
     * and toString, so "2.50" keeps its scale both ways.
     */
    private BigDecimal price;

    private BigDecimal vat;

    private String currency;

    /**
     * Compared with the current SessionMonitor id in isTicketForThisDevice.
     */
    private String device_identifier;

    /**
     * hasActivation needs this to be non-null and to report a return trip.
     * getMaxReturnTripValidityEnd reads through it with no check, so it must be set before that
     * call.
     */
    private ReturnTripInfo activation;

    // Return trip support
    private Date return_trip_validity_begin;

    /**
     * Together with return_trip_validity_begin, it marks the return trip as activated once both
     * are non-null. Neither date is compared in equals or hashCode.
     */
    private Date return_trip_validity_end;

    /**
     * Built once and cached. With purchase "123" and backend "abc" it gives "123_abc", and a null
     * part becomes the text "null". Later calls to setPurchaseId or setBackendKey do not change it
     * unless setMetaId(null) clears the cache first.
     */
    public String getMetaId() {
        if (meta_id == null) {
            meta_id = purchase_id + "_" + backend_key;
        }

        return meta_id;
    }

    public void setMetaId(String metaId) {
        this.meta_id = metaId;
    }

    public String getPurchaseId() {
        return purchase_id;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchase_id = purchaseId;
    }

    public String getBackendKey() {
        return backend_key;
    }

    public void setBackendKey(String backendKey) {
        this.backend_key = backendKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * TextUtils.isGraphic is true if any character is printable and not whitespace, so a
     * description of only spaces gives false.
     */
    public boolean hasDescription() {
        return description != null && TextUtils.isGraphic(description);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public String getCustomerCode() {
        return customer_code;
    }

    public void setCustomerCode(String customerCode) {
        this.customer_code = customerCode;
    }

    public String getVUName() {
        return vu_name;
    }

    public void setVUName(String vuName) {
        this.vu_name = vuName;
    }

    public String getVURole() {
        return vu_role;
    }

    public void setVURole(String vuRole) {
        this.vu_role = vuRole;
    }

    /**
     * Returns epoch milliseconds. A null date logs a warning and falls back to 0, the epoch.
     */
    public long getValidityBegin() {
        if (validity_begin == null) {
            LogCat.w(TAG, "getValidityBegin(): The parameter validity_begin "
                    + "of the ticket " + getPurchaseId() + " is null. "
                    + "Using Fallback 01.01.1970 00:00:00.");
            return new Date(0).getTime();
        }
        return validity_begin.getTime();
    }

    /**
     * Does not clear the cached ticket state, unlike the loading and return-trip setters.
     */
    public void setValidityBegin(long validityBegin) {
        this.validity_begin = new Date(validityBegin);
    }

    public long getValidityEnd() {
        if (validity_end == null) {
            LogCat.w(TAG, "getValidityEnd(): The parameter validity_end of "
                    + "the ticket " + getPurchaseId() + " is null. "
                    + "Using Fallback 01.01.1970 00:00:00.");
            return new Date(0).getTime();
        }
        return validity_end.getTime();
    }

    public void setValidityEnd(long validityEnd) {
        this.validity_end = new Date(validityEnd);
    }

    public boolean hasDisplayValidEnd() {
        // A negative time counts as unset here. The setter stores null for negatives, but a Date
        // assigned by other means could still hold one.
        return (display_valid_end != null && display_valid_end.getTime() >= 0);
    }

    /**
     * The -1 sentinel stands for "not set". A stored negative time is returned as is.
     */
    public long getDisplayValidEnd() {
        if (display_valid_end != null) {
            return display_valid_end.getTime();
        }

        // we must not return the display_valid_end if not set.
        return -1;
    }

    /**
     * This method enables to set the display valid end to negative values. But only
     * values greater than -1 set an end date.
     *
     * @param displayValidEnd negative values leads to default, non_negative values are valid.
     */
    public void setDisplayValidEnd(long displayValidEnd) {

        // only positive and 0 values are valid.
        if (displayValidEnd >= 0) {
            this.display_valid_end = new Date(displayValidEnd);
        }

        // null makes hasDisplayValidEnd() return false
        else {
            display_valid_end = null;
        }
    }

    /**
     * Example: validity_end 10:00 and display_valid_end 12:00 give 12:00. With no display end, the
     * result is validity_end, or 0 when that is null too.
     */
    public long getEffectiveValidityEnd() {
        if (hasDisplayValidEnd()) {
            return display_valid_end.getTime();
        } else {
            return getValidityEnd();
        }
    }

    public boolean hasDisplayTicketTemplateEnd() {
        return (display_ticket_template_end != null && display_ticket_template_end.getTime() >= 0);
    }

    public long getDisplayTicketTemplateEnd() {
        if (display_ticket_template_end != null) {
            return display_ticket_template_end.getTime();
        }

        // we must not return the display_ticket_template_end if not set.
        return -1;
    }

    /**
     * Same rule as setDisplayValidEnd: a negative argument clears the date instead of storing it.
     */
    public void setDisplayTicketTemplateEnd(long displayTicketTemplateEnd) {

        // only positive and 0 values are valid.
        if (displayTicketTemplateEnd >= 0) {
            this.display_ticket_template_end = new Date(displayTicketTemplateEnd);
        }

        // null makes hasDisplayTicketTemplateEnd() return false
        else {
            display_ticket_template_end = null;
        }

    }

    /**
     * Fallback chain: template end, else display valid end, else validity end, else 0.
     */
    public long getEffectiveTemplateExpiredTime() {
        if (hasDisplayTicketTemplateEnd()) {
            return getDisplayTicketTemplateEnd();
        } else {
            return getEffectiveValidityEnd();
        }
    }

    public String getValidDatetimeString() {
        return valid_datetime_string;
    }

    public void setValidDatetimeString(String validDatetimeString) {
        this.valid_datetime_string = validDatetimeString;
    }

    public String getDistributionMethod() {
        return distribution_method;
    }

    public void setDistributionMethod(final String distributionMethod) {
        this.distribution_method = distributionMethod;
    }

    /**
     * Exact, case-sensitive match. A null distribution_method gives false.
     */
    public boolean isPrintTicket() {
        return "print".equals(distribution_method);
    }

    public boolean isExternalEntitlement() {
        return "external_entitlement".equals(distribution_method);
    }

    /**
     * Precondition: purchase_datetime must be set, because it is dereferenced directly here and in
     * getWarnTimeEnd and isWarn.
     */
    public long getPurchaseDatetime() {
        return purchase_datetime.getTime();
    }

    public Date getPurchaseDatetimeAsDate() {
        return purchase_datetime;
    }

    public void setPurchaseDatetime(long purchase_datetime) {
        this.purchase_datetime = new Date(purchase_datetime);
    }

    public boolean hasTemplate() {
        return hasTemplate;
    }

    /**
     * Clears the cached status, because getTicketState branches on hasTemplate.
     */
    public void setTemplate(boolean hasTemplate) {
        this.hasTemplate = hasTemplate;
        invalidateTicketState();
    }

    /**
     * Example: purchase at 12:00:00 with warn_seconds 60 gives 12:01:00, in milliseconds.
     */
    public long getWarnTimeEnd(int warn_seconds) {
        return purchase_datetime.getTime() + warn_seconds * 1000;
    }

    public boolean isExpired() {
        return isExpired(ServerTime.getServerTimeMillis());
    }

    /**
     * The comparison is strict, so a ticket whose effective end equals serverTime is not yet
     * expired.
     */
    public boolean isExpired(long serverTime) {
        return (getEffectiveValidityEnd() < serverTime);
    }

    public boolean isTemplateExpired() {
        return isTemplateExpired(ServerTime.getServerTimeMillis());
    }

    public boolean isTemplateExpired(long serverTime) {
        return (getEffectiveTemplateExpiredTime() < serverTime);
    }

    /**
     * Both ends are inclusive and checked against the current server time. getTicketState calls
     * this without its now argument.
     */
    public boolean isValid() {
        long now = ServerTime.getServerTimeMillis();
        return getValidityBegin() <= now && getEffectiveValidityEnd() >= now;
    }

    /**
     * True inside the warn window after purchase. Example: purchase 12:00:00, 30 seconds, now
     * 12:00:10 gives a window end of 12:00:30 > now, so true; at 12:00:30 it is false. A future
     * validity begin suppresses the warning.
     */
    public boolean isWarn(int warnSeconds) {
        if (isFuture()) {
            return false;
        } else {
            long now = ServerTime.getServerTimeMillis();

            // the time may be inaccurate so that the purchase date lies in the future;
            // in that case no warning is shown.
            if (purchase_datetime.getTime() > now) {
                return false;
            } else {
                return getWarnTimeEnd(warnSeconds) > now;
            }
        }
    }

    /**
     * Strictly later than the server time, so a begin equal to now is not future.
     */
    public boolean isFuture() {
        long now = ServerTime.getServerTimeMillis();
        return getValidityBegin() > now;
    }

    @Deprecated
    public CartProduct getParameters() {
        return parameters;
    }

    @Deprecated
    public void setParameters(CartProduct parameters) {
        this.parameters = parameters;
    }

    public String getMasterType() {
        return master_type;
    }

    public void setMasterType(String masterType) {
        this.master_type = masterType;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getPriceString() {
        return price == null ? null : price.toString();
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public void setPriceString(String price) {
        this.price = price == null ? null : new BigDecimal(price);
    }

    public BigDecimal getVat() {
        return vat;
    }

    public String getVatString() {
        return vat == null ? null : vat.toString();
    }

    public void setVat(BigDecimal vat) {
        this.vat = vat;
    }

    public void setVatString(String vat) {
        this.vat = vat == null ? null : new BigDecimal(vat);
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDeviceIdentifier() {
        return device_identifier;
    }

    public void setDeviceIdentifier(final String deviceId) {
        this.device_identifier = deviceId;
    }

    /**
     * When the backend restricts tickets to devices, a device without an id is compared as "none".
     * A ticket with a null device_identifier therefore never matches in that mode.
     */
    public boolean isTicketForThisDevice(Context context) {

        // no device identifier detection if backend does not support device restricted tickets.
        if (!BackendManager.getActiveBackend().supportsDeviceRestrictedTickets()) {
            return true;
        } else {
            // resolve device id. if null, we take the "none"
            String currentDeviceId = SessionMonitor.getInstance(context).getCurrentId();
            if (currentDeviceId == null) {
                currentDeviceId = "none";
            }
            return currentDeviceId.equals(getDeviceIdentifier());
        }
    }

    /**
     * @return returns true, if any device id is set, otherwise false
     */
    public boolean hasAnyDeviceId() {
        // True for any non-empty string, whitespace included.
        return getDeviceIdentifier() != null && !TextUtils.isEmpty(getDeviceIdentifier());
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Clears the cached status so that LoadingStatus appears or goes away on the next
     * getTicketState call.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidateTicketState();
    }

    public boolean hasDownloadError() {
        return hasDownloadError;
    }

    /**
     * Clears the cached status, since LoadErrorStatus depends on this flag.
     */
    public void setDownloadError(boolean error) {
        this.hasDownloadError = error;
        invalidateTicketState();
    }

    /**
     * True when the deprecated parameters exist and their product key reports not valid, or when
     * any next action is cancelled.
     */
    public boolean canBuyAgain() {
        return (parameters != null && !parameters.getProductKey().isValid()) || getRebuyNextAction() != null;
    }

    /**
     * Returns a new {@link TicketIdentifier} filled with purchase id, customer code and anonymous flag.
     * @return {@link TicketIdentifier} for this ticket.
     */
    public TicketIdentifier getTicketIdentifier() {
        // Builds a new instance on each call. meta_id and backend_key are not carried over.
        TicketIdentifier ticketIdentifier = new TicketIdentifier();
        ticketIdentifier.setTicketId(purchase_id);
        ticketIdentifier.setCustomerCode(customer_code);
        ticketIdentifier.setAnonymous(anonymous);
        return ticketIdentifier;
    }

    /**
     * Compares every persisted field except meta_id, backend_key and the two return-trip dates.
     * Through getTicketActions it replaces a null action list with an empty one on both objects.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof BaseTicketMeta)) { return false; }

        BaseTicketMeta meta = (BaseTicketMeta) o;

        if (anonymous != meta.anonymous) { return false; }
        if (purchase_id != null ? !purchase_id.equals(meta.purchase_id) : meta.purchase_id != null) { return false; }
        if (title != null ? !title.equals(meta.title) : meta.title != null) { return false; }
        if (description != null ? !description.equals(meta.description) : meta.description != null) { return false; }
        if (customer_code != null ? !customer_code.equals(meta.customer_code) : meta.customer_code != null) { return false; }
        if (vu_name != null ? !vu_name.equals(meta.vu_name) : meta.vu_name != null) { return false; }
        if (vu_role != null ? !vu_role.equals(meta.vu_role) : meta.vu_role != null) { return false; }
        if (validity_begin != null ? !validity_begin.equals(meta.validity_begin) : meta.validity_begin != null) { return false; }
        if (validity_end != null ? !validity_end.equals(meta.validity_end) : meta.validity_end != null) { return false; }
        if (display_valid_end != null ? !display_valid_end.equals(meta.display_valid_end) : meta.display_valid_end != null) { return false; }
        if (display_ticket_template_end != null ? !display_ticket_template_end.equals(meta.display_ticket_template_end) : meta.display_ticket_template_end != null) { return false; }
        if (valid_datetime_string != null ? !valid_datetime_string.equals(meta.valid_datetime_string) : meta.valid_datetime_string != null) { return false; }
        if (purchase_datetime != null ? !purchase_datetime.equals(meta.purchase_datetime) : meta.purchase_datetime != null) { return false; }
        if (distribution_method != null ? !distribution_method.equals(meta.distribution_method) : meta.distribution_method != null) { return false; }
        if (parameters != null ? !parameters.equals(meta.parameters) : meta.parameters != null) { return false; }
        if (!getTicketActions().equals(meta.getTicketActions())) { return false; }
        if (master_type != null ? !master_type.equals(meta.master_type) : meta.master_type != null) { return false; }
        if (price != null ? !price.equals(meta.price) : meta.price != null) { return false; }
        if (vat != null ? !vat.equals(meta.vat) : meta.vat != null) { return false; }
        if (currency != null ? !currency.equals(meta.currency) : meta.currency != null) { return false; }
        if (device_identifier != null ? !device_identifier.equals(meta.device_identifier) : meta.device_identifier != null) { return false; }
        return activation != null ? activation.equals(meta.activation) : meta.activation == null;
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31 in the same set as equals, so equal metas give equal
        // hashes.
        int result = purchase_id != null ? purchase_id.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (anonymous ? 1 : 0);
        result = 31 * result + (customer_code != null ? customer_code.hashCode() : 0);
        result = 31 * result + (vu_name != null ? vu_name.hashCode() : 0);
        result = 31 * result + (vu_role != null ? vu_role.hashCode() : 0);
        result = 31 * result + (validity_begin != null ? validity_begin.hashCode() : 0);
        result = 31 * result + (validity_end != null ? validity_end.hashCode() : 0);
        result = 31 * result + (display_valid_end != null ? display_valid_end.hashCode() : 0);
        result = 31 * result + (display_ticket_template_end != null ? display_ticket_template_end.hashCode() : 0);
        result = 31 * result + (valid_datetime_string != null ? valid_datetime_string.hashCode() : 0);
        result = 31 * result + (purchase_datetime != null ? purchase_datetime.hashCode() : 0);
        result = 31 * result + (distribution_method != null ? distribution_method.hashCode() : 0);
        result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
        // Here the getter is hashed, as in equals, so a null list and an empty list hash alike.
        // Transient flags and meta_id are left out of both equals and
        // hashCode.
        result = 31 * result + getTicketActions().hashCode();
        result = 31 * result + (master_type != null ? master_type.hashCode() : 0);
        result = 31 * result + (price != null ? price.hashCode() : 0);
        result = 31 * result + (vat != null ? vat.hashCode() : 0);
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + (device_identifier != null ? device_identifier.hashCode() : 0);
        result = 31 * result + (activation != null ? activation.hashCode() : 0);
        return result;
    }

    /**
     * Stores the new list in the field, so callers can add actions to the returned list and the
     * changes stay.
     */
    public java.util.List<AbstractTicket> getTicketActions() {
        if (ticketActions == null) {
            ticketActions = new java.util.ArrayList<>();
        }

        return ticketActions;
    }

    /**
     * Accepts null; the next getTicketActions call replaces it with an empty list.
     */
    public void setTicketActions(java.util.List<AbstractTicket> ticketActions) {
        this.ticketActions = ticketActions;
    }

    /**
     * Returns the first non-null action that is cancelled, in list order, or null if there is
     * none.
     */
    public AbstractTicket getRebuyNextAction() {
        for (AbstractTicket ticket : getTicketActions()) {
            if (ticket != null && ticket.isCancelled()) {
                return ticket;
            }
        }

        return null;
    }

    /**
     * Returns the first non-null action that is transferable, or null.
     */
    public AbstractTicket getFavoriteNextAction() {
        for (AbstractTicket ticket : getTicketActions()) {
            if (ticket != null && ticket.isTransferable()) {
                return ticket;
            }
        }

        return null;
    }

    /**
     * Returns the first non-null action that is refundable, or null.
     */
    public AbstractTicket getTopSellerNextAction() {
        for (AbstractTicket ticket : getTicketActions()) {
            if (ticket != null && ticket.isRefundable()) {
                return ticket;
            }
        }

        return null;
    }

    /**
     * Priority: deprecated parameters, then the cancelled, transferable and refundable actions in
     * that order. Each branch scans the list once to test and once more to read, which gives the
     * same action because nothing changes the list in between.
     */
    public ProductKey getProductIdentifier() {
        if (parameters != null) {
            return parameters.getProductKey();
        } else if (getRebuyNextAction() != null) {
            return getRebuyNextAction().getDetails().getProductKey();
        } else if (getFavoriteNextAction() != null) {
            return getFavoriteNextAction().getDetails().getProductKey();
        } else if (getTopSellerNextAction() != null) {
            return getTopSellerNextAction().getDetails().getProductKey();
        } else {
            return null;
        }
    }

    /**
     * Uses the parameters first, else the details of the cancelled action, else null.
     */
    public CartProduct getRebuyCartProduct() {
        if (parameters != null) {
            return parameters;
        } else if (getRebuyNextAction() != null) {
            return getRebuyNextAction().getDetails();
        } else {
            return null;
        }
    }

    /**
     * Same as getRebuyCartProduct, but it falls back to the transferable action.
     */
    public CartProduct getFavoriteCartProduct() {
        if (parameters != null) {
            return parameters;
        } else if (getFavoriteNextAction() != null) {
            return getFavoriteNextAction().getDetails();
        } else {
            return null;
        }
    }

    // - - - - - - - - - - - - - Return trip handling  - - - - - - - - - - - - - -

    public boolean hasActivation() {
        // Both a ReturnTripInfo and its return trip are needed before getTicketState enters the
        // return-trip branch.
        return activation != null && activation.hasReturnTrip();
    }

    public ReturnTripInfo getActivation() {
        return activation;
    }

    public void setActivation(final ReturnTripInfo activation) {
        this.activation = activation;
    }

    public Date getReturnTripValidityBegin() {
        return return_trip_validity_begin;
    }

    /**
     * Clears the cached status, because isReturnTripActivated decides the return-trip branch of
     * getTicketState.
     */
    public void setReturnTripValidityBegin(final Date returnTripValidityBegin) {
        this.return_trip_validity_begin = returnTripValidityBegin;
        invalidateTicketState();
    }

    public Date getReturnTripValidityEnd() {
        return return_trip_validity_end;
    }

    /**
     * Clears the cached status for the same reason as the begin setter.
     */
    public void setReturnTripValidityEnd(final Date returnTripValidityEnd) {
        this.return_trip_validity_end = returnTripValidityEnd;
        invalidateTicketState();
    }

    /**
     * Both dates are required; one alone does not count as activated.
     */
    public boolean isReturnTripActivated() {
        return return_trip_validity_begin != null && return_trip_validity_end != null;
    }

    /**
     * True strictly between validity_end and display_valid_end while the return trip is not
     * activated. Example: end 10:00, display end 12:00, now 11:00 gives true. Without a display
     * end the -1 sentinel makes the last test fail, so the result is false.
     */
    public boolean isReturnTripPending() {

        // calculate using *now*
        long now = ServerTime.getServerTimeMillis();

        // check if not activated and in pending interval
        return !isReturnTripActivated() && now > getValidityEnd() && now < getDisplayValidEnd();
    }

    /**
     * Only the end date is checked against the server date, so an activated trip whose begin still
     * lies ahead also counts as valid.
     */
    public boolean isReturnTripValid() {

        // request server date.
        Date now = ServerTime.getServerDate();

        // trip has to be activated of course, and the return trip valid, of course
        return isReturnTripActivated() && now.before(getReturnTripValidityEnd());
    }


    // - - - - - - - - - - - - Ticket State - - - - - - - - - - - - - - - - - - -

    private TicketStatus mTicketState;

    /**
     * Setting the cache to null makes the next getTicketState call rebuild the status.
     */
    private void invalidateTicketState() {
        mTicketState = null;
    }

    /**
     * Returns ticket state using the current server date. This method needs the warn
     * setting to display warn state if enabled.
     * @param context the application context
     * @param warnSeconds the seconds to show the warn preview.
     * @return the current ticket state for this ticket.
     */
    public TicketStatus getTicketState(Context context, int warnSeconds) {
        return getTicketState(context, ServerTime.getServerDate(), warnSeconds);
    }

    /**
     * The passed now steers the cache check, the no-template expiry test, the activation interval
     * and the final expiry test. isFuture, isWarn, isValid and the return-trip checks read
     * ServerTime themselves. A status without an end stays cached until one of the invalidating
     * setters runs.
     */
    public TicketStatus getTicketState(Context context, Date now, int warnSeconds) {
        // reuse the cached state unless it is missing or has ended.
        if (mTicketState == null || (mTicketState.hasEnd() && now.after(mTicketState.getEnd())) ) {

            // Loading takes precedence over every other status.
            if (isLoading()) {
                mTicketState = new LoadingStatus(now);
            } else if (!hasTemplate() && !isExpired(now.getTime())) {
                if (hasDownloadError()) {
                    mTicketState = new LoadErrorStatus(now);
                } else {
                    // check for other device, if server supports it
                    if (!isTicketForThisDevice(context)) {
                        // ticket carries another device id
                        if (hasAnyDeviceId()) {
                            // Wrong device 2
                            mTicketState = new WrongDeviceStatus2(now);
                        } else {
                            // Wrong device
                            mTicketState = new WrongDeviceStatus(now);
                        }
                    }
                    else {
                        // Reached when there is no download error and the ticket belongs to this
                        // device, or when the backend does not restrict tickets to devices.
                        mTicketState = new NotYetLoadedStatus(now);
                    }
                }
            } else if (isFuture()) {
                // Covers the span from purchase to validity begin. It comes before the warn check,
                // which also returns false for future tickets.
                mTicketState = new ValidInFutureStatus(new Date(getPurchaseDatetime()), new Date(getValidityBegin()));
            } else if (isWarn(warnSeconds)) {
                // Covers purchase until the warn window ends. It comes before the return-trip
                // branch, so a fresh purchase shows the warning first.
                mTicketState = new WarnStatus(new Date(getPurchaseDatetime()), new Date(getWarnTimeEnd(warnSeconds)));
            } else if (hasActivation()) {
                // Inside this branch, an activated trip reads its own dates, and an unactivated
                // one is split into pending, valid and invalid by the main validity interval.
                if (isReturnTripActivated()) {
                    if (isReturnTripValid()) {
                        /** return trip activated and valid */
                        mTicketState = new ReturnTripValidStatus(getReturnTripValidityBegin(), getReturnTripValidityEnd());
                    } else {
                        /** return trip activated but no longer valid */
                        mTicketState = new InvalidStatus(new Date(getDisplayValidEnd()));
                    }
                } else {
                    /** return trip not activated: check main ticket validity */
                    if (isReturnTripPending()) {
                        /** main ticket not valid anymore; remaining time to activate the return trip */
                        mTicketState = new ReturnTripPendingStatus(new Date(getValidityEnd()), new Date(getDisplayValidEnd()));
                    } else if (now.after(new Date(getValidityBegin())) && now.before(new Date(getValidityEnd()))) {
                        /** check with activation section: valid */
                        mTicketState = new ValidStatus(new Date(getWarnTimeEnd(warnSeconds)), new Date(getValidityEnd()));
                    } else {
                        /** check with activation section: invalid */
                        mTicketState = new InvalidStatus(new Date(getDisplayValidEnd()));
                    }
                }
            } else if (isValid()) {
                /**
                 * valid from the later of warn time end and validity begin.
                 */
                Date with_warn_date = (getWarnTimeEnd(warnSeconds) - getValidityBegin() > 0) ? new Date(getWarnTimeEnd(warnSeconds)) : new Date(getValidityBegin());
                // Example: begin 12:00 and warn end 12:01 give a valid-from time of 12:01. If the
                // warn end is 11:59, the begin of 12:00 is used.
                mTicketState = new ValidStatus(with_warn_date, new Date(getEffectiveValidityEnd()));
            } else if (isExpired(now.getTime())) {
                // The effective end is used, so display_valid_end, when set, is the shown expiry
                // time.
                mTicketState = new InvalidStatus(new Date(getEffectiveValidityEnd()));
            } else {
                // Reached only when now differs from the server time that isFuture and isValid
                // read; with equal times the earlier branches cover every case.
                mTicketState = new UnknownStatus();
            }
        }

        return mTicketState;
    }

    /**
     * Precondition: activation and its return trip must be non-null, which hasActivation checks.
     */
    public Date getMaxReturnTripValidityEnd() {
        return activation.getReturnTrip().getMaxValidityEnd();
    }
}
