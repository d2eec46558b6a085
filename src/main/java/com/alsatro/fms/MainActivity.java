/*
 * Hosts the app's main WebView. onCreate starts a background service, may hand off to an in-app
 * upgrade, configures the WebView's download, dialog, file-chooser and navigation hooks, then
 * loads the site for the stored domain and token. After each page load the site's cookies are
 * saved to config, and their "nav" and "appearance" values rebuild a bottom tab grid whose taps
 * reload the WebView. A static Handler lets other classes reach the live instance through
 * notifyUI, to clear the cache, count timer ticks, force a login or finish a download or share.
 * Permission requests and photo or file picks share the fields mPermissionUtil, the two upload
 * callbacks and mImageUri, so only the latest request of each kind is tracked.
 */
package com.alsatro.fms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {
    /**
     * Href of the last tapped nav tab; NavAdapter colours the tab with the same href as selected.
     * It starts empty, so no tab is highlighted before the first tap.
     */
    String mLastNav = "";
    /**
     * Values of the stored "appearance" setting; updateNavButton treats any other value, including
     * an empty one, as dark.
     */
    final String Nav_Appearance_Dark="1";//默认
    final String Nav_Appearance_Light="2";
//-------------------------------------------
	private static final String TAG = MainActivity.class.getSimpleName();
	WebView mWebView;
	/**
	 * Set in onCreate and read through getInstance by the static handler, so messages always act
	 * on the most recently created activity.
	 */
	private static MainActivity mInstance;
	String mWebViewUserAgent;
	//webview缓存目录-----start
	private static final String APP_CACHE_DIRNAME = "/data/data/fms/cache/webviewCache";
	//----------end
	List<NavigationBody> mNavigationList = new ArrayList<NavigationBody>();
    //-------------------------------//
    GridView mNavGridView = null;
    LinearLayout mBottomTab =null;
    NavAdapter mNavAdapter = null;
    WebChromeClient mWebChromeClient = null;

	/**
	 * Message codes that notifyUI callers pass as id; handleMessage switches on them.
	 */
	static final int MSG_openLoginPage = 3;
	static final int MSG_downloadFinish = 4;
	static final int MSG_ShareFile = 5;
	static final int MSG_onTimer =2;
	static final int MSG_onWebVerChange =1;
	/**
	 * Shared by all instances and created once in the static initializer below; UpdateTool also
	 * receives it from onCreate.
	 */
	public static Handler mHandler=null;
    //--------------------------//
	public static void notifyUI(int id,Object pdata){
		// Does nothing while the handler is null; otherwise the data travels as msg.obj in a
		// pooled Message.
		if(mHandler!=null){
			Message msg = Message.obtain();
			msg.what = id;
			msg.obj = pdata;
			mHandler.sendMessage(msg);
		}
	}
	//------------------------------//
	static{
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_onWebVerChange:
						{
							MainActivity.getInstance().onWebVerChange();
						}
						break;
					case MSG_onTimer:
						{
							MainActivity.getInstance().onTimer();
						}
						break;
					case MSG_openLoginPage:
						MainActivity.getInstance().openLoginPage();
						break;
					case MSG_downloadFinish:
						// msg.obj must be a HashMap<String, String> holding the keys
						// "downloadFilePath" and "fileType"; the cast is unchecked.
						HashMap<String, String> data_downloadFinish = (HashMap<String, String>) msg.obj;
						String filePath = data_downloadFinish.get("downloadFilePath");
						String fileType = data_downloadFinish.get("fileType");
						DownloadUtility.downloadFinish(filePath, fileType);
						break;
					case MSG_ShareFile:
						// For sharing, the map's keys are "filePath" and "fileType" instead.
						HashMap<String, String> data_ShareFile = (HashMap<String, String>) msg.obj;
						String _filePath = data_ShareFile.get("filePath");
						String _fileType = data_ShareFile.get("fileType");

						DownloadUtility.shareFile(MainActivity.getInstance(), _filePath, _fileType);
						break;
				}
				// Returning false lets Handler go on to its own handleMessage, which does nothing
				// on a plain Handler.
				return false;
			}
		});

	}
    //------------------------------//

    public void getFCMToken(){

		// Asks Firebase asynchronously for this device's registration token; a failure is only
		// logged, a success is passed to Utility.updateDeviceToken, the same call clearToken makes
		// with an empty string.
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							Log.e(TAG, "Fetching FCM registration token failed", task.getException());
							return;
						}

						// Get the FCM registration token
						String token = task.getResult();

						Log.e(TAG, "FCMToken received");
						Utility.updateDeviceToken(token,getApplication());
					}
				});

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before anything else so handler messages routed through getInstance reach this
		// activity.
		mInstance = this;
		// Android only accepts window features requested before setContentView, so this order must
		// stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		setContentView(R.layout.activity_main);

        //启动service,检测 在线时间
        startService(new Intent(this, FMSService.class));

        //---------------------------------------------------------//
        // 检测并下载APK
        UpdateTool updateTool = new UpdateTool(this,mHandler);
        // When an update is found and upgradeNow returns true, onCreate stops here: no WebView,
        // listener or nav grid is set up, and mWebView stays null.
        if(updateTool.checkUpdate()) {
            if (updateTool.upgradeNow())
                return;
        }
