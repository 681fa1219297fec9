/*
 * Runs the project search screen with the server from startServer. A hit leads to the sub-project
 * list, choosing one opens the local-name editor, and its result is stored first as a search
 * result and then as a favourite project with its activities. It also checks that a search without
 * hits closes the screen with a toast and that an unreachable server shows an error dialog.
 */
package com.draterio.triptracker10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProjectSearchActivityTest extends AppTest {

	@Before
	public void currentCompany() throws Exception {
		insert("insert into company (company_id, name, is_current) values ('10', 'Engineering', 1)");
		insert("insert into company (company_id, name, is_current) values ('20', 'Services', 0)");
		startServer();
	}

	/**
	 * The list is read only after runTasks, which the test relies on to have the search results in
	 * place.
	 */
	private ProjectSearchActivity search(String query) {
		Intent intent = new Intent(app, ProjectSearchActivity.class).putExtra("project_search_string", query);
		ProjectSearchActivity screen = Robolectric.buildActivity(ProjectSearchActivity.class, intent).setup().get();
		runTasks();
		return screen;
	}

	/**
	 * populateItems makes the ListView build its rows, which performItemClick needs. The click
	 * must start another activity for a result, and its intent is returned.
	 */
	private static Intent click(Activity screen, ListView list, int position) {
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	@Test
	public void choosingASubProjectSavesItAsAFavourite() {
		ProjectSearchActivity search = search("harbour");
		ListView hits = search.getListView();
		assertEquals(1, hits.getAdapter().getCount());
		Intent subSearchIntent = click(search, hits, 0);
		assertEquals("P1001", subSearchIntent.getStringExtra("project_id"));

		SubProjectSearchActivity subSearch = Robolectric.buildActivity(SubProjectSearchActivity.class, subSearchIntent).setup().get();
		// The one harbour hit has three sub-project rows; the first is Design with id 10.
		assertEquals(3, subSearch.getListView().getAdapter().getCount());
		Intent nameIntent = click(subSearch, subSearch.getListView(), 0);
		assertEquals("Design 10", nameIntent.getStringExtra("local_name") + " " + nameIntent.getStringExtra("sub_project_id"));
		ShadowActivity subShadow = shadowOf(subSearch);
		subShadow.receiveResult(nameIntent, Activity.RESULT_OK, new Intent().putExtra("local_name", "My crane design")
				.putExtra("project_id", "P1001").putExtra("sub_project_id", "10"));
		assertTrue(subSearch.isFinishing());
		// The edited name reaches project_search_result as soon as the editor returns, before the
		// search screen gets anything.
		assertEquals("My crane design", query("select local_name from project_search_result where sub_project_id = '10' and project_id = 'P1001'"));

		// Hands the sub-search result to the search screen, as Android would, and runTasks lets it
		// finish. The project row then carries the edited name and the activities DES and REV.
		shadowOf(search).receiveResult(subSearchIntent, subShadow.getResultCode(), subShadow.getResultIntent());
		runTasks();
		assertEquals("My crane design:DES REV", query("select local_name || ':' || (select group_concat(short_name, ' ') from"
				+ " (select short_name from activity where project_id = 'P1001' and sub_project_id = '10' order by short_name))"
				+ " from project where project_id = 'P1001' and sub_project_id = '10'"));
	}

	@Test
	public void searchWithoutHitsClosesAndAFailedSearchShowsTheError() {
		ProjectSearchActivity search = search("zzz");
		assertEquals("No projects found.", ShadowToast.getTextOfLatestToast());
		assertTrue(search.isFinishing());

		// Port 1 on the loopback address is used so that the connection fails, giving the error
		// dialog while the screen stays open.
		serverAt("http://127.0.0.1:1");
		search = search("crane");
		assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).isShowing());
		assertFalse(search.isFinishing());
	}
}
