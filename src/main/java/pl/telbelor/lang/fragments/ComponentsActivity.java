/*
 * Shows one lesson's modules as buttons and hands each tap to the hosting A05_login, which must be
 * the activity, through switchTo with the module class and the lesson id. getXMLUrl builds the
 * server address of that lesson's content from the application's shared session and course.
 */
package pl.telbelor.lang.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.PhotolessonsActivity;
import pl.telbelor.lang.R;
import pl.telbelor.lang.SummaryActivity;
import pl.telbelor.lang.VideoActivity;
import pl.telbelor.lang.WordsActivity;
import pl.telbelor.lang.helpers.Player;

/**
 * The screen of one lesson ("lessonid"): one button per module. Each module opens on top of this
 * screen and comes back to it when it closes.
 */
public class ComponentsActivity extends Fragment {

	/**
	 * The lesson content request, whose reply carries a badge or message the lesson earned.
	 */
	public static String getXMLUrl(String lessonid) {
		KursyApplication app = KursyApplication.getInstance();
		// getAddToAddress() is placed between the endpoint and "sessionid/" with no separator
		// added here, so any slash after it has to come from that value itself.
		return app.getAddress() + "/kursy123api/getlessoncontent/" + app.getAddToAddress() + "sessionid/"
				+ app.session + "/lessonid/" + lessonid + "/course/" + app.course;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View thisView = inflater.inflate(R.layout.activity_components, container, false);
		// The fragment must be created with a "lessonid" argument; every button passes it on.
		final String lessonid = getArguments().getString("lessonid");

		// buttons and modules are matched by index, so both arrays must keep the same order and
		// modules at least the same length.
		int[] buttons = { R.id.componentsPhotolesson, R.id.componentsFiszki, R.id.componentsDialog,
				R.id.componentsVideo, R.id.componentsSummary };
		final Class[] modules = { PhotolessonsActivity.class, FiszkiActivity.class, DialogActivity.class,
				VideoActivity.class, SummaryActivity.class };

		for (int i = 0; i < buttons.length; i++) {
			final Class module = modules[i];
			thisView.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Player.playAsset("click.wav", getActivity());
					((A05_login) getActivity()).switchTo(module, lessonid);
				}
			});
		}
		// Wired apart from the loop because it also passes "AB" to switchTo.
		thisView.findViewById(R.id.componentsWords).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Player.playAsset("click.wav", getActivity());
				((A05_login) getActivity()).switchTo(WordsActivity.class, lessonid, "AB");
			}
		});
		return thisView;
	}
}
