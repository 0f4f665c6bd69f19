/*
 * Decides when to ask the user to rate an object, and keeps that state in a "rating" table whose
 * input_date and approved_date hold epoch seconds. SetTimer records an entry row, then after five
 * seconds checks on a Timer thread whether the current GPS fix is still within 10 metres of the
 * object's location. CheckRatingObjects instead compares the minutes since entry with a category
 * threshold, creating the row on first sight. Both paths stamp approved_date, vibrate and open
 * RankDialog on the UI thread. The static isShowSurvey flag is shared by all instances; every path
 * that shows no dialog clears it, and so does closing the dialog.
 */
package dranofen.infodesk.rating;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;

import net.travelnotes.dranofen.R;

public class RaitingManager {
	private static final String LOG_TAG = "RetailLocationManager";

	public Timer mTimer;
	private TimerTask mTask;

	Location mLocation = null;
	MainActivity main = null;
	public static boolean isShowSurvey = false;

	/**
	 * mLocation is the object's position; the timer task measures from it.
	 */
	public RaitingManager(MainActivity act, Location obj_loc) {
		main = act;
		mLocation = obj_loc;

		if (mLocation == null) {

		}

	}

	public void SetTimer(final String filename, final String title) {
		if (!isShowSurvey) {
			long now = System.currentTimeMillis() / 1000;

			try {
				ContentValues itemValues = new ContentValues();
				itemValues.put("filename", filename);
				itemValues.put("input_date", String.valueOf(now));
				itemValues.put("tmp", "object");
				// If the insert throws SQLException, the trace is printed and the timer is still
				// scheduled.
				main.sa.InsertObjectsItem("rating", itemValues);

			} catch (SQLException e) {
				e.printStackTrace();

			}

			// Set before scheduling, so a second call within the five-second window returns at
			// once and inserts no second row.
			isShowSurvey = true;
			mTimer = new Timer();
			mTask = new TimerTask()

			{
				@Override
				public void run() {
					// With location mode off the task only clears isShowSurvey.
					if (Settings.LOCATION_MODE) {
						long now = System.currentTimeMillis() / 1000;
						Location cur_gps_loc = MainActivity.gps_location;
						float[] results = new float[2];
						// Android puts the distance in metres into results[0] and the initial
						// bearing into results[1], hence an array of two.
						Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(), cur_gps_loc.getLatitude(), cur_gps_loc.getLongitude(), results);
						// ask for a rating only while the user is still close to the object
						if (results[0] < 10) {

							// While an entered row is unapproved, the object asked about gets
							// approved_date, which removes its rows from this query.
							Cursor cur = main.sa.getRatingByWhere("WHERE rating.input_date NOT NULL AND rating.approved_date IS NULL");
							if (cur != null && cur.getCount() > 0) {
								// Stamps every row with this filename, so CheckRatingObjects will
								// not ask about it again.
								main.sa.updateRow("rating", "approved_date", String.valueOf(now), "filename", new String[] { filename });
								cur.close();

								MainActivity.audioManager.Vibrate();
								// The task runs on the Timer's own thread, so the dialog has to be
								// built on the UI thread.
								main.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										RankDialog rdlg = new RankDialog(main, filename, title);

										rdlg.setTitle(R.string.tvRank);
										rdlg.show();

										rdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

											@Override
											public void onDismiss(DialogInterface arg0) {
												isShowSurvey = false;
											}
										});

									}
								});

							} else {
								isShowSurvey = false;
							}

						} else {
							isShowSurvey = false;
						}
					} else {
						isShowSurvey = false;
					}

				}

			};

			// Runs once, 5000 ms after the call; no repeat is scheduled.
			mTimer.schedule(mTask, 5000);
		}

	}

	/**
	 * Returns 0 when nothing changes, the updateRow result when a dialog is shown, or the
	 * InsertObjectsItem result when a row is first created.
	 */
	public int CheckRatingObjects(final String filename, final String title, int cat) {
		int result = 0;
		long now = System.currentTimeMillis() / 1000;
		StringBuilder strBuf = new StringBuilder();
		strBuf.append("SELECT * FROM rating WHERE filename=?");
		strBuf.append("  AND upload_date IS NULL");
		// filename goes in as a bind argument rather than being spliced into the SQL, and only
		// rows not yet uploaded match.
		Cursor cur = MainActivity.getDB().rawQuery(strBuf.toString(), new String[] { String.valueOf(filename) });
		if (cur.getCount() > 0) {
			// Only the first matching row is read.
			cur.moveToFirst();
			double rank = cur.getDouble(cur.getColumnIndex("my_rank"));
			String approved = cur.getString(cur.getColumnIndex("approved_date"));
			// An object that already has a rank or an approval is never asked again, and none is
			// asked while a survey shows.
			if (isShowSurvey || rank > 0 || approved != null) {
				return 0;
			}
			// input_date holds epoch seconds, as written below and in SetTimer
			Date input_date = new Date(cur.getLong(cur.getColumnIndex("input_date")) * 1000);
			// minutes passed since the object was entered
			int sub = (int) ((now - input_date.getTime() / 1000) / 60);

			// Category 2 uses rating_hotel_minutes and every other category uses
			// rating_food_minutes; the elapsed minutes must be strictly greater, so 16 against a
			// threshold of 16 shows nothing and returns 0.
			if (sub > (cat == 2 ? Settings.rating_hotel_minutes : Settings.rating_food_minutes)) {
				result = main.sa.updateRow("rating", "approved_date", String.valueOf(now), "filename", new String[] { filename });
				MainActivity.audioManager.Vibrate();

				main.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The flag is raised here, on the UI thread, when the dialog is actually
						// built.
						isShowSurvey = true;
						RankDialog rdlg = new RankDialog(main, filename, title);

						rdlg.setTitle(R.string.tvRank);
						rdlg.show();

						rdlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface arg0) {
								isShowSurvey = false;
							}
						});

					}
				});

			}

		} else {
			// Reached when no unuploaded row exists for the filename.
			try {
				ContentValues itemValues = new ContentValues();
				itemValues.put("filename", filename);
				itemValues.put("input_date", String.valueOf(now));
				itemValues.put("tmp", "object");
				result = main.sa.InsertObjectsItem("rating", itemValues);

			} catch (SQLException e) {
				e.printStackTrace();

			}

		}
		return result;

	}
}
