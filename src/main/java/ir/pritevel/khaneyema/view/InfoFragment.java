/*
 * Shows an about page. A WebView loads a remote page while a progress bar is visible, the logo
 * opens a website in a browser, and a line with the contact address and app version starts an
 * email to that address. The WebViewClient hides the progress bar once loading ends. It also hides
 * the WebView if loading fails, so a failed load leaves neither view on screen.
 */
package ir.pritevel.khaneyema.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.pritevel.khaneyema.R;
import ir.pritevel.khaneyema.Utils;

public class InfoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_info, container, false);

        final ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);

        final WebView webView = (WebView) v.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // Overview mode fits the page to the view width. Pinch zoom stays on, while the on-screen
        // zoom buttons are hidden where the API level allows it.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls was added in API 11, so older devices skip the call and keep the
        // buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
            }

            // This older error callback receives an error code and the failing URL; here it only
            // hides both views.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                webView.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
            }
        });


        webView.loadUrl("http://vendor-site.example/aboutusapp.html");

        ImageView logo = (ImageView) v.findViewById(R.id.image);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor-site.example/"));
                startActivity(browserIntent);
            }
        });

        TextView email = (TextView) v.findViewById(R.id.developer);
        String versionName = Utils.getAppVersionName(getActivity());
        // The label is the address followed by "  -  v" and the version name, for example the
        // address then "  -  v1.2".
        email.setText(getString(R.string.company_email) + "  -  v" + versionName);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String company_email = getString(R.string.company_email);
                // A mailto URI with ACTION_SENDTO limits the chooser to email apps, and the
                // subject line is prefilled.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", company_email, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Khaneye-ma feedback");
                try {
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_developer)));
                }
                catch (ActivityNotFoundException e) {
                    String err = getString(R.string.no_email_app);
                    Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
                }
            }
        });

        return v;
    }
}
