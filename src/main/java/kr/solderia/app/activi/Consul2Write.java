/*
 * A form for writing a post with text, a coin amount picked from a fixed list, and up to five
 * photo slots. On create it checks connectivity and runs HttpInfo, which fetches the user's
 * existing entry and fills the text, coin and slots. Each slot N keeps a server image value in
 * talk_imageN and a filled/empty flag in flagPrePhotoN. Tapping a slot goes through selectImage to
 * Photo2Manager, and onActivityResult stores what comes back. Saving checks the text length, then
 * HttpWrite posts every field and, on success, switches the main screen to fragment 2 and closes
 * this one.
 */
package kr.solderia.app.activi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.solderia.app.MainAc;
import kr.solderia.app.R;
import kr.solderia.app.tool.App2Function;
import kr.solderia.app.tool.App2Http;
import kr.solderia.app.tool.AppProgress2Dialog;
import kr.solderia.app.tool.BitmapBorder2Trans;
import kr.solderia.app.tool.YourObjectSpinner2Adapter;

import org.json.JSONException;
import org.json.JSONObject;

public class Consul2Write extends Base2Ac {

	/**
	 * Shared by HttpInfo and HttpWrite: each task fills json, success and message on its
	 * background thread and reads them back in its own onPostExecute.
	 */
	private JSONObject json;
	private int success;
	private String message;
	/**
	 * content and coin are captured on the UI thread in saveProcess, so HttpWrite's background
	 * thread sends the values as they were when save was tapped.
	 */
	private String content;
	private String coin;
	/**
	 * Server-side image values for slots 1 to 5. An empty string marks an empty slot and is sent
	 * that way, so every slot is always present in the write request.
	 */
	private String talk_image;
	private String talk_image2;
	private String talk_image3;
	private String talk_image4;
	private String talk_image5;
	private Button btnSubmit;
	private Spinner spnCoin;
	
	private int count = 0;

 	/**
 	 * Set by whichever task starts last and dismissed in that task's onPostExecute or in
 	 * onDestroy.
 	 */
 	private AppProgress2Dialog progressDialog;
 	private ProgressDialog ringProgressDialog;
 	private EditText txtContents;
 	
 	/**
 	 * Each flag mirrors whether its slot holds a photo. onActivityResult, the delete choice and
 	 * HttpInfo change it together with the matching talk_image value, and selectImage reads it to
 	 * decide whether to offer deletion.
 	 */
 	private Boolean flagPrePhoto;
 	private ImageView user_photo;
 	private Boolean flagPrePhoto2;
 	private ImageView user_photo2;
 	private Boolean flagPrePhoto3;
 	private ImageView user_photo3;
 	private Boolean flagPrePhoto4;
 	private ImageView user_photo4;
 	private Boolean flagPrePhoto5;
 	private ImageView user_photo5;
 	
 	/**
 	 * Static so the inner tasks and blankImage methods can reach this activity for dialogs, member
 	 * lookups and server URLs. It points at the most recently created instance.
 	 */
 	public static Context context;
 	
	@Override
	public void onDestroy() {
		super.onDestroy();
			// Dismissing here keeps a dialog from outliving the activity's window. Nulling it
			// makes the later null checks in onPostExecute skip a dialog that is already gone.
			if(progressDialog != null)
	        { 
				progressDialog.dismiss(); 
				progressDialog = null; 
	        }
			if(ringProgressDialog != null)
	        { 			
				ringProgressDialog.dismiss(); 
				ringProgressDialog = null; 
	        }
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// MainAc.another is true only while this screen is in the foreground. onResume sets it and
    	// onPause clears it.
    	MainAc.another= false;
    }
    
	@Override
    public void onResume()
    {
    	super.onResume();
    	MainAc.another= true;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.consul_write);
		
		TextView txt_page_title = (TextView) findViewById(R.id.txt_page_title);
		txt_page_title.setText(R.string.consul_title);
		
