package cn.zfzq.jcf.base

import android.app.Application
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class MyApplication : Application() {
    companion object {
        /**
         * The app's own WeChat app id. This is a placeholder, replaced by the id registered for
         * the app on WeChat's open platform.
         */
        const val WX_APP_ID = "wx0000000000000000"

        // Every WeChat share sends its request through this, so it is created in onCreate.
        lateinit var wxApi: IWXAPI
    }

    override fun onCreate() {
        super.onCreate()
        // checkSignature is false, so the SDK does not insist on WeChat's release signature.
        wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, false)
        wxApi.registerApp(WX_APP_ID)
    }
}
