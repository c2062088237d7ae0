/*
 * Runs a one-to-one chat room screen against a chat server. It loads the newest page of messages,
 * fetches older pages when the list reaches the top, polls for unread rows every seven seconds
 * while resumed and on local broadcasts, and sends text, photo, point-gift and coin-chat requests.
 * Loaders prepend rows through setMessageHistoryBack, while polls and sends append through
 * setMessageHistoryGo; both keep day-header rows inside chatHistory, which ChatAdapter tells apart
 * by their empty time field. The flagRefresh flag keeps polls from overlapping a load, and one
 * shared progressDialog plus shared result fields carry data from background work to each task's
 * onPostExecute.
 */
package kr.solderia.app.activi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.obj.Message2Item;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;
import kr.solderia.app.tool.Image2Picker;
import kr.solderia.app.tool.YourObjectSpinner2Adapter;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room state lives in plain fields that the AsyncTask inner classes read and write directly.
 * onPreExecute and onPostExecute run on the main thread, but doInBackground bodies write fields
 * such as json, success, suPay and page from a worker thread before the matching onPostExecute
 * reads them.
 */
public class Chat2Ac extends Base2Ac {

    /**
     * Set in onCreate and used as the dialog, preference and member-storage context by the inner
     * tasks. Being static, it refers to the most recently created instance of this screen.
     */
    public static Context context;
    private ListView messagesContainer;
    private Button send_btn;
    private EditText chat_msg;
    private ChatAdapter adapter;
    /**
     * Rows shown by ChatAdapter in display order, top to bottom. It holds message items plus
     * synthetic day-header items whose time field is empty. init replaces it with a new list each
     * time callFirstLoading runs.
     */
    private ArrayList<Message2Item> chatHistory;
    private Bundle bundle;
    private String bang_sno;
    private String message;
    private String giftCode;
    private String giftImage;
    private String bang_status;
    private String bang_user_sno;
    private String ch_sno;
    /**
     * Set from the load response; true shows layPoint with the point balance, false hides it.
     */
    private Boolean point_view = false;
    /**
     * HTML snippet from the load response; a non-empty value shows layGraph with it, an empty one
     * hides layGraph.
     */
    private String txt_consul;
    private SharedPreferences prefs;

    private final int MY_PERMISSION_REQUEST_STORAGE = 100;
    /**
     * Starts true so the top-of-list scroll listener requests nothing until HttpLoad has filled
     * the first page and cleared it. The listener sets it true again before each HttpLoadMore, and
     * a successful page clears it.
     */
    boolean loadingMore = true;
    /**
     * True while HttpLoad, HttpLoadMore or HttpLoadNotRead is running. The timer task and the
     * broadcast receiver skip polling while it is set, so a poll doesn't append rows while a page
     * load is rebuilding the list.
     */
    private Boolean flagRefresh = false;

    // progress dialog
    private android.app.ProgressDialog ringProgressDialog;
    /**
     * Single spinner dialog shared by most tasks. Each task creates it only when it is null, and
     * whichever task finishes first dismisses it and sets it back to null, so overlapping tasks
     * show one spinner.
     */
    private AppProgress2Dialog progressDialog = null;

    /**
     * Page index sent to the server. HttpLoad resets it to 1 and each HttpLoadMore adds 1 before
     * requesting, so the second older-page fetch after a load asks for page 3.
     */
    private int page;
    /**
     * Server flag on each page reply; 1 marks the oldest page, which ends paging and adds the
     * topmost day header.
     */
    private int pageEnd;
    /**
     * success code of the latest page load: 1 fills the list and 4 signs the member out.
     */
    private int success;
    /**
     * success code written by HttpCoinSend and HttpGiftSend in doInBackground and read back in
     * their own onPostExecute.
     */
    private int suPay;
    private int bang_ispay;
    /**
     * Reply of the latest HttpLoad, HttpLoadMore, HttpCoinSend or HttpGiftSend. Each writes it in
     * doInBackground and reads it in onPostExecute, so these four tasks share this one slot.
     */
    private JSONObject json = null;

    /**
     * Day label of the bottom-most row. setMessageHistoryGo compares each appended message's day
     * with it to decide whether a new day header goes in first.
     */
    private String checkDateGo = "";
    /**
     * Day label of the most recently prepended message. setMessageHistoryBack uses it to close a
     * day group when the next older message falls on a different day; callFirstLoading resets it
     * to empty.
     */
    private String checkDateBack = "";
    /**
     * Lets setMessageHistoryBack copy only the first prepended message's day into checkDateGo,
     * because that first message stays at the bottom of the list.
     */
    private Boolean flagLastDateSet = false;
    /**
     * Parses server timestamps whose fields may be unpadded, such as hour 9 and minute 5 written
     * as 9:5:0. new_format builds the day label for header rows, and view_format turns 14:07 into
     * 2:07 with an AM/PM marker. All three use the device's default locale.
     */
    private SimpleDateFormat original_format = new SimpleDateFormat("yyyy-M-d H:m:s");
    private SimpleDateFormat new_format = new SimpleDateFormat("yyyy년 M월 d일 (E)");
    private SimpleDateFormat view_format = new SimpleDateFormat("a h:mm");

    private TextView txtPage2;
    /**
     * Base URL for every request path in this screen; callFirstLoading reads it again on each
     * reload.
     */
    private String chatServer;

    /**
     * Request code shared by the gallery and camera intents, so onActivityResult handles both
     * results the same way.
     */
    private static final int PICK_IMAGE_ID = 58944;
    /**
     * Photo waiting to be sent. While it is non-null the send button stays visible even with empty
     * text. HttpMessageSend attaches it and clears it after a successful send.
     */
    private Bitmap bitmap;
    private ImageView user_photo;
    private FrameLayout layPhoto;

    /**
     * Request code whose result extras become a gift message in onActivityResult.
     */
    private static final int GIFT_ID = 42377;

    private TextView hiddenAlarm;
    private ViewGroup hiddenPanel;
    /**
     * Records hiddenPanel's state for slideUpDown, which decides the direction from this flag, not
     * from the view's visibility.
     */
    private Boolean isPanelShown;
    private TimerTask myTask;
    /**
     * Polling timer. It exists only between onResume and onPause, or until a poll reports the room
     * closed.
     */
    private Timer timer;
    private TextView hiddenPoint;
    private LinearLayout layPoint;
    private LinearLayout layGraph;
    private TextView txtConsul;
    /**
     * Handlers and runnables that show the alarm panel after a delay and hide it later. onDestroy
     * removes their pending callbacks so they don't run against a destroyed screen.
     */
    private Handler mHandlerInit;
    private Runnable mRunnableInit;
    private Handler mHandlerHide;
    private Runnable mRunnableHide;

    private ImageButton imgIcon;
    private ViewGroup hiddenMenu;
    private ImageButton imgSetup;
    /**
     * State of the top menu that slideMenuUpDown toggles.
     */
    private Boolean isMenuShown;
    private LinearLayout layBlack;
    /**
     * The custom dialog currently built (attachments, gift or coin). Each builder dismisses the
     * previous one before replacing it, and successful gift and coin sends dismiss it.
     */
    private Dialog mSupportInfoDialog;
    /**
     * Friend and block states come from the load response. The toggle tasks send the opposite
     * value and flip these flags only on success.
     */
    private Boolean flagFriend = false;
    private Boolean flagBlock = false;
    /**
     * Set once HttpMessageSend has opened the alarm panel. After that, neither a send nor a load
     * opens the panel automatically.
     */
    private Boolean flagHidden = false;
    /**
     * True when the member setting user_enter is "Y". A typed newline then sends the message, and
     * the input box takes focus when the room opens.
     */
    private Boolean flagEnter = false;

    private ImageView imgGift;
    /**
     * Copy of the last item read from the latest page. It keeps the raw server timestamp that
     * setMessageHistoryLast parses for the topmost header.
     */
    private Message2Item lastWrite;
    private int user_point;

    /**
     * Both permissions are requested together whenever the attachment box opens on Android 6.0 or
     * later.
     */
    public static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * True between onResume and onPause of any instance of this screen.
     */
    public static boolean active = false;

    /**
     * requestPermissions exists only from API 23, hence the lint suppression; callChatBox checks
     * the SDK level before calling this.
     */
    @SuppressLint("NewApi")
    private void checkPermission(String[] permissions) {
        this.requestPermissions(permissions, MY_PERMISSION_REQUEST_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_STORAGE: {
                for (int i=0; i<permissions.length; i++) {
                    int grantResult = grantResults[i];
                }

                break;
            }
        }
    }

