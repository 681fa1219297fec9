/*
 * Tests the Mileage storage class on the test database. It covers saving inside a transaction,
 * reading back by row, day and trip, the recent route list, and deleting. It also checks the split
 * between try-me and normal rows, and upgrading mileage_tab from versions 8 and 12 to 13 while
 * keeping old rows and storing every field.
 */
package com.draterio.triptracker10.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker10.AppTest;
import com.draterio.triptracker10.TransferState;
import com.draterio.triptracker10.TripState;
import com.draterio.triptracker10.TripType;

import org.junit.Test;

public class MileageTest extends AppTest {

	/**
	 * save needs an open transaction, so each call is wrapped in begin and commit. The same object
	 * is returned, so saving it again updates its row.
	 */
	private Mileage save(Mileage m) {
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		m.save(tx);
		tx.commit();
		return m;
	}

	/**
	 * The tryMe value goes to both trip and day, so the entry belongs to a normal or a try-me
	 * trip. The quantity is always 12.5, which the upgrade test reads back.
	 */
	private Mileage newMileage(int tryMe, String route) {
		long tripId = trip(TripState.IN_PROGRESS, TripType.TRIP, tryMe);
		Mileage m = Day.get(app, day(tripId, tryMe)).createMileage();
		m.setDescription(route);
		m.setQuantity(12.5);
		return m;
	}

	@Test
	public void savesUpdatesListsAndDeletes() {
		Mileage m = save(newMileage(0, "Home - Office"));
		m.setQuantity(20);
		save(m);
		Day day = Day.get(app, m.getDayId());
		Trip trip = Trip.getByRowId(app, m.getTripId());

		// After the second save the quantity is 20 and the day and the trip each still have one
		// row, so that save updated the row rather than adding one.
		assertEquals(20, Mileage.get(app, m.getRowId()).getQuantity(), 0);
		assertEquals(1, Mileage.getAllAsList(app, day).size());
		assertEquals(1, Mileage.getAllAsList(app, trip).size());
		assertArrayEquals(new String[] {"Home - Office"}, Mileage.getRecentMileageList(app));

		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		// delete returns the number of rows removed, 1 here.
		assertEquals(1, Mileage.delete(tx, m.getRowId()));
		tx.commit();
		assertNull(Mileage.get(app, m.getRowId()));
	}

	@Test
	public void tryMeModeHidesTheOtherModeAndDeleteAllRemovesOnlyTheCurrentOne() {
		Mileage normal = save(newMileage(0, "Normal"));
		// Switching to try-me mode before the second save makes it a try-me entry; from then on
		// lookups see only try-me rows, so the normal row reads as null.
		app.setTryMe(true);
		Mileage tryMe = save(newMileage(1, "Try-me"));

		assertNull(Mileage.get(app, normal.getRowId()));
		assertArrayEquals(new String[] {"Try-me"}, Mileage.getRecentMileageList(app));
		Transaction tx = DbHelper.createTransaction(app);
		tx.begin();
		// deleteAll removes only the one try-me row. After switching back, the normal row is
		// readable, and the try-me id has no row even in the raw mileage_tab.
		assertEquals(1, Mileage.deleteAll(tx));
		tx.commit();

		app.setTryMe(false);
		assertEquals("Normal", Mileage.get(app, normal.getRowId()).getDescription());
		assertEquals("0", query("select count(*) from mileage_tab where _id = ?", Long.toString(tryMe.getRowId())));
	}

	@Test
	public void upgradeFromVersions8And12KeepsRowsAndStoresEveryColumn() {
		// Column list of version 8, left without its closing bracket so that both table
		// definitions can be built from it; version 12 adds the project and picture columns.
		String version8 = "create table mileage_tab (_id integer primary key autoincrement, trip_id integer not null,"
				+ " day_id integer not null, description text, quantity decimal, quantity_unit text, expense_rule text,"
				+ " expense_code text, expense_cost decimal, expense_desc text, transfer_state integer,"
				+ " transfer_message text, try_me boolean not null";
		String[] tables = {version8 + ")", version8 + ", project_id text, sub_project_id text, project_activity text,"
				+ " picture_file text, picture_transfer_state integer, picture_transfer_message text)"};
		int[] versions = {8, 12};
		for (int i = 0; i < versions.length; i++) {
			// The recent_mileage and mileage views are dropped before mileage_tab is replaced.
			// Mileage.get has to work again right after doUpgrade.
			db().execSQL("drop view recent_mileage");
			db().execSQL("drop view mileage");
			db().execSQL("drop table mileage_tab");
			db().execSQL(tables[i]);
			long oldRow = insert("insert into mileage_tab (trip_id, day_id, description, try_me) values (1, 1, 'Old', 0)");
			// Upgrades from the given old version to 13 on the raw database, outside any
			// transaction.
			new Mileage().doUpgrade(db(), versions[i], 13);

			assertEquals("Old", Mileage.get(app, oldRow).getDescription());
			Mileage m = newMileage(0, "New");
			m.setQuantityUnit("km");
			m.setExpenseRule("R1");
			m.setExpenseCode("KM1");
			m.setExpenseCost(0.25);
			m.setGrossCost(3.13);
			m.setExpenseDescription("Own car");
			m.setTransferState(TransferState.FAILED);
			m.setTransferMessage("later");
			m.setProjectId("P1");
			m.setSubProjectId("S1");
			m.setProjectActivity("DEV");
			m.setPictureFile("/pic.jpg");
			m.setPictureXferState(TransferState.SENT);
			m.setPictureXferMsg("ok");
			Mileage read = Mileage.get(app, save(m).getRowId());
			// Every setter's value must come back, showing that the upgraded table stores all
			// columns in both cases; 12.5 is the quantity set in newMileage.
			assertEquals("km R1 KM1 0.25 3.13 Own car FAILED later P1 S1 DEV /pic.jpg SENT ok 12.5",
					read.getQuantityUnit() + " " + read.getExpenseRule() + " " + read.getExpenseCode() + " "
					+ read.getExpenseCost() + " " + read.getGrossCost() + " " + read.getExpenseDescription() + " "
					+ read.getTransferState() + " " + read.getTransferMessage() + " " + read.getProjectId() + " "
					+ read.getSubProjectId() + " " + read.getProjectActivity() + " " + read.getPictureFile() + " "
					+ read.getPictureXferState() + " " + read.getPictureXferMsg() + " " + read.getQuantity());
			assertTrue(read.getDayId() > 0);
		}
	}
}
