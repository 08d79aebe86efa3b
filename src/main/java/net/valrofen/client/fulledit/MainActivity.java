/*
 * Runs the libGDX Client game as an Android activity and connects it to rewarded video ads and the
 * ad consent flow. onCreate sets the release suffix and fullscreen mode, checks the screen size,
 * and requests consent information. It then installs CallBack hooks on Client for the browser,
 * audio permission, restart, store page and ads, builds the game view, and loads the rewarded ad.
 * The consent callbacks fill extras with an npa flag, which loadRewardedAd attaches to each later
 * request. Key and trigger input is forwarded to InputManager.proc. The reward and close callbacks
 * share rewardRestarted so that one ad leads to one restart.
 */
package net.valrofen.client.fulledit;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.surfaceview.FillResolutionStrategy;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.ce.GUI;
import net.ce.I18N;
import net.britenix.CallBack;
import net.valrofen.Client;
import net.valrofen.InitSpot;
import net.valrofen.LoginSpot;
import net.valrofen.util.InputManager;

public class MainActivity extends AndroidApplication implements RewardedVideoAdListener {
	PowerManager.WakeLock wakeLock;
	static Client client;
	public static AndroidApplication activityHandler;
	short[] BUFF;
	/**
	 * Each flag is true while its analog trigger is held past 0.1, so onGenericMotionEvent sends a
	 * single key-down per press instead of one per motion event.
	 */
	boolean triggeredL2 = false;
	boolean triggeredR2 = false;
	// Immersive fullscreen applied
	boolean fullScreenAvailable = false;
	// Consent
	Bundle extras = null;
	ConsentForm form = null;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// L2 and R2 key events are skipped here because trigger presses reach InputManager through
		// the axis values in onGenericMotionEvent. Returning false reports the key as not
		// consumed.
		if ((keyCode != KeyEvent.KEYCODE_BUTTON_L2) && keyCode != KeyEvent.KEYCODE_BUTTON_R2)
			if (InputManager.proc != null)
				InputManager.proc.onKeyUp(keyCode);
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same L2/R2 filtering as onKeyUp, so a trigger never sends two key-downs from both paths.
		if ((keyCode != KeyEvent.KEYCODE_BUTTON_L2) && keyCode != KeyEvent.KEYCODE_BUTTON_R2)
			if (InputManager.proc != null)
				InputManager.proc.onKeyDown(keyCode);
		return false;
	}
	
	@Override 
	public boolean onGenericMotionEvent (MotionEvent event) {
        if(InputManager.proc!=null){
        	 // For example, a first value of 0.5 sends L2 down and sets triggeredL2, a following
        	 // 0.6 sends nothing, and a value of 0.1 or less re-arms the trigger. No key-up is
        	 // ever sent for a trigger.
        	 if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > .1) {
                 if (!triggeredL2) {
                	 InputManager.proc.onKeyDown(KeyEvent.KEYCODE_BUTTON_L2);
                	 triggeredL2=true;
                 }
             } else {
            	 triggeredL2=false;
             }     
        }
        if(InputManager.proc!=null){
	        if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > .1) {
	            if (!triggeredR2) {
	           	 InputManager.proc.onKeyDown(KeyEvent.KEYCODE_BUTTON_R2);
	           	 triggeredR2=true;
	            }
	        } else {
	       	 triggeredR2=false;
	        }
        }
        return false;
	}

	/**
	 * onCreate calls this with an empty path, so Client.sdpath becomes the chosen base directory:
	 * app-specific external storage when it is mounted, otherwise internal storage.
	 */
	private File getAbsoluteFile(String relativePath, Context context) {
		File ret = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// External storage is mounted
			ret = new File(context.getExternalFilesDir(null), relativePath);
		} else {
			// If the external storage is not mounted,
			// access files in the app's internal storage
			ret = new File(context.getFilesDir(), relativePath);
		}
		return ret;
	}
	
	/**
	 * Stays null until onCreate reaches the ad setup. loadRewardedAd returns early while it is
	 * null, for example when consent resolves before that point.
	 */
	RewardedVideoAd mRewardedVideoAd;
	// Set when onRewarded has already restarted for the current ad
	boolean rewardRestarted = false;

	/**
	 * Loads the rewarded ad with whatever consent extras exist at this point. When extras is null,
	 * the request carries no npa flag.
	 */
	private void loadRewardedAd() {
		if (mRewardedVideoAd == null)
			return;
		AdRequest adRequest;
		if (extras!=null)
			adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
		else
			adRequest = new AdRequest.Builder().build();
		mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000", adRequest);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The suffix is appended only when it is missing, so a second onCreate in the same process
		// leaves a release such as "x.fulledit" unchanged.
		Client.edit = ".fulledit";
		if (!Client.release.endsWith(Client.edit))
			Client.release = Client.release + Client.edit;
		// AdRewardRunnable sets this to true when no rewarded ad can be shown; each new activity
		// starts at false.
		Client.selfAd = false;
		final int vApi = Build.VERSION.SDK_INT;
		// TV mode
		UiModeManager uiModeManager = (UiModeManager) this.getSystemService(Context.UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
			GUI.tv = true;
		// GUI.ouya is only detected further down, so this check sees the value it held before this
		// onCreate. Reflection failures are ignored and leave just FLAG_FULLSCREEN set.
		if (!GUI.ouya && !(GUI.tv)) {
			// Fullscreen
			if (vApi >= 19) {
				try {
					final View v = this.getWindow().getDecorView();
					fullScreenAvailable = true;
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					Class.forName("android.view.View").getMethod("setSystemUiVisibility", int.class)
							.invoke(v, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
				} catch (Exception e) {
				}
			}
		}
		// GDPR
		final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		String[] publisherIds = { "pub-0000000000000000" };
		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics include the system bar areas. A size below 480x320 in either dimension,
		// such as 800x300, skips the consent request below, so extras stays null and ads load
		// without the npa flag.
		this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		if (metrics.widthPixels < 480 || metrics.heightPixels < 320) {
			InitSpot.badResolution = true;
		}

		if (!InitSpot.badResolution) {
			consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			    @Override
			    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
					// Outside the EEA, or for other statuses, extras stays null and loads carry no
					// network extras.
					if(consentInformation.isRequestLocationInEeaOrUnknown()) {
				            if (consentStatus == ConsentStatus.UNKNOWN) {
				                // User data is not available. Need to report consent manually.
				            	URL privacyUrl=null;
				            	try {
									privacyUrl = new URL("http://www.game-portal.example/home/privacy.html");
								} catch (MalformedURLException e1) {
									e1.printStackTrace();
								}
			                    // The form is kept in a field so that onConsentFormLoaded can call
			                    // show on the same instance once load completes.
			                    form = new ConsentForm.Builder(MainActivity.this, privacyUrl)
			                        .withListener(new ConsentFormListener() {
			                            @Override
			                            public void onConsentFormLoaded() {
			                                // Consent form loaded successfully.
			                            	form.show();
			                            }

			                            @Override
			                            public void onConsentFormOpened() {
			                                // Consent form was displayed.
			                            }

			                            @Override
			                            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
			                            	// Every close leaves extras non-null. Only a
			                            	// non-personalized choice adds npa=1 and reloads the
			                            	// ad at once; other choices leave an empty bundle that
			                            	// later loads still attach.
			                            	extras = new Bundle();
			                            	if(consentStatus==ConsentStatus.NON_PERSONALIZED) {
			                            		extras.putString("npa", "1");
			                            		loadRewardedAd();
			                            	}
			                            	// restore fullscreen once the form is gone
			                    			try {
			                    				if (vApi >= 19) {
			                    					final View v = getWindow().getDecorView();
			                    					fullScreenAvailable = true;
			                    					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                    							WindowManager.LayoutParams.FLAG_FULLSCREEN);
			                    					Class.forName("android.view.View").getMethod("setSystemUiVisibility", int.class)
			                    							.invoke(v, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			                    									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			                    									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
			                    				} else
			                    					getWindow().getDecorView().setSystemUiVisibility(8);
			                    			} catch (Exception e) {
			                    			}
			                            }

			                            @Override
			                            public void onConsentFormError(String errorDescription) {
			                            	System.out.println("ERRRRROORR"+errorDescription);
			                            }
			                        })
			                        .withPersonalizedAdsOption()
			                        .withNonPersonalizedAdsOption()
			                        .build();
			                    form.load();
			            } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
			            	extras = new Bundle();
			                extras.putString("npa", "1");
			                loadRewardedAd();
			            }
				}
			    }
			
			@Override
			public void onFailedToUpdateConsentInfo(String errorDescription) {
			}
			});
		}
		Client.sdpath = this.getAbsoluteFile("", this);
		// Opens the Client's web address in a browser and then ends the whole process right after
		// starting the intent.
		Client.intent = new CallBack() {
			@Override
			public boolean doWhenEnded() {
				Uri uri = Uri.parse(Client.instance.getWWW());
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
				MainActivity.this.startActivity(intent);
				System.exit(0);
				return false;
			}
		};
		Client.intentPermissionAudio = new CallBack() {
			@Override
			public boolean doWhenEnded() {
				// Returns true only when a request was actually issued, which happens on API 23 or
				// later when RECORD_AUDIO is not yet granted. Request code 1 is used, and this
				// class does not override the permission-result handler.
				boolean ask = false;
				if (Build.VERSION.SDK_INT >= 23) {
					if (ContextCompat.checkSelfPermission(MainActivity.this,android.Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(MainActivity.this,new String[] { android.Manifest.permission.RECORD_AUDIO }, 1);
						ask = true;
					}
				}
				return ask;
			}
		};
		// Sets Client.resume before relaunching the app's launch intent with CLEAR_TOP. Both
		// rewarded-ad callbacks below rely on this hook.
		Client.intentRestart = new CallBack() {
			@Override
			public boolean doWhenEnded() {
				Client.resume = true;
				Intent mStartActivity = MainActivity.this.getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(MainActivity.this.getBaseContext().getPackageName());
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				MainActivity.this.startActivity(mStartActivity);
				return false;
			}
		};
		Client.intentGooglePlay = new CallBack() {
			@Override
			public boolean doWhenEnded() {
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=net.valrofen.client.premium");
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
				MainActivity.this.startActivity(intent);
				System.exit(0);
				return false;
			}
		};

		// Ouya

		try {
			// Build.DEVICE is read through reflection and matched against the three device-name
			// prefixes. Any exception leaves GUI.ouya unchanged.
			Object device = Class.forName("android.os.Build").getDeclaredField("DEVICE").get(null);
			GUI.ouya = device.toString().startsWith("pearlyn") || device.toString().startsWith("ouya")
					|| "cardhu".equals(device);
		} catch (Exception e) {
		}
		Client.dexOutputDirr = this.getDir("dex", 0);
		Client.dexCache = getCacheDir();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		getWindow().setAttributes(params);
		// The Client static hooks and paths are set before the libGDX backend starts, and
		// activityHandler is published only after it.
		super.onCreate(savedInstanceState);
		activityHandler = this;
		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		cfg.resolutionStrategy = new FillResolutionStrategy();
		cfg.touchSleepTime = 0;
		cfg.useAccelerometer = false;
		cfg.useCompass = false;
		cfg.useWakelock = false;
		try {
			Context context = this.getApplicationContext();
			// Below API 21 the Dalvik VM reports a version starting with "1", so a "2" prefix
			// means ART. In that case a toast is shown and LoginSpot.shutdown is set, but setup
			// still continues.
			boolean dalvik = vApi < 21;
			String vmVersion = System.getProperty("java.vm.version");
			if (dalvik && vmVersion != null && vmVersion.startsWith("2")) {
				// ART runtime enabled on an old Android version
				Toast toast = Toast.makeText(context,
						I18N.isFR() ? "Valrofen nécessite l'activation de la JVM Dalvik sur Android 4.4 ou versions antérieures du système"
								: (I18N.isES() ? "Valrofen necesita el activación de la JVM Dalvik sobre Android 4.4 o versiónes anterior del sistema"
								: "Valrofen require Dalvik JVM enabled on Android 4.4 or previous versions of the OS"),
						Toast.LENGTH_LONG);
				toast.show();
				toast.setGravity(Gravity.CENTER, 0, 0);
				LoginSpot.shutdown = true;
			}
			// permitAll turns off StrictMode checks on this thread, so disk and network work on
			// the UI thread is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			GUI.android = true;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			PowerManager pw = (PowerManager) getSystemService(Context.POWER_SERVICE);
			RelativeLayout layout = new RelativeLayout(this);
			// The Client is sized from the real display metrics measured earlier, which include
			// system bar areas.
			client = new Client(metrics.widthPixels, metrics.heightPixels);
			View gameView = initializeForView(client, cfg);
			MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
			mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
			// The listener is attached before the first load so that load and reward events reach
			// this activity's callbacks.
			mRewardedVideoAd.setRewardedVideoAdListener(this);
			layout.addView(gameView);
			loadRewardedAd();
			// Posts the show-or-fallback decision to the UI thread, whichever thread invokes adCB.
			Client.adCB=new CallBack() {
    			@Override
    			public boolean doWhenEnded() {
    				runOnUiThread(new AdRewardRunnable(MainActivity.this));
    				return false;
    			}
			};
			this.setContentView(layout);
			wakeLock = pw.newWakeLock(6, "Valrofen");
		} catch (Exception e) {
			e.printStackTrace();
			Gdx.app.exit();
		}
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * digits, padding single-digit bytes (0x0a gives "a", then "0a"). Returns an empty string if
	 * MD5 is unavailable.
	 */
	public final static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();
			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Despite the method name, this reads the system navigation_bar_height dimension in pixels. It
	 * returns 0 when the identifier lookup finds no resource.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	protected void onStop() {
		// Pause and disconnect also ran in onPause.
		Client.instance.pause();
		Client.instance.socialPlug.disco();
		super.onStop();
	}

	/**
	 * Left empty so the back key does not finish the activity. The key still reaches InputManager
	 * through onKeyDown.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onPause() {
		Client.instance.pause();
		Client.instance.socialPlug.disco();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The Client is disposed before the backend tears down its own state in super.onDestroy.
		Client.instance.dispose();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRewarded(RewardItem item) {
		// The pending kind becomes the granted reward, and the kind resets to 1 for the next ad;
		// for example, rewardKind 3 gives reward 3 and rewardKind 1.
		Client.reward=Client.rewardKind;
		Client.rewardKind=1;
		rewardRestarted = true;
		Client.intentRestart.doWhenEnded();
	}

	@Override
	public void onRewardedVideoAdLeftApplication() {}
	@Override
	public void onRewardedVideoAdClosed() {
		// A close restarts unless onRewarded already did.
		if (rewardRestarted)
			rewardRestarted = false;
		else
			Client.intentRestart.doWhenEnded();
	}
	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {}
	@Override
	public void onRewardedVideoAdLoaded() {}
	@Override
	public void onRewardedVideoAdOpened() {}
	@Override
	public void onRewardedVideoStarted() {}
	@Override
	public void onRewardedVideoCompleted() {}
}
