/*
 * A dialog for giving one object a star rating, with an optional voice note recorded through
 * MainActivity. onCreate starts a one-shot 60-second timer that closes the dialog unless a
 * recording is running, and onStop cancels it. Each rating change is written for mFilename at
 * once. The record button toggles between starting the chronometer and recording and, on the
 * second tap, stopping, saving and closing.
 */
package dranofen.infodesk.rating;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.map.IDObject;

import net.travelnotes.dranofen.R;

public class RankDialog extends Dialog {
	private MainActivity main;
	String mFilename = "";
	String mTitle = "";
	Timer timer = null;

	public RankDialog(Context context, String filename, String title) {
		super(context);
		// The context must be a MainActivity; any other context fails the cast when the dialog is
		// constructed.
		main = (MainActivity) context;
		mFilename = filename;
		mTitle = title;
	}

	public RankDialog(Context context, IDObject tno) {
		super(context);
		main = (MainActivity) context;
		mTitle = tno.title;
		mFilename = tno.filename;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank_dlg);
		// The guard keeps one timer per dialog instance.
		if (timer == null) {
			timer = new Timer();
			final RankDialog dialog = this;
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					if (!MainActivity.audioManager.isRecording) {
						// If a recording is running at the 60-second mark the dialog stays open,
						// and no later check is scheduled.
						dialog.dismiss();
					}

				}
			};

			timer.schedule(task, 60000);
		}

		TextView tv_title = (TextView) findViewById(R.id.tvRank);
		final String text = (String) tv_title.getText();
		tv_title.setText(mTitle);
		final RatingBar ratbar = (RatingBar) findViewById(R.id.rbObject);

		ratbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// Fires on every change, so the stored value always matches what the bar currently
				// shows.
				main.sa.InsertRatingRank(mFilename, ratbar.getRating());
			}
		});

		// Get a handle to the RecordButton object in the layout.
		final ImageButton recordButton = (ImageButton) findViewById(R.id.ib_tn);
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A second tap stops the recording, saves it as a note of its own with status 3,
				// and closes the dialog.
				if (MainActivity.audioManager.isRecording) {
					main.chronometer.stop();

					Bitmap bmp = BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_microphone);
					recordButton.setImageBitmap(bmp);
					main.audioManager.StopRecording();

					main.runOnUiThread(new Runnable() {
						public void run() {
							main.SaveRecord(main.sa.getInsertFilename(main.audioManager.cv_record), 3);
						}
					});

					dismiss();
				} else {
					if (!MainActivity.audioManager.isRecording) {
						// The chronometer in this dialog's layout is handed to MainActivity before
						// it starts, so the elapsed time shows inside the dialog.
						main.chronometer = (Chronometer) findViewById(R.id.chronometer1);
						main.startChronometer();
						Bitmap bmp = BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_microphone_active);
						recordButton.setImageBitmap(bmp);
						main.StartRecording(null);

					}
				}
			}
		});

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling stops a pending dismiss from running after the dialog has already gone.
		timer.cancel();
	}
}
