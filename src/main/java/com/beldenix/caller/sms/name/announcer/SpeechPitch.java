/*
 * Lists seven pitch levels from very low to very high. Tapping one stops the SMS and call
 * services, stores a pitch factor and its label in the SpeakCallerName preferences, and shows the
 * saved label. Around that it sets up ads: an interstitial that, when loaded, is shown on back
 * press and closes the screen once dismissed, and a native app-install ad whose views are filled
 * and placed in a frame layout by the loader's listener.
 */
package com.beldenix.caller.sms.name.announcer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.beldenix.caller.sms.name.announcer.services.CallServices;
import com.beldenix.caller.sms.name.announcer.services.SMSServices;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import java.util.ArrayList;

//This activity lets the user choose the speech pitch
public class SpeechPitch extends Activity {


    private SharedPreferences sharedPref;
    private SharedPreferences.Editor prefEditor;
    ListView listView;
    TextView tvPitch;

    /**
     * Created with its unit id in onCreate; onBackPressed shows it only if it reports loaded.
     */
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speech_pitch);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(this.getResources().getString(R.string.adid));
        requestNewInterstitial();

        loadNativeAd();

        sharedPref = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        tvPitch = findViewById(R.id.textView1);
        // Shows the saved label, or the normal string when no pitch was ever chosen.
        tvPitch.setText(sharedPref.getString("pitchName",  getResources().getString(R.string.normal)));
        listView = findViewById(R.id.listView1);

        // Order fixes the meaning of each position: chooseSpeechPitch maps index 0 to the lowest
        // pitch and 6 to the highest, so adding or moving entries needs the matching change there.
        final ArrayList<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.vlow));
        list.add(getResources().getString(R.string.lower));
        list.add(getResources().getString(R.string.low));
        list.add(getResources().getString(R.string.normal));
        list.add(getResources().getString(R.string.high));
        list.add(getResources().getString(R.string.higher));
        list.add(getResources().getString(R.string.vhigh));

        // Each row inflates text_view_layout and puts the string into its my_text view.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.text_view_layout, R.id.my_text, list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Both services are stopped before the new pitch is written; nothing in this
                // activity starts them again.
                stopService(new Intent(SpeechPitch.this, SMSServices.class));
                stopService(new Intent(SpeechPitch.this, CallServices.class));

                chooseSpeechPitch(position);
            }});

    }


    /**
     * Binds the ad's assets to the child views of adView. The casts expect a TextView for headline
     * and body, a Button for the call to action, an ImageView for the icon and a RatingBar for
     * stars. Views are registered before setNativeAd is called last, which hands the filled view
     * to the ad.
     */
    private void populateAppInstallAdView(NativeAppInstallAd nativeAppInstallAd,
                                          NativeAppInstallAdView adView) {
        VideoController vc = nativeAppInstallAd.getVideoController();

        // The video end callback only defers to the default behaviour.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {

                super.onVideoEnd();
            }
        });

        // Some assets are guaranteed to be in every NativeAppInstallAd.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        ((TextView) adView.getHeadlineView()).setText(nativeAppInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAppInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAppInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        MediaView mediaView = adView.findViewById(R.id.appinstall_media);
        ImageView mainImageView = adView.findViewById(R.id.appinstall_image);

        // Apps can check the VideoController's hasVideoContent property to determine if the
        // NativeAppInstallAd has a video asset.
        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            // At least one image is guaranteed.
            try {
                // A missing or failing image is swallowed, leaving the image view empty.
                mainImageView.setImageDrawable(nativeAppInstallAd.getImages().get(0).getDrawable());

            } catch (Exception localException) {

            }
        }

        // The price view is dropped from the layout when the ad has no price.
        if (nativeAppInstallAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getPriceView()).setText(nativeAppInstallAd.getPrice());
        }

        ((TextView) adView.getStoreView()).setText(nativeAppInstallAd.getStore());

        if (nativeAppInstallAd.getStarRating() == null) {
            // INVISIBLE rather than GONE keeps the rating bar's space when there is no rating.
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAppInstallAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(nativeAppInstallAd);
    }

    private void loadNativeAd() {

        // Configures a loader for the native_advance unit: app-install ads only, video starting
        // muted, with the placeholder frame hidden on load failure and shown on success.
        AdLoader.Builder builder = new AdLoader.Builder(this,this.getResources().getString(R.string.native_advance));
        final FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder_1);
        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {

                // Inflation or binding errors are swallowed, leaving whatever the frame held
                // before.
                try{
                    NativeAppInstallAdView adView = (NativeAppInstallAdView)
                            getLayoutInflater().inflate(R.layout.ad_app_install_internal_activities, null);
                    populateAppInstallAdView(nativeAppInstallAd, adView);
                    // Clears the frame first so only one ad view is ever inside it.
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }catch (Exception ex){

                }
            }
        });



        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {

                frameLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {

                super.onAdLoaded();
                frameLayout.setVisibility(View.VISIBLE);
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());


    }
    public void requestNewInterstitial() {

        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    //This method sets the speech pitch based on the selected list item
    private void chooseSpeechPitch(int i) {

        // Maps list position to a pitch factor, 0 to 0.3, 1 to 0.4, 2 to 0.8, 3 to 1.0, 4 to 1.3,
        // 5 to 1.6 and 6 to 2.0, together with the matching label string; any other position
        // writes nothing. Example: tapping the fifth row, position 4, saves pitch 1.3 and the high
        // label.
        if (i == 6) {

            prefEditor = sharedPref.edit();
            prefEditor.putFloat("pitch", 2);
            prefEditor.putString("pitchName", getResources().getString(R.string.vhigh));
            // commit writes synchronously, so the getString just after it already returns the new
            // label.
            prefEditor.commit();
            tvPitch.setText(sharedPref.getString("pitchName",  getResources().getString(R.string.normal)));

        } else if (i == 5) {

            prefEditor = sharedPref.edit();
            prefEditor.putFloat("pitch", 1.6f);
            prefEditor.putString("pitchName", getResources().getString(R.string.higher));
            prefEditor.commit();
            tvPitch.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));

        } else if (i == 4) {

            prefEditor = sharedPref.edit();
            prefEditor.putFloat("pitch", 1.3f);
            prefEditor.putString("pitchName", getResources().getString(R.string.high));
            prefEditor.commit();
            tvPitch.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));

        } else if (i == 3) {

            prefEditor = sharedPref.edit();
            prefEditor.putFloat("pitch", 1);
            prefEditor.putString("pitchName", getResources().getString(R.string.normal));
            prefEditor.commit();
            tvPitch.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));

        } else if (i == 2) {

            prefEditor = sharedPref.edit();
            prefEditor.putFloat("pitch", .8f);
            prefEditor.putString("pitchName", getResources().getString(R.string.low));
            prefEditor.commit();
            tvPitch.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));

        } else if (i == 1) {

            prefEditor = sharedPref.edit();
            prefEditor.putFloat("pitch", .4f);
            prefEditor.putString("pitchName", getResources().getString(R.string.lower));
            prefEditor.commit();
            tvPitch.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));

        } else if (i == 0) {
            prefEditor = sharedPref.edit();
            prefEditor.putFloat("pitch", .3f);
            prefEditor.putString("pitchName", getResources().getString(R.string.vlow));
            prefEditor.commit();
            tvPitch.setText(sharedPref.getString("pitchName", getResources().getString(R.string.normal)));
        }
    }

    @Override
    public void onBackPressed() {
        // With a loaded interstitial, back shows the ad and the listener finishes the activity
        // when it is closed; otherwise back behaves normally.
        if (interstitialAd.isLoaded() && interstitialAd !=null) {
            interstitialAd.show();
            interstitialAd.setAdListener(new AdListener() {
                public void onAdClosed() {
                    super.onAdClosed();
                    finish();
                    return;
                }

            });
        } else {
            super.onBackPressed();
        }
    }
}
