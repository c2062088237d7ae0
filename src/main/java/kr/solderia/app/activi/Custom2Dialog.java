/*
 * Shows a translucent, title-less dialog over a background dimmed to 0.6, with a message and a
 * left and right button whose labels and click listeners come from the constructor. The
 * constructors only store values, and onCreate turns them into views. It inflates custom_dialog,
 * looks up the three views, writes the stored text and then attaches the stored listeners, so
 * every field has to be set before the dialog is first shown.
 */
package kr.solderia.app.activi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import kr.solderia.app.R;

public class Custom2Dialog extends Dialog {
	private String mContent;
	private TextView mContentView;
	private Button mLeftButton;
	private Button mRightButton;
	private String mLeftText;
	private String mRightText;
    private View.OnClickListener mLeftClickListener;
    private View.OnClickListener mRightClickListener;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.6f;
		getWindow().setAttributes(lpWindow);

		setContentView(R.layout.custom_dialog);
		// setLayout has to run before setContent and setClickListener, because both of those read
		// the view fields it fills.
		setLayout();
		setContent(mContent);
		setClickListener(mLeftClickListener, mRightClickListener);
	}

	public Custom2Dialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}
	
	/**
	 * The right (confirm) listener comes before the left (cancel) one in this signature. The
	 * labels are taken from the cancel and confirm string resources rather than passed in.
	 */
	public Custom2Dialog(Context context, String content, View.OnClickListener rightListener, View.OnClickListener leftListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContent = content;
		mLeftText = context.getResources().getString(R.string.cancel);
		mRightText = context.getResources().getString(R.string.confirm);
        mLeftClickListener = leftListener;
        mRightClickListener = rightListener;
	}

	public Custom2Dialog(Context context, String content, String left, View.OnClickListener leftListener, String right,  View.OnClickListener rightListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContent = content;
		mLeftText = left;
		mRightText = right;
		mLeftClickListener = leftListener;
		mRightClickListener = rightListener;
	}

	/*
	 * Layout
	 */
	private void setLayout() {
		mContentView = (TextView)findViewById(R.id.tv_content);
		mLeftButton = (Button)findViewById(R.id.bt_left);
		mRightButton = (Button)findViewById(R.id.bt_right);
	}
	
	/**Click Event Listener*/
	private void setClickListener(View.OnClickListener left, View.OnClickListener right) {
		
		// Listeners are attached only when left is non-null: both are attached when both are
		// given, and only the left one when right is null. A right listener given with a null left
		// one is never attached.
		if(left!=null && right!=null) {
			mLeftButton.setOnClickListener(left);
	    	mRightButton.setOnClickListener(right);
		}
		else if(left!=null && right==null) {
			mLeftButton.setOnClickListener(left);
		}
		
	}
    
	//출력 내용
	private void setContent(String content) {
		mContentView.setText(content);
		mLeftButton.setText(mLeftText);
		mRightButton.setText(mRightText);
	}
}