//----------------------------------------------------------------
        mNavGridView = findViewById(R.id.nav_list);
        //---------------------
		mBottomTab= findViewById(R.id.id_bottom_tab);
		// Hidden until updateNavButton finds a stored nav list with at least one entry.
		mBottomTab.setVisibility(View.GONE);
		// Runs before the WebView is set up, so a nav list saved by an earlier session appears at
		// once.
		updateNavButton();
		//-------------------------//
		mWebView = findViewById(R.id.webView);
			WebSettings webSettings = mWebView.getSettings();
				webSettings.setJavaScriptEnabled(true);

				webSettings.setSavePassword(false);
				webSettings.setSaveFormData(false);
				webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

				// The database path is the fixed string APP_CACHE_DIRNAME; onWebVerChange deletes
				// a directory built from the same constant placed under getFilesDir.
				webSettings.setDatabasePath(APP_CACHE_DIRNAME);
				webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
				webSettings.setDomStorageEnabled(true);//适应页面存储需求
				webSettings.setDatabaseEnabled(true);

				// The WebView's default user agent is saved under "webViewUserAgent" for code that
				// makes its own requests.
				mWebViewUserAgent = webSettings.getUserAgentString();
				FunTool.writeConfig(getApplication(),"webViewUserAgent",mWebViewUserAgent);

			getFCMToken();


		//----------------------------------------------
			mWebView.addJavascriptInterface(new BlobUtility(), BlobUtility.JS_NAME);
			// The file name and extension come from the Content-Disposition header; blob URLs go
			// through page JavaScript, all others to DownloadUtility.
			mWebView.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(final String url,
											String userAgent,
											String contentDisposition,
											final String mimetype,
											long contentLength) {
					Log.d(TAG, "onDownloadStart: ---url: " + url);
					Log.d(TAG, "onDownloadStart: ---userAgent: " + userAgent);
					Log.d(TAG, "onDownloadStart: ---contentDisposition: " + contentDisposition);
					Log.d(TAG, "onDownloadStart: ---mimetype: " + mimetype);
					Log.d(TAG, "onDownloadStart: ---contentLength: " + contentLength);


					// Example: attachment; filename="report.pdf" gives group(1) "report.pdf" with
					// quotes, the two replaceAll calls strip them to report.pdf, and \.(.*)$ then
					// yields "pdf"; for "a.tar.gz" it yields "tar.gz", since the match starts at
					// the first dot.
					Pattern pattern = Pattern.compile("filename=(.+)");
					Matcher matcher = pattern.matcher(contentDisposition);
					// Both stay empty when the header has no filename= part and are passed on that
					// way.
					String fileName = "";
					String fType="";
					while (matcher.find()) {
						fileName = matcher.group(1);
						fileName = fileName.replaceAll("(^\")", "").replaceAll("(\"$)", "");
						Log.d(TAG, "fileName:  " + fileName);

						Pattern pattern2 = Pattern.compile("\\.(.*)$");
						Matcher matcher2 = pattern2.matcher(fileName);
						while (matcher2.find()) {
							fType = matcher2.group(1);
							Log.d(TAG, "fileType2:  " + fType);
						}
					}

					// A blob URL only resolves inside the page, so BlobUtility's script is run
					// there with loadUrl, where the interface registered above under JS_NAME is
					// reachable; an empty script string means nothing is run.
					if (url.startsWith("blob")) {
						Log.d(TAG, "onDownloadStart: blob  " + "return; ");
						try {
							// From Android 10 the script runs at once; on older versions storage
							// read and write permission is requested first and the script runs
							// only if it is granted.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
								String jsString = BlobUtility.getDownloadJs(url);
								if(!"".equals(jsString))
									mWebView.loadUrl(jsString);
							}else{
								// Replaces mPermissionUtil, the object onRequestPermissionsResult
								// forwards to, so only this latest request receives the answer.
								mPermissionUtil = new PermissionUtil(MainActivity.this,  new PermissionUtil.Callback() {
									/**
									 * @param tag 是否授权成功
									 * @param grantResults
									 */
									@Override
									public void requestPermissionResult(Boolean tag, List<String> grantResults) {
										if (tag) {
											String jsString = BlobUtility.getDownloadJs(url);
											if(!"".equals(jsString))
												mWebView.loadUrl(jsString);
										} else {
                            				Toast.makeText(MainActivity.this, "Permission Denied.", Toast.LENGTH_SHORT).show();
										}
									}
								});
								mPermissionUtil.initPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
										FMSApplication.requestCode_permissions);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						try{
							DownloadUtility.downloadFile(MainActivity.this, url, fileName, fType, mimetype);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
        //-----------------chrome--------------------------------//
        mWebChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page console output is logged at error level before deferring to the default
                // handling.
                Log.e(TAG, "consoleMessage : " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(MainActivity.this)
						.setMessage(message)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}
						)
						.setCancelable(false)
						.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(MainActivity.this)
						.setMessage(message)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}
						)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								result.cancel();
							}
						})
						.setCancelable(false)
						.show();

				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {

				LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
				final View promptView = inflater.inflate(R.layout.prompt_view, null);

				TextView text = promptView.findViewById(R.id.text);
				text.setText(message);
				EditText editText = promptView.findViewById(R.id.edit);
				editText.setText(defaultValue);
				new AlertDialog.Builder(MainActivity.this)
						.setView(promptView)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										String value = ((EditText) promptView.findViewById(R.id.edit)).getText().toString();
										result.confirm(value);
									}
								}
						)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								result.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						})
						.show();

				return true;
			}



            /**
             *
             * 5.0+在重写了 WebChromeClient 的 onShowFileChooser 方法后，
             * 该方法已经让系统不再调用{@link #openFileChooser(ValueCallback<Uri> uploadMsg)}
             *
             */
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.e(TAG, "onShowFileChooser()");
                mUploadCallbackAboveL = filePathCallback;
                String[] types = fileChooserParams.getAcceptTypes();
                if(types.length > 0){
					if(types[0].contains("image")){
						mPermissionUtil = new PermissionUtil(MainActivity.this,  new PermissionUtil.Callback() {
							/**
							 * @param tag 是否授权成功
							 * @param grantResults
							 */
							@Override
							public void requestPermissionResult(Boolean tag, List<String> grantResults) {
								if (tag) {

									takePhoto();
								} else {
									// On denial the page gets null, which closes its chooser
									// without a file.
									mUploadCallbackAboveL.onReceiveValue(null);
									Toast.makeText(MainActivity.this, "Permission Denied.", Toast.LENGTH_SHORT).show();
								}
							}
						});
						mPermissionUtil.initPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
								FMSApplication.requestCode_permissions);

					}
					else{

						mPermissionUtil = new PermissionUtil(MainActivity.this,  new PermissionUtil.Callback() {
							/**
							 * @param tag 是否授权成功
							 * @param grantResults
							 */
							@Override
							public void requestPermissionResult(Boolean tag, List<String> grantResults) {
								if (tag) {
									takeFile();
								} else {
									mUploadCallbackAboveL.onReceiveValue(null);
									Toast.makeText(MainActivity.this, "Permission Denied", Toast.LENGTH_SHORT).show();
								}
							}
						});
						mPermissionUtil.initPermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, FMSApplication.requestCode_permissions);
					}
                }
                return true;
            }



            // The single-URI entry point; whatever acceptType the overloads below receive, it
            // always takes the photo route, and its result is delivered by chooseBelow.
            private void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Log.e(TAG, "openFileChooser() openFileChooser-1");
                mUploadCallbackBelow = uploadMsg;

				takePhoto();

            }

            // Both overloads forward to the one-argument form, logging the parameters they drop.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Log.e(TAG, "openFileChooser() openFileChooser-2 (acceptType: " + acceptType + ")");
                openFileChooser(uploadMsg);
            }

            /**
             *
             * @param uploadMsg
             * @param acceptType
             * @param capture
             */
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.e(TAG, "openFileChooser() openFileChooser-3 (acceptType: " + acceptType + "; capture: " + capture +")");
                openFileChooser(uploadMsg);
            }

            // Makes an empty temporary .jpg in the app's own Pictures directory, named JPEG_ plus
            // a yyyyMMdd_HHmmss timestamp and an underscore, with a unique suffix added by
            // createTempFile.
            private void takePhoto() {
                Log.e(TAG, "takePhoto()");
                // Create an image file
                mImageUri = null;
                File imageFile = null;
                try {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "JPEG_" + timeStamp + "_";
                    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If the temp file could not be created, nothing is launched and mImageUri stays
                // null.
                if(imageFile != null){
                    /**
                     * API24 或者应用的 targetSdkVersion >= 24 时，不能使用 file:// URI 共享文件
                     */
                    mImageUri = FileProvider.getUriForFile(MainActivity.this, "com.alsatro.fms.fileprovider", imageFile);
                    // A chooser offers the gallery picker and, as an extra initial option, the
                    // camera; the camera writes into mImageUri through EXTRA_OUTPUT, which is why
                    // the result handlers fall back to mImageUri when the returned Intent carries
                    // no data.
                    Intent chooserIntent = Intent.createChooser(
                            new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                            "Image Chooser");
                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePhotoIntent});
                    startActivityForResult(chooserIntent, FMSApplication.requestCode_takeFile);
                }
            }

            private void takeFile() {
                Log.e(TAG, "takeFile()");

                // Any MIME type is accepted; the same request code as takePhoto makes
                // onActivityResult handle both alike.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("*/*");

                MainActivity.this.startActivityForResult(i, FMSApplication.requestCode_takeFile);
            }
        };


		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error){
				//https错误处理方式
				Log.e(TAG, "onReceivedSslError : " + error);
				// The error is only logged; deferring to the default keeps its standard behaviour
				// of cancelling the load.
				super.onReceivedSslError(view, handler, error);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.e(TAG,"onPageFinished : "+url);
				String domain = FunTool.readConfig(getApplication(), "domain", "");
				CookieManager cookieManager = CookieManager.getInstance();
				String cookieStr = cookieManager.getCookie("http://"+domain+"/");
				FunTool.writeConfig(getApplication(),"oldCookieStr",cookieStr);
				String navString =  FunTool.getNavData(cookieStr,"nav") ;
				String appearance =  FunTool.getNavData(cookieStr,"appearance");
				if (  !"".equals( navString ) )
					FunTool.writeConfig(getApplication(), "navString", navString);
				FunTool.writeConfig(getApplication(), "appearance", appearance);
				updateNavButton();
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//---检测 特殊页面----
				if (  Pattern.matches(".*logout",url)){
					clearToken();
				}
				else if ( Pattern.matches(".*login",url) )
				{
					if ( !Pattern.matches(".*loginlogs",url) ){
						openLoginPage();
						return true;
					}

				}else if (url.matches(".*map\\?&?lat=.*&?lng=.*")){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					MainActivity.this.startActivity(intent);
					return true;
				}
				// Every other URL is loaded here by hand, and true tells the WebView not to load
				// it itself.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errCode,String description, String failingUrl) {
				// Load errors are only logged; the WebView keeps its own error page.
				Log.i("webview", description + " " + failingUrl);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				Log.e(TAG,"onPageStarted : "+url);
				super.onPageStarted(view, url, favicon);
			}
		});
		// 加载需要显示的
        openWeb("");
		 //-------------------***************--------------------------------//
        // 检测并下载APK
		this.checkUpdate(this);
        //---------------------------------------------------------//
        mPermissionUtil = new PermissionUtil(MainActivity.this,  new PermissionUtil.Callback() {
            /**
             * @param tag 是否授权成功
             * @param grantResults
             */
            @Override
            public void requestPermissionResult(Boolean tag, List<String> grantResults) {
                // The notification permission request at the end of onCreate only reports a denial
                // with a toast.
                if (!tag) {
                    Toast.makeText(MainActivity.this, "Permission Denied.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mPermissionUtil.initPermission(new String[]{Manifest.permission.POST_NOTIFICATIONS}, FMSApplication.requestCode_permissions);
	}

    /**
     * Uses Play in-app updates: an immediate, blocking update flow starts only when an update is
     * available and that type is allowed; a failed query is only logged.
     */
    public void checkUpdate(Activity activity){
        AppUpdateManager appUpdateManager =  AppUpdateManagerFactory.create(activity);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		Log.e(TAG,"appUpdateManager");
		appUpdateInfoTask.addOnSuccessListener( appUpdateInfo ->
		{
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
					&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) ) {
				try {
					appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, activity, 4352);
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					Log.e(TAG,"startUpdateFlowForResult Exception"+e.getMessage());
				}
			}
		}).addOnFailureListener(e -> {
            e.printStackTrace();
            Log.e(TAG,"addOnFailureListener"+e.getMessage());
        });

    }

	/**
	 * Run through MSG_onWebVerChange. It clears the WebView's memory and disk cache, drops two
	 * WebView databases, then deletes two directories, e.g. with files dir /data/user/0/pkg/files
	 * the first is /data/user/0/pkg/files/data/data/fms/cache/webviewCache.
	 */
	public void onWebVerChange(){
		Log.e(TAG, "Clear webview cache");
		mWebView.clearCache(true);
		try{
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		}catch (Exception e){
			e.printStackTrace();
		}
		File appCacheDir = new File(this.getFilesDir().getAbsolutePath()+APP_CACHE_DIRNAME);
		Log.e(TAG,"appCacheDir path="+appCacheDir.getAbsolutePath());
		File webViewCacheDir = new File(getCacheDir().getAbsolutePath()+"/webviewCache");
		Log.e(TAG,"webviewCacheDir path="+webViewCacheDir.getAbsolutePath());

		//删除webview 缓存目录
		if(webViewCacheDir.exists()){
			deleteFile(webViewCacheDir);
		}
		//删除webview 缓存 缓存目录
		if(appCacheDir.exists()){
			deleteFile(appCacheDir);
		}
	}


	/**
	 * Deletes depth-first: children are removed before their directory, because File.delete
	 * removes a directory only when it is empty. Results of delete are ignored.
	 */
	public void deleteFile(File file) {
		Log.i(TAG, "delete file path=" + file.getAbsolutePath());

		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					this.deleteFile(files[i]);
				}
			}
			file.delete();
		} else {
			Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
		}
	}

	//-------------------------------//
	public void updateNavButton(){

		Log.d(TAG," ---------------------------- ");
		Log.d(TAG,"updateNavButton ");
		// Rebuilds the bottom tab from the stored JSON list of NavigationBody. An empty nav string
		// leaves the tab as it is; malformed JSON is caught and logged, leaving the tab hidden.
		String navString = FunTool.readConfig(getApplication(), "navString", "");
		String appearance = FunTool.readConfig(getApplication(), "appearance", "");
        //-----------------------//
		if ( "".equals( navString ) )
        	return;
        //---------------///
		mBottomTab.setVisibility(View.GONE);
		///// 加载底部导航
        try {
            Gson gson = new Gson();
            List<NavigationBody> list = gson.fromJson(navString, new TypeToken<List<NavigationBody>>() {
            }.getType());
            mNavigationList = list;
			for (NavigationBody body: mNavigationList) {
					Log.d(TAG,"getName: "+body.getName()+", getHref: "+body.getHref());
			}
			if (mNavigationList.size()>0){
				mBottomTab.setVisibility(View.VISIBLE);
			}
			// "2" gives the light colour; "1" and anything else give dark, and the local value is
			// reset to "1" so NavAdapter only ever sees one of the two constants.
			switch (appearance) {
				case Nav_Appearance_Light:
					mBottomTab.setBackgroundColor(getResources().getColor(R.color.appearance_light));
					break;
				case Nav_Appearance_Dark:
					mBottomTab.setBackgroundColor(getResources().getColor(R.color.appearance_dark));
					break;
				default:
					mBottomTab.setBackgroundColor(getResources().getColor(R.color.appearance_dark));
					appearance = Nav_Appearance_Dark;//切换为默认值
					break;
			}

			mNavAdapter = new NavAdapter(MainActivity.this, R.layout.bottom_item, appearance, mNavigationList);

			// One column per entry puts every tab in a single row.
			mNavGridView.setNumColumns(mNavigationList.size());
            mNavGridView.setAdapter(mNavAdapter);

        }catch (Exception e){
            e.printStackTrace();
        }
	}

	//---------------------------------//
	//::::list nav adapter
	private class NavAdapter extends ArrayAdapter {
		private int resource;
		private List<NavigationBody> listData;
		private String appearance;
		public NavAdapter(Context context, int resource,String appearance, List<NavigationBody> listData) {
			super(context, resource,listData);
			this.resource = resource;
			this.listData = listData;
			this.appearance = appearance;
		}

		public int getSize(){
			return listData.size();
		}

		/**
		 * getItem and getItemId return fixed values; getView reads listData directly.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;
			if(getSize() > 0){
				// New cells are inflated, given the icon font and coloured for the appearance
				// once; recycled cells reuse their ViewHolder from the view tag.
				if (convertView == null) {
					holder = new ViewHolder();
					view = LayoutInflater.from(getContext()).inflate(resource, null);

					holder.item_image = view.findViewById(R.id.item_image);
					holder.item_text = view.findViewById(R.id.item_text);
					holder.item_box = view.findViewById(R.id.item_box);

					//字体文件
					holder.item_image.setTypeface(FMSApplication._font);

					if (appearance.equals(Nav_Appearance_Dark)) {
						holder.item_box.setBackgroundColor(getResources().getColor(R.color.appearance_dark));
						holder.item_text.setTextColor(getResources().getColor(R.color.appearance_dark_text_color));
						holder.item_image.setTextColor(getResources().getColor(R.color.appearance_dark_text_color));
					} else {
						holder.item_box.setBackgroundColor(getResources().getColor(R.color.appearance_light));
						holder.item_text.setTextColor(getResources().getColor(R.color.appearance_light_text_color));
						holder.item_image.setTextColor(getResources().getColor(R.color.appearance_light_text_color));
					}
					view.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					view = convertView;
				}

				//------------tag---------//
				NavigationBody navBody= listData.get(position);
				final String navName = navBody.getName();
				final String navHref = navBody.getHref();
				String navIco = navBody.getIco();
				String navSel = navBody.getSel();

				holder.item_text.setText(navName);

				// Maps an icon class to a string resource, e.g. "fa fa-home" becomes "fa-home",
				// then "fa_home", looked up as a string whose text is drawn in the icon font;
				// getIdentifier returns 0 when no such resource exists, leaving the icon empty.
				navIco = navIco.replace("fa fa","fa");
				navIco = navIco.replace("-","_");

				int ico = 0;
				String fontUnicode = "";

				ico = view.getResources().getIdentifier(navIco,"string",getPackageName());
				if (ico != 0) {
					fontUnicode = view.getResources().getString(ico);
				}
				holder.item_image.setText(fontUnicode);

				// The tab whose href equals the last tapped one is drawn in the selected colour.
				if(mLastNav!=null&&mLastNav.equals(navHref)) {
					holder.item_image.setTextColor(getResources().getColor(R.color.color_navSelected));
					holder.item_text.setTextColor(getResources().getColor(R.color.color_navSelected));
				}
				//---------------------//
				//转向
				holder.item_box.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG,"onClick: "+navName+", navHref: "+navHref);
						// The new highlight shows once the grid is redrawn, for instance when
						// onPageFinished rebuilds the adapter after the load.
						mLastNav = navHref;
						openWeb(navHref);
					}
				});

			}
			else{
				view = convertView;
			}
			return view;
		}
		private class ViewHolder {
			TextView item_image;
			TextView item_text;
			LinearLayout item_box;
		}
	}



	// 加载需要显示的
	public void openWeb(String path){
		String oldCookieStr = FunTool.readConfig(getApplication(), "oldCookieStr", "");
        String token = FunTool.readConfig(getApplication(), "token", "");
        String domain = FunTool.readConfig(getApplication(), "domain", "");


        //---------------------------//
        if(domain.isEmpty()||token.isEmpty()) {
            openLoginPage();
        }else{
			if( path.equals("") ) {
				String  url = "http://"+domain+"/";
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookies(null);

				// Only parts with exactly one '=' are restored: from "a=1; b=x=y", "a=1" is set
				// and " b=x=y" (three parts) is skipped. Then the URL-encoded token and the app's
				// version code are added and flush persists them.
				String[] cookieStrArr = URLDecoder.decode(oldCookieStr).split(";");
				for (int i = 0; i < cookieStrArr.length; i++) {
					String[] cook = cookieStrArr[i].split("=");
					if(cook.length==2 ){
						cookieManager.setCookie(url,cookieStrArr[i]);
					}

				}
				cookieManager.setCookie(url, "token="+URLEncoder.encode(token));
				cookieManager.setCookie(url, "android="+FMSApplication.getVersionCode());
				Log.e(TAG, "getCookieStr: cookies set for " + url);
				cookieManager.flush();

			}
			if ( "".equals(path )) {
					path = "/app/"+path;
			}
			String url = "http://" +domain+path;
            mWebView.loadUrl(url);
		}
	}

	/**
	 * Playback runs on a new thread so that the blocking MediaPlayer.prepare, which may fetch over
	 * the network, does not hold up the caller.
	 */
	public	void playSound(String src){
		PlaySoundThread playSoundThread = new PlaySoundThread();
		playSoundThread.setSrc(src);
		new Thread(playSoundThread).start();
	}

	public class PlaySoundThread implements Runnable{

		private String m_src;

		@Override
		public void run() {
			String url = m_src;

			if(!url.contains("http:")){
				url = "http://"+FunTool.readConfig(getApplication(), "domain", "")+"/"+m_src;
			}
			// The player releases itself when playback completes, or at once if setup or playback
			// throws.
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp.setDataSource(url);
				mp.prepare();
				mp.start();

			}catch (Exception e){
				e.printStackTrace();
				mp.release();
			}
		}


		public void setSrc(String src) {
			this.m_src = src;
		}
	}
	private Timer mTimer;

	@Override
	protected void onStart() {
		super.onStart();

		// The first tick comes after one second, then every 60 seconds; each posts MSG_onTimer to
		// mHandler so onTimer runs on the handler's thread, not the timer's.
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() { // 计时器，每隔1分钟检测
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = MSG_onTimer;
				mHandler.sendMessage(msg);
			}
		}, 1000, 1000 * 60);
	}

	//--------------------------------------//
	@Override
	protected void onStop() {
		super.onStop();
		// Stopped, the app is no longer in front: its timer must not mark it active again.
		mTimer.cancel();
		FunTool.writeConfig(getApplication(), "active","0");
	}
	// 文件选择回调（openFileChooser）
	private ValueCallback<Uri> mUploadCallbackBelow;
	// 文件选择回调（onShowFileChooser）
	private ValueCallback<Uri[]> mUploadCallbackAboveL;
	/**
	 * Output target of the last camera capture; the result handlers fall back to it and
	 * updatePhotos scans it.
	 */
	private Uri mImageUri;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the file-pick request code is handled; when both callbacks are set, the single-URI
		// one is answered first.
		if(requestCode == FMSApplication.requestCode_takeFile){
			if (mUploadCallbackBelow != null) {
				chooseBelow(resultCode, data);
			} else if (mUploadCallbackAboveL != null) {
				chooseAbove(resultCode, data);
			} else {
				Toast.makeText(MainActivity.this, " ActivityResult error",  Toast.LENGTH_SHORT).show();
			}
		}

	}
	//------------permission request---------------------------
	private PermissionUtil mPermissionUtil;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results go only to the latest PermissionUtil; callbacks of earlier requests are not
		// reached.
		if (mPermissionUtil != null) {
			mPermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	//--------------------choose file----------------------------
	private void chooseBelow(int resultCode, Intent data) {
		// On OK the page gets the returned URI from the gallery or file picker, else the camera's
		// mImageUri, else null; anything else gives null. Clearing the callback afterwards means
		// each chooser is answered once.
		Log.e(TAG, "call chooseBelow()");

		if(Activity.RESULT_OK == resultCode){
			updatePhotos();
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Log.e(TAG, "sys URI：" + uri.toString());
					mUploadCallbackBelow.onReceiveValue(uri);
				} else if (mImageUri != null) {
					Log.e(TAG, "res1 : "+mImageUri.toString());
					mUploadCallbackBelow.onReceiveValue(mImageUri);
				}else{
					mUploadCallbackBelow.onReceiveValue(null);
				}
			} else {
				Log.e(TAG, "res2 : "+mImageUri.toString());
				mUploadCallbackBelow.onReceiveValue(mImageUri);
			}
		}else{
			mUploadCallbackBelow.onReceiveValue(null);
		}
		mUploadCallbackBelow = null;
	}

	/**
	 * Same order as chooseBelow, but wraps the single URI in an array for the multi-file callback.
	 */
	private void chooseAbove(int resultCode, Intent data) {
		Log.e(TAG, "call --chooseAbove()");
		if(Activity.RESULT_OK == resultCode){
			updatePhotos();
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Uri[] uris = { uri };
					Log.e(TAG, "sys URI: " + uri.toString());
					mUploadCallbackAboveL.onReceiveValue(uris);
				} else if (mImageUri != null) {
					Log.e(TAG, "res1 : "+mImageUri.toString());
					mUploadCallbackAboveL.onReceiveValue(new Uri[]{mImageUri});
				}else{
					mUploadCallbackAboveL.onReceiveValue(null);
				}
			} else {
				Log.e(TAG, "res2 : "+mImageUri.toString());
				mUploadCallbackAboveL.onReceiveValue( new Uri[]{mImageUri} );
			}
		}else{
			mUploadCallbackAboveL.onReceiveValue(null);
		}
		mUploadCallbackAboveL = null;
	}

	/**
	 * update picture in album
	 */
	private void updatePhotos() {
		// update album
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		// Asks the media scanner to index the captured photo so it appears in the gallery; it runs
		// on every OK result, even when a picked URI was returned instead.
		intent.setData(mImageUri);
		this.sendBroadcast(intent);
	}

	//------------------------------//

	// 更新设备是否 在线
	protected void onTimer(){
		// Counts as online when a domain is stored and the WebView shows a non-empty URL.
		boolean isOnline=false;
		if (mWebView != null) {
			String link = FunTool.readConfig(getApplication(), "domain", "");
			if (link != null && !link.isEmpty() && !mWebView.getUrl().equals("")){
				isOnline=true;
			}
		}

		updateActive(isOnline);
	}
	// 在线时间临时文件
	protected void updateActive(boolean isOnline){
		// "active" holds the current time in epoch milliseconds while online, else "0", the same
		// value onStop writes.
		long time=new Date().getTime();
		long activeTime=isOnline?time:0;
		FunTool.writeConfig(getApplication(), "active", Long.toString(activeTime) );
	}

	//----------------------------------------
	public void openLoginPage(){
		// Reached from shouldOverrideUrlLoading, openWeb and MSG_openLoginPage; CLEAR_TOP plus
		// finish leaves LoginActivity in front with this activity gone.
		clearToken();
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * An empty stored token makes the next openWeb go to login, and an empty device token is
	 * reported as well.
	 */
	public void clearToken(){
		Log.e(TAG,"clearToken");
		FunTool.writeConfig(getApplication(), "token","");
		Utility.updateDeviceToken("",getApplication());
	}
	/**
	 * Returns the most recently created activity, or null before the first onCreate.
	 */
	public static MainActivity getInstance() {
		return mInstance;
	}
}
