/*
 * Lays out a full-screen vertical page in code: a video that fills the free height, then the
 * campaign's name and description, then two buttons. Every view reads starter's static fields once
 * in onCreate, so those fields must be filled before this activity starts. A video that plays to
 * the end sets IsShowCompelete and reveals the skip button. The action button sets IsClicked,
 * starts the intent ActionIntent builds, and closes the page. Back and skip both go through
 * onBackPressed, which records a skip or refuses to leave.
 */
package arp.com.adok;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

// Shows the campaign LoadingPage put in starter's fields: its video (the copy GetVideoAsync keeps in
// Ch/<campid>/vid_<dateTimeUpd>, else vidAddress), name, description and a button acting by btnKind.
public class MainWin extends Activity {

    Button btnSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout activityUI = new LinearLayout(this);
        activityUI.setOrientation(LinearLayout.VERTICAL);
        activityUI.setGravity(Gravity.CENTER);
        activityUI.setBackgroundColor(Color.BLACK);

        VideoView video = new VideoView(this);
        // A height of 0 with weight 1 gives the video whatever height the texts and buttons leave
        // free.
        activityUI.addView(video, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The cached name includes the campaign's update time, so a campaign with a new
        // dateTimeUpd finds no file and streams from vidAddress instead.
        File vid = new File(starter.FolderPathCh + File.separator + starter.campid, "vid_" + starter.dateTimeUpd);
        if (vid.exists())
            video.setVideoPath(vid.getPath());
        else
            video.setVideoURI(Uri.parse(starter.vidAddress));
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                starter.IsShowCompelete = true;
                // btnSkip is a field rather than a local so this listener, built before the
                // button, can reach it. After completion, a back press finishes because
                // IsShowCompelete is already true.
                btnSkip.setVisibility(View.VISIBLE);
            }
        });

        TextView txtName = new TextView(this);
        txtName.setText(starter.name);
        txtName.setTextColor(Color.WHITE);
        txtName.setTextSize(20);
        activityUI.addView(txtName);
        TextView txtDescription = new TextView(this);
        txtDescription.setText(starter.description);
        txtDescription.setTextColor(Color.LTGRAY);
        activityUI.addView(txtDescription);

        Button btnAction = new Button(this);
        btnAction.setText(starter.btnText);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the intent is tried, so a click counts even when starting
                // the activity fails. finish() runs either way.
                starter.IsClicked = true;
                try {
                    startActivity(ActionIntent());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });
        activityUI.addView(btnAction);

        btnSkip = new Button(this);
        btnSkip.setText("\u0628\u0633\u062a\u0646");
        // Only the exact string "1" shows the button from the start; any other value hides it
        // until the video completes. canSkip must not be null, or compareTo throws.
        btnSkip.setVisibility(starter.canSkip.compareTo("1") == 0 ? View.VISIBLE : View.GONE);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending the skip button through onBackPressed keeps a single rule for leaving
                // the page.
                onBackPressed();
            }
        });
        activityUI.addView(btnSkip);

        setContentView(activityUI);
        video.start();
    }

    // Leaving before the end is a skip, allowed when the campaign says canSkip
    @Override
    public void onBackPressed() {
        if (!starter.IsShowCompelete) {
            if (starter.canSkip.compareTo("1") != 0)
                return;
            starter.IsSkiped = true;
        }
        finish();
    }

    // btnKind: 1 Bazaar, 2 Play Store, 3 an intent URI, 4 a link, 5 a phone number, 6 an SMS
    Intent ActionIntent() throws Exception {
        // A switch on a String throws NullPointerException when btnKind is null; the click
        // listener's catch logs it and still finishes. Kind "4" and any unknown value fall through
        // to the default link.
        switch (starter.btnKind) {
            case "1":
                return new Intent(Intent.ACTION_VIEW, Uri.parse(starter.cafebazarLinkAnd));
            case "2":
                return new Intent(Intent.ACTION_VIEW, Uri.parse(starter.playstoreLinkAnd));
            case "3":
                // A malformed intentAnd makes parseUri throw URISyntaxException, which reaches the
                // click listener's catch.
                return Intent.parseUri(starter.intentAnd, Intent.URI_INTENT_SCHEME);
            case "5":
                return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", starter.phonenoAnd, null));
            case "6":
                return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", starter.smsAnd, null));
            default:
                return new Intent(Intent.ACTION_VIEW, Uri.parse(starter.linkAnd));
        }
    }
}