    /**
     * setIntent must come before callFirstLoading, which reads the INFO bundle through
     * getIntent(). Without it, a reused instance would reload the room from the old intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        callFirstLoading();
    }

    /**
     * Pending panel callbacks are removed and the upload spinner is closed so none of them outlive
     * the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mHandlerInit != null) mHandlerInit.removeCallbacks(mRunnableInit);
        if(mHandlerHide != null) mHandlerHide.removeCallbacks(mRunnableHide);
        if(ringProgressDialog != null) {
            ringProgressDialog.dismiss();
            ringProgressDialog = null;
        }
    }

    /**
     * When MainAc is running, the normal back action applies. Otherwise it starts MainAc with
     * CLEAR_TOP and SINGLE_TOP, which reuse an existing instance and drop what sits above it, and
     * then closes this chat.
     */
    @Override
    public void onBackPressed() {
        if(MainAc.active) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(this, MainAc.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Stops everything tied to the foreground: broadcasts, the polling timer and the
     * foreground-room marker.
     */
    @Override
    protected void onPause() {
        super.onPause();
        active = false;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);

        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        // Clears the foreground-room marker that onResume wrote, setting it to "0".
        prefs = getSharedPreferences("Chat", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        prefsPrivateEditor.putString("CURRENT_ACTIVE", "0");
        prefsPrivateEditor.commit();
    }

    /**
     * Marks the screen active, records this room in the "Chat" preferences, registers for
     * broadcasts and starts the polling timer.
     */
    @Override
    public void onResume() {
        super.onResume();

        active = true;

        prefs = getSharedPreferences("Chat", Context.MODE_PRIVATE);

        // Reads the bundle again because onNewIntent may have replaced the intent since onCreate.
        bundle = getIntent().getBundleExtra("INFO");

        SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
        // Stores this room's number under CURRENT_ACTIVE; commit writes it synchronously before
        // the method continues.
        prefsPrivateEditor.putString("CURRENT_ACTIVE", bundle.getString("gcm_bang_sno"));
        prefsPrivateEditor.commit();

        // Local broadcasts with action "Msg" reach onNotice only while this screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));

        // Runs on the Timer's own thread. It skips the poll while a load is in flight or the
        // device is offline.
        myTask = new TimerTask() {
            @Override
            public void run() {
                if(!flagRefresh) {
                    if(App2Function.jbIsOnline(Chat2Ac.this)) {
                        new HttpLoadNotRead().execute();
                    }
                }
            }
        };

        timer = new Timer();
        // First poll runs 600 ms after resume, then every 7000 ms: at 0.6 s, 7.6 s, 14.6 s and so
        // on.
        timer.schedule(myTask, 600, 7000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        context = this;
        // FLAG_SECURE blocks screenshots and screen recording of this window and blanks its
        // preview in the recent-apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        callFirstLoading();
    }

    /**
     * Resets paging and day-header state, reads the room from the current intent, binds every view
     * and listener, and starts the first load through init. It runs from onCreate, onNewIntent,
     * after a coin answer and when a poll returns a "K" row, so each step must cope with running
     * again on the same views.
     */
    private void callFirstLoading() {
        loadingMore = true;
        flagLastDateSet = false;
        checkDateGo = "";
        checkDateBack = "";

        chatServer = App2Function.getServerUrl(context, "chat");

        // Any value other than "Y", including empty, leaves Enter as a plain newline.
        if(App2Function.getMember(context, "user_enter").equals("Y")) {
            flagEnter = true;
        } else {
            flagEnter = false;
        }

        bundle = getIntent().getBundleExtra("INFO");
        bang_sno = bundle.getString("gcm_bang_sno");

        TextView txtTitle = (TextView) findViewById(R.id.txt_page_title);
        txtPage2 = (TextView) findViewById(R.id.txtPage2);

        // The partner's number picks the title suffix. Below 50 it gets the alert string, 50 to 99
        // a fixed Korean suffix, and 100 or more the honorific string; for example, 75 gets the
        // fixed suffix. Integer.valueOf throws when the extra is missing or not a number.
        int fSno = Integer.valueOf(bundle.getString("gcm_fuser_sno"));
        if(fSno < 50) {
            txtTitle.setText(bundle.getString("gcm_fuser_name") + " " + getString(R.string.alert));
        } else if(fSno < 100 && fSno >= 50) {
            txtTitle.setText(bundle.getString("gcm_fuser_name") + " 문의하기");
        } else {
            txtTitle.setText(bundle.getString("gcm_fuser_name") + getString(R.string.str_nim));
        }

        RelativeLayout lay_back = (RelativeLayout) findViewById(R.id.lay_back);
        lay_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final LinearLayout container = (LinearLayout) findViewById(R.id.container);
        imgIcon = (ImageButton) findViewById(R.id.imgIcon);
        messagesContainer = (ListView) findViewById(R.id.messagesContainer);
        user_photo = (ImageView) findViewById(R.id.user_photo);
        layGraph = (LinearLayout) findViewById(R.id.layGraph);
        txtConsul = (TextView) findViewById(R.id.txtConsul);
        layPhoto = (FrameLayout) findViewById(R.id.layPhoto);
        // Tapping the photo preview asks whether to discard it. Confirming hides the preview and
        // drops the pending bitmap, so the next send goes out as text only.
        layPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Chat2Ac.context, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle(R.string.str_del_confirm);
                builder.setMessage(R.string.str_del_photo);
                builder.setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                layPhoto.setVisibility(View.GONE);
                                bitmap = null;
                            }
                        }).setNegativeButton(R.string.cancel,                            // 버튼2 (취소)
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // 'No'
                            }
                        });
                builder.show();
            }
        });

        ImageButton imgAdd = (ImageButton) findViewById(R.id.imgAdd);
        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callChatBox();
            }
        });

        // The setup button opens or closes the hidden menu; isMenuShown starts false to match the
        // menu's initial state.
        imgSetup = (ImageButton) findViewById(R.id.imgSetup);
        imgSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideMenuUpDown(hiddenMenu);
            }
        });
        isMenuShown = false;

        hiddenMenu = (ViewGroup) findViewById(R.id.hiddenMenu);
        layBlack = (LinearLayout) findViewById(R.id.layBlack);
        // Tapping the dimmed backdrop closes the menu. The check stops a tap from reopening a menu
        // that is already closed, because slideMenuUpDown toggles.
        layBlack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMenuShown) slideMenuUpDown(hiddenMenu);
            }
        });

        // Each menu entry runs its action first and then closes the menu if it is still open.
        TextView layFriend = (TextView) findViewById(R.id.layFriend);
        layFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendClickListener();
                if(isMenuShown) slideMenuUpDown(hiddenMenu);
            }
        });

        TextView layBlock = (TextView) findViewById(R.id.layBlock);
        layBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blockClickListener();
                if(isMenuShown) slideMenuUpDown(hiddenMenu);
            }
        });

        TextView layPolice = (TextView) findViewById(R.id.layPolice);
        layPolice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                policeClickListener();
                if(isMenuShown) slideMenuUpDown(hiddenMenu);
            }
        });

        TextView layDelBang = (TextView) findViewById(R.id.layDelBang);
        layDelBang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DelBangClickListener();
                if(isMenuShown) slideMenuUpDown(hiddenMenu);
            }
        });


        chat_msg = (EditText) findViewById(R.id.chat_msg);

        // Removing the watcher before the add further down leaves exactly one watcher when
        // callFirstLoading runs again on the same EditText.
        chat_msg.removeTextChangedListener(watch);
        // Focusing or tapping the input jumps to the newest row after a 300 ms delay.
        chat_msg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    scrollLate();
                }
            }
        });
        chat_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollLate();
            }
        });

        // The send button and the gift icon share a slot: whenever one is shown, the other is
        // hidden.
        send_btn = (Button) findViewById(R.id.sendbtn);

        imgGift = (ImageView) findViewById(R.id.imgGift);
        imgGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callGiftBox();
            }
        });

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessageGo();
            }
        });

        chat_msg.addTextChangedListener(watch);

        hiddenPanel = (ViewGroup) findViewById(R.id.hiddenPanel);
        hiddenAlarm = (TextView) findViewById(R.id.hiddenAlarm);
        hiddenPoint = (TextView) findViewById(R.id.hiddenPoint);
        layPoint = (LinearLayout) findViewById(R.id.layPoint);
        // The alarm panel starts hidden, and isPanelShown must match that for slideUpDown's
        // toggling to stay in step.
        hiddenPanel.setVisibility(View.INVISIBLE);
        isPanelShown = false;
        hiddenPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideUpDown(hiddenPanel);
            }
        });

        // init must run after the list view is bound above, because it sets the adapter on
        // messagesContainer.
        init();

        // Shows the alarm panel if it is hidden and schedules mRunnableHide 6000 ms later.
        // Combined with the 1200 ms delay in HttpLoad, the panel drops about 1.2 s after the load
        // and goes back up about six seconds after that.
        mRunnableInit = new Runnable() {
            public void run() {
                if(!isPanelShown) slideUpDown(hiddenPanel);
                mHandlerHide = new Handler();
                mHandlerHide.postDelayed(mRunnableHide, 6000);
            }
        };

        mRunnableHide = new Runnable() {
            public void run() {
                if(isPanelShown) slideUpDown(hiddenPanel);
            }
        };

        // With Enter-to-send on, the input takes focus. Otherwise focus goes to the container,
        // which keeps the keyboard from opening with the room.
        if(flagEnter) {
            chat_msg.requestFocus();
        } else {
            container.requestFocus();
        }

        // Clears every notification this app has posted once a room opens.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Gives the list a fresh history and adapter, installs the top-of-list paging listener and
     * starts HttpLoad. When offline, a non-cancelable dialog leaves the screen through
     * finishCheckMainActivity.
     */
    private void init() {
        chatHistory = new ArrayList<Message2Item>();
        adapter = new ChatAdapter(Chat2Ac.this, chatHistory);
        messagesContainer.setAdapter(adapter);

        messagesContainer.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // onScroll fires repeatedly while scrolling. A page load starts only when row 0 is
                // visible and no load is pending. scPosition keeps the row count from before the
                // page arrives, so HttpLoadMore can restore the view position afterwards.
                if (firstVisibleItem == 0) {
                    if(!loadingMore) {
                        if(App2Function.jbIsOnline(Chat2Ac.this)) {
                            loadingMore = true;
                            scPosition = totalItemCount;
                            // do fetch up to top of list here
                            new HttpLoadMore().execute();
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                            alert.setTitle(R.string.infor);
                            alert.setMessage(R.string.internet);
                            alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            alert.show();
                        }
                    }
                }
            }
        });

        // The first page loads only when online; otherwise the dialog below is the only way out of
        // the screen.
        if(App2Function.jbIsOnline(this)) {
            new HttpLoad().execute();
        } else {
            final AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alert.setTitle(R.string.infor);
            alert.setMessage(R.string.internet);
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishCheckMainActivity();
                }
            });
            alert.show();
        }
    }

    /**
     * Jumps to the last row without animation; the count includes day-header rows.
     */
    private void scroll() {
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    /**
     * Posts the jump 300 ms later and follows it with a smooth scroll to the same last row.
     */
    private void scrollLate() {
        messagesContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                messagesContainer.setSelection(messagesContainer.getCount() - 1);
                messagesContainer.smoothScrollToPosition(messagesContainer.getCount() - 1);
            }
        }, 300 );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case PICK_IMAGE_ID:
                // Image2Picker decodes the gallery or camera result. A null result keeps any
                // earlier pending photo in place.
                Bitmap picked = Image2Picker.getImageFromResult(this, resultCode, data);
                if(picked != null) {
                    bitmap = picked;
                    layPhoto.setVisibility(View.VISIBLE);
                    user_photo.setImageBitmap(bitmap);
                    // A picked photo counts as sendable content, so the send button replaces the
                    // gift icon even when the text box is empty.
                    send_btn.setVisibility(View.VISIBLE);
                    imgGift.setVisibility(View.GONE);
                }
                break;
            case GIFT_ID:
                if(data != null) {
                    // The extras become the message, gift code and gift image sent by
                    // HttpMessageSend, in that parameter order.
                    new HttpMessageSend().execute(data.getStringExtra("giftMess"), data.getStringExtra("giftCode"), data.getStringExtra("giftImage"));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Resets the icon and then lets the block icon override the friend icon. With both flags true
     * the block icon shows; with neither, the blank dot stays.
     */
    private void UIupdate() {
        imgIcon.setImageResource(R.drawable.blank_dot);

        if(flagFriend) {
            imgIcon.setImageResource(R.drawable.ic_favorite_white_24dp);
        }

        if(flagBlock) {
            imgIcon.setImageResource(R.drawable.ic_block_white_24dp);
        }
    }

    /**
     * Both branches start the same toggle, because HttpBlockTalk reads flagBlock itself to choose
     * the value it sends.
     */
    private void processBlock() {
        if(flagBlock == false) {
            new HttpBlockTalk().execute();
            if(mSupportInfoDialog != null) mSupportInfoDialog.dismiss();

        } else {
            new HttpBlockTalk().execute();
            if(mSupportInfoDialog != null) mSupportInfoDialog.dismiss();

        }
    }

    /**
     * Runs the friend toggle only when online and closes any open custom dialog; offline, it shows
     * the network notice.
     */
    private void processFriend() {
        if(App2Function.jbIsOnline(this)) {
            new HttpFriendTalk().execute();
            if(mSupportInfoDialog != null) mSupportInfoDialog.dismiss();

        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alert.setTitle(R.string.infor);
            alert.setMessage(R.string.internet);
            alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.show();
        }
    }

    /**
     * Toggles the friend relation with the partner. It sends flag_friend "N" when already friends
     * and "Y" otherwise, and flips flagFriend only when the server returns success 1. resultCode
     * stays 0 when the request fails or parsing throws, which leads to the error dialog.
     */
    private class HttpFriendTalk extends AsyncTask<String, String, String> {

        private int resultCode = 0;
        private String resultMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> customParam = new HashMap<String, String>();
            customParam.put("user_sno", App2Function.getMember(context, "user_sno"));
            customParam.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            customParam.put("fr_user_sno", bundle.getString("gcm_fuser_sno"));
            customParam.put("user_device", "A");
            customParam.put("user_app_code", "CM2");
            if(flagFriend) {
                customParam.put("flag_friend", "N");
            } else {
                customParam.put("flag_friend", "Y");
            }

            JSONObject json = App2Http.httpRequest(chatServer + "/chat/bang_friend.php", customParam);
            if(json != null) {
                try {
                    resultCode = json.getInt("success");
                    resultMessage = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(resultCode == 1) {
                if(flagFriend) {
                    flagFriend = false;
                    App2Function.JBToast(Chat2Ac.this, getResources().getString(R.string.str_friend_free));
                } else {
                    flagFriend = true;
                    App2Function.JBToast(Chat2Ac.this, getResources().getString(R.string.str_friend_ok));
                }

                UIupdate();

            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.context, AlertDialog.THEME_HOLO_LIGHT);
                alert.setTitle(R.string.infor);
                alert.setMessage(resultMessage);
                alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Toggles blocking of the partner in this room. It sends flag_block "N" when already blocked
     * and "Y" otherwise, flips flagBlock only on success 1, and refreshes the header icon through
     * UIupdate.
     */
    private class HttpBlockTalk extends AsyncTask<String, String, String> {

        private int resultCode = 0;
        private String resultMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> customParam = new HashMap<String, String>();
            customParam.put("user_sno", App2Function.getMember(context, "user_sno"));
            customParam.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            customParam.put("bl_user_sno", bundle.getString("gcm_fuser_sno"));
            customParam.put("bang_sno", bang_sno);
            customParam.put("user_device", "A");
            customParam.put("user_app_code", "CM2");
            if(flagBlock) {
                customParam.put("flag_block", "N");
            } else {
                customParam.put("flag_block", "Y");
            }


            JSONObject json = App2Http.httpRequest(chatServer + "/chat/bang_block.php", customParam);
            if(json != null) {
                try {
                    resultCode = json.getInt("success");
                    resultMessage = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(resultCode == 1) {

                if(flagBlock) {
                    flagBlock = false;
                    App2Function.JBToast(Chat2Ac.this, getResources().getString(R.string.str_block_free));
                } else {
                    flagBlock = true;
                    App2Function.JBToast(Chat2Ac.this, getResources().getString(R.string.str_block_ok));
                }

                UIupdate();

            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.context, AlertDialog.THEME_HOLO_LIGHT);
                alert.setTitle(R.string.infor);
                alert.setMessage(resultMessage);
                alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Builds the attachment chooser with gallery, camera, gift and coin entries. Each entry's
     * handler dismisses this dialog through mSupportInfoDialog before opening its own picker or
     * dialog.
     */
    private void callChatBox() {

        LinearLayout dialogLayout = (LinearLayout) View.inflate(context, R.layout.custom_dialog_chat, null);

        LinearLayout layGallery = (LinearLayout) dialogLayout.findViewById(R.id.layGallery);
        layGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galleryClickListener();
            }
        });

        LinearLayout layCamera = (LinearLayout) dialogLayout.findViewById(R.id.layCamera);
        layCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraClickListener();
            }
        });

        LinearLayout layGift = (LinearLayout) dialogLayout.findViewById(R.id.layGift);
        layGift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callGiftBox();
            }
        });

        LinearLayout layCoin = (LinearLayout) dialogLayout.findViewById(R.id.layCoin);
        layCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCoinBox();
            }
        });

        mSupportInfoDialog = new Dialog(context);
        mSupportInfoDialog.setCancelable(true);
        mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSupportInfoDialog.setContentView(dialogLayout);
        mSupportInfoDialog.show();

        // Runtime permission (Android 6.0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission request runs alongside the dialog that has just opened; both
            // permissions go in one request.
            checkPermission(MANDATORY_PERMISSIONS);
        }
    }

    /**
     * Closes any custom dialog and asks for confirmation before deleting the room. Offline, the
     * confirm button only shows the network notice.
     */
    private void DelBangClickListener() {
        if(mSupportInfoDialog != null) {
            mSupportInfoDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.confirm_del);
        builder.setMessage(R.string.str_bang_delete);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(App2Function.jbIsOnline(Chat2Ac.this)) {
                            new HttpDeleteTalk().execute();
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.this);
                            alert.setMessage(R.string.internet);
                            alert.setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    });
                            alert.show();

                        }
                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 'No'
                    }
                });
        builder.show();
    }

    /**
     * Deletes this room for the member. Success 1 shows a toast and leaves through
     * finishCheckMainActivity; any other result, including no reply, shows the server message.
     */
    private class HttpDeleteTalk extends AsyncTask<String, String, String> {

        private int resultCode = 0;
        private String resultMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progressDialog == null) {
                progressDialog = AppProgress2Dialog.show(context, true);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> customParam = new HashMap<String, String>();
            customParam.put("user_sno", App2Function.getMember(context, "user_sno"));
            customParam.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            customParam.put("bang_sno", bang_sno);
            customParam.put("user_device", "A");
            customParam.put("user_app_code", "CM2");

            JSONObject json = App2Http.httpRequest(chatServer + "/chat/bang_delete.php", customParam);
            if(json != null) {
                try {
                    resultCode = json.getInt("success");
                    resultMessage = json.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(resultCode == 1) {

                App2Function.JBToast(Chat2Ac.this, getResources().getString(R.string.str_del_ok));
                finishCheckMainActivity();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.context, AlertDialog.THEME_HOLO_LIGHT);
                alert.setTitle(R.string.infor);
                alert.setMessage(resultMessage);
                alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Answers a coin-chat request. The params are the answer ("Y" from the accept button, "R" from
     * the refuse button) and the request's ch_sno, taken from the row's first extra. On success it
     * posts the server's text as a "COIN_OK" message and reloads the whole room.
     */
    private class HttpCoinOK extends AsyncTask<String, String, String> {

        private int resultCode = 0;
        private String resultMessage;
        /**
         * This task keeps its own json field, separate from the activity's shared one.
         */
        private JSONObject json = null;
        private String ch_ok;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progressDialog == null) {
                progressDialog = AppProgress2Dialog.show(context, true);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> customParam = new HashMap<String, String>();
            customParam.put("user_sno", App2Function.getMember(context, "user_sno"));
            customParam.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            customParam.put("ch_ok", params[0]);
            customParam.put("ch_sno", params[1]);
            customParam.put("user_device", "A");
            customParam.put("user_app_code", "CM2");

            json = App2Http.httpRequest(chatServer + "/chat/bang_coin_ok.php", customParam);
            if(json != null) {
                try {
                    resultCode = json.getInt("success");
                    resultMessage = json.getString("message");
                    ch_ok = json.getString("ch_ok");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A null json means no reply came back. A reply that fails to parse keeps resultCode
            // at 0 and shows the error dialog.
            if(json == null) {
                App2Function.Toast(Chat2Ac.this, context.getString(R.string.internet_nogood));
            } else {
                if(resultCode == 1) {

                    new Chat2Ac.HttpMessageSend().execute(resultMessage, "COIN_OK", "");

                    ch_ok.equals("Y");

                    // callFirstLoading rebuilds the list and adapter, so the room reappears with
                    // the request's new state.
                    callFirstLoading();

                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.context, AlertDialog.THEME_HOLO_LIGHT);
                    alert.setTitle(R.string.infor);
                    alert.setMessage(resultMessage);
                    alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                }
            }
        }
    }

    /**
     * Point-gift dialog. Quick buttons add 1000, 100 or 50 to the amount field, reset sets it to
     * 0, and confirm needs at least 100 before HttpGiftSend runs.
     */
    private void callGiftBox() {
        if(mSupportInfoDialog != null) {
            mSupportInfoDialog.dismiss();
        }
        LinearLayout dialogLayout = (LinearLayout) View.inflate(context, R.layout.custom_dialog_gift, null);
        final EditText edtMessage = (EditText) dialogLayout.findViewById(R.id.edtMessage);
        TextView txtPoint = (TextView) dialogLayout.findViewById(R.id.txtPoint);
        Button bt_left = (Button) dialogLayout.findViewById(R.id.bt_left);
        Button bt_right = (Button) dialogLayout.findViewById(R.id.bt_right);
        Button btnMan = (Button) dialogLayout.findViewById(R.id.btnMan);
        Button btnBaek = (Button) dialogLayout.findViewById(R.id.btnBaek);
        Button btnChon = (Button) dialogLayout.findViewById(R.id.btnChon);
        Button btnReset2 = (Button) dialogLayout.findViewById(R.id.btnReset2);

        edtMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App2Function.Toast(Chat2Ac.this, getString(R.string.recom_button));
            }
        });

        btnMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field counts as 0, so one tap on an empty box gives "1000" and a second
                // tap gives "2000". Text that is not a number makes Integer.valueOf throw.
                int basicW = 0;
                String edtW = edtMessage.getText().toString().trim();

                if (!edtW.equals("")) {
                    basicW = Integer.valueOf(edtW);
                }

                basicW = basicW + 1000;
                edtMessage.setText(String.valueOf(basicW));
            }
        });

        btnBaek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int basicW = 0;
                String edtW = edtMessage.getText().toString().trim();

                if (!edtW.equals("")) {
                    basicW = Integer.valueOf(edtW);
                }

                basicW = basicW + 100;
                edtMessage.setText(String.valueOf(basicW));
            }
        });

        // Adds 50; for example, "1100" becomes "1150".
        btnChon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int basicW = 0;
                String edtW = edtMessage.getText().toString().trim();

                if (!edtW.equals("")) {
                    basicW = Integer.valueOf(edtW);
                }

                basicW = basicW + 50;
                edtMessage.setText(String.valueOf(basicW));
            }
        });

        btnReset2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edtMessage.setText("0");
            }
        });

        bt_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSupportInfoDialog != null) {
                    mSupportInfoDialog.dismiss();
                }
            }
        });

        bt_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String et_msg = edtMessage.getText().toString().trim();

                // An empty amount shows a notice and returns focus to the field when confirmed.
                if(et_msg.length() == 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                    alert.setTitle(R.string.infor);
                    alert.setMessage(R.string.point_no_input);
                    alert.setTitle(R.string.infor);
                    alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            edtMessage.requestFocus();
                        }
                    });
                    alert.show();
                }
                else if (Integer.valueOf(et_msg) < 100) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                    alert.setTitle(R.string.infor);
                    alert.setMessage(R.string.point_1000);
                    alert.setTitle(R.string.infor);
                    alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            edtMessage.requestFocus();
                        }
                    });
                    alert.show();
                } else {
                    if(App2Function.jbIsOnline(Chat2Ac.this)) {
                        // Parameter order is the partner's number, then the amount text as typed.
                        new Chat2Ac.HttpGiftSend().execute(bundle.getString("gcm_fuser_sno"), et_msg);
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder( Chat2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                        alert.setTitle(R.string.infor);
                        alert.setMessage(R.string.internet);
                        alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.show();
                    }
                }
            }
        });

        // Shows the stored balance with grouping; for example, 1234567 appears as "1,234,567".
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        String formattedPoint = formatter.format(App2Function.getMemberInt(context, "user_point"));

        txtPoint.setText(Html.fromHtml("* " + getResources().getString(R.string.point_1000) + "<br>* "
                + getResources().getString(R.string.info_26) + " <font color='#12988D'><b>"+formattedPoint+"</b></font> "
                + getResources().getString(R.string.info_27) + "<br>" + getString(R.string.info_coin)));

        mSupportInfoDialog = new Dialog(context);
        mSupportInfoDialog.setCancelable(true);
        mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSupportInfoDialog.setContentView(dialogLayout);
        mSupportInfoDialog.show();
    }

    /**
     * Coin-chat request dialog. The partner gets a request at the rate chosen in the spinner when
     * confirm is pressed while online.
     */
    private void callCoinBox() {
        if(mSupportInfoDialog != null) {
            mSupportInfoDialog.dismiss();
        }
        LinearLayout dialogLayout = (LinearLayout) View.inflate(context, R.layout.custom_dialog_coin, null);
        Button bt_left = (Button) dialogLayout.findViewById(R.id.bt_left);
        Button bt_right = (Button) dialogLayout.findViewById(R.id.bt_right);
        final Spinner spnCoin;
        TextView txtAn = (TextView) dialogLayout.findViewById(R.id.txtAn);

        txtAn.setText(Html.fromHtml("현재 대화중인 상대회원에게 코인채팅 요청을 보냅니다~<br/>상대 회원이 수락하면 아래 설정대로 코인이 적립되는 코인채팅방으로 전환 됩니다.<br/><font color='#D96C21'>* 신청하기 전 상대의 의향을 물어보고 신청하는것이 매너입니다.</font>"));

        //Spinner data get
        YourObjectSpinner2Adapter adapter = new YourObjectSpinner2Adapter(this);

        // 22 choices: 0 to 10 in steps of one, 15 to 30 in steps of five, then 40 to 100 in steps
        // of ten. The selected label is sent unchanged as talk_coin.
        adapter.addItems("0");
        adapter.addItems("1");
        adapter.addItems("2");
        adapter.addItems("3");
        adapter.addItems("4");
        adapter.addItems("5");
        adapter.addItems("6");
        adapter.addItems("7");
        adapter.addItems("8");
        adapter.addItems("9");
        adapter.addItems("10");
        adapter.addItems("15");
        adapter.addItems("20");
        adapter.addItems("25");
        adapter.addItems("30");
        adapter.addItems("40");
        adapter.addItems("50");
        adapter.addItems("60");
        adapter.addItems("70");
        adapter.addItems("80");
        adapter.addItems("90");
        adapter.addItems("100");

        // attaching data adapter to spinner
        spnCoin = (Spinner) dialogLayout.findViewById(R.id.spn_age);
        spnCoin.setAdapter(adapter);

        bt_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mSupportInfoDialog != null) {
                    mSupportInfoDialog.dismiss();
                }
            }
        });

        bt_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String talkCoin = String.valueOf(spnCoin.getSelectedItem());

                if(App2Function.jbIsOnline(Chat2Ac.this)) {
                    new Chat2Ac.HttpCoinSend().execute(bundle.getString("gcm_fuser_sno"), talkCoin);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder( Chat2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                    alert.setTitle(R.string.infor);
                    alert.setMessage(R.string.internet);
                    alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                }
            }
        });

        mSupportInfoDialog = new Dialog(context);
        mSupportInfoDialog.setCancelable(true);
        mSupportInfoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSupportInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mSupportInfoDialog.setContentView(dialogLayout);
        mSupportInfoDialog.show();
    }

    /**
     * Asks the server to turn this room into a coin chat at the chosen rate. On success 1 it
     * closes the dialog, shows a toast and posts the server's text as a "COIN" message, passing
     * the returned ch_sno as HttpMessageSend's third parameter, the one that fills gift_image.
     */
    private class HttpCoinSend extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progressDialog == null) {
                progressDialog = AppProgress2Dialog.show(context, true);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> customParam = new HashMap<String, String>();
            customParam.put("user_sno", App2Function.getMember(context, "user_sno"));
            customParam.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            customParam.put("to_user_sno", params[0]);
            customParam.put("talk_coin", params[1]);
            customParam.put("bang_sno", bang_sno);
            customParam.put("user_device", "A");
            customParam.put("user_app_code", "CM2");

            // Writes the activity's shared fields, so a page load finishing at the same time could
            // overwrite json before onPostExecute reads it.
            json = App2Http.httpRequest(chatServer + "/chat/bang_coin.php", customParam);
            if(json != null) {
                try {
                    suPay = json.getInt("success");
                    message = json.getString("message");
                    ch_sno = json.getString("ch_sno");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(json == null) {
                App2Function.Toast(Chat2Ac.this, getString(R.string.internet_nogood));
            } else {
                if(suPay == 1) {
                    if(mSupportInfoDialog != null) {
                        mSupportInfoDialog.dismiss();
                    }
                    App2Function.JBToast(Chat2Ac.this, "상대 회원에게 코인채팅으로 방 전환을 요청 했습니다.");

                    new HttpMessageSend().execute(message, "COIN", ch_sno);

                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.context, AlertDialog.THEME_HOLO_LIGHT);
                    alert.setTitle(R.string.infor);
                    alert.setMessage(message);
                    alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                }
            }
        }
    }

    /**
     * Sends a point gift of params[1] to params[0], with empty gift code, name and image. success
     * 2 offers the Coin2Buy screen, 1 closes the gift dialog and posts a gift message using the
     * code and image the server returned, and any other code shows the server text.
     */
    private class HttpGiftSend extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progressDialog == null) {
                progressDialog = AppProgress2Dialog.show(context, true);
            }
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> customParam = new HashMap<String, String>();
            customParam.put("user_sno", App2Function.getMember(context, "user_sno"));
            customParam.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            customParam.put("to_user_sno", params[0]);
            customParam.put("gift_code", "");
            customParam.put("gift_name", "");
            customParam.put("gift_point", params[1]);
            customParam.put("bang_sno", bang_sno);
            customParam.put("gift_image", "");
            customParam.put("user_device", "A");
            customParam.put("user_app_code", "CM2");

            json = App2Http.httpRequest(chatServer + "/chat/gift_3send.php", customParam);
            if(json != null) {
                try {
                    suPay = json.getInt("success");
                    message = json.getString("message");
                    giftCode = json.getString("giftCode");
                    giftImage = json.getString("giftImage");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(json == null) {
                App2Function.Toast(Chat2Ac.this, getString(R.string.internet_nogood));
            } else {
                if(suPay == 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Chat2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                    builder.setTitle(R.string.infor);
                    builder.setMessage(Html.fromHtml(message));
                    builder.setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The purchase screen opens only when
                                    // App2Function.checkPlayService passes; otherwise an info
                                    // dialog explains why it can't open.
                                    if(App2Function.checkPlayService(Chat2Ac.context)) {
                                        Intent intent = new Intent(Chat2Ac.this, Coin2Buy.class);
                                        startActivity(intent);
                                    } else {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                                        alert.setTitle(R.string.infor);
                                        alert.setMessage(R.string.info_google);
                                        alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                        alert.show();
                                    }
                                }
                            }).setNegativeButton(R.string.cancel,                            // 버튼2 (취소)
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // 'No'
                                }
                            });
                    builder.show();
                } else if(suPay == 1) {
                    if(mSupportInfoDialog != null) {
                        mSupportInfoDialog.dismiss();
                    }

                    App2Function.JBToast(Chat2Ac.this, getResources().getString(R.string.gift_success));

                    new HttpMessageSend().execute(message, giftCode, giftImage);

                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.context, AlertDialog.THEME_HOLO_LIGHT);
                    alert.setTitle(R.string.infor);
                    alert.setMessage(message);
                    alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                }
            }
        }
    }

    /**
     * Opens a chooser over apps that can pick an image. The result comes back under PICK_IMAGE_ID.
     */
    private void galleryClickListener() {
        if(mSupportInfoDialog != null) {
            mSupportInfoDialog.dismiss();
        }

        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.gallery_app)), PICK_IMAGE_ID);
    }

    /**
     * Starts a camera capture that writes into Image2Picker's temp file. The result comes back
     * under the same PICK_IMAGE_ID as the gallery, so both share one result path.
     */
    private void cameraClickListener() {
        if(mSupportInfoDialog != null) {
            mSupportInfoDialog.dismiss();
        }

        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("return-data", true);

        Uri mImageCaptureUri;

        // The URI comes from FileProvider under this authority, which has to match the provider
        // declared for the app, or getUriForFile throws.
        mImageCaptureUri = FileProvider.getUriForFile(context,
                "kr.solderia.app.fileprovider",
                Image2Picker.getTempFile(getApplicationContext()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
        // On Lollipop and older, the URI also goes into ClipData with read and write grants so the
        // camera app may write to it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intent.setClipData(ClipData.newRawUri("", mImageCaptureUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivityForResult(intent, PICK_IMAGE_ID);
    }

    private void friendClickListener() {
        processFriend();
    }

    private void blockClickListener() {
        processBlock();
    }

    /**
     * Opens the report screen with the room, the partner's number and name, and closes this chat.
     */
    private void policeClickListener() {
        Intent intent = new Intent(this, Customer2Center.class);

        intent.putExtra("bang_sno", bang_sno);
        intent.putExtra("user_sno2", bundle.getString("gcm_fuser_sno"));
        intent.putExtra("user_name", bundle.getString("gcm_fuser_name"));

        startActivity(intent);
        finish();
    }

    //Drop down 애니매이션
    public void slideUpDown(final View view) {
        // Toggles hiddenPanel according to isPanelShown, whatever view is passed. Slide-down shows
        // the panel and slide-up hides it, flipping the flag each time.
        if(!isPanelShown) {
            // Start the animation
            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.ani_down);
            hiddenPanel.startAnimation(slideDown);
            hiddenPanel.setVisibility(View.VISIBLE);
            isPanelShown = true;
        } else {
            // Start the animation
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.ani_up);
            hiddenPanel.startAnimation(slideUp);
            hiddenPanel.setVisibility(View.INVISIBLE);
            isPanelShown = false;
        }
    }

    //text change 감지
    private final TextWatcher watch = new TextWatcher(){
        public void afterTextChanged(Editable s) { }
        public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
        // Typed text or a pending photo shows the send button in place of the gift icon.
        // Whitespace-only text with no photo switches back to the gift icon.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (chat_msg.getText().toString().trim().length() > 0 || bitmap != null){
                send_btn.setVisibility(View.VISIBLE);
                imgGift.setVisibility(View.GONE);
            } else {
                send_btn.setVisibility(View.GONE);
                imgGift.setVisibility(View.VISIBLE);
            }

            if(flagEnter) {
                checkForNewLine(s, start, count, chat_msg.getText().toString().trim());
            }
        }

        // Scans only the characters just inserted, from start to start+count, and calls
        // sendMessageGo once for each newline found. sendMessageGo's trim drops the newline from
        // the sent text, so typing "hi" and then Enter inserts one newline at index 2 and sends
        // "hi".
        private void checkForNewLine( CharSequence s, int start, int count, String text ) {
            int end = start + count;

            for( ; start < end; start++ ) {
                if( s.charAt( start ) == '\n' ) {
                    sendMessageGo();
                }
            }
        }
    };

    /**
     * Checks the input and then sends it. Empty text with no photo shows a toast. Over 500
     * characters after trimming shows a dialog and keeps the text. Offline shows a dialog. Only
     * when online is the box cleared and the buttons swapped before HttpMessageSend runs with
     * empty gift fields.
     */
    private void sendMessageGo() {
        String str = chat_msg.getText().toString().trim();

        //문자공백, null 처리
        if (TextUtils.isEmpty(str) && bitmap == null) {
            chat_msg.setText("");
            App2Function.Toast(this, getString(R.string.no_message));
            return;
        }

        // 500자 초과시 전송하지 않음
        if (str.length() > 500) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
            alert.setTitle(R.string.infor);
            alert.setMessage(R.string.word_long);
            alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.show();
            return;
        }

        // 네트웍 연결여부 판단
        if(App2Function.jbIsOnline(this)) {
            chat_msg.setText("");
            send_btn.setVisibility(View.GONE);
            imgGift.setVisibility(View.VISIBLE);

            new HttpMessageSend().execute(str, "", "");
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
            alert.setTitle(R.string.infor);
            alert.setMessage(R.string.internet);
            alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alert.show();
        }
    }

    /**
     * Saves the balance to member storage and shows it with US grouping; for example, 12345
     * becomes "12,345".
     */
    private void updatePoint(int point) {
        App2Function.setMemberInt(context, "user_point", point);
        NumberFormat pointFormat = NumberFormat.getNumberInstance(Locale.US);
        String formattedPoint = pointFormat.format(point);
        hiddenPoint.setText(formattedPoint);
    }

    /**
     * Posts one message as multipart form data. The params are the text, gift code and gift image,
     * and any pending bitmap goes along as a JPEG. A successful reply carries new rows, the
     * balance and alarm text, which are appended, shown and used to reset the input. Codes 2 and 0
     * bring the send button back so the user can retry.
     */
    private class HttpMessageSend extends AsyncTask<String, String, String> {

        String sResponse = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The blocking spinner appears only for photo uploads; text sends show no progress.
            if(bitmap != null) {
                ringProgressDialog = new ProgressDialog(Chat2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                ringProgressDialog.setTitle("");
                ringProgressDialog.setMessage(getString(R.string.http_ing));
                ringProgressDialog.setCancelable(false);
                ringProgressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... strings) {

            Charset chars = Charset.forName("UTF-8");
            String postUrl = (chatServer + "/chat/mess_3send.php");

            MultipartEntity multipartContent = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE);

            try {

                // 전송
                final StringBody user_uuid;
                StringBody from_user_sno;
                StringBody to_user_sno;
                StringBody bang_sno;
                final StringBody to_message;
                final StringBody gift_code;
                final StringBody gift_image;
                StringBody user_device;
                StringBody user_app_code;
                StringBody chat_server;

                // Every text part is encoded as UTF-8, so non-ASCII message text arrives intact.
                user_uuid = new StringBody(App2Function.getMember(Chat2Ac.this, "user_uuid"), chars);
                from_user_sno = new StringBody(App2Function.getMember(Chat2Ac.this, "user_sno"), chars);
                to_user_sno = new StringBody(bundle.getString("gcm_fuser_sno"), chars);
                bang_sno = new StringBody(Chat2Ac.this.bang_sno, chars);
                to_message = new StringBody(strings[0], chars);
                gift_code = new StringBody(strings[1], chars);
                gift_image = new StringBody(strings[2], chars);
                user_device = new StringBody("A", chars);
                user_app_code = new StringBody("CM2", chars);
                chat_server = new StringBody(chatServer, chars);
                multipartContent.addPart("user_uuid", user_uuid);
                multipartContent.addPart("from_user_sno", from_user_sno);
                multipartContent.addPart("to_user_sno", to_user_sno);
                multipartContent.addPart("bang_sno", bang_sno);
                multipartContent.addPart("to_message", to_message);
                multipartContent.addPart("gift_code", gift_code);
                multipartContent.addPart("gift_image", gift_image);
                multipartContent.addPart("user_device", user_device);
                multipartContent.addPart("user_app_code", user_app_code);
                multipartContent.addPart("chat_server", chat_server);

                // 이미지 첨부
                if(bitmap != null) {
                    // The uploaded file is named after the sender's member number plus ".jpg".
                    String pic_name = App2Function.getMember(context, "user_sno") + ".jpg";

                    // 사진 350K 이하로 압축
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Starts at quality 100 and steps down by 10 while the JPEG is over 350 KB.
                    // For example, 900 KB at 100 and 320 KB at 80 stops at 80. The test uses whole
                    // kilobytes, so anything below 351 × 1024 = 359,424 bytes passes.
                    int mQuality = 100;

                    bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, bos);

                    while (bos.toByteArray().length / 1024 > 350) {
                        mQuality -= 10;
                        bos.reset();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, bos);
                    }

                    byte[] byteArray = bos.toByteArray();

                    multipartContent.addPart("bf_file[]",
                            new ByteArrayBody(byteArray,
                                    pic_name));
                }

                // An UnsupportedEncodingException skips this call, leaving sResponse null, which
                // onPostExecute treats as a network failure.
                sResponse = App2Function.multipost(postUrl, multipartContent);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return sResponse;
        }

        //doinbackground 작업끝나고 실행 : 작업 완료된 data 를 parameter 로 받음
        @Override
        protected void onPostExecute(String result) {

            if(ringProgressDialog != null) ringProgressDialog.dismiss();

            // A null reply shows the network toast and brings the send button back; the text
            // cleared in sendMessageGo is not restored.
            if(result == null) {

                App2Function.JBToast(Chat2Ac.this, getString(R.string.internet_nogood));

                send_btn.setVisibility(View.VISIBLE);
                imgGift.setVisibility(View.GONE);

            } else if (result != null) {
                try {
                    // success, message, user_point and chatAlarm are read before branching, so a
                    // reply missing any of them ends in the catch's error toast, whatever its
                    // code.
                    JSONObject jsonRootObject = new JSONObject(result);
                    int hRst = jsonRootObject.getInt("success");
                    String hMsg = jsonRootObject.getString("message");
                    int hPoint = jsonRootObject.getInt("user_point");
                    String hAlarm = jsonRootObject.getString("chatAlarm");

                    // Code 2 offers the purchase screen with the server's HTML text.
                    if (hRst == 2) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(Chat2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                        builder.setTitle(R.string.infor);
                        builder.setMessage(Html.fromHtml(hMsg));
                        builder.setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if(App2Function.checkPlayService(Chat2Ac.context)) {
                                            Intent intent = new Intent(Chat2Ac.this, Coin2Buy.class);
                                            startActivity(intent);
                                        } else {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                                            alert.setTitle(R.string.infor);
                                            alert.setMessage(R.string.info_google);
                                            alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                            alert.show();
                                        }
                                    }
                                }).setNegativeButton(R.string.cancel,                            // 버튼2 (취소)
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        // 'No'
                                    }
                                });
                        builder.show();

                        send_btn.setVisibility(View.VISIBLE);
                        imgGift.setVisibility(View.GONE);


                    }  else if (hRst == 0) {

                        AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.context, AlertDialog.THEME_HOLO_LIGHT);
                        alert.setTitle(R.string.fail);
                        alert.setMessage(hMsg);
                        alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alert.show();
                        send_btn.setVisibility(View.VISIBLE);
                        imgGift.setVisibility(View.GONE);

                    } else {
                        // Any other code appends the returned rows in array order through
                        // setMessageHistoryGo and then jumps to the bottom.
                        JSONArray mListArray = jsonRootObject.getJSONArray("data_list");
                        for (int i = 0; i < mListArray.length(); i++) {
                            JSONObject mDataObj = (JSONObject) mListArray.get(i);
                            Message2Item item = new Message2Item();
                            item.setMessSno(mDataObj.getString("mess_sno"));
                            item.setIsMe(mDataObj.getBoolean("mess_isme"));
                            item.setMessMess(mDataObj.getString("mess_mess"));
                            item.setMessGubun(mDataObj.getString("mess_gubun"));
                            item.setMessWdate(mDataObj.getString("mess_wdate"));
                            item.setUserThum(mDataObj.getString("user_thum"));
                            item.setUserImage(mDataObj.getString("user_image"));
                            item.setUserSex(mDataObj.getString("user_sex"));
                            item.setUserSno(mDataObj.getString("user_sno"));
                            item.setMessAdd1(mDataObj.getString("mess_add1"));
                            item.setMessAdd2(mDataObj.getString("mess_add2"));
                            item.setMessAdd3(mDataObj.getString("mess_add3"));
                            item.setUserAuth(mDataObj.getString("user_auth"));

                            setMessageHistoryGo(item);
                        }

                        // Scroll to bottom
                        scroll();

                        updatePoint(hPoint);

                        // An empty alarm leaves the panel's previous text as it was.
                        if(!hAlarm.equals("")) {
                            hiddenAlarm.setText(Html.fromHtml(hAlarm));
                        }

                        // 알람이 있으면 보여지게 처리
                        if(!hAlarm.equals("") && flagHidden == false) {
                            flagHidden = true;
                            if(!isPanelShown) slideUpDown(hiddenPanel);
                        }

                        //전송되면 문자입력창 초기화
                        send_btn.setVisibility(View.GONE);
                        imgGift.setVisibility(View.VISIBLE);
                        bitmap = null;
                        layPhoto.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Message Send Error!",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Appends a message at the bottom, adding a day header first when the message's day differs
     * from checkDateGo, then swaps the item's timestamp for its display time. For example, with
     * bottom day D1, a D2 message adds a D2 header and then the message, and checkDateGo becomes
     * D2. The header's empty time field is what ChatAdapter draws as a day line.
     */
    public void setMessageHistoryGo(Message2Item item) {
        String nDate = "";
        String nTime = "";
        Date date;

        try {
            // When parsing fails, nDate and nTime keep their empty initial values.
            date = original_format.parse(item.getMessWdate());
            nDate = new_format.format(date);
            nTime = view_format.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        //날짜가 바뀌면
        if (!nDate.equals(checkDateGo)) {
            Message2Item dList = new Message2Item();

            dList.setMessSno("");
            dList.setIsMe(false);
            dList.setMessMess(nDate);
            dList.setMessGubun("");
            dList.setMessWdate("");
            dList.setUserThum("");
            dList.setUserSex("");
            dList.setUserSno("");
            dList.setMessAdd1("");
            dList.setMessAdd2("");
            dList.setMessAdd3("");
            dList.setUserAuth("");

            //text 추가
            chatHistory.add(dList);
            adapter.notifyDataSetChanged();
            checkDateGo = nDate;

        }

        item.setMessWdate(nTime);

        //text 추가
        chatHistory.add(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * Prepends an older message; the caller passes newer rows first. Given A(D2), B(D2), C(D1),
     * the list goes [A], then [B,A], then for C a D2 header is inserted before C, giving [C,hdr
     * D2,B,A]. The header for a day is written only when an older day begins, so the oldest day
     * gets its header from setMessageHistoryLast.
     */
    public void setMessageHistoryBack(Message2Item item) {
        String nDate = "";
        String nTime = "";
        Date date;

        try {
            date = original_format.parse(item.getMessWdate());
            nDate = new_format.format(date);
            nTime = view_format.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        //날짜가 바뀌면는데 이미 등록된 것과 다른것
        if (!checkDateBack.equals("") && !nDate.equals(checkDateBack)) {

            Message2Item dList = new Message2Item();

            dList.setMessSno("");
            dList.setIsMe(false);
            dList.setMessMess(checkDateBack);
            dList.setMessGubun("");
            dList.setMessWdate("");
            dList.setUserThum("");
            dList.setUserSex("");
            dList.setUserSno("");
            dList.setMessAdd1("");
            dList.setMessAdd2("");
            dList.setMessAdd3("");
            dList.setUserAuth("");

            chatHistory.add(0, dList);
            adapter.notifyDataSetChanged();
        }

        checkDateBack = nDate;
        item.setMessWdate(nTime);

        //text 추가
        chatHistory.add(0, item);
        adapter.notifyDataSetChanged();

        // Only the first prepended message sets checkDateGo, because it stays the bottom row for
        // later appends.
        if( flagLastDateSet == false ) {
            checkDateGo = nDate;
            flagLastDateSet = true;
        }
    }

    /**
     * Adds the topmost day header once the oldest page has loaded, covering the day group that
     * setMessageHistoryBack never closes. The item must still carry its raw server timestamp,
     * which is why callers pass lastWrite and not a row from the list.
     */
    public void setMessageHistoryLast(Message2Item item) {
        String nDate = "";
        String nTime = "";
        Date date;

        try {
            date = original_format.parse(item.getMessWdate());
            nDate = new_format.format(date);
            nTime = view_format.format(date); //사용되지 않음

        } catch (ParseException e) {
            e.printStackTrace();
        }

        Message2Item dList = new Message2Item();

        dList.setMessSno("");
        dList.setIsMe(false);
        dList.setMessMess(nDate);
        dList.setMessGubun("");
        dList.setMessWdate("");
        dList.setUserThum("");
        dList.setUserSex("");
        dList.setUserSno("");
        dList.setMessAdd1("");
        dList.setMessAdd2("");
        dList.setMessAdd3("");
        dList.setUserAuth("");

        //text 추가
        chatHistory.add(0, dList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Closes this screen, first starting MainAc with CLEAR_TOP and SINGLE_TOP when MainAc isn't
     * active, as onBackPressed does.
     */
    private void finishCheckMainActivity() {
        if(MainAc.active) {
            finish();
        } else {
            Intent intent = new Intent(this, MainAc.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Loads page 1 of the room, rebuilds chatHistory from it, and then applies the header data:
     * friend and block icons, points, subtitle, consult snippet and alarm. It holds flagRefresh
     * for its whole run so polls wait.
     */
    private class HttpLoad extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progressDialog == null) {
                progressDialog = AppProgress2Dialog.show(context, true);
            }

            flagRefresh = true;
        }

        @Override
        protected String doInBackground(String... params) {
            // Resets paging to the first page, so a reload after paging starts again from the
            // newest messages.
            page = 1;

            HashMap<String, String> customParam = new HashMap<String, String>();
            customParam.put("page", Integer.toString(page));
            customParam.put("user_sno", App2Function.getMember(context, "user_sno"));
            customParam.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            customParam.put("user_sno2", bundle.getString("gcm_fuser_sno"));
            customParam.put("bang_sno", bang_sno);
            customParam.put("user_device", "A");
            customParam.put("user_app_code", "CM2");
            customParam.put("chat_server", chatServer);

            json = App2Http.httpRequest(chatServer + "/chat/bang_2message_page.php", customParam);
            if(json != null) {
                try {
                    success = json.getInt("success");
                    pageEnd = json.getInt("pageEnd");
                    bang_ispay = json.getInt("bang_ispay");
                    bang_user_sno = json.getString("bang_user_sno");
                    bang_status = json.getString("bang_status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            flagRefresh = false;

            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(json == null) {
                App2Function.Toast(Chat2Ac.this, getString(R.string.internet_nogood));
                return;
            } else {
                // Code 4 clears the stored member, closes MainAc and then this screen once the
                // user confirms.
                if(success == 4) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(Chat2Ac.this, AlertDialog.THEME_HOLO_LIGHT);
                    alert.setTitle(R.string.infor);
                    alert.setMessage("인증정보에 오류가 발생하였습니다. 앱을 다시 시작해 주세요.");
                    alert.setCancelable(false);
                    alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            App2Function.delMember(context);
                            MainAc.mainFinish();
                            finish();
                        }
                    });
                    alert.show();
                } else if(success == 1) {

                    // 메시지 세팅
                    try {

                        // Clears rows and lastWrite so a reload never mixes old rows with the new
                        // page.
                        chatHistory.clear();
                        lastWrite = null;

                        JSONArray mListArray = json.getJSONArray("data_list");
                        for (int i = 0; i < mListArray.length(); i++) {
                            JSONObject mDataObj = (JSONObject) mListArray.get(i);
                            Message2Item item = new Message2Item();
                            item.setMessSno(mDataObj.getString("mess_sno"));
                            item.setIsMe(mDataObj.getBoolean("mess_isme"));
                            item.setMessMess(mDataObj.getString("mess_mess"));
                            item.setMessGubun(mDataObj.getString("mess_gubun"));
                            item.setMessWdate(mDataObj.getString("mess_wdate"));
                            item.setUserThum(mDataObj.getString("user_thum"));
                            item.setUserImage(mDataObj.getString("user_image"));
                            item.setUserName(mDataObj.getString("user_name"));
                            item.setUserSex(mDataObj.getString("user_sex"));
                            item.setUserSno(mDataObj.getString("user_sno"));
                            item.setMessAdd1(mDataObj.getString("mess_add1"));
                            item.setMessAdd2(mDataObj.getString("mess_add2"));
                            item.setMessAdd3(mDataObj.getString("mess_add3"));
                            item.setUserAuth(mDataObj.getString("user_auth"));

                            // A separate copy is needed because setMessageHistoryBack replaces
                            // item's timestamp with its display time, while setMessageHistoryLast
                            // has to parse the server's original string.
                            Message2Item lastItem = new Message2Item();
                            lastItem.setMessSno(mDataObj.getString("mess_sno"));
                            lastItem.setIsMe(mDataObj.getBoolean("mess_isme"));
                            lastItem.setMessMess(mDataObj.getString("mess_mess"));
                            lastItem.setMessGubun(mDataObj.getString("mess_gubun"));
                            lastItem.setMessWdate(mDataObj.getString("mess_wdate"));
                            lastItem.setUserThum(mDataObj.getString("user_thum"));
                            lastItem.setUserImage(mDataObj.getString("user_image"));
                            lastItem.setUserName(mDataObj.getString("user_name"));
                            lastItem.setUserSex(mDataObj.getString("user_sex"));
                            lastItem.setUserSno(mDataObj.getString("user_sno"));
                            lastItem.setMessAdd1(mDataObj.getString("mess_add1"));
                            lastItem.setMessAdd2(mDataObj.getString("mess_add2"));
                            lastItem.setMessAdd3(mDataObj.getString("mess_add3"));
                            lastItem.setUserAuth(mDataObj.getString("user_auth"));

                            lastWrite = lastItem;

                            setMessageHistoryBack(item);
                        }

                        // Scroll to bottom
                        scroll();

                        // Clearing this enables paging from the scroll listener.
                        loadingMore = false;

                        // 마지막 페이지인 경우 (즉, 처음 글인 경우)
                        if (pageEnd == 1) {

                            // Removing the listener stops further page requests once the oldest
                            // page is shown.
                            messagesContainer.setOnScrollListener(null);

                            // lastWrite still holds its raw timestamp, which the header needs. A
                            // room with no messages yet has no oldest day to head.
                            if(lastWrite != null) setMessageHistoryLast(lastWrite);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // TOP 데이터 세팅
            try {
                // This block runs for every non-null reply, including code 4 and failed codes. A
                // missing key jumps to the catch and skips the rest of the header updates.
                flagFriend = json.getBoolean("flag_friend");
                flagBlock = json.getBoolean("flag_block");
                user_point = json.getInt("user_point");
                txt_consul = json.getString("txt_consul");
                point_view = json.getBoolean("point_view");

                UIupdate();
                updatePoint(user_point);

                String chatAlarm = json.getString("chatAlarm");
                hiddenAlarm.setText(Html.fromHtml(chatAlarm));

                // The subtitle is built only when user_sex is non-empty: sex label, age with its
                // suffix, and distance in km. For example, "M", "27" and "3" give the man label,
                // "27" with the age suffix, then " 3Km".
                String str = "";

                // 성별, 나이, 거리 처리
                if( !json.getString("user_sex").equals("")) {
                    if(json.getString("user_sex").equals("F")) {
                        str = str + getString(R.string.str_woman);
                    } else if(json.getString("user_sex").equals("M")) {
                        str = str + getString(R.string.str_man);
                    } else {
                        str = str + "" + "";
                    }
                    if(!json.getString("user_age").equals("")) {
                        str = str + json.getString("user_age") + getString(R.string.str_age);
                    } else {
                        str = str + "";
                    }
                    if(!json.getString("user_distance").equals("")) {
                        str = str + " " + json.getString("user_distance") + "Km";
                    } else {
                        str = str + "";
                    }
                }

                // The subtitle row is hidden when nothing was built.
                if(!str.equals("")) {
                    txtPage2.setVisibility(View.VISIBLE);
                    txtPage2.setText(str);
                } else {
                    txtPage2.setVisibility(View.GONE);
                }

                //일부 보여지기 위해
                if(!txt_consul.equals( "" )) {
                    layGraph.setVisibility(View.VISIBLE);
                    txtConsul.setText(Html.fromHtml(txt_consul));;
                } else  {
                    layGraph.setVisibility(View.GONE);
                }

                //일부 보여지기 위해
                if(point_view == true) {
                    layPoint.setVisibility(View.VISIBLE);
                } else {
                    layPoint.setVisibility(View.GONE);
                }

                // 알람이 있으면 보여지게 처리
                if(!chatAlarm.equals("") && flagHidden == false) {
                    // The alarm panel opens 1200 ms after the load through mRunnableInit, unless a
                    // send has already shown it.
                    mHandlerInit = new Handler();
                    mHandlerInit.postDelayed(mRunnableInit, 1200);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Polls for rows not yet shown and appends them to the bottom. Code 99 means the room is
     * closed: a non-cancelable dialog leaves the screen and the timer stops. Code 1 updates
     * points, appends rows and may reload the room.
     */
    private class HttpLoadNotRead extends AsyncTask<String, String, JSONObject> {

        private int resultCode = 0;
        private int resultPoint = 0;
        private String resultMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            flagRefresh = true;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;

            HashMap<String, String> customParam = new HashMap<String, String>();
            customParam.put("user_sno", App2Function.getMember(context, "user_sno"));
            customParam.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            customParam.put("bang_sno", bang_sno);
            customParam.put("chat_server", chatServer);

            json = App2Http.httpRequest(chatServer + "/chat/bang_message_2notread.php", customParam);
            if(json != null) {
                try {
                    resultCode = json.getInt("success");
                    resultMessage = json.getString("message");
                    resultPoint = json.getInt("user_point");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject result) {

            flagRefresh = false;

            if(result == null) {
                return;
            }

            // Cancelling the timer here stops further polls while the closing dialog waits for the
            // user.
            if(resultCode == 99) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                alert.setTitle(R.string.str_bang_alert);
                alert.setMessage(resultMessage);
                alert.setCancelable(false);
                alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishCheckMainActivity();
                    }
                });
                alert.show();

                if(timer != null) {
                    timer.cancel();
                    timer = null;
                }
            } else if(resultCode == 1) {
                // reLoading keeps only the last row's answer. For [K, M] it ends false, and for
                // [M, K] it ends true.
                Boolean reLoading = false;

                updatePoint(resultPoint);

                try {

                    JSONArray mListArray = result.getJSONArray("data_list");
                    for (int i = 0; i < mListArray.length(); i++) {
                        JSONObject mDataObj = (JSONObject) mListArray.get(i);
                        Message2Item item = new Message2Item();
                        item.setMessSno(mDataObj.getString("mess_sno"));
                        item.setIsMe(mDataObj.getBoolean("mess_isme"));
                        item.setMessMess(mDataObj.getString("mess_mess"));
                        item.setMessGubun(mDataObj.getString("mess_gubun"));
                        item.setMessWdate(mDataObj.getString("mess_wdate"));
                        item.setUserThum(mDataObj.getString("user_thum"));
                        item.setUserImage(mDataObj.getString("user_image"));
                        item.setUserName(mDataObj.getString("user_name"));
                        item.setUserSex(mDataObj.getString("user_sex"));
                        item.setUserSno(mDataObj.getString("user_sno"));
                        item.setMessAdd1(mDataObj.getString("mess_add1"));
                        item.setMessAdd2(mDataObj.getString("mess_add2"));
                        item.setMessAdd3(mDataObj.getString("mess_add3"));
                        item.setUserAuth(mDataObj.getString("user_auth"));

                        if(mDataObj.getString("mess_gubun").equals("K")) {
                            reLoading = true;
                        } else {
                            reLoading = false;
                        }

                        setMessageHistoryGo(item);
                    }

                    // Scroll to bottom
                    scroll();

                    // A trailing "K" row rebuilds the whole room through callFirstLoading.
                    if( reLoading ) {
                        callFirstLoading();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Closes the shared spinner if another task left it open.
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Loads the next older page, prepends its rows above the current ones, and keeps the
     * previously top row in view.
     */
    private class HttpLoadMore extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(progressDialog == null) {
                progressDialog = AppProgress2Dialog.show(context, true);
            }

            flagRefresh = true;
        }

        @Override
        protected String doInBackground(String... params) {
            // Advances the page before the request, so every call asks for the page after the last
            // one loaded.
            page = page + 1;

            HashMap<String, String> customParam = new HashMap<String, String>();
            customParam.put("page", Integer.toString(page));
            customParam.put("user_sno", App2Function.getMember(context, "user_sno"));
            customParam.put("user_uuid", App2Function.getMember(context, "user_uuid"));
            customParam.put("user_sno2", bundle.getString("gcm_fuser_sno"));
            customParam.put("bang_sno", bang_sno);
            customParam.put("user_device", "A");
            customParam.put("user_app_code", "CM2");
            customParam.put("chat_server", chatServer);

            json = App2Http.httpRequest(chatServer + "/chat/bang_2message_page.php", customParam);
            if(json != null) {
                try {
                    success = json.getInt("success");
                    pageEnd = json.getInt("pageEnd");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            flagRefresh = false;

            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(json == null) {
                App2Function.Toast(Chat2Ac.this, getString(R.string.internet_nogood));
            } else {
                if(success == 1) {
                    try {
                        JSONArray mListArray = json.getJSONArray("data_list");
                        for (int i = 0; i < mListArray.length(); i++) {
                            JSONObject mDataObj = (JSONObject) mListArray.get(i);
                            Message2Item item = new Message2Item();
                            item.setMessSno(mDataObj.getString("mess_sno"));
                            item.setIsMe(mDataObj.getBoolean("mess_isme"));
                            item.setMessMess(mDataObj.getString("mess_mess"));
                            item.setMessGubun(mDataObj.getString("mess_gubun"));
                            item.setMessWdate(mDataObj.getString("mess_wdate"));
                            item.setUserThum(mDataObj.getString("user_thum"));
                            item.setUserImage(mDataObj.getString("user_image"));
                            item.setUserName(mDataObj.getString("user_name"));
                            item.setUserSex(mDataObj.getString("user_sex"));
                            item.setUserSno(mDataObj.getString("user_sno"));
                            item.setMessAdd1(mDataObj.getString("mess_add1"));
                            item.setMessAdd2(mDataObj.getString("mess_add2"));
                            item.setMessAdd3(mDataObj.getString("mess_add3"));
                            item.setUserAuth(mDataObj.getString("user_auth"));

                            Message2Item lastItem = new Message2Item();
                            lastItem.setMessSno(mDataObj.getString("mess_sno"));
                            lastItem.setIsMe(mDataObj.getBoolean("mess_isme"));
                            lastItem.setMessMess(mDataObj.getString("mess_mess"));
                            lastItem.setMessGubun(mDataObj.getString("mess_gubun"));
                            lastItem.setMessWdate(mDataObj.getString("mess_wdate"));
                            lastItem.setUserThum(mDataObj.getString("user_thum"));
                            lastItem.setUserImage(mDataObj.getString("user_image"));
                            lastItem.setUserName(mDataObj.getString("user_name"));
                            lastItem.setUserSex(mDataObj.getString("user_sex"));
                            lastItem.setUserSno(mDataObj.getString("user_sno"));
                            lastItem.setMessAdd1(mDataObj.getString("mess_add1"));
                            lastItem.setMessAdd2(mDataObj.getString("mess_add2"));
                            lastItem.setMessAdd3(mDataObj.getString("mess_add3"));
                            lastItem.setUserAuth(mDataObj.getString("user_auth"));
                            lastWrite = lastItem;

                            setMessageHistoryBack(item);
                        }

                        // notify data changes to list adapater
                        adapter.notifyDataSetChanged();

                        // Restores the view on the row that was first before the load. For
                        // example, 25 rows before, plus 20 messages and 1 header, gives 46, and
                        // row 46 - 25 = 21 is the old first row.
                        messagesContainer.setSelectionFromTop(chatHistory.size() - scPosition, 0);

                        loadingMore = false;

                        if (pageEnd == 1) {

                            messagesContainer.setOnScrollListener(null);

                            // The topmost header is added only after the oldest page, using
                            // lastWrite's raw timestamp.
                            setMessageHistoryLast(lastWrite);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Row count captured just before an older page is requested, used to restore the scroll
     * position.
     */
    private int scPosition = 0;

    /**
     * Handles local "Msg" broadcasts. A broadcast for this room polls at once when no load is
     * running and the device is online. One for another room puts the "another chat" text in the
     * alarm panel and slides it down if it is hidden.
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pushBangSno = intent.getStringExtra("gcm_bang_sno");
            String roomBangSno = bundle.getString("gcm_bang_sno");

            if(pushBangSno.equals(roomBangSno)) {
                if(!flagRefresh) {
                    if(App2Function.jbIsOnline(Chat2Ac.this)) {
                        new HttpLoadNotRead().execute();
                    }
                }
            } else {
                hiddenAlarm.setText(Html.fromHtml(getResources().getString(R.string.str_chat_another)));
                if(!isPanelShown) slideUpDown(hiddenPanel);
            }
        }
    };

    /**
     * Toggles the menu with a dimmed backdrop. Opening fades in black at alpha 0x80 (about half
     * opacity) as the slide starts. Closing fades the backdrop out and removes it once the slide
     * ends. The setup icon swaps to show the state.
     */
    public void slideMenuUpDown(final View view) {
        if(!isMenuShown) {
            // Start the animation
            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.ani_down2);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Animation ani = AnimationUtils.loadAnimation(Chat2Ac.this, R.anim.fade_in3);
                    layBlack.startAnimation(ani);
                    layBlack.setBackgroundColor(Color.parseColor("#80000000"));
                    layBlack.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            hiddenMenu.startAnimation(slideDown);
            hiddenMenu.setVisibility(View.VISIBLE);
            isMenuShown = true;
            imgSetup.setImageDrawable(getResources().getDrawable(R.drawable.icon_bullet2));
        } else {
            // Start the animation
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.ani_up2);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation ani = AnimationUtils.loadAnimation(Chat2Ac.this, R.anim.fade_out3);
                    layBlack.startAnimation(ani);
                    layBlack.setBackgroundColor(Color.parseColor("#00000000"));
                    layBlack.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            hiddenMenu.startAnimation(slideUp);
            hiddenMenu.setVisibility(View.INVISIBLE);
            isMenuShown = false;
            imgSetup.setImageDrawable(getResources().getDrawable(R.drawable.icon_bullet1));
        }
    }

    /**
     * Adapter over the list object passed in, which init passes as chatHistory, so changes made
     * through the setMessageHistory methods show up after notifyDataSetChanged.
     */
    private class ChatAdapter extends BaseAdapter {


        private final List<Message2Item> chatMessages;
        private Activity context;

        public ChatAdapter(Activity context, List<Message2Item> chatMessages) {
            this.context = context;
            this.chatMessages = chatMessages;
        }

        /**
         * A null list reads as empty.
         */
        @Override
        public int getCount() {
            if (chatMessages != null) {
                return chatMessages.size();
            } else {
                return 0;
            }
        }

        @Override
        public Message2Item getItem(int i) {
            if (chatMessages != null) {
                return chatMessages.get(i);
            } else {
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        public void add(Message2Item object) {
            chatMessages.add(object);
        }

        public void add(List<Message2Item> object) {
            chatMessages.addAll(object);
        }

        /**
         * Draws one row. An empty time marks a day header showing the day label; otherwise sent
         * rows use the right layout and received rows the left. The message type picks the body:
         * "M" is an image, "G" or "T" a gift, "C" a coin request, and anything else plain text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Message2Item msg = getItem(position);

            View view = null;

            // day line 처리
            if(msg.getMessWdate().equals("")) {
                view = inflater.inflate(R.layout.list_item_chat_date, null);

                TextView txtInfo = (TextView) view.findViewById(R.id.txtInfo);
                txtInfo.setText(msg.getMessMess());
            } else {
                if (msg.getIsMe()) {
                    view = inflater.inflate(R.layout.list_item_chat_right, null); // 내가 보낸 메시지 (right)
                } else {
                    view = inflater.inflate(R.layout.list_item_chat_left, null); // 상대가 보낸 메시지 (left)
                }

                TextView txtMessage = (TextView) view.findViewById(R.id.txtMessage);
                TextView txtInfo = (TextView) view.findViewById(R.id.txtInfo);
                TextView txtName = (TextView) view.findViewById(R.id.txtName);
                ImageView imgFile = (ImageView) view.findViewById(R.id.imgFile);
                ImageView imgMess = (ImageView) view.findViewById(R.id.imgMess);
                LinearLayout layMessage = (LinearLayout) view.findViewById(R.id.layMessage);
                LinearLayout layGift = (LinearLayout) view.findViewById(R.id.layGift);
                TextView txtGiftMessage = (TextView) view.findViewById(R.id.txtGiftMessage);
                ImageView imgGiftMess = (ImageView) view.findViewById(R.id.imgGiftMess);
                LinearLayout layCoin = (LinearLayout) view.findViewById(R.id.layCoin);
                LinearLayout layCoinbutton = (LinearLayout) view.findViewById(R.id.layCoinbutton);
                TextView txtCoinMessage = (TextView) view.findViewById(R.id.txtCoinMessage);
                Button btnNo = (Button) view.findViewById(R.id.btnNo);
                Button btnYes = (Button) view.findViewById(R.id.btnYes);

                //시간 표시
                txtInfo.setText(msg.getMessWdate());

                // 보낸 사용자 명
                txtName.setText(msg.getUserName());

                // 이미지 표시
                if (!msg.getUserThum().equals("")) {
                    // The avatar thumbnail is cropped to 200×200 with a grey border. Tapping it
                    // opens the full image only when a user image URL exists.
                    Picasso.with(context)
                            .load(msg.getUserThum())
                            .resize(200, 200)
                            .centerCrop()
                            .transform(new BitmapBorder2Trans(1, 15, Color.parseColor("#999999"))) // Border color
                            .into(imgFile);

                    if (!msg.getUserImage().equals("")) {
                        // Set Click Event
                        imgFile.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, Photo2ViewAc.class);
                                intent.putExtra("image_url", msg.getUserImage());
                                context.startActivity(intent);
                            }
                        });
                    }
                } else {
                    // Without a thumbnail, the avatar falls back to a server image picked by sex:
                    // "F", "M", or anything else.
                    if (msg.getUserSex().equals("F")) {
                        Picasso.with(context)
                                .load(App2Function.getServerUrl(context, "image") + "/files/woman5.png")
                                .resize(200, 200)
                                .centerCrop()
                                .transform(new BitmapBorder2Trans(1, 15, Color.parseColor("#999999"))) // Border color
                                .into(imgFile);
                    } else if (msg.getUserSex().equals("M")) {
                        Picasso.with(context)
                                .load(App2Function.getServerUrl(context, "image") + "/files/man5.png")
                                .resize(200, 200)
                                .centerCrop()
                                .transform(new BitmapBorder2Trans(1, 15, Color.parseColor("#999999"))) // Border color
                                .into(imgFile);
                    } else {
                        Picasso.with(context)
                                .load(App2Function.getServerUrl(context, "image") + "/files/who.png")
                                .resize(200, 200)
                                .centerCrop()
                                .transform(new BitmapBorder2Trans(1, 15, Color.parseColor("#999999"))) // Border color
                                .into(imgFile);
                    }
                }

                //내용 표시
                if (msg.getMessGubun().equals("M")) {
                    // Image messages load the thumb_ file from the sender's chat folder, and a tap
                    // opens the same path without the prefix. For example, user_sno 12 with
                    // "a.jpg" shows files/chat/12/thum_a.jpg and opens files/chat/12/a.jpg.
                    Picasso.with(context)
                            .load(App2Function.getServerUrl(context, "image") + "/files/chat/"+msg.getUserSno()+"/thum_" + msg.getMessMess())
                            .transform(new BitmapBorder2Trans(1, 10, Color.parseColor("#444444"))) // Border color
                            .placeholder(R.drawable.loading)
                            .into(imgMess);

                    imgMess.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, Photo2ViewAc.class);
                            intent.putExtra("image_url", App2Function.getServerUrl(context, "image") + "/files/chat/"+msg.getUserSno()+"/" + msg.getMessMess());
                            context.startActivity(intent);
                        }
                    });

                    layMessage.setVisibility(View.GONE);
                    layGift.setVisibility(View.GONE);
                    layCoin.setVisibility(View.GONE);
                    imgMess.setVisibility(View.VISIBLE);
                } else if (msg.getMessGubun().equals("G") || msg.getMessGubun().equals("T")) {
                    txtGiftMessage.setText(Html.fromHtml(msg.getMessMess()));

                    // The gift picture comes from the gift folder, named by the row's first extra.
                    Picasso.with(context)
                            .load(App2Function.getServerUrl(context, "image") + "/files/gift/"+msg.getMessAdd1())
                            .into(imgGiftMess);

                    layGift.setVisibility(View.VISIBLE);
                    layCoin.setVisibility(View.GONE);
                    layMessage.setVisibility(View.GONE);
                    imgMess.setVisibility(View.GONE);
                } else if (msg.getMessGubun().equals("C")) {
                    txtCoinMessage.setText(Html.fromHtml(msg.getMessMess()));

                    layGift.setVisibility(View.GONE);
                    layCoin.setVisibility(View.VISIBLE);
                    layMessage.setVisibility(View.GONE);
                    imgMess.setVisibility(View.GONE);

                    // Answer buttons show only on received requests whose third extra is empty. A
                    // received request with any third-extra value, or any request this member
                    // sent, shows none.
                    if(msg.getMessAdd3().equals("") && msg.getIsMe() == false) {
                        layCoinbutton.setVisibility(View.VISIBLE);
                    } else {
                        layCoinbutton.setVisibility(View.GONE);
                    }

                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Refuse sends "R" with the request id from the row's first extra.
                            new Chat2Ac.HttpCoinOK().execute("R", msg.getMessAdd1());
                        }
                    });

                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Accept sends "Y" with the same request id.
                            new Chat2Ac.HttpCoinOK().execute("Y", msg.getMessAdd1());
                        }
                    });


                } else {
                    txtMessage.setText(msg.getMessMess());

                    // Link 일경우 clickable 처리
                    if(msg.getMessMess().contains("http")) {
                        Linkify.addLinks(txtMessage, Linkify.WEB_URLS);
                    }

                    layGift.setVisibility(View.GONE);
                    layCoin.setVisibility(View.GONE);
                    layMessage.setVisibility(View.VISIBLE);
                    imgMess.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }
}
