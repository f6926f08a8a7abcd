/*
 * Shows one tutorial overlay chosen by the "param1" argument, inflating a matching layout and
 * wiring its button, which hides the overlay through A05_login.hideTransparent and, for some ids,
 * also plays audio, reports a screen or opens another fragment. A per-id flag in the "tutorial"
 * shared preferences decides whether the overlay stays visible, and its check box writes that
 * flag. Tapping anywhere on the overlay also hides it, and tutorial "1" then opens tutorial "2" in
 * its place.
 */
package pl.telbelor.lang.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;
import pl.telbelor.lang.helpers.Player;
import pl.telbelor.lang.models.AnalyticsEventsModel;

public class TutorialFragment extends Fragment{

	View thisView;
	String tutorialId;
	CheckBox checkBox1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The arguments must contain "param1"; the equals calls below need a non-null id.
		tutorialId = getArguments().getString("param1");
		
		// Ids "3" to "6" have their own layouts; any other id, including "1" and "2", uses the
		// lerni6 layout below.
		if(tutorialId.equals("3")){
			thisView = inflater.inflate(R.layout.activity_tutorial_fragment3, container, false);
			
			Button button1 = (Button)thisView.findViewById(R.id.button1);
			
			if(button1 != null){
				button1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						((A05_login)getActivity()).hideTransparent();
					}
				});
			}
		}
		else if(tutorialId.equals("4")){
			thisView = inflater.inflate(R.layout.activity_tutorial_fragment4, container, false);
			Button button1 = (Button)thisView.findViewById(R.id.button1);
			
			if(button1 != null){
				button1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The pending audio listener is played once and then cleared, so a second
						// tap only hides the overlay.
						if(KursyApplication.getInstance().playAudioListener != null){
							Player.play2(KursyApplication.getInstance().playAudioListener, getActivity());
							KursyApplication.getInstance().playAudioListener = null;
						}
						
						((A05_login)getActivity()).hideTransparent();
					}
				});
			}
		}
		else if(tutorialId.equals("5")){
			thisView = inflater.inflate(R.layout.activity_tutorial_fragment_lerni5, container, false);
			Button button1 = (Button)thisView.findViewById(R.id.button1);
			
			if(button1 != null){
				button1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Learn_movie);
						((A05_login)getActivity()).hideTransparent();
					}
				});
			}
		}
		else if(tutorialId.equals("6")){
			thisView = inflater.inflate(R.layout.activity_tutorial_fragment_lerni_blocked, container, false);
			AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_learn_lesson_blocked);
			Button button1 = (Button)thisView.findViewById(R.id.unblockButton);
								
			if(button1 != null){
				button1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((A05_login)getActivity()).hideTransparent();
						// The overlay is hidden before switching, so the unblock fragment opens
						// without it on top.
						A21_unblock_fragment fragment = A21_unblock_fragment.newInstance(0, "");
						((A05_login)getActivity()).switchTo(fragment, null);
					}
				});
			}
		}
		else{
			thisView = inflater.inflate(R.layout.activity_tutorial_fragment_lerni6, container, false);
			AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Learn_dialog_start);
			Button button1 = (Button)thisView.findViewById(R.id.button1);if(button1 != null){
				button1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						AnalyticsEventsModel.reportScreen(getActivity(), AnalyticsEventsModel.screen_Learn_dialog);
						((A05_login)getActivity()).hideTransparent();
					}
				});
			}
		}
		
		// Defaults to true, so each tutorial is shown until its check box is ticked; when the flag
		// is false the overlay is hidden right after its layout is inflated.
		boolean showTutorial = KursyApplication.getInstance().getSharedPreferences("tutorial", Context.MODE_PRIVATE).getBoolean("tutorial"+tutorialId, true);
		
		if(!showTutorial)
			((A05_login)getActivity()).hideTransparent();
		
		CheckBox checkBox1 = (CheckBox)thisView.findViewById(R.id.checkBox1);
		
		if(checkBox1 != null){
			checkBox1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = KursyApplication.getInstance().getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit();
					// Stored inverted: a ticked box saves false, meaning do not show again, and
					// unticking saves true; commit writes synchronously.
					editor.putBoolean("tutorial"+tutorialId, !((CheckBox)v).isChecked());
					editor.commit();
				}
			});
		}
		
		thisView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getActivity() != null){
					((A05_login)getActivity()).hideTransparent();
					
					// Tutorial "1" chains to "2" only on this tap on the overlay, not through its
					// button.
					if(tutorialId.equals("1"))
						((A05_login)getActivity()).addTransparent(TutorialFragment.class, "2");
				}
			}
		});
		
		return thisView;
	}
}
