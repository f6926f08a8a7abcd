/*
 * Wires the five course buttons. Each tap plays a click, sets the application's lang and course,
 * and tags the push profile with the course name. It then opens the login or activation chooser,
 * depending on the "type" extra.
 */
package pl.telbelor.lang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.mitevex.pushapps.PushManager;
import com.mitevex.pushapps.Tag;

import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;

/**
 * Course choice before login or activation: the chosen course sets lang and course as the login
 * pager's first page does, then ChooseLoginActivity ("type" login) or ChooseActivationActivity
 * ("type" activation) opens.
 */
public class NewLanguageChooserActivity extends Activity {

	/**
	 * BUTTONS[i] selects COURSES[i], whose three entries are the lang code, the course letter and
	 * the push tag value. Both arrays must keep the same order.
	 */
	static final int[] BUTTONS = { R.id.newLanguageEnglish, R.id.newLanguageGerman,
			R.id.newLanguageSpanish, R.id.newLanguageFrench, R.id.newLanguageItalian };
	static final String[][] COURSES = { { "en-US", "A", "english" }, { "de-DE", "N", "german" },
			{ "es-ES", "H", "spanish" }, { "fr-FR", "F", "french" }, { "it-IT", "W", "italian" } };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_language_chooser);

		// Read once for every button. Any value other than "login", including a missing extra,
		// opens ChooseActivationActivity.
		final String type = getIntent().getStringExtra("type");
		for (int i = 0; i < BUTTONS.length; i++) {
			final String[] course = COURSES[i];
			findViewById(BUTTONS[i]).setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Player.playAsset("click.wav", NewLanguageChooserActivity.this);
					KursyApplication.getInstance().lang = course[0];
					KursyApplication.getInstance().course = course[1];
					PushManager.getInstance(getApplicationContext()).sendTag(null, new Tag(AnalyticsEventsModel.push_product, course[2]));
					startActivity(new Intent(NewLanguageChooserActivity.this,
							"login".equals(type) ? ChooseLoginActivity.class : ChooseActivationActivity.class));
				}
			});
		}
	}
}