		RelativeLayout lay_back = (RelativeLayout) findViewById(R.id.lay_back);
		lay_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		Button btnRight = (Button) findViewById(R.id.btnRight);
		// The title-bar button and bt_submit both lead to saveProcess, so validation and sending
		// live in one place.
		btnRight.setText("저장");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	saveProcess();
			}
		});
		
		// Must be assigned before HttpInfo starts below, because its onPreExecute and
		// doInBackground read it.
		context = this;	
 		
 		// Slots start empty. Unless HttpInfo or the picker fills them, a submit sends an empty
 		// string for each one.
 		talk_image = "";
 		talk_image2 = "";
 		talk_image3 = "";
 		talk_image4 = "";
 		talk_image5 = "";
 		flagPrePhoto = false;
 		flagPrePhoto2 = false;
 		flagPrePhoto3 = false;
 		flagPrePhoto4 = false;
 		flagPrePhoto5 = false;
 		
 		txtContents = (EditText)findViewById(R.id.txt_contents);
 		user_photo = (ImageView)findViewById(R.id.user_photo);
 		user_photo2 = (ImageView)findViewById(R.id.user_photo2);
 		user_photo3 = (ImageView)findViewById(R.id.user_photo3);
 		user_photo4 = (ImageView)findViewById(R.id.user_photo4);
 		user_photo5 = (ImageView)findViewById(R.id.user_photo5);
 		btnSubmit = (Button)findViewById(R.id.bt_submit);
 		
 		btnSubmit.setOnClickListener(new View.OnClickListener(){
			 public void onClick(View arg0) {
				 saveProcess();
			 }
		});
 		
 		// The entries are sent as text. saveProcess sends the selected entry through
 		// String.valueOf, and HttpInfo picks the entry matching the server's talk_coin.
 		YourObjectSpinner2Adapter adapter = new YourObjectSpinner2Adapter(this);	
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

 		spnCoin = (Spinner)findViewById(R.id.spn_age);
 		spnCoin.setAdapter(adapter);
 		
 		// Each slot has an edit button and a tappable image, and both call selectImage with the
 		// slot number. The flag field is read at click time, so it reflects the slot's current
 		// state rather than its state at setup.
 		ImageButton btn_edit = (ImageButton)findViewById(R.id.btnEdit);
 		btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage(flagPrePhoto,1);
			}
		});
 		
 		ImageButton btn_edit2 = (ImageButton)findViewById(R.id.btnEdit2);
 		btn_edit2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage(flagPrePhoto2,2);
			}
		});
 		
 		ImageButton btn_edit3 = (ImageButton)findViewById(R.id.btnEdit3);
 		btn_edit3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage(flagPrePhoto3,3);
			}
		});
 		
 		ImageButton btn_edit4 = (ImageButton)findViewById(R.id.btnEdit4);
 		btn_edit4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage(flagPrePhoto4,4);
			}
		});
 		
 		ImageButton btn_edit5 = (ImageButton)findViewById(R.id.btnEdit5);
 		btn_edit5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage(flagPrePhoto5,5);
			}
		});
 		
 		user_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage(flagPrePhoto,1); 
			}
		});
 		
 		user_photo2.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				selectImage(flagPrePhoto2,2); 
 			}
 		});
 		
 		user_photo3.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				selectImage(flagPrePhoto3,3); 
 			}
 		});
 		
 		user_photo4.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				selectImage(flagPrePhoto4,4); 
 			}
 		});

 		user_photo5.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				selectImage(flagPrePhoto5,5); 
 			}
 		});

 		// Without a connection, the alert's confirm button closes the screen, so the form is never
 		// shown without its loaded data.
 		if (App2Function.jbIsOnline(Consul2Write.this))
 		{
 			new HttpInfo().execute();
 		}else{
 			AlertDialog.Builder alert = new AlertDialog.Builder(Consul2Write.this, AlertDialog.THEME_HOLO_LIGHT);
 			alert.setTitle(R.string.infor)
 			.setMessage(R.string.internet)
 			.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dialog, int which) {	
 					finish();					
 				}
 			}).show();
 		}
	}
	
	/**
	 * The request code is the slot number passed by selectImage. Only a null intent is skipped and
	 * resultCode is not checked, so any returned intent fills its slot.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if(data != null) {
				// "photo_image" is the value later posted to the server; "photo_url" is used only
				// to draw the 200x200 centre-cropped, bordered thumbnail.
				talk_image = data.getStringExtra("photo_image");
 				flagPrePhoto = true;
				
				Picasso.with(Consul2Write.this).load(data.getStringExtra("photo_url")).resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
			}
			break;
		case 2:
			if(data != null) {
				talk_image2 = data.getStringExtra("photo_image");
 				flagPrePhoto2 = true;
				
				Picasso.with(Consul2Write.this).load(data.getStringExtra("photo_url")).resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo2);
			}
			break;
		case 3:
			if(data != null) {
				talk_image3 = data.getStringExtra("photo_image");
 				flagPrePhoto3 = true;
				
				Picasso.with(Consul2Write.this).load(data.getStringExtra("photo_url")).resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo3);
			}
			break;
		case 4:
			if(data != null) {
				talk_image4 = data.getStringExtra("photo_image");
 				flagPrePhoto4 = true;
				
				Picasso.with(Consul2Write.this).load(data.getStringExtra("photo_url")).resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo4);
			}
			break;
		case 5:
			if(data != null) {
				talk_image5 = data.getStringExtra("photo_image");
 				flagPrePhoto5 = true;
				
				Picasso.with(Consul2Write.this).load(data.getStringExtra("photo_url")).resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo5);
			}
			break;
		// Request codes other than 1 to 5 belong to the base class.
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
 	/**
 	 * Loads the placeholder image from the "image" server into slot 1 with the same size and
 	 * border as a real thumbnail. blankImage2 to blankImage5 do the same for the other slots.
 	 */
 	private void blankImage()
	{
		Picasso.with(Consul2Write.this).load(App2Function.getServerUrl(context,"image") + "/files/profile_no2.png").resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
	}
 	
 	private void blankImage2()
	{
		Picasso.with(Consul2Write.this).load(App2Function.getServerUrl(context,"image") + "/files/profile_no2.png").resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo2);
	}
 	
 	private void blankImage3()
	{
		Picasso.with(Consul2Write.this).load(App2Function.getServerUrl(context,"image") + "/files/profile_no2.png").resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo3);
	}
 	
 	private void blankImage4()
	{
		Picasso.with(Consul2Write.this).load(App2Function.getServerUrl(context,"image") + "/files/profile_no2.png").resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo4);
	}
 	
 	private void blankImage5()
 	{
 		Picasso.with(Consul2Write.this).load(App2Function.getServerUrl(context,"image") + "/files/profile_no2.png").resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo5);
	}
 	
	/**
	 * The flag is read when the click happens, so it reflects whether the slot holds a photo at
	 * that moment. An empty slot goes straight to Photo2Manager. A filled slot first offers "open
	 * album" (item 0) or "delete" (item 1). imageIndex (1 to 5) doubles as the request code that
	 * onActivityResult matches.
	 */
	private void selectImage(Boolean flag,int imageIndex) {
		if(flag)
		{
			List<String> items = new ArrayList<String>();
			items.add(getString(R.string.photo_album_open));
			items.add(getString(R.string.del_photo));

			// The dialog's which index is the position in this array, so adding the items in this
			// order is what makes 0 mean album and 1 mean delete.
			final CharSequence[] tmpStr = items.toArray(new CharSequence[items.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(Consul2Write.this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setItems(tmpStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==0)
					{
						final Intent intent = new Intent(context, Photo2Manager.class);			
						// The same slot number is reused as the request code, so onActivityResult
						// routes the picked photo back to this slot.
						startActivityForResult(intent,imageIndex);
					}
					else if (which==1)
					{
						// Deleting resets the picture, the value and the flag together. The next
						// tap then goes straight to the picker, and the next save sends an empty
						// value for this slot.
						if(imageIndex==1){
							blankImage();
							talk_image = "";
							flagPrePhoto = false;
						}else if(imageIndex==2){
							blankImage2();
							talk_image2 = "";
							flagPrePhoto2 = false;
						}else if(imageIndex==3){
							blankImage3();
							talk_image3 = "";
							flagPrePhoto3 = false;
						}else if(imageIndex==4){
							blankImage4();
							talk_image4 = "";
							flagPrePhoto4 = false;
						}else if(imageIndex==5){
							blankImage5();
							talk_image5 = "";
							flagPrePhoto5 = false;
						}
						dialog.dismiss();
					}
				}
			});
			builder.show();
		}
		else
		{
			final Intent intent = new Intent(context, Photo2Manager.class);			
			startActivityForResult(intent,imageIndex);
		}
	}
	
	/**
	 * Rejects text shorter than 2 or longer than 150 UTF-16 characters before any network call.
	 * For example, "a" (length 1) shows send_2 and refocuses the field, and a 151-character text
	 * shows info_150 followed by now_length filled with "151". Text of 2 to 150 characters
	 * continues to the coin and connectivity check.
	 */
	private void saveProcess() {
		
		content = txtContents.getText().toString();
		if(content.length()<2)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(Consul2Write.this, AlertDialog.THEME_HOLO_LIGHT);
			alert.setTitle(R.string.infor)
			.setMessage(R.string.send_2)
			.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
					txtContents.requestFocus();
				}
			}).show();
			return;
		}
		
		if(content.length()>150)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(Consul2Write.this, AlertDialog.THEME_HOLO_LIGHT);
			alert.setTitle(R.string.infor)
			.setMessage(getString(R.string.info_150) + String.format(getString(R.string.now_length),Integer.toString(txtContents.length())))
			.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
				}
			}).show();
			return;
		}
		
		// The spinner is read here on the UI thread because HttpWrite's background thread only
		// reads the stored field.
		coin = String.valueOf(spnCoin.getSelectedItem());
		
		if (App2Function.jbIsOnline(Consul2Write.this))
		{
			// If there is no connection, the alert only informs the user. The screen stays open
			// with its input intact, so saving can be retried.
			new HttpWrite().execute();
		}else{
			AlertDialog.Builder alert = new AlertDialog.Builder(Consul2Write.this, AlertDialog.THEME_HOLO_LIGHT);
			alert.setTitle(R.string.infor)
			.setMessage(R.string.internet)
			.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {					
				}
			}).show();
		}
	}
	
	/**
	 * Posts the member identity, the five slot values, the text and the coin to consul_write.php,
	 * then reports the outcome.
	 */
	private class HttpWrite extends AsyncTask<String, String, String> {

 		@Override
 		protected void onPreExecute() {
 			super.onPreExecute();
			progressDialog = AppProgress2Dialog.show(Consul2Write.context, true);
 		}
 		@Override
 		protected String doInBackground(String... strings) {
 			String url="";
 			HashMap<String,String> parms = new HashMap ();
 			parms.put("user_sno", App2Function.getMember(context,"user_sno"));
 			parms.put("user_uuid", App2Function.getMember(context,"user_uuid"));
 			parms.put("talk_image", talk_image);
 			parms.put("talk_image2", talk_image2);
 			parms.put("talk_image3", talk_image3);
 			parms.put("talk_image4", talk_image4);
 			parms.put("talk_image5", talk_image5);
 			parms.put("content", content);
 			parms.put("talk_coin", coin);
 			// Fixed device and app codes are sent with both requests built in this activity.
 			parms.put("user_device", "A");
 			parms.put("user_app_code", "CM2");
 			
 			url = App2Function.getServerUrl(context,"app1") + "/chat/consul_write.php";

 			// A null json is treated as a network failure in onPostExecute. If a key is missing,
 			// the exception is only printed and success and message keep whatever they held
 			// before.
 			json = App2Http.httpRequest(url,parms);
 			if (json != null) 
 			{
 				try {
 					success = json.getInt("success");
					message = json.getString("message");
 				} catch (JSONException e) {
 					e.printStackTrace();
 				}
 			}
 			return null;
 		}

 		@Override
 		protected void onPostExecute(String s) {
 			if(progressDialog != null) progressDialog.dismiss();
 			if (json == null) {
 				App2Function.Toast(Consul2Write.this,getString(R.string.internet_nogood));
 				return;
 			}
 			// Only 0 counts as failure. It shows the server message and leaves the form open. Any
 			// other value is success: it toasts the server message, or a default text when that
 			// message is empty, then switches MainAc to fragment 2 and closes.
 			if(success==0)
 			{
 				AlertDialog.Builder alert = new AlertDialog.Builder(Consul2Write.context, AlertDialog.THEME_HOLO_LIGHT);
 				alert.setTitle(R.string.fail)
 				.setMessage(message)
 				.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog, int which) {
 					}
 				}).show();
 				
 			}
 			else
 			{
 				if (message.equals("")) App2Function.JBToast(Consul2Write.this, getString(R.string.talk_write_ok2));
				else App2Function.JBToast(Consul2Write.this,message);
 				MainAc.fragmentReplace(2);
 				finish();
 			}
 		}
 	}
	
	/**
	 * Fetches the user's current entry from consul_get.php so the form opens pre-filled. Only
	 * success is parsed in the background, and the entry itself is read on the UI thread in
	 * onPostExecute.
	 */
	private class HttpInfo extends AsyncTask<String, String, String> {

 		@Override
 		protected void onPreExecute() {
 			super.onPreExecute();
			progressDialog = AppProgress2Dialog.show(Consul2Write.context, true);
 		}
 		@Override
 		protected String doInBackground(String... strings) {
 			String url="";
 			HashMap<String,String> parms = new HashMap ();
 			parms.put("user_sno", App2Function.getMember(context,"user_sno"));
 			parms.put("user_uuid", App2Function.getMember(context,"user_uuid"));
 			parms.put("user_device", "A");
 			parms.put("user_app_code", "CM2");
 			
 			url = App2Function.getServerUrl(context,"app1") + "/chat/consul_get.php";

 			json = App2Http.httpRequest(url,parms);
 			if (json != null) 
 			{
 				try {
					success = json.getInt("success");
 				} catch (JSONException e) {
 					e.printStackTrace();
 				}
 			}
 			return null;
 		}

 		@Override
 		protected void onPostExecute(String s) {
 			if(progressDialog != null) progressDialog.dismiss();
 			if (json == null) {
 				App2Function.Toast(Consul2Write.this,getString(R.string.internet_nogood));
 				return;
 			}
 			// Only success 1 fills the form. Any other value just shows placeholders in all five
 			// slots, and the fields keep the empty state set in onCreate.
 			if(success==1)
 			{
 				try
 				{	
 	 				// Each slot N follows one rule. An empty talk_onlyN gives a placeholder, flag
 	 				// false and value "". Otherwise thumbnail talk_thumN is shown and talk_onlyN
 	 				// is kept, so a resubmit keeps the photo. A missing key throws and stops the
 	 				// remaining steps, and steps already done stay applied.
 	 				JSONObject jsonObject = json.getJSONObject("talk");
 	 				txtContents.setText(jsonObject.getString("talk_memo"));
 	 				// The coin is matched against the spinner's text entries, for example "15"
 	 				// selects the eleventh item.
 	 				App2Function.selectValue(spnCoin, jsonObject.getString("talk_coin"));
 	 				
 	 				if (jsonObject.getString("talk_only").equals(""))
 	 				{
 	 					blankImage();
 	 					flagPrePhoto = false;
 	 					talk_image = "";
 	 				}
 	 				else
 	 				{
 	 					Picasso.with(Consul2Write.this).load(jsonObject.getString("talk_thum")).resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo);
 	 					flagPrePhoto = true;
 	 					talk_image = jsonObject.getString("talk_only");
 	 				}
 	 				
 	 			 	if (jsonObject.getString("talk_only2").equals(""))
 	 			 	{
 	 			 		blankImage2();
 	 			 		flagPrePhoto2 = false;
 	 			 		talk_image2 = "";
 	 			 	}
 	 			 	else
 	 				{
 	 					Picasso.with(Consul2Write.this).load(jsonObject.getString("talk_thum2")).resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo2);
 	 					flagPrePhoto2 = true;
 	 					talk_image2 = jsonObject.getString("talk_only2");
 	 				}
 	 			 	
 	 			 	if (jsonObject.getString("talk_only3").equals(""))
 	 			 	{
 	 			 		blankImage3();
 	 					flagPrePhoto3 = false;
 	 			 		talk_image3 = "";
 	 			 	}
 	 			 	else
 	 				{
 	 					Picasso.with(Consul2Write.this).load(jsonObject.getString("talk_thum3")).resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo3);
 	 					flagPrePhoto3 = true;
 	 					talk_image3 = jsonObject.getString("talk_only3");
 	 				}
 	 			 	
 	 			 	if (jsonObject.getString("talk_only4").equals(""))
	 			 	{
	 			 		blankImage4();
	 					flagPrePhoto4 = false;
	 			 		talk_image4 = "";
	 			 	}
	 			 	else
	 				{
	 					Picasso.with(Consul2Write.this).load(jsonObject.getString("talk_thum4")).resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo4);
	 					flagPrePhoto4 = true;
	 					talk_image4 = jsonObject.getString("talk_only4");
	 				}
 	 			 	
 	 			 	if (jsonObject.getString("talk_only5").equals(""))
	 			 	{
	 			 		blankImage5();
	 					flagPrePhoto5 = false;
	 			 		talk_image5 = "";
	 			 	}
	 			 	else
	 				{
	 					Picasso.with(Consul2Write.this).load(jsonObject.getString("talk_thum5")).resize(200,200).centerCrop().transform(new BitmapBorder2Trans(0, 16, Color.parseColor("#46C97E"))).into(user_photo5);
	 					flagPrePhoto5 = true;
	 					talk_image5 = jsonObject.getString("talk_only5");
	 				}
 	 			 	
 				}catch(JSONException e){
					e.printStackTrace();
				}
 			}
 			else
 			{
 				blankImage();
 				blankImage2();
 				blankImage3();
 				blankImage4();
 				blankImage5();
 			}
 		}
 	}
}
