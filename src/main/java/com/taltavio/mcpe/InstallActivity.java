/*
 * Runs an install screen that extracts a fixed encrypted source into the game data path, deletes a
 * configured list of files on uninstall, and launches a given package. The body comes from a
 * language-specific or default HTML asset, and a banner chain starts once the shared config JSON
 * loads. Install and uninstall both need storage permission. Each stores itself in retryAction
 * before checking, so a grant re-runs whichever was tapped last. The installing flag blocks
 * overlapping extractions, and installed drives the more-apps prompt on later resumes.
 */
package com.taltavio.mcpe;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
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

public class InstallActivity extends AppCompatActivity {
	/**
	 * Set in install and cleared only by showInstallFailure or showInstallSuccess. While it is
	 * true, another tap on install shows a toast. Uninstall neither reads nor sets it.
	 */
	private boolean installing = false;
	private ProgressDialog progressDialog;
	private JsonLoader configLoader = new JsonLoader();
	/**
	 * Holds the action waiting on a permission answer. It is assigned before the permission check
	 * so it is in place when onRequestPermissionsResult runs. It is never cleared, so a later
	 * grant repeats the last stored action.
	 */
	private RetryAction retryAction;
	/**
	 * Set by a successful install. While it is true, every onResume offers the more-apps prompt,
	 * and only choosing OK there resets it.
	 */
	private boolean installed = false;

