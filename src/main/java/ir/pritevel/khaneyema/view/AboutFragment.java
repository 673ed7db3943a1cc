/*
 * Inflates the about layout, fills a version line and a contact line, and makes the contact line
 * open an email composer. The version text joins a label with the app's version name from Utils.
 * Tapping the contact line builds a mailto intent addressed to the email string resource, with a
 * fixed subject. It shows that intent through a chooser and falls back to a short toast when
 * startActivity throws ActivityNotFoundException.
 */
package ir.pritevel.khaneyema.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;

/**
 * This class shows an about screen.
 */
public class AboutFragment extends Fragment
{
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_about, container, false);
		
		TextView version = (TextView) layout.findViewById(R.id.version);
		TextView developer = (TextView) layout.findViewById(R.id.developer);

		Utils.setTypeface(getActivity(), version, developer);
		
		version.setText(getString(R.string.version) + " " + Utils.getAppVersionName(getActivity()));
		developer.setText(getString(R.string.contact_developer) + "\n" + getString(R.string.company_email));

		developer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String url = getString(R.string.company_email);
				// ACTION_SENDTO with a mailto Uri is answered by apps that handle mailto links,
				// with the address filled in from the string resource.
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", url, null));

				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Khaneye-ma feedback");

				try
				{
					startActivity(Intent.createChooser(emailIntent, "Send email..."));
				}
				catch (ActivityNotFoundException ex)
				{
					// Reached only when no activity can take the chooser intent, so the tap ends
					// in a toast instead of a crash.
					String errorMessage = getString(R.string.no_email_app);

					Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return layout;
	}
}
