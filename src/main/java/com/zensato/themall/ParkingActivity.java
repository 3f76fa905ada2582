/*
 * Keeps one parking reminder made of a photo, a text note, a voice memo and a countdown time, and
 * restores it each time the screen opens. The photo and note live in the app's private files, the
 * memo on external storage, and the timer's hour and minute in the default shared preferences.
 * Camera, note editor and timer screens are started for a result, and onActivityResult stores what
 * they return. The record, stop and play buttons share their enabled state with startRecording,
 * stopRecording, playRecording and refresh. The title bar's right button erases all four parts and
 * calls refresh.
 */
package com.zensato.themall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import com.cyveto.ae.KhalidiyahMall.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ParkingActivity extends TitledActivity {
	private ImageButton mImage;
	private Button mAddNote;
	private ImageButton mNoteReminderImage;
	private Button mTimer;
	private MediaRecorder mRecorder;
	private MediaPlayer mMediaPlayer;
	ImageButton mRecordBtn;
	ImageButton mStopBtn;
	ImageButton mPlayBtn;
	/**
	 * The current note text; it is sent to the note editor, replaced by its result and rebuilt
	 * from note.txt by refresh.
	 */
	String mData = "";
	File mAudioReminder;
	File mNoteFile;
	File mImageFile;

    private static final int CAMERA_REQ_CODE = 1;
    private static final int NOTE_REQ_CODE = 2;
    private static final int TIMER_REQ_CODE = 3;
    /**
     * Set by the photo button and read back in onActivityResult, since the camera result does not
     * carry the file location.
     */
    Uri mOutputFileUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parking);
		// A single player reused for every playback and reset before each one; onDestroy releases
		// it.
		mMediaPlayer = new MediaPlayer();
		setTitlebar(getString(R.string.parking), "", "", -1,
				R.drawable.ic_delete);
		
		// Views must be found before listeners are set, and file paths set before refresh reads
		// them.
		getAllViews();
		setAllListeners();
		getAllFilePaths();
		refresh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMediaPlayer.release();
		// The recorder exists only after Record has been pressed once.
		if (mRecorder != null)
			mRecorder.release();
	}
	
	private void getAllViews() {
		mImage = (ImageButton) findViewById(R.id.addphoto);
		mAddNote = (Button) findViewById(R.id.addnote);
		mNoteReminderImage = (ImageButton) findViewById(R.id.noteReminderImage);
		mRecordBtn = (ImageButton) findViewById(R.id.record);
		mStopBtn = (ImageButton) findViewById(R.id.stop);
		mPlayBtn = (ImageButton) findViewById(R.id.play);
		mTimer = (Button) findViewById(R.id.showtime);
		mTimer.setTextColor(Color.WHITE);
	}

	private void getAllFilePaths() {
		File audioFileDir = Environment.getExternalStorageDirectory();
		// startRecording writes the memo here and playRecording reads it; its length decides
		// whether Play is enabled.
		mAudioReminder = new File(audioFileDir, "parking.mp3");
		// These paths name the same private files that openFileOutput writes and openFileInput
		// reads by name.
		mNoteFile = getBaseContext().getFileStreamPath("note.txt");
		mImageFile = getBaseContext().getFileStreamPath("parkingImage.jpg");	
	}

	private void setAllListeners() {
		mImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// EXTRA_OUTPUT makes the camera write the full picture to the external file
				// instead of returning a thumbnail.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					File file = new File(Environment
							.getExternalStorageDirectory(), "parkingImage.jpg");
					mOutputFileUri = Uri.fromFile(file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
					startActivityForResult(intent, CAMERA_REQ_CODE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mNoteReminderImage.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(ParkingActivity.this,
						AddNoteActivity.class);
				intent.putExtra("note", mData);
				startActivityForResult(intent, NOTE_REQ_CODE);
			}
		});

		mAddNote.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(ParkingActivity.this,
						AddNoteActivity.class);
				intent.putExtra("note", mData);
				startActivityForResult(intent, NOTE_REQ_CODE);
			}
		});

		mRecordBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// While recording, only Stop is enabled.
				mRecordBtn.setEnabled(false);
				mStopBtn.setEnabled(true);
				mPlayBtn.setEnabled(false);
				startRecording();
			}
		});

		mStopBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mRecordBtn.setEnabled(true);
				mStopBtn.setEnabled(false);
				mPlayBtn.setEnabled(true);
				stopRecording();
			}
		});

		mPlayBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mRecordBtn.setEnabled(false);
				mStopBtn.setEnabled(true);
				mPlayBtn.setEnabled(false);
				if (mMediaPlayer != null)
					playRecording();

				// When playback ends on its own, the buttons return to idle with Play enabled.
				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							public void onCompletion(MediaPlayer mp) {
								mRecordBtn.setEnabled(true);
								mStopBtn.setEnabled(false);
								mPlayBtn.setEnabled(true);

							}
						});

			}
		});

		mTimer.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(ParkingActivity.this,
						ParkingTimerActivity.class);
				startActivityForResult(intent, TIMER_REQ_CODE);
			}
		});
	}
	
	void startRecording() {
		try {
			// A new recorder is built each time; source, format and encoder are set before the
			// output file, and prepare must come before start.
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			mRecorder.setOutputFile(mAudioReminder.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing records, so Stop has nothing to stop.
			mRecordBtn.setEnabled(true);
			mStopBtn.setEnabled(false);
			// Play stays enabled only if an earlier memo with data is on disk.
			mPlayBtn.setEnabled(mAudioReminder.length() > 0);
		}

	}

	protected void stopRecording() {
		// Stop serves both playback and recording: a playing memo is stopped and the player reset,
		// otherwise the recorder is stopped and released.
		if(mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mMediaPlayer.reset();
		} else {
			mRecorder.stop();
			mRecorder.reset();
			mRecorder.release();
		}
	}

	protected void playRecording() {

		boolean prepared = false;
		try {
			// Reset returns the player to idle so setDataSource is accepted on every later play.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(mAudioReminder.getAbsolutePath());
			mMediaPlayer.prepare();
			prepared = true;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!prepared) {
			// A memo that can't be read is not started, and the buttons go back to idle.
			mRecordBtn.setEnabled(true);
			mStopBtn.setEnabled(false);
			mPlayBtn.setEnabled(true);
			return;
		}
		mMediaPlayer.start();

		// Play was already disabled by the click handler, so during playback only Stop is enabled.
		mRecordBtn.setEnabled(false);
		mStopBtn.setEnabled(true);
	}    


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	   
		if (requestCode == CAMERA_REQ_CODE && resultCode == RESULT_OK) { 
			try {
				// The button's current size is the target size for sampling the photo.
				int w = mImage.getWidth();
                int h = mImage.getHeight();
                
				Bitmap photo = decodeSampleBitmapFromUri(mOutputFileUri, w, h);
				 mImage.setImageBitmap(photo);
		         // The decoded, possibly scaled and rotated bitmap is saved at quality 100 into
		         // the private parkingImage.jpg that refresh loads.
		         FileOutputStream fOut = openFileOutput("parkingImage.jpg", Context.MODE_PRIVATE);	
		         photo.compress(Bitmap.CompressFormat.JPEG, 100, fOut);				         
		         fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (requestCode == NOTE_REQ_CODE && resultCode == RESULT_OK) {
			// A note that is blank after trimming deletes note.txt and shows the reminder image
			// again.
			mNoteReminderImage.setVisibility(View.GONE);
			String noteValue = data.getStringExtra("note value");
			noteValue = noteValue.trim(); 
			
			// A non-empty note is shown on the button, kept in mData and overwrites note.txt.
			if (noteValue.length()>0) {
				mAddNote.setText(noteValue);
				mData = noteValue;
				FileOutputStream fOut;
				try {
					fOut = openFileOutput("note.txt", Context.MODE_PRIVATE);
					OutputStreamWriter osw = new OutputStreamWriter(fOut);
					osw.write(noteValue);
					osw.close();
					fOut.close();

				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			
			} else {
				mAddNote.setText("");
				mData = "";
				mNoteFile.delete();
				mNoteReminderImage.setVisibility(View.VISIBLE);
			}
		}

		if(requestCode == TIMER_REQ_CODE && resultCode == RESULT_OK) {
			// Missing extras count as 0; the label has no zero padding, so 1 hour 5 minutes shows
			// as "1 : 5".
			int hour = data.getIntExtra("hour", 0);
			int minute = data.getIntExtra("minute", 0);
			mTimer.setText(new StringBuilder().append(hour).append(" : ").append(minute));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());		  	
		  	SharedPreferences.Editor editor = prefs.edit();
		  	editor.putInt("hour", hour);
		  	editor.putInt("minute", minute);
		  	// commit writes at once, so a later refresh reads the new time.
		  	editor.commit();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	 private Bitmap decodeSampleBitmapFromUri(Uri aUri, int aReqWidth, int aReqHeight) {
	       
		 	Bitmap bm = null;
	        try {
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            // The first pass reads only the picture's size, without allocating pixels.
	            options.inJustDecodeBounds = true;
	            InputStream in = getContentResolver().openInputStream(aUri);
	            BitmapFactory.decodeStream(in, null, options);
	            in.close();
	           
	            // The second pass decodes the pixels at the computed sample size.
	            options.inSampleSize = calculateInSampleSize(options, aReqWidth, aReqHeight);
	            options.inJustDecodeBounds = false;
	            
	            in = getContentResolver().openInputStream(aUri);
	            bm = BitmapFactory.decodeStream(in, null, options);
	            in.close();
	            
	           // A picture taller than wide is turned 90 degrees counterclockwise; for example 300
	           // by 400 becomes 400 by 300.
	           if(options.outWidth < options.outHeight) {
	                Matrix m = new Matrix();
	                m.postRotate(-90);
	                bm = Bitmap.createBitmap(bm, 0, 0, options.outWidth, options.outHeight, m, true);
	            }
	            
	            
	        } catch (IOException e) {
	            e.printStackTrace();
	        } 
	        // Null is returned if either stream fails to open or close.
	        return bm;
	    }
	    
	    private int calculateInSampleSize(BitmapFactory.Options options, int aReqWidth, int aReqHeight) {
	        
	        final int height = options.outHeight;
	        final int width = options.outWidth;
	        int inSampleSize = 1;
	        
	        // The factor stays 1 when the picture fits in both directions; otherwise the shorter
	        // side is divided by its target, so a 4000 by 3000 picture for a 400 by 300 button
	        // gives round(3000 / 300) = 10.
	        if (height > aReqHeight || width > aReqWidth) {
	            if (width > height) {
	                inSampleSize = Math.round((float)height / (float)aReqHeight);
	            } else {
	                inSampleSize = Math.round((float)width / (float)aReqWidth);
	            }
	        }
	        return inSampleSize;
	    }
	    
		@Override
		protected void onRightButtonClicked(View v) {
		// Removes both timer keys, deletes the note, photo and memo files, empties the note text,
		// and lets refresh reset every view.
		SharedPreferences hourPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = hourPrefs.edit();
	  	editor.remove("hour").remove("minute");
	  	editor.commit();

		mNoteFile.delete();
		mImageFile.delete();
		mAudioReminder.delete();
		mData = "";
		refresh();
		}

		public void refresh() {
	
			// Shows the saved photo, or clears the button's image when there is none.
			if(mImageFile.exists()) {
				FileInputStream fIn;
				try {
					fIn = openFileInput(mImageFile.getName());
					Bitmap bitmap = BitmapFactory.decodeStream(fIn);
					fIn.close();
					mImage.setImageBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				mImage.setImageDrawable(null);
			}
			
			if(mNoteFile.exists()) {
				mNoteReminderImage.setVisibility(View.GONE);
				try {
					FileInputStream fIn = openFileInput(mNoteFile.getName());
					DataInputStream in = new DataInputStream(fIn);
					BufferedReader br = new BufferedReader(new InputStreamReader(
							in));
					String strLine = null;
					// Each line is joined to the previous one with a newline, so a three-line note
					// is rebuilt with two breaks.
					while ((strLine = br.readLine()) != null) {
						// the note's line breaks are kept
						mData += (mData.length() > 0 ? "\n" : "") + strLine;
					}

					if (!mData.equals("") && mData.length() > 0)
						mAddNote.setText(mData);
					in.close();
					
				} catch (IOException e) {
					e.printStackTrace(System.err);
				}
			} else {
				mAddNote.setText("");
				mNoteReminderImage.setVisibility(View.VISIBLE);	
			}
			
			   // A missing memo file has length 0, so Play is enabled only when a recorded memo
			   // exists.
			   if ( mAudioReminder.length() > 0) {
				    mRecordBtn.setEnabled(true);
					mStopBtn.setEnabled(false);
					mPlayBtn.setEnabled(true);
			   } else {
				    mRecordBtn.setEnabled(true);
					mStopBtn.setEnabled(false);
					mPlayBtn.setEnabled(false);
			   }
			
		  	int hour = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("hour", 0);
		  	int minute = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getInt("minute", 0);
		  	
		  	// With no saved time, or a time of 0 hours 0 minutes, the label reads "00 : 00".
		  	if( (hour == 0) && (minute == 0)) {
		  		mTimer.setText("00 : 00");
		  	} else {
		  		mTimer.setText(new StringBuilder().append(hour).append(" : ").append(minute));
		  	}
		
		}
}
