/*
 * Owns the app's single SQLite database: one shared helper instance opens it, builds every table
 * on a fresh install, and moves older on-disk schemas forward to the current version. On upgrade,
 * a fall-through switch runs each migration step from the stored version onward. These steps add
 * missing columns after reading the live column list, rebuild tables whose columns must change,
 * and clear sync markers in shared preferences so that later syncs refill the emptied tables.
 * Migrations reach those preferences through the application context that getInstance captures;
 * the constructor is private, so getInstance always sets that context before any database exists.
 * Downgrades, unrecognised old versions and any SQLException during an upgrade all end in dropping
 * every trigger and table and recreating the schema. Foreign keys are switched on at configure and
 * open time, which lets the ticket_meta cascades take effect.
 */
package de.rendavia.mticket.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.rendavia.gson.JsonElement;
import de.rendavia.gson.JsonObject;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonHolder;
import de.rendavia.mticket.model.cart.CartProduct;
import de.rendavia.mticket.model.product.IntIdentifier;
import de.rendavia.mticket.peer.LogMessagePeer;
import de.rendavia.mticket.peer.backendkey.TicketMetaTable;
import de.rendavia.mticket.peer.backendkey.TicketTable;
import de.rendavia.mticket.peer.product.FavoriteDao;
import de.rendavia.mticket.peer.product.PersonalTopSellerDao;
import de.rendavia.mticket.peer.product.ProductPresetTable;
import de.rendavia.mticket.peer.product.ProductTable;
import de.rendavia.mticket.peer.storage.StoragePeer;
import de.rendavia.mticket.peer.storage2.HolidayDao;
import de.rendavia.mticket.peer.storage2.HtaccessDao;
import de.rendavia.mticket.peer.storage2.MessageDao;
import de.rendavia.mticket.peer.storage2.MessageHistoryDao;
import de.rendavia.mticket.peer.storage2.SemesterDao;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * As a SQLiteOpenHelper subclass, on first open it compares the version stored in the file with
 * DATABASE_VERSION and calls onCreate, onUpgrade or onDowngrade to match. onConfigure runs before
 * those callbacks and onOpen runs after them.
 */
