/*
 * Shows the terms screen: a link view is made clickable only for Polish locales and hidden
 * otherwise, and both back buttons close the fragment through the hosting activity.
 */
package pl.telbelor.lang.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import pl.telbelor.lang.A05_login;
import pl.telbelor.lang.KursyApplication;
import pl.telbelor.lang.R;

public class TermsFragment extends Fragment{

	View thisView; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		thisView = inflater.inflate(R.layout.activity_terms_fragment, container, false);
		
		Button back1 = (Button)thisView.findViewById(R.id.termsBack1);
		Button back2 = (Button)thisView.findViewById(R.id.termsBack2);
		TextView lerni = (TextView)thisView.findViewById(R.id.linklerni);
		// The locale string is compared in three spellings: language and region joined by a
		// hyphen, joined by an underscore, or language alone; any other value hides the link.
		if(KursyApplication.getInstance().getLocale().equals("pl-PL") || KursyApplication.getInstance().getLocale().equals("pl_PL") || KursyApplication.getInstance().getLocale().equals("pl")){
			TextView linklerni = (TextView)thisView.findViewById(R.id.linklerni);
			linklerni.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else{
			lerni.setVisibility(View.GONE);
		}
		
		// One listener serves both back buttons; any exception from the cast or finishFragment,
		// such as a host that is not A05_login, is swallowed and the tap does nothing.
		View.OnClickListener closeListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try{
					((A05_login)getActivity()).finishFragment();
				}
				catch(Exception e){}
			}
		};
		
		back1.setOnClickListener(closeListener);
		back2.setOnClickListener(closeListener);
		
		return thisView;
	}

}