	// Ads
	private com.google.android.gms.ads.AdView admobView = null;
	private AdView facebookView = null;
	/**
	 * Each banner view stays null until showAdAt tries its service. It is kept so the lifecycle
	 * methods can pause, resume or destroy it.
	 */
	private BannerView appnextView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install);

		WebView webView = findViewById(R.id.content);

		// The uninstall button starts hidden and is shown only when the shared flag allows it.
		if (MainActivity.showUninstallButton) {
			findViewById(R.id.button_uninstall).setVisibility(View.VISIBLE);
		}

		// One cancelable spinner serves both install and uninstall, which is why each path sets
		// its own message before showing it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.installing));

		try {
			// Lookup order: a language-specific page such as "installfr.html" for a French default
			// locale, then "install.html". With neither present, the web view is hidden and the
			// centring spacers are shown.
			if (Arrays.asList(getResources().getAssets().list("")).contains("install" + Locale.getDefault().getLanguage() + ".html")) {
				try {
					// The asset base URL lets relative references in the page resolve against the
					// app's assets.
					webView.loadDataWithBaseURL("file:///android_asset/", MainActivity.readStream(getAssets().open("install" + Locale.getDefault().getLanguage() + ".html")), "text/html", "UTF-8", null);
				} catch (Exception ex) {
					// A read failure only toasts; the web view stays visible but empty.
					Toast.makeText(this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
					ex.printStackTrace();
				}
			} else if (Arrays.asList(getResources().getAssets().list("")).contains("install.html")) {
				try {
					webView.loadDataWithBaseURL("file:///android_asset/", MainActivity.readStream(getAssets().open("install.html")), "text/html", "UTF-8", null);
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

		// Banners are requested only after this listener fires.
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

		// Also runs on first display, when installed is still false, so the prompt appears only on
		// returns after a successful install.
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
		// The StartApp back hook runs only for a set id other than "0". Finishing happens through
		// the super call regardless.
		if (MainActivity.startAppId != null && !MainActivity.startAppId.equals("0")) {
			StartAppAd.onBackPressed(this);
		}
		super.onBackPressed();
	}

	/**
	 * A failure reading the first entry of the loaded result is only logged, and banners are shown
	 * either way.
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

	/**
	 * Needs both a finished install and a non-empty developer id. OK clears installed before
	 * opening the developer page so the prompt does not return. No leaves it set for the next
	 * resume.
	 */
	private void showMoreAppsDialog() {
		if (!installed) return;
		if (MainActivity.developerId.isEmpty()) return;

		final Activity activity = this;
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.check_more_apps))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						installed = false;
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

	private void showAds() {
		// Both arrays must be non-empty to start. showAdAt stops at the end of the shorter one.
		if (MainActivity.banners.length < 1 || MainActivity.bannerIds.length < 1) return;
		showAdAt(0);
	}

	/**
	 * Each failure callback retries with index + 1. For banners {"appnext","admob"}, an Appnext
	 * error moves to AdMob at index 1, and a second failure reaches index 2 and stops. A name
	 * matching no case ends the chain at that entry.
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
				// Clearing first swaps out any banner left by a failed earlier attempt.
				adContainer.removeAllViews();
				adContainer.addView(admobView);
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice("YOUR_TEST_DEVICE_ID")
						.build();
				admobView.loadAd(adRequest);
				break;
			case "facebook":
				// The view is built with its placement id, attached, given a listener and then
				// loaded, so an error still advances the chain.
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
						// The super call keeps the base listener's handling before moving to the
						// next service.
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
	 * Button handler. The dialog appears only through the not-installed callback. Its positive
	 * button opens the store listing for the same package id that was passed to launchApp.
	 */
	public void launch(View view) {
		final Activity activity = this;
		StoreUtils.launchApp(this, "com.mojang.minecraftpe", new StoreUtils.NotInstalledListener() {
			@Override
			public void onNotInstalled() {
				new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.app_not_installed))
						.setPositiveButton(activity.getString(R.string.install), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								StoreUtils.openMarket(activity, "com.mojang.minecraftpe");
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
		});
	}

	public void install(View view) {
		// Stored before the permission check, so a grant re-enters install with a null view and
		// passes the same checks again.
		retryAction = new RetryAction() {
			@Override
			public void execute() {
				install(null);
			}
		};

		if (!checkStoragePermission()) return;
		if (installing) {
			Toast.makeText(this, getString(R.string.already_installing), Toast.LENGTH_LONG).show();
			return;
		}

		// The flag and spinner are set before extraction starts. The message is reset because
		// uninstall may have left its own text on the shared dialog.
		installing = true;
		progressDialog.setMessage(getString(R.string.installing));
		progressDialog.show();
		// The source string is decrypted with the shared cipher at tap time and extracted into the
		// shared game data path. The two callbacks route to the dialogs below, which both clear
		// the busy flag.
		ZipExtractor.extract(this, MainActivity.getCipher().decrypt("DfOkc6Zx2jlis6TTanQpA54PwAjAoScEFru/ksWS+st3jsSzRq5Xz220Aw8N4XAS6DYk42kl4s2S\n9AZOGvu/HQ=="), MainActivity.gameDataPath, true, new ZipExtractor.ExtractCallback() {
			@Override
			public void onFailure() {
				showInstallFailure();
			}

			@Override
			public void onSuccess() {
				showInstallSuccess();
			}
		});
	}

	private void performUninstall() {
		// Stored before the permission check so a grant repeats the delete rather than an earlier
		// install.
		retryAction = new RetryAction() {
			@Override
			public void execute() {
				performUninstall();
			}
		};

		// No busy flag guards this path; it relies only on the permission check and the spinner.
		if (!checkStoragePermission()) return;

		progressDialog.setMessage(getString(R.string.uninstalling));
		progressDialog.show();

		final Activity activity = this;
		// Deletes the shared uninstall file list asynchronously. The listener only reports
		// completion, with no success or failure detail.
		FileUtils.deleteAsync(MainActivity.uninstallFiles, true, new FileUtils.UninstallListener() {
			@Override
			public void onComplete() {
				// The completion path shows the same dialog no matter what the delete did, unless
				// the screen has been destroyed meanwhile.
				if (activity.isDestroyed()) return;
				progressDialog.dismiss();
				new AlertDialog.Builder(activity)
						.setMessage(activity.getString(R.string.uninstall_complete))
						.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						})
						.show();
			}
		});
	}

	/**
	 * Asks for confirmation first. Only the positive button reaches performUninstall and its
	 * permission check.
	 */
	public void uninstall(View view) {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.uninstall_instructions))
				.setPositiveButton(getString(R.string.uninstall), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						performUninstall();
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
	 * Below API 23 this returns true at once. Otherwise it asks with request code 1 and returns
	 * false, and the caller stops until the answer arrives.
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
			// An empty result array counts as a denial. On a grant, whichever action was stored
			// last runs; if none has been stored yet, nothing runs.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (retryAction != null) {
					retryAction.execute();
				}
			} else {
				Toast.makeText(this, getString(R.string.permission), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Resets the busy flag so the user can retry. The installed flag and the launch button stay as
	 * they were. Nothing is shown once the screen has been destroyed, for example by rotation.
	 */
	private void showInstallFailure() {
		if (isDestroyed()) return;
		installing = false;
		progressDialog.dismiss();
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.install_failure))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.show();
	}

	/**
	 * Reveals the launch button and sets the more-apps flag. Declining the rate prompt leads
	 * straight into the more-apps prompt. Like the failure dialog, nothing is shown once the screen
	 * has been destroyed.
	 */
	private void showInstallSuccess() {
		if (isDestroyed()) return;
		installing = false;
		installed = true;
		progressDialog.dismiss();
		findViewById(R.id.button_launch).setVisibility(View.VISIBLE);
		Toast.makeText(this, getString(R.string.install_success), Toast.LENGTH_LONG).show();

		final Activity activity = this;
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.install_success) + ". " + getString(R.string.want_rate))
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

	/**
	 * A single-method callback that lets install and performUninstall store themselves as the
	 * action to repeat after a permission grant.
	 */
	private interface RetryAction {
		void execute();
	}
}
