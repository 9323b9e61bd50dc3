/*
 * Launch activity that initialises the YUUISDK, shows its account login and then loads the game
 * into the layout's WebView. Login starts half a second after onCreate, posted to the main looper.
 * A successful login builds the game URL from the SDK's play URL plus the user id and hands it to
 * GameMain. A failed login schedules the login UI again, so it repeats until it succeeds. Activity
 * results, resume and destroy are forwarded to the SDK.
 */
package io.ionic.prog6356c4ded114e13ae33e0099;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;

import com.dorroria.ui.LoginEvent.LoginAccountCallback;
import com.dorroria.ui.YUUISDK;
import com.dorroria.ui.twutils.ShenyuUtils;

public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or Android throws an
		// AndroidRuntimeException.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		initSDK();
		enter();
	}

	/**
	 * enter game
	 */
	public void enter() {
		showLoginUI();
	}

    /**
     * enter game by userid
     *
     * @param userId
     */
	public void enterGame(String userId) {
		WebView webview = findViewById(R.id.game);
		GameMain main = new GameMain(webview, this);
		// For example, userId 42 appends "?userId=42" to the play URL; the id is appended without
		// URL encoding.
		String gameUrl = ShenyuUtils.shenTWInstance().GAMEURLPLAY + "?userId=" + userId;
		ShenyuUtils.LogUIUtils.e("url==" + gameUrl);
		main.initView(gameUrl);
	}


	/**
	 * start login
	 */
	public void LoginUI() {
		YUUISDK.instanceShenyuSDK().startLoginAccountUI(this, new LoginAccountCallback() {
			@Override
			public void ShenyuSuccess(final String uid) {
				ShenyuUtils.LogUIUtils.d("uid===" + uid);
				// Posted to the UI thread because enterGame creates and configures a WebView,
				// which Android requires on that thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						enterGame(uid);
					}
				});
			}

			@Override
			public void Fail() {
				showLoginUI();
			}
		});
	}


	public void showLoginUI() {
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			LoginUI();
		}, 500);
	}

	/**
	 * initialize SDK
	 */
	public void initSDK() {
		YUUISDK.initShenTwSDK(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		YUUISDK.instanceShenyuSDK().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ShenyuUtils.LogUIUtils.e("onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();
		ShenyuUtils.LogUIUtils.e("onResume");
		YUUISDK.instanceShenyuSDK().onResume();
	}

	@Override
	protected void onDestroy() {
		// The SDK is released before the activity's own teardown in super.onDestroy.
		YUUISDK.instanceShenyuSDK().onDestroy();
		super.onDestroy();
	}
}
