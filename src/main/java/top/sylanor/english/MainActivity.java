/*
 * Runs an Egret game inside one Android activity and acts as the bridge between the game's script
 * and device features. The game sends pipe-separated commands through the "sendToNative"
 * interface. setExternalInterfaces splits each command and dispatches it to methods for audio
 * recording and playback, screen orientation, lesson data, login, stored user data, payment,
 * device id and hot updates. Replies go back as "name|payload" strings through
 * callExternalInterface("sendToJS", ...). Persistent state lives in several SharedPreferences
 * files, one per key, plus files under recordDir. Network and download work runs on new threads.
 * Every callback uses nativeAndroid, so it relies on onCreate having finished initializing it.
 */
package top.sylanor.english;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The same id is used twice: onCreate registers the app with it, and wechatPay creates its own
     * API object with it.
     */
    public static final String WXAppid = "YOUR_WECHAT_APP_ID";//登录微信支付用
    /**
     * Endpoint names such as "login.php" and "wechatAppPay.php" are appended directly to this
     * base, so it must end with a slash.
     */
    public static final String ApiUrl = "http://api.example/";//登录微信支付用

    private final String TAG = "MainActivity";

    /**
     * Points at the slot the current recording writes to. startRecording sets it, and
     * stopRecording treats a non-null value as meaning a recorder was started.
     */
    private File recordFile;
    private EgretNativeAndroid nativeAndroid;
    /**
     * There are three fixed recording slots, gameVoice1.mp3 to gameVoice3.mp3, chosen by a
     * fileIndex of 1, 2 or 3.
     */
    private File recordFile1, recordFile2, recordFile3;
    /**
     * This is the base for the lesson file, the recordings, the engine preload path and the
     * hot-update directory. Paths are built by plain string concatenation, so the trailing slash
     * is required.
     */
    private final String recordDir = "/mnt/sdcard/sylaNor/english/";

    private File lessonFile;
    /**
     * Caches the last value read from or written to the "lessonInfo" preference. The game's lesson
     * data comes from that preference, not from lessonFile.
     */
    private String lessonInfo;
    private final String lessonFileName = "lesson.txt";

    /**
     * Read once in onCreate and sent unchanged by sendDeviceId.
     */
    private String androidId;

    /**
     * Mirrors the "isShowXy" preference. A missing preference counts as true, so the agreement is
     * shown after a fresh install.
     */
    private boolean isShowXy;
    /**
     * submitOrder sets this flag and onResume clears it, so only the first resume after an order
     * asks the game to re-check payment.
     */
    private boolean isClickPay = false;// 点击微信支付后才进行查询支付

    /**
     * Together with the four fields below, this is kept in step with five preference files of the
     * same names by updateUserInfo and getUserInfo.
     */
    private String userId;
    private String mobile;
    private String token;
    private String isPaid;
    private String areaId;

    /**
     * Holds the time in milliseconds of the last back press that showed the exit toast. Zero makes
     * the first press always show the toast.
     */
    private long exitTime = 0;

    /**
     * The engine loads this URL, and preloadGame also derives the hot-update directory from it, so
     * both depend on this one value.
     */
    private final String GAME_URL = "http://game.example/index.html";//线上服务器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Statistics are configured and lifecycle tracking is registered before super.onCreate, so
        // tracking is in place when the activity is created.
        StatConfig.setDebugEnable(false);
        StatService.registerActivityLifecycleCallbacks(this.getApplication());// 记录APP活跃

        super.onCreate(savedInstanceState);
        // 创建文件夹
        File file = new File(recordDir);
        // mkdir creates only the last directory level, so it succeeds only if the parent directory
        // already exists.
        if (!file.exists()) {
            file.mkdir();
        }
        lessonFile = new File(recordDir + lessonFileName);
        Log.e(TAG, "writeTxtToFile:100");
        // The lesson file is created and seeded only on first run. Once it exists, later launches
        // append nothing.
        if (!lessonFile.exists()) {
            try {
                Log.e(TAG, "writeTxtToFile:101");
                lessonFile.createNewFile();
            } catch (IOException e) {
                // A failure here is only logged. writeTxtToFile below still runs and tries again
                // to create the parent directories and the file.
                Log.e(TAG, "writeTxtToFile:102");
                e.printStackTrace();
            }
            Log.e(TAG, "writeTxtToFile:103");
            // Appends "101" to the newly created, empty file.
            writeTxtToFile("101", recordDir, lessonFileName);
        }

        // These are the initial File objects for the three slots. startRecording and playRecording
        // rebuild them before each use.
        recordFile1 = new File(recordDir, "gameVoice1.mp3");
        recordFile2 = new File(recordDir, "gameVoice2.mp3");
        recordFile3 = new File(recordDir, "gameVoice3.mp3");

        // The file steps above run before this check. The request is asynchronous, so onCreate
        // carries on without waiting for the user's answer.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    10000);
        }
        Log.e(TAG, "hjj test");
        Log.e(TAG, "wocao");
        /**
         * 初始化EgretNativeAndroid这个类是白鹭引擎Native部分的入口 get the new instance of
         * nativeAndroid
         */
        nativeAndroid = new EgretNativeAndroid(this);
        /**
         * 检查当前运行环境是否支持OpenGL ES 2.0 check opengl version
         */
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        /**
         * 设置调试模式，发布时应该关闭调试模式 set debug mode,when release it must be false;
         */
        nativeAndroid.config.showFPS = false;
        // Only affects FPS logging, which showFPS false disables on screen.
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.clearCache = false;
        /**
         * 如果有需要等待远程调试输入界面，这里设置等待时间 (0为不等待)
         */
        nativeAndroid.config.loadingTimeout = 0;
        /**
         * 设置预加载资源地址
         */
        nativeAndroid.config.preloadPath = recordDir;

        /**
         * 设置与游戏互相调用的接口
         */
        setExternalInterfaces();
        /**
         * 设置游戏运行的项目
         */
        if (!nativeAndroid.initialize(GAME_URL)) {
            // If initialization fails, the content view and the payment API are never set up.
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        setContentView(nativeAndroid.getRootFrameLayout());
        // The stored instance is registered here. wechatPay builds its own separate instance
        // rather than using this field.
        iwxapi = WXAPIFactory.createWXAPI(this, WXAppid, true); // 初始化一个 IWXAPI 对象
        iwxapi.registerApp(WXAppid); // 将该 app 注册到微信

        // The result can be null. sendDeviceId then sends the text "null" in its place.
        androidId = Settings.System.getString(this.getContentResolver(), "android_id");
        Log.e(TAG, "androidId:" + androidId);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the lifecycle to the engine so it stops rendering and the game loop while the
        // activity is in the background.
        nativeAndroid.pause();
        Log.e(TAG, "hjj test onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();

        // Returning from the external payment screen resumes this activity. The flag is cleared
        // before sending so the check fires once per order. It is set before the order request, so
        // it fires even if that request failed.
        if (isClickPay) {
            isClickPay = false;
            Log.e(TAG, "sendToJS:" + "checkIsPaid|0");
            nativeAndroid.callExternalInterface("sendToJS",
                    "checkIsPaid|0");
        }

        Log.e(TAG, "hjj test onResume");
    }

    /**
     * 设置教材信息
     *
     * @param lessonInfo
     */
    public void setLessonInfo(String lessonInfo) {
        SharedPreferences settings;
        // Replaces the whole stored lesson string. commit writes synchronously before returning.
        settings = getSharedPreferences("lessonInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lessonInfo", lessonInfo);
        editor.commit();
    }

    /**
     * 购买新课时
     *
     * @param addLesson
     */
    public void addOpenLesson(int addLesson) {
        // Zero and negative values are ignored. Otherwise ",N" is appended to the stored value.
        // For example, "101" plus 102 becomes "101,102", while an empty stored value plus 102
        // becomes ",102".
        if (addLesson > 0) {
            SharedPreferences settings;
            settings = getSharedPreferences("lessonInfo", MODE_PRIVATE);
            lessonInfo = settings.getString("lessonInfo", "");
            lessonInfo += "," + addLesson;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lessonInfo", lessonInfo);
            editor.commit();
        }
    }

    // 如果展示了协议 设置为false 如果app重装 该变量自动为true 显示协议
    public void showXy() {
        SharedPreferences settings = getSharedPreferences("isShowXy", MODE_PRIVATE);
        isShowXy = settings.getBoolean("isShowXy", true);// 初始化操作时 isShowXy不存在 为true
        // The game receives "popXy|1" only while the preference is missing or true. Otherwise no
        // reply is sent.
        if (isShowXy) {
            nativeAndroid.callExternalInterface("sendToJS", "popXy|1");// 第二个参数为1时显示协议
        }
    }

    // 如果用户点击了同意协议 不再显示协议 设置为false
    public void closeXy() {
        SharedPreferences settings = getSharedPreferences("isShowXy", MODE_PRIVATE);
        isShowXy = settings.getBoolean("isShowXy", true);// 初始化操作时 isShowXy不存在 为true
        // Writes false only once. After that, showXy stays silent until the app's data is cleared.
        if (isShowXy) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("isShowXy", false);
            editor.commit();
        }
    }

    /**
     * 发送验证码
     *
     * @param mobile
     */
    public void sendCode(String mobile) {
        // Replies to the game at once with "loginRes|1". No request is made here, and the mobile
        // argument is not read.
        String sendToJS = "loginRes" + "|" + "1";
        nativeAndroid.callExternalInterface("sendToJS", sendToJS);
    }

    /**
     * 获取deviceId 这里也可以告诉游戏端平台 Android 是原生安卓 还是ios等
     */
    public void sendDeviceId() {
        // The format is "deviceIdRes|<androidId>|Android", with the platform fixed as "Android".
        String sendToJS = "deviceIdRes|" + androidId + "|" + "Android";
        nativeAndroid.callExternalInterface("sendToJS", sendToJS);
    }

    /**
     * 登录
     */
    public void login(String type, String mobileOrOpenId, String codeOrPwd) {
        // The request runs on a new thread because Android does not allow network access on the
        // main thread. The reply to the engine is sent from that thread too.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e(TAG, "login:" + type + mobileOrOpenId);
                    String httpArg;
                    // A type of "0" sends the second value as "pwd"; any other type sends it as
                    // "code". For example, login("0", "123", "abc") builds
                    // "type=0&mobile=123&pwd=abc". Both values are URL-encoded.
                    if (type.equals("0")) {
                        httpArg = "type=" + type + "&mobile=" + URLEncoder.encode(mobileOrOpenId, "UTF-8")
                                + "&pwd=" + URLEncoder.encode(codeOrPwd, "UTF-8");
                    } else {
                        httpArg = "type=" + type + "&mobile=" + URLEncoder.encode(mobileOrOpenId, "UTF-8")
                                + "&code=" + URLEncoder.encode(codeOrPwd, "UTF-8");
                    }

                    Log.e(TAG, "loginUrl:" + ApiUrl + "login.php");
                    String loginUrl = ApiUrl + "login.php?" + httpArg;
                    URL url = new URL(loginUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    // getInputStream throws IOException for an HTTP error status. The catch below
                    // then swallows it, and the game gets no reply.
                    InputStream in = connection.getInputStream();

                    // 下面对获取到的输入流进行读取
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    connection.disconnect();
                    String responseText = response.toString();
                    // Lines are joined without separators and passed on raw. Any "|" inside the
                    // body ends up in the payload the game must parse.
                    String sendToJS = "loginRes|" + responseText;
                    nativeAndroid.callExternalInterface("sendToJS", sendToJS);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 提交订单
     */
    public void submitOrder(int goodsId, int userId, String token) {
        // Set before the request starts, so onResume reacts even if the order request later fails.
        isClickPay = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The IDs and token are added without URL encoding. The log line below leaves
                    // the token out.
                    String httpArg = "userId=" + userId + "&token=" + token + "&goodsId=" + goodsId;
                    String submitOrderUrl = ApiUrl + "wechatAppPay.php?" + httpArg;
                    URL url = new URL(submitOrderUrl);
                    Log.e(TAG, "wechatAppPayUrl:" + ApiUrl + "wechatAppPay.php?userId=" + userId + "&goodsId=" + goodsId);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    InputStream in = connection.getInputStream();

                    // 下面对获取到的输入流进行读取
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    connection.disconnect();
                    String responseText = response.toString();

                    Log.e(TAG, "submitOrder responseText:" + responseText);
                    // The server must return {"data":{appid, partnerid, package, prepayid,
                    // noncestr, timestamp, sign}}. A missing key throws JSONException, which is
                    // caught below, and no payment is started.
                    JSONObject jsonObject = new JSONObject(responseText);
                    JSONObject data = jsonObject.getJSONObject("data");

                    String appid = data.getString("appid");
                    String partnerid = data.getString("partnerid");
                    String packageValue = data.getString("package");
                    String prepayid = data.getString("prepayid");
                    String noncestr = data.getString("noncestr");
                    String timestamp = data.getString("timestamp");
                    String sign = data.getString("sign");

                    // Called from the worker thread with the server-signed fields.
                    wechatPay(appid, partnerid, prepayid, noncestr, timestamp, packageValue,
                            sign);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Assigned and registered in onCreate. It stays null if onCreate returns early.
     */
    private IWXAPI iwxapi;

    protected void wechatPay(String appid, String partnerid, String prepayid,
                             String noncestr, String timestamp, String packageValue, String sign) {
        Log.e(TAG, "wechatPay :" + "appid:" + appid + "partnerid:" + partnerid + "prepayid:" + prepayid + "noncestr:" + noncestr + "timestamp:" + timestamp + "packageValue:" + packageValue + "sign:" + sign);
        // Copies the server-signed fields one-to-one into the payment request. It uses a local
        // IWXAPI that hides the field of the same name.
        PayReq req = new PayReq();
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(this, WXAppid);
        req.appId = appid;
        req.partnerId = partnerid;
        req.prepayId = prepayid;
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        req.packageValue = packageValue;
        req.sign = sign;
        iwxapi.sendReq(req);
    }

    public void reg(String type, String mobileOrOpenId, String codeOrPwd) {
        // Replies "loginRes|0" straight away, with no network call.
        String sendToJS = "loginRes" + "|" + "0";
        nativeAndroid.callExternalInterface("sendToJS", sendToJS);
    }

    private String getFileContent(File file) {
        String content = "";
        //如果path是传递过来的参数，可以做一个非目录的判断
        if (!file.isDirectory() && file.getName().endsWith("txt")) {
            try {
                InputStream instream = new FileInputStream(file);
                if (instream != null) {
                    InputStreamReader inputreader = new InputStreamReader(
                            instream, "UTF-8");
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = "";
                    // 分行读取
                    while ((line = buffreader.readLine()) != null) {
                        content += line;
                    }
                    instream.close();
                }
            } catch (FileNotFoundException e) {
                Log.e("TestFile", "The File doesn't not exist.");
            } catch (IOException e) {
                Log.e("TestFile", e.getMessage());
            }
        }
        return content;
    }

    /**
     * Appends text to the end of the file, creating it and its parent directories if needed. For
     * example, appending "102" to a file containing "101" gives "101102", since no separator is
     * added. Errors are only logged.
     */
    private void writeTxtToFile(String strcontent, String filePath,
                                String fileName) {
        Log.e(TAG, "writeTxtToFile:" + strcontent);

        // 生成文件夹之后，再生成文件，不然会出错
        String strFilePath = filePath + fileName;
        // 追加写入到文件末尾
        try {
            File file = new File(strFilePath);
            if (!file.exists()) {
                Log.e("TestFile", "Create the file:" + strFilePath);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // In "rwd" mode, content writes are synced to storage. Seeking to the current length
            // turns the write into an append.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            raf.seek(file.length());
            // getBytes uses the platform default charset.
            raf.write(strcontent.getBytes());
            raf.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    private void setExternalInterfaces() {
        /**
         * 设置游戏调用的java需要处理的方法
         */
        nativeAndroid.setExternalInterface("sendToNative",
                new INativePlayer.INativeInterface() {
                    @Override
                    public void callback(String message) {
                        Log.e(TAG, "Native get message: " + message);

                        // The pipe is escaped because split takes a regular expression. For
                        // example, "record|1|2" becomes ["record", "1", "2"]. Trailing empty
                        // fields are dropped, so "showXy|" yields one element, and branches that
                        // log strs[1] need a non-empty second field.
                        String[] strs = message.split("\\|");

                        // The format is record|action|index. Only the index is checked against the
                        // digit pattern before both fields are parsed.
                        if (strs[0].equals("record")) {
                            Log.e(TAG, strs[0] + strs[1] + strs[2]);
                            Pattern pattern = Pattern.compile("[0-9]*");
                            Matcher isNum = pattern.matcher(strs[2]);
                            if (isNum.matches()) {
                                record(Integer.parseInt(strs[1]),
                                        Integer.parseInt(strs[2]));
                            }
                        } else if (strs[0].equals("screenOrientation")) {
                            Log.e(TAG, strs[0] + strs[1]);
                            // 设置屏幕方向
                            orientationChange(Integer.parseInt(strs[1]));
                        } else if (strs[0].equals("requestLessonInfo")) {// 获取教材信息
                            getLessonInfo();
                        } else if (strs[0].equals("setLessonInfo")) {// 教材
                            Log.e(TAG, strs[0] + strs[1]);
                            setLessonInfo(strs[1]);
                        } else if (strs[0].equals("addOpenLesson")) {// 教材
                            Log.e(TAG, strs[0] + strs[1]);
                            addOpenLesson(Integer.parseInt(strs[1]));
                        } else if (strs[0].equals("login")) {
                            Log.e(TAG, strs[0] + strs[1]);
                            login(strs[1], strs[2], strs[3]);
                        } else if (strs[0].equals("logOut")) {
                            Log.e(TAG, strs[0] + strs[1]);
                            logOut();
                        } else if (strs[0].equals("reg")) {
                            Log.e(TAG, strs[0] + strs[1]);
                            reg(strs[1], strs[2], strs[3]);
                        } else if (strs[0].equals("sendCode")) {
                            Log.e(TAG, strs[0] + strs[1]);
                            sendCode(strs[1]);
                        } else if (strs[0].equals("showXy")) {
                            Log.e(TAG, strs[0] + strs[1]);
                            showXy();
                        } else if (strs[0].equals("closeXy")) {
                            Log.e(TAG, strs[0] + strs[1]);
                            closeXy();
                        } else if (strs[0].equals("updateUserInfo")) {
                            Log.e(TAG, strs[0] + strs[1]);
                            updateUserInfo(strs[1], strs[2], strs[3], strs[4], strs[5]);
                        } else if (strs[0].equals("getUserInfo")) {
                            Log.e(TAG, strs[0] + strs[1]);
                            getUserInfo();
                        } else if (strs[0].equals("pay")) {
                            Log.e(TAG, strs[0] + strs[1]);
                            submitOrder(Integer.parseInt(strs[1]), Integer.parseInt(strs[2]), strs[3]);
                        } else if (strs[0].equals("getDeviceId")) {// 用户设备号
                            sendDeviceId();
                        } else if (strs[0].equals("updateGame")) {//游戏热更新
                            preloadGame(strs[1], strs[2]);
                        } else {
                            Log.e(TAG, "根本读不出" + strs[0]);
                        }
                    }
                });
    }

    public void logOut() {
        // The log shows the in-memory fields, which this method does not change.
        Log.e(TAG, "updateUserInfo:" + userId + "," + mobile);

        SharedPreferences settings;

        // Each of the six preference files gets an empty string. Afterwards getUserInfo finds
        // empty values and sends nothing, and addOpenLesson builds from an empty lesson string.
        settings = getSharedPreferences("userId", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userId", "");
        editor.commit();

        settings = getSharedPreferences("mobile", MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("mobile", "");
        editor.commit();

        settings = getSharedPreferences("token", MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("token", "");
        editor.commit();

        settings = getSharedPreferences("isPaid", MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("isPaid", "");
        editor.commit();

        settings = getSharedPreferences("areaId", MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("areaId", "");
        editor.commit();

        settings = getSharedPreferences("lessonInfo", MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("lessonInfo", "");
        editor.commit();
    }

    /**
     * Every value goes to its own preference file, committed synchronously, and is mirrored in the
     * matching field.
     */
    public void updateUserInfo(String userId_, String mobile_, String token_, String isPaid_, String areaId_) {
        Log.e(TAG, "updateUserInfo:" + userId_ + "," + mobile_);

        SharedPreferences settings;

        settings = getSharedPreferences("userId", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("userId", userId_);
        editor.commit();
        userId = userId_;

        settings = getSharedPreferences("mobile", MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("mobile", mobile_);
        editor.commit();
        mobile = mobile_;

        settings = getSharedPreferences("token", MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("token", token_);
        editor.commit();
        token = token_;

        settings = getSharedPreferences("isPaid", MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("isPaid", isPaid_);
        editor.commit();
        isPaid = isPaid_;

        settings = getSharedPreferences("areaId", MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("areaId", areaId_);
        editor.commit();
        areaId = areaId_;
    }

    /**
     * Reloads all five fields from their preference files. It replies only when every one of them
     * is non-empty.
     */
    public void getUserInfo() {
        Log.e(TAG, "getUserInfo start:");
        SharedPreferences settings;

        settings = getSharedPreferences("userId", MODE_PRIVATE);
        userId = settings.getString("userId", "");

        settings = getSharedPreferences("mobile", MODE_PRIVATE);
        mobile = settings.getString("mobile", "");

        settings = getSharedPreferences("token", MODE_PRIVATE);
        token = settings.getString("token", "");

        settings = getSharedPreferences("isPaid", MODE_PRIVATE);
        isPaid = settings.getString("isPaid", "");

        settings = getSharedPreferences("areaId", MODE_PRIVATE);
        areaId = settings.getString("areaId", "");
        Log.e(TAG, "getUserInfo:" + userId + "," + mobile);
        // If any value is missing or empty, no message is sent at all, so the game gets no reply.
        if (userId == null || userId.length() == 0 || mobile == null || mobile.length() == 0 || token == null || token.length() == 0
                || isPaid == null || isPaid.length() == 0 || areaId == null || areaId.length() == 0) {

        } else {
            // Values are comma-joined, for example "getUserInfoRes|7,123,t,1,2". A comma inside
            // any value would shift the fields the game reads.
            String sendToJS = "getUserInfoRes|" + userId + "," + mobile + "," + token + "," + isPaid + "," + areaId;
            Log.e(TAG, "sendToJS:getUserInfoRes|" + userId);
            nativeAndroid.callExternalInterface("sendToJS", sendToJS);
        }
    }

    /**
     * 获取教材信息
     */
    public void getLessonInfo() {
        // Sends "lessonInfo|" followed by the stored string, which is empty if nothing was stored.
        SharedPreferences settings;
        settings = getSharedPreferences("lessonInfo", MODE_PRIVATE);
        lessonInfo = settings.getString("lessonInfo", "");
        String sendToJS = "lessonInfo" + "|" + lessonInfo;
        nativeAndroid.callExternalInterface("sendToJS", sendToJS);
    }

    public void orientationChange(int actionId) {

        Log.e(TAG, "orientationChange actionId:" + actionId);
        // 0 selects portrait and 1 selects landscape. Any other value leaves the orientation as it
        // is.
        switch (actionId) {
            case 0:
                // 竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                // 横屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            default:
                break;
        }
    }

    /**
     * A single recorder is reused. startRecording releases the previous one before creating a new
     * one.
     */
    private MediaRecorder mediaRecorder;
    private RecordPlayer player;

    public void record(int actionId, int fileIndex) {
        Log.e(TAG, "record actionId:" + actionId + "------fileIndex: "
                + fileIndex);
        // A new player is created on every call, whatever the action, so player methods act on the
        // latest instance.
        player = new RecordPlayer(this);
        // Action 1 starts recording, 2 stops it and 3 plays the file. fileIndex is ignored for
        // action 2.
        switch (actionId) {
            case 1:
                startRecording(fileIndex);
                break;
            case 2:
                stopRecording();
                break;
            case 3:
                playRecording(fileIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 开始录音
     *
     * @param fileIndex
     *            文件下标
     */
    private void startRecording(int fileIndex) {
        Log.e(TAG, "startRecording fileIndex" + fileIndex);
        // Releasing first frees the microphone held by any earlier recorder.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        // Each slot's old file is deleted before recording over it. fileIndex must be 1, 2 or 3;
        // other values leave recordFile unchanged.
        if (fileIndex == 1) {
            if (recordFile1.exists()) {
                recordFile1.delete();
            }
            recordFile1 = new File(recordDir, "gameVoice1.mp3");
            recordFile = recordFile1;
        } else if (fileIndex == 2) {
            if (recordFile2.exists()) {
                recordFile2.delete();
            }
            recordFile2 = new File(recordDir, "gameVoice2.mp3");
            recordFile = recordFile2;
        } else if (fileIndex == 3) {
            if (recordFile3.exists()) {
                recordFile3.delete();
            }
            recordFile3 = new File(recordDir, "gameVoice3.mp3");
            recordFile = recordFile3;
        }
        // MediaRecorder needs this order: source, format, encoder, output file, then prepare and
        // start. Calling them out of order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mediaRecorder.setOutputFile(recordFile.getAbsolutePath());
        // A failed prepare or start is only logged, and the recorder stays allocated until the
        // next start.
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止录音
     */
    private void stopRecording() {
        // 停止录音
        Log.e(TAG, "stopRecording");
        // recordFile stays non-null after the first recording, so this check passes on every later
        // call.
        if (recordFile != null) {
            try {
                // stop throws RuntimeException when no valid audio was captured, for example when
                // stopped right after start. Catching it lets release still run.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
        }
    }

    /**
     * 播放录音
     *
     * @param fileIndex
     *            文件下标
     */
    private void playRecording(int fileIndex) {
        Log.e(TAG, "playRecording fileIndex：" + fileIndex);
        // The File is rebuilt from the fixed name before playing. Indices other than 1 to 3 do
        // nothing.
        if (fileIndex == 1) {
            recordFile1 = new File(recordDir, "gameVoice1.mp3");
            player.playRecordFile(recordFile1);
        } else if (fileIndex == 2) {
            recordFile2 = new File(recordDir, "gameVoice2.mp3");
            player.playRecordFile(recordFile2);
        } else if (fileIndex == 3) {
            recordFile3 = new File(recordDir, "gameVoice3.mp3");
            player.playRecordFile(recordFile3);
        }
    }

    /**
     * 暂停播放录音
     */
    private void pausePlayer() {
        player.pausePlayer();
    }

    /**
     * 结束播放录音
     */
    private void stopPlayer() {
        player.stopPlayer();
    }

    /**
     * 监听返回键，退出整个程序
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled only on ACTION_DOWN. For example, a press at 10000 ms (more than
        // 2000 ms after 0) shows the toast, and a press at 11500 ms (1500 ms later) finishes the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Returning true consumes the key, so the default back handling never runs for it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Only calls the superclass. The engine and recorder get no separate teardown here.
        super.onDestroy();
    }

    //游戏热更新
    /**
     * 版本对比更新
     * -1 如果本地版本比线上版本高，就把热更的文件删除
     * 其他 升级  先下载  再解压 不能一边下载一边解压
     *
     * @param version
     */
    private void preloadGame(String version, String downUrl) {

        String dir = recordDir + getFileDirByUrl(GAME_URL);
        Log.e(TAG, "preloadGame dir:" + dir);
        File file = new File(dir);

        // deleteFolder throws when the directory does not exist. That is caught here, so "-1" with
        // nothing to delete does nothing.
        if (version.equals("-1")) {
            Log.e(TAG, "如果本地版本比线上版本高，就把热更的文件删除");
            try {
                deleteFolder(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The directory is created before downloading because the zip file is written directly
            // inside it.
            if (!file.exists()) {// 如果目录不存在
                file.mkdirs(); // 创建目录
            }
            downloadGameRes(downUrl, dir, version);
        }
    }

    /**
     * Works depth-first: files are removed, subfolders are emptied recursively, and then the
     * folder itself is deleted. Delete results are not checked. It throws only when the starting
     * folder is missing.
     */
    public void deleteFolder(File file) throws Exception {

        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File file1 : files) {
                    if (file1.isDirectory()) {
                        deleteFolder(file1);
                    } else {
                        file1.delete();
                    }
                }
            }
            file.delete();
        } else {
            throw new Exception("文件不存在");
        }

    }

    /**
     * 下载游戏更新包到手机某个目录
     *
     * @param downUrl  下载地址
     * @param dirName  下载后保存的目录
     * @param version  下载的游戏版本
     */
    private void downloadGameRes(final String downUrl, final String dirName, final String version) {
        // dirName already ends with "/", so the archive sits inside the hot-update directory.
        final String tempZipFileName = dirName + "game.zip";
        Log.e(TAG, "downloadGameRes tempZipFileName:" + tempZipFileName);
        File oldZipFile = new File(tempZipFileName);
        // Any old archive is removed first because the stream below opens in append mode. A
        // leftover file would otherwise be extended rather than replaced.
        if (oldZipFile.exists()) {
            Log.e(TAG, "如果更新包game.zip存在就删除");
            oldZipFile.delete();
        }
        final File file = new File(tempZipFileName);
        Runnable downThread = new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                FileOutputStream fos = null;
                boolean isUnzip = true;
                HttpURLConnection conn = null;
                try { //创建输入流
                    URL url = new URL(downUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // Only HTTP 200 is downloaded. Any other status skips unpacking.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = conn.getInputStream();
                        fos = new FileOutputStream(file, true);
                        // getContentLength returns -1 when the length is unknown.
                        int contentlength = conn.getContentLength();// 内容长度也就是文件大小
                        byte[] buffer = new byte[1024 * 4];
                        int len = 0;
                        long total = 0;
                        while ((len = is.read(buffer)) != -1) {// len 是每次读到的长度
                            total += len;
                            // 长度未知时不报告进度
                            if (contentlength > 0) {
                                Log.e(TAG, "下载更新包进度:" + (int) (100 * total / contentlength));
                                String sendToJS = "updateGameProgress" + "|" + (int) (total * 100 / contentlength);
                                Log.e(TAG, "sendToJS:" + sendToJS);
                                nativeAndroid.callExternalInterface("sendToJS", sendToJS);
                            }
                            fos.write(buffer, 0, len);
                        }
                    } else {
                        isUnzip = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isUnzip = false;
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If closing fails, this return skips unpacking, even after a complete
                        // download.
                        return;
                    }
                }

                // Unpacking runs on this same download thread.
                if (isUnzip) {
                    unzip(file, version);
                }
            }
        };
        new Thread(downThread).start();
    }

    /**
     * zip压缩包解压
     *
     * @param zipFile
     */
    private void unzip(File zipFile, final String version) {
        Log.e(TAG, "updateGame unzip");
        // Entries are extracted next to the archive, into the hot-update directory.
        String targetDir = zipFile.getParent() + "/";
        try {
            FileInputStream fis = new FileInputStream(zipFile.getAbsolutePath());
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                BufferedOutputStream dest = null;
                try {
                    byte data[] = new byte[4096];
                    int count;

                    String name = entry.getName();
                    File targetFile = new File(targetDir + name);
                    // 跳过解压到目标目录之外的条目
                    if (!targetFile.getCanonicalPath().startsWith(new File(targetDir).getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // Entry names ending in "/" are directories. They are created and have no data
                    // to copy.
                    if (name.endsWith("/")) {//判断路径是否是一个文件目录
                        targetFile.mkdirs();//若是目录则创建一个目录，然后跳过后面的步骤继续执行下一个循环
                        continue;
                    }
                    // Parent folders are created for file entries, because archives do not always
                    // list directory entries first.
                    File target = new File(targetFile.getParent());
                    if (!target.exists()) {//判断文件是否存在，若不在则创建相应文件夹
                        target.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(targetFile);
                    dest = new BufferedOutputStream(fos, 4096);

                    // Copies the current entry's data only. read returns -1 at the end of each
                    // entry.
                    while ((count = zin.read(data, 0, 4096)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                    dest.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (dest != null) {
                        dest.close();
                    }
                    zin.close();
                    return;
                }
            }
            zin.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Deleted only after every entry has been processed without error.
        zipFile.delete(); //删除已经解压的压缩包
        // The success message is posted to the UI thread, since this method runs on the download
        // thread. Its name must stay exactly as the game expects it.
        runOnUiThread(new Runnable() {
            public void run() {
                String sendToJS = "updateGameScuccess" + "|" + version;
                Log.e(TAG, "sendToJS:" + sendToJS);
                nativeAndroid.callExternalInterface("sendToJS", sendToJS);
            }
        });
    }

    private static String getFileDirByUrl(String url) {
        int end = url.lastIndexOf("/") + 1;
        String startStr = url.substring(0, end);
        startStr = startStr.replaceFirst("://", "/");
        String endStr = startStr.replace(":", "#0A");
        return endStr;
    }

    public void pay() {

    }
}
