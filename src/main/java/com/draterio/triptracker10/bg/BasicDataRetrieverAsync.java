/*
 * Background task that fetches /basicdata and replaces the company, configuration and expense code
 * tables in one transaction. When its parameter is true it then fetches /favorites and stores it
 * through ErpClient.storeFavorites. Progress strings reach the attached activity through ErpTask.
 * Any IO, JSON or SQL failure ends the task with a message from ErpClient.messageOf.
 */
package com.draterio.triptracker10.bg;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker10.R;
import com.draterio.triptracker10.storage.Company;
import com.draterio.triptracker10.storage.Configuration;
import com.draterio.triptracker10.storage.ExpenseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Downloads the basic data (companies, configuration, expense codes) and, when the parameter is
 * true, the favourite projects with their activities, replacing the stored rows. The result is
 * null on success, else the error message.
 */
public final class BasicDataRetrieverAsync extends ErpTask<Boolean, String> {

	public BasicDataRetrieverAsync(Context context, ConfigAwareActivity activity) {
		super(context, activity);
	}

	@Override
	protected String doInBackground(Boolean... params) {
		boolean downloadFavorites = params[0];
		Transaction tx = null;
		try {
			// The first progress step; the attached activity gets it through
			// ErpTask.onProgressUpdate.
			publishProgress(context.getString(R.string.basic_data_step_basic_data));
			JSONObject basicData = ErpClient.get(context, "/basicdata");
			// The transaction opens only after the download, so a network failure leaves the
			// tables untouched.
			tx = DbHelper.createTransaction(context);
			tx.begin();
			storeBasicData(tx, basicData);
			// Committed before the favourites step, so the new basic data stays even if the
			// favourites download or store fails later.
			tx.commit();

			if (downloadFavorites) {
				publishProgress(context.getString(R.string.basic_data_step_favorites));
				JSONObject favorites = ErpClient.get(context, "/favorites");
				ErpClient.storeFavorites(context, favorites);
			}
			return null;
		} catch (IOException | JSONException | SQLException e) {
			// After commit isActive is false, so a failure in the favourites step does not roll
			// back basic data that is already stored.
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			// For an HTTP 401 this is the expired sign-in text; otherwise it is the exception's
			// message.
			return ErpClient.messageOf(context, e);
		}
	}

	/**
	 * All three keys are read before any delete, so a missing companies or expense_codes array
	 * throws before the stored rows are removed; configuration may be absent.
	 */
	private static void storeBasicData(Transaction tx, JSONObject basicData) throws JSONException {
		JSONArray companies = basicData.getJSONArray("companies");
		JSONObject configuration = basicData.optJSONObject("configuration");
		JSONArray expenseCodes = basicData.getJSONArray("expense_codes");

		tx.delete(Company.TABLE_NAME, null, null);
		for (int i = 0; i < companies.length(); i++) {
			JSONObject c = companies.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put("company_id", c.getString("company_id"));
			values.put("name", c.optString("name", ""));
			values.put("is_current", c.optInt("is_current", 0));
			tx.insert(Company.TABLE_NAME, values);
		}

		tx.delete(Configuration.TABLE_NAME, null, null);
		// Without a configuration object the table stays empty, and Configuration.get then answers
		// its defaults.
		if (configuration != null) {
			ContentValues values = new ContentValues();
			values.put("force_default_company", configuration.optInt("force_default_company", 0));
			values.put("project_handling", configuration.optInt("project_handling", 0));
			values.put("one_report_per_trip", configuration.optInt("one_report_per_trip", 0));
			values.put("handle_media", configuration.optInt("handle_media", 0));
			tx.insert(Configuration.TABLE_NAME, values);
		}

		tx.delete(ExpenseCode.TABLE_NAME, null, null);
		for (int i = 0; i < expenseCodes.length(); i++) {
			JSONObject e = expenseCodes.getJSONObject(i);
			ContentValues values = new ContentValues();
			values.put("expense_rule", e.getString("expense_rule"));
			values.put("expense_code", e.getString("expense_code"));
			values.put("description", e.optString("description", ""));
			// isNull is true for a JSON null and for a missing key, so both store SQL NULL;
			// getDouble would throw on either.
			if (e.isNull("price")) {
				values.putNull("price");
			} else {
				values.put("price", e.getDouble("price"));
			}
			values.put("is_mileage", e.optInt("is_mileage", 0));
			tx.insert(ExpenseCode.TABLE_NAME, values);
		}
	}
}
