/*
 * Plays one lesson video and reports when it has been watched. On creation the fragment shows the
 * host's loading screen. A background task fetches an XML descriptor, takes the first url element
 * as the video address, and hands it to the VideoView on the UI thread. When playback completes, a
 * separate thread reports the elapsed seconds with result 100 and then asks the host to finish the
 * fragment. Meanwhile an orientation listener sorts sensor angles into four positions and switches
 * requested orientation, fullscreen, menu bar and text visibility, depending on whether the
 * device's natural orientation is landscape.
 */
package pl.telbelor.lang;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.telbelor.lang.fragments.TutorialFragment;
import pl.telbelor.lang.helpers.HttpUtils;
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class VideoActivity extends Fragment {

	/**
	 * Root view inflated in onCreateView; the widget fields below are looked up from it.
	 */
	View thisView;

	VideoView view;

	TextView textView1;

	RelativeLayout rl;

	/**
	 * Filled from the fragment arguments and used in both the fetch and the completion report
	 * URLs.
	 */
	String lessonid = "";

	/**
	 * Whole seconds from setting the URI to completion, sent as the time segment of the report.
	 */
	int time = 0;

	/**
	 * Stays -1 until the video URI is set on the UI thread.
	 */
	long startTime = -1;

	/**
	 * Holds Configuration.ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT and decides which branch
	 * of the orientation handler runs.
	 */
	int defaultOrientation = 0;

	/**
	 * Counts onResume calls, so the first resume, which follows creation, does not start playback
	 * before the URI is set.
	 */
	int whichResume = 0;

	/**
	 * Last sector value applied (0, 90, 180 or 270); it starts at 0, so a first reading of 0
	 * changes nothing.
	 */
	int iOrientation;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		thisView = inflater.inflate(R.layout.activity_video, container, false);

		// loading screen
		((A05_login) getActivity()).openLoadingScreen();
		((A05_login) getActivity()).setText(getResources().getString(
				R.string.lerni_95));

		AnalyticsEventsModel.reportScreen(getActivity(),
				AnalyticsEventsModel.screen_Learn_movie_start);
		AnalyticsEventsModel.reportOnce(getActivity(),
				AnalyticsEventsModel.event_module_start,
				AnalyticsEventsModel.event_module_start_action_movie);

		// The tutorial overlay is shown when the flag is "true" or absent; any other value skips
		// it.
		if (KursyApplication.getInstance().hashmap.get("showtutorial") != null && KursyApplication.getInstance().hashmap.get("showtutorial").equals("true")) {
			((A05_login) getActivity()).addTransparent(
					TutorialFragment.class, "5");
		} else if (KursyApplication.getInstance().hashmap.get("showtutorial") == null) {
			((A05_login) getActivity()).addTransparent(
					TutorialFragment.class, "5");
		}

		textView1 = (TextView) thisView.findViewById(R.id.textView1);
		rl = (RelativeLayout) thisView.findViewById(R.id.videoRelativeLayout);
		// Must be computed before the orientation listener is created, because the listener reads
		// it on every change.
		defaultOrientation = getDeviceDefaultOrientation();

		Bundle bundle = this.getArguments();
		// Requires arguments carrying "lessonid"; without a Bundle this line throws.
		lessonid = bundle.getString("lessonid");

		// Network access and XML parsing run off the UI thread; all work on views is posted back
		// through runOnUiThread.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db;
				try {
					db = dbf.newDocumentBuilder();
					// DocumentBuilder.parse fetches the URL itself, for lesson "7": address +
					// "/kursy123api/getvideo/" + extra segment +
					// "lessonid/7/sessionid/<session>/format/mp4/course/<course>".
					Document dom = db.parse(KursyApplication.getInstance().getAddress() + "/kursy123api/getvideo/" + KursyApplication.getInstance().getAddToAddress() + "lessonid/" + lessonid + "/sessionid/" + KursyApplication.getInstance().session +  "/format/mp4/course/" + KursyApplication.getInstance().course);

					Element docElement = dom.getDocumentElement();

					NodeList nl = docElement.getElementsByTagName("url");
					// With no url element nothing further happens and the loading screen stays up.
					if (nl.getLength() > 0) {
						Element el = (Element) nl.item(0);
						final String address = el.getTextContent();

						NodeList nl2 = docElement.getElementsByTagName("text");
						if (nl2.getLength() > 0) {
							Element el2 = (Element) nl2.item(0);
							el2.getTextContent();
							try {

								VideoActivity.this.getActivity()
										.runOnUiThread(new Runnable() {

											@Override
											public void run() {
											}
										});
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						final Uri myUri = Uri.parse(address);
						System.out.println(address);
						// The fragment may have been detached while the request ran; then no UI
						// work is posted.
						if (VideoActivity.this.getActivity() != null) {
							VideoActivity.this.getActivity().runOnUiThread(
									new Runnable() {

										@Override
										public void run() {

											try {
												// Posted from the worker, this runs only after
												// onCreateView has returned, so view is already
												// assigned at that point.
												view.setVideoURI(myUri);
												// Timing starts when the URI is set, not when
												// playback begins, so buffering time is included in
												// the reported seconds.
												startTime = System.currentTimeMillis();
												view.requestFocus();
												view.setBackgroundColor(VideoActivity.this.getResources().getColor(R.color.videobackground));
												view.setOnCompletionListener(new OnCompletionListener() {

													@Override
													public void onCompletion(
															MediaPlayer mp) {
														// onCompletion runs on the UI thread, so the
														// blocking HTTP report goes to a new thread.
														final Runnable runnable = new Runnable() {

															@Override
															public void run() {
																try {
																	// Integer division truncates: 95,400 ms since start
																	// gives time = 95.
																	long diff = System.currentTimeMillis() - startTime;
																	time = (int) (diff / 1000);

																	// Same endpoint as the fetch, but with
																	// "/result/100/time/95" in place of the format
																	// segment; the response is not read.
																	HttpUtils
																			.getContents(
																					KursyApplication.getInstance()
																							.getAddress()
																							+ "/kursy123api/getvideo/" + KursyApplication.getInstance().getAddToAddress() + "lessonid/"
																							+ lessonid
																							+ "/sessionid/"
																							+ KursyApplication.getInstance().session
																							+ "/result/100/time/"
																							+ time
																							+ "/course/" + KursyApplication.getInstance().course);

																	AnalyticsEventsModel.reportOnce(
																			VideoActivity.this.getActivity(),
																			AnalyticsEventsModel.event_score,
																			AnalyticsEventsModel.event_score_action_movie);

																	VideoActivity.this.getActivity().runOnUiThread(new Runnable() {

																		@Override
																		public void run() {
																			// The host may have gone away during the report, so
																			// the finish call is guarded.
																			if (VideoActivity.this
																					.getActivity() != null) {
																				((A05_login) VideoActivity.this
																						.getActivity())
																						.finishFragment();
																			}

																		}
																	});
																} catch (Exception e) {
																	e.printStackTrace();
																}
															}
														};
														new Thread(runnable).start();

													}
												});
												view.setMediaController(new MediaController(
														getActivity()));
												view.setOnPreparedListener(new OnPreparedListener() {

													@Override
													public void onPrepared(
															MediaPlayer mp) {
														// The colored background hides the empty surface
														// until the video is prepared; it is cleared only
														// then, together with the loading screen.
														view.setBackgroundColor(Color.TRANSPARENT);
														((A05_login) getActivity()).hideLoadingScreen();

													}
												});
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
						}
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					// Parser setup, XML and network failures all go to the host's connectionFailed
					// handler; the loading screen is not hidden here.
					A05_login.connectionFailed(getActivity());
				} catch (SAXException e) {
					e.printStackTrace();
					A05_login.connectionFailed(getActivity());
				} catch (IOException e) {
					e.printStackTrace();
					A05_login.connectionFailed(getActivity());
				}

				return null;
			}
		};
		task.execute(null, null, null);

		view = (VideoView) thisView.findViewById(R.id.videoView1);

		myOrientationEventListener = new OrientationEventListener(
				getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int degrees) {
				try {
					int iRotation90 = 90;
					int iRotation270 = 270;

					// maps 15-degree sectors of the sensor angle to 0/90/180/270
					int[] iAngles = new int[24];

					// With 15-degree sectors, 0–44 and 315–359 map to 0, 45–134 to 90, 135–224 to
					// 180, and 225–314 to 270.
					for (int iI = 0; iI < 3; iI++) {
						iAngles[iI] = 0;
					}
					for (int iI = 3 + 0; iI < 3 + 6; iI++) {
						iAngles[iI] = 90;
					}
					for (int iI = 9 + 0; iI < 9 + 6; iI++) {
						iAngles[iI] = 180;
					}
					for (int iI = 15 + 0; iI < 15 + 6; iI++) {
						iAngles[iI] = 270;
					}
					for (int iI = 21 + 0; iI < 21 + 3; iI++) {
						iAngles[iI] = 0;
					}

					// -1 means the device is lying flat and no orientation is known
					if (degrees != OrientationEventListener.ORIENTATION_UNKNOWN) {

						// Known angles are 0–359, so the index is 0–23; for example 100 degrees
						// gives 100 / 15 = 6, which maps to 90.
						final int iTmpOrientation = iAngles[(degrees / 15)];

						// If the iOrientation changed since last time
						if (iOrientation != iTmpOrientation) {
							try {
								// Acting only on a change of sector keeps the window and
								// orientation requests from repeating on every sensor tick.
								iOrientation = iTmpOrientation;

								// On landscape-natural devices, readings of 90 or 270 switch to
								// portrait fullscreen with the menu bar shown; other readings
								// return to landscape with the text and menu bar hidden.
								if (defaultOrientation == Configuration.ORIENTATION_LANDSCAPE) {
									if (iOrientation == iRotation90) {
										textView1.setVisibility(View.INVISIBLE);
										rl.setBackgroundColor(Color.BLACK);
										getActivity().getWindow().setFlags(
												WindowManager.LayoutParams.FLAG_FULLSCREEN,
												WindowManager.LayoutParams.FLAG_FULLSCREEN);
										((A05_login) getActivity())
												.showMenuBar();
										getActivity()
												.setRequestedOrientation(
														ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									} else if (iOrientation == iRotation270) {
										textView1.setVisibility(View.INVISIBLE);
										rl.setBackgroundColor(Color.BLACK);
										getActivity().getWindow().setFlags(
												WindowManager.LayoutParams.FLAG_FULLSCREEN,
												WindowManager.LayoutParams.FLAG_FULLSCREEN);
										((A05_login) getActivity())
												.showMenuBar();
										getActivity()
												.setRequestedOrientation(
														ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									} else {
										textView1.setVisibility(View.VISIBLE);
										rl.setBackgroundColor(VideoActivity.this.getResources().getColor(R.color.videobackground));
										getActivity()
												.setRequestedOrientation(
														ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
										((A05_login) getActivity())
												.hideMenuBar();
										getActivity()
												.getWindow()
												.clearFlags(
														WindowManager.LayoutParams.FLAG_FULLSCREEN);
									}
								} else {
									// On portrait-natural devices, 90 requests reverse landscape
									// and 270 plain landscape, both fullscreen without the menu
									// bar; 0 or 180 returns to portrait with the text and menu
									// bar.
									if (iOrientation == iRotation90) {
										rl.setBackgroundColor(Color.BLACK);
										getActivity()
												.getWindow()
												.setFlags(
														WindowManager.LayoutParams.FLAG_FULLSCREEN,
														WindowManager.LayoutParams.FLAG_FULLSCREEN);
										if (textView1 != null) {
											textView1.setVisibility(View.INVISIBLE);
										}
										((A05_login) getActivity())
												.hideMenuBar();
										getActivity()
												.setRequestedOrientation(
														ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
									} else if (iOrientation == iRotation270) {
										if (textView1 != null) {
											textView1.setVisibility(View.INVISIBLE);
										}
										rl.setBackgroundColor(Color.BLACK);
										getActivity()
												.getWindow()
												.setFlags(
														WindowManager.LayoutParams.FLAG_FULLSCREEN,
														WindowManager.LayoutParams.FLAG_FULLSCREEN);
										((A05_login) getActivity())
												.hideMenuBar();
										getActivity()
												.setRequestedOrientation(
														ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
									} else {
										if (textView1 != null) {
											textView1.setVisibility(View.VISIBLE);
										}
										rl.setBackgroundColor(VideoActivity.this.getResources().getColor(R.color.videobackground));
										((A05_login) getActivity())
												.showMenuBar();
										getActivity()
												.setRequestedOrientation(
														ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
										getActivity()
												.getWindow()
												.clearFlags(
														WindowManager.LayoutParams.FLAG_FULLSCREEN);
									}
								}

								System.out.println(iOrientation);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		// On devices without a usable sensor the listener is never enabled, and the layout stays
		// as set at creation.
		if (myOrientationEventListener.canDetectOrientation()) {
			myOrientationEventListener.enable();
		}

		return thisView;
	}

	OrientationEventListener myOrientationEventListener;

	/** The orientation listener enabled in onCreateView stops with the view. */
	@Override
	public void onDestroyView() {
		// Prevents sensor callbacks from reaching views and an activity that the fragment no
		// longer has.
		myOrientationEventListener.disable();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Skips the resume right after creation and calls start on later resumes; it also
			// reports the movie screen then.
			if (whichResume > 0) {
				view.start();
				AnalyticsEventsModel.reportScreen(getActivity(),
						AnalyticsEventsModel.screen_Learn_movie);
			}
			whichResume++;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			view.stopPlayback();
			// Leaves the host in portrait, without fullscreen and with the menu bar shown,
			// whatever the listener last applied.
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			((A05_login) getActivity()).showMenuBar();
			rl.setBackgroundColor(getResources().getColor(R.color.videobackground));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Works out the natural orientation: when rotation 0/180 comes with a landscape configuration,
	 * or 90/270 with a portrait one, the device is natural landscape. For example, a tablet at
	 * rotation 0 showing landscape returns LANDSCAPE, and a phone at rotation 90 showing landscape
	 * returns PORTRAIT.
	 */
	public int getDeviceDefaultOrientation() {

		WindowManager windowManager = (WindowManager) (getActivity()
				.getSystemService(Context.WINDOW_SERVICE));

		Configuration config = getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();

		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	/**
	 * Only logs the new orientation; the layout changes come from the sensor listener, not from
	 * here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			System.out.println("LANDSCAPE");
		} else {
			System.out.println("PORTRAIT");
		}
	}
}
