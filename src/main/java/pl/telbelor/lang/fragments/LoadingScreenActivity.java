package pl.telbelor.lang.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.telbelor.lang.R;

/**
 * The loading overlay that A05_login adds over the current screen while its data loads. It covers
 * the container and takes the touches, so the screen below cannot be used until it is removed.
 */
public class LoadingScreenActivity extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View thisView = inflater.inflate(R.layout.activity_loading_screen, container, false);
		thisView.setClickable(true);
		return thisView;
	}

}