public class DatabaseProvider extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseProvider";
    private static final String DATABASE_NAME = "mTicket.db";
    /**
     * Each bump needs a new case in onUpgrade for the previous version. For example, raising this
     * to 51 sends every version-50 file into onUpgrade with oldVersion 50. With no case 50, that
     * file would fall to default and lose all of its rows.
     */
    private static final int DATABASE_VERSION = 50;

    private static final String TABLE_NAME_FIELD = "layout_field";
    private static final String TABLE_NAME_BLOCK = "layout_block";

    /**
     * The one helper shared by the process, built lazily by getInstance.
     */
    private static DatabaseProvider sInstance;
    /**
     * Held weakly. It is read by migration steps that clear SharedPrefStore values while onUpgrade
     * runs.
     */
    private static WeakReference<Context> sContext;

    /**
     * Set by onUpgrade and onDowngrade and never reset here, so once any schema change has run it
     * stays true for the rest of the process. A fresh install that goes only through onCreate
     * leaves it false.
     */
    private static boolean sDatabaseChanged;

    public static final int ID_NONE = -1;

    /**
     * Private, so getInstance is the only place a helper is built, and the whole app shares one
     * connection manager.
     */
    private DatabaseProvider(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * Synchronized so that two threads racing on first use cannot build two helpers. Only the
     * first caller's context counts and later arguments are ignored. The application context is
     * stored rather than the context passed in, so an Activity passed here is not the one kept.
     */
    public static synchronized DatabaseProvider getInstance(Context context) {
        if (sInstance == null) {
            sContext = new WeakReference<>(context.getApplicationContext());
            sInstance = new DatabaseProvider(sContext.get());
        }
        return sInstance;
    }

    @Override
    @SuppressLint("NewApi")
    public void onOpen(SQLiteDatabase db) {
        // Runs after any create, upgrade or downgrade callback has finished for this open.
        super.onOpen(db);
        db.needUpgrade(DATABASE_VERSION);

        // On every writable open this turns foreign keys back on, including the open right after a
        // downgrade, for which onConfigure had switched them off.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // getVersion reads the version number stored in the file. A value above 50 means
        // onDowngrade will follow, and with foreign keys off, its drop-and-recreate of every table
        // runs without foreign key checks or cascades. A fresh file reports 0 and takes the
        // enabling branch.
        boolean downgrade = db.getVersion() > DATABASE_VERSION;
        if (downgrade) {
            // Disable foreign key constraints (in case of downgrade)
            db.setForeignKeyConstraintsEnabled(false);
        } else {
            // Enable foreign key constraints
            db.setForeignKeyConstraintsEnabled(true);
        }

    }

    /**
     * Initial database creation (called for every fresh/new/empty database on {@link #getReadableDatabase()}/{@link
     * #getWritableDatabase()} calls)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //mTicket: Base Tables
        createTableSemester(db);
        createTableHoliday(db);
        createTableProduct(db);
        createTableFavorite(db);
        createTableTicket(db);
        createTableTicketMeta(db);
        createTableHtaccessStorage(db);
        createTableLogMessages(db);
        createTableResource(db);
        createTableLocation(db);
        createTableResourceHash(db);
        createTableInvocation(db);
        createTableTicketUser(db);
        createTableProductPresets(db);
        createTableCredit(db);
        createTableTConnectServers(db);
        createTableWidget(db);
        createTableAppWidgetItem(db);
        createTablePersonalTopSeller(db);
        createTableMessage(db);
        createTableMessageHistory(db);
        // Created last on a fresh install. onUpgrade also creates this table after its switch for
        // files coming from versions 24 to 49.
        createTableStorage(db);
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // The lock on this instance serialises this call with getWritableDatabase and with the
        // empty close() below.
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }

    // Dont close the database
    @Override
    public synchronized void close() {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any SQLException thrown by a step below reaches the catch. The catch discards every
        // table with all stored tickets, favorites and products, then rebuilds the current schema.
        try {
            // Set before anything else, so the flag is raised even when the downgrade branch
            // returns early or the catch rebuilds everything.
            sDatabaseChanged = true;

            // Hands over to onDowngrade, which wipes and recreates rather than migrating
            // backwards.
            if (oldVersion > newVersion) {
                // Handle database downgrades here
                onDowngrade(db, oldVersion, newVersion);
                return;
            }
            // Worked example: a version-45 file enters at case 45 and falls through 45, 46, 47 and
            // 48. It gets ticket_meta next actions, then the favorite next-action columns, then
            // the activation and return-trip columns, then the top-seller next-action columns. It
            // then breaks out and creates the storage table. A version-24 file runs every step,
            // starting with the ticketuser backend key.
            switch (oldVersion) {
                // Perform incremental upgrades here
                // - case labels refer to the originating oldVersion and fall through to the newest upgrade
                case 24:
                    upgradeTableTicketUserAddBackendKey(db);
                case 25:
                    createTableTConnectServers(db);
                case 26:
                    createTableWidget(db);
                    createTableAppWidgetItem(db);
                    upgradeTableFavoritesAddProductRefAndPath(db);
                case 27:
                    upgradeTableTicketMetaColumnMastertype(db);
                case 28:
                    upgradeTConnectServerErrorParameters(db);
                case 29:
                    // No table change at this step. Removing the stored manifest sync marker is
                    // the whole migration from 29.
                    SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
                case 30:
                    upgradeTableProductAddStartingPrice(db);
                case 31:
                    upgradeTableLocationAddBackendColumn(db);
                case 32:
                    upgradeTableTicketMetaPriceVatCurrency(db);
                case 33:
                    upgradeTableProductAddColumPurchaseOnlyWithProductVoucher(db);
                case 34:
                    createTablePersonalTopSeller(db);
                case 35:
                    upgradeTableProductAddDivergentPriceHint(db);
                    createTableMessage(db);
                    createTableMessageHistory(db);
                case 36:
                    upgradeTableProductAddExternalIdAndProcessChangeRelation(db);
                case 37:
                    upgradeTableProductAddContingentationRequired(db);
                case 38:
                    upgradeTableTicketMetaColumnDeviceIdentifier(db);
                case 39:
                    upgradeTableProductAddMasterType(db);
                case 40:
                    // This step rebuilds product, widgetitem, personal_top_seller, credit and
                    // favorite with methods holding today's columns. Later steps that add product
                    // NEXT_ACTION or TICKET_DESCRIPTION_HTML, or next-action columns to favorite
                    // or personal_top_seller, therefore find those columns already present. They
                    // skip the ALTER together with their flush and preference removal.
                    addProductIdentifier(db);
                    updateProductIdentifierInFavorites(db);
                case 41:
                    upgradeTableProductAddTicketDescriptionHtml(db);
                case 42:
                    upgradeTableProductAddNextAction(db);
                case 43:
                    // Uses DROP TABLE IF EXISTS, so a file that never had these two tables passes
                    // this step without error.
                    dropTables(db, Arrays.asList(
                            new String[]{"category", "category_product_relation"})
                    );
                case 44:
                    // Each trigger is dropped by name with IF EXISTS.
                    // fk_insert_favorite_favorite_product_id is also dropped at step 40, so for
                    // files that went through that step its statement here does nothing.
                    dropTriggers(db, Arrays.asList(
                            new String[]{"fk_check_category_product_relation", "fk_delete_category",
                                    "fk_delete_category_product_relation_by_product_identifier",
                                    "fk_delete_category_product_relation_by_product_id",
                                    "fk_insert_category_product_relation_category",
                                    "fk_insert_category_product_relation_product",
                                    "fk_insert_favorite_favorite_product_id"}));
                case 45:
                    // From 45 onward the steps add columns only when the column list lacks them,
                    // so they leave alone any table that already carries the columns.
                    updateTableBaseTicketMetaAddNextActions(db);
                case 46:
                    updateTableFavoriteAddNextAction(db);
                case 47:
                    updateTableBaseTicketMetaAddActivationAndReturnTripValidity(db);
                case 48:
                    updateTablePersonalTopSellerAddNextAction(db);
                    // Ends the fall-through, so the storage table below is created once per
                    // upgrade.
                    break;
                // A version-49 file needs no column step and goes straight to creating the storage
                // table.
                case 49:
                    break;
                // Reached by any oldVersion outside 24 to 49, such as 23 or lower. It returns
                // before createTableStorage, because onCreate has already made that table.
                default:
                    // Database version too old/new for specific upgrades above?
                    // Then simply drop/recreate all tables and force update
                    dropAllTriggers(db);
                    dropAllTables(db);
                    onCreate(db);
                    return;
            }
            // Reached only through the breaks at 48 and 49, that is, by every version from 24 to
            // 49.
            createTableStorage(db);

        } catch (SQLException e) {
            // Drop all tables and force update
            dropAllTriggers(db);
            // This is the same wipe as the default branch and onDowngrade: triggers first, then
            // tables, then the full onCreate schema.
            dropAllTables(db);
            onCreate(db);
        }
    }

    /**
     * Each of the three columns is checked on its own, so a table that already has some of them
     * gets only the missing ones. ACTIVATION is TEXT and the two return-trip bounds are INTEGER.
     * No rows are cleared and no sync marker is removed.
     */
    private void updateTableBaseTicketMetaAddActivationAndReturnTripValidity(SQLiteDatabase db) {
        // The column list is read once before any ALTER. That is enough because each check names a
        // different column.
        List<String> columns = getTableColumns(db, "ticket_meta");
        if (!columns.contains(TicketMetaTable.Column.ACTIVATION.columnName)) {
            final String column = TicketMetaTable.Column.ACTIVATION.columnName + " TEXT;";
            db.execSQL("ALTER TABLE ticket_meta ADD COLUMN " + column);
        }
        if (!columns.contains(TicketMetaTable.Column.RETURN_TRIP_VALIDITY_BEGIN.columnName)) {
            final String column = TicketMetaTable.Column.RETURN_TRIP_VALIDITY_BEGIN.columnName + " INTEGER;";
            db.execSQL("ALTER TABLE ticket_meta ADD COLUMN " + column);
        }
        if (!columns.contains(TicketMetaTable.Column.RETURN_TRIP_VALIDITY_END.columnName)) {
            final String column = TicketMetaTable.Column.RETURN_TRIP_VALIDITY_END.columnName + " INTEGER;";
            db.execSQL("ALTER TABLE ticket_meta ADD COLUMN " + column);
        }
    }

    /**
     * Migration from 46. Each of the two columns is added only if missing, and the favorite rows
     * are kept.
     */
    private void updateTableFavoriteAddNextAction(SQLiteDatabase db) {
        final List<String> columns = getTableColumns(db, "favorite");
        if (!columns.contains(FavoriteDao.FavoriteColumn.NEXT_ACTION_TYPE.columnName)) {
            final String column = FavoriteDao.FavoriteColumn.NEXT_ACTION_TYPE.columnName + " TEXT;";
            db.execSQL("ALTER TABLE favorite ADD COLUMN " + column);
        }
        if (!columns.contains(FavoriteDao.FavoriteColumn.NEXT_ACTION.columnName)) {
            final String column = FavoriteDao.FavoriteColumn.NEXT_ACTION.columnName + " TEXT;";
            db.execSQL("ALTER TABLE favorite ADD COLUMN " + column);
        }
    }

    /**
     * Migration from 48. If step 34 or step 40 created the table during this same upgrade, both
     * columns already exist and nothing happens. Otherwise each missing column is added and the
     * rows are kept.
     */
    private void updateTablePersonalTopSellerAddNextAction(SQLiteDatabase db) {
        final List<String> columns = getTableColumns(db, "personal_top_seller");
        if (!columns.contains(PersonalTopSellerDao.TopSellerColumn.NEXT_ACTION_TYPE.columnName)) {
            final String column = PersonalTopSellerDao.TopSellerColumn.NEXT_ACTION_TYPE.columnName + " TEXT;";
            db.execSQL("ALTER TABLE personal_top_seller ADD COLUMN " + column);
        }
        if (!columns.contains(PersonalTopSellerDao.TopSellerColumn.NEXT_ACTION.columnName)) {
            final String column = PersonalTopSellerDao.TopSellerColumn.NEXT_ACTION.columnName + " TEXT;";
            db.execSQL("ALTER TABLE personal_top_seller ADD COLUMN " + column);
        }
    }

    /**
     * Migration from 45. The ticket sync marker is removed only when NEXT_ACTIONS was really
     * added, so a table that already had it keeps its stored sync state.
     */
    private void updateTableBaseTicketMetaAddNextActions(SQLiteDatabase db) {
        final List<String> columns = getTableColumns(db, "ticket_meta");
        boolean columnAdded = false;
        if (!columns.contains(TicketMetaTable.Column.NEXT_ACTIONS.columnName)) {
            final String column = TicketMetaTable.Column.NEXT_ACTIONS.columnName + " TEXT;";
            db.execSQL("ALTER TABLE ticket_meta ADD COLUMN " + column);
            columnAdded = true;
        }
        if (columnAdded) {
            SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.LAST_TICKET_SYNC);
        }
    }

    /**
     * Migration from 42. Only when the column is added are all product rows deleted and both the
     * manifest sync marker and product hash removed. After step 40's rebuild the column exists and
     * the whole block is skipped.
     */
    private static void upgradeTableProductAddNextAction(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");
        if (!columns.contains(ProductTable.ProductColumn.NEXT_ACTION.columnName)) {
            final String column = ProductTable.ProductColumn.NEXT_ACTION.columnName + " TEXT;";
            db.execSQL("ALTER TABLE product ADD COLUMN " + column);
            // Flush table products on database update (perform only if any column had been added)
            db.execSQL("DELETE FROM product");
            // Remove shared prefs for product manifest, forcing complete sync
            SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
            SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);
        }
    }

    /**
     * Called when the stored version exceeds 50, and also reached from onUpgrade when oldVersion
     * is greater than newVersion. For a real downgrade, onConfigure has already switched foreign
     * keys off.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        sDatabaseChanged = true;

        // Simply drop all triggers/tables and recreate (onCreate)
        dropAllTriggers(db);
        dropAllTables(db);
        onCreate(db);
    }

    /**
     * Because the flag is never cleared, this reports whether any upgrade or downgrade ran at any
     * point since the process started.
     */
    public static boolean hasDatabaseStructureChanged() {
        return sDatabaseChanged;
    }

    /**
     * Lists every table recorded in sqlite_master. android_metadata is the table Android keeps
     * itself. sqlite_sequence is SQLite's counter table, created by ticketuser's AUTOINCREMENT
     * key, and DROP TABLE refuses it. Both are removed from the list so dropAllTables can drop
     * everything left.
     */
    private static List<String> getTableNames(SQLiteDatabase db) {
        Cursor cursor = null;
        List<String> tableNames = new ArrayList<>();
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list comes back.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tableNames.add(cursor.getString(cursor.getColumnIndex("name")));
                cursor.moveToNext();
            }
            tableNames.remove("android_metadata");
            tableNames.remove("sqlite_sequence");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The list is reversed. If sqlite_master lists tables in creation order, dependents such
        // as ticket_meta, created after ticket, are dropped before the tables they reference.
        Collections.reverse(tableNames);
        return tableNames;
    }

    /**
     * onCreate makes no triggers, so the names found here come from schemas left by earlier
     * versions, such as the fk_ triggers named at step 44.
     */
    private static List<String> getTriggerNames(SQLiteDatabase db) {
        Cursor cursor = null;
        List<String> triggerNames = new ArrayList<>();
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='trigger'", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                triggerNames.add(cursor.getString(cursor.getColumnIndex("name")));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return triggerNames;
    }

    public static List<String> getTableColumns(SQLiteDatabase db, String tableName) {
        Cursor cursor = null;
        List<String> tableColumns = new ArrayList<>();
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tableColumns.add(cursor.getString(cursor.getColumnIndex("name")));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tableColumns;
    }

    /**
     * Drops every user table found in sqlite_master, in the order getTableNames returns.
     */
    private static void dropAllTables(SQLiteDatabase db) {
        dropTables(db, getTableNames(db));
    }

    /**
     * IF EXISTS makes names already gone a no-op instead of an error. Step 43 relies on this for
     * tables a file may never have had.
     */
    @SuppressLint("NewApi")
    private static void dropTables(SQLiteDatabase db, List<String> tableNames) {
        for (String tableName : tableNames) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
    }

    /**
     * Drops every trigger found in sqlite_master. Callers run this before dropAllTables.
     */
    private static void dropAllTriggers(SQLiteDatabase db) {
        dropTriggers(db, getTriggerNames(db));
    }

    /**
     * IF EXISTS lets step 44 list trigger names that a given file may not contain.
     */
    private static void dropTriggers(SQLiteDatabase db, List<String> triggerNames) {
        for (String triggerName : triggerNames) {
            db.execSQL("DROP TRIGGER IF EXISTS " + triggerName);
        }
    }

    // --- All new table creation sql queries below :D ------------------------------------------------------------------------------------------------------------------

    private static void createTableSemester(SQLiteDatabase db) {
        // semester_id is declared INTEGER PRIMARY KEY, which SQLite treats as the rowid, so an
        // insert without an id receives a fresh one.
        final String table = "semester";
        final String A = SemesterDao.SemesterColumn.SEMESTER_TYPE.columnName + " INTEGER, ";
        final String B = SemesterDao.SemesterColumn.NAME.columnName + " VARCHAR(255), ";
        final String C = SemesterDao.SemesterColumn.BEGIN.columnName + " INTEGER, ";
        final String FINAL = SemesterDao.SemesterColumn.END.columnName + " INTEGER);";

        db.execSQL("CREATE TABLE " + table + "( "
                + "semester_id INTEGER PRIMARY KEY, "
                + A
                + B
                + C
                + FINAL);
    }

    /**
     * One TEXT column holds the holiday data, next to an INTEGER rowid key.
     */
    private static void createTableHoliday(SQLiteDatabase db) {
        final String table = "holidays";
        final String A = HolidayDao.HolidayColumn.HOLIDAYS.columnName + " TEXT);";

        db.execSQL("CREATE TABLE " + table + "( "
                + "holidays_id INTEGER PRIMARY KEY, "
                + A);
    }

    /**
     * Any column added here must also get an ALTER in a new upgrade case. Existing files only pass
     * through this method during step 40 or a full rebuild. For example, NEXT_ACTION appears both
     * in this list and in upgradeTableProductAddNextAction.
     */
    private static void createTableProduct(SQLiteDatabase db) {
        final String table = "product";
        final String primaryKeyColumn = "product_identifier";
        final String primaryKeyType = " TEXT";

        final String A = ProductTable.ProductColumn.TICKET_NAME.columnName + " TEXT, ";
        final String B = ProductTable.ProductColumn.TICKET_MATCHING_NAME.columnName + " TEXT, ";
        final String C = ProductTable.ProductColumn.TICKET_DESCRIPTION.columnName + " TEXT, ";
        final String D0 = ProductTable.ProductColumn.TICKET_DESCRIPTION_HTML.columnName + " TEXT, ";
        final String D = ProductTable.ProductColumn.VU_NAME.columnName + " TEXT, ";
        final String E = ProductTable.ProductColumn.VU_ROLE.columnName + " TEXT, ";
        final String F = ProductTable.ProductColumn.SORT_ORDER.columnName + " INTEGER, ";
        final String G = ProductTable.ProductColumn.VISIBLE.columnName + " INTEGER, ";
        final String H = ProductTable.ProductColumn.SALE_DATE_FROM.columnName + " INTEGER, ";
        final String I = ProductTable.ProductColumn.SALE_DATE_TO.columnName + " INTEGER, ";
        final String J = ProductTable.ProductColumn.ANONYMOUS.columnName + " INTEGER, ";
        final String J0 = ProductTable.ProductColumn.IS_UNSALEABLE.columnName + " INTEGER, ";
        final String K = ProductTable.ProductColumn.INSTANTLY_VALIDITY_HINT.columnName + " TEXT, ";
        final String K0 = ProductTable.ProductColumn.DIVERGENT_PRICE_HINT.columnName + " TEXT, ";
        final String L = ProductTable.ProductColumn.PURCHASABLE_VIA_TIMETABLE.columnName + " INTEGER, ";
        final String M = ProductTable.ProductColumn.VISIBLE_IN_PRODUCTLIST.columnName + " INTEGER, ";
        final String M0 = ProductTable.ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName + " INTEGER, ";
        final String N = ProductTable.ProductColumn.EXTERNAL_ID.columnName + " TEXT, ";
        final String O = ProductTable.ProductColumn.PROCESS_CHANGE_RELATION.columnName + " TEXT, ";
        final String P = ProductTable.ProductColumn.STORABLE_AS_FAVORITE.columnName + " INTEGER, ";
        final String Q = ProductTable.ProductColumn.NEEDS_AUTHENTICATION.columnName + " INTEGER, ";
        final String R = ProductTable.ProductColumn.SEMESTER_TYPE.columnName + " INTEGER, ";
        final String S = ProductTable.ProductColumn.TOP_SELLER.columnName + " INTEGER, ";
        final String T = ProductTable.ProductColumn.TOP_SELLER_SORT_ORDER.columnName + " INTEGER, ";
        final String U = ProductTable.ProductColumn.TOP_SELLER_CATEGORY_NAME.columnName + " TEXT, ";
        final String U0 = ProductTable.ProductColumn.STARTING_PRICE.columnName + " TEXT,";
        final String U1 = ProductTable.ProductColumn.CURRENCY.columnName + " TEXT, ";
        final String U2 = ProductTable.ProductColumn.BLOCKS.columnName + " TEXT, ";
        final String U3 = ProductTable.ProductColumn.NEEDS_CONTINGENTATION_REQUEST.columnName + " INTEGER, ";
        final String U4 = ProductTable.ProductColumn.NEXT_ACTION.columnName + " TEXT, ";
        final String FINAL = ProductTable.ProductColumn.MASTER_TYPE.columnName + " TEXT);";

        // product_identifier is a TEXT primary key. Unlike INTEGER PRIMARY KEY it is not a rowid
        // alias, and a second row with the same identifier fails the uniqueness check.
        db.execSQL("CREATE TABLE " + table + "( "
                + primaryKeyColumn + primaryKeyType + " PRIMARY KEY, "
                + A
                + B
                + C
                + D0
                + D
                + E
                + F
                + G
                + H
                + I
                + J
                + J0
                + K
                + K0
                + L
                + M
                + M0
                + N
                + O
                + P
                + Q
                + R
                + S
                + T
                + U
                + U0
                + U1
                + U2
                + U3
                + U4
                + FINAL);
    }

    /**
     * Migration from 33. The product rows and the manifest sync marker are cleared only when the
     * column was really added. PRODUCT_HASH is kept.
     */
    private static void upgradeTableProductAddColumPurchaseOnlyWithProductVoucher(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");
        boolean deleted = false;
        if (!columns.contains(ProductTable.ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName)) {
            final String column = ProductTable.ProductColumn.PURCHASE_ONLY_WITH_PRODUCT_VOUCHER.columnName + " INTEGER;";
            db.execSQL("ALTER TABLE product ADD COLUMN " + column);
            deleted = true;
        }
        // On a table that already had the column, the products and the stored manifest sync marker
        // both stay.
        if (deleted) {
            // Flush table products on database update (perform only if any column had been added)
            db.execSQL("DELETE FROM product");
            // Remove shared prefs for product manifest, forcing complete sync
            SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
        }
    }

    /**
     * Migration from 35. Unlike most product steps, this one deletes every product row and removes
     * LAST_MANIFEST_SYNC each time it runs, before checking the column; PRODUCT_HASH is left
     * alone. The column list read above is unaffected by the DELETE.
     */
    private void upgradeTableProductAddDivergentPriceHint(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");
        // Flush table products on database update
        db.execSQL("DELETE FROM product");
        // Remove shared prefs for product manifest, forcing complete sync
        SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);

        if (!columns.contains(ProductTable.ProductColumn.DIVERGENT_PRICE_HINT.columnName)) {
            final String column = ProductTable.ProductColumn.DIVERGENT_PRICE_HINT.columnName + " TEXT;";
            db.execSQL("ALTER TABLE product ADD COLUMN " + column);
        }
    }

    /**
     * Migration from 36. The table is flushed and both the manifest marker and the product hash
     * are removed unconditionally. Then each of the two columns is added only if missing.
     */
    private void upgradeTableProductAddExternalIdAndProcessChangeRelation(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");
        // Flush table products on database update
        db.execSQL("DELETE FROM product");
        // Remove shared pref, forcing complete sync
        SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
        SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);

        if (!columns.contains(ProductTable.ProductColumn.EXTERNAL_ID.columnName)) {
            final String column = ProductTable.ProductColumn.EXTERNAL_ID.columnName + " TEXT;";
            db.execSQL("ALTER TABLE product ADD COLUMN " + column);
        }
        if (!columns.contains(ProductTable.ProductColumn.PROCESS_CHANGE_RELATION.columnName)) {
            final String column = ProductTable.ProductColumn.PROCESS_CHANGE_RELATION.columnName + " TEXT;";
            db.execSQL("ALTER TABLE product ADD COLUMN " + column);
        }
    }

    /**
     * Migration from 37. The column is added without clearing rows, so existing products read it
     * as NULL until the next sync writes them.
     */
    private void upgradeTableProductAddContingentationRequired(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");

        if (!columns.contains(ProductTable.ProductColumn.NEEDS_CONTINGENTATION_REQUEST.columnName)) {
            final String column = ProductTable.ProductColumn.NEEDS_CONTINGENTATION_REQUEST.columnName + " INTEGER;";
            db.execSQL("ALTER TABLE product ADD COLUMN " + column);
        }
    }

    /**
     * Migration from 39. Adds MASTER_TYPE as TEXT if missing and keeps the existing product rows.
     */
    private void upgradeTableProductAddMasterType(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");
        if (!columns.contains(ProductTable.ProductColumn.MASTER_TYPE.columnName)) {
            final String column = ProductTable.ProductColumn.MASTER_TYPE.columnName + " TEXT;";
            db.execSQL("ALTER TABLE product ADD COLUMN " + column);
        }
    }

    /**
     * The key is declared INTEGER PRIMARY KEY and so aliases the rowid.
     * FAVORITE_PRODUCT_IDENTIFIER is NOT NULL, so an insert without it fails. Step 40 also calls
     * this method to make the new favorite table it copies into.
     */
    private static void createTableFavorite(SQLiteDatabase db) {
        final String table = "favorite";
        final String primaryKeyColumn = FavoriteDao.FAVORITE_ID_COLUMN;

        final String A = FavoriteDao.FavoriteColumn.BACKEND_KEY.columnName + " TEXT, ";
        final String B = FavoriteDao.FavoriteColumn.FAVORITE_ORDER.columnName + " INTEGER, ";
        final String C = FavoriteDao.FavoriteColumn.FAVORITE_NAME.columnName + " TEXT, ";
        final String D = FavoriteDao.FavoriteColumn.FAVORITE_PRODUCT_IDENTIFIER.columnName + " TEXT NOT NULL, ";
        final String E = FavoriteDao.FavoriteColumn.PRODUCT_REF.columnName + " TEXT, ";
        final String F = FavoriteDao.FavoriteColumn.PRODUCT_PATH.columnName + " TEXT, ";
        final String G = FavoriteDao.FavoriteColumn.FAVORITE_FIELD_VALUES.columnName + " TEXT, ";
        final String H = FavoriteDao.FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName + " TEXT, ";
        final String I = FavoriteDao.FavoriteColumn.NEXT_ACTION_TYPE.columnName + " TEXT, ";
        final String J = FavoriteDao.FavoriteColumn.NEXT_ACTION.columnName + " TEXT ";

        // The last column fragment carries no comma, so the closing parenthesis ends the column
        // list directly.
        final String SQL = "CREATE TABLE " + table + "( "
                + primaryKeyColumn + " INTEGER PRIMARY KEY, "
                + A
                + B
                + C
                + D
                + E
                + F
                + G
                + H
                + I
                + J
                + ");";
        db.execSQL(SQL);

    }

    /**
     * Migration from 26. Each of the two TEXT columns is added only if the favorite table lacks
     * it.
     */
    private static void upgradeTableFavoritesAddProductRefAndPath(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "favorite");
        if (!columns.contains(FavoriteDao.FavoriteColumn.PRODUCT_REF.columnName)) {
            db.execSQL("ALTER TABLE favorite ADD COLUMN " + FavoriteDao.FavoriteColumn.PRODUCT_REF.columnName + " TEXT;");
        }
        if (!columns.contains(FavoriteDao.FavoriteColumn.PRODUCT_PATH.columnName)) {
            db.execSQL("ALTER TABLE favorite ADD COLUMN " + FavoriteDao.FavoriteColumn.PRODUCT_PATH.columnName + " TEXT;");
        }
    }

    /**
     * ticket_meta rows hang off ticket rows through the composite foreign key built below.
     */
    private static void createTableTicketMeta(SQLiteDatabase db) {
        final String table = "ticket_meta";
        final String primaryKeyColumn = TicketMetaTable.Column.META_ID.columnName;
        final String primaryKeyType = " TEXT";

        final String A = TicketMetaTable.Column.PURCHASE_ID.columnName + " TEXT NOT NULL, ";
        final String B = TicketMetaTable.Column.BACKEND_KEY.columnName + " TEXT NOT NULL, ";
        final String C = TicketMetaTable.Column.TITLE.columnName + " TEXT, ";
        final String D = TicketMetaTable.Column.DESCRIPTION.columnName + " TEXT, ";
        final String E = TicketMetaTable.Column.ANONYMOUS.columnName + " INTEGER, ";
        final String F = TicketMetaTable.Column.CUSTOMER_CODE.columnName + " TEXT, ";
        final String G = TicketMetaTable.Column.VU_NAME.columnName + " TEXT, ";
        final String H = TicketMetaTable.Column.VU_ROLE.columnName + " TEXT, ";
        final String I = TicketMetaTable.Column.VALIDITY_BEGIN.columnName + " INTEGER, ";
        final String J = TicketMetaTable.Column.VALIDITY_END.columnName + " INTEGER, ";
        final String K = TicketMetaTable.Column.DISPLAY_VALID_END.columnName + " INTEGER, ";
        final String L = TicketMetaTable.Column.DISPLAY_TICKET_TEMPLATE_END.columnName + " INTEGER, ";
        final String M = TicketMetaTable.Column.VALID_DATETIME_STRING.columnName + " TEXT, ";
        final String N = TicketMetaTable.Column.HAS_TEMPLATE.columnName + " INTEGER, ";
        final String O = TicketMetaTable.Column.PURCHASE_DATETIME.columnName + " INTEGER, ";
        final String P = TicketMetaTable.Column.DISTRIBUTION_METHOD.columnName + " TEXT, ";
        final String Q = TicketMetaTable.Column.PARAMETERS.columnName + " TEXT, ";
        final String R = TicketMetaTable.Column.NEXT_ACTIONS.columnName + " TEXT, ";
        final String S = TicketMetaTable.Column.MASTER_TYPE.columnName + " TEXT, ";
        final String T = TicketMetaTable.Column.PRICE.columnName + " TEXT, ";
        final String U = TicketMetaTable.Column.VAT.columnName + " TEXT, ";
        final String V = TicketMetaTable.Column.CURRENCY.columnName + " TEXT, ";
        final String W = TicketMetaTable.Column.DEVICE_IDENTIFIER.columnName + " TEXT, ";
        final String X = TicketMetaTable.Column.ACTIVATION.columnName + " TEXT, ";
        final String Y = TicketMetaTable.Column.RETURN_TRIP_VALIDITY_BEGIN.columnName + " INTEGER, ";
        final String Z = TicketMetaTable.Column.RETURN_TRIP_VALIDITY_END.columnName + " INTEGER, ";
        // The pair (purchase id, backend key) refers to the same pair in ticket, which ticket
        // declares UNIQUE; SQLite requires a parent key to be primary or unique. With foreign keys
        // on, deleting a ticket deletes its meta rows, and changing the pair in ticket rewrites it
        // here. Inserting meta for a pair that is absent from ticket is rejected.
        final String FK = "FOREIGN KEY (" + TicketMetaTable.Column.PURCHASE_ID.columnName + ", ";
        final String FK_B = TicketMetaTable.Column.BACKEND_KEY.columnName + ") REFERENCES ";
        final String FK_C = "ticket(" + TicketTable.Column.PURCHASE_ID.columnName + ", ";
        final String FK_D = TicketTable.Column.BACKEND_KEY.columnName + ") ON UPDATE CASCADE ON DELETE CASCADE";

        db.execSQL("CREATE TABLE " + table + "( "
                + primaryKeyColumn + primaryKeyType + " PRIMARY KEY, "
                + A
                + B
                + C
                + D
                + E
                + F
                + G
                + H
                + I
                + J
                + K
                + L
                + M
                + N
                + O
                + P
                + Q
                + R
                + S
                + T
                + U
                + V
                + W
                + X
                + Y
                + Z
                + FK
                + FK_B
                + FK_C
                + FK_D
                + ");");
    }

    /**
     * One row per set of HTTP credentials: protocol, port, host, realm, username and password,
     * keyed by an INTEGER rowid alias.
     */
    private static void createTableHtaccessStorage(SQLiteDatabase db) {
        final String table = "htaccess_storage";
        final String primaryKeyColumn = HtaccessDao.HTACCESS_ID_COLUMN;

        final String A = HtaccessDao.HtaccessColumn.PROTOCOL.columnName + " TEXT, ";
        final String B = HtaccessDao.HtaccessColumn.PORT.columnName + " INTEGER, ";
        final String C = HtaccessDao.HtaccessColumn.HOST.columnName + " TEXT, ";
        final String D = HtaccessDao.HtaccessColumn.REALM.columnName + " TEXT, ";
        final String E = HtaccessDao.HtaccessColumn.USERNAME.columnName + " TEXT, ";
        final String FINAL = HtaccessDao.HtaccessColumn.PASSWORD.columnName + " TEXT );";

        db.execSQL("CREATE TABLE " + table + "( "
                + primaryKeyColumn + " INTEGER PRIMARY KEY, "
                + A
                + B
                + C
                + D
                + E
                + FINAL);
    }

    /**
     * DATE is stored as TEXT, while ERRORCOUNT and RETRYDATE are INTEGER, so retry bookkeeping can
     * be compared numerically.
     */
    private static void createTableLogMessages(SQLiteDatabase db) {
        final String table = "log_messages";
        final String primaryKeyColumn = LogMessagePeer.ID_COLUMN;

        final String A = LogMessagePeer.Column.BACKEND_KEY.columnName + " TEXT, ";
        final String B = LogMessagePeer.Column.MESSAGE_CODE.columnName + " TEXT, ";
        final String C = LogMessagePeer.Column.MESSAGE.columnName + " TEXT, ";
        final String D = LogMessagePeer.Column.DATE.columnName + " TEXT, ";
        final String E = LogMessagePeer.Column.PARAMS.columnName + " TEXT, ";
        final String F = LogMessagePeer.Column.ERRORCOUNT.columnName + " INTEGER, ";
        final String FINAL = LogMessagePeer.Column.RETRYDATE.columnName + " INTEGER );";

        db.execSQL("CREATE TABLE " + table + "( "
                + primaryKeyColumn + " INTEGER PRIMARY KEY, "
                + A
                + B
                + C
                + D
                + E
                + F
                + FINAL);
    }

    private static void createTableResource(SQLiteDatabase db) {
        // There is no declared primary key. The UNIQUE pair rejects a second row with the same
        // backend and identifier unless the caller's insert picks a conflict strategy.
        final String SQL = "CREATE TABLE resource (backend TEXT, identifier TEXT, hash TEXT, mimetype TEXT, size INTEGER, url TEXT, UNIQUE (backend, identifier))";
        db.execSQL(SQL);
    }

    private static void createTableResourceHash(SQLiteDatabase db) {
        // backend is the primary key, so this table holds at most one hash per backend.
        final String SQL = "CREATE TABLE resource_hash (backend TEXT PRIMARY KEY, hash TEXT)";
        db.execSQL(SQL);
    }

    /**
     * Besides its TEXT primary key, ticket declares the (purchase id, backend key) pair UNIQUE.
     * ticket_meta's foreign key depends on that uniqueness.
     */
    private static void createTableTicket(SQLiteDatabase db) {
        final String table = "ticket";
        final String primaryKeyColumn = TicketTable.Column.TICKET_ID.columnName;
        final String primaryKeyType = " TEXT";

        final String A = TicketTable.Column.PURCHASE_ID.columnName + " TEXT NOT NULL, ";
        final String B = TicketTable.Column.BACKEND_KEY.columnName + " TEXT NOT NULL, ";
        final String C = TicketTable.Column.META.columnName + " TEXT, ";
        final String D = TicketTable.Column.META_SIGNATURE.columnName + " TEXT, ";
        final String E = TicketTable.Column.TEMPLATE.columnName + " TEXT, ";
        final String F = TicketTable.Column.TEMPLATE_SIGNATURE.columnName + " TEXT, ";
        final String G = TicketTable.Column.CERTIFICATE.columnName + " TEXT, ";
        final String H = TicketTable.Column.AZTEC_CONTENT.columnName + " TEXT, ";
        final String I = "UNIQUE (" + TicketTable.Column.PURCHASE_ID.columnName + ", ";
        final String FINAL = TicketTable.Column.BACKEND_KEY.columnName + ")";

        db.execSQL("CREATE TABLE " + table + "( "
                + primaryKeyColumn + primaryKeyType + " PRIMARY KEY, "
                + A
                + B
                + C
                + D
                + E
                + F
                + G
                + H
                + I
                + FINAL
                + ");");
    }

    private static void createTableLocation(SQLiteDatabase db) {
        // lat and lon are REAL and time is INTEGER. Files from before version 31 get the backend
        // column from upgradeTableLocationAddBackendColumn.
        final String SQL = "CREATE TABLE location (id TEXT PRIMARY KEY, type INTEGER, name TEXT, region TEXT, complete_name TEXT, lat REAL, lon REAL, time INTEGER, backend TEXT);";
        db.execSQL(SQL);
    }

    // INFO: changes like added/removed columns MUST be reflected in onUpgrade
    private static void createTableInvocation(SQLiteDatabase db) {
        // _ID is INTEGER PRIMARY KEY, so it is the rowid. The remaining columns record time, type,
        // kind, method, args, result and exception per row.
        final String SQL = "CREATE TABLE invocation (_ID INTEGER PRIMARY KEY, time INTEGER, type INTEGER, kind INTEGER, method TEXT, args TEXT, result TEXT, exception TEXT)";
        db.execSQL(SQL);
    }

    private static void createTableTicketUser(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids from being reused after deletes. SQLite tracks the counter in
        // sqlite_sequence, which is why getTableNames leaves that table out.
        final String SQL = "CREATE TABLE ticketuser (_ID INTEGER PRIMARY KEY AUTOINCREMENT, backend_key TEXT, first_name TEXT, last_name TEXT, birthday INTEGER, icon BLOB, data TEXT)";
        db.execSQL(SQL);
    }

    /**
     * Migration from 24. Adds backend_key as TEXT if missing, and existing users read it as NULL.
     */
    private static void upgradeTableTicketUserAddBackendKey(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "ticketuser");
        if (!columns.contains("backend_key")) {
            db.execSQL("ALTER TABLE ticketuser ADD COLUMN backend_key TEXT;");
        }
    }

    private static void createTableProductPresets(SQLiteDatabase db) {
        // Column names come from ProductPresetTable. Each preset is keyed by its TEXT identifier
        // and stores one cart product as TEXT.
        final String SQL = "CREATE TABLE product_presets (" + ProductPresetTable.PresetColumn.IDENTIFIER.columnName + " TEXT PRIMARY KEY, " + ProductPresetTable.PresetColumn.CART_PRODUCT.columnName + " TEXT)";
        db.execSQL(SQL);
    }

    private static void createTableCredit(SQLiteDatabase db) {
        // Recreated empty at step 40 with this same schema, including product_identifier.
        final String SQL = "CREATE TABLE credit (_ID INTEGER PRIMARY KEY, backend TEXT, product_identifier TEXT, name TEXT, credit_text TEXT, desc TEXT)";
        db.execSQL(SQL);
    }

    private static void createTableTConnectServers(SQLiteDatabase db) {
        // Most columns have no declared type, which SQLite accepts, storing values as given. _ID
        // is written int rather than INTEGER, so SQLite keeps it as an ordinary primary key
        // column, not a rowid alias. The UNIQUE pair allows one row per server id within a
        // backend.
        final String SQL = "CREATE TABLE tconnect_server (_ID int PRIMARY KEY, backend, server_id, label, auth_uri, done_uri,"
                + " request_code_param, request_error_param, request_error_desc_param, logo_ident, UNIQUE (backend, server_id))";
        db.execSQL(SQL);
    }

    private static void createTableWidget(SQLiteDatabase db) {
        // widget_id is the primary key and no column declares a type.
        final String SQL = "CREATE TABLE appwidget (widget_id PRIMARY KEY, width, height, type)";
        db.execSQL(SQL);
    }

    private static void createTableAppWidgetItem(SQLiteDatabase db) {
        // Only _ID has a type and aliases the rowid. The item fields are untyped, so they keep
        // whatever type each insert supplies.
        final String columns = "_ID INTEGER PRIMARY KEY, position, type, state, title, subtitle, object_identifier, price, locname, data";
        final String sql = "CREATE TABLE widgetitem (" + columns + ")";
        db.execSQL(sql);
    }

    /**
     * Migration from 27. The column is added without a type, whereas a freshly created ticket_meta
     * declares it TEXT.
     */
    private void upgradeTableTicketMetaColumnMastertype(SQLiteDatabase db) {
        final List<String> columns = getTableColumns(db, "ticket_meta");

        if (!columns.contains(TicketMetaTable.Column.MASTER_TYPE.columnName)) {
            final String sql = "ALTER TABLE ticket_meta ADD COLUMN " + TicketMetaTable.Column.MASTER_TYPE.columnName;
            db.execSQL(sql);
        }
    }

    /**
     * Migration from 38. As at step 27, the column is added untyped, while fresh tables declare it
     * TEXT.
     */
    private void upgradeTableTicketMetaColumnDeviceIdentifier(SQLiteDatabase db) {
        final List<String> columns = getTableColumns(db, "ticket_meta");

        if (!columns.contains(TicketMetaTable.Column.DEVICE_IDENTIFIER.columnName)) {
            final String sql = "ALTER TABLE ticket_meta ADD COLUMN " + TicketMetaTable.Column.DEVICE_IDENTIFIER.columnName;
            db.execSQL(sql);
        }
    }

    /**
     * Migration from 28. Only request_error_param is checked, and when it is missing both error
     * columns are added. A table made by step 25 in this same upgrade already has both, so this
     * does nothing.
     */
    private void upgradeTConnectServerErrorParameters(SQLiteDatabase db) {
        final String table = "tconnect_server";
        List<String> columns = getTableColumns(db, table);

        if (!columns.contains("request_error_param")) {
            final String sql1 = "ALTER TABLE tconnect_server ADD COLUMN request_error_param";
            db.execSQL(sql1);
            final String sql2 = "ALTER TABLE tconnect_server ADD COLUMN request_error_desc_param";
            db.execSQL(sql2);
        }
    }

    /**
     * Migration from 30. The check looks only at STARTING_PRICE. When that column is missing,
     * CURRENCY is added along with it, both untyped.
     */
    private void upgradeTableProductAddStartingPrice(SQLiteDatabase db) {
        final String table = "product";
        List<String> columns = getTableColumns(db, table);
        if (!columns.contains(ProductTable.ProductColumn.STARTING_PRICE.columnName)) {
            final String sql1 = "ALTER TABLE product ADD COLUMN " + ProductTable.ProductColumn.STARTING_PRICE.columnName;
            db.execSQL(sql1);
            final String sql2 = "ALTER TABLE product ADD COLUMN " + ProductTable.ProductColumn.CURRENCY.columnName;
            db.execSQL(sql2);
        }
    }

    /**
     * Migration from 31. If the column already exists the method returns at once. Otherwise it
     * adds the column and then fills it.
     */
    private static void upgradeTableLocationAddBackendColumn(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "location");
        if (!columns.contains("backend")) {
            final String sql = "ALTER TABLE location ADD COLUMN backend TEXT;";
            db.execSQL(sql);
        }else {
            return;
        }

        // set backend name of active backend for all entries who were previously in database
        final String table = "location";
        // ISNULL is SQLite's postfix form of IS NULL. Right after the ALTER every row is NULL
        // there, so every stored location receives the active backend's id.
        final String alias = "backend ISNULL";
        final String backendName = BackendManager.getActiveBackend().getId();
        ContentValues values = new ContentValues();
        values.put("backend", backendName);
        db.update(table, values, alias, null);
    }

    /**
     * Migration from 32. PRICE, VAT and CURRENCY are checked one by one and each missing one is
     * added untyped.
     */
    private void upgradeTableTicketMetaPriceVatCurrency(SQLiteDatabase db) {
        final String table = "ticket_meta";
        List<String> columns = getTableColumns(db, table);
        if (!columns.contains(TicketMetaTable.Column.PRICE.columnName)) {
            final String sql1 = "ALTER TABLE ticket_meta ADD COLUMN " + TicketMetaTable.Column.PRICE.columnName;
            db.execSQL(sql1);
        }
        if (!columns.contains(TicketMetaTable.Column.VAT.columnName)) {
            final String sql1 = "ALTER TABLE ticket_meta ADD COLUMN " + TicketMetaTable.Column.VAT.columnName;
            db.execSQL(sql1);
        }
        if (!columns.contains(TicketMetaTable.Column.CURRENCY.columnName)) {
            final String sql1 = "ALTER TABLE ticket_meta ADD COLUMN " + TicketMetaTable.Column.CURRENCY.columnName;
            db.execSQL(sql1);
        }
    }


    // New table: Top Seller personalized
    private static void createTablePersonalTopSeller(SQLiteDatabase db) {

        // Created at step 34 and recreated empty at step 40, both times with this current schema
        // including the next-action columns.
        final String table = "personal_top_seller";
        final String primaryKeyColumn = PersonalTopSellerDao.TOP_SELLER_ID_COLUMN;

        final String A = PersonalTopSellerDao.TopSellerColumn.BACKEND_KEY.columnName + " TEXT, ";
        final String B = PersonalTopSellerDao.TopSellerColumn.CUSTOMER_CODE.columnName + " TEXT, ";
        final String C = PersonalTopSellerDao.TopSellerColumn.PERSONAL_TOP_SELLER_ORDER.columnName + " INTEGER, ";
        final String D = PersonalTopSellerDao.TopSellerColumn.PERSONAL_TOP_SELLER_NAME.columnName + " TEXT, ";
        // The product identifier is NOT NULL, while the weight is TEXT rather than a numeric type.
        final String E = PersonalTopSellerDao.TopSellerColumn.PERSONAL_TOP_SELLER_PRODUCT_IDENTIFIER.columnName + " TEXT NOT NULL, ";
        final String F = PersonalTopSellerDao.TopSellerColumn.PERSONAL_TOP_SELLER_TICKET_DESCRIPTION.columnName + " TEXT, ";
        final String G = PersonalTopSellerDao.TopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS.columnName + " TEXT, ";
        final String H = PersonalTopSellerDao.TopSellerColumn.PERSONAL_TOP_SELLER_PARAMETERS_HASH.columnName + " TEXT, ";
        final String I = PersonalTopSellerDao.TopSellerColumn.PERSONAL_TOP_SELLER_WEIGHT.columnName + " TEXT, ";
        final String J = PersonalTopSellerDao.TopSellerColumn.NEXT_ACTION_TYPE.columnName + " TEXT, ";
        final String K = PersonalTopSellerDao.TopSellerColumn.NEXT_ACTION.columnName + " TEXT ";

        final String SQL = "CREATE TABLE " + table + "( "
                + primaryKeyColumn + " INTEGER PRIMARY KEY, "
                + A
                + B
                + C
                + D
                + E
                + F
                + G
                + H
                + I
                + J
                + K
                + ");";
        db.execSQL(SQL);

    }


    // New table: holding messages from server
    private static void createTableMessage(SQLiteDatabase db) {

        final String table = "message";
        final String primaryKeyColumn = MessageDao.MessageColumn.ID.columnName;

        // The quote before A in the statement below and the quotes in A and B wrap the FROM and TO
        // column names. SQLite reads them as quoted identifiers, so names that are SQL keywords
        // still work as columns.
        final String A = MessageDao.MessageColumn.FROM.columnName + "\" INTEGER, \"";
        final String B= MessageDao.MessageColumn.TO.columnName + "\" INTEGER, ";
        final String C = MessageDao.MessageColumn.TYPE.columnName + " TEXT, ";
        final String D = MessageDao.MessageColumn.INTERVAL.columnName + " TEXT, ";
        final String E = MessageDao.MessageColumn.TITLE.columnName + " TEXT, ";
        final String F = MessageDao.MessageColumn.CONTENT.columnName + " TEXT, ";
        final String G = MessageDao.MessageColumn.ACTIONS.columnName + " TEXT);";

        // Keyed by a TEXT id. FROM and TO are INTEGER and the other message fields are TEXT.
        final String SQL = "CREATE TABLE " + table + " ("
                + primaryKeyColumn + " TEXT PRIMARY KEY, \""
                + A
                + B
                + C
                + D
                + E
                + F
                + G;
        db.execSQL(SQL);

    }


    // New table: keep history of shown messages
    private static void createTableMessageHistory(SQLiteDatabase db) {

        // Keyed by a TEXT id. It keeps the last shown and last cancelled date with their session
        // ids, plus an INTEGER never-show-again flag.
        final String table = "message_history";
        final String primaryKeyColumn = MessageHistoryDao.MessageHistoryColumn.ID.columnName;

        final String A = MessageHistoryDao.MessageHistoryColumn.LAST_SHOWN_DATE.columnName + " INTEGER, ";
        final String B = MessageHistoryDao.MessageHistoryColumn.LAST_SHOWN_SESSION_ID.columnName + " TEXT, ";
        final String C = MessageHistoryDao.MessageHistoryColumn.LAST_CANCEL_DATE.columnName + " INTEGER, ";
        final String D = MessageHistoryDao.MessageHistoryColumn.LAST_CANCEL_SESSION_ID.columnName + " TEXT, ";
        final String E = MessageHistoryDao.MessageHistoryColumn.NEVER_SHOW_AGAIN.columnName + " INTEGER);";

        final String SQL = "CREATE TABLE " + table + " ("
                + primaryKeyColumn + " TEXT PRIMARY KEY, "
                + A
                + B
                + C
                + D
                + E;

        db.execSQL(SQL);

    }


    // New table: storage
    private void createTableStorage(SQLiteDatabase db) {

        // Unlike the other table builders this one is an instance method. Each row has a TEXT id,
        // storage name, key, value and an INTEGER update time.
        final String table = "storage";
        final String primaryKeyColumn = StoragePeer.StorageColumn.ID.columnName;

        final String A = StoragePeer.StorageColumn.STORAGE_NAME.columnName + " TEXT, ";
        final String B = StoragePeer.StorageColumn.STORAGE_KEY.columnName + " TEXT, ";
        final String C = StoragePeer.StorageColumn.STORAGE_VALUE.columnName + " TEXT, ";
        final String D = StoragePeer.StorageColumn.STORAGE_UPDATED_AT.columnName + " INTEGER );";

        final String SQL = "CREATE TABLE " + table + " ("
                + primaryKeyColumn + " TEXT PRIMARY KEY, "
                + A
                + B
                + C
                + D;

        db.execSQL(SQL);
    }

    /**
     * Recreates the tables 'product', 'widgetitem', 'personal_top_seller' and 'credit' with the schema using
     * 'product_identifier'. All their entries are deleted, since the following syncs fill them again.
     * Note: to drop a column from a table the table needs to be recreated!
     */
    private static void addProductIdentifier(SQLiteDatabase db) {
        // Remove these shared prefs forcing a full product sync

        SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
        // PRODUCT_HASH goes along with LAST_MANIFEST_SYNC, so the next product sync does not treat
        // the emptied tables as current.
        SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);

        // Delete all entries and drop-recreate tables (to drop columns)
        db.delete("product", null, null);
        db.delete("widgetitem", null, null);
        db.delete("personal_top_seller", null, null);
        db.delete("credit", null, null);

        // Drop old table and create a migrated duplicate table without 'product_id' and with 'product_identifier'
        db.execSQL("DROP TABLE product");
        db.execSQL("DROP TABLE widgetitem");
        db.execSQL("DROP TABLE personal_top_seller");
        db.execSQL("DROP TABLE credit");
        // The tables come back with today's schema, so later upgrade steps that add columns to
        // them find those columns present.
        createTableProduct(db);
        createTableAppWidgetItem(db);
        createTablePersonalTopSeller(db);
        createTableCredit(db);
    }

    private static void updateProductIdentifierInFavorites(SQLiteDatabase db) {
        // IF EXISTS lets files without this trigger continue. Dropping it here, before the rename,
        // means it is gone before the rows are copied.
        db.execSQL("DROP TRIGGER IF EXISTS fk_insert_favorite_favorite_product_id");

        // Renaming keeps the old rows readable as favorite_old while createTableFavorite builds a
        // new favorite table with the current schema. favorite_old is dropped only after every row
        // has been copied.
        db.execSQL("ALTER TABLE favorite RENAME TO favorite_old");
        createTableFavorite(db);

        final String a = FavoriteDao.FavoriteColumn.FAVORITE_ID.columnName + ", ";
        final String b = FavoriteDao.FavoriteColumn.BACKEND_KEY.columnName + ", ";
        final String c = FavoriteDao.FavoriteColumn.FAVORITE_ORDER.columnName + ", ";
        final String d = FavoriteDao.FavoriteColumn.FAVORITE_NAME.columnName + ", ";
        final String e = FavoriteDao.FavoriteColumn.FAVORITE_PRODUCT_ID_OLD.columnName + ", ";
        final String f = FavoriteDao.FavoriteColumn.PRODUCT_REF.columnName + ", ";
        final String g = FavoriteDao.FavoriteColumn.PRODUCT_PATH.columnName + ", ";
        final String h = FavoriteDao.FavoriteColumn.FAVORITE_FIELD_VALUES.columnName + ", ";
        final String i = FavoriteDao.FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName + " ";
        // The query names the old product id column, which exists only in the pre-40 favorite
        // schema. If a file lacks it, rawQuery throws SQLiteException, a subclass of SQLException,
        // and onUpgrade's catch rebuilds the whole database.
        final Cursor cursor = db.rawQuery("SELECT " + a + b + c + d + e + f + g + h + i
                + "FROM favorite_old", null);
        final ContentValues values = new ContentValues();

        while (cursor.moveToNext()) {
            values.clear();

            // extract product_id and create IntIdentifier identifier containing IntIdentifier prefix "TICKEos"
            final int productId = cursor.getInt(cursor.getColumnIndex(FavoriteDao.FavoriteColumn.FAVORITE_PRODUCT_ID_OLD.columnName));
            // Worked example: a favorite whose old product id column holds 17 gets
            // IntIdentifier(17) with type TICKEos and service tickeos. The identifier's display
            // string goes into FAVORITE_PRODUCT_IDENTIFIER, which is NOT NULL.
            final IntIdentifier identifier = new IntIdentifier(productId);
            identifier.setType("TICKEos");
            identifier.setService("tickeos");

            // get cart product field values JsonObject
            final String json = cursor.getString(cursor.getColumnIndex(FavoriteDao.FavoriteColumn.FAVORITE_FIELD_VALUES.columnName));
            // String.valueOf turns a null column value into the text "null", which Gson parses to
            // null: a favorite saved without field values has none to convert, and its column is
            // copied as it is.
            CartProduct cartProduct = GsonHolder.getGson().fromJson(String.valueOf(json), CartProduct.class);
            if (cartProduct != null) {
                // set root product identifier from product_id
                cartProduct.setIdentifier(new IntIdentifier(cartProduct.getProductId()));
                // set subproducts product identifier from product_id for all subproducts
                JsonObject subproducts = cartProduct.getSubproducts();
                if (subproducts != null) {
                    for (Map.Entry<String, JsonElement> j : subproducts.entrySet()) {
                        // Each subproduct value is read as a CartProduct, given an identifier and
                        // written back under the same key. A value that parses to null is left as
                        // it was.
                        CartProduct subproduct = GsonHolder.getGson().fromJson(j.getValue(), CartProduct.class);
                        if (subproduct != null) {
                            // set product_identifier from product_id
                            subproduct.setIdentifier(new IntIdentifier(subproduct.getProductId()));
                            // preserve the key and replace the value in the subproducts object
                            j.setValue(GsonHolder.getGson().toJsonTree(subproduct, CartProduct.class));
                        }
                    }
                }
                // attach modified subproducts
                cartProduct.setSubproducts(subproducts);
            }

            String key = FavoriteDao.FavoriteColumn.FAVORITE_ID.columnName;
            // The old FAVORITE_ID is copied, so favorites keep their ids across the rebuild.
            values.put(key, cursor.getInt(cursor.getColumnIndex(key)));
            key = FavoriteDao.FavoriteColumn.BACKEND_KEY.columnName;
            values.put(key, cursor.getString(cursor.getColumnIndex(key)));
            key = FavoriteDao.FavoriteColumn.FAVORITE_ORDER.columnName;
            // The order is read as a string, but the INTEGER column affinity converts numeric text
            // back to an integer on insert.
            values.put(key, cursor.getString(cursor.getColumnIndex(key)));
            key = FavoriteDao.FavoriteColumn.FAVORITE_NAME.columnName;
            values.put(key, cursor.getString(cursor.getColumnIndex(key)));
            values.put(FavoriteDao.FavoriteColumn.FAVORITE_PRODUCT_IDENTIFIER.columnName, identifier.toDisplayString());
            key = FavoriteDao.FavoriteColumn.PRODUCT_REF.columnName;
            values.put(key, cursor.getString(cursor.getColumnIndex(key)));
            key = FavoriteDao.FavoriteColumn.PRODUCT_PATH.columnName;
            values.put(key, cursor.getString(cursor.getColumnIndex(key)));
            // When parsing gave a CartProduct, the rewritten JSON with the new identifiers
            // replaces the stored field values.
            values.put(FavoriteDao.FavoriteColumn.FAVORITE_FIELD_VALUES.columnName, cartProduct == null ? json : GsonHolder.getGson().toJson(cartProduct));
            key = FavoriteDao.FavoriteColumn.FAVORITE_FIELD_SUMMARY.columnName;
            values.put(key, cursor.getString(cursor.getColumnIndex(key)));
            db.insert("favorite", null, values);
        }
        cursor.close();
        // favorite_old is removed only after the cursor over it has been closed.
        db.execSQL("DROP TABLE favorite_old");
    }

    /**
     * Migration from 41. The product flush and the removal of both preference values happen only
     * when the column is added. After step 40's rebuild the column exists and nothing happens.
     */
    private static void upgradeTableProductAddTicketDescriptionHtml(SQLiteDatabase db) {
        List<String> columns = getTableColumns(db, "product");
        if (!columns.contains(ProductTable.ProductColumn.TICKET_DESCRIPTION_HTML.columnName)) {
            final String column = ProductTable.ProductColumn.TICKET_DESCRIPTION_HTML.columnName + " TEXT;";
            db.execSQL("ALTER TABLE product ADD COLUMN " + column);
            // Flush table products on database update (perform only if any column had been added)
            db.execSQL("DELETE FROM product");
            // Remove shared prefs for product manifest, forcing complete sync
            SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.LAST_MANIFEST_SYNC);
            SharedPrefStore.removeValue(sContext.get(), MobileShopPrefKey.PRODUCT_HASH);
        }
    }

}
