/*
 * Shows the signed-in user's uploaded photos in a grid loaded from the server, and lets the user
 * add, delete or pick a photo. A tap on the button or the preview opens a gallery/camera chooser;
 * the result comes back in onActivityResult, which shows the image and at once starts
 * ImageUploadTask. A successful upload or delete calls refresh, which builds a fresh list and
 * adapter and then runs HttpProcess to fill them. The tasks share the json, success, message and
 * bitmap fields and the two progress dialogs, and each background step writes a field that its
 * onPostExecute reads on the UI thread. Tapping a row whose status is "Y" returns that photo to
 * the calling activity and closes this screen.
 */
package kr.solderia.app.activi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.R;
import kr.solderia.app.obj.Talk2Item;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;
import kr.solderia.app.tool.Image2Picker;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo2Manager extends Base2Ac implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Request code passed to requestPermissions for the camera and storage permissions;
	 * onRequestPermissionsResult switches on the same value.
	 */
	private final int MY_PERMISSION_REQUEST_STORAGE = 100;
	public static final String[] MANDATORY_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	MultipartEntity entity;
	// refresh
	private SwipeRefreshLayout mSwipeLayout;
	
	private Dialog mSupportInfoDialog;
	/**
	 * Shared by HttpProcess and HttpDeleteTalk: each one shows it in onPreExecute and dismisses it
	 * in onPostExecute, and onDestroy also closes it if a request is still running.
	 */
	private AppProgress2Dialog progressDialog;
	/**
	 * Spinner used only by ImageUploadTask; it is made non-cancelable, so the user cannot dismiss
	 * it while the multipart post runs.
	 */
	private ProgressDialog ringProgressDialog;

	/**
	 * Set to this activity in onCreate; the adapter, the dialogs and the tasks use it for
	 * resources, member data and server addresses.
	 */
	public static Context context;
	boolean loadingMore = false;
	/**
	 * Both the gallery picker and the camera capture are started with this code, so
	 * onActivityResult handles the two sources in one case.
	 */
	private static final int PICK_IMAGE_ID = 14;
	// blank
	private LinearLayout layList;
	private LinearLayout layInfo;
	// json list
	private JSONObject json = null;
	/**
	 * Set only by HttpDeleteTalk from the server reply; onPostExecute of that task uses success to
	 * choose between reloading and showing message.
	 */
	private int success;
	private String message = "";
	private GridView listView;
	private List<Talk2Item> talks;
	private SaleListAdapter listAdapter;

	public static Boolean flagLogin = false;
	// image
	private Bitmap bitmap;
	private ImageView user_photo;
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		// Dismissing the upload, list and delete dialogs here avoids a leaked window when the
		// activity is destroyed mid-request.
		if(ringProgressDialog != null){
			ringProgressDialog.dismiss();
			ringProgressDialog = null;
		}
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	private void checkPermission(String[] permissions) {
		// requestPermissions exists only from API 23, which is why the lint warning is suppressed;
		// onCreate calls this only behind an SDK check.
		requestPermissions(permissions, MY_PERMISSION_REQUEST_STORAGE);  
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSION_REQUEST_STORAGE:
				for (int i = 0, len = permissions.length; i < len; i++) {
					int grantResult = grantResults[i];
				}

				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_manager);
		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		context = this;

		// Runtime permission requests apply only from Marshmallow on; below that, permissions are
		// granted at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {checkPermission(MANDATORY_PERMISSIONS);}
		// title
		((TextView)findViewById(R.id.txt_page_title)).setText(getString(R.string.photo_album));
		((RelativeLayout)findViewById(R.id.lay_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		if (App2Function.checkLogin(context) == true){
			flagLogin = true;
		} else {
			flagLogin = false;
		}

		TextView txtInfoAdd = (TextView) findViewById(R.id.txtInfoAdd);
		txtInfoAdd.setText(Html.fromHtml(getString(R.string.photo_manager_info)));
		txtInfoAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, Web2Contents.class);
				intent.putExtra("goTitle", getString(R.string.talk_permit_info));
				// The help page opens in Web2Contents, with the title and address passed as the
				// goTitle and goUrl extras.
				intent.putExtra("goUrl", App2Function.getServerUrl(context, "app1") + "/chat/web_g5_one.php?bo_table=terms&wr_id=13");
				startActivity(intent);
			}
		});
		// layout
		layList = (LinearLayout) findViewById(R.id.lay_list);
		layInfo = (LinearLayout) findViewById(R.id.lay_info);
		// listview
		listView = (GridView) findViewById(R.id.list);
		
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light, android.R.color.holo_green_light, android.R.color.holo_blue_bright);

		// image
		user_photo = (ImageView) findViewById(R.id.user_photo);
		// select button
		((Button)findViewById(R.id.btnEdit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectImage();
			}
		});
		user_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectImage();
			}
		});
		
		// Clears bitmap and shows the placeholder before the first load, so nothing from an
		// earlier pick is shown or uploaded.
		blankImage();
		refresh();
	}
	
	/**
	 * Called from onCreate, from a swipe, after a successful delete and after a successful upload.
	 * It always empties the grid first; when offline it only shows the notice dialog, so the grid
	 * stays empty.
	 */
	private void refresh(){
		init();
		/*
		 * 인터넷 상태체크
		 */
		if(App2Function.jbIsOnline(this)) {
			new HttpProcess().execute();
		} else{
   	      	new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)           
   	      		.setTitle(R.string.infor)
   	      		.setMessage(R.string.internet)
   	      		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
   	      			public void onClick(DialogInterface dialog, int which){}
   	      		}).show();
		}
	}

	/**
	 * A new list and a new adapter on each refresh mean a reload replaces the rows instead of
	 * adding to them; HttpProcess later appends into this talks list and notifies this adapter.
	 */
	private void init() {
		talks = new ArrayList<Talk2Item>();
		listAdapter = new SaleListAdapter(this, talks);
		listView.setAdapter(listAdapter);
	}
	/*
	 * 새로고침 처리
	 */
	@Override
	public void onRefresh() {
		// Swipe-to-refresh entry point; HttpProcess.onPostExecute stops the spinner once the reply
		// is handled.
		refresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_IMAGE_ID:
			// Image2Picker turns the result into a bitmap for either source; a null bitmap, as on
			// a cancel, skips both the preview and the upload.
			bitmap = Image2Picker.getImageFromResult(this, resultCode, data);
			if (bitmap != null) {
				 // Show the Selected Image on ImageView
				 user_photo.setImageBitmap(bitmap);
				 // Choosing an image starts the upload at once; there is no separate confirm step.
				 saveProcess();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
	    }
	}

	private void blankImage() {
		bitmap = null;

		// The placeholder is fetched from the image server, resized and centre-cropped to 200x200,
		// and drawn with a 16-px green border through BitmapBorder2Trans.
		Picasso.with(this).load(App2Function.getServerUrl(context, "image") + "/files/profile_no2.png").resize(200, 200).centerCrop()
		.transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
	}

	private void selectImage() {
		List<String> actions = new ArrayList<>();
		actions.add(getString(R.string.gellery));
		actions.add(getString(R.string.camera));

		// The item order fixes the indexes checked in onClick: 0 is the gallery and 1 is the
		// camera.
		final CharSequence[] items = actions.toArray(new CharSequence[actions.size()]);
		
		/*
		 * 커스텀 대화상자 설정 - 이미지 선택버튼
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(getString(R.string.photo_select));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 1) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra("return-data", true);

					// The camera writes its full-size photo to Image2Picker's temp file through a
					// FileProvider content URI, and Image2Picker reads the result from there; the
					// authority string has to match the provider declared for the app.
					Uri uriImg = FileProvider.getUriForFile(context, "kr.solderia.app.fileprovider", Image2Picker.getTempFile(getApplicationContext()));
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uriImg);

					// On API 21 and below the URI is also placed in ClipData, so the read/write
					// grant flags reach the camera app for EXTRA_OUTPUT.
					if (Build.VERSION.SDK_INT <= 21) {
						intent.setClipData(ClipData.newRawUri("", uriImg));
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					startActivityForResult(intent, PICK_IMAGE_ID);
				} else if(item == 0) {
					// The gallery pick goes through a chooser, so the user can pick which app
					// supplies the image.
					Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");

					startActivityForResult(Intent.createChooser(intent, getString(R.string.gallery_app)), PICK_IMAGE_ID);
				}		
			}
		});
		builder.show();
	}
	/*
	 * 선택한 이미지 저장 처리
	 */
	private void saveProcess() {
		 // Guard for a call with no image selected; onActivityResult only calls this after a
		 // non-null bitmap.
		 if(bitmap == null){
			 new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)           
	   	                .setTitle(R.string.infor)
	   	                .setMessage(R.string.photo_select_no)
	 	                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
	 	                    public void onClick(DialogInterface dialog, int which){}
	 	                }).show();
		 	return;
		 }
		 /*
		  * 이미지 업로드
		  */
		 if(App2Function.jbIsOnline(this)) {
			 // ImageUploadTask reads the bitmap field when it runs and does not take the image as
			 // an argument.
			 new ImageUploadTask().execute();
		 } else{
	         new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)           
	                .setTitle(R.string.infor)
	                .setMessage(R.string.internet)
	                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
	                    public void onClick(DialogInterface dialog, int which){}})
	                    .show();
		 }
	}

	public void onPickImage(View v) {
	}

	/**
	 * Binds each Talk2Item to a row_manager cell: a thumbnail, a label whose background follows
	 * the p_ok status and whose text is p_view, and a delete button.
	 */
	private class SaleListAdapter extends BaseAdapter {
		private Activity activity;
		private List<Talk2Item> talks;

		public SaleListAdapter(Activity activity, List<Talk2Item> talks) {
			this.activity = activity;
			this.talks = talks;
		}

		public int getCount() {
			return talks.size();
		}

		public Object getItem(int position) {
			return talks.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates the cell and caches its views in a ViewHolder only when no recycled view is
			// given; recycled cells reuse the holder stored in the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_manager, null);

				holder = new ViewHolder();
				holder.imgFile = (ImageView) convertView.findViewById(R.id.imgFile);
				holder.btnChat = (TextView) convertView.findViewById(R.id.btnChat);
				holder.btnDel = (ImageView) convertView.findViewById(R.id.btnDel);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Listeners are attached again on every bind, so a recycled cell always acts on the
			// item at its current position.
			final Talk2Item item = talks.get(position);
			Picasso.with(context).load(item.getUserThum()).into(holder.imgFile);
			
			holder.imgFile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Status "Y" returns p_thum as photo_url and p_only as photo_image with
					// RESULT_OK and closes the screen; "R" shows the photo_no notice, and any
					// other value shows the photo_ing notice.
					if (item.getUserSex().equals("Y")) {
						// selected
						Intent intent = new Intent();
						intent.putExtra("photo_url", item.getUserThum());
						intent.putExtra("photo_image", item.getUserDistance());
						setResult(RESULT_OK, intent);
						finish();
					} else if (item.getUserSex().equals("R")) {
						new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
								.setTitle(R.string.infor)
								.setMessage(R.string.photo_no)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
					} else {
						// ing
						new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
								.setTitle(R.string.infor)
								.setMessage(R.string.photo_ing)
								.setPositiveButton(R.string.confirm,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
					}
				}
			});
			
			// The same three-way status test as the click handler picks the label background.
			if (item.getUserSex().equals("Y")) {
				holder.btnChat.setBackgroundResource(R.drawable.bg_talk_b);
			} else if (item.getUserSex().equals("R")) {
				holder.btnChat.setBackgroundResource(R.drawable.bg_talk_f);
			} else {
				holder.btnChat.setBackgroundResource(R.drawable.bg_talk_ing);
			}
			holder.btnDel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.confirm);
					builder.setMessage(R.string.photo_delete_ok);
					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							 /*
							  * 인터넷 상태체크 - 이미지 삭제
							  */
							 if(App2Function.jbIsOnline(Photo2Manager.this)) {
								 // The row's p_sno is passed as args[0]; HttpDeleteTalk sends it
								 // as the photo to remove.
								 new HttpDeleteTalk().execute(item.getUserSno());
							 } else{
						         new AlertDialog.Builder(Photo2Manager.this, AlertDialog.THEME_HOLO_LIGHT)           
						                .setTitle(R.string.infor)
						                .setMessage(R.string.internet)
						                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
						                    public void onClick(DialogInterface dialog, int which){}})
						                    .show();
							 }
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					});
					builder.show();
				}
			});
			holder.btnChat.setText(item.getUserAge());
			return convertView;
		}

		private class ViewHolder {
			ImageView imgFile;
			TextView btnChat;
			ImageView btnDel;
		}
	}

	/**
	 * Loads the photo list. It posts the member's user_sno and user_uuid with fixed device and
	 * app-code values, and stores the reply in the json field instead of returning it, so
	 * onPostExecute reads the field.
	 */
	private class HttpProcess extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppProgress2Dialog.show(context, true);
        }
           
        protected String doInBackground(String... strings) {
   	        HashMap<String, String> params = new HashMap<String, String>();
   	        params.put("user_sno", App2Function.getMember(context, "user_sno")); 
   	        params.put("user_uuid", App2Function.getMember(context, "user_uuid")); 
   	        params.put("user_device", "A");
   	        params.put("user_app_code", "CM2");
   	        /*
   	         * photo_list.php 에서 가져온다. 
   	         */
   	        json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/photo_list.php", params);
        	
   	        // 생성된 json 문자열에서 success 변수를 읽어온다.
            if (json != null) {
                try {
                    json.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            return null;
        }
        /*
         * 백그라운드 작업이 종료후 수행
         * result 값은 백그라운드의 작업결과값을 받아옴 
         */
        protected void onPostExecute(String result) {
        	
            if (progressDialog != null) progressDialog.dismiss();
        	/*
        	 * 새로고침 종료
        	 */
            mSwipeLayout.setRefreshing(false);
            
            // Without a reply the user gets a toast, and the grid stays as init left it, empty.
            if (json == null) {
            	App2Function.Toast(Photo2Manager.this, getString(R.string.internet_nogood));
            	return;
            }
      
            try {
                /*
                 * data_list 배열로 talks 정보를 읽어옴 
                 */
                JSONArray dataArray = json.getJSONArray("data_list");
                /*
                 * json 배열의 길이가 0일때, 즉 가져온 값이 없다면 안내 레이아웃을 visible시킨다. 
                 */
                if (dataArray.length() == 0){
                	// 조회 데이터 없음
                	layList.setVisibility(View.INVISIBLE);
        			layInfo.setVisibility(View.VISIBLE);
                } else{
                	for (int i = 0; i < dataArray.length(); i++) {
                		// Each element maps onto a Talk2Item: p_sno is the id used for deletion,
                		// p_ok the status, p_view the label text, p_thum the thumbnail and p_only
                		// the value handed back on selection.
                		JSONObject obj = (JSONObject) dataArray.get(i);
                		Talk2Item item = new Talk2Item();
                		item.setUserSno(obj.getString("p_sno"));
                		item.setUserSex(obj.getString("p_ok"));
                		item.setUserAge(obj.getString("p_view"));
                		item.setUserThum(obj.getString("p_thum"));
                		item.setUserImage(obj.getString("p_image"));
                		item.setUserUdate(obj.getString("p_wdate"));
                		item.setUserDistance(obj.getString("p_only"));

                		talks.add(item);
                	}
                	// view visibility
        			layList.setVisibility(View.VISIBLE);
        			layInfo.setVisibility(View.GONE);
                	// update the adapter
                	listAdapter.notifyDataSetChanged();                	
                }
            } catch (JSONException e) {
                // A missing key or a malformed element takes the same path as an empty list,
                // showing the info layout; rows added before the error stay in the list, but the
                // adapter is not notified.
                e.printStackTrace();
                
            	// 조회 데이터 없음
            	layList.setVisibility(View.INVISIBLE);
    			layInfo.setVisibility(View.VISIBLE);
            }
        }       
	}
	/*
	 * 이미지  삭제
	 */
	private class HttpDeleteTalk extends AsyncTask<String, String, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppProgress2Dialog.show(context, true);
        }
           
        protected String doInBackground(String... args) {
	            HashMap<String, String> params = new HashMap<String, String>();
                params.put("p_sno", args[0]);
                params.put("user_sno", App2Function.getMember(context, "user_sno"));
                params.put("user_uuid", App2Function.getMember(context, "user_uuid"));
                params.put("user_device", "A");
                params.put("user_app_code", "CM2");
                // 서버에 정보를 던저주고 처리한 결과값을 받아온다.
            	/*
            	 * photo_delete.php 에서 가져온다. 
            	 */
                json = App2Http.httpRequest(App2Function.getServerUrl(context, "app1") + "/chat/photo_delete.php", params);
           	 	
            	if (json != null) {
                    try {
                        success = json.getInt("success");
                        message = json.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            
            return null;
        }
        
        protected void onPostExecute(String result) {
            if (progressDialog != null) progressDialog.dismiss();
           	 	// 네트워크 오류 발생
            	if (json == null) {
            		App2Function.Toast(Photo2Manager.this, getString(R.string.internet_nogood));
            		return;
            	}
           	 	 
           	 	// A success value of 1 reloads the whole list, so the deleted cell disappears; any
           	 	// other value shows the server's message.
           	 	if (success == 1) {
           	 		refresh();
                } else{
                	new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)           
                		.setTitle(R.string.infor)
                        .setMessage(message)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which){}})
                            .show();
                }
        }
	}
	/*
	 * 이미지 업로드
	 */
	private class ImageUploadTask extends AsyncTask<String, Void, String> {
		/**
		 * Stays null when multipost is never reached, which onPostExecute reports as a network
		 * error.
		 */
		String sResponse = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			ringProgressDialog = new ProgressDialog(Photo2Manager.this, AlertDialog.THEME_HOLO_LIGHT);
			ringProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			ringProgressDialog.setTitle("");
			ringProgressDialog.setMessage(getString(R.string.http_ing));
			ringProgressDialog.setCancelable(false);
			ringProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			Charset chars = Charset.forName("UTF-8");
			 /*
	         * photo_write.php 에서 가져온다. 
     	     */
			String sURL = App2Function.getServerUrl(context, "app1") + "/chat/photo_write.php";
			// BROWSER_COMPATIBLE mode writes the parts the way an HTML form upload would.
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

			try {
				StringBody userSno = new StringBody(App2Function.getMember(context, "user_sno"), chars);
				StringBody userUuid = new StringBody(App2Function.getMember(context, "user_uuid"), chars);
				StringBody userDevice = new StringBody("A", chars);
				StringBody appCode = new StringBody("CM2", chars);
				multipartEntity.addPart("user_sno", userSno);
				multipartEntity.addPart("user_uuid", userUuid);
				multipartEntity.addPart("user_device", userDevice);
				multipartEntity.addPart("user_app_code", appCode);

				if(bitmap != null) {
					// The part's file name is the member's user_sno plus ".jpg".
					String pict_path = App2Function.getMember(context, "user_sno") + ".jpg";

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int quality = 100;
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

					// Each pass lowers JPEG quality by 10 until the output is 400 KB or less. For
					// example, 900 KB at quality 100, then 520 KB at 90 and 380 KB at 80 stops at
					// 80.
					while(true){
						// Integer division rounds down: 410,000 bytes gives 400 KB, which is
						// accepted.
						int kb = baos.toByteArray().length / 1024;
						
						if(kb > 400) {//400KB 이하로 압축하기 위해...
							quality = quality - 10;
							baos.reset();
							bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
						} else {
							break;
						}
					}

					byte[] data = baos.toByteArray();

					ByteArrayBody bab = new ByteArrayBody(data, pict_path);
					multipartEntity.addPart("bf_file[]", bab);
				}

				sResponse = App2Function.multipost(sURL, multipartEntity);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return sResponse;
		}

		@Override
		protected void onPostExecute(String result) {
			if (ringProgressDialog != null) ringProgressDialog.dismiss();
			// 네트워크 오류 발생
			if (result == null) {
				App2Function.Toast(Photo2Manager.this, getString(R.string.internet_nogood));
				return;
			}

			if(result != null) {
				try {
					JSONObject json = new JSONObject(result);
					int success = json.getInt("success");
					String message = json.getString("message");
					 
					// A success of 0 shows the server's message in a failure dialog; any other
					// value clears the preview, reloads the list and shows a toast.
					if(success == 0){
						new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)           
						    .setTitle(R.string.fail)
						    .setMessage(message)
						    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
						        public void onClick(DialogInterface dialog, int which){}
						    }).show();
					} else{
						blankImage();
						refresh();
						// toast
						if (message.equals("")) {
							App2Function.JBToast(Photo2Manager.this, getString(R.string.join_ok));
						} else {
							App2Function.JBToastLong(Photo2Manager.this, message);							
						}
					}
				} catch (Exception e) {
					 // A malformed reply or a missing success/message key lands here, and the
					 // exception text is shown in a long toast and logged.
					 Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
					 Log.e(e.getClass().getName(), e.getMessage(), e);
				}
			}

			// Reached only when a reply string came back. On the success branch blankImage has
			// already cleared the field, so recycle runs only after a failure reply or a parse
			// error; the preview then goes back to the placeholder, so it never draws the recycled
			// bitmap.
			if (bitmap != null) {
				bitmap.recycle();
				blankImage();
			}
		}
	}
}
