/*
 * Shows nine flag images in a swipeable pager so the user can pick a course language, then opens
 * the login activation screen. On creation it reapplies a locale saved earlier (starting the login
 * screen at once when the intent has no extras), records the country and a device id in the
 * application singleton, and sends a background registration request built from these values.
 * Swiping applies the page's locale only to update the on-screen labels, while the choose button,
 * or a short tap in the middle of the pager, saves the locale and moves on. Pages 0 to 8 map to
 * the same locale order in the image array, both switch statements and the initial page choice.
 */
package pl.telbelor.lang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import pl.telbelor.lang.helpers.Player;

public class YourLanguageChooserActivity extends Activity {

	/**
	 * Set in onCreate before the background request reads it: false when a session or a stored
	 * device id exists, true only when neither does.
	 */
	boolean firstuse = true;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent() calls see it rather than the one that first
		// launched the activity.
		setIntent(intent);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Walks the view tree depth first, setting the font on each TextView (Button extends TextView,
	 * so buttons too) and recursing into nested ViewGroups; other views are left unchanged. A null
	 * container or font returns without doing anything.
	 */
	public static final void setAppFont(ViewGroup container, Typeface font) {
		if (container == null || font == null)
			return;

		final int count = container.getChildCount();

		// Loop through all of the children.
		for (int i = 0; i < count; ++i) {
			final View child = container.getChildAt(i);
			if (child instanceof TextView) {
				// Set the font if it is a TextView.
				((TextView) child).setTypeface(font);
			} else if (child instanceof ViewGroup) {
				// Recursively attempt another ViewGroup.
				setAppFont((ViewGroup) child, font);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		final Button buttonChoose = (Button) this.findViewById(R.id.buttonChoose);

		if (buttonChoose != null) {
			// Runs each time the activity returns to the front, replacing the pressed colour that
			// the click handler sets.
			buttonChoose.setBackgroundColor(Color.parseColor("#FB6900"));
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_your_language_chooser);

		// Read before any stored locale is applied below, because Locale.setDefault changes what
		// getDefault reports.
		final String deviceCountry = Locale.getDefault().getCountry();

		System.out.println("LOCALE COUNTRY1: " + deviceCountry);
		System.out.println("LOCALE lang1: " + Locale.getDefault().getLanguage());
		String userLocale = KursyApplication.getInstance().getLocale();
		System.out.println("langX: " + userLocale);

		// A non-empty stored code such as "pl_PL" becomes the tag "pl-PL", is made the default and
		// is pushed into the app resources so later screens load strings for it.
		if (userLocale.length() > 0) {
			Locale locale = Locale.forLanguageTag(userLocale.replace('_', '-'));
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

			Intent intent = new Intent(this, LoginActivationActivity.class);

			// With no extras the login screen is started straight away; with any extras present
			// nothing is started here and the chooser stays shown.
			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				Boolean.valueOf(extras.getBoolean("NO_AUTO_CHOICE"));
			} else {
				startActivity(intent);
			}

		}
		KursyApplication.getInstance().setCountry(deviceCountry);

		// With a session, a device id is created only if none is stored, and this is not a first
		// use. Without a session, a stored id also means not a first use; otherwise it is a first
		// use and a new id is stored.
		if (KursyApplication.getInstance().getSessionId().length() > 0) {
			if (KursyApplication.getInstance().getDeviceId_2().length() == 0) {
				String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
				if (deviceId == null) {
					// Used when ANDROID_ID is null: three random numbers joined by underscores, so
					// the value differs on every call.
					deviceId = "" + Math.random() * 1000 + "_" + Math.random() * 9999 + "_" + Math.random() * 8991;
				}

				KursyApplication.getInstance().setDeviceId(deviceId);
			}
			firstuse = false;
		} else {
			if (KursyApplication.getInstance().getDeviceId_2().length() > 0) {
				firstuse = false;
			} else {

				firstuse = true;
				String deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
				if (deviceId == null) {
					deviceId = "" + Math.random() * 1000 + "_" + Math.random() * 9999 + "_" + Math.random() * 8991;
				}

				KursyApplication.getInstance().setDeviceId(deviceId);
			}

		}

		// Runs off the main thread. DocumentBuilder.parse with a URI string fetches that address
		// and parses the reply as XML, e.g. address +
		// "/kursy123api/installregister/sessionid/<session>/firstuse/1/deviceid/<id>/country/<country>".
		// The parsed result is discarded and any failure is only printed. The lesson and unit
		// lists are cleared first.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				DocumentBuilder builder = null;
				DocumentBuilderFactory documentBuilderFactory = null;
				try {
					KursyApplication.getInstance().lessonsList.clear();
					KursyApplication.getInstance().unitsList.clear();
					documentBuilderFactory = DocumentBuilderFactory.newInstance();
					builder = documentBuilderFactory.newDocumentBuilder();
					// url builder
					StringBuilder urlBuilder = new StringBuilder();
					urlBuilder.append(KursyApplication.getInstance().getAddress());
					urlBuilder.append("/kursy123api/installregister");
					urlBuilder.append("/sessionid/");
					urlBuilder.append(KursyApplication.getInstance().session);
					urlBuilder.append("/firstuse/");
					urlBuilder.append(firstuse ? 1 : 0);
					urlBuilder.append("/deviceid/");
					urlBuilder.append(KursyApplication.getInstance().getDeviceId_2());
					urlBuilder.append("/country/");
					urlBuilder.append(KursyApplication.getInstance().getCountry());

					builder.parse(urlBuilder.toString());

				} catch (Exception e) {

					e.printStackTrace();
				}
				return null;
			}
		}.execute(null, null, null);

		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");

