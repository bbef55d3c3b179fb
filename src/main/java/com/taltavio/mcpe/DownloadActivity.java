/*
 * Shows a download screen whose body is an HTML asset picked by device language, or plain centred
 * buttons when no asset fits. Once the shared config JSON loads, it starts a banner chain. The
 * download button checks storage permission, decrypts a fixed link and hands a DownloadManager
 * request to RxDownloader. The result comes back on the main thread to the success or failure
 * dialog. Two flags join these paths: downloading blocks a second start while one runs, and
 * downloaded makes each later onResume offer the more-apps prompt.
 */
package com.taltavio.mcpe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.esafirm.rxdownloader.RxDownloader;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.taltavio.mcpe.girlfriend.R;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class DownloadActivity extends AppCompatActivity {
	/**
	 * Set in startDownload and cleared only by the success or failure dialog, so while it is true
	 * a tap on the button shows a toast instead of queuing a second request.
	 */
	private boolean downloading = false;
	private ProgressDialog progressDialog;
	private JsonLoader configLoader = new JsonLoader();
	/**
	 * Set by the success dialog. While it is true, every onResume shows the more-apps prompt. Only
	 * choosing OK there clears it, so declining keeps the prompt coming back on later resumes.
	 */
	private boolean downloaded = false;

	// Ads
	private com.google.android.gms.ads.AdView admobView = null;
	/**
	 * Like the AdMob view above, each banner view stays null until showAdAt tries its service. It
	 * is kept so the lifecycle methods can pause, resume or destroy whichever one was created.
	 */
	private AdView facebookView = null;
	private BannerView appnextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		
		WebView webView = findViewById(R.id.content);

		// The spinner is cancelable, so back can hide it. The download keeps running, and the busy
		// flag stays set until the subscriber gets a result.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.downloading));

		try {
			// Looks up assets in order: first a language-specific page, for example
			// "downloadde.html" when the default locale language is "de". Then it tries
			// "download.html". Failing both, it hides the web view and shows the two centring
			// spacers.
			if (Arrays.asList(getResources().getAssets().list("")).contains("download" + Locale.getDefault().getLanguage() + ".html")) {
				try {
					// The asset base URL lets relative links and images in the HTML resolve
					// against the app's assets.
					webView.loadDataWithBaseURL("file:///android_asset/", MainActivity.readStream(getAssets().open("download" + Locale.getDefault().getLanguage() + ".html")), "text/html", "UTF-8", null);
				} catch (Exception ex) {
					// If reading the page fails, only a toast appears and the web view stays
					// visible but empty. The centring spacers are not shown on this path.
					Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
					ex.printStackTrace();
				}
			} else if (Arrays.asList(getResources().getAssets().list("")).contains("download.html")) {
				try {
					webView.loadDataWithBaseURL("file:///android_asset/", MainActivity.readStream(getAssets().open("download.html")), "text/html", "UTF-8", null);
				} catch (Exception ex) {
					Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
					ex.printStackTrace();
				}
			} else {
				webView.setVisibility(View.GONE);
				findViewById(R.id.buttons_centering_top).setVisibility(View.VISIBLE);
				findViewById(R.id.buttons_centering_bottom).setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			webView.setVisibility(View.GONE);
			findViewById(R.id.buttons_centering_top).setVisibility(View.VISIBLE);
			findViewById(R.id.buttons_centering_bottom).setVisibility(View.VISIBLE);
		}

		// Ads wait for this listener, so no banner is requested before the config JSON has loaded.
		configLoader.loadJson(MainActivity.getConfigJson(), new JsonLoader.LoadListener() {
			@Override
			public void onLoaded() {
				loadConfig();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (admobView != null) {
			admobView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (admobView != null) {
			admobView.resume();
		}

		// onResume also runs on first display, but downloaded is false then, so the prompt only
		// appears when returning after a success, for example from the store.
		showMoreAppsDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (admobView != null) {
			admobView.destroy();
		}
		if (facebookView != null) {
			facebookView.destroy();
		}
		if (appnextView != null) {
			appnextView.destroy();
		}
	}

	@Override
	public void onBackPressed() {
		// The StartApp back-press hook runs only when an id is set and is not "0". The super call
		// still finishes the screen either way.
		if (MainActivity.startAppId != null && !MainActivity.startAppId.equals("0")) {
			StartAppAd.onBackPressed(this);
		}
		super.onBackPressed();
	}

	/**
	 * Any failure reading the first entry of the loaded result is only logged. showAds runs either
	 * way.
	 */
	private void loadConfig() {
		JSONObject config = new JSONObject();
		try {
			config = configLoader.getResult().getJSONObject(0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		showAds();
	}

	private void showAds() {
		// Both arrays must have at least one entry. showAdAt also checks the index against each,
		// so the chain never runs past the shorter array. For example, two services with one id
		// tries only the first service.
		if (MainActivity.banners.length < 1 || MainActivity.bannerIds.length < 1) return;
		showAdAt(0);
	}

	/**
	 * Fallback chain: each service's failure callback calls this with index + 1. For banners
	 * {"facebook","admob"}, a failed Facebook load tries AdMob at index 1. If that fails too,
	 * index 2 is out of range and nothing more is tried. A service name matching no case ends the
	 * chain there without trying later entries.
	 */
	private void showAdAt(final int index) {
		if (index >= MainActivity.banners.length) return;
		if (index >= MainActivity.bannerIds.length) return;
		String bannerService = MainActivity.banners[index];
		ViewGroup adContainer = findViewById(R.id.ad);
		switch (bannerService) {
			case "admob":
				admobView = new com.google.android.gms.ads.AdView(this);
				admobView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
				admobView.setAdUnitId(MainActivity.bannerIds[index]);
				admobView.setAdListener(new com.google.android.gms.ads.AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						showAdAt(index + 1);
					}

					@Override
					public void onAdClosed() {

					}

					@Override
					public void onAdLoaded() {

					}
				});
				// Clearing the container first means the new banner replaces a failed earlier one
				// instead of stacking below it.
				adContainer.removeAllViews();
				adContainer.addView(admobView);
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice("YOUR_TEST_DEVICE_ID")
						.build();
				admobView.loadAd(adRequest);
				break;
			case "facebook":
				// The placement id goes into the constructor. The view is attached and its
				// listener set before loadAd, so an error can still move the chain on.
				facebookView = new AdView(this, MainActivity.bannerIds[index], AdSize.BANNER_HEIGHT_50);
				adContainer.removeAllViews();
				adContainer.addView(facebookView);
				facebookView.setAdListener(new AdListener() {
					@Override
					public void onError(Ad ad, AdError adError) {
						showAdAt(index + 1);
					}

					@Override
					public void onAdLoaded(Ad ad) {

					}

					@Override
					public void onAdClicked(Ad ad) {

					}

					@Override
					public void onLoggingImpression(Ad ad) {

					}
				});
				facebookView.loadAd();
				break;
			case "appnext":
				appnextView = new BannerView(this);
				appnextView.setPlacementId(MainActivity.bannerIds[index]);
				appnextView.setBannerSize(BannerSize.BANNER);
				appnextView.setBannerListener(new BannerListener() {
					@Override
					public void onError(AppnextError appnextError) {
						// The super calls keep the base listener's own handling before the chain
						// moves to the next service.
						super.onError(appnextError);
						showAdAt(index + 1);
					}

					@Override
					public void onAdLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {
						super.onAdLoaded(s, appnextAdCreativeType);
					}

					@Override
					public void adImpression() {
						super.adImpression();
					}

					@Override
					public void onAdClicked() {
						super.onAdClicked();
					}
				});
				adContainer.removeAllViews();
				adContainer.addView(appnextView);
				appnextView.loadAd(new BannerAdRequest());
				break;
		}
	}

	/**
	 * Runs only after a successful download and only when a developer id is set. OK clears
	 * downloaded before opening the developer page, so returning from the store does not show the
	 * prompt again. No leaves the flag set.
	 */
	private void showMoreAppsDialog() {
		if (!downloaded) return;
		if (MainActivity.developerId.isEmpty()) return;

		// Captured because inside the anonymous listeners this refers to the listener, not the
		// screen.
		final Activity activity = this;
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.check_more_apps))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						downloaded = false;
						StoreUtils.openDeveloperPage(activity, MainActivity.developerId);
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.show();
	}

	/**
	 * Wired as a button handler; onRequestPermissionsResult calls it again with null. The
	 * permission check comes first, so a tap without permission only asks. The real start happens
	 * on the retry after a grant, and then the busy check applies.
	 */
	public void download(View view) {
		if (!checkStoragePermission()) return;
		if (downloading) {
			Toast.makeText(this, getString(R.string.already_downloading), Toast.LENGTH_LONG).show();
			return;
		}

		String link = MainActivity.getCipher().decrypt("DfOkc6Zx2jlis6TTanQpA54PwAjAoScEFru/ksWS+st3jsSzRq5Xz220Aw8N4XAS6DYk42kl4s2S\n9AZOGvu/HQ==");
		// guessFileName builds the saved name from the URL, using the zip MIME type as its hint.
		startDownload(link, URLUtil.guessFileName(link, null, "application/zip"));
	}

	/**
	 * Below API 23 storage permission is granted at install time. Otherwise it asks with request
	 * code 1 and returns false, and the answer arrives later in onRequestPermissionsResult.
	 */
	private boolean checkStoragePermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1) {
			// An empty result array, as when the request is interrupted, counts as a denial and
			// shows the permission toast.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				download(null);
			} else {
				Toast.makeText(this, getString(R.string.permission), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void startDownload(String link, String fileName) {
		// The flag is set and the spinner shown before queuing, so a second tap during the request
		// is rejected. The file lands in the public Downloads folder under fileName, and the
		// system notification stays after completion.
		downloading = true;
		progressDialog.show();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link))
				.setDescription(getString(R.string.downloading))
				.setMimeType("application/zip")
				.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
				.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		// observeOn moves the callbacks to the main thread so the dialogs can touch views. onNext
		// is ignored; only completion or error ends the spinner.
		RxDownloader.getInstance(this).download(request)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<String>() {
					@Override
					public void onNext(String s) {

					}

					@Override
					public void onCompleted() {
						showSuccessDialog();
					}

					@Override
					public void onError(Throwable throwable) {
						showFailureDialog();
					}
				});
	}

	/**
	 * Resets the running flag so the user can retry. The downloaded flag is left unchanged. Nothing
	 * is shown once the screen has been destroyed, for example by rotation or leaving it.
	 */
	private void showFailureDialog() {
		if (isDestroyed()) return;
		downloading = false;
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.download_failure))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.show();
	}

	/**
	 * Marks the download as done. Declining the rate prompt chains straight into the more-apps
	 * prompt. Like the failure dialog, nothing is shown once the screen has been destroyed.
	 */
	private void showSuccessDialog() {
		if (isDestroyed()) return;
		downloading = false;
		downloaded = true;
		progressDialog.dismiss();
		Toast.makeText(this, getString(R.string.download_success), Toast.LENGTH_LONG).show();

		final Activity activity = this;
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.download_success) + ". " + getString(R.string.want_rate))
				.setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						StoreUtils.openMarket(activity, getPackageName());
						dialogInterface.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						showMoreAppsDialog();
					}
				})
				.show();
	}
}
