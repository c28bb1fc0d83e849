package de.rendavia.mticket.peer.backendkey;

import android.content.ContentValues;
import android.database.Cursor;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket;
import de.rendavia.mticket.peer.SqlPlaceholders;
import de.rendavia.mticket.database.SqlitePeer;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQLitePeer to perform CRUD ticket operations.<br>
 * <br>
 * <i>Apart from {@link #clear()}, everything done here considers the active backend.</i>
 */
public final class TicketTable extends SqlitePeer {

	/**
	 * Each constant carries the SQL column name used in queries and content values for the ticket
	 * table.
	 */
	public enum Column {

		TICKET_ID("ticket_id"),
		PURCHASE_ID("purchase_id"),
		BACKEND_KEY("backend_key"),
		META("meta"),
		META_SIGNATURE("meta_signature"),
		TEMPLATE("template"),
		TEMPLATE_SIGNATURE("template_signature"),
		CERTIFICATE("certificate"),
		AZTEC_CONTENT("aztec_content");

		public String columnName;

		Column(final String columnName) {
			this.columnName = columnName;
		}

	}

	public TicketTable(DatabaseProvider databaseProvider) {
		super(databaseProvider);
	}

	@Override
	protected String getIdColumn() {
		return ticketIdColumn;
	}

	public static final String ticketIdColumn = Column.TICKET_ID.columnName;

	@Override
	protected String getTableName() {
		return "ticket";
	}

	/**
	 * Find a ticket by a ticket OSID.
	 * <p>
	 * <i>Careful:</i> Possibly finds more than one ticket and returns the first
	 * one!
	 * </p>
	 *
	 * @param ticketOsid <i>May be <code>NULL</code></i>.
	 * @return The ticket or <code>NULL</code>
	 */
	public Ticket findByPurchaseId(String ticketOsid) {
		Cursor cursor = null;

		try {
			// Only rows of the active backend are matched, so the same purchase id stored under
			// another backend is never returned. A null ticketOsid binds as SQL NULL and "= NULL"
			// matches no row, so null yields null.
			cursor = database.query("ticket", null, Column.PURCHASE_ID.columnName + " = ? AND "
					+ Column.BACKEND_KEY.columnName + " = ?", new String[]{ticketOsid, BackendKeySourceFactory.create().getBackendKey()}, null, null, null);
			if (cursor.moveToFirst()) {
				return ticketFromCursor(cursor);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected Object fromCursor(Cursor c) {
		return ticketFromCursor(c);
	}

	private static Ticket ticketFromCursor(Cursor c) {
		Ticket ticket = new Ticket();
		ticket.setTicketId(c.getString(c.getColumnIndex(Column.TICKET_ID.columnName)));
		ticket.setPurchaseId(c.getString(c.getColumnIndex(Column.PURCHASE_ID.columnName)));
		ticket.setBackendKey(c.getString(c.getColumnIndex(Column.BACKEND_KEY.columnName)));
		ticket.setMeta(c.getString(c.getColumnIndex(Column.META.columnName)));
		ticket.setMetaSignature(c.getString(c.getColumnIndex(Column.META_SIGNATURE.columnName)));
		ticket.setTemplate(c.getString(c.getColumnIndex(Column.TEMPLATE.columnName)));
		ticket.setTemplateSignature(c.getString(c.getColumnIndex(Column.TEMPLATE_SIGNATURE.columnName)));
		ticket.setCertificate(c.getString(c.getColumnIndex(Column.CERTIFICATE.columnName)));
		ticket.setAztecContent(c.getString(c.getColumnIndex(Column.AZTEC_CONTENT.columnName)));
		return ticket;
	}

	@Override
	protected ContentValues toValues(ContentValues values, Object object) {
		Ticket ticket = (Ticket) object;
		values.put(Column.TICKET_ID.columnName, ticket.getTicketId());
		values.put(Column.PURCHASE_ID.columnName, ticket.getPurchaseId());
		// The backend key is taken from the active backend at write time, not from the ticket, so
		// a ticket always lands under the backend active when it is stored.
		values.put(Column.BACKEND_KEY.columnName, BackendKeySourceFactory.create().getBackendKey());
		values.put(Column.META.columnName, ticket.getMeta());
		values.put(Column.META_SIGNATURE.columnName, ticket.getMetaSignature());
		values.put(Column.TEMPLATE.columnName, ticket.getTemplate());
		values.put(Column.TEMPLATE_SIGNATURE.columnName, ticket.getTemplateSignature());
		values.put(Column.CERTIFICATE.columnName, ticket.getCertificate());
		values.put(Column.AZTEC_CONTENT.columnName, ticket.getAztecContent());
		return values;
	}

	@Override
	public int clear() {
		// keeps only the tickets whose meta data is marked as "anonymous"
		String selection = Column.PURCHASE_ID.columnName + " NOT IN (SELECT " + TicketMetaTable.Column.PURCHASE_ID + " FROM "
				+ "ticket_meta" + " WHERE " + TicketMetaTable.Column.ANONYMOUS + ")";
		// Unlike the other operations this ignores the backend key and deletes across all
		// backends; only rows whose purchase id belongs to an anonymous meta row survive.
		return database.delete("ticket", selection, null);
	}

	/**
	 * Deletes a list of tickets by purchase-ids.
	 *
	 * @param purchaseIds The ticket purchase-ids to delete.
	 * @return The number of deleted tickets.
	 */
	public int deleteByPurchaseIds(List<String> purchaseIds) {
		// An empty list returns 0 without a query, since "IN ()" would not be valid SQL.
		if (purchaseIds.size() > 0) {
			String selection = "";
			// Capacity is one larger because the backend key comes first in the argument list,
			// ahead of every purchase id.
			List<String> args = new ArrayList<>(purchaseIds.size() + 1);
			args.add(BackendKeySourceFactory.create().getBackendKey());
			args.addAll(purchaseIds);
			// Argument order must match placeholder order: the backend key binds to the first "?",
			// the purchase ids to the IN list. Example: ids [a, b] give "backend_key = ? AND
			// purchase_id IN (?,?)" with args [key, a, b].
			selection += Column.BACKEND_KEY.columnName + " = ? AND ";
			selection += Column.PURCHASE_ID.columnName + " IN (";
			StringBuilder selectionBuilder = new StringBuilder(selection);

			SqlPlaceholders.appendPlaceholders(selectionBuilder, purchaseIds.size());
			selection = selectionBuilder.append(")").toString();

			return database.delete("ticket",
					selection,
					args.toArray(new String[args.size()]));
		} else {
			return 0;
		}
	}

	/**
	 * Deletes multiple ticket templates by their ticket purchase-ids, meaning
	 * their connection to the tickets in this table is eliminated by setting
	 * their value to <code>NULL</code>.
	 *
	 * @param metas The ticket metas to whose ticket template the ticket
	 *              template purchase-id is deleted.
	 * @return The number of deleted ticket templates.
	 */
	public int deleteTemplates(List<BaseTicketMeta> metas) {
		// A null list counts as nothing updated; individual metas with a null purchase id are
		// skipped by deleteTemplate.
		if (metas == null) {
			return 0;
		}

		int counter = 0;

		// All template updates run in one transaction; if any update throws, the exception is
		// logged, the transaction is not marked successful and every update is rolled back, yet
		// the counter still reports the updates made before the failure.
		database.beginTransaction();

		try {
			for (BaseTicketMeta meta : metas) {
				counter += deleteTemplate(meta.getPurchaseId());
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			LogCat.e("TicketPeer", e.getClass().getSimpleName() + " in deleteTemplates(List<BaseTicketMeta>): " + e.getMessage());
		} finally {
			database.endTransaction();
		}

		return counter;
	}

	/**
	 * Deletes a ticket template by its ticket purchase-id, meaning the
	 * ticket's template and template signature are set to null.
	 *
	 * @param purchaseId <i>May be <code>NULL</code></i>, in which case nothing is updated.
	 * @return The number of updated entries.
	 */
	private int deleteTemplate(String purchaseId) {
		if (purchaseId == null) {
			return 0;
		}

		int counter = 0;

		ContentValues values = new ContentValues();
		// Only template and signature are nulled; the ticket row itself and its meta, certificate
		// and aztec content stay.
		values.putNull(Column.TEMPLATE.columnName);
		values.putNull(Column.TEMPLATE_SIGNATURE.columnName);

		counter += database.update("ticket",
				values,
				Column.BACKEND_KEY.columnName + " = ? AND " + Column.PURCHASE_ID.columnName + " = ?",
				new String[]{BackendKeySourceFactory.create().getBackendKey(), purchaseId});

		return counter;
	}

	/**
	 * Clears the aztec content from a table entry identified by its
	 * {@link Column#PURCHASE_ID}.
	 *
	 * @param purchaseId The purchase ID to identify the table's entry.
	 */
	public void clearAztecContent(String purchaseId) {
		ContentValues values = new ContentValues();
		// The aztec content is set to an empty string, not NULL, so readers see "" afterwards.
		values.put(Column.AZTEC_CONTENT.columnName, "");

		database.update("ticket", values, Column.PURCHASE_ID.columnName + " = ? AND " + Column.BACKEND_KEY.columnName + " = ?",
				new String[]{purchaseId, BackendKeySourceFactory.create().getBackendKey()});
	}

}
