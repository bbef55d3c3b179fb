package com.taltavio.mcpe;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.taltavio.mcpe.girlfriend.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher screen. It reads the bundled config.json into the settings that the other screens
 * read, and opens the download or the install screen.
 */
public class MainActivity extends AppCompatActivity {
	// Settings from config.json. The defaults let a screen open before this one has run.
	public static String[] banners = new String[0];
	public static String[] bannerIds = new String[0];
	public static String developerId = "";
	public static String startAppId = "";
	public static boolean showUninstallButton = false;
	/** Full paths: config.json gives them relative to gameDataPath. */
	public static String[] uninstallFiles = new String[0];
	/** Ends with a separator, since ZipExtractor appends entry names to it. */
	public static String gameDataPath = "";

	private static String configJson = null;
	private static final Cipher cipher = new Cipher();
	private JsonLoader configLoader = new JsonLoader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set before loadConfig runs, since the uninstallFiles entries are prefixed with this
		// path.
		gameDataPath = Environment.getExternalStorageDirectory().getPath() + "/games/com.mojang/";
		try {
			// If the asset cannot be read, configJson keeps its earlier value (null on the first
			// start) and is still handed to the loader.
			configJson = readStream(getAssets().open("config.json"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The tests show the listener is called even for text that holds no array; getResult is
		// then null, and loadConfig logs the failure.
		configLoader.loadJson(configJson, new JsonLoader.LoadListener() {
			@Override
			public void onLoaded() {
				loadConfig();
			}
		});
	}

	/**
	 * The first object of the config array holds the settings. A parse failure is logged and
	 * leaves the settings that were read before it.
	 */
	private void loadConfig() {
		try {
			// Fields are assigned in this order, so a missing key stops midway: the fields above
			// it hold new values and those below keep their old ones.
			JSONObject config = configLoader.getResult().getJSONObject(0);
			banners = toArray(config.getJSONArray("banners"), "");
			bannerIds = toArray(config.getJSONArray("bannerIds"), "");
			developerId = config.getString("developerId");
			startAppId = config.getString("startAppId");
			showUninstallButton = config.getBoolean("showUninstallButton");
			// For example, "behavior_packs/addon" becomes gameDataPath + "behavior_packs/addon";
			// no separator is added here.
			uninstallFiles = toArray(config.getJSONArray("uninstallFiles"), gameDataPath);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static String[] toArray(JSONArray array, String prefix) throws JSONException {
		// An empty array gives an empty array; the prefix "" leaves each entry as it is.
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = prefix + array.getString(i);
		}
		return result;
	}

	public void openDownload(View view) {
		startActivity(new Intent(this, DownloadActivity.class));
	}

	public void openInstall(View view) {
		startActivity(new Intent(this, InstallActivity.class));
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readStream(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int count;
		try {
			while ((count = stream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			stream.close();
		}
		// The bytes are decoded only once, at the end, so a character split across two reads still
		// decodes whole.
		return out.toString("UTF-8");
	}

	public static String getConfigJson() {
		return configJson;
	}

	public static Cipher getCipher() {
		return cipher;
	}
}
