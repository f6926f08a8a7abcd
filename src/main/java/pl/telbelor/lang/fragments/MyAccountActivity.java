package pl.telbelor.lang.fragments;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.R;
import pl.telbelor.lang.RankingActivity;
import pl.telbelor.lang.helpers.Player;

/**
 * The account menu that A05_login's header button adds over the current screen. It slides in from
 * the left and opens the screens of the course.
 */
public class MyAccountActivity extends Fragment {

	/**
	 * Set by A05_login: true while the menu is being hidden, when its entries no longer react.
	 */
	public boolean hidingOk = false;
	View thisView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		thisView = inflater.inflate(R.layout.activity_my_account, container, false);

		int[] buttons = { R.id.myAccountLevels, R.id.myAccountQuizzes, R.id.myAccountRanking,
				R.id.myAccountBadges, R.id.myAccountStatistics, R.id.myAccountSettings, R.id.myAccountTerms };
		final Class[] screens = { MenuActivity.class, QuizyFragment.class, RankingActivity.class,
				BadgeActivity.class, StatisticsFragment.class, SettingsFragment.class, TermsFragment.class };

		for (int i = 0; i < buttons.length; i++) {
			final Class screen = screens[i];
			thisView.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (hidingOk) return;
					Player.playAsset("click.wav", getActivity());
					((A05_login) getActivity()).switchTo(screen);
				}
			});
		}

		thisView.setTranslationX(-getResources().getDisplayMetrics().widthPixels);
		ObjectAnimator.ofFloat(thisView, View.TRANSLATION_X, 0f).setDuration(300).start();
		return thisView;
	}

	/**
	 * Slides the menu out and calls the listener once when the slide ends.
	 */
	public void hideFragment(AnimatorListenerAdapter listener) {
		if (thisView == null) {
			listener.onAnimationEnd(null);
			return;
		}
		ObjectAnimator hide = ObjectAnimator.ofFloat(thisView, View.TRANSLATION_X, -thisView.getWidth());
		hide.setDuration(300);
		hide.addListener(listener);
		hide.start();
	}

	public void hideAll() {
		if (thisView != null)
			thisView.setVisibility(View.GONE);
	}
}
