package cn.solribex.gamespeed

import android.annotation.SuppressLint
import android.app.Activity
import android.app.backup.BackupManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebView.WebViewTransport
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceDataStore

import com.alipay.sdk.app.PayTask
import com.google.android.material.navigation.NavigationView
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.Tencent
import com.xingkongsoft.gamespeed.Core
import com.xingkongsoft.gamespeed.acl.Acl
import com.xingkongsoft.gamespeed.aidl.IShadowsocksService
import com.xingkongsoft.gamespeed.aidl.ShadowsocksConnection
import com.xingkongsoft.gamespeed.aidl.TrafficStats
import com.xingkongsoft.gamespeed.bg.BaseService
import com.xingkongsoft.gamespeed.core.R
import com.xingkongsoft.gamespeed.database.Profile
import com.xingkongsoft.gamespeed.database.ProfileManager
import com.xingkongsoft.gamespeed.net.Subnet
import com.xingkongsoft.gamespeed.preference.DataStore
import com.xingkongsoft.gamespeed.preference.OnPreferenceDataStoreChangeListener
import com.xingkongsoft.gamespeed.utils.DirectBoot
import com.xingkongsoft.gamespeed.utils.SingleInstanceActivity

import java.io.File
import java.net.URLDecoder

open class MainActivity : AppCompatActivity(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set true by stop_game_acc_process and cleared when a start_game_acc command arrives; while
     * it is true, update_game_acc_process always reports state 0 to the page.
     */
    var m_stopping = false

    /**
     * Stores the cumulative rx and tx totals in Core; update_game_acc_state later sends these
     * totals to the page as its down and up values.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        Core._rx = stats.rxTotal
        Core._tx = stats.txTotal
    }


    override fun trafficPersisted(profileId: Long) {}
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) = changeState(state, msg, true)

    /**
     * Receives the local broadcast that carries a WeChat errCode and authorization code, and
     * passes the code to the page through the held activity.
     */
    private class WXEntryReceiver(act: MainActivity):BroadcastReceiver(){
        var activity = act
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action==BROADCAST_ACTION_WEIXIN_TOKEN){
                val errCode = intent.getExtras()!!.getInt("errCode")
                // A cancel or a denial is dropped without telling the page; every other errCode
                // goes on to read the code extra.
                if (errCode==BaseResp.ErrCode.ERR_USER_CANCEL || errCode==BaseResp.ErrCode.ERR_AUTH_DENIED ){
                    //用户拒绝授权或取消授权
                }else {
                    val s = intent.getExtras()!!.getString("code")
                    if (s!=null){
                        // Wrapping the code in single quotes makes the page receive it as a
                        // JavaScript string argument.
                        activity.callJS("login_weixin","'"+s+"'")
                    }
                }

            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    companion object {
        /**
         * This is the action WXEntryReceiver is registered for in onCreate.
         */
        const val BROADCAST_ACTION_WEIXIN_TOKEN = "10001"
        private const val TAG = "MainActivity"
        /**
         * Ties the VpnService consent dialog started in toggle to the branch in onActivityResult
         * that starts the service.
         */
        private const val REQUEST_CONNECT = 1
        var stateListener: ((BaseService.State) -> Unit)? = null
    }
    /**
     * Progress from 0 to 100: reset to 0 on Stopped, set to 100 on Connected, and moved halfway
     * toward 100 on each Connecting.
     */
    private var _percent : Long = 0
    /**
     * Time of the last back press; onBackPressed exits only when a second press comes within 2000
     * ms of it.
     */
    private var exitTime: Long = 0
    private lateinit var mWebView : WebView
    private var wxEntryReceiver : WXEntryReceiver?=null
    /**
     * All R_ values stay empty until setvars runs; onCreate and initAndSetupView build Core._url
     * and the page URL from them.
     */
    var R_hostname = ""
    var R_appname = ""
    var R_app_entry_url = ""
    var R_channel = ""
    var R_AppID : String = ""
    var R_QQAppID : String = ""
    var R_app_updateid = ""

    private val runner = CommandRunner(this)
    private val updater = UpdateAppManager(this)

    /**
     * Copies the app configuration into the R_ fields and also pushes appid and appname into Core,
     * where other code reads them.
     */
    fun setvars(appname:String,apppackname:String,appid:String,hostname:String,app_entry_url:String,qqappid:String,channel:String,updateid:String){
        R_hostname = hostname
        R_appname = appname
        R_app_entry_url = app_entry_url
        R_channel = channel
        R_AppID  = appid
        R_QQAppID = qqappid
        R_app_updateid = updateid
        Core.appID = appid
        Core.appname = appname
    }

    /**
     * Open hook with an empty body; subclasses may override it.
     */
    open fun get_uid_from_sport(sport: Int) {

    }

    private val chromewebClient = object :WebChromeClient(){
        override fun onCreateWindow(v: WebView?, isDialog: Boolean, isUserGesture: Boolean,resultMsg: Message): Boolean {
            val current_view : WebView = v!!
            var nv : WebView = WebView(current_view.context)
            current_view.addView(nv)
            val transport: WebViewTransport = resultMsg.obj as WebViewTransport
            transport.setWebView(nv)
            resultMsg.sendToTarget()
            nv.setWebViewClient(webClient)
            Log.d("tag","onCreateWindow")
            return true
        }
    }


    private val webClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Log.d("js",url!!)
            if(url.startsWith("core://game/") && Uri.parse(view!!.url ?: "").authority == Uri.parse(R_app_entry_url).authority)
            {
                val cmd = url.substring(12)
                doCommand(cmd)
            }
            if(url.startsWith("http://") || url.startsWith("https://"))
            {
                return false
            }
            return true
        }
        override fun onPageFinished(view: WebView?, url: String?) {
            // Clearing the history once quicken.html has loaded means the back key cannot step
            // past that page.
            if (url!!.endsWith("quicken.html"))
            {
                Log.d("tag","clearHistory")
                view!!.clearHistory()
            }
        }

    }


    private val onKeyListener = object : View.OnKeyListener{
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            // Only events other than ACTION_DOWN are handled; back then goes one step back in the
            // WebView when it can and is consumed even when it cannot, while other keys are passed
            // on.
            if(event!!.action!=KeyEvent.ACTION_DOWN)
            {
                if(keyCode == KeyEvent.KEYCODE_BACK)
                {
                    Log.d("tag","KEYCODE_BACK")
                    if (mWebView.canGoBack())
                    {
                        mWebView.goBack()
                    }
                    return true
                }
            }
            return false
        }
    }


    /**
     * Created while the activity is constructed, so it posts to that thread's looper; onDestroy
     * removes every message still pending on it.
     */
    private val handler = Handler()
    /**
     * Opened in startConnect and reopened after binder death or a serviceMode change; onDestroy
     * closes it.
     */
    private val connection = ShadowsocksConnection(handler, true)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        Core.appname = R_appname;
        window.setNavigationBarColor(Color.parseColor("#2a3135"))
        // The layout, change listener, WeChat receiver and WebView are set up only when
        // SingleInstanceActivity.register returns non-null.
        if (SingleInstanceActivity.register(this) != null ) {
            DataStore.publicStore.registerChangeListener(this)
            setContentView(R.layout.activity_main)
            Core._url = R_hostname;
            // Stays empty until startConnect fills it with the device id.
            Core._hardid = ""

            wxEntryReceiver = WXEntryReceiver(this)
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            val intentFilter = IntentFilter()
            intentFilter.addAction(BROADCAST_ACTION_WEIXIN_TOKEN)
            // Registered through LocalBroadcastManager, so only broadcasts from inside the app
            // reach it; onDestroy unregisters it.
            localBroadcastManager.registerReceiver(wxEntryReceiver!!,intentFilter)

            initAndSetupView();

            // A state other than Idle means an acceleration from an earlier activity instance is
            // still going, so only the notification channels are refreshed.
            if (Core.state == BaseService.State.Idle)
            {
                addLog("加速器启动.")
            }
            else
            {
                addLog("加速器界面重新活跃.")
                Core.updateNotificationChannels()
            }

        }
    }
    private fun initAndSetupView() {
        val appurl = R_app_entry_url;
        var channel = runner.getSetting("channel","");
        // The channel is stored on first launch only, so later launches keep that first value even
        // if R_channel changes.
        if(channel=="")
        {
            channel = R_channel;
            runner.putSetting("channel",channel);
            Log.d(TAG, channel)
        }
        val url = appurl+"?from="+channel+"&ver="+runner.getVersion()
        Log.d("tag",url)
        mWebView = findViewById<WebView>(R.id.webmain)
        mWebView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess=true
            allowContentAccess=true
            setSupportZoom(true)
            textZoom = 100
            setJavaScriptCanOpenWindowsAutomatically(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled=true
            databaseEnabled=true
        }

        // The listeners are attached before loadUrl, so navigations from the very first page
        // already pass through webClient.
        mWebView.setOnKeyListener(onKeyListener)
        mWebView.setWebViewClient(webClient)
        mWebView.setWebChromeClient(chromewebClient)
        mWebView.loadUrl(url)
        //使mwebview自己处理下载事件
        mWebView.setDownloadListener(Downloader(this))


    }



    /**
     * Logs go through Core so the log outlives this activity; clearLog resets it before each new
     * start_game_acc.
     */
    fun addLog(txt:String?)
    {
        Core.addLog(txt)
    }

    fun clearLog()
    {
        Core.initLog()
    }

    /**
     * Core.laststate is saved before Core.state is overwritten, so the branches below compare the
     * old state with the new one.
     */
    private fun changeState(state: BaseService.State, msg: String? = null, animate: Boolean = false) {
        Core.laststate = Core.state;
        Core.state = state;
        if (Core.state === BaseService.State.Stopped) {

            _percent = 0

            if (msg != null) {
                Log.d("tag",msg);
                addLog(msg)
            }

            // Only a stop that follows Connected, Stopping or Connecting is reported to the
            // server. onstop_game_acc runs before Core.initVars because it reads the session
            // fields that initVars resets.
            if(Core.laststate === BaseService.State.Connected||Core.laststate === BaseService.State.Stopping||Core.laststate === BaseService.State.Connecting)
            {
                Log.d("tag","加速已停止.");
                showMessage("加速已停止.");
                addLog("加速已停止.")
                onstop_game_acc()
                Core.initVars()
            }

            if(Core.laststate === BaseService.State.Idle||Core.laststate === BaseService.State.Stopped)
            {
               //如果已经是这个状态了，则不需要执行下面的函数了,否则会导致UI锁定
            }
            else
            {
                update_game_acc_process(_percent);
            }

        }
        if (state === BaseService.State.Connected) {
            addLog("加速成功.")
            // The next line's update_game_acc_process(0) sets _percent back to 0, so the page
            // receives state 2 with percent 0.
            _percent = 100;
            Log.d("tag","加速成功.");
            showMessage("加速成功.");
            // Connect time in epoch seconds; update_game_acc_state measures uptime from it.
            Core._uptime = (System.currentTimeMillis()/1000)
            update_game_acc_process(0)
            update_game_acc_state(0)
        }
        if(state === BaseService.State.Connecting)
        {
            // Integer division halves the remaining gap on each call: 0 becomes 50, then 75, then
            // 87, then 93.
            _percent += ( 100 - _percent )/2
            Log.d("tag","正在连接...");
            if (msg != null) {
                Log.d("tag",msg);
                addLog(msg)
            }
            showMessage("正在连接...");
            runner.smoothness_game_acc_process(_percent, _percent)
        }
    }

    /**
     * Reads the android_id key; the value serves as the hardware id in startConnect and as the
     * guest login id.
     */
    fun getDeviceId(context: Context): String {
       return Settings.System.getString(context.contentResolver, "android_id")
    }

    /**
     * Sends the stop report on a new thread, with parameters taken from the current Core session
     * fields; OnStopGameAccHandler receives the response.
     */
    fun onstop_game_acc(){
        val url = R_hostname+"app/stop_game_acc"
        val param = "token="+Core._token+"&gameid="+Core._gameid+"&userid="+Core._userid+"&serverid="+Core._serverid+"&hardid="+Core._hardid+"&serverip="+Core._serverip+"&device=android"
        val thread = HttpThread(url,param,OnStopGameAccHandler(this))
        Thread(thread).start()
    }

    fun stop_game_acc_process()
    {
        m_stopping = true
    }

    /**
     * Stores percent in _percent and sends "state,percent" to the page, where state is 1 for
     * Connecting, 2 for Connected and 0 otherwise. A nonzero percent with state 0 is raised to 1,
     * and m_stopping forces 0. For example, Stopping with 50 sends "1,50".
     */
    fun update_game_acc_process(percent:Long){
        _percent = percent;
        var s = 0
        if(Core.state !== BaseService.State.Stopped&&Core.state !== BaseService.State.Idle)
        {
            s = 0
        }
        if(Core.state === BaseService.State.Connecting)
        {
            s = 1
        }
        if(Core.state === BaseService.State.Connected)
        {
            s = 2
        }
        if(percent>0&&s==0)
        {
            s = 1
        }
        if(m_stopping)
        {
            s = 0
        }
        callJS("update_game_acc_process",s.toString()+","+percent);

    }
    fun update_game_acc_state(percent:Long){



        // Uptime is the number of seconds since Core._uptime was stamped on Connected.
        var uptimes : Long = (System.currentTimeMillis()/1000) - Core._uptime


        var cpu : Long = 35;
        var memory : Long = 98;
        var signal : Long = 0;
        var upspeed : Long = Core._tx;
        var downspeed : Long = Core._rx;

        // The page gets "signal,uptime,tx,rx,cpu,memory", with cpu 35, memory 98 and signal 0
        // fixed. The call is posted to the UI thread because evaluateJavascript must run there.
        val runnable = Runnable {
            callJS("update_game_acc_state",signal.toString()+","+uptimes+","+upspeed+","+downspeed+","+cpu+","+memory);
        }
        runOnUiThread(runnable)

    }

    /**
     * The service reports its state as an ordinal into BaseService.State; if the service dies
     * during the call, the state is treated as Idle.
     */
    override fun onServiceConnected(service: IShadowsocksService) = changeState(try {
        BaseService.State.values()[service.state]
    } catch (_: DeadObjectException) {
        BaseService.State.Idle
    })
    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)
    /**
     * Reconnecting after binder death gives the activity a fresh binder and a new
     * onServiceConnected state report.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result goes to the Tencent SDK first; for the listed request and result codes,
        // handleResultData is also called with the same login listener.
        Tencent.onActivityResultData(requestCode, resultCode, data, runner.loginListener);
        if (requestCode == 10100 && (resultCode == 10103 || resultCode == 10104 || resultCode == 11103)) {
            Tencent.handleResultData(data, runner.loginListener)
        }
        // toggle also calls this directly with RESULT_OK when no VPN consent is needed, so this
        // branch starts the service in both cases. Request codes other than REQUEST_CONNECT fall
        // through to super.
        if (requestCode == REQUEST_CONNECT) {
            if (resultCode == Activity.RESULT_OK) Core.startService()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> handler.post {
                connection.disconnect(this)
                connection.connect(this, this)
            }
        }
    }

    override fun onStart() {
        Log.d("tag","onStart")
        super.onStart()
        // Core.loadVars restores the session fields kept in Core each time the activity becomes
        // visible.
        connection.bandwidthTimeout = 1000

        Core.loadVars()
    }
    override fun onBackPressed() {//任意界面返回都可以退出应用
        Log.d("tag","onBackPressed")
        // Two presses within 2000 ms exit the app. Presses at 0 and 1500 ms exit; presses at 0 and
        // 2500 ms show the toast again and restart the window.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(this, "再按一次后退键退出" + R_appname, Toast.LENGTH_SHORT).show()
            exitTime = System.currentTimeMillis()
        } else {
            // The service is stopped before the process is killed, but only if its state allows
            // stopping.
            if (Core.state.canStop) Core.stopService()
            finish()
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    override fun onStop() {
        Log.d("tag","onStop")
        super.onStop()
    }



    override fun onDestroy() {
        Log.d("tag","onDestroy")
        super.onDestroy()
        // Undoes the registrations made in onCreate and closes the connection; removing the
        // handler's messages keeps a posted reconnect from running after destroy.
        DataStore.publicStore.unregisterChangeListener(this)
        wxEntryReceiver?.let { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
        connection.disconnect(this)
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
    }

    fun showMessage(message :String){
        // The message is placed between single quotes with no escaping; the callers in this class
        // pass fixed texts.
        callJS("showmessage","'"+message+"'")
    }

    private fun showlog(){
        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled
        // again, and newlines become <br>. For example, a'b followed by a newline and c becomes
        // 'a\'b<br>c'.
        callJS("showlog","'"+(DataStore.publicStore.getString("acc_log") ?: "").replace("\\","\\\\").replace("'","\\'").replace("\n","<br>")+"'")
    }

    private fun showlog_acc(){

        // The log is requested twice, and acc_domain_log is read from DataStore one second after
        // the second request, on a worker thread. Only the final callJS runs back on the UI
        // thread.
        Core.requestLog()
        val runnable = Runnable {
            Core.requestLog()
            Thread.sleep(1000L)
            runOnUiThread(Runnable {
                callJS("showlog_acc","'"+(DataStore.publicStore.getString("acc_domain_log") ?: "").replace("\\","\\\\").replace("'","\\'").replace("\n","<br>")+"'")
            })

        }
        Thread(runnable).start()
    }

    private fun udpping(ips:String){
        // Input is URL-encoded "id,ip|id,ip"; entries that do not split into exactly two
        // comma-separated parts are skipped.
        var ipstr = URLDecoder.decode(ips,"UTF-8")

        var ip_array = ipstr.split("|")
        for (kvstr in ip_array)
        {
            var id_ip = kvstr.split(",")
            if(id_ip.size==2)
            {
                var id = id_ip[0].toInt()
                var ip = id_ip[1]
                val runnable = Runnable {
                    // Each address is pinged on its own thread, and the result is divided by 1.8
                    // and truncated: an id of 3 with a ping of 90 sends show_node_ping(3,50).
                    var ms : Long = (UDPEcho.ping(ip)/1.8).toLong()
                    runOnUiThread(Runnable {
                        callJS("show_node_ping",id.toString() + "," + ms)
                    })
                }
                Thread(runnable).start()
            }
        }

    }

    private fun showlog_noacc(){
        // Same flow as showlog_acc, but it reads noacc_domain_log.
        Core.requestLog()
        val runnable = Runnable {
            Core.requestLog()
            Thread.sleep(1000L)
            runOnUiThread(Runnable {
                callJS("showlog_noacc","'"+(DataStore.publicStore.getString("noacc_domain_log") ?: "").replace("\\","\\\\").replace("'","\\'").replace("\n","<br>")+"'")
            })
        }
        Thread(runnable).start()
    }
    private fun show_acc_state(){
        // Sends the stored gameid, or 0 when none is stored, together with the same 0, 1 or 2
        // state code as update_game_acc_process, without the percent or stopping adjustments.
        var rid = DataStore.publicStore.getLong("gameid") ?: 0
        var s = 0
        if(Core.state !== BaseService.State.Stopped&&Core.state !== BaseService.State.Idle)
        {
            s = 0
        }
        if(Core.state === BaseService.State.Connecting)
        {
            s = 1
        }
        if(Core.state === BaseService.State.Connected)
        {
            s = 2
        }

        callJS("show_acc_state",rid.toString()+","+s)
    }


    fun callJS(func: String, param: String)
    {
        // param must already be valid JavaScript argument text. For example, func "showmessage"
        // with "'ok'" gives "javascript:showmessage('ok')". The evaluation result is ignored.
        var js = "javascript:"+func+"("+param+")"
        Log.d("js",js)
        mWebView.evaluateJavascript(js) { }
    }


    private fun doCommand(cmd: String)
    {
        // Commands with arguments are colon-separated, with the name in pdata[0]; the plain
        // commands above are matched whole.
        val pdata = cmd.split(":")
        if(cmd=="exit"){
            if (Core.state.canStop) Core.stopService()
            finish()
        }else if(cmd=="checkupdate"){
            updater.versionUpdate()
        } else if (cmd=="guestlogin"){
            callJS("guestlogin","\""+getDeviceId(applicationContext)+"\"")
        }else if (cmd=="connect"){
            toggle()
        }else if(cmd=="disconnect"){
            if (Core.state.canStop) Core.stopService()
        }else if(cmd=="update_installed_apks"){
            runner.update_installed_apks()
        }else if(cmd=="update_installed_apks_ex"){
            runner.update_installed_apks_ex()
        }else if(cmd=="update_installed_all_apks"){
            runner.update_installed_all_apks()
        }else if(cmd=="update_game_acc_process"){
            update_game_acc_process(0)
        }else if(cmd=="update_game_acc_state"){
            update_game_acc_state(0)
        }else if(cmd=="clearcache"){
            //清除缓存
            clearcache()
        }else if(cmd=="showlog"){
            showlog()
        }else if(cmd=="showlog_acc"){
            showlog_acc()
        }else if(cmd=="showlog_noacc"){
            showlog_noacc()
        }
        else if(cmd=="show_acc_state"){
            show_acc_state()
        }
        else if(cmd.startsWith("pay.alipay"))
        {
            // pay.alipay needs at least one argument after the name: the order string.
            if (pdata.size >= 2) {
                payali(pdata[1])
            } else {
                showToast("支付宝支付参数不正确!")
            }
        }
        else if(cmd.startsWith("runapp")){
            if (pdata.size >= 2) {
                runner.runapp(pdata[1])
            }
        }
        else if(cmd.startsWith("ping")){
            if (pdata.size >= 2) {
                udpping(pdata[1])
            }
        }else if(cmd.startsWith("login.weixin")){
            login_weixin()
        }else if(cmd.startsWith("login.qq")){
            runner.login_qq()
        }
        else if(cmd.startsWith("pay.weixin"))
        {
            // pay.weixin needs seven arguments, in the order appid, partnerid, noncestr,
            // timestamp, package, prepayid and sign.
            if (pdata.size >= 8) {
                var msgwx_appid = pdata[1]
                var msgwx_partnerid = pdata[2]
                var msgwx_noncestr = pdata[3]
                var msgwx_timestamp = pdata[4]
                var msgwx_spackage = pdata[5]
                var msgwx_prepayid = pdata[6]
                var msgwx_sign = pdata[7]
                pay_weixin(msgwx_appid,msgwx_partnerid,msgwx_noncestr,msgwx_timestamp,msgwx_spackage,msgwx_prepayid,msgwx_sign)
            } else {
                showToast("微信支付参数不正确!")
            }

        }else if(cmd.startsWith("start_game_acc")){
            // pdata[1] is the package list. gameid, userid, serverid and areaid are optional
            // numeric fields that default to 0. For example, "start_game_acc:com.a:12:7:0:0" gives
            // gameid 12, userid 7 and areaid 0.
            var string_game_apks = pdata[1]
            var gameid : Long = 0
            if(pdata.size>=3&&OwnUncaughtExceptionHandler.isNumeric(pdata[2]))
            {
                gameid = pdata[2].toLong()
            }
            var userid : Long = 0
            if(pdata.size>=4&&OwnUncaughtExceptionHandler.isNumeric(pdata[3]))
            {
                userid = pdata[3].toLong()
            }
            var serverid : Long = 0
            if(pdata.size>=5&&OwnUncaughtExceptionHandler.isNumeric(pdata[4]))
            {
                serverid = pdata[4].toLong()
            }
            var areaid : Long = 0
            if(pdata.size>=6&&OwnUncaughtExceptionHandler.isNumeric(pdata[5]))
            {
                areaid = pdata[5].toLong()
            }
            // Cleared before the gameid check, so a stop in progress is forgotten even when no
            // acceleration starts.
            m_stopping = false

            if(gameid>0)
            {
                clearLog()
                // With an area given, acceleration starts directly; otherwise get_game_line is
                // asked to pick a line using the same package list.
                if(areaid>0)
                {
                    runner.start_game_acc(string_game_apks,gameid,userid,areaid,serverid,0)
                }
                else
                {
                    runner.get_game_line(pdata[1],gameid,userid,serverid)
                }

            }
        }
    }

    /**
     * Clears the WebView history, form data and cache, including disk files, plus the
     * speedapp/cache folder under the app's files directory.
     */
    private fun clearcache(){

        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearCache(true)
        var dir = getFilesDir()
        var path = dir.getPath()+"/speedapp/cache"
        CacheManager.clearCache(File(path))
    }

    private fun payali(order_info: String) {
        if (!runner.checkAliPayInstalled(this)) {
            Toast.makeText(this, "尚未安装支付宝APP", Toast.LENGTH_LONG).show()
            return
        }
        // "&amp;" entities in the order string are turned back into "&" before it is passed to
        // PayTask.
        var order_info2 = order_info.replace("&amp;","&");
        Log.d("tag",order_info2)
        // payV2 returns its result synchronously, so it runs on a separate thread to keep the UI
        // thread free.
        val runnable = Runnable {
            val alipay = PayTask(this)
            val result = alipay.payV2(order_info2, true)
            val msg = Message()
            msg.what = 1
            msg.obj = result
            runOnUiThread(Runnable { })
        }
        val payThread = Thread(runnable)
        payThread.start()

    }


    /**
     * Can be called from any thread because the toast is posted to the UI thread; null messages
     * are dropped.
     */
    private fun showToast(msg: String?) {
        runOnUiThread(Runnable {
            if (msg != null) Toast.makeText(
                this@MainActivity,
                msg,
                Toast.LENGTH_SHORT
            ).show()
        })
    }




    private fun pay_weixin(appid:String,partnerid:String,noncestr:String,timestamp:String,spackage:String,prepayid:String,sign:String)
    {
        // The API is created without an app id and then registered with R_AppID before the
        // installation check.
        var msgApi = WXAPIFactory.createWXAPI(this, null)

        msgApi.registerApp(R_AppID)
        if (!msgApi.isWXAppInstalled()) {
            Toast.makeText(this, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show()
            return
        }
        // The PayReq is filled with the fields taken from the pay.weixin command and sent from a
        // worker thread.
        val runnable = Runnable {
            var req = PayReq()

            req.appId=appid
            req.partnerId=partnerid
            req.prepayId=prepayid
            req.packageValue=spackage
            req.nonceStr=noncestr
            req.timeStamp=timestamp
            req.sign=sign

            msgApi.sendReq(req)

        }
        val payThread = Thread(runnable)
        payThread.start()

    }

    private fun login_weixin()
    {
        //api的factory，其作用是生成api，第一个参数为应用上下文，第二个参数为APP ID
        var api = WXAPIFactory.createWXAPI(this,R_AppID,true)


        //将应用的appID注册到微信
        api.registerApp(R_AppID)

        //判断是否有微信
        if(api.isWXAppInstalled==false)
        {
            Toast.makeText(this,"您还未安装微信客户端！", Toast.LENGTH_SHORT).show()
            return
        }

        //微信登录发送一个SendAuth.Req()，scope设为snsapi_userinfo
        val req = SendAuth.Req()
        //应用授权作用域，
        // 如获取用户个人信息则填写snsapi_userinfo
        req. scope="snsapi_userinfo"
        // 用于保持请求和回调的状态，授权请求后原样带回给第三方。
        req.state="app_wechat"
        // WXEntryReceiver handles the BROADCAST_ACTION_WEIXIN_TOKEN broadcast that carries errCode
        // and code, and passes the code to the page's login_weixin.
        api.sendReq(req)

    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. Request codes 1 and 2 retry the update flow, and
        // 3, 4 and 5 retry the matching app-list refresh; a denial shows a toast for those same
        // codes.
        if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            if (requestCode == 2) {
                //重新启动版本升级功能
                updater.versionUpdate()
            } else if (requestCode == 1) {
                updater.showDownloadDialog()
                //重新开启更新的版本
            }else if (requestCode == 3) {
                runner.update_installed_apks()
            }else if (requestCode == 4) {
                runner.update_installed_apks_ex()
            }else if (requestCode == 5) {
                runner.update_installed_all_apks()
            }
        } else
        {
            if (requestCode == 2 || requestCode == 1) {
                Toast.makeText(this, "自动更新需要存储权限才能完成!", Toast.LENGTH_LONG).show()
            } else {
                if (requestCode == 3||requestCode == 4||requestCode == 5) {
                    Toast.makeText(this, "需要您授权读取应用列表才能完成本功能!", Toast.LENGTH_LONG).show()
                }
            }
        }
    }


    /**
     * Steps run in this order: session fields into Core and DataStore, traffic counters reset,
     * state set to Idle, service bound, old profiles cleared, ACL and package map built from apks,
     * UIDs resolved, ACL files saved, new profile created, VPN mode selected, then toggle.
     */
    fun startConnect( token:String,userid:Long,gameid:Long,areaid:Long,server:String,password:String,port:Int,apks: String,serverid: Long,keepalivetime: Long,speed: Int,isdebug:Long,tokenuser:String, tokenpass:String, encryption:String,shared_secret:String,add_serverex:String,add_server_areaex:String,add_server_portex:String,fixedip:String,ROSRateLimit:String,areainfo:String,start_url:String){


        Core._tokenuser = tokenuser;
        Core._tokenpass = tokenpass;
        Core._rx = 0;
        Core._tx = 0;

        Core._hardid = getDeviceId(applicationContext)
        Core._ver = UpdateAppManager.getVersion(this)
        Core._userid = userid;
        Core._token = token;
        Core._gameid = gameid
        Core._areaid = areaid
        Core._serverip = server;
        Core._serverid = serverid
        // The keepalive is halved and kept at 1 or more: 5 gives 2, and 1 gives 0, which is raised
        // to 1.
        Core._keepalivetime = keepalivetime/2
        if(Core._keepalivetime<1)
        {
            Core._keepalivetime = 1;
        }

        DataStore.publicStore.putString("host",R_hostname)
        DataStore.publicStore.putLong("userid",userid)
        DataStore.publicStore.putString("hardid",Core._hardid)
        DataStore.publicStore.putString("token",token)
        DataStore.publicStore.putLong("gameid",gameid)
        DataStore.publicStore.putLong("areaid",areaid)
        DataStore.publicStore.putString("server",server)
        DataStore.publicStore.putLong("serverid",serverid)
        DataStore.publicStore.putLong("keepalivetime",Core._keepalivetime)
        DataStore.publicStore.putString("ver",Core._ver)
        DataStore.publicStore.putString("tokenuser",tokenuser)
        DataStore.publicStore.putString("tokenpass",tokenpass)


        changeState(BaseService.State.Idle)
        connection.connect(this, this)

        ProfileManager.clear();

        var acl = Acl()
        acl.bypass = false
        var apkslist : MutableMap<String, Long> = HashMap()
        var forcelist : MutableMap<String, Long> = HashMap()

        var individual = ""
        var extrules = "#extrules\n"
        var apkstmp = ""
        // Each comma-separated entry is a prefixed rule, a plain package name, or any other text
        // containing a colon.
        var apks_ = apks.split(',')

        var remotedns_ = "8.8.8.8"
        var forcemode = false
        for (apk in apks_)
        {
            if(apk.startsWith("domain:"))
            {
                apkstmp = apk.replace("domain:","")
                if(apkstmp.endsWith('*'))
                {
                    // A trailing * becomes a prefix match: "a.*" becomes "^a\.(.*)$". Without it
                    // the rule matches the host and its subdomains: "a.com" becomes
                    // "(^|\.)a\.com$".
                    acl.proxyHostnames.add("^"+apkstmp.replace(".","\\.").replace("*","")+"(.*)" + '$')
                }
                else
                {
                    acl.proxyHostnames.add("(^|\\.)" +apkstmp.replace(".","\\.") + '$')
                }
                // Any domain or net rule turns bypass on; forcemode:true turns it back off after
                // the loop.
                acl.bypass = true
            }
            else if(apk.startsWith("exclude:"))
            {
                apkstmp = apk.replace("exclude:","")
                // exclude, black and deny entries all produce the same bypass-hostname pattern.
                acl.bypassHostnames.add("(^|\\.)" +apkstmp.replace(".","\\.") + '$')
            }
            else if(apk.startsWith("net:"))
            {
                apkstmp = apk.replace("net:","")
                acl.subnets.add(Subnet.fromString(apkstmp))
                acl.bypass = true
            }
            else if(apk.startsWith("remotedns:"))
            {
                remotedns_ = apk.replace("remotedns:","")
            }
            else if(apk.startsWith("black:"))
            {
                apkstmp = apk.replace("black:","")
                acl.bypassHostnames.add("(^|\\.)" +apkstmp.replace(".","\\.") + '$')
            }
            else if(apk.startsWith("deny:"))
            {
                apkstmp = apk.replace("deny:","")
                acl.bypassHostnames.add("(^|\\.)" +apkstmp.replace(".","\\.") + '$')
            }
            else if(apk.startsWith("force:"))
            {
                apkstmp = apk.replace("force:","")
                // A forced package goes into both maps and into individual; its flag in the
                // package map becomes 1.
                forcelist[apkstmp] = 0
                apkslist[apkstmp] = 0
                individual = if(individual=="")apkstmp else individual + '\n' + apkstmp
            }
            else if(apk.startsWith("forcemode:"))
            {
                val smode = apk.replace("forcemode:","")
                if (smode.equals("true")) forcemode = true
            }
            else
            {
                // Unknown entries with a colon are kept verbatim as extra rule lines; entries
                // without one are package names added to apkslist and to the newline-separated
                // individual list.
                if(apk.indexOf(':')!=-1)
                {
                    extrules = extrules + apk + '\n'
                }
                else if(apk.indexOf(':')==-1)
                {
                    apkslist[apk] = 0
                    individual = if(individual=="")apk else individual + '\n' + apk
                }

            }

        }
        acl.bypassHostnames.add("www.speedapp.example")
        acl.bypassHostnames.add("app.speedapp.example")
        acl.bypassHostnames.add("statics.speedapp.example")
        if (forcemode)
        {
            acl.bypass = false
        }
        // start_url is treated as a package and is always forced. update_apks_uid fills in the
        // map's values, which are then read as UIDs.
        apkslist[start_url] = 0
        forcelist[start_url] = 0
        runner.update_apks_uid(apkslist);

        // The key was inserted just above, so the lookup finds it unless update_apks_uid removes
        // it.
        val core_app_uid = apkslist[start_url]!!
        Acl.save("myacl", acl)
        Acl.saveArea("myacl", areainfo)
        Acl.saveExtRules("myacl", extrules);
        apkstmp = ""
        // Package map lines take the form "package:uid:force", for example "com.game:10123:1".
        for((key,value) in apkslist)
        {
            apkstmp += key+":"+value+":"+(if(forcelist.containsKey(key)) 1 else 0)+"\n";
        }
        Acl.savePackageMap("myacl", apkstmp);
        Log.d("tag",acl.toString())
        Log.d("tag",areainfo)
        // The new profile routes through the "myacl" files saved above, proxies only the apps in
        // individual, and uses remotedns_, which defaults to 8.8.8.8.
        val p = ProfileManager.createProfile(Profile())
        p.name = R_appname
        p.host = server
        p.remotePort = port
        p.password = password
        p.method = "rc4-md5"
        p.plugin = null
        p.metered = true
        p.udpdns = true
        p.bypass = false
        p.ipv6 = false
        p.remoteDns = remotedns_
        p.route = "myacl"
        p.proxyApps = true
        p.individual = individual
        p.udpFallback = 1
        p.debug = isdebug
        p.encryption = encryption
        p.shared_secret = shared_secret
        p.add_serverex = add_serverex
        p.add_server_areaex = add_server_areaex
        p.add_server_portex = add_server_portex
        p.fixedip = fixedip
        p.ROSRateLimit = ROSRateLimit
        p.userid = userid
        p.core_app_uid = core_app_uid
        if(isdebug==1L)
        {
            Core._debug = true;
            addLog("已开启调试模式.")
        }
        else
        {
            Core._debug = false;
        }

        // serviceMode is set to "vpn" before toggle runs, so toggle takes the VpnService branch;
        // profileId selects the profile just created.
        DataStore.publicStore.putString("serviceMode", "vpn")
        DataStore.profileId = p.id
        ProfileManager.updateProfile(p)
        DirectBoot.update()

        val serverinfo = server.substring(0,4)+"****"+server.substring(server.length - 4)

        this.toggle()
        addLog("开始加速: \n节点"+serverinfo+":"+port+" \n游戏包名 "+start_url+" \n游戏UID "+core_app_uid+" \n附加包名 "+apkstmp)

    }

    private fun toggle() {
        // VpnService.prepare returns an intent when user consent is still needed, which is shown
        // with REQUEST_CONNECT; null means consent already exists, and the service starts through
        // onActivityResult.
        if (DataStore.serviceMode == "vpn") {
            val intent = VpnService.prepare(this)
            if (intent != null) startActivityForResult(intent, REQUEST_CONNECT)
            else onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
        } else {
            Core.startService()
        }
    }

    /**
     * Returns true for every item without acting on it.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        return true
    }
}