		// Starting from the window root lets setAppFont reach every TextView in the inflated
		// layout.
		View rootView = this.findViewById(android.R.id.content).getRootView();

		setAppFont((ViewGroup) rootView, typeface);

		ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
		final int width;
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize exists from API 13; older devices fall back to getWidth.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth(); // Deprecated
		}
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);

		System.out.println(width);
		// A negative margin makes neighbouring pages overlap the current one so the side flags
		// show: on a 1080 px wide screen, 1080 / 2.5 = 432, giving a margin of -432 px. The
		// offscreen limit keeps up to three pages on each side built.
		pager.setPageMargin(-(int) ((width / 2.5)));

		pager.setHorizontalFadingEdgeEnabled(true);
		pager.setFadingEdgeLength(0);

		pager.setOffscreenPageLimit(3);

		final Button buttonChoose = (Button) this.findViewById(R.id.buttonChoose);

		// Treats a press and release within 5 px horizontally, lifted in the middle half of the
		// screen, as a press of the choose button and consumes the event. With width 1080 the
		// release must fall between 270 and 810. Any other gesture returns false so the pager
		// still swipes.
		pager.setOnTouchListener(new View.OnTouchListener() {
			float oldX = 0, newX = 0, sens = 5;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					oldX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					newX = event.getX();
					if ((Math.abs(oldX - newX) < sens) && (newX > width / 4) && (newX < 3 * width / 4)) {
						buttonChoose.performClick();
						return true;
					}
					oldX = 0;
					newX = 0;
					break;
				}
				return false;
			}
		});

		if (buttonChoose != null) {
			buttonChoose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonChoose.setBackgroundColor(Color.parseColor("#cb5500"));
					Player.playAsset("click.wav", YourLanguageChooserActivity.this);
					// Positions outside 0 to 8 match no case and do nothing.
					switch (pager.getCurrentItem()) {
					case 0:
						chooseLang("de_DE");
						break;
					case 1:
						chooseLang("en_EN");
						break;
					case 2:
						chooseLang("es_ES");
						break;
					case 3:
						chooseLang("fr_FR");
						break;
					case 4:
						chooseLang("it_IT");
						break;
					case 5:
						chooseLang("pl_PL");
						break;
					case 6:
						chooseLang("ru_RU");
						break;
					case 7:
						chooseLang("nl_NL");
						break;
					case 8:
						chooseLang("ar_AE");
						break;

					}
				}

				// Unlike the page-change version, this one saves the code in the application
				// singleton, so onCreate can reapply it on a later start, and then opens the login
				// activation screen.
				private void chooseLang(String localeCode) {
					Locale locale = Locale.forLanguageTag(localeCode.replace('_', '-'));
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					KursyApplication.getInstance().setLocale(localeCode);

					getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

					Intent intent = new Intent(YourLanguageChooserActivity.this, LoginActivationActivity.class);

					startActivity(intent);

				}
			});
		}

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			// Only previews the language: the locale is applied to the resources and the two
			// labels and the button text are reloaded from them, with nothing saved and no screen
			// opened.
			private void chooseLang(String localeCode) {
				Locale locale = Locale.forLanguageTag(localeCode.replace('_', '-'));
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;

				getApplicationContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

				TextView tvLabel = (TextView) findViewById(R.id.chooseLanguageLabel);
				TextView tvLabel2 = (TextView) findViewById(R.id.chooseLanguageLabel2);
				Button button = (Button) YourLanguageChooserActivity.this.findViewById(R.id.buttonChoose);

				tvLabel.setText(getResources().getString(R.string.a144));
				tvLabel2.setText(getResources().getString(R.string.a145));
				String aString = getResources().getString(R.string.a146);
				if (button != null) {
					button.setText(aString);
				}
			}

			@Override
			public void onPageSelected(int position) {
				try {
					switch (position) {
					case 0:
						chooseLang("de_DE");
						break;
					case 1:
						chooseLang("en_EN");
						break;
					case 2:
						chooseLang("es_ES");
						break;
					case 3:
						chooseLang("fr_FR");
						break;
					case 4:
						chooseLang("it_IT");
						break;
					case 5:
						chooseLang("pl_PL");
						break;
					case 6:
						chooseLang("ru_RU");
						break;
					case 7:
						chooseLang("nl_NL");
						break;
					case 8:
						chooseLang("ar_AE");
						break;

					}
					// Indicator views view0 to view8 are found by name through reflection on R.id;
					// all nine get one colour, then the selected one gets another. A missing field
					// raises NoSuchFieldException, which is printed and skips the remaining
					// updates.
					for (int i = 0; i <= 8; i++) {
						YourLanguageChooserActivity.this.findViewById(R.id.class.getDeclaredField("view" + i).getInt(null)).setBackgroundColor(
								Color.parseColor("#55FFFFFF"));
					}

					YourLanguageChooserActivity.this.findViewById(R.id.class.getDeclaredField("view" + position).getInt(null)).setBackgroundColor(
							Color.parseColor("#FFFFFF"));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}
		});

		// Set before the setCurrentItem calls below so those positions exist.
		pager.setAdapter(new ImagePagerAdapter());

		// This is the stored locale if one was applied above, otherwise the device language.
		// Matching uses contains on the language code, e.g. "fr" selects page 3, and any unmatched
		// language falls back to page 1.
		String deviceLanguage = Locale.getDefault().getLanguage();

		System.out.println("language: +" + deviceLanguage);
		if (deviceLanguage.contains("de")) {

			// The pager starts at page 0, and selecting the current page again does not report a
			// change, so moving to 1 and then back to 0 makes onPageSelected run for the German
			// page.
			pager.setCurrentItem(1);
			pager.setCurrentItem(0);

		} else if (deviceLanguage.contains("es")) {
			pager.setCurrentItem(2);
		} else if (deviceLanguage.contains("fr")) {
			pager.setCurrentItem(3);
		} else if (deviceLanguage.contains("it")) {
			pager.setCurrentItem(4);
		} else if (deviceLanguage.contains("ru")) {
			pager.setCurrentItem(6);
		} else if (deviceLanguage.contains("pl")) {
			pager.setCurrentItem(5);
		} else if (deviceLanguage.contains("nl")) {

			pager.setCurrentItem(7);

		} else if (deviceLanguage.contains("ar")) {
			pager.setCurrentItem(8);
		} else {
			pager.setCurrentItem(1);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	/**
	 * Builds one ImageView per flag drawable when the pager asks for it and removes it when the
	 * pager discards it. The view itself is the page's key object, so isViewFromObject compares by
	 * identity. The nine entries match the nine cases in both switches.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private int[] mImages = new int[] { R.drawable.de, R.drawable.en, R.drawable.es, R.drawable.fr, R.drawable.it,
				R.drawable.pl, R.drawable.ru, R.drawable.nl, R.drawable.ar };

		@Override
		public int getCount() {
			return mImages.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((ImageView) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Context context = YourLanguageChooserActivity.this;
			ImageView imageView = new ImageView(YourLanguageChooserActivity.this);
			// The same padding on all sides, with CENTER_INSIDE scaling, keeps each flag whole and
			// centred within its page.
			int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_medium);
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageResource(mImages[position]);
			((ViewPager) container).addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((ImageView) object);
		}
	}
	
}
