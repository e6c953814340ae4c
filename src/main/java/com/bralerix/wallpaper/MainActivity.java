/*
 * Main tabbed screen: it swaps five fragments in container R.id.b, runs a WeChat OAuth login, and
 * keeps the stored VIP flag in "wall_data" preferences up to date. A background pool task scrapes
 * a list of names from a web page into users. Login is a chain of messages: tokenReceiver gets the
 * tokens and asks for an auth check (type 2), which leads to a token refresh (3) or straight to
 * the profile fetch (4). The profile's nickname is checked against users to grant lasting VIP.
 * initViews must run before handleIntent, because handleIntent uses wallFragment, which
 * initFragments creates.
 */
package com.bralerix.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bralerix.wallpaper.activity.OrderActivity;
import com.bralerix.wallpaper.base.BaseActivity;
import com.bralerix.wallpaper.fragment.AboutFragment;
import com.bralerix.wallpaper.fragment.ClassFragment;
import com.bralerix.wallpaper.fragment.EmojiFragment;
import com.bralerix.wallpaper.fragment.VipFragment;
import com.bralerix.wallpaper.fragment.WallFragment;
import com.bralerix.wallpaper.widget.TabRadioButton;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import util.HttpHelper;
import util.NetworkUtil;
import util.PrefsUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private String openId;
    private String refreshToken;
    private String scope;
    private String accessToken;
    /**
     * Receives every HTTP reply in the login chain; msg.what picks the step.
     */
    private MessageHandler loginHandler;
    private IWXAPI wxApi;

    /**
     * Raw list with a fixed order: 0 wall, 1 class, 2 vip, 3 emoji, 4 about. The tab handlers cast
     * by these indexes.
     */
    private List fragments;
    private WallFragment wallFragment;
    private ClassFragment classFragment;
    private VipFragment vipFragment;
    private EmojiFragment emojiFragment;
    private AboutFragment aboutFragment;
    private TabRadioButton vipTab;
    private TabRadioButton wallTab;
    private TabRadioButton aboutTab;
    private TabRadioButton emojiTab;
    private TabRadioButton classTab;
    private ThreadPoolExecutor executor;
    /**
     * Filled by loadUsers on a pool thread and read by the type-4 branch of MessageHandler. It
     * stays empty if the page fetch fails or the device is offline.
     */
    private List<String> users = new ArrayList<> ();

    /**
     * Stores all four token extras first, because the later refresh and profile requests read
     * these fields. If either the access token or the openId is missing, the chain stops at
     * message 90.
     */
    private BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            openId = intent.getStringExtra( "openId" );
            accessToken = intent.getStringExtra( "accessToken" );
            refreshToken = intent.getStringExtra( "refreshToken" );
            scope = intent.getStringExtra( "scope" );
            if ( accessToken != null && openId != null ) {
                // Tagged 2, so the reply goes to MessageHandler's auth-check branch.
                HttpHelper.request( loginHandler , String.format( "https://api.weixin.qq.com/sns/auth?access_token=%s&openid=%s" , accessToken , openId ) , 2 );
            } else {
                loginHandler.sendEmptyMessage( 90 );
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.g;
    }


    /**
     * Tries each charset in order and returns the first one that encodes and decodes str back to
     * the same text, or "" if none does. For ASCII-only text like "abc", the first entry, GB2312,
     * already round-trips. A string containing a character GB2312 can't encode gets '?' in its
     * place, fails the equals test, and the loop moves on. Any exception from a charset counts as
     * a miss.
     */
    public static String detectCharset( String str ) {
        String charset = "";
        String[] charsetArray = {"GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"};
        for ( int i = 0; i < charsetArray.length; i++ ) {
            charset = charsetArray[ i ];
            try {
                if ( str.equals( new String( str.getBytes( charset ) , charset ) ) ) {
                    return charsetArray[ i ];
                }
            } catch ( Exception ex ) {
            }
        }
        return "";
    }


    @Override
    public void handleIntent() {
        // The wall page's action jumps to the VIP page (index 2) and checks only the VIP tab, like
        // tapping tab E.
        wallFragment.setActionListener( new WallFragment.ActionListener() {
            @Override
            public void onClick() {
                switchFragment( ( Fragment ) fragments.get( 2 ) , R.id.b );
                vipTab.setChecked( true );
                wallTab.setChecked( false );
                aboutTab.setChecked( false );
                emojiTab.setChecked( false );
                classTab.setChecked( false );
            }
        } );
        // Not exported, so the app's own components are the only source of the "getAccessToken"
        // broadcast. It is unregistered in onDestroy.
        ContextCompat.registerReceiver( this , tokenReceiver , new IntentFilter( "getAccessToken" ) , ContextCompat.RECEIVER_NOT_EXPORTED );
        loginHandler = new MessageHandler();
        // The loginHandler is created just above; tokenReceiver sends to it, so it must exist
        // before any broadcast can arrive.
        wxApi = WXAPIFactory.createWXAPI( this.context , "YOUR_WECHAT_APP_ID" , false );
    }


    @Override
    public void initViews() {
        // Tab ids: F wall, C class, E vip, D emoji, B about.
        wallTab = findViewById( R.id.F );
        classTab = findViewById( R.id.C );
        vipTab = findViewById( R.id.E );
        emojiTab = findViewById( R.id.D );
        aboutTab = findViewById( R.id.B );

        wallTab.setOnClickListener( this );
        classTab.setOnClickListener( this );
        vipTab.setOnClickListener( this );
        emojiTab.setOnClickListener( this );
        aboutTab.setOnClickListener( this );
        // The tabs are looked up first because initFragments may check vipTab when the screen
        // opens on the VIP page.
        initFragments();
        checkVipExpiry();
    }


    @Override
    public void onClick( View view ) {
        int id = view.getId();
        // Each branch shows the fragment at the tab's list index and unchecks the other four tabs.
        // The tapped tab checks itself.
        if ( id == R.id.F ) {
            switchFragment( ( Fragment ) fragments.get( 0 ) , R.id.b );
            classTab.setChecked( false );
            emojiTab.setChecked( false );
            aboutTab.setChecked( false );
            vipTab.setChecked( false );
        } else if ( id == R.id.C ) {
            switchFragment( ( Fragment ) fragments.get( 1 ) , R.id.b );
            wallTab.setChecked( false );
            emojiTab.setChecked( false );
            aboutTab.setChecked( false );
            vipTab.setChecked( false );
        } else if ( id == R.id.E ) {
            switchFragment( ( Fragment ) fragments.get( 2 ) , R.id.b );
            wallTab.setChecked( false );
            aboutTab.setChecked( false );
            emojiTab.setChecked( false );
            classTab.setChecked( false );
        } else if ( id == R.id.D ) {
            switchFragment( ( Fragment ) fragments.get( 3 ) , R.id.b );
            wallTab.setChecked( false );
            aboutTab.setChecked( false );
            classTab.setChecked( false );
            vipTab.setChecked( false );
        } else if ( id == R.id.B ) {
            switchFragment( ( Fragment ) fragments.get( 4 ) , R.id.b );
            wallTab.setChecked( false );
            classTab.setChecked( false );
            emojiTab.setChecked( false );
            vipTab.setChecked( false );
        } else if ( id == R.id.U0 ) { // 微信登录
            if ( !wxApi.isWXAppInstalled() ) {
                Toast.makeText( this , "您的设备未安装微信客户端" , Toast.LENGTH_SHORT ).show();
            } else {
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                wxApi.sendReq( req );
            }
        }
    }


    private void initFragments() {
        fragments = new ArrayList();
        wallFragment = new WallFragment();
        classFragment = new ClassFragment();
        vipFragment = new VipFragment();
        emojiFragment = new EmojiFragment();
        aboutFragment = new AboutFragment();

        fragments.add( wallFragment );
        fragments.add( classFragment );
        fragments.add( vipFragment );
        fragments.add( emojiFragment );
        fragments.add( aboutFragment );

        // 20 core threads, up to 60 threads, and a 10-second idle timeout. The queue holds 50
        // tasks, and up to 60 threads are created once it fills. Only the single loadUsers task is
        // submitted here.
        executor = new ThreadPoolExecutor( 20 , 60 , 10 , TimeUnit.SECONDS , new LinkedBlockingQueue< Runnable >( 50 ) );
        executor.execute( new Runnable() {
            @Override
            public void run() {
                loadUsers( "https://www.studio-site.example/1239.html" );
            }
        } );

        //根据传入的id决定初始页面，0为首页，其他为会员页
        if ( getIntent().getIntExtra( "id" , 0 ) == 0 ) {
            currentFragment = ( Fragment ) fragments.get( 0 );
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace( R.id.b , currentFragment );
            transaction.commitAllowingStateLoss();
        } else {
            vipTab.setChecked( true );
            aboutTab.setChecked( false );
            classTab.setChecked( false );
            currentFragment = ( Fragment ) fragments.get( 2 );
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace( R.id.b , currentFragment );
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver( tokenReceiver );
        // shutdown stops new tasks but doesn't interrupt a loadUsers fetch that is already
        // running.
        executor.shutdown();
    }

    /**
     * Runs on a pool thread because Jsoup.connect().get() does blocking network I/O. An
     * IOException leaves rootNode null, and nothing is added. Each <p> inside elements with class
     * "entry-content" adds its text as one user name.
     */
    private void loadUsers( String url ) {
        boolean isAvailable = NetworkUtil.isNetworkAvailable( this.context );
        if ( isAvailable ) {
            Element rootNode = null;
            try {
                rootNode = Jsoup.connect( url ).get();
            } catch ( IOException e ) {
                e.printStackTrace();
            }
            if ( rootNode != null ) {
                Elements elements = rootNode.getElementsByClass( "entry-content" ).select( "p" );
                if ( elements.size() > 0 ) {
                    for ( Element element : elements ) {
                        String text = element.text();
                        Log.e( "WallLog" , "user : " + text );
                        users.add( text );
                    }
                }
            }
        }
    }


    /**
     * Expiry is measured from the stored "vip_day" timestamp, in milliseconds. If it is missing,
     * the default is the current time, which gives a difference of about 0 and no expiry.
     * save_data picks the plan: 0 lasts 30 days (2,592,000,000 ms), 1 lasts 365 days
     * (31,536,000,000 ms), and 2 never expires. Any other value leaves the flag as it is.
     */
    private void checkVipExpiry() {

        boolean payResult = ( boolean ) PrefsUtil.get( MainActivity.this.context , "wall_data" , "pay_result" , false );
        if ( payResult ) {
            long vipDay = Long.parseLong( ( String ) PrefsUtil.get( MainActivity.this.context , "wall_data" , "vip_day"
                    , System.currentTimeMillis() + "" ) );
            int saveData = ( int ) PrefsUtil.get( MainActivity.this.context , "wall_data" , "save_data" , 0 );
            long today = System.currentTimeMillis();
            if ( saveData == 0 ) {
                Log.e( "WallLog" , " today = " + today + "   , vipDay = " + vipDay );
                // The l suffixes keep the product in long arithmetic. With ints, 365 days
                // (31,536,000,000 ms) would overflow, since it is beyond the int range.
                if ( today - vipDay > 30l * 24l * 60l * 60l * 1000l ) {
                    PrefsUtil.put( MainActivity.this.context , "wall_data" , "pay_result" , false );
                }
            } else if ( saveData == 1 ) {
                if ( today - vipDay > 365l * 24l * 60l * 60l * 1000l ) {
                    PrefsUtil.put( MainActivity.this.context , "wall_data" , "pay_result" , false );
                }
            } else if ( saveData == 2 ) {
                PrefsUtil.put( MainActivity.this.context , "wall_data" , "pay_result" , true );
            }
        }
    }

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage( Message msg ) {
            int type = msg.what;
            Bundle data = msg.getData();
            try {
                // Nonzero errcode means the token failed the check, so it asks for a refresh (3).
                // Zero means it goes straight to the profile (4). A missing key or bad JSON throws
                // JSONException and the chain stops silently.
                if ( type == 2 ) {
                    JSONObject json = new JSONObject( data.getString( "result" ) );
                    int errcode = json.getInt( "errcode" );
                    Log.e( "WallLog" , "errcode = " + errcode );
                    if ( errcode == 0 ) {
                        HttpHelper.request( loginHandler , String.format( "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s" , accessToken , openId ) , 4 );
                        return;
                    } else {
                        HttpHelper.request( loginHandler , String.format( "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s" , "YOUR_WECHAT_REFRESH_APP_ID" , refreshToken ) , 3 );
                        return;
                    }
                } else if ( type == 3 ) {
                    // Replaces all the token fields with the refreshed values before the profile
                    // request reads them.
                    JSONObject json = new JSONObject( data.getString( "result" ) );
                    openId = json.getString( "openid" );
                    accessToken = json.getString( "access_token" );
                    refreshToken = json.getString( "refresh_token" );
                    scope = json.getString( "scope" );
                    HttpHelper.request( loginHandler , String.format( "https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s" , accessToken , openId ) , 4 );
                    return;
                }
            } catch ( JSONException e ) {
                return;
            }

            // The type 2 and 3 branches return before this point, so only types 4, 5 and 90 reach
            // it.
            if ( type == 4 ) {
                try {
                    try {
                        JSONObject json = new JSONObject( data.getString( "result" ) );
                        Log.e( "WallLog" , "json = " + json );
                        String headImg = json.getString( "headimgurl" );
                        PrefsUtil.put( MainActivity.this.context , "user_data" , "headimgurl" , headImg );
                        // The avatar URL is saved before the download is started. The image reply
                        // comes back as type 5.
                        HttpHelper.loadImage( loginHandler , headImg , 5 );
                        String endCode = detectCharset( json.getString( "nickname" ) );
                        // The nickname is encoded in the charset detectCharset found and then
                        // decoded as UTF-8.
                        String nickname = new String( json.getString( "nickname" ).getBytes( endCode ) , "utf-8" );
                        PrefsUtil.put( MainActivity.this.context , "user_data" , "nickname" , nickname );
                        // A nickname that matches any scraped name sets pay_result true and
                        // save_data 2. checkVipExpiry never expires that plan.
                        for ( String user : users ) {
                            if ( nickname.equals( user ) ) {
                                PrefsUtil.put( MainActivity.this.context , "wall_data" , "pay_result" , true );
                                PrefsUtil.put( MainActivity.this.context , "wall_data" , "save_data" , 2 );
                            }
                        }
                        // Sent after the nickname and avatar URL are stored, so a receiver can
                        // read them from "user_data".
                        sendBroadcast( new Intent( "showUser" ) );
                        int loginType = ( int ) PrefsUtil.get( MainActivity.this.context , "user_data" , "loginType" , 0 );
                        if ( loginType == 1 ) {
                            startActivity( new Intent( MainActivity.this , OrderActivity.class ) );
                        }
                    } catch ( JSONException e ) {

                    }
                } catch ( UnsupportedEncodingException e ) {

                }
            } else if ( type == 5 ) {
                // A null byte array skips the decode.
                byte[] headerBytes = data.getByteArray( "imgdata" );
                if ( headerBytes != null ) {
                    BitmapFactory.decodeByteArray( headerBytes , 0 , headerBytes.length );
                }
            } else if ( type == 90 ) {
                Log.e( "WallLog" , "code未获取" );
            }
        }
    }

}
